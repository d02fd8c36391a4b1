package com.baidu.appx;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.appx.adloader.BannerAdController;
import com.baidu.appx.adloader.IconResourceManager;
import com.baidu.appx.api.AdFields;
import com.baidu.appx.util.ViewUtil;
import com.baidu.appx.ui.BannerView;

/**
 * @brief 通用banner广告视图
 * @note
 * 该类具有以下功能<br/>
 * 1.加载并展示广告数据<br/>
 * 2.上传广告相应行为的数据
 */
public class BDBannerAd extends RelativeLayout {
	
	public static final int SIZE_320X50 = 0;
	public static final int SIZE_FLEXIBLE = 1;
	public static final int SIZE_FULL_FLEXIBLE = 2;
	
	private BannerAdController adController = new BannerAdController();
	
	private int adSizeType = SIZE_320X50;
	private int minScreenSide = 0;
	
	private void updateAdSize() {		
		// A destroyed banner has no controller and keeps no size.
		if (adController == null) {
			return;
		}
		switch(adSizeType) {
		case SIZE_FULL_FLEXIBLE:
			// Full-flexible width is capped at the shorter screen side and the height is 5/32 of
			// that side, rounded. For example, a side of 720 gives a height of 112.5 + 0.5,
			// truncated to 113.
			adController.setSize(Math.min(minScreenSide, getWidth()), (int) (5 * minScreenSide / 32.0f + 0.5));
			break;
		default:
			// The other size types use BannerView's sizing. Only SIZE_FLEXIBLE passes true for the
			// width.
			adController.setSize(BannerView.getBannerWidth(this, SIZE_FLEXIBLE == adSizeType), BannerView.getBannerHeight(this));
			break;
		}
	}
	
	private BannerAdListener adListener = null;
	
	/**
    * @brief <b>设置交互listener接口，并实现接口中的方法</b>
    <pre>
<code><font color="#468847">@code
      // 为AdView设置listener接口
      xxxAd.setAdListener( new BannerAdListener() {

         //广告数据加载成功后的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementDataDidLoadSuccess() {}
         
         //广告数据加载失败后的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementDataDidLoadFailure() {}
         
         //广告数据成功展示的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementViewDidShow() {}
         
         //广告被点击时的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementViewDidClick() {}

         //广告点击引发跳转时的回调
         <font color="#468847">@Override</font>
         public void onAdvertisementViewWillStartNewIntent() {}
      });
}</code></pre>
    * @param listener 广告监听器
    */
	public void setAdListener(BannerAdListener listener) {
		adListener = listener;
	}
	
	/**
	 * @brief 设置当前adview的size
	 * @param sizeType 广告尺寸类型
	 */
	public void setAdSize(int sizeType) {
		adSizeType = sizeType;
		updateAdSize();		
	}
	
	/**
	 * @brief 释放与该广告位相关的资源，清理该广告位
	 * @code
			xxxad.destroy();
			new xxxAd(this, apiKey, placementId);
			......
		 * @endcode
	 */
	public void destroy() {
		
		// After destroy, adController stays null, so callers create a new instance instead of
		// reusing this one. The shown banner is cleared and taken out of the layout, so it takes no
		// more clicks and its confirm countdown stops.
		if(adController != null) {
			adController.release();
		}
		if(bannerView != null) {
			bannerView.clear();
			removeView(bannerView);
		}

		adListener = null;
		adController = null;
		bannerView = null;
	}
	
	/**
	 * @brief 设置banner对象基本信息
	 * @param activity 当前界面所属的activity
	 * @param apiKey 从百度开发者中心申请得到的
	 * @param placementId 广告位ID
	 */
	public void setAdContext(Activity activity, String apiKey, String placementId) {
		adController.activity = activity;
		adController.placementId = placementId;

		// initialize only stores apiKey on its first call in the process. Later instances with
		// another key keep the first one.
		BaiduAppX.initialize(activity.getApplicationContext(), apiKey);
	}
	
	public BDBannerAd(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	
		// Measured once, at construction. Taking the min of width and height makes it the same in
		// either orientation.
		minScreenSide = BDBannerAd.getMinScreenSide(context);
		adController.listener = createAdCallback();
	}
	
	/**
	 * @brief 构造函数
	 * @param activity 当前界面所属的activity
	 * @param apiKey 从百度开发者中心申请得到的
	 * @param placementId 广告的位置ID
	 */
	public BDBannerAd(Activity activity, String apiKey, String placementId) {
		// The view itself is built on the application context. The activity is only handed to the
		// controller.
		this(activity.getApplicationContext());
		setAdContext(activity, apiKey, placementId);
	}

