package com.ixnetro.lot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A row that swipes left to show its menu: its one child is a row of the content (as wide as this
 * view) and the menu; on release it opens when more than half the menu shows, else closes.
 */
public class EasySwipeMenuLayout extends HorizontalScrollView {

    public EasySwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ((ViewGroup) getChildAt(0)).getChildAt(0).getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            int menu = ((ViewGroup) getChildAt(0)).getChildAt(1).getWidth();
            smoothScrollTo(getScrollX() > menu / 2 ? menu : 0, 0);
        }
        return handled;
    }

    public void closeMenu() {
        smoothScrollTo(0, 0);
    }
}
