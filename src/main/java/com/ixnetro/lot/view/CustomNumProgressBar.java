/*
 * Draws the bar's progress as a centred percentage on top of the normal horizontal bar, and
 * setMyProgress puts the same figure into the content description.
 */
package com.ixnetro.lot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal progress bar (style in the layout) with its percentage written on it. */
public class CustomNumProgressBar extends ProgressBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomNumProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal);
        // 10 sp in pixels, scaled by the user's font size setting.
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** percent: 0 to 100. */
    public void setMyProgress(int percent) {
        setMax(100);
        setProgress(percent);
        setContentDescription(percent + "%");
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting half of ascent plus descent centres the glyphs vertically; ascent is
        // negative, so with ascent -9 and descent 3 the baseline sits 3 px below the middle.
        canvas.drawText(getProgress() + "%", getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
