/*
 * Shows a full-screen splash page inside the hosting activity for the ads held by an
 * AdListController. The first loaded ad decides whether a countdown label and a skip button
 * appear. onCreate builds the layout, arms a one-shot finish timer and, if a countdown is shown, a
 * once-per-second tick, then places the first ad image. Every way of closing the page ends in
 * Activity.finish, which reaches onFinish here. onFinish and onDestroy cancel both handlers, so no
 * tick touches the page afterwards.
 */
package com.baidu.appx.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.appx.ad.AdInfo;
import com.baidu.appx.adloader.AdListController;
import com.baidu.appx.uikit.ActivityController.ActivityControllerAdapter;
import com.baidu.appx.util.ViewUtil;

import java.util.ArrayList;

public class SplashAdPage extends ActivityControllerAdapter {

    /**
     * Total display time in milliseconds; both timers and the countdown label derive from it.
     */
    private final int displayDuration = 5000;
    /**
     * Milliseconds counted by the tick so far. It lives on the instance and onCreate never resets
     * it, so a recreated activity that gets this same page back resumes the label from where it
     * stopped.
     */
    private int elapsedMs = 0;
    private Handler countdownHandler = new Handler();
    private Handler finishHandler = new Handler();
    private RelativeLayout rootLayout;
    private RelativeLayout bottomBar;
    private TextView countdownText;
    private Activity activity;
    private AdListController adController;

    public SplashAdPage(AdListController controller) {
        adController = controller;
    }

