package com.ixnetro.lot.manager;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnetro.base.http.HeaderInterceptor;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.utils.ConfigManager;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.event.NetworkStateEvent;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.event.RoomResetEvent;
import com.ixnetro.lot.event.SocketEvent;
import com.ixnetro.lot.helper.ChatMessageFactory;
import com.ixnetro.lot.model.NoticeModel;
import com.ixnetro.lot.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The chat connection: a WebSocket to the config's socket address, opened with the passport
 * session's cookie (none: a visitor). Each frame {"event", "roomId", "data"} is posted as a
 * RoomEvent; the first, "init", brings accessToken (the path segment of the room, planner and
 * news calls) and the user's own chat account. The connection's states are posted as
 * NetworkStateEvents.
 * Rooms: each frame is also posted as a SocketEvent; before it is posted, the
 * session keeps what it says of the user and his rooms (identity, follows, the room entered, his
 * rights and mute state there, the notice). A RoomEvent's data is what the room screens read: a
 * JSONObject for systemNotify, joinRoomNotallowedNotify, memberShutup and memberReleaseShutup,
 * the page as List<ServerMessageInfoBean> for getChatRecordsSuc, the history's JSON array for
 * initRoom, else the JSON text (a plain string as it is). A connection lost while the rooms are
 * on is made again after 3 s; its "init" then resets the room the user was in.
 */
public final class ChatRoomManager {

    private static final ChatRoomManager INSTANCE = new ChatRoomManager();

    public volatile String accessToken;

    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor()).build();
    private WebSocket socket;
    /** The room the socket is in (from "init", the default room, then each room entered). */
    public volatile String roomId;
    private final Client sender = new Client();
    private boolean reconnecting;
    private volatile RoomState roomState = RoomState.CLOSED;

    public enum RoomState {
        CLOSED, CONNECTING, OPEN;

        public boolean isOpen() {
            return this == OPEN;
        }
    }

    private ChatRoomManager() {
    }

    public static ChatRoomManager getInstance() {
        return INSTANCE;
    }

    public RoomState getRoomState() {
        return roomState;
    }

    /** Opens the connection unless one is open or opening. */
    public synchronized void connect() {
        if (socket != null) {
            return;
        }
        roomState = RoomState.CONNECTING;
        EventBus.getDefault().post(new NetworkStateEvent(1));
        Request request = new Request.Builder().url(ConfigManager.getInstance().getBaseUrl().getSocketUrl()).build();
        socket = client.newWebSocket(request, new Listener());
    }

    public synchronized void release() {
        if (socket != null) {
            socket.close(1000, null);
            socket = null;
        }
        accessToken = null;
        roomId = null;
        reconnecting = false;
        roomState = RoomState.CLOSED;
    }

    /** Connects anew (another user, or none), when the chat rooms are switched on. */
    public void refresh() {
        release();
        UserSession.getInstance().clear();
        if (PrefUtils.getBoolean("key_show_chat_room", false)) {
            connect();
        }
    }

    public void onLoginSuccess() {
        refresh();
    }

    private synchronized boolean isCurrent(WebSocket webSocket) {
        return webSocket == socket;
    }

    private synchronized void closed(WebSocket webSocket) {
        if (webSocket == socket) {
            socket = null;
            accessToken = null;
            roomState = RoomState.CLOSED;
            EventBus.getDefault().post(new NetworkStateEvent(-1));
            if (PrefUtils.getBoolean("key_show_chat_room", false)) {
                reconnecting = true;
                EventBus.getDefault().post(new NetworkStateEvent(3));
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (reconnecting) {
                        connect();
                    }
                }, 3000);
            }
        }
    }

    /** The socket to send frames on. */
    public Client getClient() {
        return sender;
    }

    /** Sends on the open socket; false when there is none. */
    public final class Client {
        public boolean send(String text) {
            WebSocket current;
            synchronized (ChatRoomManager.this) {
                current = socket;
            }
            return current != null && current.send(text);
        }
    }

    /** Keeps in the session what the frame says, and gives the data the screens read. */
    private Object read(String event, JsonElement data) throws JSONException {
        UserSession session = UserSession.getInstance();
        JsonObject object = data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
        switch (event) {
            case "init":
                accessToken = object.get("token").getAsString();
                session.chatAccount = JsonUtils.fromJson(String.valueOf(object.get("account")), ChatAccountModel.class);
                session.currentRole = session.chatAccount == null ? null : new Role(session.chatAccount);
                session.follows.clear();
                for (JsonElement openid : object.getAsJsonArray("follows")) {
                    session.follows.add(openid.getAsString());
                }
                session.defaultRoomId = object.get("defaultRoomId").getAsString();
                roomId = session.defaultRoomId;
                roomState = RoomState.OPEN;
                EventBus.getDefault().post(new NetworkStateEvent(2));
                if (reconnecting && session.roomId != null) {
                    EventBus.getDefault().post(new RoomResetEvent(session.roomId));
                }
                reconnecting = false;
                return null;
            case "initRoom":
                ServerInitMessage room = JsonUtils.fromJson(object.get("room").toString(), ServerInitMessage.class);
                session.roomMap.put(room.getRoomId(), room);
                session.authorityBits = object.get("authority").getAsInt();
                session.isMuted = object.get("muted").getAsBoolean();
                session.pushSwitch = room.isPushSwitch();
                session.notice = JsonUtils.fromJson(String.valueOf(object.get("notice")), NoticeModel.class);
                return object.get("history").toString();
            case "chatroomNoticeNotify":
                session.notice = JsonUtils.fromJson(data.toString(), NoticeModel.class);
                break;
            case "memberShutup":
            case "memberReleaseShutup":
                if (session.chatAccount != null && session.chatAccount.openid.equals(object.get("openid").getAsString())) {
                    session.isMuted = "memberShutup".equals(event);
                }
                return new JSONObject(data.toString());
            case "systemNotify":
            case "joinRoomNotallowedNotify":
                return new JSONObject(data.toString());
            case "getChatRecordsSuc":
                List<ServerMessageInfoBean> page = new ArrayList<>();
                for (JsonElement record : data.getAsJsonArray()) {
                    page.add(ChatMessageFactory.createMessage(new JSONObject(record.toString())));
                }
                return page;
            default:
                break;
        }
        return data == null || data.isJsonNull() ? null : data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    /** A room muted or opened again: its state, and for members below staff whether they may speak. */
    private void roomMuted(String roomId, boolean muted) {
        UserSession session = UserSession.getInstance();
        ServerInitMessage room = session.roomMap.get(roomId);
        if (room != null) {
            room.setEnableChat(!muted);
        }
        if (roomId.equals(session.roomId) && (session.chatAccount == null || session.chatAccount.type <= 0)) {
            session.isMuted = muted;
        }
    }

    private final class Listener extends WebSocketListener {

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (!isCurrent(webSocket)) {
                return;
            }
            JsonObject frame = new JsonParser().parse(text).getAsJsonObject();
            String event = frame.get("event").getAsString();
            JsonElement room = frame.get("roomId");
            String frameRoom = room == null || room.isJsonNull() ? null : room.getAsString();
            Object data;
            try {
                data = read(event, frame.get("data"));
            } catch (JSONException | RuntimeException e) {
                return;
            }
            if (event.equals("roomShutup") || event.equals("roomReleaseShutup")) {
                roomMuted(frameRoom, event.equals("roomShutup"));
            }
            EventBus.getDefault().post(new RoomEvent(event, frameRoom, data));
            EventBus.getDefault().post(new SocketEvent(event, frameRoom, data));
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            closed(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(webSocket);
        }
    }
}
