package com.ixnetro.lot.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.lot.component.ui.activity.MessageThirdActivity;
import com.ixnetro.lot.component.ui.activity.PrivateChatActivity;
import com.ixnetro.lot.entity.Attachment;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.NoticeModel;
import com.ixnetro.lot.model.NotReadModel;
import com.ixnetro.lot.model.ServiceConfig;
import com.ixnetro.lot.model.TransferMessageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat session of this device: chatAccount is the user's own chat identity, which the chat
 * socket's "init" hands out (null for a visitor or before the socket is ready). currentRole is the
 * identity the user speaks, grabs and names himself with (his own, or one he switched to); role is
 * the partner of the private chat being opened. The room state comes with each "initRoom".
 */
public final class UserSession {

    private static final UserSession INSTANCE = new UserSession();

    public volatile ChatAccountModel chatAccount;

    // ---- identities, rooms and what the room screens share ----

    /** The user's own speaking identity. */
    public volatile Role currentRole;
    /** The private-chat partner, set before a private chat opens. */
    public volatile Role role;
    /** The rooms known by id: from the room lists and each room entered. */
    public final Map<String, ServerInitMessage> roomMap = new ConcurrentHashMap<>();
    /** The room entered last; chatRoomId the room of the user's latest join notice. */
    public volatile String roomId;
    public volatile String chatRoomId;
    /** The hall's room; defaultRoomId the room the socket's "init" names. */
    public volatile String currentRoomId;
    public volatile String defaultRoomId;
    /** The user's rights in the room entered last, as bits (AuthorityUtils). */
    public volatile int authorityBits;
    public volatile boolean isMuted;
    public volatile boolean pushSwitch;
    public volatile NoticeModel notice;
    public String defaultNotice = "欢迎来到聊天室，请文明发言";
    /** The red packet being opened. */
    public volatile String packetId;
    /** The sender and the message the action sheet acts on. */
    public volatile Role selectedSender;
    public volatile TransferMessageModel transferModel;
    /** The openids the user follows. */
    public final Set<String> follows = ConcurrentHashMap.newKeySet();
    public List<ChatAccountModel> accountList;
    public List<NotReadModel> notReadList = new ArrayList<>();
    public int unreadCount;
    public Map<String, Integer> customerUnreadMap = new HashMap<>();
    public final Set<String> pendingRooms = ConcurrentHashMap.newKeySet();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    public void clear() {
        chatAccount = null;
        currentRole = null;
        role = null;
        roomMap.clear();
        roomId = null;
        chatRoomId = null;
        defaultRoomId = null;
        authorityBits = 0;
        isMuted = false;
        notice = null;
        follows.clear();
    }

    /** Tells whether this device is online in the chat. */
    public void showOnlineStatus(Context context) {
        ToastHelper.show(context, ChatRoomManager.getInstance().getRoomState().isOpen() ? "当前状态：在线" : "当前状态：离线");
    }

    /** Enters a room: the socket answers "initRoom" with its first page, or refuses. */
    public void enterRoom(String roomId) {
        if (TextUtils.isEmpty(roomId)) {
            return;
        }
        this.roomId = roomId;
        chatRoomId = roomId;
        ChatRoomManager.getInstance().roomId = roomId;
        sendFrame("enterRoom", roomId, null);
    }

    public void leaveRoom(String roomId) {
        if (!TextUtils.isEmpty(roomId)) {
            sendFrame("leaveRoom", roomId, null);
        }
    }

    /** Asks for the page of the room's messages older than messageId ("getChatRecordsSuc"). */
    public void loadHistory(BaseView view, long messageId) {
        JsonObject data = new JsonObject();
        data.addProperty("messageId", messageId);
        sendFrame("getChatRecords", roomId, data);
    }

    /** Sends the event with data (its "roomId" names the room), e.g. "deleteMessage". */
    public void sendMap(Map<String, String> data, String event) {
        sendFrame(event, data.get("roomId"), JsonUtils.toJson(data));
    }

    public void send(Map<String, String> data, String event) {
        sendMap(data, event);
    }

    private void sendFrame(String event, String roomId, Object data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        frame.addProperty("roomId", roomId);
        if (data instanceof JsonObject) {
            frame.add("data", (JsonObject) data);
        } else if (data != null) {
            frame.add("data", JsonUtils.fromJson((String) data, JsonObject.class));
        }
        ChatRoomManager.getInstance().getClient().send(frame.toString());
    }

    /** Whether the user follows this member. */
    public boolean isFollowing(String openid) {
        return follows.contains(openid);
    }

    public NoticeModel getNotice() {
        return notice;
    }

    public NoticeModel getChatRoomNotice() {
        return notice;
    }

    public ServerInitMessage getServerInitMessage(String roomId) {
        return roomId == null ? null : roomMap.get(roomId);
    }

    public void setCurrentRoomId(String roomId) {
        currentRoomId = roomId;
    }

    /** The room whose flag is this lottery class, else the default room. */
    public String getRoomIdByClass(String lotteryClassName) {
        for (ServerInitMessage room : roomMap.values()) {
            if (!TextUtils.isEmpty(lotteryClassName) && lotteryClassName.equals(room.getFlag())) {
                return room.getRoomId();
            }
        }
        return defaultRoomId;
    }

    /** The member with this openid as a conversation's last message names him. */
    public Role getRole(String openid, Attachment attachment) {
        if (attachment != null) {
            for (Role r : new Role[] {attachment.getSender(), attachment.getReceiver()}) {
                if (r != null && openid.equals(r.getOpenid())) {
                    return r;
                }
            }
        }
        ChatAccountModel account = new ChatAccountModel();
        account.openid = openid;
        return new Role(account);
    }

    public void bindRole(Role role, ChatAccountModel account) {
        role.bind(account);
    }

    // ---- customer service ----

    /** The online customer service: its page (the server config's serviceUrl) with file upload. */
    public void startService(Context context) {
        ChatRepository.getInstance().getConfig().compose(ApiSchedulers.applySchedulers()).subscribe(new ApiCallback<ServiceConfig>() {
            @Override
            protected void onSuccess(long systemTime, ServiceConfig config) {
                context.startActivity(new Intent(context, MessageThirdActivity.class).putExtra("url", config.serviceUrl));
            }

            @Override
            protected void onError(int code, String msg) {
                ToastHelper.show(context, msg);
            }
        });
    }

    public void showServiceDialog(Context context) {
        startService(context);
    }

    /** A conversation with a customer-service account (the partner in role): the private chat, its unread count gone. */
    public void openServiceChat(Context context, String chatId) {
        customerUnreadMap.remove(chatId);
        context.startActivity(new Intent(context, PrivateChatActivity.class).putExtra("chatId", chatId));
    }
}
