/*
 * Drives the app wall ad against the test server: the ad loads, the page it opens holds a
 * WallLayout whose two tab buttons switch the list between two pairs of ads, and each ad's show
 * event must arrive once, when its tab is first seen. A click in a row sends the click and
 * download events and queues one download, and recreating the page must keep the wall without
 * resending shows.
 */
package com.baidu.appx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baidu.appx.ui.AdItemView;
import com.baidu.appx.ui.WallLayout;
import com.baidu.appx.uikit.BDActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppWallTest extends HostTestBase {
    private WallLayout wall;

    /**
     * Builds the row at position afresh from the adapter, with no recycled view, and returns every
     * TextView text under it in descendants order, parents first, so index 1 of a row is always
     * its second text.
     */
    private List<String> row(int position) {
        ListAdapter adapter = wall.listView.getAdapter();
        List<String> out = new ArrayList<>();
        for (View view : descendants(adapter.getView(position, null, wall.listView))) {
            if (view instanceof TextView) {
                out.add(((TextView) view).getText().toString());
            }
        }
        return out;
    }

    /**
     * Counts every matching event the server recorded, so unlike hasEvent it shows when an event
     * was sent twice.
     */
    private long count(String adId, int eventId) {
        return server.events.stream().filter(e -> e.adId.equals(adId) && e.eventId == eventId).count();
    }

    @Test
    public void wallListsFeedAndBannerAdsInTwoTabs() throws Exception {
        BDAppWallAd ad = new BDAppWallAd(host, API_KEY, "wall");
        // Nothing is loaded yet, so showAd refuses.
        assertFalse(ad.showAd());
        ad.loadAd();
        waitFor("the wall ads", ad::isLoaded);
        assertTrue(ad.showAd());
        ActivityController<BDActivity> page = startBDActivity();
        ViewGroup content = page.get().findViewById(android.R.id.content);
        wall = (WallLayout) content.getChildAt(0);

        assertTrue(wall.leftButton.isSelected());
        assertEquals(2, wall.listView.getAdapter().getCount());
        assertEquals(List.of("下载", "Feed app one", "1.5M", "12.35万次下载", "A feed ad"), row(0));
        assertEquals("Feed app two", row(1).get(1));
        assertEquals("1.0M", row(1).get(2));
        assertEquals("99次下载", row(1).get(3));
        // Only the open left tab's ads, w1 and w2, are reported; w3 waits for the right tab.
        waitFor("the left tab's show events", () -> server.hasEvent("w1", 2) && server.hasEvent("w2", 2));
        assertFalse(server.hasEvent("w3", 2));

        wall.rightButton.performClick();
        assertTrue(wall.rightButton.isSelected());
        assertFalse(wall.leftButton.isSelected());
        assertEquals(2, wall.listView.getAdapter().getCount());
        assertEquals(List.of("下载", "Banner app one", "3.0M", "2.00万次下载", "A banner ad"), row(0));
        waitFor("the right tab's show events", () -> server.hasEvent("w3", 2) && server.hasEvent("w4", 2));

        wall.leftButton.performClick();
        // Returning to the left tab must send no second show event for w1.
        assertEquals(1, count("w1", 2));

        // Row 1 is w2, so its download button must send w2's click and download events and queue
        // exactly one request.
        AdItemView item = (AdItemView) wall.listView.getAdapter().getView(1, null, wall.listView);
        item.downloadButton.performClick();
        waitFor("the click and download events", () -> server.hasEvent("w2", 3) && server.hasEvent("w2", 5));
        DownloadManager downloads = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // A configuration change recreates the page with its controller, and nothing is shown twice.
        page.recreate();
        content = page.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof WallLayout);
        assertEquals(1, count("w1", 2));
    }

    @Test
    public void aPageWithoutItsControllerClosesOnBack() {
        // Built without the intent that showAd sends, so the page has no controller to answer
        // back.
        BDActivity page = Robolectric.buildActivity(BDActivity.class).setup().get();
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
