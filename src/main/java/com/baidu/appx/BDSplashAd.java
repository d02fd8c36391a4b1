package com.baidu.appx;

import android.app.Activity;

import com.baidu.appx.adloader.AdListController;
import com.baidu.appx.ad.AdInfo;
import com.baidu.appx.util.DeviceInfo;
import com.baidu.appx.util.FileUtil;
import com.baidu.appx.ui.SplashAdPage;
import com.baidu.appx.uikit.BDActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * @brief 开屏广告功能
 */
public class BDSplashAd {
	
	private SplashAdListener adListener = null;
	
	/**
	 * @brief 为splashAd设置listener接口
	 
     * @code
	        // 为BDSplashAd设置listener接口
	        xxxAd.setAdListener( new SplashAdListener() {
	
	           //广告数据加载成功后的回调
	           @Override
	           public void onAdvertisementDataDidLoadSuccess() {}
	           
	           //广告数据加载失败后的回调
	           @Override
	           public void onAdvertisementDataDidLoadFailure() {}
	           
	           //开屏广告数据展示的回调
	           @Override
	           public void onAdvertisementViewDidShow() {}
	           
	           //开屏广告数据被点击的回调
	           @Override
	           public void onAdvertisementViewDidClick() {}
	
	           //开屏广告数据界面点击跳转交互的回调
	           @Override
	           public void onAdvertisementViewWillStartNewIntent() {}
	           
	           //开屏广告关闭的回调
	           @Override
	           public void onAdvertisementViewDidHide() {}
	        });
        @endcode
     * @param[IN] listener 广告监听器
     */
	public void setAdListener(SplashAdListener listener) {
		adListener = listener;
	}
	
	/**
	 * @brief 是否已经加载好开屏广告，当前有广告可以播放
	 * @return 是否有广告
	 */
	public boolean isLoaded() {
		return adController.hasAds();
	}
	
	/**
	 * @brief 加载广告数据，当广告数据ready时会回调onAdvertisementDataDidLoadSuccess
	 */
	public void loadAd() {
		adController.loadAds();
	}
	
	/**
	 * @brief 播放已经加载的广告数据
	 * @return 播放状态，如果已加载数据并开始播放，返回True，否则返回False
	 */
	public boolean showAd() {
		
		if (!isLoaded()) {
			return false;
		}
		
		// Returns false in landscape even when ads are loaded.
		if (DeviceInfo.isLandscape(adController.activity)) {
			//预留，先不支持横屏展现
			return false;
		}
		
		// The splash page runs in a separate BDActivity launched from the host activity.
		SplashAdPage splashCtrl = new SplashAdPage(adController);
		BDActivity.launch(adController.activity, splashCtrl);
		
		return true;
	}
	
