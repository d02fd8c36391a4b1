package com.baidu.appx;

/**
 * @brief 广告事件的回调接口
 *
 */
public interface BDAdListener {

	/**
	 * @brief 广告数据加载成功的回调函数
	 */
	void onAdvertisementDataDidLoadSuccess();

	/**
	 * @brief 广告数据加载失败的回调函数
	 */
	void onAdvertisementDataDidLoadFailure();

	/**
	 * @brief 广告展示的回调函数
	 */
	void onAdvertisementViewDidShow();

	/**
	 * @brief 广告点击的回调函数
	 */
	void onAdvertisementViewDidClick();

	/**
	 * @brief 广告点击引发跳转的回调函数
	 */
	void onAdvertisementViewWillStartNewIntent();
}
