/*
 * setMenuItems replaces all children with 40 dp icons, one per item, each calling its item's
 * onClick when tapped. onLayout then sets aside FrameLayout's placement and puts the icons on a
 * quarter arc centred at the point one icon size in from the bottom right.
 */
package com.ixnetro.lot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixnetro.lot.view.menu.FloatingMenuItem;

import java.util.List;

/** Menu items as icons on a quarter circle around this view's bottom right corner; a tap runs the item. */
public class CircleMenuLayout extends FrameLayout {

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuItems(List<FloatingMenuItem> items) {
        removeAllViews();
        for (FloatingMenuItem item : items) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item.icon);
            icon.setContentDescription(item.title);
            icon.setOnClickListener(v -> item.onClick());
            // 40 dp in pixels, used as both width and height.
            addView(icon, new LayoutParams((int) (40 * getResources().getDisplayMetrics().density), (int) (40 * getResources().getDisplayMetrics().density)));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < count; i++) {
            int size = getChildAt(i).getMeasuredWidth();
            // The shorter side minus one icon keeps the whole arc inside the view.
            double radius = Math.min(width, height) - size;
            // The angles are spread evenly from 0 to π/2: three icons sit at 0, π/4 and π/2, and a
            // single icon at π/4.
            double angle = count == 1 ? Math.PI / 4 : Math.PI / 2 * i / (count - 1);
            // At angle 0 an icon sits on the bottom edge, radius to the left of the centre. At π/2
            // it sits against the right edge, radius above it.
            int x = (int) (width - size - radius * Math.cos(angle));
            int y = (int) (height - size - radius * Math.sin(angle));
            getChildAt(i).layout(x, y, x + size, y + size);
        }
    }
}
