/*
 * Robolectric tests for the gift tab of MainActivity, index 1 of its FragmentTabHost: the list
 * loaded from the network and CacheManager, pull to refresh and load more, claiming codes, and how
 * rows change as users log in and out. The static helpers tab, rows, row, text, shows and login
 * are shared with GiftScreensTest. They wait through Screen.until because lists are filled off the
 * main thread. Within each test, order matters: logins and claims leave state in the cache, which
 * the tab and other lists read again when shown.
 */
package cn.xa.gnews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import adapter.MyGiftAdapter;

import cn.xa.gnews.R;
import cn.xa.gnews.Screen;
import cn.xa.gnews.cache.CacheManager;
import cn.xa.gnews.entity.GiftSeriesEntity;
import cn.xa.gnews.view.CustomEditText;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The 礼包 tab of MainActivity: the gift list, its rows, claiming, login and logout. */
@RunWith(RobolectricTestRunner.class)
public class GiftFragmentTest {
    /**
     * Started anew before each test; the tab helpers click inside it.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Screen.prepare();
        activity = Screen.start(MainActivity.class, null);
    }

    /** Opens tab index of MainActivity, waits for its view id. */
    static <T extends View> T tab(Activity activity, int index, int id) {
        ((FragmentTabHost) activity.findViewById(R.id.gnews_mainTabHost)).getTabWidget().getChildTabViewAt(index).performClick();
        // The tab's fragment view may not exist right after the click, so the lookup waits for it.
        Screen.until(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /** Waits for the list to hold count rows. */
    static RecyclerView rows(RecyclerView list, int count) {
        Screen.until(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    /** The text of a view of a row. */
    static String text(RecyclerView list, int position, int id) {
        // Goes through row, so a position off screen is scrolled into view before it is read.
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Waits for a view of a row to show the text (lists are filled off the main thread, then shown). */
    static void shows(RecyclerView list, int position, int id, String text) {
        Screen.until(() -> text.equals(text(list, position, id)));
    }

    /**
     * findViewHolderForAdapterPosition returns null until the row is laid out, hence the scroll
     * and the wait; the returned view belongs to a holder the list may rebind to another position
     * later.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Screen.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Logs in through the app's login screen. */
    static void login(String user, String password) {
        // A new login screen is built for each call; the wait on isFinishing is the only check of
        // success, so a failed login leaves it unsatisfied.
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        ((CustomEditText) login.findViewById(R.id.accountLogin_account)).getEditText().setText(user);
        ((CustomEditText) login.findViewById(R.id.accountLogin_password)).getEditText().setText(password);
        login.findViewById(R.id.accountLogin_submit).performClick();
        Screen.until(login::isFinishing);
    }

    @Test
    public void claimedCodeIsCopiedAndMarkedWhileLoggedIn() {
        // The list is loaded once while logged out, then the tab is reopened after login so it
        // shows the logged-in data.
        RecyclerView gifts = rows(tab(activity, 1, R.id.gift_recyclerView), 10);
        login("player01", "secret01");
        rows(tab(activity, 1, R.id.gift_recyclerView), 10);
        // Claiming the third pack turns its button into the copy label.
        row(gifts, 2).findViewById(R.id.gift_getCode).performClick();
        shows(gifts, 2, R.id.gift_getCode, "复制兑换码");
        // The claimed pack's name is kept to find it later in the user's own gift list.
        String claimed = text(gifts, 2, R.id.gift_name);
        // Once claimed, the same button opens the code dialog instead of claiming again.
        row(gifts, 2).findViewById(R.id.gift_getCode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("JY11A", ((TextView) dialog.findViewById(R.id.dialog_code)).getText().toString());
        dialog.findViewById(R.id.dialog_copy).performClick();
        Screen.toast("已复制到剪贴板");
        // The copy button puts the dialog's code on the system clipboard.
        assertEquals("JY11A", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        dialog.findViewById(R.id.dialog_getcode_close).performClick();
        assertFalse(dialog.isShowing());

        // After logout from the user tab the claimed row shows the claim label again, and after
        // logging back in the copy label returns, so the label follows who is logged in.
        tab(activity, 2, R.id.user_exit).performClick();
        rows(tab(activity, 1, R.id.gift_recyclerView), 10);
        assertEquals("领取", text(gifts, 2, R.id.gift_getCode));
        login("player01", "secret01");
        shows(gifts, 2, R.id.gift_getCode, "复制兑换码");

        // MyGiftActivity lists the user's claimed packs; pausing and resuming reloads it, and the
        // row count must stay the same, with no rows added twice.
        ActivityController<MyGiftActivity> mine = Robolectric.buildActivity(MyGiftActivity.class).setup();
        Screen.until(() -> ((RecyclerView) mine.get().findViewById(R.id.myGift_recyclerView)).getAdapter().getItemCount() > 0);
        int count = ((RecyclerView) mine.get().findViewById(R.id.myGift_recyclerView)).getAdapter().getItemCount();
        mine.pause().resume();
        assertEquals(count, ((RecyclerView) mine.get().findViewById(R.id.myGift_recyclerView)).getAdapter().getItemCount());
        // a stale list longer than the user's gifts: the refresh asks for a page past them
        CacheManager.instance.put("1001/api/user/mygift", "{\"data\":[" + String.join(",", Collections.nCopies(3, OLD)) + "]}");
        // Resuming first shows the three cached stale rows.
        mine.pause().resume();
        RecyclerView list = rows(mine.get().findViewById(R.id.myGift_recyclerView), 3);
        // A refresh pull gives the no-data toast, yet the first row must still become the claimed
        // pack, so the stale rows are not kept.
        Screen.pull(list, true);
        Screen.toast("无数据");
        shows(list, 0, R.id.myGiftAdapter_name, claimed);
    }

    /**
     * One pack with gift_code_count holding a single entry and gift_code_have empty; it is
     * repeated to build stale cached pages and, with the empty brackets replaced, turned into a
     * second variant.
     */
    private static final String OLD = "{\"id\":99,\"name\":\"旧礼包\",\"game\":{\"gameid\":3,\"name\":\"三国战纪\"},"
            + "\"gift_code_count\":[{\"count\":1}],\"gift_code_have\":[]}";

    @Test
    public void refreshPastTheLastPageShowsThePacksAndLeavingTheTabKeepsALoadMore() {
        // Fourteen stale packs cached under the key the list reads once player01 is logged in;
        // before login the tab still shows the usual ten.
        CacheManager.instance.put("1001/api/gift/", "{\"data\":[" + String.join(",", Collections.nCopies(14, OLD)) + "]}");
        RecyclerView gifts = rows(tab(activity, 1, R.id.gift_recyclerView), 10);
        login("player01", "secret01");
        shows(rows(gifts, 14), 0, R.id.gift_name, "旧礼包");
        // A refresh that reaches past the last page gives the no-data toast but still replaces the
        // 14 cached rows with 13 fresh ones.
        Screen.pull(gifts, true);
        Screen.toast("无数据");
        shows(rows(gifts, 13), 0, R.id.gift_name, "新手礼包");
        // Load more is started and the tab left before it ends; its end-of-list toast still
        // appears, and on return the list keeps its 13 rows.
        Screen.pull(gifts, false);
        tab(activity, 2, R.id.user_exit);
        Screen.toast("没有了");
        rows(tab(activity, 1, R.id.gift_recyclerView), 13);
    }

    @Test
    public void refreshAfterAnOfflineStartLoadsThePacks() {
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the first load fails with the no-connection toast; the network is
        // restored before pulling so the refresh can load the ten packs.
        shadowOf(network).setActiveNetworkInfo(null);
        RecyclerView gifts = tab(activity, 1, R.id.gift_recyclerView);
        Screen.toast("您的设备无法连接到互联网，请打开网络连接");
        shadowOf(network).setActiveNetworkInfo(online);
        Screen.pull(gifts, true);
        Screen.toast("刷新成功！");
        rows(gifts, 10);
    }

    @Test
    public void aRecycledMyGiftRowTakesTheCopyStyleBack() {
        List<GiftSeriesEntity.DataBean> data = new Gson().fromJson("{\"data\":[" + OLD + "]}", GiftSeriesEntity.class).data;
        // The second row differs only in having an entry in gift_code_have, so binding it after
        // the first changes the row's style.
        data.add(new Gson().fromJson(OLD.replace("[]", "[{\"count\":1}]"), GiftSeriesEntity.DataBean.class));
        MyGiftAdapter adapter = new MyGiftAdapter(activity, (ArrayList<GiftSeriesEntity.DataBean>) data);
        // One holder is bound to row 0 and then to row 1, as a recycled row would be; the style
        // left by the first bind must be replaced, giving white text on the check view.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(Color.WHITE, ((TextView) holder.itemView.findViewById(R.id.myGiftAdapter_check)).getCurrentTextColor());
    }

    @Test
    public void refreshReplacesTheCachedPageLoadMoreAddsAndClaimsPatchTheCache() {
        CacheManager cache = CacheManager.instance;
        // A single stale pack cached under the key the list reads once player02 is logged in.
        cache.put("1002/api/gift/", "{\"data\":[" + OLD + "]}");
        RecyclerView gifts = rows(tab(activity, 1, R.id.gift_recyclerView), 10);
        login("player02", "secret02");
        shows(rows(gifts, 1), 0, R.id.gift_name, "旧礼包");
        // Refreshing replaces that one row with ten fresh rows.
        Screen.pull(gifts, true);
        Screen.toast("刷新成功！");
        shows(rows(gifts, 10), 0, R.id.gift_game_name, "三国战纪");
        // The refreshed page is written through to the cache's database.
        Screen.until(() -> cache.getFromDatabase("1002/api/gift/").contains("武将礼包"));
        // Load more adds three rows; the list is scrolled in steps of 300 pixels until position 12
        // is laid out.
        Screen.pull(gifts, false);
        Screen.toast("没有了");
        Screen.until(() -> {
            gifts.scrollBy(0, 300);
            return gifts.findViewHolderForAdapterPosition(12) != null;
        });
        shows(rows(gifts, 13), 12, R.id.gift_name, "新手礼包");
        // A second refresh with nothing new gives a different toast from the first one.
        Screen.pull(gifts, true);
        Screen.toast("暂无更新");

        // Claiming patches the cached page with the code, so the database copy shows it without
        // another refresh.
        row(gifts, 8).findViewById(R.id.gift_getCode).performClick();
        shows(gifts, 8, R.id.gift_getCode, "复制兑换码");
        Screen.until(() -> cache.getFromDatabase("1002/api/gift/").contains("JY5A"));
    }

    @Test
    public void theLastCodeGoesToOneUserOnly() {
        RecyclerView gifts = rows(tab(activity, 1, R.id.gift_recyclerView), 10);
        login("player01", "secret01");
        // player01 claims the fourth pack first.
        row(rows(gifts, 10), 3).findViewById(R.id.gift_getCode).performClick();
        shows(gifts, 3, R.id.gift_getCode, "复制兑换码");
        login("player02", "secret02");
        // For player02 the fourth pack's have count shows 0, its claim is refused with HTTP 422
        // (logged under the tag gameNews) and the button keeps the claim label.
        shows(rows(gifts, 10), 3, R.id.gift_have, "0");
        row(gifts, 3).findViewById(R.id.gift_getCode).performClick();
        Screen.until(() -> ShadowLog.getLogsForTag("gameNews").stream().anyMatch(log -> log.msg.contains("getGiftCode.error->HTTP 422")));
        assertEquals("领取", text(gifts, 3, R.id.gift_getCode));
    }

    @Test
    public void loggedOutListShowsPacksToClaimAfterLogin() {
        RecyclerView gifts = rows(tab(activity, 1, R.id.gift_recyclerView), 10);
        assertEquals("三国战纪", text(gifts, 0, R.id.gift_game_name));
        assertEquals("新手礼包", text(gifts, 0, R.id.gift_name));
        assertEquals("3", text(gifts, 0, R.id.gift_count));
        assertEquals("3", text(gifts, 0, R.id.gift_have));
        for (int i = 0; i < 10; i++) assertEquals("领取", text(gifts, i, R.id.gift_getCode));

        // Signed out, the claim button opens the login screen instead of claiming.
        row(gifts, 0).findViewById(R.id.gift_getCode).performClick();
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A row click starts GiftDetailsActivity with the title, game id, link and image URL of
        // the row's game.
        row(gifts, 0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(GiftDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("三国战纪", details.getStringExtra("title"));
        assertEquals(3, details.getIntExtra("gameid", -1));
        assertEquals("http://h5.portal.example/game/3", details.getStringExtra("link"));
        assertEquals("https://api2.games.example/uploads/game3.png", details.getStringExtra("imageurl"));
        activity.findViewById(R.id.gift_search).performClick();
        assertEquals(SearchGiftActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The shadow only records the started intent, so the search screen is launched here
        // directly.
        SearchGiftActivity search = Screen.start(SearchGiftActivity.class, null);
        GiftScreensTest.search(search, "剑与");
        RecyclerView hits = rows(search.findViewById(R.id.search_recyclerView), 10);
        // Load more on the search results adds an eleventh row.
        Screen.pull(hits, false);
        shows(rows(hits, 11), 10, R.id.gift_name, "新手礼包");
    }
}
