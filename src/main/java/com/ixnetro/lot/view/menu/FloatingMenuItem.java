package com.ixnetro.lot.view.menu;

/** An item of a floating menu: its title and icon, and what a tap on it does. */
public abstract class FloatingMenuItem {

    public final String title;
    public final int iconRes;

    public FloatingMenuItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public abstract void onClick();
}
