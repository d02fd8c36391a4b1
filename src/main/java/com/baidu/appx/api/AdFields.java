/*
 * Splits ad content into narrow views (message, images, icons and text) that an ad object returns
 * from the as* methods. AdComplete joins all of them with AdFields, so that one class can
 * implement every view.
 */
package com.baidu.appx.api;

/**
 * all fields are resources to display advertising
 */
public interface AdFields extends AdAction, AdRequest {
    
    public abstract int getAttr();
    
    public abstract int getAdMaterialType();
    
    public abstract AdImages asImages();
    public abstract AdText asText();
    public abstract AdIcons asIcons();
    public abstract AdMessage asMessage();

    public abstract long getRefreshInterval();

    public abstract int getAdDirection();

    public interface AdMessage {
        public abstract String getAdMessage();
    }

    /**
     * Because AdIcons extends AdText, an icon view also supplies the title, source, colors and
     * background path.
     */
    public interface AdIcons extends AdText {
        public abstract String getAdIconPath();

        public abstract String getAdIconUrl();
    }
    
    public interface AdText {
    	
        public abstract String getAdTitle();

        public abstract String getAdSource();
        
        public abstract String getTextColor();
        
        public abstract String getBgColor();

        public abstract String getBgImagePath();
    }

    public interface AdImages {
        public abstract String getAdImagePath();

        public abstract String getAdImageUrl();
    }

    public interface AdComplete extends AdFields, AdMessage, AdImages, AdIcons, AdText {

    }
}
