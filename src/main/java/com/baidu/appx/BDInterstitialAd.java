package com.baidu.appx;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.baidu.appx.adloader.AdListController;
import com.baidu.appx.ad.AdInfo;
import com.baidu.appx.util.DeviceInfo;
import com.baidu.appx.util.ViewUtil;
import com.baidu.appx.ui.AdDialog;

import java.util.ArrayList;

/**
 * @brief 请在adView的listener中的onAdvertisementDataDidLoadSuccess中调用showAd()函数展示广告<br/>
 * 使用BDInterstitialAd，开发者先new一个BDInterstitialAd对象，然后loadAd,在数据加载成功之后调用showAd展示
 */
public  class BDInterstitialAd {

	private InterstitialAdListener adListener = null;
	
	/**
	 * @brief 为interstitialAd设置listener接口    
	 
    * @code
      // 为InterstitialAd设置listener接口
      xxxAd.setAdListener( new InterstitialAdListener() {

         //广告数据加载成功后的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementDataDidLoadSuccess() {}
         
         //广告数据加载失败后的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementDataDidLoadFailure() {}
         
         //广告被点击时的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementViewDidClick() {}

         //广告点击引发跳转时的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementViewWillStartNewIntent() {}
         
         //广告画面被关闭时的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementViewDidHide() {}
         
         //广告数据成功展示的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementViewDidShow() {}
      });
      
	 * @endcode
	    
    * @param listener 广告监听器
     */
	public void setAdListener(InterstitialAdListener listener) {
		adListener = listener;
	}
	
	/**
	 * @brief 是否已经加载好插屏广告，当前有广告可以播放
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
		
		final ArrayList<AdInfo> adInfos = adController.loadedAds;
		// Only the first ad's attr decides fullscreen for the whole set. Fullscreen sets are
		// refused in landscape.
		final boolean fullscreen = (adInfos.get(0).getAttr() == 8);
		if (fullscreen && DeviceInfo.isLandscape(adController.activity)) {
			return false;
		}
		
		ArrayList<View> allViews = new ArrayList<View>();
		// The ads that got a page, in page order.
		final ArrayList<AdInfo> pageAds = new ArrayList<AdInfo>();
		final ImageView.ScaleType imgScale = fullscreen ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER;
		
		for (final AdInfo adInfo : adInfos) {
			View imgv = ViewUtil
					.loadImage(adInfo.getAdImagePath(), adController.activity, this);
			// An image that fails to load is skipped and gets no page.
			if (imgv == null) {
				continue;
			} else {
				imgv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adController.onAdClick(adInfo, true);
					}
				});
			}
			
			ViewUtil.setScaleType(imgv, imgScale);
			allViews.add(imgv);
			pageAds.add(adInfo);
		}

		AdDialog dialog = new AdDialog(adController.activity, new AdDialog.DialogListener() {
			
			@Override
			public void dialogViewDidClose() {
				// On close, event 4 is recorded for every ad and a fresh load starts, so the next
				// showAd has data.
				adController.trackEvents(adInfos, 4);
								
				// We should load a new ad for next time.
				adController.loadAds();
			}
			
			@Override
			public void dialogViewDidShowPage(int pageno) {
				
				// Page numbers past the ad list are ignored rather than tracked.
				if (pageno < pageAds.size()) {
					AdInfo pageAd = pageAds.get(pageno);
					// 上传TYPE——2，展现
					adController.trackEvent(pageAd, 2);//上传
				}
			}
		}, fullscreen);
		
		dialog.showPages(allViews);
		dialog.show();
		
		// The show callback fires here directly. didUploadAdEventId does not map event 2 for this
		// ad type.
		if (adListener != null) {
			adListener.onAdvertisementViewDidShow();
		}
		
		return true;
	}
	
	/**
	 * @brief 构造函数
	 * @param activity 当前界面所属的activity
	 * @param apiKey 从百度开发者中心申请得到的
	 * @param placementId 广告的位置ID
	 */
	public BDInterstitialAd(Activity activity, String apiKey, String placementId) {

		BaiduAppX.initialize(activity.getApplicationContext(), apiKey);
		adController.adType = 3;
		adController.activity = activity;
		adController.placementId = placementId;

		adController.listener = new AdListController.ListListener() {

			@Override
			public boolean isValidAdInfo(AdInfo adInfo, boolean forFirst) {

				// On the first pass an ad needs a local image path. Otherwise a remote image URL
				// is enough. Both also require isValid.
				if (adInfo.isValid()
						&& ((forFirst)
							? (!adInfo.getAdImagePath().isEmpty())
							: (!adInfo.getAdImageUrl().isEmpty()))) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void multipleAdDidLoad(ArrayList<AdInfo> adInfos, boolean success) {

				if (adListener == null) {
					return;
				}

				if (success) {
					adListener.onAdvertisementDataDidLoadSuccess();
				} else {
					adListener.onAdvertisementDataDidLoadFailure();
				}
			}

			@Override
			public void didUploadAdEventId(String tag, int eventId) {

				if(adListener == null) {
					return;
				}

				// 3 is click, 4 is hide, and 8 or 9 is a new intent. Other ids are ignored.
				switch (eventId) {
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
	
	private AdListController adController = new AdListController();
	
	/**
    * @brief <b>释放adView，可以用于关闭广告</b>
    * @code
        xxxAd.destroy();                    // 用于释放adView
        xxxAd = new BDInterstitialAd(this, API_KEY, PLACEMENT_ID);  // 必须重新再新建一个adView, 不能再用原来已经release的adView了
      @endcode
    * @warning
	为了确保资源得到释放，必须在开发中调用destroy函数
    */
	public void destroy() {
		
		// Calling this repeatedly does nothing more. After it, the instance must be replaced, not
		// reused.
		if(adController == null) {
			return;
		}
		
		adController.release();
		adController = null;
	}
	
	/**
	 * @brief 广告事件回调接口
	 */
	public interface InterstitialAdListener extends BDAdListener {
		
		/**
		 * @brief 插屏广告关闭的回调函数
		 */
		void onAdvertisementViewDidHide();
	}
	
}