	/**
	 * @brief 构造函数
	 * @param activity 当前界面所属的activity
	 * @param apiKey 从百度开发者中心申请得到的
	 * @param placementId 广告的位置ID
	 */
	public BDSplashAd(Activity activity, String apiKey, String placementId) {

		BaiduAppX.initialize(activity.getApplicationContext(), apiKey);
		adController.adType = 7;
		adController.activity = activity;
		adController.placementId = placementId;
		
		try {
			// Ads cached by an earlier run are restored so showAd can work before any network
			// load. A missing or unreadable file is only logged. An overdue cache yields null.
			adController.loadedAds = readCache();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		adController.listener = new AdListController.ListListener() {
			
			@Override
			public boolean isValidAdInfo(AdInfo adInfo, boolean forFirst) {

				if (adInfo.isValid()
					&& ((forFirst)
						? (!adInfo.getAdImagePath().isEmpty())
						: (!adInfo.getAdImageUrl().isEmpty()))) {
					return true;
				}
				
				return false;
			}
			
			@Override
			public void multipleAdDidLoad(ArrayList<AdInfo> adInfos, boolean success) {

				if (success) {
					try {
						// Each successful load overwrites the cache before the listener is told.
						// Write failures are only logged.
						writeCache(adInfos);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (adListener != null) {
						adListener.onAdvertisementDataDidLoadSuccess();
					}
				} else if(adListener != null) {
					adListener.onAdvertisementDataDidLoadFailure();
				}
			}
			
			@Override
			public void didUploadAdEventId(String tag, int eventId) {
				
				if(adListener == null) {
					return;
				}
				
				switch (eventId) {
				case 2:
					adListener.onAdvertisementViewDidShow();
					break;
				case 3:
					adListener.onAdvertisementViewDidClick();
					break;
				case 4:
					adListener.onAdvertisementViewDidHide();
					break;
				case 8:
				case 9:
					adListener.onAdvertisementViewWillStartNewIntent();
					break;
				default:
					break;
				}
			}
		};
	}
	/**
     * @brief <b>释放adView，可以用于关闭广告</b>
     * @code
	        xxxAd.destroy();                    // 用于释放adView
	        xxxAd = new BDSplashAd(this, API_KEY, PLACEMENT_ID);  // 必须重新再新建一个adView, 不能再用原来已经release的adView了
        @endcode
     * @warning
		为了确保资源得到释放，必须在开发中调用destroy函数
     */
	public void destroy() {
		
		if (adController != null) {
			adController.release();
		}
		
		adController = null;
		adListener = null;
	}
	
	/**
	 * Fixed when the class loads and shared by every instance, so all placements use one cache
	 * file.
	 */
	private static final String cacheFilePath = FileUtil.getCacheDirPath() + File.separator + "splashAdInfos.dat";
	
	private void writeCache(Object obj) throws IOException {
		
		// The file holds the ad list followed by the Date it was written. readCache must read them
		// in this same order. The file is closed on a failure too.
		FileOutputStream fos = new FileOutputStream(cacheFilePath);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			oos.writeObject(obj);
			oos.writeObject(new Date());		
			oos.close();
		} finally {
			FileUtil.closeQuietly(fos);
		}
	}
	
	private ArrayList<AdInfo> readCache() throws IOException, ClassNotFoundException {
		
		FileInputStream fis = new FileInputStream(cacheFilePath);
		// A corrupt or truncated file is closed as well.
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
		
			@SuppressWarnings("unchecked")
			ArrayList<AdInfo> arr = (ArrayList<AdInfo>) ois.readObject();
			// Null entries and entries without JSON are dropped. The index only advances when an entry
			// is kept.
			if(arr != null){
				int i = 0;
				while(i < arr.size()){
					AdInfo adInfo = arr.get(i);
					if(adInfo == null || !adInfo.hasJson()){
						arr.remove(i);
					}else{
						i++;
					}
				}
			}
		
			// The write time is read second, matching the order in writeCache.
			Date lastDate = (Date) ois.readObject();
			boolean isOverdue = isCacheOverdue(arr, lastDate);
			if (isOverdue) {
				arr = null;
			}
			ois.close();
		
			return arr;
		} finally {
			FileUtil.closeQuietly(fis);
		}
	}
	
	private boolean isCacheOverdue(ArrayList<AdInfo> arr, Date lastDate){
		
		/*
		 * 处理缓存是否过期，并按剩余的缓存时间设置重新加载
		 */
		
		boolean isOverdue = false;
		
		if(arr != null && arr.size() > 0) {
			// The first entry's cache lifetime governs the whole list.
			AdInfo info = arr.get(0);
			long cacheSec = info.getOpenAdCacheSeconds();
			long elapseSec = (System.currentTimeMillis() - lastDate.getTime()) / 1000L;
			// Reload after the remaining lifetime, or after 1 s once expired. For example, a 3600
			// s lifetime with 600 s elapsed reloads in 3000 s, and 4000 s elapsed is overdue and
			// reloads in 1 s. Elapsed exactly equal to the lifetime is not overdue and gives 0.
			long reloadSec = elapseSec - cacheSec > 0L ? 1 : cacheSec - elapseSec;
			
			if(elapseSec - cacheSec > 0L) {
				isOverdue = true;
			}
			
			adController.loadDelayed(reloadSec);
		}
		return isOverdue;
	}

	public interface SplashAdListener extends BDAdListener {
		
		/**
		 * @brief 开屏广告展示完毕的回调函数
		 */
		void onAdvertisementViewDidHide();
	}
	
	private AdListController adController = new AdListController();
}
