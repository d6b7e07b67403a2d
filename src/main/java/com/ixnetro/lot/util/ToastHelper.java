package com.ixnetro.lot.util;

import android.content.Context;

import com.ixnetro.base.BaseApplication;
import com.ixnetro.base.utils.ToastUtils;

/** Short toasts from any thread (ToastUtils); the context given may already be gone. */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void show(Context context, String message) {
        ToastUtils.show(message);
    }

    public static void show(Context context, int resId) {
        ToastUtils.show(BaseApplication.getContext().getString(resId));
    }
}
