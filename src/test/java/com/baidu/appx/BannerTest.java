/*
 * Tests the banner ad placed in a host layout: an image banner reports loading, showing and a
 * landing click through the listener and tracking URLs, and an icon banner's download click asks
 * for confirmation, then downloads after its countdown. Further tests check that destroy during
 * that countdown stops the download and keeps later layouts empty, and that a MarqueeView draws
 * text added after layout.
 */
package com.baidu.appx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.appx.ui.BannerView;
import com.baidu.appx.ui.MarqueeView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BannerTest extends HostTestBase {

    /**
     * Attaching the banner to the host's content is all the tests do to start it; no loadAd call
     * follows, so the banner is expected to load on its own.
     */
    private BDBannerAd addBanner(String placementId, boolean withListener) {
        BDBannerAd banner = new BDBannerAd(host, API_KEY, placementId);
        if (withListener) {
            banner.setAdListener(listener);
        }
        FrameLayout root = new FrameLayout(host);
        host.setContentView(root);
        root.addView(banner);
        return banner;
    }

    /**
     * Returns the banner's BannerView child, or null while none is attached, which is how the
     * tests poll for the banner to appear and check that destroy removed it.
     */
    static BannerView bannerViewOf(BDBannerAd banner) {
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof BannerView) {
                return (BannerView) banner.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void imageBannerLoadsShowsAndOpensItsLandingPage() throws Exception {
        BDBannerAd banner = addBanner("banner-image", true);

        waitFor("the banner's show event", () -> server.hasEvent("b1", 2));
        BannerView view = bannerViewOf(banner);
        assertNotNull(view);
        assertTrue(view.getChildAt(0) instanceof ImageView);
        // By the time the show event arrived, the listener had heard loaded then shown and nothing
        // else.
        assertEquals(List.of("loaded", "shown"), calls);
        waitFor("the show tracking URL", () -> server.hasHit("/track/show/b1"));

        view.performClick();
        waitFor("the click events", () -> server.hasEvent("b1", 3) && server.hasEvent("b1", 9));
        // A landing click appends clicked and intent, and the landing page is a BDActivity the
        // host was asked to start.
        assertEquals(List.of("loaded", "shown", "clicked", "intent"), calls);
        waitFor("the click tracking URL", () -> server.hasHit("/track/click/b1"));
        assertNotNull(startBDActivity());
    }

    @Test
    public void iconBannerWithoutListenerShowsAndConfirmsItsDownload() throws Exception {
        BDBannerAd banner = addBanner("banner-icon", false);

        // Without a listener the test polls for the view instead of waiting on callbacks.
        waitFor("the banner", () -> bannerViewOf(banner) != null);
        BannerView view = bannerViewOf(banner);
        boolean hasText = false;
        for (int i = 0; i < view.getChildCount(); i++) {
            // The icon banner's text must come from a MarqueeView child.
            hasText |= view.getChildAt(i) instanceof MarqueeView;
        }
        assertTrue(hasText);
        waitFor("the show event", () -> server.hasEvent("b2", 2));

        // A feature-tracked download ad asks first; its countdown confirms after three seconds.
        int children = view.getChildCount();
        view.performClick();
        // The confirm icon is found by its view id and adds exactly one child to the banner view.
        View confirmIcon = view.findViewById(0x3f01);
        assertNotNull(confirmIcon);
        assertEquals(children + 1, view.getChildCount());
        waitFor("the click event", () -> server.hasEvent("b2", 3));
        // The click event is sent at once, the download event not until the countdown ends.
        assertTrue(!server.hasEvent("b2", 5));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the download event", () -> server.hasEvent("b2", 5));
        // Confirming removes the added child again, leaving the child count as it was before the
        // click.
        assertEquals(children, view.getChildCount());
        DownloadManager downloads = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        waitFor("the download tracking URL", () -> server.hasHit("/track/download/b2"));
    }

    @Test
    public void destroyWhileConfirmingStopsTheCountdownAndLeavesLayoutsAlone() throws Exception {
        BDBannerAd banner = addBanner("banner-icon", false);
        waitFor("the banner", () -> bannerViewOf(banner) != null);
        bannerViewOf(banner).performClick();
        waitFor("the click event", () -> server.hasEvent("b2", 3));

        // Destroying mid-countdown must detach the BannerView, and the four seconds after it must
        // queue no download.
        banner.destroy();
        assertNull(bannerViewOf(banner));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        DownloadManager downloads = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // A new size and layout after destroy must not build any child again.
        banner.setAdSize(BDBannerAd.SIZE_FLEXIBLE);
        banner.layout(0, 0, 480, 80);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void textAddedAfterLayoutIsDrawn() {
        MarqueeView marquee = new MarqueeView(host);
        marquee.layout(0, 0, 300, 50);
        marquee.addText("Late title", 16, 5000);
        List<String> drawn = new ArrayList<>();
        // This canvas records each string passed to drawText instead of painting it, so the test
        // sees exactly what the marquee drew.
        marquee.draw(new Canvas(Bitmap.createBitmap(300, 50, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertEquals(List.of("Late title"), drawn);
    }
}
