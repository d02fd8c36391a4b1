/*
 * Wraps a stream so that skip keeps going until n bytes are passed or the stream ends.
 */
package com.baidu.appx.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes skip() move as far as asked while data remains, since BitmapFactory fails on the short
 * skips that network streams give.
 */
public class SafeInputStream extends FilterInputStream {

    public SafeInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            long step = in.skip(n - skipped);
            // When the inner skip moves nothing, one read() tells a stall from the end: -1 stops
            // the loop, otherwise that byte counts as skipped, so n=10 with inner skips of 4, then
            // 0 with a byte read, then 5 returns 10.
            if (step <= 0) {
                if (read() < 0) {
                    break;
                }
                step = 1;
            }
            skipped += step;
        }
        // The result falls short of n only at end of stream, and is 0 for n of zero or less.
        return skipped;
    }
}
