/*
 * Tests the chat home's room list and the room screen, MoreGroupActivity holding a
 * ChatRoomFragment, with a ChatPeer as the second user. A test logs in through App, connects or
 * enters through RoomEvents, then opens a room with room, either from roomIntent or from an intent
 * the home started. Static helpers read the chat list's adapter data as JSON, find more-panel
 * items by title, lay views out so rows exist, and wait on dialogs; some are public for other
 * tests. resetSettings restores two StubServer settings after every test.
 */
package com.ixnetro.lot.component.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.example.chatinput.more.MoreItem;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.chat.ui.MainActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.action.OperationMoreItem;
import com.ixnetro.lot.adapter.ChatRoomAdapter2;
import com.ixnetro.lot.component.ui.activity.ChatMultiListActivity;
import com.ixnetro.lot.component.ui.activity.ChooseMentionActivity;
import com.ixnetro.lot.component.ui.activity.FullImageActivity;
import com.ixnetro.lot.component.ui.activity.MoreGroupActivity;
import com.ixnetro.lot.component.ui.activity.PrivateChatActivity;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.event.NetworkStateEvent;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import testing.App;
import testing.Await;
import testing.ChatPeer;
import stub.StubServer;
import testing.RoomEvents;

/** The room list of the chat home, and a room (MoreGroupActivity with ChatRoomFragment) with two users in it. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomFragmentTest {

    @Rule
    public final RoomEvents events = new RoomEvents();
    /**
     * Room r1002 as JSON; roomIntent turns it into the ServerInitMessage extra for tests that open
     * r1002 directly.
     */
    static final String R1002 = "{\"roomId\":\"r1002\",\"name\":\"重庆时时彩交流群\",\"type\":3,\"flag\":\"FrequentLottery\"}";

    @After
    public void resetSettings() throws Exception {
        StubServer.set("redPacketTtl", "86400");
        StubServer.set("baidu", "1.0.0");
    }

    /**
     * Builds a dialogue frame by hand. With no receiver the attachment type is 1; with one it is 0
     * and carries the receiver's openid. The text is spliced unescaped, so quotes in it would
     * break the JSON.
     */
    static void say(ChatPeer peer, String room, String text, String receiver) {
        peer.send("{\"event\":\"dialogue\",\"roomId\":\"" + room + "\",\"message\":{\"content\":\"" + text + "\",\"attachment\":{\"type\":"
                + (receiver == null ? "1" : "0,\"receiver\":{\"openid\":\"" + receiver + "\"}") + ",\"sender\":{\"openid\":\"" + peer.openid + "\"}}}}");
    }

    /**
     * Starts MoreGroupActivity with the intent, takes the ChatRoomFragment in fl_container, and
     * waits until the refresh spinner stops, which the tests treat as the first page being loaded.
     */
    public static ChatRoomFragment room(Intent intent) {
        MoreGroupActivity activity = App.start(MoreGroupActivity.class, intent).get();
        ChatRoomFragment chat = (ChatRoomFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        SwipeRefreshLayout spinner = chat.getView().findViewById(R.id.swipe_refresh_layout);
        // On a busy machine the room's answer to the screen's entry can come before the screen
        // listens: it enters again.
        long[] again = {System.currentTimeMillis() + 2000};
        Await.until(() -> {
            // The deadline sits in an array so the lambda can move it: while the spinner keeps
            // going, the room is entered again every two seconds.
            if (System.currentTimeMillis() > again[0]) {
                again[0] += 2000;
                UserSession.getInstance().enterRoom(chat.getRoomId());
            }
            return !spinner.isRefreshing();
        });
        return chat;
    }

    public static Intent roomIntent(String roomJson) {
        return new Intent(RuntimeEnvironment.getApplication(), MoreGroupActivity.class)
                .putExtra("ServerInitMessage", JsonUtils.fromJson(roomJson, ServerInitMessage.class));
    }

    /**
     * Casts the chat list's adapter, so it fails for any other adapter type.
     */
    public static ChatRoomAdapter2 messages(ChatRoomFragment chat) {
        return (ChatRoomAdapter2) ((RecyclerView) chat.getView().findViewById(R.id.chat_list)).getAdapter();
    }

    /**
     * Searches the JSON of every loaded message, so the text may match any field, such as an order
     * id or event name, not only content.
     */
    public static boolean shows(ChatRoomFragment chat, String text) {
        return JsonUtils.toJson(messages(chat).getData()).contains(text);
    }

    /**
     * Returns an empty string when the layout has no tips view.
     */
    static String tip(ChatRoomFragment chat) {
        TextView tip = chat.getView().findViewById(R.id.tvTips);
        return tip == null ? "" : tip.getText().toString();
    }

    static void send(ChatRoomFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.chat_input_text)).setText(text);
        chat.getView().findViewById(R.id.chat_input_send).performClick();
    }

    /**
     * Linear search of the more panel by title; -1 when absent, which the tests use to prove an
     * item is hidden.
     */
    static int moreItem(ChatRoomFragment chat, String title) {
        GridView panel = chat.getView().findViewById(R.id.chat_input_panel);
        for (int i = 0; i < panel.getAdapter().getCount(); i++) {
            if (((MoreItem) panel.getAdapter().getItem(i)).title.equals(title)) return i;
        }
        return -1;
    }

    /**
     * Clicks with a null view and id 0; the title must be present, since an absent one gives
     * position -1.
     */
    static void more(ChatRoomFragment chat, String title) {
        ((GridView) chat.getView().findViewById(R.id.chat_input_panel)).performItemClick(null, moreItem(chat, title), 0);
    }

    /**
     * A zero measure, then layout at 1000 by 20000, so a RecyclerView binds holders for rows far
     * down and a ViewPager has children to click.
     */
    static <T extends View> T laidOut(T view) {
        view.measure(0, 0);
        view.layout(0, 0, 1000, 20000);
        return view;
    }

    /**
     * The position must fall within the laid-out height, or findViewHolderForAdapterPosition
     * returns null and this throws.
     */
    static View row(ChatRoomFragment chat, int position) {
        return laidOut((RecyclerView) chat.getView().findViewById(R.id.chat_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first message that holds the text. */
    static int index(ChatRoomFragment chat, String text) {
        List<ServerMessageInfoBean> data = messages(chat).getData();
        for (int i = 0; i < data.size(); i++) {
            if (JsonUtils.toJson(data.get(i)).contains(text)) return i;
        }
        return -1;
    }

    /** The chat home's rooms tab. */
    static View roomsTab(MainActivity home) {
        // The page view is read from the pager adapter's item 1 after that tab is selected.
        home.selectTab(1);
        return ((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.fg_container)).getAdapter()).getItem(1).getView();
    }

    /** Waits till the latest dialog shows this message. */
    static void alert(String message) {
        // Requires a showing dialog that has the standard message view, then compares its text
        // exactly.
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    /**
     * Casts to the support AlertDialog, so it fails for a platform alert.
     */
    static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The home's planners page both ways, the first opens a private chat with him, its room list
     * a room: its notice, closed, its
     * first page, the older page on a pull, the user's join
     * told to the other, talk both ways, a mention of the user with its badge and list, the other
     * leaving with the count; connection tips.
     */
    @Test
    public void roomListOpensARoomWhereTwoUsersTalk() throws Exception {
        // The peer enters first and posts 21 messages. The app is expected to show 刷屏19 at first
        // but not the earlier 早上好 until a pull loads the older page.
        ChatPeer other = ChatPeer.login(null, "pass123");
        other.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        other.next("initRoom");
        say(other, "r1002", "早上好", null);
        for (int i = 0; i < 20; i++) {
            say(other, "r1002", "刷屏" + i, null);
        }
        // Reads dialogue frames until the peer's own last one comes back, so all 21 are on the
        // server before the app logs in.
        while (!other.next("dialogue").toString().contains("刷屏19")) {
            // the server has kept them all once the last comes back
        }
        App.login("demo", "demo123");
        RoomEvents.connect();
        MainActivity home = App.start(MainActivity.class, null).get();
        View page = roomsTab(home);
        RecyclerView rooms = page.findViewById(R.id.rcv_groups);
        ViewPager planners = page.findViewById(R.id.vp_planner);
        // Waits for three rooms and two planner pages before any click.
        Await.until(() -> rooms.getAdapter().getItemCount() == 3 && planners.getAdapter().getCount() == 2);
        View before = page.findViewById(R.id.imv_chat_room_before);
        View next = page.findViewById(R.id.imv_chat_room_next);
        // On the first page the back arrow is invisible; after next the pager is on page 1 and the
        // arrows swap.
        assertEquals(View.INVISIBLE, before.getVisibility());
        next.performClick();
        assertEquals(1, planners.getCurrentItem());
        assertEquals(View.VISIBLE + " " + View.INVISIBLE, before.getVisibility() + " " + next.getVisibility());
        before.performClick();
        assertEquals(0, planners.getCurrentItem());
        // The first planner page opens a private chat and sets the session's role to that planner.
        laidOut(planners).getChildAt(0).performClick();
        assertEquals(PrivateChatActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("u2001", UserSession.getInstance().role.getOpenid());
        // Row 1 of the room list opens the room whose notice and close button are checked next.
        laidOut(rooms).findViewHolderForAdapterPosition(1).itemView.performClick();
        ChatRoomFragment chat = room(shadowOf(home).getNextStartedActivity());
        assertEquals("每期开奖后十分钟内禁止刷屏", ((TextView) chat.getActivity().findViewById(R.id.mv_notice)).getText().toString());
        chat.getActivity().findViewById(R.id.imv_chat_close).performClick();
        assertEquals(View.GONE, chat.getActivity().findViewById(R.id.ll_system_notice).getVisibility());
        Await.until(() -> shows(chat, "刷屏19"));
        assertTrue(!shows(chat, "早上好"));
        // The listener is read from the SwipeRefreshLayout's private field mListener and called
        // directly to stand for a pull.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(chat.getView().findViewById(R.id.swipe_refresh_layout), "mListener").onRefresh();
        Await.until(() -> shows(chat, "早上好"));
        // The peer's joinRoomNotify for the app user carries the user's openid.
        assertEquals(UserSession.getInstance().chatAccount.openid, other.next("joinRoomNotify").getAsJsonObject("data").get("openid").getAsString());

        send(chat, "大家好");
        assertEquals("大家好", other.next("dialogue").getAsJsonObject("data").getAsJsonObject("message").get("content").getAsString());
        // The mention goes to receiver u1001. The badge then reads 1, and tapping it hides the
        // badge and opens MentionListDialog.
        say(other, "r1002", "@彩友小明 你好", "u1001");
        Await.until(() -> shows(chat, "@彩友小明 你好"));
        assertEquals("1", ((TextView) chat.getView().findViewById(R.id.tv_mention_count)).getText().toString());
        chat.getView().findViewById(R.id.fl_mention_notify).performClick();
        assertEquals(View.GONE, chat.getView().findViewById(R.id.fl_mention_notify).getVisibility());
        Await.until(() -> chat.getFragmentManager().findFragmentByTag("MentionListDialog") != null);

        // The online count is read before the peer leaves and must drop by exactly one.
        String online = ((TextView) chat.getView().findViewById(R.id.tv_online_count)).getText().toString();
        other.close();
        Await.until(() -> tip(chat).endsWith("离开了房间"));
        assertEquals(Integer.parseInt(online) - 1, Integer.parseInt(((TextView) chat.getView().findViewById(R.id.tv_online_count)).getText().toString()));
        // A network state of 0 should put up the initialising tip at once, with no wait.
        EventBus.getDefault().post(new NetworkStateEvent(0));
        assertEquals("正在初始化连接", tip(chat));
    }

    /**
     * Before his first message a user without a nickname is asked for one; a voice recording and a
     * picture go up and into the room, the picture opening full screen; the more panel's 清屏 clears
     * the list, its 关注列表 and 好友列表 open those lists.
     */
    @Test
    public void nicknameVoicePictureAndClearScreen() throws Exception {
        App.register("pass123");
        events.enter("r1001");
        // Opens r1001 with an empty flag. The session nickname is blanked so that sending must ask
        // for one, then restored.
        ChatRoomFragment chat = room(roomIntent("{\"roomId\":\"r1001\",\"name\":\"彩票大厅\",\"type\":1,\"flag\":\"\"}"));
        String nickname = UserSession.getInstance().chatAccount.nickname;
        UserSession.getInstance().chatAccount.nickname = "";
        send(chat, "没有昵称");
        Await.until(() -> chat.getChildFragmentManager().findFragmentByTag("ChatNicknameDialog") != null);
        UserSession.getInstance().chatAccount.nickname = nickname;

        // Writes a tiny voice file holding only an AMR header line, and an 8 by 8 PNG, into the
        // app cache.
        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.amr");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write("#!AMR-WB\n".getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // onSendEmoji receives a size of 3 and the voice path; onSendObject receives the picture
        // path.
        chat.onSendEmoji(3, voice.getPath());
        chat.onSendObject(picture.getPath());
        // Waits until the user's own messages hold two distinct attachment types, the voice and
        // the picture.
        Await.until(() -> messages(chat).getData().stream().filter(m -> m.getMessage().getAttachment().getSender() != null
                && nickname.equals(m.getMessage().getAttachment().getSender().getNickname())).map(m -> m.getMessage().getAttachment().getType())
                .distinct().count() == 2);
        // Index of the first type-2 message, taken as the picture's row.
        int image = 0;
        for (ServerMessageInfoBean m : messages(chat).getData()) {
            if (m.getMessage().getAttachment().getType() == 2) break;
            image++;
        }
        row(chat, image).findViewById(R.id.iv_chat_image).performClick();
        Intent full = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertTrue(full.getStringExtra("imageUrl").startsWith("http://api.example/upload/file/"));
        // The full-screen activity gets the image URL from the intent. Back must finish it, and
        // the loop idles the looper 50 ms at a time until it does.
        FullImageActivity fullImage = App.start(FullImageActivity.class, full).get();
        fullImage.onBackPressed();
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return fullImage.isFinishing();
        });

        chat.getView().findViewById(R.id.chat_input_more).performClick();
        more(chat, "清屏");
        assertEquals(0, messages(chat).getData().size());
        // Each pair is a more-panel title and the flag the started ChatMultiListActivity should
        // carry; the assertion joins class name and flag into one string.
        for (String[] list : new String[][] {{"关注列表", "follow_list"}, {"好友列表", "friend_list"}}) {
            more(chat, list[0]);
            Intent opened = shadowOf(chat.getActivity()).getNextStartedActivity();
            assertEquals(ChatMultiListActivity.class.getName() + list[1], opened.getComponent().getClassName() + opened.getStringExtra("flag"));
        }
        // No dialog may be left showing after these items.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Opens a message's action sheet by tapping its transfer view and returns the newest dialog,
     * which callers take as the sheet.
     */
    static android.app.Dialog sheet(ChatRoomFragment chat, int position) {
        row(chat, position).findViewById(R.id.tv_chat_transfer).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The room admin's more panel has his items, his 专员红包 goes out; the action sheet of a shared order shows the
     * sharer's profile, shares to a friend (the share list) or to another room, and deletes it; he
     * mutes the room and opens it again, and the room says so.
     */
    @Test
    public void messageSheetSharesShowsTheProfileAndDeletes() throws Exception {
        App.login("planner01", "plan123");
        events.enter("r1001");
        // Enters r1002 directly after the rule's r1001 entry; the screen then opens r1002.
        UserSession.getInstance().enterRoom("r1002");
        ChatRoomFragment chat = room(roomIntent(R1002));
        // The admin's more panel must hold each of these seven items.
        for (String item : new String[] {"专员红包", "切换身份", "删除消息", "解散房间", "房间禁言", "禁言列表", "黑名单"}) {
            assertTrue(item, moreItem(chat, item) >= 0);
        }
        // Sends the special packet as 1 in 2; the recorded event's data must contain u2001.
        packet(chat, "专员红包", "1", "2");
        assertTrue(((String) events.last("speciallyRedPacket").data).contains("u2001"));
        Await.until(() -> shows(chat, "speciallyRedPacket") && "红包已发出".equals(Await.toast()));
        // The order is shared through the API, not the UI; its row is the last loaded, and that
        // index is reused for every sheet.
        ApiClient.getInstance().shareOrder("r1002", UserSession.getInstance().chatAccount.openid, "880002", 1, 4).blockingFirst();
        Await.until(() -> shows(chat, "880002"));
        int row = messages(chat).getData().size() - 1;

        sheet(chat, row).findViewById(R.id.tv_chat_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_profile_follow) != null);
        sheet(chat, row).findViewById(R.id.ll_sharefriend).performClick();
        Intent share = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertEquals("share_list", share.getStringExtra("flag"));
        // A fresh peer is made a friend so the share list holds him; the list's last row is taken
        // as that friend.
        ChatPeer friend = ChatPeer.login(null, "pass123");
        ApiClient.getInstance().relate("friend", friend.openid).blockingFirst();
        RecyclerView friends = App.start(ChatMultiListActivity.class, share).get().findViewById(R.id.rcv_multi_list);
        Await.until(() -> friends.getAdapter().getItemCount() > 0);
        laidOut(friends).findViewHolderForAdapterPosition(friends.getAdapter().getItemCount() - 1).itemView.performClick();
        String got = friend.next("privateDialogue").getAsJsonObject("data").getAsJsonObject("message").getAsJsonObject("attachment").toString();
        assertTrue(got, got.contains("\"type\":4") && got.contains("880002") && got.contains("u2001"));
        Await.until(() -> "已分享给好友".equals(Await.toast()));
        friend.close();
        sheet(chat, row).findViewById(R.id.ll_shareroom).performClick();
        Await.until(() -> chat.getFragmentManager().findFragmentByTag("ShareOrderDialog") != null
                && chat.getFragmentManager().findFragmentByTag("ShareOrderDialog").getView() != null);
        RecyclerView rooms = chat.getFragmentManager().findFragmentByTag("ShareOrderDialog").getView().findViewById(R.id.rcv_chat_list);
        laidOut(rooms).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Two shareOrder events are expected, the API share and this one, and the latest must
        // target r1001.
        Await.until(() -> "分享成功！".equals(Await.toast())
                && events.list.stream().filter(e -> e.type.equals("shareOrder")).count() == 2);
        assertEquals("r1001", events.last("shareOrder").roomId);

        // Deleting through the sheet must remove every message containing 880002.
        sheet(chat, row).findViewById(R.id.ll_deletemsg).performClick();
        Await.until(() -> !shows(chat, "880002"));
        // an order that came without a sender opens as an anonymous one's
        EventBus.getDefault().post(new RoomEvent("shareOrder", "r1002", "{\"event\":\"shareOrder\",\"messageId\":1,\"timestamp\":1,\"message\":{\"type\":4,\"order\":{\"orderId\":880002,\"subId\":1,\"type\":4}}}"));
        row(chat, messages(chat).getData().size() - 1).findViewById(R.id.tv_chat_order).performClick();
        Await.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_order_title) != null);
        assertEquals("佚名的注单", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_order_title)).getText().toString());
        // The mute item renames itself to 解除禁言, so the second click uses the new title.
        more(chat, "房间禁言");
        more(chat, "解除禁言");
        Await.until(() -> shows(chat, "管理员开启了全员禁言") && shows(chat, "管理员解除了全员禁言"));
    }

    /** A recreated room (after a rotation) keeps its one chat. */
    @Test
    public void aRecreatedRoomKeepsOneChat() throws Exception {
        App.login("demo", "demo123");
        events.enter("r1002");
        // recreate rebuilds the activity as a rotation would; exactly one ChatRoomFragment must be
        // in its fragment manager afterwards.
        ActivityController<MoreGroupActivity> room = App.start(MoreGroupActivity.class, roomIntent(R1002));
        room.recreate();
        assertEquals(1, room.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ChatRoomFragment).count());
    }

    /** Sends the more panel's red packet of this title. */
    static void packet(ChatRoomFragment chat, String title, String amount, String count) {
        // Opens the send dialog by title, checks the dialog shows the same title, fills amount and
        // count, and taps send without waiting.
        FragmentManager fm = chat.getFragmentManager();
        more(chat, title);
        Await.until(() -> fm.findFragmentByTag("SendRedPacketDialog") != null && fm.findFragmentByTag("SendRedPacketDialog").getView() != null);
        View dialog = fm.findFragmentByTag("SendRedPacketDialog").getView();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.tv_packet_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_packet_amount)).setText(amount);
        ((EditText) dialog.findViewById(R.id.et_packet_count)).setText(count);
        dialog.findViewById(R.id.btn_packet_send).performClick();
    }

    /** Sends a red packet from the more panel; its id, as the other user hears of it. */
    static String sendPacket(ChatRoomFragment chat, ChatPeer other, String amount, String count) throws Exception {
        FragmentManager fm = chat.getFragmentManager();
        packet(chat, "普通红包", amount, count);
        // Reads the rid from the peer's commonRedPacket frame and appends a quote. The wait ends
        // once the row shows and the send dialog is gone.
        String rid = other.next("commonRedPacket").getAsJsonObject("data").getAsJsonObject("message").getAsJsonObject("redPacket").get("rid").getAsString() + "\"";
        Await.until(() -> index(chat, rid) >= 0 && fm.findFragmentByTag("SendRedPacketDialog") == null);
        return rid;
    }

    /** Taps the red packet, grabbing it when offered: what the result shows, ★ first for the first-grab layout. */
    static String tapPacket(ChatRoomFragment chat, String rid) {
        FragmentManager fm = chat.getFragmentManager();
        App.tap(row(chat, index(chat, rid)).findViewById(R.id.tv_chat_packet));
        // A grab dialog means the packet can still be taken; a result dialog straight away means
        // it is settled, so only the first case taps grab.
        Await.until(() -> fm.findFragmentByTag("RedPacketGrabDialog") != null || fm.findFragmentByTag("RedPacketDialog") != null);
        if (fm.findFragmentByTag("RedPacketGrabDialog") != null) {
            Await.until(() -> fm.findFragmentByTag("RedPacketGrabDialog").getView() != null);
            App.tap(fm.findFragmentByTag("RedPacketGrabDialog").getView().findViewById(R.id.imv_rep_grap));
        }
        Await.until(() -> fm.findFragmentByTag("RedPacketDialog") != null && fm.findFragmentByTag("RedPacketDialog").getView() != null);
        DialogFragment result = (DialogFragment) fm.findFragmentByTag("RedPacketDialog");
        View view = result.getView();
        // ★ is prefixed when rl_rep_fwin is visible.
        String shown = (view.findViewById(R.id.rl_rep_fwin).getVisibility() == View.VISIBLE ? "★" : "")
                + ((TextView) view.findViewById(R.id.tv_repacket_show)).getText() + " " + ((TextView) view.findViewById(R.id.tv_repacket_bonus)).getText();
        result.dismiss();
        Await.until(() -> fm.findFragmentByTag("RedPacketDialog") == null);
        return shown;
    }

    /**
     * Red packets of one user reach the other in the room: the other takes one, the room shows his
     * claim and the sender finds it finished; the sender grabs another; an expired one is not shown
     * as won; the grabbed one shows as received. A kicked member is told, his tap refused till he
     * is let back; muted, he may not speak till released, the room shows both. A member has no admin items and his admin frames are refused; back leaves.
     */
    @Test
    public void redPacketsSentGrabbedAndClaimedInTheRoom() throws Exception {
        ChatPeer other = ChatPeer.login(null, "pass123");
        other.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        other.next("initRoom");
        App.login("redpk01", "redpk123");
        events.enter("r1002");
        ChatRoomFragment chat = room(roomIntent(R1002));
        // The peer takes the single 0.02 share over HTTP first, with the appended quote stripped
        // for the form, so the sender finds it gone.
        String taken = sendPacket(chat, other, "0.02", "1");
        ChatPeer.post("redpacket/grab.do", other.session, "roomId=r1002&rid=" + taken.replace("\"", "") + "&openid=" + other.openid);
        Await.until(() -> shows(chat, "领取了红包达人的"));
        assertEquals("您与红包擦肩而过 -2.00￥", tapPacket(chat, taken));
        String mine = sendPacket(chat, other, "0.02", "2");
        // 0.02 in two shares gives the sender 0.01, with the first-grab layout.
        assertEquals("★已自动添加到您的账户 0.01￥", tapPacket(chat, mine));
        StubServer.set("redPacketTtl", "0");
        // With a lifetime of 0 the new packet is expired at once and shows 0.00.
        assertEquals("该红包已超过24小时\n如已领取，则自动添加到账户 0.00￥", tapPacket(chat, sendPacket(chat, other, "0.01", "1")));

        ChatPeer admin = ChatPeer.login("planner01", "plan123");
        // One format for all four admin frames, each aimed at u1004.
        String bar = "{\"event\":\"%s\",\"roomId\":\"r1002\",\"data\":{\"openid\":\"u1004\"}}";
        admin.send(String.format(bar, "removeFromRoom"));
        alert("您已被管理员踢出该房间，点击离开该房间!!");
        App.tap(row(chat, index(chat, mine)).findViewById(R.id.tv_chat_packet));
        assertEquals("您已被管理员踢出该房间!", Await.toast());
        // Counts initRoom events before the release so the wait can see a new entry after
        // readmission.
        long entries = events.list.stream().filter(e -> e.type.equals("initRoom")).count();
        admin.send(String.format(bar, "releaseFromRoom"));
        Await.until(() -> events.list.stream().filter(e -> e.type.equals("initRoom")).count() > entries);
        assertEquals("已自动添加到您的账户 0.01￥", tapPacket(chat, mine));
        admin.send(String.format(bar, "memberShutup"));
        Await.until(() -> shows(chat, "红包达人 已被管理员禁言"));
        send(chat, "我要说话");
        assertEquals("您已被禁言!", Await.toast());
        admin.send(String.format(bar, "memberReleaseShutup"));
        Await.until(() -> shows(chat, "红包达人 已被管理员解除禁言"));

        // A member has no disband item, and an OperationMoreItem built by hand must be refused
        // with the permission tip.
        assertTrue(moreItem(chat, "解散房间") < 0);
        new OperationMoreItem(chat.getActivity(), chat, "房间禁言", 0).onClick(chat);
        Await.until(() -> tip(chat).equals("您没有该操作的权限"));
        // Back leaves the room, and the peer hears leaveRoomNotify for u1004.
        chat.getActivity().onBackPressed();
        assertEquals("u1004", other.next("leaveRoomNotify").getAsJsonObject("data").getAsJsonObject("message").get("openid").getAsString());
        other.close();
        admin.close();
    }

    /**
     * With the switch on, the room admin opens his members' group from the home (rooms of type 3
     * and above): 删除消息 clears his message for all;
     * 解散房间 disbands the room, which says so and closes, and the home's list drops it.
     */
    @Test
    public void adminClearsAndDisbandsAGroupFromTheHome() throws Exception {
        // Switches a server setting on and reconfigures the app before logging in; resetSettings
        // switches it back.
        StubServer.set("baidu", "2.0.0");
        App.config();
        App.login("planner01", "plan123");
        RoomEvents.connect();
        MainActivity home = App.start(MainActivity.class, null).get();
        RecyclerView rooms = roomsTab(home).findViewById(R.id.rcv_groups);
        Await.until(() -> rooms.getAdapter().getItemCount() == 3);
        // Row 2 of the three rooms is the group; 删除消息 and 解散房间 each ask for confirmation first.
        laidOut(rooms).findViewHolderForAdapterPosition(2).itemView.performClick();
        ChatRoomFragment chat = room(shadowOf(home).getNextStartedActivity());
        send(chat, "待清空");
        Await.until(() -> shows(chat, "待清空"));
        more(chat, "删除消息");
        confirm();
        Await.until(() -> messages(chat).getData().isEmpty());
        assertEquals("管理员清空了历史消息", Await.toast());
        more(chat, "解散房间");
        confirm();
        alert("该房间已被管理员解散，点击离开该房间!");
        // Confirming the disband alert too finishes the activity, and the home list drops to two
        // rooms.
        confirm();
        Await.until(() -> chat.getActivity().isFinishing());
        Await.until(() -> rooms.getAdapter().getItemCount() == 2);
    }

    /**
     * Staff speak as a planner after 切换身份; a tap on a member's @ mentions him alone, and the
     * message goes to him; the @ button's chooser puts its choice in the input.
     */
    @Test
    public void staffSwitchesIdentityAndMentionsAMember() throws Exception {
        ChatPeer other = ChatPeer.login(null, "pass123");
        other.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        other.next("initRoom");
        App.login("service01", "service123");
        events.enter("r1002");
        ChatRoomFragment chat = room(roomIntent(R1002));
        // Picks item 1 of the identity list, which the test expects to be the planner identity.
        more(chat, "切换身份");
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        say(other, "r1002", "求带", null);
        Await.until(() -> shows(chat, "求带"));
        // Tapping @ on the peer's message fills a mention. The sent message is read back from the
        // peer's frames, skipping dialogue that does not start with @.
        row(chat, index(chat, "求带")).findViewById(R.id.tv_chat_at).performClick();
        chat.getView().findViewById(R.id.chat_input_send).performClick();
        com.google.gson.JsonObject message;
        do {
            message = other.next("dialogue").getAsJsonObject("data").getAsJsonObject("message");
        } while (!message.get("content").getAsString().startsWith("@"));
        assertEquals("计划员老王", message.getAsJsonObject("attachment").getAsJsonObject("sender").get("nickname").getAsString());
        assertEquals(other.openid, message.getAsJsonObject("attachment").getAsJsonObject("receiver").get("openid").getAsString());
        chat.getView().findViewById(R.id.chat_input_at).performClick();
        // The @ button starts ChooseMentionActivity for a result with the room id and mention type
        // 2; a RESULT_OK carrying is_at_all puts the all-mention text in the input.
        Intent choose = shadowOf(chat.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(ChooseMentionActivity.class.getName() + " r1002 2", choose.getComponent().getClassName() + " "
                + choose.getStringExtra("room_id") + " " + choose.getIntExtra("mention_type", 0));
        shadowOf(chat.getActivity()).receiveResult(choose, android.app.Activity.RESULT_OK, new Intent().putExtra("is_at_all", true));
        assertEquals("@所有人 ", ((EditText) chat.getView().findViewById(R.id.chat_input_text)).getText().toString());
        other.close();
        Await.until(() -> tip(chat).endsWith("离开了房间"));
    }
}
