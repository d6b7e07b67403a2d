package com.ixnetro.lot.manager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnetro.base.http.HeaderInterceptor;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.utils.ConfigManager;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.lot.event.NetworkStateEvent;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.util.UserSession;

import org.greenrobot.eventbus.EventBus;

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
 */
public final class ChatRoomManager {

    private static final ChatRoomManager INSTANCE = new ChatRoomManager();

    public volatile String accessToken;

    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor()).build();
    private WebSocket socket;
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
            JsonElement roomId = frame.get("roomId");
            JsonElement data = frame.get("data");
            if ("init".equals(event)) {
                JsonObject init = data.getAsJsonObject();
                accessToken = init.get("token").getAsString();
                UserSession.getInstance().chatAccount = JsonUtils.fromJson(String.valueOf(init.get("account")), ChatAccountModel.class);
                roomState = RoomState.OPEN;
                EventBus.getDefault().post(new NetworkStateEvent(2));
            }
            EventBus.getDefault().post(new RoomEvent(event, roomId == null || roomId.isJsonNull() ? null : roomId.getAsString(),
                    data == null || data.isJsonNull() ? null : data.toString()));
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
