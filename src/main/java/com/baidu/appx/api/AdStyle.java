package com.baidu.appx.api;

/**
 * Marks an ad model that carries the ad's colours and images. No caller reads an ad through it.
 */
public interface AdStyle {
}
