package com.flyco.tablayout.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/** Stand-in for FlycoTabLayout's MsgView (com.flyco.tablayout, not served here): a tab's round red dot. */
public class MsgView extends TextView {

    public MsgView(Context context) {
        super(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFFF44336);
        setBackground(dot);
    }
}
