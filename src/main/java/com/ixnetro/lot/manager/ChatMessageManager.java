package com.ixnetro.lot.manager;

import android.app.NotificationManager;
import android.content.Context;

import com.ixnetro.base.BaseApplication;

/** The chat messages the app shows as notifications. */
public final class ChatMessageManager {

    private static final ChatMessageManager INSTANCE = new ChatMessageManager();

    private ChatMessageManager() {
    }

    public static ChatMessageManager getInstance() {
        return INSTANCE;
    }

    /** Takes the app's message notifications away. */
    public void clear() {
        NotificationManager manager = (NotificationManager) BaseApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
