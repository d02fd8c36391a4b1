/*
 * Shows ad content in a dialog with no title over a white RelativeLayout. The window is either
 * sized to 300 by 250 dp or left full screen with an owner Activity. Callers hand one view to
 * showPage or a list to showPages; a list of two or more becomes a swipeable ViewPager with a
 * PageIndicator. A close image, when it loads, is re-added with each change so it stays above the
 * content in the top-right corner. The DialogListener hears of page 0 when the dialog reaches its
 * window, of each page selected by swiping, and of closing by the close image or back key.
 */
package com.baidu.appx.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.appx.adloader.IconResourceManager;
import com.baidu.appx.util.ViewUtil;

import java.util.ArrayList;

/**
 * <p>
 * 广告窗口
 * </p>
 * <p>
 * <li>功能：广告窗口，弹出广告窗口显示
 * <li>通信接口：DialogListener
 * </p>
 */
public class AdDialog extends Dialog {
    /**
     * 广告窗口与广告组件的通信接口
     *
     */
    public static interface DialogListener {
        /**
         * 广告窗口展示广告页面
         * @param idx 当前页索引
         */
        void dialogViewDidShowPage(int idx);
        /**
         * 广告窗口关闭时回调（点击关闭按钮或按返回键）
         */
        void dialogViewDidClose();
    }

    /**
     * Width in dp for the windowed dialog; with dialogHeight it also sets the 1.2 aspect ratio
     * that fitImageScale matches images against.
     */
    private static int dialogWidth = 300;
    private static int dialogHeight = 250;
    /**
     * Largest absolute difference between the image and dialog aspect ratios that still counts as
     * a match.
     */
    private final double ratioTolerance = 0.0001;

    private boolean fullscreen;
    private RelativeLayout container;
    private View closeButton;
    private DialogListener delegate;

    /**
     * 构造一个广告弹出页面
     * @param context 上下文，全屏时须为Activity
     * @param delegate 回调接口
     * @param fullscreen 是否全屏窗口
     */
    public AdDialog(Context context, DialogListener delegate,
            boolean fullscreen) {
        super(context, android.R.style.Theme);
        // Must come before setContentView below, since Android rejects window feature requests
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog, so the close image and the back key are the
        // ways out, and both report through notifyClosed.
        setCanceledOnTouchOutside(false);
        applyWindowSize(context, fullscreen);

        this.fullscreen = fullscreen;
        this.delegate = delegate;
        container = new RelativeLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT));
        container.setBackgroundColor(Color.WHITE);
        setContentView(container);

        // Close icon. If it cannot be loaded, closeButton stays null and the dialog can only be
        // closed with the back key, since outside touches are ignored.
        closeButton = ViewUtil.loadImage(IconResourceManager.getInstance()
                .getCloseIconPath(), context, this);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismiss comes first and the listener is told afterwards; dismiss does not
                    // pass through onBackPressed, so the close callback fires once per click.
                    AdDialog.this.dismiss();
                    notifyClosed();
                }
            });
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButton.setLayoutParams(layoutParams);
            container.addView(closeButton);
        }
    }

    @Override
    public void onBackPressed() {
        // The base class handles the key first, by default cancelling the dialog, and then the
        // listener is told of the close.
        super.onBackPressed();
        notifyClosed();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Page 0 is reported here so the first page counts even when there is a single page, which
        // has no pager listener; later pages come from onPageSelected in showPages.
        if (delegate != null) {
            delegate.dialogViewDidShowPage(0);
        }
    }

    private void notifyClosed() {
        if (delegate != null) {
            delegate.dialogViewDidClose();
        }
    }

    private void applyWindowSize(Context context, boolean fullscreen) {
        Window window = getWindow();
        // Full screen keeps the theme's full-size window and only sets the owner by casting the
        // context, so a context that is not an Activity throws ClassCastException here.
        if (fullscreen) {
            setOwnerActivity((Activity) context);
        } else {
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.width = (int) ViewUtil.dipToPx(dialogWidth, context);
            wl.height = (int) ViewUtil.dipToPx(dialogHeight, context);
            window.setAttributes(wl);
        }
    }

    /**
     * Stretches an image with FIT_XY when its aspect ratio matches 300/250 = 1.2: a 600 by 500
     * drawable gives 1.2, difference 0, and is stretched, while 640 by 480 gives 1.333 and keeps
     * its scale type.
     */
    private void fitImageScale(ImageView imgview) {
        Drawable d = imgview.getDrawable();
        double imgWidth = d.getIntrinsicWidth();
        int imgHeight = d.getIntrinsicHeight();
        // A zero intrinsic height is skipped, since the division would give an infinite or NaN
        // ratio.
        if (imgHeight != 0) {
            double ratio = (double) dialogWidth / dialogHeight;
            double ratioImg = imgWidth / imgHeight;
            double ratioDiff = ratio - ratioImg;
            if (-ratioTolerance <= ratioDiff && ratioDiff <= ratioTolerance) {
                imgview.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    }

    /**
     * 展示一个页面
     * @param imgview Dialog的页面
     */
    public void showPage(View imgview) {
        // Clearing also removes the close image, which is added back last so it draws over the
        // page.
        container.removeAllViews();
        if (imgview != null) {
            container.addView(imgview, ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            if (!fullscreen && ImageView.class.isInstance(imgview)) {
                fitImageScale((ImageView) imgview);
            }
        }
        if (closeButton != null)
            container.addView(closeButton);
    }

    /**
     * 展示多页内容
     * @param imgviews 多个页面的列表
     */
    public void showPages(final ArrayList<View> imgviews) {
        // A null or empty list leaves the current content unchanged; a single view goes through
        // showPage with no pager or indicator.
        if (imgviews == null || imgviews.size() <= 0) {
            return;
        }
        if (imgviews.size() == 1) {
            showPage(imgviews.get(0));
            return;
        }
        // The close image is added before the indicator and the pager is then inserted at index 0,
        // giving the order pager, close image, indicator, so both controls draw over the pages.
        container.removeAllViews();
        if (closeButton != null) {
            container.addView(closeButton);
        }

        final PageIndicator indicator = new PageIndicator(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indicator.setLayoutParams(layoutParams);
        container.addView(indicator);
        indicator.setPageCount(imgviews.size());

        ViewPager viewpager = new ViewPager(getContext());
        RelativeLayout.LayoutParams vpLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        vpLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        vpLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewpager.setLayoutParams(vpLayout);
        container.addView(viewpager, 0);

        // The adapter reads the caller's list directly and returns each view itself as its page
        // key, which isViewFromObject matches by identity; a view that already has a parent cannot
        // be added.
        viewpager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(View collection, int position) {

                View item = imgviews.get(position);
                ((ViewPager) collection).addView(item, 0);
                return item;
            }

            @Override
            public void destroyItem(View collection, int position, Object item) {
                ((ViewPager) collection).removeView((View) item);

            }

            @Override
            public boolean isViewFromObject(View view, Object item) {
                return view == item;
            }

            @Override
            public int getCount() {
                return imgviews.size();
            }

        });

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator and the listener on the page a swipe settles on.
                indicator.setCurrentPage(position);
                if (delegate != null) {
                    delegate.dialogViewDidShowPage(position);
                }

            }
        });
    }

}
