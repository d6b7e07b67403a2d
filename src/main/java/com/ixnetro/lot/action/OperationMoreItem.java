package com.ixnetro.lot.action;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.example.chatinput.listener.InputListener;
import com.example.chatinput.more.MoreItem;
import com.ixnetro.lot.util.UserSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Room administration on the room entered last: "删除消息" clears its messages for everyone,
 * "解散房间" disbands it (both after a confirmation), "房间禁言" / "解除禁言" mute the room for
 * members below staff or open it again (the item then offers the other).
 */
public class OperationMoreItem extends MoreItem {

    private final InputListener host;

    public OperationMoreItem(Activity activity, InputListener host, String title, int icon) {
        super(activity, title, icon);
        this.host = host;
    }

    @Override
    public void onClick(InputListener listener) {
        switch (title) {
            case "删除消息":
                confirm("清空本房间的全部消息？", "deleteMessage");
                break;
            case "解散房间":
                confirm("解散后所有成员都将离开该房间，确定解散？", "deleteRoom");
                break;
            default:
                boolean mute = "房间禁言".equals(title);
                send(mute ? "roomShutup" : "roomReleaseShutup");
                title = mute ? "解除禁言" : "房间禁言";
                host.resetMoreActions();
                break;
        }
    }

    private void confirm(String message, String event) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null).setPositiveButton("确定", (dialog, which) -> send(event)).show();
    }

    private void send(String event) {
        Map<String, String> data = new HashMap<>();
        data.put("roomId", UserSession.getInstance().roomId);
        if ("deleteMessage".equals(event)) {
            data.put("messageIds", "ALL");
        }
        UserSession.getInstance().sendMap(data, event);
    }
}
