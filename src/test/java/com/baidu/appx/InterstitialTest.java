/*
 * Tests the interstitial ad, shown in a dialog whose content holds a ViewPager of ad pages and a
 * close icon. One test pages through and closes, expecting close events, a hidden callback and a
 * new load; another follows a download click through completion, install prompt, package added and
 * app launch, using a DownloadManager shadow that gives fresh ids and reports a finished apk.
 * Others check the landing click's inner browser, that an app without a launcher activity is not
 * opened, the PageIndicator's width and the browser's first-page flag.
 */
package com.baidu.appx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.baidu.appx.app_download.AppDownloadManager;
import com.baidu.appx.app_download.CompleteReceiver;
import com.baidu.appx.ui.InnerBrowser;
import com.baidu.appx.ui.PageIndicator;
import com.baidu.appx.uikit.BDActivity;
import com.baidu.appx.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class InterstitialTest extends HostTestBase {
    /**
     * Both are set by loadAndShow: container is the dialog's top view, holding the pager at index
     * 0 and the close icon at index 1.
     */
    private ViewGroup container;
    private ViewPager pager;

    /** The device's download list, answering a query with a finished apk. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloads extends ShadowDownloadManager {
        /**
         * Starts above any id a test uses and each enqueue raises it by one, so after a download
         * it holds that download's id.
         */
        static long lastId = 1000;
        /**
         * Kept so the test can check which URI was requested.
         */
        static DownloadManager.Request lastRequest;

        /** A device's download ids never repeat, unlike the test shadow's. */
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Calling the base enqueue keeps its request count, which getRequestCount reads.
            super.enqueue(request);
            lastRequest = request;
            return ++lastId;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Whatever the query, one row is returned, whose local_uri names an apk file.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "local_uri"});
            cursor.addRow(new Object[] {1, "file:///sdcard/Download/com.example.stubapp.apk"});
            return cursor;
        }
    }

    /**
     * Loads, shows and waits for the first page's show event, then digs the pager out of the
     * latest dialog: its content view, that view's first child, then that child's first child.
     */
    private BDInterstitialAd loadAndShow() throws Exception {
        BDInterstitialAd ad = new BDInterstitialAd(host, API_KEY, "interstitial");
        ad.setAdListener(listener);
        assertFalse(ad.showAd());
        ad.loadAd();
        waitFor("the ads", ad::isLoaded);
        assertTrue(ad.showAd());
        waitFor("the first page's show event", () -> server.hasEvent("i1", 2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        container = (ViewGroup) dialog.findViewById(android.R.id.content);
        container = (ViewGroup) container.getChildAt(0);
        pager = (ViewPager) container.getChildAt(0);
        return ad;
    }

    /** The pager adds each page at index 0, so the second page comes first. */
    private View page(int index) {
        // With two pages, page(0) is child 1 and page(1) is child 0.
        return pager.getChildAt(pager.getChildCount() - 1 - index);
    }

    @Test
    public void showsTwoPagesAndClosingReportsAndReloads() throws Exception {
        loadAndShow();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(List.of("loaded", "shown"), calls);
        waitFor("the show tracking URL", () -> server.hasHit("/track/show/i1"));

        pager.setCurrentItem(1);
        waitFor("the second page's show event", () -> server.hasEvent("i2", 2));

        // The size of acts is taken before closing, so only server requests made after the close
        // are searched for an act of 2, which the wait names a new load.
        int lists = server.acts.size();
        View closeIcon = container.getChildAt(1);
        assertTrue(closeIcon instanceof ImageView);
        closeIcon.performClick();
        // Closing must send event 4 for each of the two ads, both pages having been shown.
        waitFor("the close events", () -> server.hasEvent("i1", 4) && server.hasEvent("i2", 4));
        assertTrue(calls.contains("hidden"));
        waitFor("a new load", () -> server.acts.subList(lists, server.acts.size()).contains(2));
    }

    @Test
    @Config(shadows = DeviceDownloads.class)
    public void downloadClickRunsToTheInstalledAppsLaunch() throws Exception {
        loadAndShow();
        // page(1) is the download ad i2, so its click sends click and download events and queues a
        // request for the apk on the server.
        page(1).performClick();
        waitFor("the click and download events", () -> server.hasEvent("i2", 3) && server.hasEvent("i2", 5));
        waitFor("the download tracking URL", () -> server.hasHit("/track/download/i2"));
        DownloadManager downloads = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Under DeviceDownloads, lastId is the id handed back for this download, which the
        // completion broadcast must carry.
        long id = DeviceDownloads.lastId;
        // A server URL ending in /appx becomes one ending in /files/app.apk.
        assertEquals(server.url().replace("/appx", "/files/app.apk"),
                shadowOf(DeviceDownloads.lastRequest).getUri().toString());

        // The completion broadcast with that id must bring the downloaded event and an install
        // prompt for the apk the query returned.
        host.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor("the downloaded event", () -> server.hasEvent("i2", 6));
        Intent install = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        host.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        // Each poll takes the next started activity, so any earlier ones are passed over until the
        // downloads list shows up.
        waitFor("the downloads list", () -> {
            Intent list = shadowOf(host.getApplication()).getNextStartedActivity();
            return list != null && DownloadManager.ACTION_VIEW_DOWNLOADS.equals(list.getAction());
        });

        // The device's part: the app is installed and has a launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.stubapp");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.stubapp";
        info.activityInfo.name = "com.example.stubapp.Main";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(launcher, info);
        // Robolectric drops the manifest filter's data scheme, so the device's broadcast is handed
        // to the receiver directly.
        new CompleteReceiver().onReceive(host.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.stubapp")));
        // The package-added broadcast must send the installed and opened events and launch that
        // package.
        waitFor("the installed and opened events", () -> server.hasEvent("i2", 7) && server.hasEvent("i2", 8));
        Intent launch = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals("com.example.stubapp", launch.getComponent().getPackageName());
    }

    @Test
    public void landingClickOpensTheInnerBrowser() throws Exception {
        loadAndShow();
        // page(0) is i1, a landing ad: its click must send click and landing events, fire clicked
        // and intent, and start a BDActivity.
        page(0).performClick();
        waitFor("the click and landing events", () -> server.hasEvent("i1", 3) && server.hasEvent("i1", 9));
        assertTrue(calls.contains("clicked") && calls.contains("intent"));

        ActivityController<BDActivity> browser = startBDActivity();
        Activity activity = browser.get();
        // The browser page's content is a view whose child 0 is the WebView and child 2 the
        // toolbar.
        ViewGroup inner = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) inner.getChildAt(0);
        assertEquals(server.url().replace("/appx", "/landing/i1"), shadowOf(web).getLastLoadedUrl());

        // A download link in the page goes to the download manager.
        shadowOf(web).getDownloadListener().onDownloadStart(server.url().replace("/appx", "/files/app.apk"),
                "", "", "application/vnd.android.package-archive", 100);
        DownloadManager downloads = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        ViewGroup toolbar = (ViewGroup) inner.getChildAt(2);
        // Of the toolbar's five children, the last has an image and finishes the page when
        // clicked.
        assertEquals(5, toolbar.getChildCount());
        assertNotNull(((ImageView) toolbar.getChildAt(4)).getDrawable());
        toolbar.getChildAt(4).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = DeviceDownloads.class)
    public void anInstalledAppWithoutALauncherIsNotOpened() {
        // Starting the download directly, with no ad, ties the enqueued id to this package, so
        // onDownloadComplete knows the id and answers true.
        AppDownloadManager.getInstance().startDownload(host, server.url().replace("/appx", "/files/app.apk"),
                "com.example.nolauncher");
        assertTrue(AppDownloadManager.getInstance().onDownloadComplete(DeviceDownloads.lastId));
        new CompleteReceiver().onReceive(host.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.nolauncher")));
        // With no launcher activity registered for the package, nothing is started after it is
        // added.
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pageIndicatorMeasuresItsNewPageCount() {
        PageIndicator indicator = new PageIndicator(host);
        // A page count set after the first measure and layout must change the next measured width:
        // three dots and two gaps, 3 × 12 + 2 × 34 = 104 dip, with each dip size cut to whole
        // pixels first.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        indicator.measure(spec, spec);
        indicator.layout(0, 0, 100, 100);
        indicator.setPageCount(3);
        indicator.measure(spec, spec);
        int dot = (int) ViewUtil.dipToPx(12, host);
        int gap = (int) ViewUtil.dipToPx(34, host);
        assertEquals(3 * (dot + gap) - gap, indicator.getMeasuredWidth());
    }

    @Test
    public void theBrowserTellsItsListenerWhichPageIsTheFirst() {
        List<Boolean> firstPages = new ArrayList<>();
        String url = server.url().replace("/appx", "/landing/i1");
        // The listener records only its second argument, whether the finished page is the first.
        InnerBrowser browser = new InnerBrowser(host, url, (loaded, first) -> firstPages.add(first));
        WebView web = browser.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Two finishes of the same URL must be reported as first, then not first.
        client.onPageFinished(web, url);
        client.onPageFinished(web, url);
        assertEquals(List.of(true, false), firstPages);
    }
}
