/*
 * Tests the splash ad, which keeps its ads in a cache file: a second instance is loaded from that
 * file at construction, a file saved two minutes ago for an ad cached for 60 seconds is dropped
 * and reloaded later, and the splash page goes on counting down after being recreated.
 */
package com.baidu.appx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.appx.ad.AdInfo;
import com.baidu.appx.uikit.BDActivity;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SplashTest extends HostTestBase {

    @Test
    public void aSecondInstanceShowsTheCachedSplash() throws Exception {
        BDSplashAd first = new BDSplashAd(host, API_KEY, "splash");
        first.loadAd();
        waitFor("the splash ads", first::isLoaded);
        // Only the first instance ever loads from the server; the second must get its ads from
        // what the first left behind.
        first.destroy();

        BDSplashAd second = new BDSplashAd(host, API_KEY, "splash");
        second.setAdListener(listener);
        // Loaded by its constructor, before any answer could have come.
        assertTrue(second.isLoaded());
        assertTrue(second.showAd());

        ActivityController<BDActivity> page = startBDActivity();
        Button skip = null;
        boolean countdown = false;
        // The skip control is the only Button; the countdown text is matched among the other
        // TextViews, and since a Button is also a TextView it is checked first.
        for (View view : descendants(page.get().findViewById(android.R.id.content))) {
            if (view instanceof Button) {
                skip = (Button) view;
            } else if (view instanceof TextView) {
                countdown |= "5 秒".equals(((TextView) view).getText().toString());
            }
        }
        assertTrue(countdown);
        assertEquals("跳过", skip.getText().toString());
        // Both s1 and s2 get show events, yet the listener hears shown only once and no loaded,
        // having been set after the constructor loaded.
        waitFor("the show events", () -> server.hasEvent("s1", 2) && server.hasEvent("s2", 2));
        assertEquals(List.of("shown"), calls);

        // Skipping finishes the page at once and sends event 4 for s1, with hidden heard.
        skip.performClick();
        assertTrue(page.get().isFinishing());
        waitFor("the finish events", () -> server.hasEvent("s1", 4));
        assertTrue(calls.contains("hidden"));
    }

    @Test
    public void anOverdueCacheIsDroppedAndReloaded() throws Exception {
        // One cached ad with a 60-second cache time, saved 120 seconds ago, so the file is overdue
        // when the next instance reads it.
        JSONObject json = new JSONObject().put("adid", "old").put("adi", "http://127.0.0.1:9/old.png")
                .put("adct", 1).put("adcurl", "http://127.0.0.1:9/").put("openadcachesec", 60);
        ArrayList<AdInfo> ads = new ArrayList<>();
        ads.add(new AdInfo(json));
        new BDSplashAd(host, API_KEY, "splash").destroy(); // loads the class, which fixes the path
        // cacheFilePath is a static field, read by reflection with null as the instance.
        Field path = BDSplashAd.class.getDeclaredField("cacheFilePath");
        path.setAccessible(true);
        // Written as the list, then the date, in that order.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream((String) path.get(null)))) {
            out.writeObject(ads);
            out.writeObject(new Date(System.currentTimeMillis() - 120000L));
        }

        BDSplashAd splash = new BDSplashAd(host, API_KEY, "splash");
        // The overdue cache is not used, so the new instance starts unloaded.
        assertFalse(splash.isLoaded());
        int acts = server.acts.size();
        // Idling 31 seconds of looper time lets the scheduled reload run; only requests made after
        // construction are searched for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor("the scheduled reload", () -> server.acts.subList(acts, server.acts.size()).contains(2));
        waitFor("the reloaded ads", splash::isLoaded);
    }

    @Test
    public void aRecreatedSplashPageGoesOnCountingDown() throws Exception {
        BDSplashAd splash = new BDSplashAd(host, API_KEY, "splash");
        splash.loadAd();
        waitFor("the splash ads", splash::isLoaded);
        assertTrue(splash.showAd());
        ActivityController<BDActivity> page = startBDActivity();

        // Recreating must not restart the countdown: one second later the page shows "4 秒", not "5
        // 秒", and four seconds more finish it.
        page.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = new ArrayList<>();
        for (View view : descendants(page.get().findViewById(android.R.id.content))) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        assertEquals(List.of("4 秒", "跳过"), texts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(page.get().isFinishing());
    }
}
