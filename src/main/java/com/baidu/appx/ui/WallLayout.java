package com.baidu.appx.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.appx.util.ResourceLoader;
import com.baidu.appx.util.ViewUtil;

/**
 * <p>
 * 广告墙页面布局：顶部为左右两个标签和关闭按钮，下面是广告列表
 * </p>
 */
public class WallLayout extends LinearLayout {
    public ImageView closeButton;
    /** 左标签，显示 feed 广告 */
    public TextView leftButton;
    /** 右标签，显示 banner 广告 */
    public TextView rightButton;
    public ListView listView;

    public WallLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(0xff3b8fd9);
        int headerHeight = (int) ViewUtil.dipToPx(44, context);
        addView(header, LayoutParams.MATCH_PARENT, headerHeight);

        leftButton = createTab(context, "精品应用");
        header.addView(leftButton, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        rightButton = createTab(context, "热门推荐");
        header.addView(rightButton, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        closeButton = new ImageView(context);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setImageBitmap(ResourceLoader.loadBitmap("appx_close", this, getResources()));
        header.addView(closeButton, headerHeight, LayoutParams.MATCH_PARENT);

        listView = new ListView(context);
        addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private TextView createTab(Context context, String title) {
        TextView tab = new TextView(context);
        tab.setText(title);
        tab.setTextSize(16);
        tab.setGravity(Gravity.CENTER);
        tab.setClickable(true);
        return tab;
    }

    /**
     * A selected tab is white with blue text; the other is blue with white text.
     */
    public void setButtonSelected(View button, boolean selected) {
        button.setSelected(selected);
        button.setBackgroundColor(selected ? Color.WHITE : 0xff3b8fd9);
        if (button instanceof TextView) {
            ((TextView) button).setTextColor(selected ? 0xff3b8fd9 : Color.WHITE);
        }
    }
}
