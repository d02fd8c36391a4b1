package com.baidu.appx.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.FileUtil;
import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.InputStream;

/**
 * Plays a GIF as a loop of ImageFrame, drawn as its ScaleMode, while it is attached.
 */
public class GifView extends View {
    public enum ScaleMode {
        COVER, FILL, FIT, INSIDE
    }

    private ScaleMode scaleMode = ScaleMode.FIT;
    private ImageFrame firstFrame;
    private ImageFrame currentFrame;
    private final Rect dst = new Rect();

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (currentFrame == null) {
                return;
            }
            currentFrame = (currentFrame.next != null) ? currentFrame.next : firstFrame;
            invalidate();
            scheduleNext();
        }
    };

    public GifView(Context context) {
        super(context);
    }

    public void setScaleMode(ScaleMode mode) {
        scaleMode = mode;
        invalidate();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        switch (scaleType) {
            case FIT_XY:
                setScaleMode(ScaleMode.FILL);
                break;
            case CENTER_INSIDE:
                setScaleMode(ScaleMode.INSIDE);
                break;
            case CENTER_CROP:
                setScaleMode(ScaleMode.COVER);
                break;
            default:
                setScaleMode(ScaleMode.FIT);
                break;
        }
    }

    /**
     * Decodes every frame of the GIF in the stream, which it closes, and starts over at the first.
     */
    public void setStream(InputStream stream) {
        removeCallbacks(advance);
        firstFrame = null;
        ImageFrame last = null;
        try {
            GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
                @Override
                public Bitmap obtain(int width, int height, Bitmap.Config config) {
                    return Bitmap.createBitmap(width, height, config);
                }

                @Override
                public void release(Bitmap bitmap) {
                }
            });
            decoder.read(FileUtil.readAll(stream));
            // read() leaves the decoder at the first frame.
            for (int i = 0; i < decoder.getFrameCount(); i++, decoder.advance()) {
                Bitmap frame = decoder.getNextFrame();
                if (frame == null) {
                    break;
                }
                ImageFrame imageFrame = new ImageFrame(frame.copy(Bitmap.Config.ARGB_8888, false),
                        decoder.getDelay(decoder.getCurrentFrameIndex()));
                if (last == null) {
                    firstFrame = imageFrame;
                } else {
                    last.next = imageFrame;
                }
                last = imageFrame;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            FileUtil.closeQuietly(stream);
        }
        currentFrame = firstFrame;
        if (firstFrame != null) {
            // Sized like an image view until it is laid out.
            layout(0, 0, firstFrame.bitmap.getWidth(), firstFrame.bitmap.getHeight());
        }
        invalidate();
        scheduleNext();
    }

    private void scheduleNext() {
        if (currentFrame != null && firstFrame.next != null && isAttachedToWindow()) {
            // A frame without a delay shows for 100 ms, as browsers do.
            postDelayed(advance, currentFrame.delayMillis > 0 ? currentFrame.delayMillis : 100);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(advance);
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentFrame == null) {
            return;
        }
        Bitmap bmp = currentFrame.bitmap;
        int width = getWidth(), height = getHeight();
        float scaleX = (float) width / bmp.getWidth(), scaleY = (float) height / bmp.getHeight();
        float scale;
        switch (scaleMode) {
            case FILL:
                dst.set(0, 0, width, height);
                canvas.drawBitmap(bmp, null, dst, null);
                return;
            case COVER:
                scale = Math.max(scaleX, scaleY);
                break;
            case INSIDE:
                scale = Math.min(1.0f, Math.min(scaleX, scaleY));
                break;
            default:
                scale = Math.min(scaleX, scaleY);
                break;
        }
        int w = Math.round(bmp.getWidth() * scale), h = Math.round(bmp.getHeight() * scale);
        dst.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        canvas.drawBitmap(bmp, null, dst, null);
    }
}