	private BannerAdController.Listener createAdCallback() {
		return new BannerAdController.Listener() {

			@Override
			public void didUploadAdEventId(AdFields bannerAd, int eventId) {
				if (adListener == null) {
					return;
				}
				
				// Maps controller event ids to the listener: 2 is show, 3 is click, and 5 or 9 is
				// a new intent. Any other id is ignored.
				switch (eventId) {
					case 2:
						adListener.onAdvertisementViewDidShow();
						break;
					case 3:
						adListener.onAdvertisementViewDidClick();
						break;
					case 5:
					case 9:
						adListener.onAdvertisementViewWillStartNewIntent();
						break;
					default:
						break;
				}
			}

			@Override
			public void bannerAdDidLoad(AdFields bannerAd, boolean success) {
				if (success) {
					if (adListener != null) {
						adListener.onAdvertisementDataDidLoadSuccess();
					}

					// The banner is shown at once only if it is attached and sized. Otherwise
					// onLayout or onAttachedToWindow shows it later through tryShowBanner.
					if (isReadyToShow()) {
						showBannerView(true);
					}
				} else if (adListener != null) {
					adListener.onAdvertisementDataDidLoadFailure();
				}
			}

		};
	}
	
	private static int getMinScreenSide(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		int screenHeight = displayMetrics.heightPixels;
		int screenWidth = displayMetrics.widthPixels;
		
		return Math.min(screenWidth, screenHeight);
	}
				
	private boolean bannerShown = false;
	private BannerView bannerView;
	
	/**
	 * Allows one show or load per attachment. The flag is set before loading, so repeated layout
	 * passes do not start repeated loads. It is cleared again in onDetachedFromWindow. A destroyed
	 * banner neither shows nor loads.
	 */
	private void tryShowBanner(boolean animation) {
		if (bannerShown || adController == null) {
			return;
		}
		
		if (isReadyToShow()) {
			bannerShown = true;
			if (adController.hasLoadedBanner()) {
				showBannerView(animation);
			} else {
				adController.load();
			}
		}
	}
	
	/**
	 * Both size values come from updateAdSize, which needs a laid-out width. A detached or
	 * zero-sized view never shows or loads.
	 */
	private boolean isReadyToShow() {
		if (getParent() == null
			|| adController.width <= 0
			|| adController.height <= 0) {
			return false;
		} else {
			return true;
		}
	}
		
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// The size is recomputed before the readiness check because getWidth is only meaningful
		// after layout.
		updateAdSize();
		
