/*
 * Runs the ad wall screen as an ActivityController adapter. onCreate installs a WallLayout, wires
 * its close and two side buttons, and fills its list from the controller's feed ads on the left or
 * banner ads on the right. One adapter reads whichever list currentAds points at, so switching
 * sides only swaps that reference and refreshes the list. The first time each side is shown, its
 * list goes to trackEvents; download taps forward the ad tagged on the row's button to onAdClick.
 */
package com.baidu.appx.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.baidu.appx.ad.AdInfo;
import com.baidu.appx.adloader.AdListFilter;
import com.baidu.appx.uikit.ActivityController;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.ViewUtil;

import java.util.ArrayList;

/**
 * <p>
 * 广告墙的显示逻辑
 * </p>
 * <p>
 * <li>通信接口：ActivityControllerAdapter
 * </p>
 */
public class AdWallPage extends ActivityController.ActivityControllerAdapter {
    /**
     * Left and right hold the controller's own lists; currentAds aliases one of them, or is null
     * before the first selection.
     */
    private ArrayList<AdInfo> leftAds = null;
    private ArrayList<AdInfo> rightAds = null;
    private ArrayList<AdInfo> currentAds = null;
    private AdListFilter adController = null;
    /**
     * Index 0 is the left side and 1 the right; set once that side's list has gone to trackEvents.
     */
    private boolean[] pageLoaded = new boolean[2];
    private WallLayout wallView = null;
    /**
     * 构造广告墙
     * @param controller 广告控制器
     */
    public AdWallPage(AdListFilter controller) {
        adController = controller;
    }

    /**
     * 当前页面创建时回调函数
     * @param savedInstanceState 参数信息
     * @param activity 创建的Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState, final Activity activity) {
        wallView = new WallLayout(activity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(wallView, lp);
        wallView.closeButton.setOnClickListener(new View.OnClickListener() {
            // 点击关闭广告墙
            public void onClick(View v) {
                activity.finish();
            }
        });

        wallView.leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectSide(true);
            }
        });
        wallView.rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectSide(false);
            }
        });
        // The adapter is attached before any list is chosen; getCount returns 0 while currentAds
        // is null.
        wallView.listView.setAdapter(adapter);
        wallView.listView.setDivider(new ColorDrawable(0xffeeeeee));
        wallView.listView.setDividerHeight(1);

        leftAds = adController.feedAds;
        rightAds = adController.bannerAds;
        updateSectionVisibility();

        // The left side opens when it has ads, otherwise the right side even if it is also empty;
        // for example no feed ads and 3 banner ads open the right side with 3 rows.
        boolean isLeftSelected = (leftAds != null && leftAds.size() != 0);
        selectSide(isLeftSelected);
    }

    /**
     * 销毁广告墙组件
     */
    @Override
    public void onDestroy() {
        // Clears every reference, so selectSide or the adapter would meet null fields if used
        // after destruction.
        leftAds = null;
        rightAds = null;
        currentAds = null;
        adController = null;
        pageLoaded = null;
        wallView = null;
        adapter = null;
        super.onDestroy();
    }

    // 根据广告数据是否存在，判断广告墙的左右窗是否显示
    private void updateSectionVisibility() {
        if (leftAds == null || leftAds.size() == 0) {
            wallView.leftButton.setVisibility(View.GONE);
            AppLog.log("app wall has no left list");
        } else {
            wallView.leftButton.setVisibility(View.VISIBLE);
        }
        if (rightAds == null || rightAds.size() == 0) {
            wallView.rightButton.setVisibility(View.GONE);
            AppLog.log("app wall has no right list");
        } else {
            wallView.rightButton.setVisibility(View.VISIBLE);
        }
    }

    // 设置哪个窗口是被选中的，isLeftSelected=true表示选中左窗口
    private void selectSide(boolean isLeftSelected) {
        // currentAds must change before notifyDataSetChanged, since the refreshed list reads its
        // count and rows from it.
        currentAds = isLeftSelected ? leftAds : rightAds;
        wallView.setButtonSelected(wallView.leftButton, isLeftSelected);
        wallView.setButtonSelected(wallView.rightButton, !isLeftSelected);
        adapter.notifyDataSetChanged();
        loadAds(isLeftSelected, currentAds);
    }

    // 每个窗口首次选中时把其广告列表交给广告控制器处理一次
    private void loadAds(boolean isLeftSelected, ArrayList<AdInfo> ads) {
        int index = (isLeftSelected ? 0 : 1);
        // Switching back and forth calls trackEvents once per side for the life of the page.
        if (!pageLoaded[index]) {
            adController.trackEvents(ads, 2);
            pageLoaded[index] = true;
        }
    }

    // 广告列表适配器
    private BaseAdapter adapter = new BaseAdapter() {

        public int getCount() {
            if (currentAds == null) {
                return 0;
            }
            return currentAds.size();
        }

        // Rows are not looked up through getItem or getItemId; getView reads currentAds by
        // position.
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row, 70 dp high, and its click listener are made only when the list has no
            // view to recycle.
            if (convertView == null) {
                AdItemView item = new AdItemView(parent.getContext());

                int itemHeight = (int) ViewUtil.dipToPx(70,
                        parent.getContext());
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.FILL_PARENT, itemHeight);

                item.setLayoutParams(lp);
                item.downloadButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The tag is read at click time and reset on every getView below, so a
                        // recycled row forwards the ad it currently shows.
                        AdInfo data = (AdInfo) v.getTag();
                        adController.onAdClick(data, true);
                    }
                });
                convertView = item;
            }

            AdInfo adInfo = currentAds.get(position);
            ((AdItemView) convertView).downloadButton.setTag(adInfo);
            ((AdItemView) convertView).bind(adInfo);

            return convertView;
        }
    };

}
