package com.baidu.appx.api;

import org.json.JSONArray;

/**
 * In AdInfo, getImageUrls returns null when the "iurl" array is missing.
 */
public interface AdRequest {
	/**
	 * @return request id
	 */
    public abstract String getRequestId();
    
	/**
	 * @return url list
	 */
    public abstract JSONArray getImageUrls();
}
