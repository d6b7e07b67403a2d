package com.flyco.tablayout.utils;

import android.view.ViewGroup;

import com.flyco.tablayout.widget.MsgView;

/** Stand-in for FlycoTabLayout's UnreadMsgUtils (com.flyco.tablayout, not served here). */
public final class UnreadMsgUtils {

    private UnreadMsgUtils() {
    }

    /** Makes the dot size px wide and high. */
    public static void setSize(MsgView msgView, int size) {
        ViewGroup.LayoutParams params = msgView.getLayoutParams();
        params.width = size;
        params.height = size;
        msgView.setLayoutParams(params);
    }
}
