/*
 * Tests the native ad, which hands out raw ad data instead of a view: after loading, every field
 * of the first AdInfo is checked against the server's answer, and didShow and didClick must send
 * their events and hit the tracking URLs.
 */
package com.baidu.appx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class NativeAdTest extends HostTestBase {

    @Test
    public void loadGivesEveryFieldAndReportsShowAndClick() throws Exception {
        BDNativeAd ad = new BDNativeAd(host, API_KEY, "native");
        ad.loadAd();
        waitFor("the native ads", ad::isLoaded);

        List<BDNativeAd.AdInfo> infos = ad.getAdInfos();
        assertEquals(2, infos.size());
        BDNativeAd.AdInfo info = infos.get(0);
        // Asset and landing URLs are the server URL with /appx cut off, followed by the path.
        String base = server.url().replace("/appx", "");
        assertEquals("Native one", info.getTitle());
        assertEquals(base + "/files/icon1.png", info.getIconUrl());
        assertEquals(50, info.getIconWidth());
        assertEquals(50, info.getIconHeight());
        assertEquals(base + "/files/inter1.png", info.getImageUrl());
        assertEquals(300, info.getImageWidth());
        assertEquals(250, info.getImageHeight());
        assertEquals(BDNativeAd.AdClickTypeOpenUrl, info.getClickType());
        assertEquals(base + "/landing/n1", info.getClickUrl());
        assertEquals("First native ad", info.getDescription());
        assertEquals("4.5", info.getRating());
        assertEquals("12000", info.getDownloadNum());
        // Sizes and counts come back as strings of plain numbers, not formatted.
        assertEquals("1572864", info.getFileSize());
        assertEquals(BDNativeAd.AdClickTypeDownloadApp, infos.get(1).getClickType());
        assertEquals("2097152", infos.get(1).getFileSize());
        // toString lists fields as name=value pairs, each followed by a comma.
        assertTrue(info.toString().contains("title=Native one,"));
        assertTrue(info.toString().contains("fileSize=1572864,"));

        info.didShow();
        waitFor("the show event", () -> server.hasEvent("n1", 2) && server.hasHit("/track/show/n1"));
        info.didClick();
        waitFor("the click events", () -> server.hasEvent("n1", 3) && server.hasEvent("n1", 9));
        waitFor("the click tracking URL", () -> server.hasHit("/track/click/n1"));
        // didClick must ask the host to start a BDActivity; startBDActivity fails the test
        // otherwise.
        startBDActivity();
    }
}
