/*
 * Exercises the chat dialogs against a live room: a member's profile, an admin's actions on a
 * member and on the whole room, sharing an order, and listing mentions. The RoomEvents rule
 * records what the app's session receives, while a ChatPeer is a second connection whose frames
 * the test sends and reads back with next. Each test logs in or registers through App, enters
 * r1002, and starts ChatOnlineAccountsActivity as host. Profile dialogs are built through profile,
 * so host must be set first.
 */
package com.ixnetro.lot.component.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.chatinput.listener.InputListener;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.action.ActionMoreItem;
import com.ixnetro.lot.action.OperationMoreItem;
import com.ixnetro.lot.component.ui.activity.ChatOnlineAccountsActivity;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.helper.ChatMessageFactory;
import com.ixnetro.lot.model.PersonProfileModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

import testing.App;
import testing.Await;
import testing.ChatPeer;
import testing.RoomEvents;

@RunWith(RobolectricTestRunner.class)
public class ChatDialogsTest {

    @Rule
    public final RoomEvents events = new RoomEvents();
    /**
     * Set by each test before profile is called; profile passes it to the builder twice, once as
     * the context and once more further on.
     */
    private ChatOnlineAccountsActivity host;

    private Dialog profile(Role member) {
        PersonProfileModel model = new PersonProfileModel();
        model.member = member;
        Dialog dialog = new PersonProfileDialog.Builder(host, model, false, host, null, null).build();
        dialog.show();
        return dialog;
    }

    /**
     * Builds the role from JSON instead of setting fields. openid and nickname are spliced in
     * unescaped, so they must hold no quotes or backslashes; type is always 2.
     */
    private static Role role(String openid, String nickname) {
        return JsonUtils.fromJson("{\"openid\":\"" + openid + "\",\"nickname\":\"" + nickname + "\",\"type\":2}", Role.class);
    }

    /**
     * Matches against the serialised JSON of the whole list, so the nickname in any field counts
     * as a hit.
     */
    private static boolean has(List<?> accounts, String nickname) {
        return JsonUtils.toJson(accounts).contains(nickname);
    }

