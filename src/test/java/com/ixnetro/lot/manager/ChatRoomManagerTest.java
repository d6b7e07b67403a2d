/*
 * Puts the app's own chat (ChatRoomManager and UserSession) and two ChatPeer sockets into one
 * room. The test checks join notices and online counts, messages in both directions, a history
 * page around them, and deletion. The RoomEvents rule runs App.config() and subscribes to the
 * EventBus before the test body. Each events.last(type) call then polls the main looper until an
 * event of that type has arrived. The other users' frames are read with ChatPeer.next, which skips
 * frames of other events.
 */
package com.ixnetro.lot.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.helper.ChatMessageFactory;
import com.ixnetro.lot.util.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testing.App;
import testing.Await;
import testing.ChatPeer;
import testing.RoomEvents;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomManagerTest {

    /**
     * Collects every RoomEvent the app posts while the test runs and unsubscribes afterwards.
     */
    @Rule
    public final RoomEvents events = new RoomEvents();

    /**
     * The app's user and another (a second device) in one room: each sees the other's message
     * and his join; the older page holds the message; deleting needs the room right (16): the
     * user is refused, the planner (an admin there) deletes it for both.
     */
    @Test
    public void twoUsersInOneRoomShareMessagesHistoryAndDeletions() throws Exception {
        // register logs the app's user in; connect turns rooms on and waits until the chat
        // socket's state is open.
        App.register("pass123");
        RoomEvents.connect();
        // A null account makes the peer register a fresh user.
        ChatPeer other = ChatPeer.login(null, "pass123");
        other.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        // The peer enters before the app user does, so his own join notice gives his openid and
        // the online count without the app user.
        JsonObject otherRole = other.next("joinRoomNotify").getAsJsonObject("data");
        UserSession.getInstance().enterRoom("r1002");
        // The initRoom data must parse as a JSON array; otherwise this constructor throws and
        // fails the test.
        new JSONArray((String) events.last("initRoom").data);
        // The next join notice the peer sees is the app user's, and the count must be one higher
        // than in his own.
        JsonObject join = other.next("joinRoomNotify").getAsJsonObject("data");
        assertEquals(UserSession.getInstance().chatAccount.openid, join.get("openid").getAsString());
        assertEquals(otherRole.get("currentOnlineNumbers").getAsInt() + 1, join.get("currentOnlineNumbers").getAsInt());

        ChatRoomManager.getInstance().getClient().send(ChatMessageFactory.createTextMessage("大家好", "r1002", UserSession.getInstance().currentRole));
        JsonObject mine = other.next("dialogue").getAsJsonObject("data");
        assertEquals("大家好", mine.getAsJsonObject("message").get("content").getAsString());
        // The peer's message names his own openid as sender.
        other.send("{\"event\":\"dialogue\",\"roomId\":\"r1002\",\"message\":{\"content\":\"你好\",\"attachment\":{\"type\":1,"
                + "\"sender\":{\"openid\":\"" + otherRole.get("openid").getAsString() + "\"}}}}");
        // events.last returns the latest dialogue whatever its text, so the wait is on the peer's
        // content.
        Await.until(() -> String.valueOf(events.last("dialogue").data).contains("你好"));
        // The reply's id anchors the history request below.
        long answer = new JSONObject((String) events.last("dialogue").data).getLong("messageId");

        // Anchored on the reply, the page must end with the app's message.
        UserSession.getInstance().loadHistory(null, answer);
        List<ServerMessageInfoBean> page = (List<ServerMessageInfoBean>) events.last("getChatRecordsSuc").data;
        assertEquals(mine.get("messageId").getAsLong(), page.get(page.size() - 1).getMessageId());

        Map<String, String> delete = new HashMap<>();
        delete.put("roomId", "r1002");
        delete.put("messageIds", mine.get("messageId").getAsString());
        // The app's user sends the delete himself and gets an exceptionNotify, because he lacks
        // the room right.
        UserSession.getInstance().sendMap(delete, "deleteMessage");
        assertEquals("您没有该操作的权限", events.last("exceptionNotify").data);
        ChatPeer planner = ChatPeer.login("planner01", "plan123");
        planner.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        // The planner waits for his initRoom before deleting, so he is in the room when the delete
        // arrives.
        planner.next("initRoom");
        planner.send("{\"event\":\"deleteMessage\",\"roomId\":\"r1002\",\"data\":" + new JSONObject(delete) + "}");
        // Both the app and the first peer receive the delete, each naming the message's id.
        assertTrue(((String) events.last("deleteMessage").data).contains(mine.get("messageId").getAsString()));
        assertEquals(mine.get("messageId").getAsString(), other.next("deleteMessage").getAsJsonObject("data").getAsJsonObject("message").get("messageIds").getAsString());
        // Clearing the list makes the next events.last wait for a new history page, not the
        // earlier one.
        events.list.clear();
        UserSession.getInstance().loadHistory(null, answer);
        page = (List<ServerMessageInfoBean>) events.last("getChatRecordsSuc").data;
        // After deletion, the page may be empty; if it isn't, it must no longer end with the
        // deleted message.
        assertTrue(page.isEmpty() || page.get(page.size() - 1).getMessageId() != mine.get("messageId").getAsLong());
        // Closes both sockets with code 1000, a normal closure.
        other.close();
        planner.close();
    }
}
