/*
 * Holds build settings in one shared instance; debug is a final false, so isDebug returns false
 * and AppLog chooses its no-op logger.
 */
package com.baidu.appx.util;

public class DebugConfig {

    public static DebugConfig INSTANCE = new DebugConfig();

	public boolean isDebug() {
		return debug;
	}

	public String getChannel() {
		return channel;
	}
	public int getVersionCode(){
	    return versionCode;
	}
	
	public double getScale(){
		return scale;
	}

	private final boolean debug = false;
	private String channel = "";
	private String label = "";
	private int versionCode = 0;
	private double scale = 1.0;
}
