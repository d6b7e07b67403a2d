package com.example.chatinput.listener;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

/** Keeps the soft keyboard with the input bar: a folded bar takes the keyboard down. */
public final class InputHelper {

    private InputHelper() {
    }

    public static void setInputVisible(Fragment fragment, boolean visible) {
        if (!visible && fragment.getView() != null) {
            ((InputMethodManager) fragment.getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
        }
    }
}
