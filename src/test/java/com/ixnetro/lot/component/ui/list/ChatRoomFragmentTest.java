package com.ixnetro.lot.component.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import com.ixnetro.lot.adapter.ChatRoomAdapter2;
import com.ixnetro.lot.component.ui.activity.MoreGroupActivity;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.event.NetworkStateEvent;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import testing.App;
import testing.Await;
import testing.ChatPeer;
import testing.RoomEvents;

/** The room list of the chat home, and a room (MoreGroupActivity with ChatRoomFragment) with two users in it. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomFragmentTest {

    private final RoomEvents events = new RoomEvents();

    @Before
    public void config() throws Exception {
        App.config();
        events.register();
    }

    @After
    public void unregister() {
        events.unregister();
    }

    static void say(ChatPeer peer, String room, String text, String receiver) {
        peer.send("{\"event\":\"dialogue\",\"roomId\":\"" + room + "\",\"message\":{\"content\":\"" + text + "\",\"attachment\":{\"type\":"
                + (receiver == null ? "1" : "0,\"receiver\":{\"openid\":\"" + receiver + "\"}") + ",\"sender\":{\"openid\":\"" + peer.openid + "\"}}}}");
    }

    public static ChatRoomFragment room(Intent intent) {
        // A class's first EventBus registration is slow on this host: the room's answer to the
        // screen's entry would come before the screen listens.
        ChatRoomFragment first = new ChatRoomFragment();
        EventBus.getDefault().register(first);
        EventBus.getDefault().unregister(first);
        MoreGroupActivity activity = App.start(MoreGroupActivity.class, intent).get();
        ChatRoomFragment chat = (ChatRoomFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        Await.until(() -> !((SwipeRefreshLayout) chat.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        return chat;
    }

    public static Intent roomIntent(String roomJson) {
        return new Intent(RuntimeEnvironment.getApplication(), MoreGroupActivity.class)
                .putExtra("ServerInitMessage", JsonUtils.fromJson(roomJson, ServerInitMessage.class));
    }

    public static ChatRoomAdapter2 messages(ChatRoomFragment chat) {
        return (ChatRoomAdapter2) ((RecyclerView) chat.getView().findViewById(R.id.chat_list)).getAdapter();
    }

    public static boolean shows(ChatRoomFragment chat, String text) {
        return JsonUtils.toJson(messages(chat).getData()).contains(text);
    }

    static String tip(ChatRoomFragment chat) {
        TextView tip = chat.getView().findViewById(R.id.tvTips);
        return tip == null ? "" : tip.getText().toString();
    }

    static void send(ChatRoomFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.chat_input_text)).setText(text);
        chat.getView().findViewById(R.id.chat_input_send).performClick();
    }

    static int moreItem(ChatRoomFragment chat, String title) {
        GridView panel = chat.getView().findViewById(R.id.chat_input_panel);
        for (int i = 0; i < panel.getAdapter().getCount(); i++) {
            if (((MoreItem) panel.getAdapter().getItem(i)).title.equals(title)) return i;
        }
        return -1;
    }

    /**
     * The home's room list opens a room: its first page, the older page on a pull, the user's join
     * told to the other, talk both ways, a mention of the user with its badge and list, the other
     * leaving with the count; connection tips.
     */
    @Test
    public void roomListOpensARoomWhereTwoUsersTalk() throws Exception {
        ChatPeer other = ChatPeer.login(null, "pass123");
        other.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        other.next("initRoom");
        say(other, "r1002", "早上好", null);
        for (int i = 0; i < 20; i++) {
            say(other, "r1002", "刷屏" + i, null);
        }
        while (!other.next("dialogue").toString().contains("刷屏19")) {
            // the server has kept them all once the last comes back
        }
        App.login("demo", "demo123");
        RoomEvents.connect();
        MainActivity home = App.start(MainActivity.class, null).get();
        home.selectTab(1);
        View page = ((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.fg_container)).getAdapter()).getItem(1).getView();
        RecyclerView rooms = page.findViewById(R.id.rcv_groups);
        Await.until(() -> rooms.getAdapter().getItemCount() == 3 && ((ViewPager) page.findViewById(R.id.vp_planner)).getAdapter().getCount() == 1);
        rooms.measure(0, 0);
        rooms.layout(0, 0, 1000, 2000);
        rooms.findViewHolderForAdapterPosition(1).itemView.performClick();
        ChatRoomFragment chat = room(shadowOf(home).getNextStartedActivity());
        Await.until(() -> shows(chat, "刷屏19"));
        assertTrue(!shows(chat, "早上好"));
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(chat.getView().findViewById(R.id.swipe_refresh_layout), "mListener").onRefresh();
        Await.until(() -> shows(chat, "早上好"));
        assertEquals(UserSession.getInstance().chatAccount.openid, other.next("joinRoomNotify").getAsJsonObject("data").get("openid").getAsString());

        send(chat, "大家好");
        assertEquals("大家好", other.next("dialogue").getAsJsonObject("data").getAsJsonObject("message").get("content").getAsString());
        say(other, "r1002", "@彩友小明 你好", "u1001");
        Await.until(() -> shows(chat, "@彩友小明 你好"));
        assertEquals("1", ((TextView) chat.getView().findViewById(R.id.tv_mention_count)).getText().toString());
        chat.getView().findViewById(R.id.fl_mention_notify).performClick();
        assertEquals(View.GONE, chat.getView().findViewById(R.id.fl_mention_notify).getVisibility());
        Await.until(() -> chat.getFragmentManager().findFragmentByTag("MentionListDialog") != null);

        String online = ((TextView) chat.getView().findViewById(R.id.tv_online_count)).getText().toString();
        other.close();
        Await.until(() -> tip(chat).endsWith("离开了房间"));
        assertEquals(Integer.parseInt(online) - 1, Integer.parseInt(((TextView) chat.getView().findViewById(R.id.tv_online_count)).getText().toString()));
        EventBus.getDefault().post(new NetworkStateEvent(0));
        assertEquals("正在初始化连接", tip(chat));
    }

    /**
     * Before his first message a user without a nickname is asked for one; a voice recording and a
     * picture go up and into the room, the picture opening full screen; the more panel's 清屏 clears
     * the list.
     */
    @Test
    public void nicknameVoicePictureAndClearScreen() throws Exception {
        App.register("pass123");
        events.enter("r1001");
        ChatRoomFragment chat = room(roomIntent("{\"roomId\":\"r1001\",\"name\":\"彩票大厅\",\"type\":1,\"flag\":\"\"}"));
        String nickname = UserSession.getInstance().chatAccount.nickname;
        UserSession.getInstance().chatAccount.nickname = "";
        send(chat, "没有昵称");
        Await.until(() -> chat.getChildFragmentManager().findFragmentByTag("ChatNicknameDialog") != null);
        UserSession.getInstance().chatAccount.nickname = nickname;

        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.amr");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write("#!AMR-WB\n".getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.onSendEmoji(3, voice.getPath());
        chat.onSendObject(picture.getPath());
        Await.until(() -> messages(chat).getData().stream().filter(m -> m.getMessage().getAttachment().getSender() != null
                && nickname.equals(m.getMessage().getAttachment().getSender().getNickname())).map(m -> m.getMessage().getAttachment().getType())
                .distinct().count() == 2);
        RecyclerView list = chat.getView().findViewById(R.id.chat_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        int image = 0;
        for (ServerMessageInfoBean m : messages(chat).getData()) {
            if (m.getMessage().getAttachment().getType() == 2) break;
            image++;
        }
        list.findViewHolderForAdapterPosition(image).itemView.findViewById(R.id.iv_chat_image).performClick();
        Intent full = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertTrue(full.getStringExtra("imageUrl").startsWith("http://api.example/upload/file/"));

        chat.getView().findViewById(R.id.chat_input_more).performClick();
        ((GridView) chat.getView().findViewById(R.id.chat_input_panel)).performItemClick(null, moreItem(chat, "清屏"), 0);
        assertEquals(0, messages(chat).getData().size());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    static android.app.Dialog sheet(ChatRoomFragment chat, int position) {
        RecyclerView list = chat.getView().findViewById(R.id.chat_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_chat_transfer).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The room admin's more panel has his items; the action sheet of a shared order shows the
     * sharer's profile, shares to a friend (the share list) or to another room, and deletes it.
     */
    @Test
    public void messageSheetSharesShowsTheProfileAndDeletes() throws Exception {
        App.login("planner01", "plan123");
        events.enter("r1001");
        UserSession.getInstance().enterRoom("r1002");
        ChatRoomFragment chat = room(roomIntent("{\"roomId\":\"r1002\",\"name\":\"重庆时时彩交流群\",\"type\":3,\"flag\":\"FrequentLottery\"}"));
        for (String item : new String[] {"专员红包", "切换身份", "删除消息", "解散房间", "房间禁言", "禁言列表", "黑名单"}) {
            assertTrue(item, moreItem(chat, item) >= 0);
        }
        ApiClient.getInstance().shareOrder("r1002", UserSession.getInstance().chatAccount.openid, "880002", 1, 4).blockingFirst();
        Await.until(() -> shows(chat, "880002"));
        int row = messages(chat).getData().size() - 1;

        sheet(chat, row).findViewById(R.id.tv_chat_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_profile_follow) != null);
        sheet(chat, row).findViewById(R.id.ll_sharefriend).performClick();
        assertEquals("share_list", shadowOf(chat.getActivity()).getNextStartedActivity().getStringExtra("flag"));
        sheet(chat, row).findViewById(R.id.ll_shareroom).performClick();
        Await.until(() -> chat.getFragmentManager().findFragmentByTag("ShareOrderDialog") != null
                && chat.getFragmentManager().findFragmentByTag("ShareOrderDialog").getView() != null);
        RecyclerView rooms = chat.getFragmentManager().findFragmentByTag("ShareOrderDialog").getView().findViewById(R.id.rcv_chat_list);
        rooms.measure(0, 0);
        rooms.layout(0, 0, 800, 800);
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
        Await.until(() -> "分享成功！".equals(Await.toast()));
        assertEquals("r1001", events.last("shareOrder").roomId);

        sheet(chat, row).findViewById(R.id.ll_deletemsg).performClick();
        Await.until(() -> !shows(chat, "880002"));
    }
}
