package com.ixnetro.lot.view.menu;

import android.support.annotation.DrawableRes;

/** An entry of a floating menu: its title, its icon and what a tap does. */
public abstract class FloatingMenuItem {
    public final String title;
    @DrawableRes
    public final int icon;

    public FloatingMenuItem(String title, @DrawableRes int icon) {
        this.title = title;
        this.icon = icon;
    }

    public abstract void onClick();
}
