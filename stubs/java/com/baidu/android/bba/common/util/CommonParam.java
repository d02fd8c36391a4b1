package com.baidu.android.bba.common.util;

/**
 * Stand-in for the CUID library, which the host app ships beside the ad library. BaiduAppX only
 * checks that this class can be found; no member of it is called.
 */
public class CommonParam {
}
