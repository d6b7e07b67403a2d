package com.sun.easysnackbar;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for EasySnackBar (com.sun.easysnackbar, not served here), with the members the app
 * calls: a bar of the app's own view laid over the nearest FrameLayout at or above a view, at its
 * top or bottom. A new bar replaces the one showing there. Durations: LENGTH_INDEFINITE (-2)
 * stays, LENGTH_SHORT (-1) 1.5 s, LENGTH_LONG (0) 2.75 s, a positive one that many ms.
 */
public final class EasySnackBar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final FrameLayout parent;
    private final View content;
    private final int duration;
    private final boolean top;

    private EasySnackBar(FrameLayout parent, View content, int duration, boolean top) {
        this.parent = parent;
        this.content = content;
        this.duration = duration;
        this.top = top;
    }

    /** The app's bar layout, inflated for the parent the bar will go into. */
    public static View convertToContentView(View view, int layoutId) {
        return LayoutInflater.from(view.getContext()).inflate(layoutId, parent(view), false);
    }

    public static EasySnackBar make(View view, View contentView, int duration, boolean top) {
        return new EasySnackBar(parent(view), contentView, duration, top);
    }

    public void show() {
        View old = parent.findViewWithTag(EasySnackBar.class);
        if (old != null) {
            parent.removeView(old);
        }
        content.setTag(EasySnackBar.class);
        parent.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, top ? Gravity.TOP : Gravity.BOTTOM));
        if (duration != LENGTH_INDEFINITE) {
            content.postDelayed(() -> parent.removeView(content),
                    duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
        }
    }

    private static FrameLayout parent(View view) {
        while (!(view instanceof FrameLayout) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return (FrameLayout) view;
    }
}
