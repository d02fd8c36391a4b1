package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.baidu.appx.BDAdListener;
import com.baidu.appx.BDAppWallAd;
import com.baidu.appx.BDBannerAd;
import com.baidu.appx.BDInterstitialAd;
import com.baidu.appx.BDNativeAd;
import com.baidu.appx.BDSplashAd;
import com.baidu.appx.protocol.ProtocolParams;

/**
 * A host app's activity: points the library at the server named in its intent, then shows a
 * banner, an interstitial, a splash, native ads and the app wall, printing each listener call.
 */
public class ExampleActivity extends Activity {
    static final String API_KEY = "example-api-key";
    BDBannerAd banner;
    BDInterstitialAd interstitial;
    BDSplashAd splash;
    BDNativeAd nativeAd;
    BDAppWallAd wall;

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Prints every call; kind names the ad, and a loaded interstitial or splash is shown. */
    private class Printer implements BDBannerAd.BannerAdListener, BDInterstitialAd.InterstitialAdListener,
            BDSplashAd.SplashAdListener {
        private final String kind;

        Printer(String kind) {
            this.kind = kind;
        }

        public void onAdvertisementDataDidLoadSuccess() {
            print(kind + ": loaded");
            if (kind.equals("interstitial")) {
                print(kind + ": showAd " + interstitial.showAd());
            } else if (kind.equals("splash")) {
                print(kind + ": showAd " + splash.showAd());
            }
        }

        public void onAdvertisementDataDidLoadFailure() { print(kind + ": load failed"); }
        public void onAdvertisementViewDidShow() { print(kind + ": shown"); }
        public void onAdvertisementViewDidClick() { print(kind + ": clicked"); }
        public void onAdvertisementViewWillStartNewIntent() { print(kind + ": opens a page"); }
        public void onAdvertisementViewDidHide() { print(kind + ": closed"); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProtocolParams.serverUrl = getIntent().getStringExtra("serverUrl");
        LinearLayout root = new LinearLayout(this);
        setContentView(root);

        banner = new BDBannerAd(this, API_KEY, "banner-image");
        banner.setAdListener(new Printer("banner"));
        root.addView(banner);

        interstitial = new BDInterstitialAd(this, API_KEY, "interstitial");
        interstitial.setAdListener(new Printer("interstitial"));
        interstitial.loadAd();

        splash = new BDSplashAd(this, API_KEY, "splash");
        splash.setAdListener(new Printer("splash"));
        splash.loadAd();

        nativeAd = new BDNativeAd(this, API_KEY, "native");
        nativeAd.loadAd();

        wall = new BDAppWallAd(this, API_KEY, "wall");
        wall.loadAd();
    }

    /** Called by the host once the native ads and the wall have loaded. */
    void showNativeAndWall() {
        for (BDNativeAd.AdInfo info : nativeAd.getAdInfos()) {
            print("native: " + info);
            info.didShow();
        }
        print("native: click the first ad");
        nativeAd.getAdInfos().get(0).didClick();
        print("wall: showAd " + wall.showAd());
    }
}
