/*
 * Builds one ad row in code: a square icon at the left, a download image at the right with a 下载
 * label on top of it, and a text area between them. That area is its own RelativeLayout stacking
 * the title over size and download count, with the source on a third line. The constructor creates
 * every child once and keeps references to them. bind then fills them from an AdDisplay, turning
 * the byte size into megabytes and the count into 万 units. Positions are tied together through the
 * small integer ids set with setId.
 */
package com.baidu.appx.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.appx.api.AdDisplay;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.ResourceLoader;
import com.baidu.appx.util.ViewUtil;

import java.util.Locale;

/**
 * <p>
 * 广告列表条目
 * </p>
 * <p>
 * <li>功能：显示广告图标、标题、大小、下载次数、来源和下载按钮
 * </p>
 */
public class AdItemView extends RelativeLayout {
    /**
     * 构造广告列表条目
     * @param context 应用程序上下文信息
     */
    public AdItemView(Context context) {
        // Field initializers, including the id constants declared below, run after super returns
        // and before these calls.
        super(context);
        initIcon(context);
        initDownloadButton(context);
        initTextArea(context);
    }

    /**
     * 给条目中的组件赋值
     * @param data 待展示的广告
     */
    public void bind(AdDisplay data) {
        String iconPath = data.getAdIconPath();

        // The icon file is decoded from its path on every bind, on the calling thread.
        iconView.setImageDrawable(BitmapDrawable.createFromPath(iconPath));
        titleText.setText(data.getAdTitle());
        sizeText.setText(formatSize(data.getFileSize()));
        countText.setText(formatDownloadCount(data.getDownloadNum()));
        descText.setText(data.getAdSource());
        // TextUtils.isEmpty treats null as empty, so a missing source hides the third line instead
        // of leaving a blank one.
        if (TextUtils.isEmpty(data.getAdSource())) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 将dp值转换成为像素值
     * @param dp 尺寸值
     * @return 返回转换的值
     */
    public int dpToPx(int dp) {
        return (int) ViewUtil.dipToPx(dp, getContext());
    }

    /**
     * Turns a byte count into megabytes at two decimals; parsing the rounded string back lets
     * Double.toString drop trailing zeros, so "1572864" gives 1.50 and then "1.5M", while
     * "3000000" gives "2.86M".
     */
    private String formatSize(String sizeString) {
        try {
            double size = Double.parseDouble(sizeString);
            size = size / 1024 / 1024;
            // 固定使用点作小数点，以便下面能再解析回来
            size = Double.parseDouble(String.format(Locale.US, "%.2f", size));
            return size + "M";
        } catch (Exception e) {
            // A null or non-numeric string lands here and the size line is left empty.
            AppLog.logException(e);
        }
        return "";
    }

    private String formatDownloadCount(String countString) {
        String text = "";
        try {
            long num = Long.valueOf(countString);
            // Counts from 10000 up are shown in units of 万 with two decimals: 123456 becomes
            // "12.35万次下载". The default locale is fine here because this string is never parsed
            // back. Smaller counts are shown whole: 345 becomes "345次下载".
            if (num >= 10000) {
                text = String.format("%.2f", ((double) num) / 10000);
                text += "万";
            } else {
                text = String.valueOf(num);
            }
        } catch (Exception e) {
            // On unparsable input text is still empty, so the line reads only 次下载.
            AppLog.logException(e);
        }
        return text + "次下载";
    }

    /**
     * 下载按钮
     */
    public ImageView downloadButton = null;

    private ImageView iconView = null;
    private TextView titleText = null;
    private TextView sizeText = null;
    private TextView countText = null;
    private TextView descText = null;

    /**
     * These ids only need to differ among children of one parent: the first two are referenced
     * within the row, the last two within the text area.
     */
    private final int iconViewId = 1;
    private final int downloadButtonId = iconViewId + 1;
    private final int titleTextId = downloadButtonId + 1;
    private final int sizeTextId = titleTextId + 1;

    /**
     * A 50 dp square, 10 dp from the left edge and vertically centred.
     */
    void initIcon(Context context) {
        final int iconSize = dpToPx(50);
        final int iconPadding = dpToPx(10);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                iconSize, iconSize);
        lp.setMargins(iconPadding, 0, 0, 0);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        ImageView view = new ImageView(context);
        view.setId(iconViewId);
        addView(view, lp);
        iconView = view;
    }

    /**
     * The label is added with the same LayoutParams object as the image, so it fills the same 60
     * by 20 dp box at the right and, being added later, draws above the image; the text area
     * anchors to the image's id, as the label has none.
     */
    void initDownloadButton(Context context) {
        final int buttonMargin = dpToPx(10);
        final int buttonWidth = dpToPx(60);
        final int buttonHeight = dpToPx(20);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                buttonWidth, buttonHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins(0, 0, buttonMargin, 0);

        ImageView view = new ImageView(context);
        view.setId(downloadButtonId);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(view, lp);
        Bitmap icon = ResourceLoader.loadBitmap("appx_downloadbtn", this, getResources());
        view.setImageBitmap(icon);
        downloadButton = view;

        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setText("下载");
        addView(text, lp);
    }

    /**
     * Spans from the icon's right to the button's left with 10 dp margins, centred vertically; the
     * four text views below are laid out inside it, not in the row.
     */
    void initTextArea(Context context) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        final int p = dpToPx(10);
        lp.setMargins(p, 0, p, 0);
        lp.addRule(RelativeLayout.RIGHT_OF, iconViewId);
        lp.addRule(RelativeLayout.LEFT_OF, downloadButtonId);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout textArea = new RelativeLayout(context);
        addView(textArea, lp);

        initTitle(context, textArea);
        initSize(context, textArea);
        initCount(context, textArea);
        initDesc(context, textArea);
    }

    void initTitle(Context context, RelativeLayout textArea) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title fills the text area's width on one line at 15 sp.
        TextView tv = createTextView(context, 15);
        tv.setTextColor(0xff4c5459);
        tv.setId(titleTextId);
        textArea.addView(tv, lp);
        titleText = tv;
    }

    void initSize(Context context, RelativeLayout textArea) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Size sits at the left of the second row.
        lp.addRule(RelativeLayout.BELOW, titleTextId);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        TextView tv = createTextView(context, 13);
        tv.setTextColor(0xff919ea1);
        tv.setId(sizeTextId);
        textArea.addView(tv, lp);
        sizeText = tv;
    }

    void initCount(Context context, RelativeLayout textArea) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        final int p = dpToPx(4);
        lp.setMargins(p, 0, 0, 0);
        // Count shares the size row, 4 dp to its right.
        lp.addRule(RelativeLayout.BELOW, titleTextId);
        lp.addRule(RelativeLayout.RIGHT_OF, sizeTextId);

        TextView tv = createTextView(context, 13);
        tv.setTextColor(0xff919ea1);
        textArea.addView(tv, lp);
        countText = tv;
    }

    void initDesc(Context context, RelativeLayout textArea) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Source takes the third row; when bind hides it with GONE, the centred area shrinks to
        // two rows.
        lp.addRule(RelativeLayout.BELOW, sizeTextId);

        TextView tv = createTextView(context, 13);
        tv.setTextColor(0xff919ea1);
        textArea.addView(tv, lp);
        descText = tv;
    }

    /**
     * setTextSize with a plain number is in sp, and one maximum line keeps each text field to a
     * single row.
     */
    @NonNull
    private TextView createTextView(Context context, int fontSize) {
        TextView textView = new TextView(context);
        textView.setTextSize(fontSize);
        textView.setMaxLines(1);
        return textView;
    }

}
