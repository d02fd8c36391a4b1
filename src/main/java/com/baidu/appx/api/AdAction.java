package com.baidu.appx.api;

import org.json.JSONArray;

/**
 * The getters do not validate anything; call isValid before acting on click type or click URL.
 */
public interface AdAction {
	public abstract int getAdClickType();
	
	public abstract String getAdClickUrl();
	
	public abstract String getAppIdentifier();
	
	public abstract boolean isFeatureTracking();
	
	public abstract JSONArray getCurlUrls();
	
	public abstract JSONArray getDurlUrls();
	
	/**
	 * need user to check to verfy the validation of this instance
	 */
	public abstract boolean isValid();
}
