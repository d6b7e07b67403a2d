/*
 * Recognises a vertical pull only from where the finger went down to where it lifted, and shows
 * the header or footer at once; unlike the library, nothing follows the finger or animates while
 * dragging.
 */
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout, not served by any
 * registry), with only the members the app calls. A pull down while the content is at its top
 * starts a refresh, a pull up while it is at its bottom starts a load-more: the header or footer
 * shows and the listener is called; finishRefreshing / finishLoadmore end them.
 */
public class TwinklingRefreshLayout extends FrameLayout {
    private final int pullDistance;
    private final int touchSlop;
    private final TextView footer;
    private IHeaderView header;
    private RefreshListenerAdapter listener;
    private boolean enableRefresh = true;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        footer = new TextView(context);
        footer.setText("正在加载…");
        footer.setGravity(Gravity.CENTER);
        footer.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, pullDistance, Gravity.BOTTOM));
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void setHeaderView(IHeaderView headerView) {
        if (header != null) removeView(header.getView());
        header = headerView;
        header.getView().setVisibility(GONE);
        addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, pullDistance, Gravity.TOP));
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void finishRefreshing() {
        refreshing = false;
        if (header != null) header.getView().setVisibility(GONE);
    }

    public void finishLoadmore() {
        loading = false;
        footer.setVisibility(GONE);
    }

    /** dy > 0 pulls down (refresh), dy < 0 pulls up (load more). */
    private boolean canPull(float dy) {
        if (refreshing || loading || listener == null) return false;
        if (dy > 0) return enableRefresh && !canScroll(this, -1);
        return !canScroll(this, 1);
    }

    private static boolean canScroll(View view, int direction) {
        if (view.getVisibility() != VISIBLE) return false;
        if (view.canScrollVertically(direction)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            return false;
        }
        float dy = ev.getY() - downY;
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(dy) > touchSlop && canPull(dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                // The distance is checked once, at ACTION_UP, so a slow drag that goes back below
                // 60 dp before lifting starts nothing.
                if (Math.abs(dy) >= pullDistance && canPull(dy)) {
                    if (dy > 0) {
                        refreshing = true;
                        if (header != null) header.getView().setVisibility(VISIBLE);
                        listener.onRefresh(this);
                    } else {
                        loading = true;
                        footer.setVisibility(VISIBLE);
                        listener.onLoadMore(this);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
