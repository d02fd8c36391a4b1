/*
 * Runs one ad load cycle through a Callback and retries it when it fails. load calls requestAd,
 * and the response arrives in onJsonResponse, which calls parseResponse, wrapAds and prepareAds in
 * turn. prepareAds must end by calling onResult, which hands the ads to onAdsReady. Retries and
 * the delayed reload both post to a Handler made on first use, which binds to the calling thread's
 * looper.
 */
package com.baidu.appx.adloader;

import android.os.Handler;

import com.baidu.appx.error.ErrorInfo;
import com.baidu.appx.net.HttpConnection;
import com.baidu.appx.protocol.JsonCallback;

import org.json.JSONObject;

public class AdRequestLoader extends JsonCallback {
    public interface Callback {
        void requestAd();
        Object parseResponse(JSONObject jsonObject);
        Object wrapAds(Object jsonObject);
        void prepareAds(Object obj);
        void onAdsReady(Object obj, boolean successed);
        long getRetryDelay(int retriedTimes);
    }

    public AdRequestLoader(Callback concreteLoader) {
        callback = concreteLoader;
    }

    /**
     * A call made while a request is in flight is ignored. Otherwise any pending retry is
     * cancelled and the retry count starts again at zero.
     */
    public void load() {
        if (loading) return;
        cancelRetry();
        request(false);
    }

    //JsonCallback
    /**
     * receive Ad response
     * @param connection: the connection
     * @param error: error content
     * @param jsonObject: response content
     */
    @Override
    public void onJsonResponse(HttpConnection connection, ErrorInfo error, JSONObject jsonObject) {
        loading = false;
        if (callback == null) return;

        Object validJsonObject = callback.parseResponse(jsonObject);
        if (validJsonObject != null) {
            Object obj = callback.wrapAds(validJsonObject);
            callback.prepareAds(obj);     //asynch call onResult
        } else {
            // Each failed response is reported as a failure first. retryCount goes up by one with
            // each retry request, so the first request and three retries can all fail before
            // retrying stops. The delay asked for matches the number of the coming retry, from 1
            // to 3.
            if (retryCount < 3) {
                callback.onAdsReady(null, false);
                scheduleRetry(callback.getRetryDelay(retryCount + 1));
            }else{
                callback.onAdsReady(null, false);
            }
        }
    }

    public void onResult(Object obj, boolean successed) {
        if (callback == null) return;

        callback.onAdsReady(obj, successed);
        // A failed preparation is reported, and then the same ads are prepared again. This uses
        // the retry count shared with network retries, so all retries together stay within three
        // per load.
        if (!successed && retryCount < 3) {
            retryCount++;
            callback.prepareAds(obj);
        }
    }

    public Callback callback = null;
    protected boolean loading = false;
    protected boolean retryScheduled = false;
    protected boolean timeoutScheduled = false;
    protected int retryCount = 0;
    protected Handler handler = null;
    protected Runnable retryTask = null;
    protected Runnable timeoutTask = null;

    public void release() {
        cancelRetry();
        cancelTimeout();
        callback = null;
        handler = null;
        retryTask = null;
        timeoutTask = null;
    }

    private void request(boolean isRetrying) {
        retryCount = isRetrying ? (retryCount + 1) : 0;
        loading = true;
        callback.requestAd();
    }

    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler();
        }
    }

    private void ensureRetryTask() {
        ensureHandler();
        if (retryTask == null) {
            retryTask = new Runnable(){
                @Override
                public void run() {
                    retryScheduled = false;
                    request(true);
                }
            };
        }
    }

    private void scheduleRetry(long delayMillis) {
        // A delay of zero sends the retry straight away, without the handler.
        if (delayMillis <= 0) {
            request(true);
        } else {
            ensureRetryTask();
            retryScheduled = true;
            handler.postDelayed(retryTask, delayMillis);
        }
    }

    private void cancelRetry() {
        if (retryScheduled) {
            retryScheduled = false;
            handler.removeCallbacks(retryTask);
        }
    }

    public void ensureTimeoutTask() {
        ensureHandler();
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // The timer calls load, so it does nothing if a request is still in flight.
                    timeoutScheduled = false;
                    load();
                }
            };
        }
    }

    public void startTimeout(long delayMillis) {
        // A timer that is already pending is kept, and the new delay is ignored.
        if (timeoutScheduled) return;

        ensureTimeoutTask();
        // refresh delays outside 20s..120s fall back to 30s
        if (20000L > delayMillis || 120000L < delayMillis)
            delayMillis = 30000L;
        timeoutScheduled = true;
        handler.postDelayed(timeoutTask, delayMillis);
    }

    public void cancelTimeout() {
        if (timeoutScheduled) {
            timeoutScheduled = false;
            handler.removeCallbacks(timeoutTask);
        }
    }
}
