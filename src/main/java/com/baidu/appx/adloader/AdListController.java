/*
 * Loads a list of ads for one placement and ad type, then checks them, loads their images and
 * reports on them. It acts as the AdRequestLoader's callback. requestAd sends the request,
 * parseResponse keeps the valid JSON items, wrapAds turns them into AdInfo objects, prepareAds
 * loads one image per ad, and onImageLoaded hands the filtered list back to the loader, which then
 * calls onAdsReady. Validity checks and load results go to a ListListener, which must be set
 * before the response arrives. Click and show events come in through trackEvent, which both queues
 * tracking URLs and uploads ad tags.
 */
package com.baidu.appx.adloader;

import android.app.Activity;

import com.baidu.appx.ad.AdInfo;
import com.baidu.appx.api.AdAction;
import com.baidu.appx.protocol.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdListController implements AdClickHandler.ClickDelegate, AdRequestLoader.Callback, AdInfo.ImageLoadListener {

    static public interface ListListener {
        public boolean isValidAdInfo(AdInfo adInfo, boolean hasLoadedImg);
        public void didUploadAdEventId(String adRequestId, int adEventId);
        public void multipleAdDidLoad(ArrayList<AdInfo> adInfos, boolean success);
    }

    /**
     * Counts finished image loads for one batch. prepareAds makes a new one each time, so a
     * repeated preparation starts again from zero.
     */
    static private class ListLoadState {
        public ListLoadState(ArrayList<AdInfo> arr) {
            ads = arr;
        }
        public ArrayList<AdInfo> ads = null;
        public int loadedCount = 0;
    }

    public void loadAds() {
        loader.load();
    }

    /**
     * Seconds are turned into milliseconds. The loader's timer then replaces any delay outside 20
     * to 120 seconds, so loadDelayed(10) reloads after 30 seconds.
     */
    public void loadDelayed(long seconds) {
        if (seconds > 0 && loader != null) {
            loader.startTimeout(seconds * 1000L);
        }
    }

    public boolean hasAds() {
        if (loadedAds != null && loadedAds.size() > 0) {
            return true;
        }
        return false;
    }


    /****************** interface implements *******************/
    //implements AdClickHandler.ClickDelegate
    @Override
    public Activity getActivity(AdClickHandler clicker) {
        return activity;
    }
    public void onAdClick(AdAction adInfo, boolean uploadClickEvent) {
        clicker.onAdClick(adInfo, uploadClickEvent);
    }

    @Override
    public void onClickEvent(AdAction adInfo, int adEventId) {
        trackEvent((AdInfo)adInfo, adEventId);
    }

    //implements AdInfo.ImageLoadListener
    @Override
    public void onImageLoaded(int urlTag, AdInfo loadedAd, Object extendedObj) {
        // Runs once per image callback. Only the callback that brings the count up to the list
        // size does the checking, and it now counts images as loaded.
        ListLoadState loadState = (ListLoadState)extendedObj;
        ++loadState.loadedCount;

        if (loadState.loadedCount >= loadState.ads.size()) {
            if (listener != null && loader != null) {
                ArrayList<AdInfo> array = loadState.ads;
                AdInfo adInfo = null;
                int successedCount = 0, successMark = 0;
                for (int i = 0; i < array.size(); ++i) {
                    adInfo = array.get(i);
                    successMark = listener.isValidAdInfo(adInfo, true) ? 1 : 0;
                    adInfo.adFlag = successMark;
                    successedCount += successMark;
                }
                //filter failed ads
                if (successedCount > 0 && successedCount < array.size()) {
                    // The index moves on only when nothing is removed, because a removal shifts
                    // the next ad into the same slot.
                    for (int i = 0; i < array.size(); ) {
                        adInfo = array.get(i);
                        if (adInfo.adFlag <= 0) {
                            array.remove(i);
                        } else {
                            ++i;
                        }
                    }
                }
                loader.onResult(array, successedCount > 0);
            }
        }
    }

    //implements AdRequestLoader.Callback
    @Override
    public void requestAd() {
        // The request goes out through SessionManager.requestAdList, and the JSON response comes
        // back to the loader.
        SessionManager.requestAdList(placementId, adType, loader);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        //check ads list
        JSONArray jsonArray = jsonObject.optJSONArray("adlist");
        if (jsonArray == null || jsonArray.length() <= 0)
            return null;

        //splash ads (type 7): copy the response's other fields into each ad item
        if (7 == adType) {
            // Removing the list first keeps it from being copied into each of its own items.
            jsonObject.remove("adlist");
            for (int i = 0; i < jsonArray.length(); ++i) {
                copyJsonFields(jsonObject, jsonArray.optJSONObject(i));
            }
        }
        //filter invalid ad info
        JSONArray result = new JSONArray();
        JSONObject item = null;
        for (int i = 0; i < jsonArray.length(); ++i) {
            item = jsonArray.optJSONObject(i);
            // tempAd is reused as a view over each item, so the listener can check it before any
            // AdInfo is built. Images are not loaded yet, hence false.
            tempAd.json = item;
            if (listener.isValidAdInfo(tempAd, false)) {
                result.put(item);
            }
        }

        // Returning null sends the loader down its failure and retry path.
        return (result.length() > 0) ? result : null;
    }

    @Override
    public Object wrapAds(Object jsonObject) {
        JSONArray jsonArray = (JSONArray)jsonObject;
        ArrayList<AdInfo> array = new ArrayList<AdInfo>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            array.add(new AdInfo(jsonArray.optJSONObject(i)));
        }
        return array;
    }

    @Override
    public void prepareAds(Object obj) {
        // Only the interstitial, app wall and splash types load images. Any other type skips them
        // and reports the wrapped list as ready at once.
        String imgPrefix = "";
        int imgUrlTag = 0;

        switch (adType) {
            case 3: // interstitial
                imgUrlTag = 1;
                imgPrefix = "Intersti";
                break;

            case 6: // app wall
                imgUrlTag = 3;
                imgPrefix = "Appwall";
                break;

            case 7: // splash
                imgUrlTag = 1;
                imgPrefix = "Splash";
                break;

            default:
                loader.onResult(obj, true);
                return;
        }

        ArrayList<AdInfo> array = (ArrayList<AdInfo>)obj;
        ListLoadState loadState = new ListLoadState(array);
        for (AdInfo adInfo: array) {
            adInfo.adFlag = 0;
            adInfo.loadImage(imgUrlTag, imgPrefix, this, loadState);
        }
    }

    @Override
    public void onAdsReady(Object obj, boolean successed) {
        if (successed) {
            // A failed load keeps the previous list, which is still passed to the listener along
            // with the failure flag.
            loadedAds = (ArrayList<AdInfo>)obj;
        }
        listener.multipleAdDidLoad(loadedAds, successed);
    }

    @Override
    public long getRetryDelay(int retriedTimes) {
        // Types 0 and 6 wait 30 seconds before a retry. Every other type gets 0, which makes the
        // loader retry at once.
        switch (adType) {
        case 0:
        case 6:
            return 30000L;
        default:
            break;
        }
        return 0L;
    }

    /**
     * Fields in the target with the same name are overwritten. An exception ends the copy without
     * notice, leaving in place the fields copied so far.
     */
    private void copyJsonFields(JSONObject source, JSONObject target) {
        try {
            Iterator<String> iterator = source.keys();
            String name = "";
            while(iterator.hasNext()){
                name = iterator.next();
                target.put(name,source.get(name));
            }
        } catch (Exception e) {
        }
    }

    public void trackEvent(AdInfo adInfo, int adEventId) {
        reportStat(adInfo, adEventId);
        reportUpload(adInfo.getRequestId(), adInfo.getAdId(), adEventId);
    }

    /**
     * Consecutive ads with the same request ID are joined into one upload with comma-separated ad
     * IDs. For example, ads (r1,a), (r1,b), (r2,c) give two uploads: r1 "a,b" and r2 "c". Ads that
     * share an ID but are not adjacent are uploaded separately.
     */
    public void trackEvents(ArrayList<AdInfo> adInfos, int adEventId) {
        String requestId = "";
        StringBuilder adTags = new StringBuilder(32);
        for (AdInfo adInfo : adInfos) {
            reportStat(adInfo, adEventId);

            if (requestId.length() <= 0) {
                requestId = adInfo.getRequestId();
                adTags.append(adInfo.getAdId());
            } else if (requestId.compareTo(adInfo.getRequestId()) == 0) {
                adTags.append(",").append(adInfo.getAdId());
            } else {
                reportUpload(requestId, adTags.toString(), adEventId);

                requestId = adInfo.getRequestId();
                adTags.replace(0, adTags.length(), adInfo.getAdId());
            }
        }

        // Uploads the last group; an empty list uploads nothing.
        if (requestId.length() > 0) {
            reportUpload(requestId, adTags.toString(), adEventId);
        }
    }

    public void reportUpload(String adRequestId, String adTags, int adEventId) {
        SessionManager.reportAdTags(adRequestId, adTags, adEventId, null);
        listener.didUploadAdEventId(adRequestId, adEventId);
    }

    /**
     * Only show, click and download events queue tracking URLs; other events are only uploaded.
     */
    private void reportStat(AdInfo adInfo, int adEventId) {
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

    /**
     * Cancels the loader's pending retry and timer, and detaches the click handler so that late
     * download callbacks report nothing. It also stops the URL notifier's thread.
     */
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
    public ListListener listener;
    public String placementId;
    public int adType;

    /**
     * Replaced only by a successful load.
     */
    public ArrayList<AdInfo> loadedAds = null;
    private AdRequestLoader loader = new AdRequestLoader(this);
    private AdClickHandler clicker = new AdClickHandler(this);
    private AdInfo tempAd = new AdInfo(null);

    private UrlNotifier stats = new UrlNotifier();
}