    /** A member's profile: follow, make friends, open a private chat with him; no room rights, no admin buttons. */
    @Test
    public void profileFollowsBefriendsAndOpensAPrivateChat() {
        App.register("pass123");
        events.enter("r1002");
        host = App.start(ChatOnlineAccountsActivity.class, null).get();
        Role planner = role("u2001", "计划员老王");
        Dialog dialog = profile(planner);
        // A plain registered user sees no mute button on a member's profile.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_profile_mute).getVisibility());
        dialog.findViewById(R.id.btn_profile_follow).performClick();
        // The follow goes through the server. The wait ends once the session reports it, after
        // which the button should read as unfollow and the server's follow list should hold the
        // member.
        Await.until(() -> UserSession.getInstance().isFollowing("u2001"));
        assertEquals("取消关注", ((TextView) dialog.findViewById(R.id.btn_profile_follow)).getText().toString());
        assertTrue(has(ApiClient.getInstance().getRelations("follow").blockingFirst().data, "计划员老王"));
        dialog.findViewById(R.id.btn_profile_friend).performClick();
        // The friend request is awaited through its toast, not a session flag, and then checked on
        // the server's friend list.
        Await.until(() -> "已添加好友".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(has(ApiClient.getInstance().getRelations("friend").blockingFirst().data, "计划员老王"));
        dialog.findViewById(R.id.btn_profile_chat).performClick();
        // The chat button starts PrivateChatActivity and leaves the member as the session's role.
        assertEquals("com.ixnetro.lot.component.ui.activity.PrivateChatActivity", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals(planner, UserSession.getInstance().role);
    }

    /**
     * Waits for a showing support AlertDialog list, such as the mute list or black list, and
     * clicks the row at item; position and id are both passed as item.
     */
    private static void pick(int item) {
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, item, item);
    }

    /**
     * Sends a public message from the peer into r1002 and returns the data of his next
     * exceptionNotify frame. The test calls it only while he is muted and compares the refusal
     * text.
     */
    private static String say(ChatPeer peer) throws Exception {
        peer.send("{\"event\":\"dialogue\",\"roomId\":\"r1002\",\"message\":{\"content\":\"hi\",\"attachment\":{\"type\":1,\"sender\":{\"openid\":\"" + peer.openid + "\"}}}}");
        return peer.next("exceptionNotify").get("data").getAsString();
    }

    /** The room admin mutes a member and releases him from the mute list, bars and readmits him, mutes and opens the room. */
    @Test
    public void roomAdminMutesBarsAndReleases() throws Exception {
        // The member logs in under a fresh account and enters before the admin does; his nickname
        // is taken from his own joinRoomNotify.
        ChatPeer member = ChatPeer.login(null, "pass123");
        member.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        String nickname = member.next("joinRoomNotify").getAsJsonObject("data").get("nickname").getAsString();
        App.login("planner01", "plan123");
        events.enter("r1002");
        host = App.start(ChatOnlineAccountsActivity.class, null).get();
        // AtomicReference lets the anonymous listener record a call to resetMoreActions; the
        // listener's other methods do nothing.
        AtomicReference<Boolean> reset = new AtomicReference<>(false);
        InputListener listener = new InputListener() {
            public void onSendText(String text) { }
            public void onSendEmoji(long size, String filePath) { }
            public <T> void onSendObject(T object) { }
            public void resetMoreActions() { reset.set(true); }
            public void clearMessages() { }
            public void setAutoScrollDisabled(boolean disabled) { }
            public void openMention() { }
            public void onInputVisibility(boolean visible) { }
        };

        // Each step waits on the peer's own frames. The mute reaches him as memberShutup carrying
        // his openid, and his next message is refused.
        profile(role(member.openid, nickname)).findViewById(R.id.btn_profile_mute).performClick();
        assertEquals(member.openid, member.next("memberShutup").getAsJsonObject("data").get("openid").getAsString());
        assertEquals("您已被禁言", say(member));
        // Opening 禁言列表 and picking its first row releases the mute; the release frame is awaited
        // but not inspected.
        new ActionMoreItem(host, "禁言列表", 0).onClick(listener);
        pick(0);
        member.next("memberReleaseShutup");

        // Barring removes him from the room, and a new enterRoom is refused with the server's
        // message until the black list's first row readmits him and initRoom arrives.
        profile(role(member.openid, nickname)).findViewById(R.id.btn_profile_black).performClick();
        member.next("removeFromRoomNotify");
        member.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        assertEquals("您已被管理员禁止进入该房间", member.next("joinRoomNotallowedNotify").getAsJsonObject("data").getAsJsonObject("message").get("msg").getAsString());
        new ActionMoreItem(host, "黑名单", 0).onClick(listener);
        pick(0);
        member.next("releaseFromRoomNotify");
        member.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        member.next("initRoom");

        // One OperationMoreItem toggles. The first click mutes the room, resets the more actions
        // and renames the item; the second releases the room.
        OperationMoreItem mute = new OperationMoreItem(host, listener, "房间禁言", 0);
        mute.onClick(listener);
        assertEquals("管理员开启了全员禁言", member.next("roomShutup").get("data").getAsString());
        assertTrue(reset.get());
        assertEquals("解除禁言", mute.title);
        assertEquals("聊天室禁言中", say(member));
        // The session's copy of the room's init message catches up later, so its chat flag is
        // awaited.
        Await.until(() -> !UserSession.getInstance().getServerInitMessage("r1002").isEnableChat());
        mute.onClick(listener);
        member.next("roomReleaseShutup");
        member.close();
    }

    /** An order shared into the room the user picks; the mention list keeps its own copy of the mentions. */
    @Test
    public void shareOrderIntoARoomAndListMentions() throws Exception {
        App.login("demo", "demo123");
        events.enter("r1002");
        host = App.start(ChatOnlineAccountsActivity.class, null).get();
        FragmentManager fm = host.getSupportFragmentManager();
        // The host lambda receives the picked room and shares order 880001 into it itself; the
        // recorded shareOrder event is then read back from RoomEvents.
        AtomicReference<ServerInitMessage> target = new AtomicReference<>();
        ShareOrderDialog.create(7, false).setHost((room, code) -> {
            target.set(room);
            ApiClient.getInstance().shareOrder(room.getRoomId(), UserSession.getInstance().chatAccount.openid, "880001", 2, 4).blockingFirst();
        }).show(fm);
        Await.until(() -> fm.findFragmentByTag("ShareOrderDialog") != null && fm.findFragmentByTag("ShareOrderDialog").getView() != null);
        RecyclerView rooms = fm.findFragmentByTag("ShareOrderDialog").getView().findViewById(R.id.rcv_chat_list);
        // A manual measure and layout make the RecyclerView create holders; without them
        // findViewHolderForAdapterPosition returns null.
        rooms.measure(0, 0);
        rooms.layout(0, 0, 800, 800);
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("r1002", target.get().getRoomId());
        // The event data is a JSON string whose message holds the order id and the type passed to
        // shareOrder.
        JSONObject shared = new JSONObject((String) events.last("shareOrder").data).getJSONObject("message");
        assertEquals(880001, shared.getJSONObject("order").getLong("orderId"));
        assertEquals(4, shared.getInt("type"));

        // Two mention messages are built by the factory and sent through JSON once, so they come
        // back as ServerMessageInfoBean objects.
        Stack<ServerMessageInfoBean> mentions = new Stack<>();
        for (String text : new String[] {"@彩友小明 一", "@彩友小明 二"}) {
            mentions.add(ChatMessageFactory.createMessage(new JSONObject(JsonUtils.toJson(ChatMessageFactory.createTextMessage(text, role("u2001", "计划员老王"), role("u1002", "代理阿强"))))));
        }
        MentionListDialog.newInstance(mentions).show(fm);
        // The stack is emptied after show; the dialog must still list two items.
        mentions.clear();
        Await.until(() -> fm.findFragmentByTag("MentionListDialog") != null && fm.findFragmentByTag("MentionListDialog").getView() != null);
        RecyclerView list = fm.findFragmentByTag("MentionListDialog").getView().findViewById(R.id.rcv_chat_list);
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
