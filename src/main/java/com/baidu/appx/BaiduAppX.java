package com.baidu.appx;

import android.content.Context;

import com.baidu.appx.adloader.IconResourceManager;
import com.baidu.appx.protocol.ProtocolParams;
import com.baidu.appx.util.PackageUtil;
import com.baidu.appx.util.NetworkUtil;

import junit.framework.Assert;

public class BaiduAppX {
	
	public static String version() {
		return "2.4.1";
	}
	
	static protected boolean initialized = false;
	
	static protected void initialize(Context context, String appKey) {
		
		// The app context is updated on every call. Everything below runs only once per process,
		// so later app keys are ignored.
		PackageUtil.setAppContext(context);
		
		if (!initialized) {
			initialized = true;
			checkCuidLibrary(); // 初始化被调用前优先检查依赖的lib
			ProtocolParams.setAppKey(appKey);
			NetworkUtil.initExecutor();
			IconResourceManager.getInstance().fetchRemoteVersion();
		}
	}
	
    private static void checkCuidLibrary() {
        /*
         * 此处是不重复的：全局条件下单次执行一次
         */
        try {
            Class.forName("com.baidu.android.bba.common.util.CommonParam");
        } catch (ClassNotFoundException e) {
            // Assert.fail throws AssertionFailedError out of initialize. initialized is already
            // true, so this check is not repeated.
            Assert.fail("lib cuid not found, please add cuid.jar to project");
        }
    }
}
