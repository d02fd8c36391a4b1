/*
 * Draws a rotating set of texts, each wrapped to the view width and shown linesPerPage lines at a
 * time, moving through pages and then items on a Handler timer. Each page rests for its item's
 * duration. When there is more than one item or a single item needs paging, the next page then
 * slides up over framesPerItem frames spaced frameIntervalMs apart. After the last page of the
 * last item it returns to the first item, increments cycleCount and reports it to pageListener.
 * Ticks take effect only while the view is attached, and onSizeChanged and addText keep the
 * wrapped lines in step with the width.
 */
package com.baidu.appx.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;

import com.baidu.appx.util.ViewUtil;

import java.util.ArrayList;

/**
 * <p>
 * 跑马灯控件
 * </p>
 * <p>
 * <li>支持多组文本，每组文本可设置字体大小和显示时间，控件可设置文本颜色
 * <li>支持文本过长的时候，自动分页显示，用户可以控制分页显示的间隔
 * </p>
 */
public class MarqueeView extends View {
    /**
     * 设置文本换页监听接口
     *
     */
    public interface OnPageChangedListener {
        /**
         * 全部文本播放完一轮时回调
         * @param page 已播放的轮数
         */
        void onPageChanged(int page);
    }

    /**
     * 一条跑马灯文本内容
     *
     */
    private class TextItem {

        /**
         * textSizePx is converted from sp once; durationMs is how long each page of this item
         * rests before the next tick.
         */
        public String text;
        public long durationMs;
        public float textSizePx;

        /**
         * 创建跑马灯文本
         * @param t 待滚动的文本内容
         * @param sizeSp 字体大小
         * @param duration 文本持续时间
         */
        public TextItem(String t, int sizeSp, int duration) {
            textSizePx = ViewUtil.spToPx(sizeSp, getContext());
            durationMs = duration;
            text = t;
        }

        /**
         * Filled by wrapText; firstLineIndex is the first line of the page on show and moves in
         * steps of linesPerPage.
         */
        public ArrayList<String> lines = new ArrayList<String>();
        public int firstLineIndex = 0;

        /**
         * Also returns to the first page, so a rewrap never leaves the index past the new lines.
         */
        public void clearLines() {
            lines.clear();
            firstLineIndex = 0;
        }

        // 折行文本片段
        public void wrapText(float screenWidth, Paint paint) {
            paint.setTextSize(textSizePx);

            float charWidth = 0;
            float lineWidth = 0;
            int lineStart = 0;
            int pos = 0;
            boolean afterCarriageReturn = false;

            String ch = null;
            while (pos < text.length()) {
                ch = text.substring(pos, pos + 1);
                if (ch.equals("\r")) {
                    afterCarriageReturn = true;
                    lines.add(text.substring(lineStart, pos));
                    lineStart = pos + 1;
                    lineWidth = 0;
                } else if (ch.equals("\n")) {
                    if (!afterCarriageReturn) {
                        lines.add(text.substring(lineStart, pos));
                    }
                    lineStart = pos + 1;
                    lineWidth = 0;
                } else {
                    afterCarriageReturn = false;
                    charWidth = paint.measureText(ch);
                    if ((lineWidth + charWidth) < (screenWidth + 2)) {
                        lineWidth += charWidth;
                    } else {
                        if (pos >= lineStart) {
                            lines.add(text.substring(lineStart, pos));
                            lineStart = pos;
                            lineWidth = charWidth;
                        }
                    }
                }
                pos++;
            }
            // Text after the last break becomes the final line; a text ending in a break adds no
            // empty line.
            if (lineStart < text.length()) {
                lines.add(text.substring(lineStart, text.length()));
            }
        }

        public void drawPage(Canvas canvas, Paint paint, float scrollY) {
            drawLines(firstLineIndex, canvas, paint, scrollY);
        }

        public boolean drawCurrentPage(Canvas canvas, Paint paint,
                float scrollY, boolean needScroll) {
            if (needScroll || this.hasNextPage()) {
                return drawLines(firstLineIndex + linesPerPage, canvas, paint,
                        scrollY);
            } else if (lines.size() > 1) {
                return drawLines(0, canvas, paint, scrollY);
            }
            return false;
        }

