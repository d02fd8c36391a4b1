package com.baidu.appx;

import android.app.Activity;

import com.baidu.appx.adloader.AdListFilter;
import com.baidu.appx.ui.AdWallPage;
import com.baidu.appx.uikit.BDActivity;

/**
 * @brief 应用墙广告：先loadAd，数据加载成功（isLoaded）后调用showAd打开应用墙
 */
public class BDAppWallAd {

	/**
	 * @brief 构造函数
	 * @param activity 当前界面所属的activity
	 * @param apiKey 从百度开发者中心申请得到的
	 * @param placementId 广告的位置ID
	 */
	public BDAppWallAd(Activity activity, String apiKey, String placementId) {
		BaiduAppX.initialize(activity.getApplicationContext(), apiKey);
		adController.adType = 6;
		adController.activity = activity;
		adController.placementId = placementId;
	}

	private AdListFilter adController = new AdListFilter();

	/**
	 * @brief 加载应用墙的广告数据
	 */
	public void loadAd() {
		adController.loadAds();
	}

	/**
	 * @brief 是否已经加载好应用墙广告
	 * @return 是否有广告
	 */
	public boolean isLoaded() {
		return adController.hasAds();
	}

	/**
	 * @brief 打开应用墙
	 * @return 已加载数据并打开时返回True，否则返回False
	 */
	public boolean showAd() {
		if (!isLoaded()) {
			return false;
		}
		return BDActivity.launch(adController.activity, new AdWallPage(adController));
	}

	/**
	 * @brief 释放广告相关的资源，之后须重新新建BDAppWallAd
	 */
	public void destroy() {
		if (adController == null) {
			return;
		}
		adController.release();
		adController = null;
	}
}
