package com.baidu.appx.api;

/**
 * all fields are resources to display advertising
 */
public interface AdDisplay extends AdAction, AdRequest {
    /**
     * Rendering fields; click data comes from AdAction and request data from AdRequest.
     */
    public abstract String getAdTitle();

    public abstract String getAdIconPath();

    public abstract String getAdSource();

    public abstract String getDownloadNum();

    public abstract String getFileSize();
}
