package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.chat.ui.MainActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.ChatRoomAdapter2;
import com.ixnetro.lot.adapter.OwnMessageAdapter;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testing.App;
import testing.Await;
import testing.ChatPeer;
import testing.RoomEvents;

/** Private chats of two users and the chat home's message list (MessageFragment, a DialogueListFragment). */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatActivityTest {

    @Before
    public void config() throws Exception {
        App.config();
    }

    static void write(ChatPeer peer, String to, String text) {
        peer.send("{\"event\":\"dialogue\",\"message\":{\"content\":\"" + text + "\",\"attachment\":{\"type\":0,\"receiver\":{\"openid\":\""
                + to + "\"},\"sender\":{\"openid\":\"" + peer.openid + "\"}}}}");
    }

    static RecyclerView messages(MainActivity home) {
        return laidOut(((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.fg_container)).getAdapter()).getItem(0).getView()
                .findViewById(R.id.rcv_chats));
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    /** Taps the chat with this openid in the home's message list: the screen it starts. */
    static Intent open(MainActivity home, String openid) {
        RecyclerView list = messages(home);
        list.findViewHolderForAdapterPosition(row(list, openid)).itemView.findViewById(R.id.rl_content).performClick();
        Intent[] opened = new Intent[1];
        Await.until(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null);
        return opened[0];
    }

    /** The chat shows the peer's first words, sends him "您好", and shows his "谢谢" to me. */
    static void talk(PrivateChatActivity chat, ChatPeer peer, String first, String me) throws Exception {
        RecyclerView talk = chat.findViewById(R.id.chat_list);
        Await.until(() -> JsonUtils.toJson(((ChatRoomAdapter2) talk.getAdapter()).getData()).contains(first));
        ((EditText) chat.findViewById(R.id.chat_input_text)).setText("您好");
        chat.findViewById(R.id.chat_input_send).performClick();
        assertEquals("您好", peer.next("privateDialogue").getAsJsonObject("data").getAsJsonObject("message").get("content").getAsString());
        write(peer, me, "谢谢");
        Await.until(() -> JsonUtils.toJson(((ChatRoomAdapter2) talk.getAdapter()).getData()).contains("谢谢"));
    }

    static int row(RecyclerView list, String openid) {
        List<?> rows = ((OwnMessageAdapter) list.getAdapter()).getData();
        for (int i = 0; i < rows.size(); i++) {
            if (JsonUtils.toJson(rows.get(i)).contains(openid)) return i;
        }
        return -1;
    }

    /**
     * A client writes to customer service: the service account's message list shows the chat with
     * its unread count and opens it as the service's chat with a client; the two talk; the row is
     * deleted, also on the server.
     */
    @Test
    public void customerServiceAndAClientChatPrivately() throws Exception {
        ChatPeer client = ChatPeer.login(null, "pass123");
        write(client, "u4001", "在吗");
        client.next("privateDialogue");
        App.login("service01", "service123");
        RoomEvents.connect();
        MainActivity home = App.start(MainActivity.class, null).get();
        Await.until(() -> row(messages(home), client.openid) >= 0);
        RecyclerView list = messages(home);
        int row = row(list, client.openid);
        assertEquals(client.openid.substring(1) + " (1)", ((TextView) list.findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.tv_dialogue_title)).getText().toString());
        Intent opened = open(home, client.openid);
        assertEquals(PrivateChatService2ClientActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(client.openid, UserSession.getInstance().role.getOpenid());

        PrivateChatActivity chat = App.start(PrivateChatService2ClientActivity.class, opened).get();
        assertEquals("客户 " + client.openid.substring(1), ((TextView) chat.findViewById(R.id.tv_title_main)).getText().toString());
        talk(chat, client, "在吗", "u4001");

        messages(home).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.fl_right).performClick();
        Await.until(() -> row(messages(home), client.openid) < 0);
        assertEquals(-1, JsonUtils.toJson(ApiClient.getInstance().getDialogues(0, 100).blockingFirst().data).indexOf(client.openid));
        client.close();
    }

    /**
     * A member's message list opens a room he spoke in as that room, a chat with customer service
     * as the service chat and one with another member as a private chat, titled by his name; the
     * two members talk.
     */
    @Test
    public void twoMembersChatPrivately() throws Exception {
        App.register("pass123");
        RoomEvents room = new RoomEvents().register();
        room.enter("r1002");
        room.unregister();
        String me = UserSession.getInstance().chatAccount.openid;
        ChatRoomManager.getInstance().getClient().send("{\"event\":\"dialogue\",\"roomId\":\"r1002\",\"message\":{\"content\":\"大家好\","
                + "\"attachment\":{\"type\":1,\"sender\":{\"openid\":\"" + me + "\"}}}}");
        ChatPeer service = ChatPeer.login("service01", "service123");
        ChatPeer friend = ChatPeer.login(null, "pass123");
        for (ChatPeer peer : new ChatPeer[] {service, friend}) {
            write(peer, me, "晚上好");
            peer.next("privateDialogue");
        }
        MainActivity home = App.start(MainActivity.class, null).get();
        Await.until(() -> row(messages(home), service.openid) >= 0 && row(messages(home), friend.openid) >= 0 && row(messages(home), "r1002") >= 0);
        Intent opened = open(home, "r1002");
        assertEquals(MoreGroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("r1002", ((ServerInitMessage) opened.getSerializableExtra("ServerInitMessage")).getRoomId());
        assertEquals(PrivateChatActivity.class.getName(), open(home, service.openid).getComponent().getClassName());
        assertEquals(3, UserSession.getInstance().role.getType());
        opened = open(home, friend.openid);
        assertEquals(PrivateChatActivity.class.getName(), opened.getComponent().getClassName());
        PrivateChatActivity chat = App.start(PrivateChatActivity.class, opened).get();
        assertEquals(friend.openid.substring(1), ((TextView) chat.findViewById(R.id.tv_title_main)).getText().toString());
        talk(chat, friend, "晚上好", me);
        service.close();
        friend.close();
    }

    /** Without a chat account the list stops spinning; with more than a page of chats the next page comes as the list reaches its end. */
    @Test
    public void messageListStopsWithoutAnAccountAndLoadsMore() throws Exception {
        UserProvider.getInstance().clearUser();
        MainActivity visitor = App.start(MainActivity.class, null).get();
        SwipeRefreshLayout spinner = ((FragmentPagerAdapter) ((ViewPager) visitor.findViewById(R.id.fg_container)).getAdapter()).getItem(0)
                .getView().findViewById(R.id.swf_root_chathistory);
        Await.until(() -> !spinner.isRefreshing());

        App.register("pass123");
        RoomEvents.connect();
        String me = UserSession.getInstance().chatAccount.openid;
        for (int i = 0; i < 21; i++) {
            ChatPeer peer = ChatPeer.login(null, "pass123");
            write(peer, me, "你好" + i);
            peer.next("privateDialogue");
            peer.close();
        }
        MainActivity home = App.start(MainActivity.class, null).get();
        Await.until(() -> ((OwnMessageAdapter) messages(home).getAdapter()).getData().size() == 21);
        assertFalse(spinner.isRefreshing());
    }
}
