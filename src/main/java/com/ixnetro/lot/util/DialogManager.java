package com.ixnetro.lot.util;

import android.app.Dialog;

/** One dialog at a time: showing one dismisses the one before. */
public final class DialogManager {
    private static final DialogManager INSTANCE = new DialogManager();
    private Dialog current;

    public static DialogManager getInstance() {
        return INSTANCE;
    }

    public void show(Dialog dialog) {
        if (current != null && current != dialog && current.isShowing()) current.dismiss();
        current = dialog;
        dialog.show();
    }
}