    /**
     * Builds an image view for each loaded ad, skipping ads whose view comes back null, and wires
     * each click to report that ad to the controller. Only the first built view is shown,
     * stretched to fill the page; if none was built, the page stays white apart from the bar.
     */
    public void showAds() {

        ArrayList<AdInfo> adInfos = adController.loadedAds;
        ArrayList<View> allViews = new ArrayList<View>();
        for (final AdInfo adInfo : adInfos) {
            View imgv = ViewUtil.loadImage(adInfo.getAdImagePath(), adController.activity, this);
            if (imgv == null) {
                continue;
            }
            imgv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adController.onAdClick(adInfo, true);
                }
            });

            ViewUtil.setScaleType(imgv, ImageView.ScaleType.FIT_XY);
            allViews.add(imgv);
        }
        // Clearing the root also detaches the bar that buildLayout added, so the bar is added
        // again last to stay drawn above the image.
        rootLayout.removeAllViews();
        if (allViews.size() >= 1) {
            rootLayout.addView(allViews.get(0), ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (bottomBar != null) {
            rootLayout.addView(bottomBar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity) {
        super.onCreate(savedInstanceState, activity);

        this.activity = activity;

        buildLayout();
        // A page created again for a recreated activity drops the ticks that it posted before.
        cancelTicks();
        // Closes the page once the full display time has passed, even when no countdown label is
        // shown.
        finishHandler.postDelayed(new Runnable() {
            public void run() {

                if (SplashAdPage.this.activity != null) {
                    SplashAdPage.this.activity.finish();
                }
            }
        }, displayDuration);

        if (hasCountdown()) {
            // With elapsedMs at 0 this shows 5000 / 1000 = 5 before the first tick.
            countdownText.setText(Integer.toString((displayDuration - elapsedMs) / 1000)
                    + " 秒");
            countdownHandler.postDelayed(new Runnable() {
                public void run() {
                    // Each tick adds 1000 ms: at 1000 the label shows 4, at 4000 it shows 1, and
                    // at 5000 the tick finishes the activity instead of posting itself again.
                    elapsedMs += 1000;
                    if (elapsedMs >= displayDuration) {
                        if (SplashAdPage.this.activity != null) {
                            SplashAdPage.this.activity.finish();
                        }
                    } else {
                        countdownText.setText(Integer.toString((displayDuration - elapsedMs) / 1000)
                                + " 秒");
                        countdownHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }

        showAds();
    }

    /**
     * Runs from the activity's finish, whether a timer or the skip button started it. Cancelling
     * first keeps the other pending timer from calling finish a second time; then the loaded ads
     * and code 4 go to the controller's trackEvents.
     */
    @Override
    public void onFinish() {
        cancelTicks();
        adController.trackEvents(adController.loadedAds, 4);
        super.onFinish();
    }

    @Override
    public void onDestroy() {
        // Pending ticks would run on the fields cleared below.
        cancelTicks();
        adController = null;
        activity = null;
        rootLayout = null;
        bottomBar = null;
        countdownHandler = null;
        finishHandler = null;
        countdownText = null;

        super.onDestroy();
    }

    private void cancelTicks() {
        countdownHandler.removeCallbacksAndMessages(null);
        finishHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Passes the loaded ads with code 2 to the controller's trackEvents on every resume, so a
     * return from the background is reported again.
     */
    @Override
    public void onResume() {
        super.onResume();
        adController.trackEvents(adController.loadedAds, 2);
    }

    /**
     * Returning true makes BDActivity consume the back key, so back leaves the page only when the
     * first ad allows skipping.
     */
    @Override
    public boolean onBackPressed() {
        if (!hasSkipButton()) {
            return true;
        }
        return false;
    }

    // 创建view
    private void buildLayout() {
        // Must run before setContentView, because Android rejects window feature requests once
        // content is set; the fullscreen flag hides the status bar.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Context context = activity;
        rootLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(lParam);
        rootLayout.setBackgroundColor(Color.WHITE);
        activity.setContentView(rootLayout);
        // The bar is 30 dp tall with 10 dp margins and has no alignment rule, so RelativeLayout
        // places it along the top of the page.
        bottomBar = new RelativeLayout(context);
        RelativeLayout.LayoutParams subLParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 30));
        subLParam.setMargins(dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10));
        bottomBar.setLayoutParams(subLParam);
        bottomBar.setBackgroundColor(Color.TRANSPARENT);
        rootLayout.addView(bottomBar);
        // The label sits at the bar's left edge on a rounded, half-transparent black background;
        // onCreate fills in its text.
        if (hasCountdown()) {
            countdownText = new TextView(context);
            RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(dpToPx(context, 50),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            tvParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            countdownText.setLayoutParams(tvParam);
            countdownText.setGravity(Gravity.CENTER);
            countdownText.setTextSize(13);
            GradientDrawable tvDrawable = new GradientDrawable();
            tvDrawable.setCornerRadius(dpToPx(context, 3));
            tvDrawable.setColor(Color.parseColor("#7f000000"));
            countdownText.setBackground(tvDrawable);
            bottomBar.addView(countdownText);
        }

        // The skip button at the bar's right edge finishes the activity directly, which leads to
        // onFinish.
        if (hasSkipButton()) {
            Button skipBtn = new Button(context);
            RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(dpToPx(context, 50),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            btnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            skipBtn.setLayoutParams(btnParam);
            skipBtn.setText("跳过");
            skipBtn.setTextColor(Color.BLACK);
            skipBtn.setTextSize(13);
            skipBtn.setPadding(1, 1, 1, 1);
            GradientDrawable btnDrawable = new GradientDrawable();
            btnDrawable.setStroke(dpToPx(context, 1), Color.BLACK);
            btnDrawable.setCornerRadius(dpToPx(context, 3));
            btnDrawable.setColor(Color.TRANSPARENT);
            skipBtn.setBackground(btnDrawable);
            skipBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.finish();
                }
            });
            bottomBar.addView(skipBtn);
        }
    }

    /**
     * Both checks read only the first loaded ad and return false when the controller has none.
     */
    private boolean hasCountdown() {
        if (adController.hasAds()) {
            AdInfo adInfo = adController.loadedAds.get(0);
            if (adInfo.isShowRs()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSkipButton() {
        if (adController.hasAds()) {
            AdInfo adInfo = adController.loadedAds.get(0);
            if (adInfo.isShowSkip()) {
                return true;
            }
        }
        return false;
    }

    private int dpToPx(Context context, int dp) {

        // The cast truncates ViewUtil's result toward zero.
        return (int) ViewUtil.dipToPx(dp, context);
    }
}
