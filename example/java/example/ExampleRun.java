package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.appx.HostTestBase;
import com.baidu.appx.uikit.BDActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Runs the example host under Robolectric against the stand-in ad server, playing the device's
 * part (starting the activities the library asks for), and prints what the server recorded.
 */
public class ExampleRun extends HostTestBase {

    private static String describe(View view) {
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\"";
        }
        StringBuilder text = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            text.append("[");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(i > 0 ? ", " : "").append(describe(((ViewGroup) view).getChildAt(i)));
            }
            text.append("]");
        }
        return text.toString();
    }

    private void startRequestedActivities(ExampleActivity example) {
        Intent intent;
        while ((intent = shadowOf(example).getNextStartedActivity()) != null) {
            BDActivity page = Robolectric.buildActivity(BDActivity.class, intent).setup().get();
            System.out.println("[device] BDActivity shows " + describe(page.findViewById(android.R.id.content)));
        }
    }

    @Test
    public void run() throws Exception {
        Intent start = new Intent().putExtra("serverUrl", server.url());
        ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
        waitFor("every ad kind", () -> example.interstitial.isLoaded() && example.splash.isLoaded()
                && example.nativeAd.isLoaded() && example.wall.isLoaded() && server.hasEvent("b1", 2));
        System.out.println("[device] banner shows " + describe(example.banner));
        startRequestedActivities(example);
        example.showNativeAndWall();
        startRequestedActivities(example);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("[server] events (ad:event): " + server.events);
        System.out.println("[server] tracking hits: " + server.trackingHits);
        System.out.println("[server] installed apps reported: " + server.installedApps.size());
    }
}
