/*
 * Sets up each test the same way: mounted external storage, a freshly started server whose URL the
 * library is pointed at, a reset session, the library marked uninitialized and a plain host
 * activity. Subclasses share a Recorder that appends each listener callback to calls, plus helpers
 * that walk a view tree, pump the main looper until a condition holds, and start the BDActivity
 * the library asked for.
 */
package com.baidu.appx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.appx.protocol.ProtocolParams;
import com.baidu.appx.uikit.BDActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubAdServer;

/**
 * A host activity and the stand-in ad server, started anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected static final String API_KEY = "test-api-key";
    protected StubAdServer server;
    protected Activity host;
    /** The listener calls that {@link #listener} heard, in order. */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * One object can be set as the listener of banner, interstitial and splash ads; each callback
     * appends one word to calls.
     */
    protected final Recorder listener = new Recorder();

    protected class Recorder implements BDBannerAd.BannerAdListener, BDInterstitialAd.InterstitialAdListener,
            BDSplashAd.SplashAdListener {
        public void onAdvertisementDataDidLoadSuccess() { calls.add("loaded"); }
        public void onAdvertisementDataDidLoadFailure() { calls.add("failed"); }
        public void onAdvertisementViewDidShow() { calls.add("shown"); }
        public void onAdvertisementViewDidClick() { calls.add("clicked"); }
        public void onAdvertisementViewWillStartNewIntent() { calls.add("intent"); }
        public void onAdvertisementViewDidHide() { calls.add("hidden"); }
    }

    @Before
    public void startHost() throws Exception {
        // The device's part: a mounted card, as the icon cache and downloads need.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server must start before its URL is written to ProtocolParams, and the session is
        // reset so nothing from an earlier test's session carries over.
        server = StubAdServer.start();
        ProtocolParams.serverUrl = server.url();
        ProtocolParams.resetSession();
        // Each test starts the library as a fresh process would.
        BaiduAppX.initialized = false;
        // setup() takes the host through create, start and resume, so views added to it can lay
        // out and draw.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The view and all views below it, parents first. */
    protected static List<View> descendants(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(descendants(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time; each pass runs all due main-looper tasks, then sleeps
        // 10 ms so other threads can progress, and fail ends the test naming what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the BDActivity that the host was last asked to start. */
    protected ActivityController<BDActivity> startBDActivity() {
        // getNextStartedActivity takes the intent off the host's queue, so each started activity
        // can be fetched once; a missing intent or one for another class fails the test.
        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null || !BDActivity.class.getName().equals(intent.getComponent().getClassName())) {
            fail("BDActivity was not started: " + intent);
        }
        // The page is built from that very intent, so it gets whatever extras the library put in
        // it.
        return Robolectric.buildActivity(BDActivity.class, intent).setup();
    }
}
