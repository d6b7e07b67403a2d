package com.ixnetro.lot.component.ui.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The exit step: started as the last screen closes, it finishes at once, so that nothing of the
 * closed screens stays referenced by the task.
 */
public class FixLeakActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
