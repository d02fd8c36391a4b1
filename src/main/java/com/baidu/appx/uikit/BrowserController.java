/*
 * Runs an in-app browser as an activity controller: onCreate sets an InnerBrowser for the given
 * url as the content and enables JavaScript on its WebView. The controller listens to both the
 * browser and the WebView. The first loaded page triggers the callback's onFirstLoad, a download
 * request goes to AppDownloadManager, and destroy sends onClose.
 */
package com.baidu.appx.uikit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.baidu.appx.app_download.AppDownloadManager;
import com.baidu.appx.ui.InnerBrowser;
import com.baidu.appx.uikit.ActivityController.ActivityControllerAdapter;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.StringUtil;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserController extends ActivityControllerAdapter implements DownloadListener, InnerBrowser.BrowserListener {
    
	/**
	 * Notified when the first page finishes loading and when the browser is torn down.
	 */
	public static interface BrowserCallback {
		void onFirstLoad();
		void onClose();
	}
    
    private Activity activity;
    private String url;
    private BrowserCallback callback;

    public BrowserController(String stringUrl, BrowserCallback delegate) {
        url = stringUrl;
        callback = delegate;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState, Activity activity) {
		super.onCreate(savedInstanceState, activity);
		
		this.activity = activity;
		
		InnerBrowser browser = new InnerBrowser(activity, url, this);
		activity.setContentView(browser);
		
		WebView webview = browser.getWebView();
		webview.setDownloadListener(this);
		webview.getSettings().setJavaScriptEnabled(true);
	}
	
	@Override
	public void onDestroy() {
		// Clearing the callback makes onClose fire at most once; BDActivity calls onDestroy only
		// when the activity is finishing.
		if (callback != null) {
			callback.onClose();
			callback = null;
		}
		activity = null;
		super.onDestroy();		
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		AppLog.log("innerbrower start to load url:" + url);
        // A url that yields an empty file name is saved as "unknown.apk". Any exception from
        // starting the download is logged and not passed back to the WebView.
        String packageName = StringUtil.getFileName(url);
        try {
            AppDownloadManager.getInstance().startDownload(activity, url,
                    (packageName.isEmpty() ? "unknown.apk" : packageName));
        } catch (Exception e) {
            AppLog.log("Webview loading exception with : ");
            AppLog.logException(e);
        }
	}

	@Override
	public void onPageLoaded(String url, boolean firstPage) {
		if (firstPage && callback != null) {
			callback.onFirstLoad();
		}
	}

}
