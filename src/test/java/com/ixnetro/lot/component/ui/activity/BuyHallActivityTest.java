/*
 * Robolectric tests of the lottery media hall opened from a buy-hall row, and of the
 * customer-service web page. The RoomEvents rule records the chat-room events the app sends, so
 * the tests can check room entry and sent messages. The hall test walks from MainActivity's nested
 * pagers to a row, then through the hall's chat tabs and a quick bet. The service test runs the
 * page's file chooser twice across pause and resume.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.flyco.tablayout.SlidingTabLayout;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.lot.R;
import com.ixnetro.lot.util.UserSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testing.App;
import testing.Await;
import testing.RoomEvents;

/** The media hall a buy-hall row opens (BuyHallActivity), and the customer-service page (MessageThirdActivity). */
@RunWith(RobolectricTestRunner.class)
public class BuyHallActivityTest {
    /**
     * Collects the room events the app sends during each test; events.last and events.list read
     * them back.
     */
    @Rule
    public final RoomEvents events = new RoomEvents();

    /**
     * A row of the buy hall opens the lottery's media hall: its bet board over the hall's chat,
     * whose tabs are the hall room (entered), the experts, the plan groups and my messages; the
     * title's right text and a shared quick bet (balance refreshed) close the board to the hall.
     */
    @Test
    public void buyHallRowOpensTheMediaHall() {
        // The user must be logged in and connected to the room service before MainActivity builds
        // the hall so that the room can be entered.
        App.login("bettor02", "bet123");
        RoomEvents.connect();
        MainActivity lot = App.start(MainActivity.class, null).get();
        // The first main page holds its own pager, whose first page's root view is the row list;
        // both pagers are reached through their FragmentPagerAdapter items.
        ViewPager tabs = ((FragmentPagerAdapter) ((ViewPager) lot.findViewById(R.id.vp_lot_main)).getAdapter()).getItem(0).getView()
                .findViewById(R.id.view_pager);
        RecyclerView rows = (RecyclerView) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView();
        Await.until(() -> rows.getAdapter().getItemCount() > 0);
        // A zero spec is MeasureSpec UNSPECIFIED, so the list measures to its content before the
        // fixed layout creates its rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        Intent open = shadowOf(lot).getNextStartedActivity();
        assertEquals(BuyHallActivity.class.getName(), open.getComponent().getClassName());

        // The hall is started from the intent the row tried to start, so it gets the same extras.
        BuyHallActivity hall = App.start(BuyHallActivity.class, open).get();
        assertEquals(1, hall.getSelectedLottery().lotteryId);
        assertFalse(hall.isInHallMode());
        Await.until(() -> ((TextView) hall.findViewById(R.id.tv_bet_play)).getText().toString().equals("五星直选复式"));
        SlidingTabLayout chatTabs = hall.findViewById(R.id.stl_shortcut);
        assertEquals(4, chatTabs.getTabCount());
        // Opening the hall enters the lottery's room, seen as an initRoom event for r1001.
        assertEquals("r1001", events.last("initRoom").roomId);
        ViewPager pages = hall.findViewById(R.id.vp_chat);
        RecyclerView experts = ((FragmentPagerAdapter) pages.getAdapter()).getItem(1).getView().findViewById(R.id.rcv_proficient);
        Await.until(() -> experts.getAdapter().getItemCount() > 0);
        ((EditText) hall.findViewById(R.id.chat_input_text)).setText("大家好");
        hall.findViewById(R.id.chat_input_send).performClick();
        // The sent text must reach the room service, found in the data of any recorded event.
        Await.until(() -> events.list.stream().anyMatch(e -> String.valueOf(e.data).contains("大家好")));
        chatTabs.setCurrentTab(3);
        RecyclerView mine = ((FragmentPagerAdapter) pages.getAdapter()).getItem(3).getView().findViewById(R.id.rcv_chats);
        // The "my messages" tab lists the hall room among the chats; row and laidOut come from
        // PrivateChatActivityTest.
        Await.until(() -> PrivateChatActivityTest.row(PrivateChatActivityTest.laidOut(mine), "r1001") >= 0);
        mine.findViewHolderForAdapterPosition(PrivateChatActivityTest.row(mine, "r1001")).itemView.findViewById(R.id.rl_content).performClick();
        // Tapping the hall room's own chat goes back to the hall tab in place and starts no new
        // screen.
        assertEquals(0, pages.getCurrentItem());
        assertNull(shadowOf(hall).getNextStartedActivity());
        View toggle = hall.findViewById(R.id.tv_title_right);
        // The title's right text switches between board and hall; in hall mode it offers "投注" to
        // go back to the board.
        App.tap(toggle);
        assertTrue(hall.isInHallMode());
        assertEquals("投注", ((TextView) toggle).getText().toString());
        App.tap(toggle);
        assertFalse(hall.isInHallMode());
        TextView balance = hall.findViewById(R.id.tv_acct_balance);
        // The balance is read before betting so the refresh can be checked against it.
        double before = Double.parseDouble(balance.getText().toString());
        // The shake button picks a random bet, and next opens the confirm dialog with the share
        // box ticked.
        App.tap(hall.findViewById(R.id.tv_shake_sel));
        App.tap(hall.findViewById(R.id.tv_next));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.cb_confirm_share).performClick();
        App.tap(confirm.findViewById(R.id.btn_confirm_quick));
        Await.until(hall::isInHallMode);
        assertEquals("快捷投注成功", Await.toast());
        // A quick bet costs 2.00 here, so a balance of 100.00 must read "98.00" after the refresh;
        // String.format uses the default locale.
        Await.until(() -> balance.getText().toString().equals(String.format("%.2f", before - 2)));
    }

    /**
     * The customer-service button opens the service page with the user's name in its address; the
     * page's file chooser answers the picked file, again after the screen was paused.
     */
    @Test
    public void customerServicePageTakesTheNameAndUploadsFiles() {
        App.login("demo", "demo123");
        FragmentActivity host = App.start(FragmentActivity.class, null).get();
        // Starting the service from a plain FragmentActivity shows that any host can open the
        // page; the launch may come after a request, hence the wait.
        UserSession.getInstance().startService(host);
        Intent[] opened = new Intent[1];
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Await.until(() -> (opened[0] = shadowOf(host).getNextStartedActivity()) != null);
        // An ActivityController is kept so the loop can pause and resume the same page.
        ActivityController<MessageThirdActivity> controller = Robolectric.buildActivity(MessageThirdActivity.class, opened[0]).setup();
        MessageThirdActivity page = controller.get();
        WebView web = page.findViewById(R.id.wbv_message);
        // The page's address must end with the logged-in user's nickname as the name parameter.
        assertEquals("https://api.example/service/chat?name=" + UserProvider.getInstance().getNickname(), shadowOf(web).getLastLoadedUrl());
        List<Uri> picked = new ArrayList<>();
        for (String file : new String[] {"content://files/1", "content://files/2"}) {
            // Pausing and resuming before each choice checks that the chooser still works after
            // the screen was paused.
            controller.pause().resume();
            ValueCallback<Uri[]> callback = uris -> picked.add(uris[0]);
            // Each round passes a new callback, so both answers must reach picked, in order.
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
            Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
            // Handing the result back as RESULT_OK with a data Uri stands for the user picking
            // that file.
            shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(file)));
        }
        assertEquals("[content://files/1, content://files/2]", picked.toString());
    }
}
