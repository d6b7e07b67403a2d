/*
 * Builds a vertical stack with a hidden column of entries above a 44 dp button. A click on the
 * button toggles the column. The button's touch listener moves the whole layout by translation
 * once the finger has travelled far enough. setMenuItems replaces the entries with one icon each,
 * and a click on an icon hides the column before running that entry's action.
 */
package com.ixnetro.lot.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixnetro.lot.R;

import java.util.List;

/**
 * A floating menu button that can be dragged about: a tap opens its entries above it, a tap on an
 * entry runs it and closes the menu.
 */
public class FloatingMenuLayout extends LinearLayout {
    private final LinearLayout items;
    private float downX;
    private float downY;
    private boolean dragged;

    public FloatingMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        items.setVisibility(GONE);
        addView(items);
        ImageView button = icon(R.drawable.menu_button_open);
        button.setOnClickListener(v -> items.setVisibility(items.getVisibility() == VISIBLE ? GONE : VISIBLE));
        // The listener returns true only after a drag has started. A still touch therefore reaches
        // the click listener, while the release of a drag is consumed and does not toggle the
        // column.
        button.setOnTouchListener(this::drag);
        addView(button);
    }

    public void setMenuItems(List<FloatingMenuItem> menuItems) {
        items.removeAllViews();
        for (FloatingMenuItem item : menuItems) {
            ImageView view = icon(item.icon);
            view.setContentDescription(item.title);
            view.setOnClickListener(v -> {
                close();
                item.onClick();
            });
            items.addView(view);
        }
    }

    public void close() {
        items.setVisibility(GONE);
    }

    private ImageView icon(int drawable) {
        ImageView view = new ImageView(getContext());
        int size = (int) (44 * getResources().getDisplayMetrics().density);
        view.setLayoutParams(new LayoutParams(size, size));
        view.setImageResource(drawable);
        return view;
    }

    /** Moves the menu with the finger; a touch that did not move stays a tap. */
    private boolean drag(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Anchoring the raw finger position minus the current translation lets each move
                // set the translation to raw position minus anchor, so the layout keeps its offset
                // from the finger.
                downX = event.getRawX() - getTranslationX();
                downY = event.getRawY() - getTranslationY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX() - downX;
                float y = event.getRawY() - downY;
                // This is the distance across plus the distance down from the current translation,
                // and once set the flag stays set for the rest of the gesture. A move of 6 px
                // across and 5 px down (11 > 10) starts a drag.
                dragged |= Math.abs(x - getTranslationX()) + Math.abs(y - getTranslationY()) > 10;
                if (dragged) {
                    setTranslationX(x);
                    setTranslationY(y);
                }
                break;
            default:
                break;
        }
        return dragged;
    }
}
