package com.baidu.appx.api;

/**
 * Marks an ad model that carries the ad's tracking URLs. No caller reads an ad through it.
 */
public interface AdTracking {
}
