package com.example.chatinput.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/** Whether the soft keyboard is up: it then covers more than a quarter of the window. */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static boolean isSoftInputVisible(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        return root.getHeight() - visible.bottom > root.getHeight() / 4;
    }

    public static boolean isSoftInputShown(Activity activity) {
        return isSoftInputVisible(activity);
    }

    public static boolean isKeyboardVisible(Activity activity) {
        return isSoftInputVisible(activity);
    }
}
