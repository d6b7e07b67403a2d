/*
 * A second chat client on OkHttp, separate from the app's own session. login() first takes a
 * session id from the passport and registers or logs in with it. It then opens the chat WebSocket
 * with that session as a cookie and waits for the init frame to learn the peer's openid. Incoming
 * text frames are parsed on OkHttp's reader thread into a blocking queue. next() takes frames from
 * that queue on the test thread until one of the wanted event turns up.
 */
package testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** Another user on another device: his own passport session and chat socket, frames as they come. */
public final class ChatPeer extends WebSocketListener {

    /**
     * One client serves every peer, for both the HTTP calls and the sockets.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    public final String session;
    /** His chat identity's openid (from the socket's init). */
    public String openid;
    /**
     * Written by onMessage on OkHttp's thread and read by next() on the test thread; the blocking
     * queue hands frames across.
     */
    private final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
    private final WebSocket socket;

    private ChatPeer(String session) {
        this.session = session;
        // newWebSocket returns at once and connects in the background; frames that arrive before
        // next() is called wait in the queue.
        socket = HTTP.newWebSocket(new Request.Builder().url("ws://api.example:8800/chat").header("Cookie", "sessionId=" + session).build(), this);
    }

    /** A new user, registered and connected; null name: a fresh one. */
    public static ChatPeer login(String account, String password) throws Exception {
        // The empty body does not start with '{', so post sends it form-encoded.
        String session = post("passport/distribute_sessionid.do", null, "").getAsJsonObject("data").get("sessionId").getAsString();
        JsonObject user = new JsonObject();
        // A null account means a fresh name and the register call instead of login.
        user.addProperty("username", account == null ? App.freshName() : account);
        user.addProperty("password", password);
        post(account == null ? "passport/register.do" : "passport/login.do", session, user.toString());
        ChatPeer peer = new ChatPeer(session);
        // The socket is already open from the constructor; the init frame carries the chat account
        // whose openid is kept.
        peer.openid = peer.next("init").getAsJsonObject("data").getAsJsonObject("account").get("openid").getAsString();
        return peer;
    }

    public static JsonObject post(String path, String session, String json) throws Exception {
        // The content type follows the body's first character: JSON for '{', form encoding
        // otherwise.
        Request.Builder request = new Request.Builder().url("https://api.example/" + path)
                .post(RequestBody.create(MediaType.parse(json.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded"), json));
        if (session != null) {
            request.header("Cookie", "sessionId=" + session);
        }
        // try-with-resources closes the response once its body is read.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    public void send(String frame) {
        socket.send(frame);
    }

    /** The next frame of this event (others before it are passed over). */
    public JsonObject next(String event) throws InterruptedException {
        // One 10 s budget covers the whole call, not each frame.
        long end = System.currentTimeMillis() + 10000;
        // Polls with the time left; frames of other events are taken from the queue and dropped,
        // so a later next() for them will not see them.
        for (JsonObject frame; (frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event.equals(frame.get("event").getAsString())) {
                return frame;
            }
        }
        // Reached when the deadline passes with no frame of this event.
        throw new AssertionError("no " + event + " frame");
    }

    public void close() {
        // 1000 is the normal-closure code.
        socket.close(1000, null);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        frames.add(JsonParser.parseString(text).getAsJsonObject());
    }
}