		// Avoid too many animation on layout change.
		tryShowBanner(!bannerShown);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Resets the flag so the banner is shown or loaded again when the view is reattached.
		bannerShown = false;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		tryShowBanner(true);
	}
	
	private void onBannerClicked() {
		adController.trackEvent(adController.loadedBanner, 3);
		
		// The click is always tracked as event 3 first. For feature-tracked ads with click type 0
		// or 1, a confirm button is shown instead, and OnBannerViewConfirmedToClick opens the ad
		// later.
		if (!adController.loadedBanner.isFeatureTracking() || !setupActionButton()) {
			adController.handleClick(adController.loadedBanner, false);
		}
	}

	private void showBannerView(boolean animation) {		
		// The BannerView is created once and reused. On later shows it is cleared and removed
		// before being re-added with the new content.
		if (bannerView == null) {
			bannerView = new BannerView(getContext());
			bannerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBannerClicked();
				}
			});
			bannerView.listener = new BannerView.BannerListener() {
				
				@Override
				public void OnBannerViewConfirmedToClick() {
					adController.handleClick(adController.loadedBanner, false);
				}
				
				@Override
				public void OnBannerViewAttachedToWindow(boolean isAttached) {
					if (isAttached) {
						// Each time the banner is attached, it records a show (event 2) and
						// schedules the next load.
						adController.trackEvent(adController.loadedBanner, 2);
						adController.loadDelayed();
					}
				}
			};
		} else {
			bannerView.clear();
			removeView(bannerView);
		}

		AdFields adInfo = adController.loadedBanner;
		
		// The value selects the layout: 1 is a single image, 2 or 3 is icon plus text, 4 is HTML.
		// Any other value leaves only the logo.
		switch (adInfo.getAdMaterialType()) {
			case 1:
			{
				String path = adInfo.asImages().getAdImagePath();
				View imgview = ViewUtil.loadImage(path, getContext(), this);
				
				ViewUtil.setScaleType(imgview, ImageView.ScaleType.FIT_CENTER);
				bannerView.setImageView(imgview);
				bannerView.setBackgroundColor(Color.TRANSPARENT);
				break;
			}
			case 2:
			case 3: 
			{
				AdFields.AdIcons imgTxtAd = adInfo.asIcons();
				Context context = getContext();
				
				View imgvBackground = ViewUtil.loadImage(imgTxtAd.getBgImagePath(), context, this);
				ViewUtil.setScaleType(imgvBackground, ImageView.ScaleType.FIT_CENTER);
				View imgvIcon = ViewUtil.loadImage(imgTxtAd.getAdIconPath(), context, this);
				ViewUtil.setScaleType(imgvIcon, ImageView.ScaleType.CENTER_INSIDE);

				View imgvBtn = ViewUtil.loadImage(IconResourceManager.getInstance().getDownloadIconPath(), context, this);
				ViewUtil.setScaleType(imgvBtn, ImageView.ScaleType.CENTER_INSIDE);
				
				bannerView.setBackgroundView(imgvBackground);
				bannerView.setImageTextContent(imgvIcon, imgTxtAd.getAdTitle(), imgTxtAd.getAdSource(),
						imgvBtn, new OnClickListener() {
							@Override
							public void onClick(View v) {
								onBannerClicked();
							}
				});

				String strBgClr = imgTxtAd.getBgColor();
				String strTextClr = imgTxtAd.getTextColor();
				// The defaults are opaque black for the background and opaque white for the text.
				bannerView.setBackgroundColor(ViewUtil.parseColor(strBgClr, Color.BLACK));
				bannerView.setTextColor(ViewUtil.parseColor(strTextClr, Color.WHITE));
				
				break;
			}
			case 4:
			{
				String stringHtml = adInfo.asMessage().getAdMessage();
				bannerView.setWebContent(stringHtml);
				bannerView.setBackgroundColor(Color.TRANSPARENT);
				break;
			}
		}
		
		String path = IconResourceManager.getInstance().getCornerIconPath();
		View logoView = ViewUtil.loadImage(path, getContext(), this);
		bannerView.setLogoView(logoView);
		
		// The banner takes the controller's size and is centered horizontally at the top of this
		// layout.
		RelativeLayout.LayoutParams layoutBanner =
			new RelativeLayout.LayoutParams(
				adController.width,
				adController.height
			);
		layoutBanner.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutBanner.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		// The transition is set first, because it animates only children added after it.
		if (animation) {
			playEntryAnimation(adInfo.getAdDirection());
		}
		addView(bannerView, layoutBanner);
	}
	
	@SuppressLint("NewApi")
	private void playEntryAnimation(int adAnimationDir) {

		// LayoutTransition and ObjectAnimator need API 11. Older devices show the banner without
		// animation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}

		String propertyName = null;
		float valueStart = 0.0f;
		float spaceX = getLayoutParams().width;
		// Half the gap between the actual width and a positive layout-param width. For example,
		// 1080 and 720 give 180. MATCH_PARENT (-1) and WRAP_CONTENT (-2) give 0.
		spaceX = spaceX > 0.0f ? (getWidth() - spaceX) / 2.0f : 0.0f;
		// 0 means a random direction
		if (adAnimationDir == 0) {
			// (int)(random*77) falls in 0..76, so % 4 + 1 gives a direction from 1 to 4.
			adAnimationDir = (int) (Math.random() * 77) % 4 + 1;
		}
		// 3 enters from the left, 4 from the right, and 2 from above. Any other value, including
		// 1, enters from below.
		switch (adAnimationDir) {
			case 3:
				propertyName = "translationX";
				valueStart = spaceX - adController.width;
				break;

			case 4:
				propertyName = "translationX";
				valueStart = adController.width - spaceX;
				break;

			case 2:
				propertyName = "translationY";
				valueStart = -1 * adController.height;
				break;

			default:
				propertyName = "translationY";
				valueStart = adController.height;
		};

		LayoutTransition transition = new LayoutTransition();
		// The animator only applies to children added after the transition is set, and the
		// animation runs for 500 ms.
		transition.setAnimator(LayoutTransition.APPEARING,
				ObjectAnimator.ofFloat(this, propertyName, valueStart, 0));
		transition.setDuration(500);
		setLayoutTransition(transition);
	}
	
	protected boolean setupActionButton() {
		String btnImgName = null;
		boolean shouldCountdown = false;
		
		// Click type 0 shows a download confirm with a countdown, and 1 shows a visit confirm. Any
		// other type returns false, so the caller opens the ad directly.
		switch (adController.loadedBanner.getAdClickType()) {
		case 0:
			btnImgName = "appx_continue_downloading";
			shouldCountdown = true;
			break;
		case 1:
			btnImgName = "appx_continue_visit";
			break;
		default:
			return false;
		}
		
		bannerView.showConfirm(btnImgName, shouldCountdown);
		return true;
	}
	
	/**
	 * @brief 广告事件回调接口
	 */
	public interface BannerAdListener extends BDAdListener{
	}
}
