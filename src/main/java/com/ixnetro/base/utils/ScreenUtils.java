package com.ixnetro.base.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    /** The width in dp the layouts' dimensions are made for. */
    private static final float DESIGN_WIDTH_DP = 360f;

    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Scales a dimension in pixels to the screen's width: unchanged on a 360dp-wide screen (105 px
     * stays 105 on a 1080 px screen at density 3).
     */
    public static int scaleDimension(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(px * metrics.widthPixels / (DESIGN_WIDTH_DP * metrics.density));
    }

    /** px in dp on this screen. */
    public static int toDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
