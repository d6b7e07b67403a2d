/*
 * Robolectric tests of private chats and of the chat home's message list, run against the stub
 * server with ChatPeer sessions as the other users. Peers send dialogue events as hand-built JSON
 * strings, and the test reads the events they receive back. Rows are found by serializing each
 * adapter item to JSON and searching it for an openid or a text. Lists are laid out by hand so
 * their view holders exist. Before a row or a tagged dialog fragment is tapped, the test waits for
 * it to appear. chatWith sets UserSession's role before starting PrivateChatActivity, because the
 * chat takes its partner from that role.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.chat.ui.MainActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.ChatRoomAdapter2;
import com.ixnetro.lot.adapter.OwnMessageAdapter;
import com.ixnetro.lot.component.ui.dialog.OrderDetailDialog;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * The JSON is joined from strings with no escaping, so text and openids must not contain
     * quotes or backslashes. The sender is always the peer's own openid.
     */
    static void write(ChatPeer peer, String to, String text) {
        peer.send("{\"event\":\"dialogue\",\"message\":{\"content\":\"" + text + "\",\"attachment\":{\"type\":0,\"receiver\":{\"openid\":\""
                + to + "\"},\"sender\":{\"openid\":\"" + peer.openid + "\"}}}}");
    }

    /**
     * Goes from the home's ViewPager adapter item 0 to the chats list inside its view, and lays
     * the list out so holders can be looked up by position.
     */
    static RecyclerView messages(MainActivity home) {
        return laidOut(((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.fg_container)).getAdapter()).getItem(0).getView()
                .findViewById(R.id.rcv_chats));
    }

    static RecyclerView laidOut(RecyclerView list) {
        // Measure spec 0 is UNSPECIFIED. The fixed 1000 by 20000 layout gives room for many rows
        // to bind, because findViewHolderForAdapterPosition returns null for a row that is not
        // laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    /** Taps the chat with this openid in the home's message list: the screen it starts. */
    static Intent open(MainActivity home, String openid) {
        RecyclerView list = messages(home);
        // The openid must already be in the list. If row returns -1, the holder lookup yields null
        // and the click throws.
        list.findViewHolderForAdapterPosition(row(list, openid)).itemView.findViewById(R.id.rl_content).performClick();
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because a lambda can
        // only capture effectively final locals.
        Await.until(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null);
        return opened[0];
    }

    /** The chat shows the peer's first words, sends him "您好", and shows his "谢谢" to me. */
    static void talk(PrivateChatActivity chat, ChatPeer peer, String first, String me) throws Exception {
        RecyclerView talk = chat.findViewById(R.id.chat_list);
        // A message counts as shown when the adapter data, serialized to JSON, contains the text
        // anywhere.
        Await.until(() -> JsonUtils.toJson(((ChatRoomAdapter2) talk.getAdapter()).getData()).contains(first));
        ((EditText) chat.findViewById(R.id.chat_input_text)).setText("您好");
        chat.findViewById(R.id.chat_input_send).performClick();
        // The peer's next privateDialogue event must carry the sent words at data.message.content.
        assertEquals("您好", peer.next("privateDialogue").getAsJsonObject("data").getAsJsonObject("message").get("content").getAsString());
        // The peer then answers to me, and the chat must show that answer.
        write(peer, me, "谢谢");
        Await.until(() -> JsonUtils.toJson(((ChatRoomAdapter2) talk.getAdapter()).getData()).contains("谢谢"));
    }

    static int row(RecyclerView list, String openid) {
        // Accepts any BaseQuickAdapter and returns the first index whose item JSON contains the
        // string, or -1. Because the match is on the whole JSON, the string may sit in any field
        // of the item.
        List<?> rows = ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
        for (int i = 0; i < rows.size(); i++) {
            if (JsonUtils.toJson(rows.get(i)).contains(openid)) return i;
        }
        return -1;
    }

    /** The row of the chat's message holding this text, once it has come. */
    static View card(PrivateChatActivity chat, String text) {
        RecyclerView talk = chat.findViewById(R.id.chat_list);
        // The row index is looked up twice: once while waiting for it, and again after the layout,
        // for the holder.
        Await.until(() -> row(talk, text) >= 0);
        return laidOut(talk).findViewHolderForAdapterPosition(row(talk, text)).itemView;
    }

    /** The private chat of the logged-in user, connected, with this partner. */
    static PrivateChatActivity chatWith(String openid) {
        RoomEvents.connect();
        // RoomEvents.connect runs before the screen starts. The role is built from JSON with the
        // openid also used as the nickname.
        UserSession.getInstance().role = JsonUtils.fromJson("{\"openid\":\"" + openid + "\",\"nickname\":\"" + openid + "\"}", Role.class);
        return App.start(PrivateChatActivity.class, null).get();
    }

    static View dialog(PrivateChatActivity chat, String tag) {
        FragmentManager fm = chat.getSupportFragmentManager();
        // Both must be true, because a fragment can be found by its tag before its view has been
        // created.
        Await.until(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return fm.findFragmentByTag(tag).getView();
    }

    /** A red packet's result: its words and amount. */
    static String result(PrivateChatActivity chat) {
        View view = dialog(chat, "RedPacketDialog");
        // Joins the message text and the amount text with one space, the form the red packet
        // assertions compare against.
        return ((TextView) view.findViewById(R.id.tv_repacket_show)).getText() + " " + ((TextView) view.findViewById(R.id.tv_repacket_bonus)).getText();
    }

    /** An order a friend shares to the user shows in their private chat as a card that opens the order. */
    @Test
    public void aSharedOrderCardOpensItsOrder() throws Exception {
        App.register("pass123");
        ChatPeer friend = ChatPeer.login("bettor02", "bet123");
        // The current issue is fetched from the API, so the bet goes to the issue that is open
        // right now.
        String issue = ApiClient.getInstance().getLottery("1").blockingFirst().data.currentIssue;
        // The friend bets through the stub's HTTP endpoint, and the first order id in the data
        // array becomes the key used to find the card.
        String order = ChatPeer.post("order/bet.do", friend.session, "{\"type\":0,\"orders\":[{\"playId\":102,\"issue\":\"" + issue
                + "\",\"numbers\":\"1,,,,2\",\"unitFee\":200}]}").getAsJsonArray("data").get(0).getAsJsonObject().get("orderId").getAsString();
        PrivateChatActivity chat = chatWith(friend.openid);
        // The order id goes into the JSON unquoted, as a number. The share is addressed to the
        // logged-in user's chat openid.
        friend.send("{\"event\":\"dialogue\",\"message\":{\"content\":\"晒单\",\"attachment\":{\"type\":4,\"order\":{\"orderId\":" + order
                + ",\"subId\":1},\"receiver\":{\"openid\":\"" + UserSession.getInstance().chatAccount.openid + "\"}}}}");
        // Tapping the card's order text must open an OrderDetailDialog, whose detail text fills in
        // later with the bet numbers.
        card(chat, order).findViewById(R.id.tv_chat_order).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof OrderDetailDialog);
        Await.until(() -> ((TextView) shown.findViewById(R.id.tv_order_detail)).getText().toString().contains("1,,,,2"));
        friend.close();
    }

    /**
     * A member sends his friend a red packet from the private chat's more panel, and both have it;
     * the friend's tap offers the grab and shows his share, its detail opened by the packet's id;
     * his next tap shows it received.
     */
    @Test
    public void aPrivateRedPacketIsSentAndGrabbedOnce() throws Exception {
        App.login("bettor01", "bet123");
        ChatPeer friend = ChatPeer.login("bettor02", "bet123");
        PrivateChatActivity chat = chatWith(friend.openid);
        // Opens the more panel; item 0 of its grid starts the send dialog.
        chat.findViewById(R.id.chat_input_more).performClick();
        ((GridView) chat.findViewById(R.id.chat_input_panel)).performItemClick(null, 0, 0);
        View send = dialog(chat, "SendRedPacketDialog");
        ((EditText) send.findViewById(R.id.et_packet_amount)).setText("0.05");
        ((EditText) send.findViewById(R.id.et_packet_count)).setText("1");
        send.findViewById(R.id.btn_packet_send).performClick();
        // The rid is read from the friend's received copy, and the sender's own chat must then
        // show a card with that same id.
        String rid = friend.next("privateDialogue").getAsJsonObject("data").getAsJsonObject("message").getAsJsonObject("attachment")
                .getAsJsonObject("redPacket").get("rid").getAsString();
        card(chat, rid);
        friend.close();
        App.endStarted();

        // Second half: the friend logs in and opens his chat with u3001, where the same card must
        // appear.
        App.login("bettor02", "bet123");
        PrivateChatActivity mine = chatWith("u3001");
        App.tap(card(mine, rid).findViewById(R.id.tv_chat_packet));
        // The first tap on the card opens the grab dialog, and tapping its image claims the share.
        App.tap(dialog(mine, "RedPacketGrabDialog").findViewById(R.id.imv_rep_grap));
        assertEquals("已自动添加到您的账户 0.05￥", result(mine));
        // The detail link must start RedPacketDetailActivity with the packet's rid as the "rid"
        // extra.
        dialog(mine, "RedPacketDialog").findViewById(R.id.tv_redpacket_detail).performClick();
        Intent detail = shadowOf(mine).getNextStartedActivity();
        assertEquals(RedPacketDetailActivity.class.getName() + " " + rid, detail.getComponent().getClassName() + " " + detail.getStringExtra("rid"));
        // Waits for the result dialog to go away before the second tap, so the next result lookup
        // cannot find the old dialog.
        Await.until(() -> mine.getSupportFragmentManager().findFragmentByTag("RedPacketDialog") == null);
        // Tapping the same card again shows the result straight away, and no grab dialog is added.
        App.tap(card(mine, rid).findViewById(R.id.tv_chat_packet));
        assertEquals("已自动添加到您的账户 0.05￥", result(mine));
        assertNull(mine.getSupportFragmentManager().findFragmentByTag("RedPacketGrabDialog"));
    }

    /**
     * A client writes to customer service: the service account's message list shows the chat with
     * its unread count and opens it as the service's chat with a client; the two talk; the row is
     * deleted, also on the server.
     */
    @Test
    public void customerServiceAndAClientChatPrivately() throws Exception {
        // The client writes to u4001 and waits for its own privateDialogue event, so the message
        // exists before the service account logs in.
        ChatPeer client = ChatPeer.login(null, "pass123");
        write(client, "u4001", "在吗");
        client.next("privateDialogue");
        App.login("service01", "service123");
        RoomEvents.connect();
        MainActivity home = App.start(MainActivity.class, null).get();
        Await.until(() -> row(messages(home), client.openid) >= 0);
        RecyclerView list = messages(home);
        int row = row(list, client.openid);
        // The title is the openid without its first character, then the unread count in
        // parentheses; an openid "u5001" would give "5001 (1)".
        assertEquals(client.openid.substring(1) + " (1)", ((TextView) list.findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.tv_dialogue_title)).getText().toString());
        Intent opened = open(home, client.openid);
        assertEquals(PrivateChatService2ClientActivity.class.getName(), opened.getComponent().getClassName());
        // Opening the row also leaves the client as the session's role, and that is the partner
        // the service chat talks to.
        assertEquals(client.openid, UserSession.getInstance().role.getOpenid());

        PrivateChatActivity chat = App.start(PrivateChatService2ClientActivity.class, opened).get();
        assertEquals("客户 " + client.openid.substring(1), ((TextView) chat.findViewById(R.id.tv_title_main)).getText().toString());
        talk(chat, client, "在吗", "u4001");

        // fl_right on the row deletes the chat. The row must leave the list, and the server's
        // first 100 dialogues must no longer mention the client.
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
        // Entering r1002 and speaking there puts the room into the member's message list beside
        // the two private chats.
        room.enter("r1002");
        room.unregister();
        String me = UserSession.getInstance().chatAccount.openid;
        // The room message goes out on the manager's own socket, so it is sent as the logged-in
        // member.
        ChatRoomManager.getInstance().getClient().send("{\"event\":\"dialogue\",\"roomId\":\"r1002\",\"message\":{\"content\":\"大家好\","
                + "\"attachment\":{\"type\":1,\"sender\":{\"openid\":\"" + me + "\"}}}}");
        ChatPeer service = ChatPeer.login("service01", "service123");
        ChatPeer friend = ChatPeer.login(null, "pass123");
        for (ChatPeer peer : new ChatPeer[] {service, friend}) {
            write(peer, me, "晚上好");
            peer.next("privateDialogue");
        }
        MainActivity home = App.start(MainActivity.class, null).get();
        // All three rows must be present before any of them is opened, because open expects its
        // row to exist.
        Await.until(() -> row(messages(home), service.openid) >= 0 && row(messages(home), friend.openid) >= 0 && row(messages(home), "r1002") >= 0);
        Intent opened = open(home, "r1002");
        assertEquals(MoreGroupActivity.class.getName(), opened.getComponent().getClassName());
        // The room row opens MoreGroupActivity carrying a ServerInitMessage for r1002.
        assertEquals("r1002", ((ServerInitMessage) opened.getSerializableExtra("ServerInitMessage")).getRoomId());
        assertEquals(PrivateChatActivity.class.getName(), open(home, service.openid).getComponent().getClassName());
        // Opening the service row leaves role type 3 in the session. The friend's row then opens a
        // plain private chat, titled with the openid minus its first character.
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
        // With the user cleared there is no chat account, and the visitor's list must still stop
        // refreshing.
        UserProvider.getInstance().clearUser();
        MainActivity visitor = App.start(MainActivity.class, null).get();
        SwipeRefreshLayout spinner = ((FragmentPagerAdapter) ((ViewPager) visitor.findViewById(R.id.fg_container)).getAdapter()).getItem(0)
                .getView().findViewById(R.id.swf_root_chathistory);
        Await.until(() -> !spinner.isRefreshing());

        App.register("pass123");
        RoomEvents.connect();
        String me = UserSession.getInstance().chatAccount.openid;
        // 21 peers each write once, one more than 20, and each closes after its event is received.
        for (int i = 0; i < 21; i++) {
            ChatPeer peer = ChatPeer.login(null, "pass123");
            write(peer, me, "你好" + i);
            peer.next("privateDialogue");
            peer.close();
        }
        MainActivity home = App.start(MainActivity.class, null).get();
        // All 21 chats must reach the adapter, and the spinner must then be off.
        Await.until(() -> ((OwnMessageAdapter) messages(home).getAdapter()).getData().size() == 21);
        assertFalse(spinner.isRefreshing());
    }
}
