/*
 * Covers red packets from both ends: sending through SendRedPacketDialog, and grabbing through
 * RedPacketGrabDialog, whose outcome shows in RedPacketDialog and, for claims, in
 * RedPacketDetailActivity. Balances are read from the server through ApiClient. A ChatPeer sends
 * packets and grabs them first over HTTP posts, so the app user meets them open, taken or expired.
 * One case sets the packet lifetime to zero on StubServer, and it is put back after every test.
 */
package com.ixnetro.lot.component.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.ChatOnlineAccountsActivity;
import com.ixnetro.lot.component.ui.activity.RedPacketDetailActivity;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import testing.App;
import testing.Await;
import testing.ChatPeer;
import testing.RoomEvents;

@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {

    @Rule
    public final RoomEvents events = new RoomEvents();
    private ChatOnlineAccountsActivity host;

    @After
    public void resetSettings() throws Exception {
        // Puts the lifetime setting back after every test, so the zero set in the grab test cannot
        // expire packets in later tests.
        StubServer.set("redPacketTtl", "86400");
    }

    /**
     * Asks the server each time and blocks on the first emission, so it reflects every grab and
     * send made so far.
     */
    private static double balance() {
        return ApiClient.getInstance().getUserInfo().blockingFirst().data.balance;
    }

    /**
     * Dialogs are looked up with their class's simple name as the tag, so each must be shown under
     * that tag; the wait also needs the fragment's view to exist.
     */
    private <T extends DialogFragment> T shown(Class<T> type) {
        FragmentManager fm = host.getSupportFragmentManager();
        Await.until(() -> fm.findFragmentByTag(type.getSimpleName()) != null && fm.findFragmentByTag(type.getSimpleName()).getView() != null);
        return type.cast(fm.findFragmentByTag(type.getSimpleName()));
    }

    /**
     * Fills both fields, taps send and returns the hint at once, so it sees only checks made on
     * the spot; a server answer must be awaited separately, as in the balance case.
     */
    private String send(SendRedPacketDialog dialog, String amount, String count) {
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.et_packet_amount)).setText(amount);
        ((EditText) view.findViewById(R.id.et_packet_count)).setText(count);
        view.findViewById(R.id.btn_packet_send).performClick();
        return ((TextView) view.findViewById(R.id.tv_packet_hint)).getText().toString();
    }

    /** The checks refuse a sum or count before any request; the server refuses past the balance; a good one goes out. */
    @Test
    public void sendChecksAmountAndCountThenTakesTheSumFromTheBalance() {
        App.login("redpk01", "redpk123");
        events.enter("r1002");
        double before = balance();
        host = App.start(ChatOnlineAccountsActivity.class, null).get();
        SendRedPacketDialog.newInstance(host, "普通红包", 1, "commonRedPacket", "r1002", "").show(host.getSupportFragmentManager());
        SendRedPacketDialog dialog = shown(SendRedPacketDialog.class);
        // The local checks in turn: empty, zero, three decimals, 101 packets, and 0.05 over 10
        // packets, which gives 0.005 each, below the 0.01 minimum.
        assertEquals("请输入红包金额", send(dialog, "", "1"));
        assertEquals("红包金额须大于0，最多两位小数", send(dialog, "0", "1"));
        assertEquals("红包金额须大于0，最多两位小数", send(dialog, "1.234", "1"));
        assertEquals("红包个数须在1到100个之间", send(dialog, "1", "101"));
        assertEquals("单个红包金额不能少于0.01元", send(dialog, "0.05", "10"));
        // 100000 passes the local checks and is refused by the server, so the hint changes only
        // later.
        send(dialog, "100000", "1");
        Await.until(() -> "余额不足".contentEquals(((TextView) dialog.getView().findViewById(R.id.tv_packet_hint)).getText()));
        send(dialog, "1", "2");
        assertTrue(((String) events.last("commonRedPacket").data).contains(UserSession.getInstance().chatAccount.openid));
        Await.until(() -> "红包已发出".equals(ShadowToast.getTextOfLatestToast()));
        // One in two packets costs exactly the sum, so the balance falls by 1.
        assertEquals(before - 1, balance(), 0.001);
    }

    /**
     * Opens the grab dialog and taps grab. Returns the toast when no result dialog appears;
     * otherwise returns the result's text and bonus joined by a space, dismissing the result so
     * the next grab starts clean.
     */
    private String grab(Role sender, String rid) {
        FragmentManager fm = host.getSupportFragmentManager();
        RedPacketGrabDialog.newInstance(host, sender, rid, fm).show(fm);
        App.tap(shown(RedPacketGrabDialog.class).getView().findViewById(R.id.imv_rep_grap));
        ShadowToast.reset();
        Await.until(() -> fm.findFragmentByTag("RedPacketDialog") != null || ShadowToast.getTextOfLatestToast() != null);
        if (fm.findFragmentByTag("RedPacketDialog") == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        RedPacketDialog result = shown(RedPacketDialog.class);
        String shown = ((TextView) result.getView().findViewById(R.id.tv_repacket_show)).getText() + " "
                + ((TextView) result.getView().findViewById(R.id.tv_repacket_bonus)).getText();
        result.dismiss();
        Await.until(() -> fm.findFragmentByTag("RedPacketDialog") == null);
        return shown;
    }

    /**
     * Sends a packet as the peer through the HTTP endpoint, with amount and count in the form
     * body, and returns the rid from the answer.
     */
    private static String packet(ChatPeer sender, String amount, int count) throws Exception {
        JsonObject resp = ChatPeer.post("redpacket/send.do", sender.session, "roomId=r1002&event=commonRedPacket&amount=" + amount + "&count=" + count);
        return resp.getAsJsonObject("data").get("rid").getAsString();
    }

    /**
     * A member grabs a share once: it goes to his balance and the room hears of it; a second grab
     * is refused; a packet all taken is finished; one past its time has expired. The detail
     * shows the claims.
     */
    @Test
    public void grabOnceThenRefusedFinishedOrExpired() throws Exception {
        ChatPeer giver = ChatPeer.login("redpk01", "redpk123");
        giver.send("{\"event\":\"enterRoom\",\"roomId\":\"r1002\"}");
        giver.next("initRoom");
        Role sender = JsonUtils.fromJson("{\"openid\":\"u1004\",\"nickname\":\"红包达人\"}", Role.class);
        App.register("pass123");
        events.enter("r1002");
        host = App.start(ChatOnlineAccountsActivity.class, null).get();

        String rid = packet(giver, "0.10", 2);
        String won = grab(sender, rid);
        // 0.10 split in two gives less than 0.10 a share, so the text starts with 0.0. The
        // assertion expects the new account's balance to equal the number between the space and
        // the last character.
        assertTrue(won, won.startsWith("已自动添加到您的账户 0.0"));
        assertEquals(Double.parseDouble(won.substring(won.indexOf(' ') + 1, won.length() - 1)), balance(), 0.001);
        assertTrue(((String) events.last("getRedPacketNotify").data).contains(UserSession.getInstance().chatAccount.nickname));
        assertEquals("您已经领取过该红包", grab(sender, rid));

        String taken = packet(giver, "0.01", 1);
        ChatPeer first = ChatPeer.login(null, "pass123");
        // Another fresh user takes the only share first, so the app user finds it finished; a
        // lifetime of zero then makes the next packet expired at once.
        ChatPeer.post("redpacket/grab.do", first.session, "roomId=r1002&rid=" + taken + "&openid=" + first.openid);
        assertEquals("红包已经被领完了 -1.00￥", grab(sender, taken));
        StubServer.set("redPacketTtl", "0");
        assertEquals("红包过期失效 -1.00￥", grab(sender, packet(giver, "0.01", 1)));

        RedPacketDetailActivity detail = App.start(RedPacketDetailActivity.class,
                new Intent(host, RedPacketDetailActivity.class).putExtra("rid", rid)).get();
        TextView header = detail.findViewById(R.id.tv_detail_text);
        // The detail header loads later; one claim of two on the 0.10 packet is expected.
        Await.until(() -> header.getText().toString().contains("已领取 1/2 个，共 0.10 元"));
        assertFalse(header.getText().toString().isEmpty());
        giver.close();
    }
}
