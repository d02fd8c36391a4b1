/*
 * Builds Android views and drawables from image data, and converts units and colors. In loadImage,
 * an absolute path is read from disk and becomes a GifView when the suffix or isGifStream says
 * GIF; any other image file becomes an ImageView from a decoded bitmap. Any other string is
 * resolved through ResourceLoader and shown through createImageView. createDrawable uses
 * getNinePatchPadding and readIntLE to build a NinePatchDrawable when a bitmap carries a chunk.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.baidu.appx.image.GifView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ViewUtil {
    public static float dipToPx(float dip, Context context) {
        // A null context falls back to system resources; for example, 10 dip at density 2.0 gives
        // 20 px.
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
    }

    public static float spToPx(float sp, Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
    }
    public static View loadImage(String jarImgNameOrCachedPath, Context context, Object classLoader) {
        if (jarImgNameOrCachedPath == null
                || jarImgNameOrCachedPath.length() <= 0
                || context == null) {
            return null;
        }

        // A leading slash marks a file path; anything else is treated as a name for
        // ResourceLoader.
        if (jarImgNameOrCachedPath.startsWith("/")) {
            File file = new File(jarImgNameOrCachedPath);
            if (!file.exists() || file.isDirectory()) {
                return null;
            }
            InputStream is = null;
            // Buffering gives the stream mark and reset support, which isGifStream needs to rewind
            // after reading the header.
            try {
                is = new BufferedInputStream(new FileInputStream(file));
            } catch (Exception e) {
                AppLog.logException(e);
                is = null;
            }
            if (is == null) {
                return null;
            }
            if (jarImgNameOrCachedPath.endsWith(".gif") || isGifStream(is)) {
                GifView view = new GifView(context);
                view.setScaleMode(GifView.ScaleMode.COVER);
                // The stream is handed to the GifView and is not closed here, unlike in the bitmap
                // branch.
                view.setStream(is);
                return view;
            } else {
                int dstDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Setting source and target density to the device dpi keeps BitmapFactory from
                // scaling, so the bitmap keeps its pixel size. decodeFile reads the file on its
                // own, so the stream is only closed.
                options.inDensity = dstDensityDpi;
                options.inTargetDensity = dstDensityDpi;
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                ImageView imgview = createImageView(bmp, context);
                FileUtil.closeQuietly(is);
                return imgview;
            }
        } else {
            // Without a class loader, a fresh ViewUtil instance is passed to ResourceLoader as the
            // loader object.
            Object loader = classLoader != null ? classLoader : new ViewUtil();
            Bitmap bmp = ResourceLoader.loadBitmap(jarImgNameOrCachedPath, loader, context.getResources());
            return createImageView(bmp, context);
        }
    }

    public static void setScaleType(View view, ImageView.ScaleType scaleType) {
        if (view == null) {
            return;
        }
        if (ImageView.class.isInstance(view)) {
            ((ImageView) view).setScaleType(scaleType);
        } else if (GifView.class.isInstance(view)) {
            ((GifView) view).setScaleType(scaleType);
        }
    }

    public static ImageView createImageView(Bitmap bmp, Context context) {
        if (bmp == null || context == null) {
            AppLog.log("ViewUtil", "not found bmp or context");
            return null;
        }

        ImageView imgv = new ImageView(context);
        imgv.setImageBitmap(bmp);
        imgv.setScaleType(ImageView.ScaleType.CENTER);
        // A newly created view has no size yet, so it is laid out at the bitmap's own size; a
        // 120x80 bitmap gets bounds 0,0 to 120,80.
        if (imgv.getWidth() <= 0 || imgv.getHeight() <= 0) {
            imgv.layout(0, 0, bmp.getWidth(), bmp.getHeight());
        }

        return imgv;
    }

    /**
     * Reads up to 6 bytes from the stream, then steps back over them where the stream supports
     * mark, so that it can still be decoded whole. A short read or an I/O error returns false.
     */
    public static boolean isGifStream(InputStream inputStream) {
        if (inputStream == null)
            return false;

        byte[] buffer = new byte[6];
        try {
            // The reset runs before the length check, so even a short read leaves the stream
            // rewound.
            inputStream.mark(buffer.length);
            int length = inputStream.read(buffer, 0, buffer.length);
            if (inputStream.markSupported())
                inputStream.reset();
            if (length < buffer.length)
                return false;
            String stringPrefix = new String(buffer);
            return stringPrefix.compareTo("GIF89a") == 0 || stringPrefix.compareTo("GIF87a") == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static Drawable createDrawable(Bitmap bmp, Resources res) {
        if (bmp == null || res == null)
            return null;

        byte[] chunk = bmp.getNinePatchChunk();
        // Only bitmaps with a nine-patch chunk become a NinePatchDrawable, and the chunk also
        // supplies the padding.
        if (chunk == null) {
            return new BitmapDrawable(res, bmp);
        } else {
            Rect padding = getNinePatchPadding(chunk);
            return new NinePatchDrawable(res, bmp, chunk, padding, null);
        }
    }

    // Padding values are stored as little-endian ints starting at byte 12 of the nine-patch chunk.
    public static Rect getNinePatchPadding(byte[] chunk) {
        Rect paddingRect = new Rect();
        paddingRect.left = readIntLE(chunk, 12);
        paddingRect.right = readIntLE(chunk, 16);
        paddingRect.top = readIntLE(chunk, 20);
        paddingRect.bottom = readIntLE(chunk, 24);
        return paddingRect;
    }

    public static int readIntLE(byte[] bytes, int from) {
        // Null input, a negative offset, or fewer than four bytes from the offset give 0, so a
        // short chunk reads as zero padding.
        if (bytes == null || bytes.length < from + 4 || from < 0) {
            return 0;
        }
        int value = 0;
        for (int i = from + 3; i >= from; i--) {
            // Walks from the highest byte down so the last byte ends up most significant; masking
            // with 0xFF stops negative bytes from spreading sign bits. For bytes 0x10 0x00 0x00
            // 0x00 the result is 16.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static int parseColor(String color, int clrDefault) {
        int clr = clrDefault;
        // Null or empty input keeps the default, and a string Color.parseColor rejects is logged
        // and also leaves the default; "#FF0000" gives 0xFFFF0000.
        if (color != null && color.length() > 0) {
            try {
                clr = Color.parseColor(color);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return clr;
    }


}
