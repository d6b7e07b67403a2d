package com.ixnetro.base.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixnetro.base.BaseApplication;

/**
 * Toasts from any thread: the toast is posted to the main thread.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(String message) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(BaseApplication.getContext(), message, Toast.LENGTH_SHORT).show());
    }

    public static void showToast(String message) {
        show(message);
    }
}
