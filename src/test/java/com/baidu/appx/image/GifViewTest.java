package com.baidu.appx.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.appx.util.ViewUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewTest {

    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 16, 16);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(8, 8);
    }

    /** The stand-in server's two-frame GIF: red, then blue after 100 ms. */
    private void playsBothFrames(String fileName) throws Exception {
        File file = new File(Files.createTempDirectory("gif").toFile(), fileName);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("stubserver/files/anim.gif")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = ViewUtil.loadImage(file.getAbsolutePath(), activity, null);
        assertTrue(view instanceof GifView);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view, 16, 16);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0xffff0000, centre(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0xff0000ff, centre(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0xffff0000, centre(view));
    }

    @Test
    public void gifNamedGifPlays() throws Exception {
        playsBothFrames("ad.gif");
    }

    @Test
    public void gifFoundByItsHeaderPlays() throws Exception {
        playsBothFrames("ad.img");
    }
}