        public boolean drawLines(int beginLine, Canvas canvas, Paint paint,
                float vOffset) {

            // Returns false when there is nothing from beginLine on, so callers know nothing was
            // drawn.
            if (lines.size() > 0 && beginLine < lines.size()) {
                // The paint is shared by all items, so the size is set again before each use.
                paint.setTextSize(textSizePx);
                paint.setAntiAlias(true);
                int endLine = Math.min(lines.size(), beginLine + linesPerPage);
                int currentPageCount = endLine - beginLine;

                Paint.FontMetricsInt fm = paint.getFontMetricsInt();
                float lineHeight = (fm.descent - fm.ascent);

                float totalTextHeight = lineHeight * currentPageCount;
                // Equal gaps above, between and below the lines: with height 100, line height 30
                // and two lines the gap is 40/3, about 13.3, so the lines' descents end near 43.3
                // and 86.7 before the offset is added.
                float blankHeight = (MarqueeView.this.getHeight() - totalTextHeight)
                        / (currentPageCount + 1);
                for (int i = 0; i < currentPageCount; ++i) {
                    canvas.drawText(lines.get(i + beginLine), 0, vOffset
                            + ((i + 1) * (blankHeight + lineHeight))
                            - fm.descent, paint);

                }
                return true;
            }
            return false;
        }

        // 需要分成多行显示
        public boolean needsPaging() {
            if (lines.size() > linesPerPage) {
                return true;
            }
            return false;
        }

        // 是否还有另一页
        public boolean hasNextPage() {
            // For 5 lines at 2 per page, firstLineIndex 2 has a next page (4 < 5) and 4 has none
            // (6 is not below 5).
            if (firstLineIndex + linesPerPage < lines.size()) {
                return true;
            }
            return false;
        }

        // 有下一页时翻到下一页并重绘
        public boolean advancePage() {
            if (hasNextPage()) {
                firstLineIndex += linesPerPage;
                MarqueeView.this.invalidate();
                return true;
            }
            return false;
        }

        public void resetPage() {
            firstLineIndex = 0;
        }

    }

    private ArrayList<TextItem> items = new ArrayList<TextItem>(2);
    /**
     * One paint for all items; each item sets its own size before measuring or drawing.
     */
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int currentIndex = 0;
    /**
     * 20 frames 10 ms apart make a scroll of about 200 ms; scrollFrame counts 0 to 19, and 0 means
     * at rest.
     */
    private final long frameIntervalMs = 10;
    private final int framesPerItem = 20;
    private int scrollFrame;
    // 是否已附加到窗口并在运行
    private boolean running;

    /**
     * Created by scheduleNext on the thread that first schedules; tickRunnable does nothing once
     * running is false.
     */
    private Handler handler;
    private Runnable tickRunnable;

    /**
     * 构造跑马灯区域
     * @param context 上下文
     */
    public MarqueeView(Context context) {
        super(context);
        setTransparentBackground();
    }

