package com.baidu.appx.api;

/**
 * Marks an ad model that carries the ad's display settings (refresh, cache time, splash countdown and skip). No caller reads an ad through it.
 */
public interface AdSettings {
}
