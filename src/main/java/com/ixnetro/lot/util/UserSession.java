package com.ixnetro.lot.util;

import android.content.Context;

import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.lot.manager.ChatRoomManager;

/**
 * The chat session of this device: chatAccount is the user's own chat identity, which the chat
 * socket's "init" hands out (null for a visitor or before the socket is ready).
 */
public final class UserSession {

    private static final UserSession INSTANCE = new UserSession();

    public volatile ChatAccountModel chatAccount;

    private UserSession() {
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    public void clear() {
        chatAccount = null;
    }

    /** Tells whether this device is online in the chat. */
    public void showOnlineStatus(Context context) {
        ToastHelper.show(context, ChatRoomManager.getInstance().getRoomState().isOpen() ? "当前状态：在线" : "当前状态：离线");
    }
}
