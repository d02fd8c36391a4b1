/*
 * Routes a click on an ad either to an app download or to an in-app browser page, and reports
 * numbered events to a ClickDelegate along the way. onAdClick reports the click and then branches
 * on the ad's click type. The download path hands a ClickMarker to the download manager, which
 * passes it back in the download, install and open callbacks. Each handler stamps its markers with
 * its own tag, so notifyDelegate reports only its own downloads. release clears the delegate, and
 * after that the callbacks report nothing.
 */
package com.baidu.appx.adloader;

import android.app.Activity;

import com.baidu.appx.api.AdAction;
import com.baidu.appx.app_download.AppDownloadManager;
import com.baidu.appx.app_download.CompleteReceiver;
import com.baidu.appx.uikit.BDActivity;
import com.baidu.appx.uikit.BrowserController;

public class AdClickHandler implements CompleteReceiver.DownloadCallback, BrowserController.BrowserCallback {

    public interface ClickDelegate {
        Activity getActivity(AdClickHandler clicker);
        void onClickEvent(AdAction adInfo, int adEventId);
    }

    public AdClickHandler(ClickDelegate delegate) {
        this.delegate = delegate;
    }

    public void release() {
        delegate = null;
    }

    @Override
    public void onFirstLoad() {}

    @Override
    public void onClose() {}

    /**
     * Does nothing for a null ad, an empty click URL or a released handler. Click types other than
     * 0 and 1 get only the click event.
     */
    public void onAdClick(AdAction adInfo, boolean uploadClickEvent) {
        if (adInfo == null || adInfo.getAdClickUrl().isEmpty() || delegate == null) {
            return;
        }

        // event 3: click
        if (uploadClickEvent && delegate != null)
            delegate.onClickEvent(adInfo, 3);

        switch (adInfo.getAdClickType()) {
            case 0: // download the app
                startDownload(adInfo);
                break;

            case 1: // open in browser
                openLanding(adInfo);
                break;

            default:
                break;
        }
    }

    /**
     * Reports event 9, then opens the click URL in a BDActivity, with this handler as the browser
     * callback.
     */
    private void openLanding(AdAction adInfo) {
        delegate.onClickEvent(adInfo, 9);
        BDActivity.launch(delegate.getActivity(this), new BrowserController(adInfo.getAdClickUrl(), this));
    }

    /**
     * Reports event 5 before the download starts. The marker carries the ad so the later callbacks
     * can report against it.
     */
    private void startDownload(AdAction adInfo) {
        delegate.onClickEvent(adInfo, 5);
        AppDownloadManager.getInstance().startDownloadWithCallback(delegate.getActivity(this), adInfo.getAdClickUrl(), adInfo.getAppIdentifier(), this, new ClickMarker(adInfo, clickTag));
    }

    // only reports events whose marker was created by this handler
    private void notifyDelegate(Object extendObj, int adEventId) {
        // A marker from another handler has a different tag and is ignored, as is any object that
        // is not a marker.
        if (delegate != null && extendObj instanceof ClickMarker) {
            ClickMarker marker = (ClickMarker)extendObj;
            if (marker.tag == clickTag) {
                delegate.onClickEvent(marker.adInfo, adEventId);
            }
        }
    }

    @Override
    public void onDownloaded(Object extendObj) {
        notifyDelegate(extendObj, 6);
    }

    @Override
    public void onInstalled(Object extendObj) {
        notifyDelegate(extendObj, 7);
    }

    @Override
    public void onOpened(Object extendObj) {
        notifyDelegate(extendObj, 8);
    }

    /**
     * Shared by all handlers: the first handler gets tag 1, the next gets 2, and so on.
     */
    protected static int tagCounter = 1;
    private int clickTag = nextTag();
    private ClickDelegate delegate;

    protected static class ClickMarker {
        public ClickMarker(AdAction adInfo, int tag) {
            this.adInfo = adInfo;
            this.tag = tag;
        }
        public AdAction adInfo;
        public int tag;
    }

    protected static int nextTag() {
        return tagCounter++;
    }
}
