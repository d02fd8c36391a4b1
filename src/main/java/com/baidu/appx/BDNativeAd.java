package com.baidu.appx;

import android.app.Activity;

import com.baidu.appx.adloader.AdListController;

import java.util.ArrayList;
import java.util.Locale;

/**
 * @brief BDNativeAd 对象为开发者提供原生广告的物料信息
 */
public class BDNativeAd {
	
	public BDNativeAd(Activity activity, String apiKey, String placementId) {
		BaiduAppX.initialize(activity.getApplicationContext(), apiKey);

		adController.activity = activity;
		adController.placementId = placementId;
		adController.adType = 0;
		
		adController.listener = new AdListController.ListListener() {
			
			@Override
			public boolean isValidAdInfo(com.baidu.appx.ad.AdInfo adInfo, boolean inLoop) {
				// An ad is kept only with a non-empty title, click URL and icon URL. inLoop is not
				// used.
				if (adInfo.getAdTitle().length() > 0
					&& adInfo.getAdClickUrl().length() > 0
					&& adInfo.getAdIconUrl().length() > 0) {
					return true;
				}
				
				return false;
			}

			@Override
			public void multipleAdDidLoad(ArrayList<com.baidu.appx.ad.AdInfo> adInfos, boolean success) {
				// A failed load keeps the previous list. There is no listener, so callers poll
				// isLoaded or getAdInfos.
				if (!success) {
					return;
				}
				
				// A new list is built and then swapped in, so a list returned earlier by
				// getAdInfos is never modified by a load.
				ArrayList<AdInfo> wrapped = new ArrayList<AdInfo>();
				
				for (com.baidu.appx.ad.AdInfo adInfo : adInfos) {
					wrapped.add(new AdInfo(adInfo));
				}
				
				// Update adInfoList only when success.
				adInfoList = wrapped;
			}

			@Override
			public void didUploadAdEventId(String tag, int eventId) {}
		};
	}
	
	private AdListController adController = new AdListController();
	
	/**
	 * @brief 加载广告物料，通过getAdInfos获取物料的信息
	 */
	public void loadAd() {
		adController.loadAds();
	}
	
	/**
	 * @brief 释放广告相关的资源
	 */
	public void destroy() {
		if (adController == null) {
			return;
		}
		
		adController.release();
		adController = null;
	}
	
	/**
	 * @brief 是否已经加载广告数据
	 * @return 返回是否已经加载广告数据
	 */
	public boolean isLoaded() {

		if (adInfoList.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	private ArrayList<AdInfo> adInfoList = new ArrayList<AdInfo>();
	
	/**
	 * @brief 获得广告物料信息
	 * @return 广告物料信息
	 */
	public ArrayList<AdInfo> getAdInfos() {
		// Returns the live list, not a copy. Changes made by the caller affect isLoaded.
		return adInfoList;
	}
	
	/**
	 * @brief 广告物料
	 *
	 */
	public class AdInfo {
		/**
		 * This is an inner class, so didShow and didClick go through the owning BDNativeAd's
		 * adController.
		 */
		protected com.baidu.appx.ad.AdInfo adInfo;

		/**
		 * @brief 获得广告的title
		 * @return 广告的title
		 */
		public String getTitle() {
			return adInfo.getAdTitle();
		}

		/**
		 * @brief 获得广告的图标（icon）的URL
		 * @return 图标（icon）的URL。
		 */
		public String getIconUrl() {
			return adInfo.getAdIconUrl();
		}

		/**
		 * @brief 获得广告图标（icon）的高度
		 * @return 图标（icon）的高度。
		 */
		public int getIconHeight() {
			return adInfo.getAdIconHeight();
		}

		/**
		 * @brief 获得广告图标（icon）的宽度
		 * @return 广告图标（icon）的宽度。
		 */
		public int getIconWidth() {
			return adInfo.getAdIconWidth();
		}

		/**
		 * @brief 获得广告的URL
		 * @return 广告的URL。
		 */
		public String getClickUrl() {
			return adInfo.getAdClickUrl();
		}

		/**
		 * @brief 获得广告描述。
		 * @return 广告的描述。
		 */
		public String getDescription() {
			return adInfo.getAdSource();
		}

		/**
		 * @brief 获得广告点击的行为。
		 * @return 广告点击类型（参考AdClickTypeDownloadApp和AdClickTypeOpenUrl）
		 *
		 */
		public int getClickType() {
			return adInfo.getAdClickType();
		}

		/**
		 * @brief 获得广告图片的URL
		 * @return 广告图片的URL
		 */
		public String getImageUrl() {
			return adInfo.getAdImageUrl();
		}

		/**
		 * @brief 获得广告图片的高度
		 * @return 广告图片的高度
		 */
		public int getImageHeight() {
			return adInfo.getAdImageHeight();
		}

		/**
		 * @brief 获得广告图片的宽度
		 * @return 广告图片的宽度
		 */
		public int getImageWidth() {
			return adInfo.getAdImageWidth();
		}

		/**
		 * @brief 获得广告应用的评分等级
		 * @return 广告应用的评分等级
		 */
		public String getRating() {
			return adInfo.getRating();
		}

		/**
		 * @brief 获得广告应用被下载的次数
		 * @return 广告应用被下载的次数
		 */
		public String getDownloadNum() {
			return adInfo.getDownloadNum();
		}

		/**
		 * @brief 获得广告应用的文件大小
		 * @return 广告应用的文件大小
		 */
		public String getFileSize() {
			return adInfo.getFileSize();
		}
		
		@Override
		public String toString() {
			return String.format(
				Locale.getDefault(),
				"<AdInfo: title=%s, iconUrl=%s, iconSize={%d,%d}, imageUrl=%s, imageSize={%d,%d}, clickType=%d, clickUrl=%s, fileSize=%s, downloadNum=%s, rating=%s, description=%s >",
				getTitle(),
				getIconUrl(),
				getIconWidth(),
				getIconHeight(),
				getImageUrl(),
				getImageWidth(),
				getImageHeight(),
				getClickType(),
				getClickUrl(),
				getFileSize(),
				getDownloadNum(),
				getRating(),
				getDescription()
			);
		}
		
		/**
		 * @brief 当广告被展示的时候调用该函数，目的在于纪录广告被展示的事件
		 */
		public void didShow() {
			// Callers must call this when the ad is actually displayed. It records event 2.
			adController.trackEvent(adInfo, 2);
		}

		/**
		 * @brief 当广告被点击的时候调用，目的在于纪录并处理广告的点击事件
		 */
		public void didClick() {
			adController.onAdClick(adInfo, true);
		}
		
		protected AdInfo(com.baidu.appx.ad.AdInfo info) {
			this.adInfo = info;
		}
	}
	
	
	/**
	 * @brief 应用下载类型
	 */
	public static final int AdClickTypeDownloadApp = 0;
	
	/**
	 * @brief 内部网页（或者浏览器）的形式打开广告界面类型
	 */
	public static final int AdClickTypeOpenUrl = 1;
}
