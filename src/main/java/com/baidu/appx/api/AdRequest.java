package com.baidu.appx.api;

import org.json.JSONArray;

/**
 * In AdInfo, getImpressionUrls returns null when the "iurl" array is missing.
 */
public interface AdRequest {
	/**
	 * @return request id
	 */
    public abstract String getRequestId();
    
	/**
	 * @return url list
	 */
    public abstract JSONArray getImpressionUrls();
}
