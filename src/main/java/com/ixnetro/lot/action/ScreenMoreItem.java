/*
 * Acts by its current title: "清屏" sends the clean_screen marker through onSendObject, and any
 * other title flips locked, swaps the label and switches the listener's auto-scroll.
 */
package com.ixnetro.lot.action;

import android.app.Activity;

import com.example.chatinput.listener.InputListener;
import com.example.chatinput.more.MoreItem;

/** "清屏" empties the list shown; "锁屏" stops others' messages scrolling it, until "解锁". */
public class ScreenMoreItem extends MoreItem {

    private boolean locked;

    public ScreenMoreItem(Activity activity, String title, int icon) {
        super(activity, title, icon);
    }

    @Override
    public void onClick(InputListener listener) {
        if ("清屏".equals(title)) {
            listener.onSendObject("clean_screen");
            return;
        }
        // locked starts false, so the first tap locks.
        locked = !locked;
        title = locked ? "解锁" : "锁屏";
        listener.setAutoScrollDisabled(locked);
        listener.resetMoreActions();
    }
}
