package com.example.chatinput.more;

import android.app.Activity;

import com.example.chatinput.listener.InputListener;

/** An action of the input's more panel: its title and icon, and what a tap on it does. */
public abstract class MoreItem {

    public String title;
    public final int icon;
    protected final Activity activity;

    protected MoreItem(Activity activity, String title, int icon) {
        this.activity = activity;
        this.title = title;
        this.icon = icon;
    }

    public abstract void onClick(InputListener listener);
}
