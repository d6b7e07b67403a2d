package com.ixnetro.base.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one click through per half second, so that a double tap does not
 * send a request twice.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long INTERVAL = 500;
    private long lastClick = -INTERVAL;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < INTERVAL) {
            return;
        }
        lastClick = now;
        onSafeClick(v);
    }

    protected abstract void onSafeClick(View v);
}
