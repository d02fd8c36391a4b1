/*
 * One frame of an image sequence: its bitmap, its delay in milliseconds and a link to the next
 * frame.
 */
package com.baidu.appx.image;

import android.graphics.Bitmap;

public class ImageFrame {
    public Bitmap bitmap;
    public int delayMillis;

    public ImageFrame(Bitmap bitmap, int delayMillis) {
        this.bitmap = bitmap;
        this.delayMillis = delayMillis;
    }

    public ImageFrame next = null;
}
