/*
 * Sends plain GET requests to lists of URLs on a dedicated background HandlerThread, so callers
 * never wait on the network. enqueue posts the array as a message; handleMessage calls each URL in
 * turn on the worker thread, logs the status code or the exception, and discards the body. After
 * stopThread the handler reference is null and enqueue does nothing.
 */
package com.baidu.appx.adloader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.appx.util.AppLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Listener urls notifier
 */
public class UrlNotifier implements Handler.Callback {

	private HandlerThread workerThread = null;
	
	private Handler workerHandler = null;
	
	public UrlNotifier(){
		int priority = 9;
		workerThread = new HandlerThread("UrlNotify", priority);
        workerThread.start();
        // The handler is bound to the worker's looper with this object as callback, so
        // handleMessage runs on the worker thread.
        workerHandler = new Handler(workerThread.getLooper(), this);
	}
	
	public void enqueue(JSONArray arrayUrls){
		
		// Null or empty arrays, and calls after stopThread, are dropped.
		if(workerHandler!=null
		        && arrayUrls!=null && arrayUrls.length()>0){
			Message msg = new Message();
			msg.obj = arrayUrls;
			// handleMessage checks this same code, so the two values must stay equal.
			msg.what = 15091;
			workerHandler.sendMessage(msg);
		}
	}
	
	public void stopThread(){
		if(workerThread!=null){
			// Quitting the looper also drops messages that are still queued, so pending URLs are
			// not requested.
			workerThread.quit();
		}
		workerThread = null;
		workerHandler = null;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean retVal = false;
		// Messages with another code or payload return false and are left unhandled.
		if(msg.what == 15091 && msg.obj instanceof JSONArray){
			retVal = true;
			String strUrl = null;
			JSONArray array = (JSONArray)msg.obj;
			for(int i=0; i<array.length(); ++i){
				strUrl = array.optString(i, "");
				// Empty entries are skipped without a request.
				if(strUrl.isEmpty()){
					continue;
				}
				HttpURLConnection conn = null;
		        InputStream inStream = null;
		        try {
		            URL url = new URL(strUrl);
		            conn = (HttpURLConnection) url.openConnection();
		            conn.setConnectTimeout(10 * 1000);
		            conn.setReadTimeout(5 * 1000);
		            conn.setRequestMethod("GET");
		            int responseCode = conn.getResponseCode();
		            // For error status codes getInputStream throws, so those requests end up
		            // logged through the exception branch rather than the success line.
		            inStream = conn.getInputStream();
		            AppLog.log("UrlNotify ---- with: "+strUrl+" ,\n\t and response code: "+responseCode);
		            conn.disconnect();
		            conn = null;
		        } catch (Exception e) {
		        	AppLog.log("UrlNotify ---- with: "+strUrl+" ,\n\t exception : "+AppLog.format(e));
		        }
		        
		        // This cleanup mainly serves the exception path, where the stream and connection
		        // were not released in the try block.
		        if(inStream!=null){
		        	try {
						inStream.close();
					} catch (Exception e) {
					}
		        	inStream = null;
		        }
		        if(conn!=null){
		        	conn.disconnect();
		        	conn = null;
		        }
			}
		}
		return retVal;
	}

}