    // 当前显示文本完毕后，继续在之后轮换
    private void createHandler() {
        handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tickScroll();
                }
            }
        };
    }

    /**
     * Reads the current item's duration, so at least one item must be present.
     */
    private void scheduleNext() {
        if (handler == null) {
            createHandler();
        }
        handler.postDelayed(tickRunnable, items.get(currentIndex).durationMs);
    }

    private void advanceItem() {
        // Tries the next page of this item, then the next item. When both are exhausted a cycle
        // ends: with two single-page items, the tick on item 0 moves to item 1, and the tick on
        // item 1 returns to item 0 and reports cycle 1.
        if (!scrollCurrentItem() // 当前页继续滚动
                &&!moveToNextItem()) // 继续滚动至下一个
        {
            ++cycleCount;
            resetItems();
            scheduleNext();
            if (pageListener != null) {
                pageListener.onPageChanged(cycleCount);
            }
        }
    }

    private boolean isScrolling() {
        if (scrollFrame > 0) {
            return true;
        }
        return false;
    }

    private boolean hasScrollableContent() {
        // False with no items, or with one item that fits on one page; one item with 3 lines at 2
        // per page still scrolls.
        if (items.size() <= 1 && !(items.size() > 0 && items.get(0).needsPaging())) {
            return false;
        }
        return true;
    }

    // 没有可滚动的内容时直接切换；
    // 否则每隔 frameIntervalMs 滚动一帧，滚满 framesPerItem 帧后再切换
    private void tickScroll() {
        if (!hasScrollableContent())
        {
            advanceItem(); // 换item
            return;
        }

        ++scrollFrame;
        if (scrollFrame >= framesPerItem)
        {
            // Reset before advancing so the next draw rests at offset 0.
            scrollFrame = 0;
            advanceItem(); // 换item
        } else {
            invalidate(); // 调用OnDraw滚动
            // In-between frames re-post after frameIntervalMs instead of the item's duration.
            handler.postDelayed(tickRunnable, frameIntervalMs);
        }

    }

    private void setCurrentIndex(int idx) {
        int n = items.size();
        if (n <= 0) {
            return;
        }
        // Clamps to the valid range, so 5 with 3 items selects 2; with no items nothing is
        // scheduled.
        idx = Math.max(0, idx);
        idx = Math.min(idx, n - 1);
        currentIndex = idx;
        scheduleNext();
        this.invalidate();
    }

    private boolean scrollCurrentItem() {
        TextItem item;
        if (currentIndex < items.size()) {
            item = items.get(currentIndex);
            if (item.advancePage()) {
                // Another page of the same item rests for the same duration.
                scheduleNext();
                return true;
            }
        }
        return false;
    }

    private boolean moveToNextItem() {
        if (currentIndex + 1 < items.size()) {
            setCurrentIndex(currentIndex + 1);
            return true;
        }
        return false;
    }

    /**
     * Returns every item to its first page and the view to item 0, leaving scrollFrame and any
     * pending tick as they are.
     */
    private void resetItems() {
        currentIndex = 0;
        for (TextItem item : items) {
            item.resetPage();
        }
        this.invalidate();
    }

    /**
     * 跑马灯控件的占用行数
     */
    public int linesPerPage = 2;
    /**
     * Width the lines were last wrapped for; 0 until the first onSizeChanged, so addText defers
     * wrapping until then.
     */
    private float lastWidth = 0;
    /**
     * Completed cycles, passed to pageListener and reset by clear.
     */
    private int cycleCount = 0;
    /**
     * 跑马灯控件的文本切换监听回调
     */
    public OnPageChangedListener pageListener;

    private void setTransparentBackground() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag keeps a second attach from starting a second chain of ticks.
        if (!running) {
            running = true;
            if (isScrolling()) {
                tickScroll(); // 滚动到一半返回后，继续滚动
            } else {
                scheduleNext(); // 等待当前文本的持续时间后继续
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (running) {
            // scrollFrame is kept, so reattaching resumes a scroll midway.
            running = false;
            if (handler != null && tickRunnable != null) {
                handler.removeCallbacks(tickRunnable);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division happens before the float conversion: height 100 at frame 5 gives -25,
        // height 90 at frame 3 gives -270/20 = -13. The current page moves up by this much and the
        // incoming one is drawn one view height below.
        float scrollY = -scrollFrame * getHeight() / framesPerItem;
        boolean needScroll = (scrollFrame > 0);
        boolean hasMultipleItems = (items.size() > 1);

        TextItem item = null;
        if (currentIndex < items.size()) {
            item = items.get(currentIndex);
            item.drawPage(canvas, textPaint, scrollY);
            if (needScroll) {
                // 从一页切换到下一页过程中，先绘制完上一页的内容再绘制下一页的内容
                needScroll = !item.drawCurrentPage(canvas, textPaint, scrollY
                        + getHeight(), hasMultipleItems);
            }
        }
        if (needScroll && hasMultipleItems) {
            // Wraps after the last item, so index 2 of 3 draws item 0.
            int nextIndex = (currentIndex + 1) % items.size();
            item = items.get(nextIndex);
            item.drawLines(0, canvas, textPaint, scrollY + getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Lines are rebuilt here when the width changes, and addText wraps a text added later.
        // Height changes keep the existing lines.
        if (w != lastWidth) {
            lastWidth = w;
            for (TextItem item : items) {
                // Old lines are cleared first so the new wrap does not append to them.
                item.clearLines();
                item.wrapText(lastWidth, textPaint);
            }
        }
    }

    /**
     * 增加待展示的文本
     * @param text 待展示的文本段
     * @param sizeSp 字体大小
     * @param duration 显示持续的时间
     * @return 返回成功与否的标识
     */
    public int addText(String text, int sizeSp, int duration) {
        // null returns -1; a size of 0 or less becomes 10 sp, a duration of 0 or less becomes 5000
        // ms, and success returns 0.
        if (text == null) {
            return -1;
        }
        final int minSize = 10;
        if (sizeSp <= 0) {
            sizeSp = minSize;
        }
        final int defaultDuration = 5000;
        if (duration <= 0) {
            duration = defaultDuration;
        }
        TextItem item = new TextItem(text, sizeSp, duration);
        // Once the view has a width, onSizeChanged has wrapped the earlier texts, so a new text is
        // wrapped here.
        if (lastWidth > 0) {
            item.wrapText(lastWidth, textPaint);
            invalidate();
        }
        items.add(item);
        return 0;
    }

    /**
     * 重置跑马灯的播放位置和轮数计数
     */
    public void clear() {
        // Resets position and cycle count but keeps every text.
        cycleCount = 0;
        resetItems();
    }

    /**
     * 设置文本颜色
     * @param clr 待设置的颜色
     */
    public void setTextColor(int clr) {
        // Nothing is invalidated here, so the colour shows at the next redraw.
        textPaint.setColor(clr);
    }

}
