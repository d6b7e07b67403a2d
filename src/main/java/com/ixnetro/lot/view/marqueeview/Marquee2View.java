/*
 * Scrolls overflowing one-line text by moving the view's scroll position. setContent resets to the
 * start and posts a runnable that advances the offset and reposts itself on each animation frame
 * while the text is wider than the view. Detaching removes the pending runnable.
 */
package com.ixnetro.lot.view.marqueeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** One line of text that scrolls from right to left when longer than the view, speed dp a frame. */
public class Marquee2View extends TextView {

    private float speed = 1f;
    private float offset;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            float textWidth = getPaint().measureText(String.valueOf(getText()));
            // As soon as the text fits, the runnable stops reposting and leaves the scroll where
            // it is.
            if (textWidth > getWidth()) {
                offset += speed * getResources().getDisplayMetrics().density;
                // Once the text has left the left edge, the offset becomes minus the view width,
                // so the text comes back in from the right: for a 300 px view and 500 px text it
                // wraps from just over 500 to -300.
                if (offset > textWidth) {
                    offset = -getWidth();
                }
                scrollTo((int) offset, 0);
                postOnAnimation(this);
            }
        }
    };

    public Marquee2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(null);
    }

    public void setTextSpeed(float speed) {
        this.speed = speed;
    }

    public void setContent(String content) {
        setText(content);
        offset = 0;
        scrollTo(0, 0);
        removeCallbacks(step);
        post(step);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }
}
