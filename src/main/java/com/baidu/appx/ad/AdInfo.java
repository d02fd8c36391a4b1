/*
 * Wraps one ad's JSON object and exposes its fields through the display, style, settings and
 * tracking interfaces. Most getters read a short key through the JsonModel helpers, so a missing
 * key yields "", 0 or false. The as* views hand back this same object narrowed to one interface.
 * loadImage maps a tag to a URL and passes it to ImageLoader; its callback stores the returned
 * file path in the matching path field and then notifies the listener.
 */
package com.baidu.appx.ad;

import com.baidu.appx.api.AdDisplay;
import com.baidu.appx.api.AdFields;
import com.baidu.appx.api.AdSettings;
import com.baidu.appx.api.AdStyle;
import com.baidu.appx.api.AdTracking;
import com.baidu.appx.util.ImageLoader;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ad data read from a JSON object
 */
public class AdInfo extends JsonModel implements AdDisplay, AdFields.AdComplete, AdStyle, AdSettings, AdTracking, Serializable {
	/**
	 * These paths stay empty until loadImage's callback fills them. Like json, they survive
	 * serialization.
	 */
	public String bgImagePath = "";
    public String adImagePath = "";
    public String adIconPath = "";
    public int adFlag = 0;
    
    /**
     * The object is kept as given, and every getter dereferences it, so a null json makes the
     * getters throw NullPointerException.
     */
    public AdInfo(JSONObject json) {
        super(json);
    }

	/**
	 * A missing "adct" reads as 0, so that ad needs both a click url and an app identifier. A type
	 * other than 0 or 1 passes without any check.
	 */
	@Override
	public boolean isValid() {
		boolean bRet = true;
		switch (getAdClickType()) {
		case 0:
			// type 0 needs both a click url and an app identifier
			if (getAdClickUrl().isEmpty() || getAppIdentifier().isEmpty()) {
				bRet = false;
			}
			break;
		case 1:
			// type 1 needs a click url
			if (getAdClickUrl().isEmpty()) {
				bRet = false;
			}
			break;
		}
		return bRet;
	}
	
	/**
	 * Gets back the tag and extendedObj that were passed to loadImage, unchanged, so one listener
	 * can tell apart several pending loads.
	 */
	public static interface ImageLoadListener {
        void onImageLoaded(int urlTag, AdInfo adInfo, Object extendedObj);
    }
    
    /**
     * Tag 1 is the ad image, 2 the background and 3 the icon. The path field is written before the
     * listener runs, so the listener can read the new path through the matching getter.
     */
    public void loadImage(final int urlTag, String imgPrefix, final ImageLoadListener delegate, final Object extendedObj) {
    	String stringUrl = "";
        switch (urlTag) {
        case 1: // ad image
            stringUrl = getAdImageUrl();
            break;
        case 2: // background image
            stringUrl = getBgImageUrl();
            break;
        case 3: // ad icon
            stringUrl = getAdIconUrl();
            break;
        }
        
        	ImageLoader.getInstance().load(stringUrl, imgPrefix, new ImageLoader.ImageCallback() {
	            @Override
	            public void onResult(Error err, String url, String filePath) {
	                // TODO cache image error, use default
	                switch (urlTag) {
	                case 1:
	                    adImagePath = filePath;
	                    break;
	                case 2:
	                    bgImagePath = filePath;
	                    break;
	                case 3:
	                    adIconPath = filePath;
	                    break;
	                }
	                delegate.onImageLoaded(urlTag, AdInfo.this, extendedObj);
	            }
	        });
    }
    
    /**
     * Every view returns this: AdInfo implements each of them through AdFields.AdComplete, so no
     * copy is made.
     */
    @Override
	public AdImages asImages() {
		return this;
	}

	@Override
	public AdText asText() {
		return this;
	}

	@Override
	public AdIcons asIcons() {
		return this;
	}

	@Override
	public AdMessage asMessage() {
		return this;
	}
    
    /**
     * Reads "rm" as a long, which is 0 when the key is absent.
     */
    @Override
    public long getRefreshInterval() {
		return getLong("rm");
	}
    
    @Override
	public int getAdDirection() {
		return getInt("ad_direction");
	}
    
    @Override
	public String getAdMessage() {
		return getString("adm");
	}

	@Override
	public int getAdMaterialType() {
		return getInt("admt");
	}
	
	@Override
	public String getAdImageUrl() {
		return getString("adi");
	}

	@Override
	public String getAdIconUrl() {
		return getString("adicon");
	}

	@Override
	public String getAdTitle() {
		return getString("adt");
	}

	@Override
	public String getAdSource() {
		return getString("ads");
	}

	public String getBgImageUrl() {
		return getString("bgimage");
	}
	
	@Override
	public String getTextColor() {
		return getString("textcolor");
	}
	
	@Override
	public String getBgColor() {
		return getString("bgcolor");
	}

    /**
     * Unlike the scalar getters, this getter and the two below call optJSONArray directly, so
     * there is no "" or 0 default.
     */
    @Override
    public JSONArray getImpressionUrls() {
        return this.json.optJSONArray("iurl");
    }
    
    @Override
    public JSONArray getCurlUrls() {
    	return this.json.optJSONArray("curl");
    }
    
    @Override
    public JSONArray getDurlUrls() {
    	return this.json.optJSONArray("durl");
    }
    
    @Override
    public String getAdClickUrl() {
        return getString("adcurl");
    }

    @Override
    public int getAdClickType() {
        return getInt("adct");
    }

    @Override
    public String getRequestId() {
        return getString("requestid");
    }
    
    public String getMd5() {
    	return getString("MD5");
    }

    @Override
    public String getAppIdentifier() {
        return getString("appidentifier");
    }

    /**
     * Goes through getBoolean, so "true", "yes" and "1" all enable tracking.
     */
    @Override
    public boolean isFeatureTracking() {
        return getBoolean("ft");
    }

    @Override
    public int getAttr() {
        return getInt("attr");
    }

    public long getOpenAdCacheSeconds() {
        return getLong("openadcachesec");
    }

    public String getRating() {
        return getString("rating");
    }

    @Override
    public String getDownloadNum() {
        return getString("downloadnum");
    }

    @Override
    public String getFileSize() {
        return getString("filesize");
    }

    public String getAdId() {
         return getString("adid");
    }

    public int getCategory() {
        return getInt("cat");
    }

    public boolean isShowRs() {
        return getBoolean("isshowrs");
    }

    public boolean isShowSkip() {
        return getBoolean("isshowskip");
    }

    /**
     * These four sizes read as 0 when the server omits them.
     */
    public int getAdIconHeight() {
        return getInt("adiconh");
    }

    public int getAdIconWidth() {
        return getInt("adiconw");
    }

    public int getAdImageHeight() {
        return getInt("adih");
    }

    public int getAdImageWidth() {
        return getInt("adiw");
    }

    /**
     * These three getters return the public fields that loadImage's callback fills in.
     */
    @Override
    public String getBgImagePath() {
        return bgImagePath;
    }
    
    @Override
    public String getAdImagePath() {
    	return adImagePath;
    }

    @Override
    public String getAdIconPath() {
    	return adIconPath;
    }
}
