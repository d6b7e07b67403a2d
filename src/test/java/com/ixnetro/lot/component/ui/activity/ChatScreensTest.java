/*
 * Robolectric tests of the chat screens: the online members list and mention picker, a notice's
 * detail and a group's push setting, and image and voice uploads. A second client, ChatPeer, joins
 * the same room so there is someone to mention. The RoomEvents rule enters rooms and records the
 * events the app sends. Upload results come back through an EventBus subscriber or an UploadClient
 * callback.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.event.UploadStatusEvent;
import com.ixnetro.lot.model.NoticeModel;
import com.ixnetro.lot.okhttp.UploadClient;
import com.ixnetro.lot.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import testing.App;
import testing.Await;
import testing.ChatPeer;
import testing.RoomEvents;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /**
     * Enters rooms for the app and records the room events it sends, read back with events.last.
     */
    @Rule
    public final RoomEvents events = new RoomEvents();

    /**
     * Lays the list out large enough for its rows to be bound, then returns the text of the row at
     * position; each row's itemView must be a TextView.
     */
    private static String row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    /** Who is online in the room; choosing whom to mention among them: one at once, or several (staff) with "确定". */
    @Test
    public void onlineMembersAndMentionChoice() throws Exception {
        // The peer logs in with a null name and joins r1002; the join notice it gets back gives
        // its own nickname for the search below.
        ChatPeer other = ChatPeer.login(null, "pass123");
        other.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        String nickname = other.next("joinRoomNotify").getAsJsonObject("data").get("nickname").getAsString();
        App.register("pass123");
        events.enter("r1002");

        ChatOnlineAccountsActivity online = App.start(ChatOnlineAccountsActivity.class, null).get();
        RecyclerView members = online.findViewById(R.id.rcv_detail_list);
        // More than one member means both the peer and this user are listed.
        Await.until(() -> members.getAdapter().getItemCount() > 1);
        assertTrue(((TextView) online.findViewById(R.id.tv_detail_text)).getText().toString().matches("在线 \\d+ 人"));

        // Mention type 1 picks a single member, type 2 several; the same intent is reused for type
        // 2 with the extra replaced.
        Intent one = new Intent(online, ChooseMentionActivity.class).putExtra("room_id", "r1002").putExtra("mention_type", 1);
        ChooseMentionActivity choose = App.start(ChooseMentionActivity.class, one).get();
        RecyclerView rows = choose.findViewById(R.id.rcv_detail_list);
        Await.until(() -> rows.getAdapter().getItemCount() > 0);
        int index = 0;
        // Walks the rows until it reaches the peer's nickname, since the member order is not
        // fixed.
        while (!row(rows, index).equals(nickname)) {
            index++;
        }
        // In single mode one tap finishes with RESULT_OK and the chosen member, so no confirm is
        // needed.
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        ShadowActivity result = shadowOf(choose);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        ArrayList<Role> chosen = result.getResultIntent().getParcelableArrayListExtra("selected_accounts");
        assertEquals(other.openid, chosen.get(0).getOpenid());

        ChooseMentionActivity several = App.start(ChooseMentionActivity.class, one.putExtra("mention_type", 2)).get();
        RecyclerView all = several.findViewById(R.id.rcv_detail_list);
        Await.until(() -> all.getAdapter().getItemCount() > 1);
        // In multi mode the first row is "所有人", everyone; tapping it marks it with "✓" and keeps
        // the screen open.
        assertEquals("所有人", row(all, 0));
        all.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("✓ 所有人", row(all, 0));
        ((android.view.ViewGroup) several.findViewById(R.id.title_bar)).getChildAt(2).performClick();
        assertTrue(shadowOf(several).getResultIntent().getBooleanExtra("is_at_all", false));
        // The peer's connection is closed at the end.
        other.close();
    }

    /** A notice in full; a members' group's push setting goes to the server and back to the room screen. */
    @Test
    public void noticeAndGroupSettings() {
        // The notice is built from JSON as a chat-room notice, so the screen shows its title and
        // content in full.
        NoticeModel notice = JsonUtils.fromJson("{\"isChatRoomNotice\":true,\"openStatus\":1,\"title\":\"群公告\",\"content\":\"每期开奖后十分钟内禁止刷屏\"}", NoticeModel.class);
        NoticeDetailActivity detail = App.start(NoticeDetailActivity.class,
                new Intent().setClassName("com.ixnetro.lot", NoticeDetailActivity.class.getName()).putExtra("NOTICE_MODEL", notice)).get();
        assertEquals("每期开奖后十分钟内禁止刷屏", ((TextView) detail.findViewById(R.id.tv_detail_text)).getText().toString());
        assertEquals("群公告", ((TextView) detail.findViewById(R.id.tv_title_main)).getText().toString());

        App.login("demo", "demo123");
        events.enter("r1003");
        ServerInitMessage group = UserSession.getInstance().getServerInitMessage("r1003");
        GroupChatSettingActivity settings = App.start(GroupChatSettingActivity.class,
                new Intent(detail, GroupChatSettingActivity.class).putExtra("GroupMessage", group)).get();
        Switch push = settings.findViewById(R.id.sw_detail_switch);
        // The switch is set to the opposite of the current value, so the test sees a real change
        // whatever the server held.
        boolean on = !group.isPushSwitch();
        push.setChecked(on);
        // The change is sent to the server first; the result becomes RESULT_OK only after that,
        // carrying the updated group back.
        Await.until(() -> shadowOf(settings).getResultCode() == Activity.RESULT_OK);
        assertEquals(on, ((ServerInitMessage) shadowOf(settings).getResultIntent().getSerializableExtra("GroupMessage")).isPushSwitch());
        // Entering the room again reloads its settings, and the session's pushSwitch must match
        // the new value.
        UserSession.getInstance().enterRoom("r1003");
        Await.until(() -> UserSession.getInstance().pushSwitch == on);
        // Sets the switch back so the group keeps its earlier setting.
        push.setChecked(!on);
    }

    /**
     * Subscribes to UploadStatusEvent and keeps the last success flag; null means no event has
     * come yet.
     */
    public static class Uploads {
        public final AtomicReference<Boolean> done = new AtomicReference<>();

        @Subscribe
        public void on(UploadStatusEvent event) {
            done.set(event.success);
        }
    }

    /** A picture goes up and into the room as the user's message; a voice file is answered with its address and length. */
    @Test
    public void imageAndVoiceUploads() throws Exception {
        App.register("pass123");
        events.enter("r1002");
        // Writes a small image file to the temporary directory for both uploads.
        File file = new File(System.getProperty("java.io.tmpdir"), "chat_test.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        Uploads uploads = new Uploads();
        // The subscriber is registered before the upload starts so the status event cannot be
        // missed, and unregistered once it arrives.
        EventBus.getDefault().register(uploads);
        UploadClient.getInstance().uploadImage(file);
        Await.until(() -> uploads.done.get() != null);
        EventBus.getDefault().unregister(uploads);
        assertTrue(uploads.done.get());
        // The uploaded picture is sent to the room as a dialogue whose attachment has type 2 and
        // an image URL on the upload server.
        JSONObject image = new JSONObject((String) events.last("dialogue").data).getJSONObject("message").getJSONObject("attachment");
        assertEquals(2, image.getInt("type"));
        assertTrue(image.getJSONObject("image").getString("bigUrl").startsWith("http://api.example/upload/file/"));

        AtomicReference<String> answer = new AtomicReference<>();
        // The same file is sent as a voice upload; the callback stores either the server's answer
        // or the error's text.
        UploadClient.getInstance().uploadFile("https://api.example/upload/voice", "3_1.amr", file, "audio/amr-wb", new UploadClient.UploadCallback() {
            @Override
            public void onFailure(okhttp3.Request request, java.io.IOException e) {
                answer.set(String.valueOf(e));
            }

            @Override
            public void onResponse(okhttp3.Request request, String response) {
                answer.set(response);
            }
        });
        // The answer is read right after the call, so the callback must have run before uploadFile
        // returned.
        JSONObject voice = new JSONObject(answer.get()).getJSONObject("data");
        assertEquals(3, voice.getInt("duration"));
        assertTrue(voice.getString("url").startsWith("http://api.example/upload/file/"));
    }
}
