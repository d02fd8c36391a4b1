/*
 * Loads one banner ad sized by setSize, waits for its three images, and reports clicks and shows.
 * As the AdRequestLoader's callback, it sends a banner request, checks the response by material
 * type and wraps it in one AdInfo. It then loads images 1 to 3 and reports the ad as ready once
 * all three callbacks have come in. Clicks go through an AdClickHandler, which calls back into
 * onClickEvent. The activity, listener and placement must be set before loading.
 */
package com.baidu.appx.adloader;

import android.app.Activity;

import com.baidu.appx.ad.AdInfo;
import com.baidu.appx.api.AdAction;
import com.baidu.appx.api.AdFields;
import com.baidu.appx.protocol.SessionManager;

import org.json.JSONObject;

public class BannerAdController implements AdClickHandler.ClickDelegate, AdRequestLoader.Callback, AdInfo.ImageLoadListener {

    public interface Listener {
        void bannerAdDidLoad(AdFields banner, boolean success);
        void didUploadAdEventId(AdFields adInfo, int adEventId);
    }


    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void load() {
        loader.load();
    }

    /**
     * Reads the refresh interval of the loaded banner, so a banner must be loaded first. The
     * loader treats the value as milliseconds and uses 30 seconds when it falls outside 20 to 120
     * seconds.
     */
    public void loadDelayed() {
        loader.startTimeout(loadedBanner.getRefreshInterval());
    }

    public void handleClick(AdAction adInfo, boolean uploadClickEvent) {
        clicker.onAdClick(adInfo, uploadClickEvent);
    }

    public boolean hasLoadedBanner() {
        if (loadedBanner != null)
            return true;
        else
            return false;
    }

    @Override
    public void requestAd() {
        // category 2: banner
        SessionManager.requestAd(placementId, width, height, adType,
                2, loader);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        tempAd.json = jsonObject;
        AdFields banner = tempAd;

        boolean isInvalid = true;
        // Only responses with attr 2 are checked further; any other attr leaves the ad invalid.
        if (banner.getAttr() == 2) {
            switch (banner.getAdMaterialType()) {
                case 1: // image
                    isInvalid = banner.asImages().getAdImageUrl().isEmpty();
                    break;
                case 2: // icon with text
                    AdFields.AdIcons imgTxt = banner.asIcons();
                    isInvalid = imgTxt.getAdIconUrl().isEmpty()
                            || (imgTxt.getAdTitle().isEmpty() && imgTxt.getAdSource().isEmpty());
                    break;
                case 3: // text
                    AdFields.AdText txt = banner.asText();
                    isInvalid = txt.getAdTitle().isEmpty() && txt.getAdSource().isEmpty();
                    break;
                case 4: // html
                    AdFields.AdMessage html = banner.asMessage();
                    isInvalid = html.getAdMessage().isEmpty();
                    break;
                default:
                    isInvalid = true;
                    break;
            }
        }

        // The raw response object is returned, and wrapAds builds the actual AdInfo from it.
        return (!isInvalid && banner.isValid()) ? jsonObject : null;
    }

    /**
     * Checked after the images load. Image and icon banners need a saved file path; text and html
     * banners need nothing more.
     */
    private boolean isContentValid(AdFields banner) {
        switch (banner.getAdMaterialType()) {
            case 1:
                return !banner.asImages().getAdImagePath().isEmpty();
            case 2:
                return !banner.asIcons().getAdIconPath().isEmpty();
            default:
                return true;
        }
    }

    @Override
    public Object wrapAds(Object jsonObject) {
        return new AdInfo((JSONObject)jsonObject);
    }

    @Override
    public void prepareAds(Object obj) {
        AdInfo adInfo = (AdInfo)obj;
        // adFlag counts finished image loads, so it is reset before each round, including a loader
        // retry.
        adInfo.adFlag = 0;
        adInfo.loadImage(1, "Banner", this, null);
        adInfo.loadImage(2, "Banner", this, null);
        adInfo.loadImage(3, "Banner", this, null);
    }

    @Override
    public void onAdsReady(Object obj, boolean successed) {
        // Set on every result, whether it succeeded or not. A failed network load leaves it null,
        // and a failed image check leaves the ad whose images failed.
        loadedBanner = (AdFields)obj;
        listener.bannerAdDidLoad((AdFields)obj, successed);
    }

    @Override
    public long getRetryDelay(int retriedTimes) {
        // Always 0, so failed banner loads are retried at once.
        return 0L;
    }

    @Override
    public void onImageLoaded(int urlTag, AdInfo adInfo, Object exObject) {
        // the ad is ready once all three image requests have finished
        adInfo.adFlag = adInfo.adFlag + 1;
        if (loader != null && adInfo.adFlag >= 3) {
            loader.onResult(adInfo, isContentValid(adInfo));
        }
    }


    @Override
    public Activity getActivity(AdClickHandler clicker) {
        return activity;
    }


    @Override
    public void onClickEvent(AdAction adInfo, int adEventId) {
        // Actions that are not AdFields are ignored.
        if (adInfo instanceof AdFields) {
            trackEvent((AdFields)adInfo, adEventId);
        }
    }

    private void reportStat(AdFields adInfo, int adEventId) {
        switch (adEventId) {
            case 2: // show
                stats.enqueue(adInfo.getImpressionUrls());
                break;
            case 3: // click
                stats.enqueue(adInfo.getCurlUrls());
                break;
            case 5: // download
                stats.enqueue(adInfo.getDurlUrls());
                break;
            default:
                break;
        }
    }

    public void trackEvent(AdFields adInfo, int adEventId) {
        // Only the request ID is reported, with no ad IDs, unlike the list upload in
        // AdListController.
        SessionManager.reportEvent(adInfo.getRequestId(), adEventId, null);
        reportStat(adInfo, adEventId);
        listener.didUploadAdEventId(adInfo, adEventId);
    }

    public void release() {
        if (loader != null)
            loader.release();
        if (clicker != null)
            clicker.release();
        if (stats != null)
            stats.stopThread();

        activity = null;
        listener = null;
        loader = null;
        clicker = null;
        stats = null;
    }

    public Activity activity;
    public Listener listener;
    public String placementId;
    private int adType = 0;
    public int width;
    public int height;

    private AdInfo tempAd = new AdInfo(null);
    private AdRequestLoader loader = new AdRequestLoader(this);
    private AdClickHandler clicker = new AdClickHandler(this);
    private UrlNotifier stats = new UrlNotifier();

    public AdFields loadedBanner;
}
