package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;
import com.flyco.tablayout.widget.MsgView;

/**
 * Stand-in for FlycoTabLayout's SlidingTabLayout (com.flyco.tablayout, not served here), with the
 * members the app calls: one tab per page of a ViewPager, titled by the pager's page titles, the
 * selected one in the accent colour; a tap selects the page; each tab has a red dot (MsgView)
 * shown by showDot and hidden by hideMsg, placed by setMsgMargin (dp from the title's top right).
 */
public class SlidingTabLayout extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private OnTabSelectListener listener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        removeAllViews();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int index = i;
            FrameLayout tab = new FrameLayout(getContext());
            TextView title = new TextView(getContext());
            title.setText(viewPager.getAdapter().getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, dp(10), 0, dp(10));
            tab.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            MsgView dot = new MsgView(getContext());
            dot.setVisibility(GONE);
            tab.addView(dot, new FrameLayout.LayoutParams(dp(6), dp(6), Gravity.TOP | Gravity.END));
            tab.setOnClickListener(v -> {
                if (viewPager.getCurrentItem() == index) {
                    if (listener != null) listener.onTabReselect(index);
                } else {
                    viewPager.setCurrentItem(index);
                }
            });
            addView(tab, new LayoutParams(0, -2, 1));
        }
        updateTabs(viewPager.getCurrentItem());
    }

    public void setCurrentTab(int index) {
        if (viewPager != null) viewPager.setCurrentItem(index);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public int getTabCount() {
        return getChildCount();
    }

    public MsgView getMsgView(int position) {
        // A position past the last tab gives null here, so showDot and hideMsg do nothing, while
        // the library clamps such a position to the last tab.
        return position < getChildCount() ? (MsgView) ((FrameLayout) getChildAt(position)).getChildAt(1) : null;
    }

    public void showDot(int position) {
        MsgView dot = getMsgView(position);
        if (dot != null) dot.setVisibility(VISIBLE);
    }

    public void hideMsg(int position) {
        MsgView dot = getMsgView(position);
        if (dot != null) dot.setVisibility(GONE);
    }

    /** The dot's offset from the tab's top right corner, in dp. */
    public void setMsgMargin(int position, float leftPadding, float bottomPadding) {
        MsgView dot = getMsgView(position);
        if (dot != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dot.getLayoutParams();
            // Here leftPadding becomes a margin from the tab's right edge, moving the dot left,
            // and bottomPadding a margin from its top, moving it down; the library instead places
            // the dot from the title text's right edge, leftPadding moving it right and
            // bottomPadding raising it.
            params.rightMargin = dp(leftPadding);
            params.topMargin = dp(bottomPadding);
            dot.setLayoutParams(params);
        }
    }

    private void updateTabs(int selected) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) ((FrameLayout) getChildAt(i)).getChildAt(0)).setTextColor(i == selected ? Color.parseColor("#E53935") : Color.DKGRAY);
        }
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onPageSelected(int position) {
        updateTabs(position);
        if (listener != null) listener.onTabSelect(position);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
