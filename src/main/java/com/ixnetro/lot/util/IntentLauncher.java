package com.ixnetro.lot.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Starts a screen for its result and hands the result to a callback, through a fragment with no
 * view that it adds to the activity for the time of the call.
 */
public class IntentLauncher {

    public interface Callback {
        void onResult(int resultCode, Intent data);
    }

    private static final int REQUEST = 0x4C;
    private final FragmentActivity activity;

    public IntentLauncher(Activity activity) {
        this.activity = (FragmentActivity) activity;
    }

    public void startForResult(Intent intent, Callback callback) {
        ResultFragment fragment = new ResultFragment();
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "IntentLauncher").commitNow();
        fragment.startActivityForResult(intent, REQUEST);
    }

    /** startForResult under the room screen's name. */
    public void launch(Intent intent, Callback callback) {
        startForResult(intent, callback);
    }

    public static class ResultFragment extends Fragment {
        Callback callback;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (callback != null) {
                callback.onResult(resultCode, data);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
