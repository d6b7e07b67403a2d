/*
 * Robolectric tests for the screens reached from the gift tab: gift search, and a game's details
 * with its introduction, screenshots, packs and comments. Setup leaves MainActivity on the gift
 * tab with player02 logged in, and that tab's list stays alive behind the other screens, so claims
 * made elsewhere can be checked in it. The row, rows, shows, text and login helpers come from
 * GiftFragmentTest, and search is shared back with it. The last test drives the details screen
 * through stop, restart, state saving and restore with ActivityController.
 */
package cn.xa.gnews.ui;

import static cn.xa.gnews.ui.GiftFragmentTest.login;
import static cn.xa.gnews.ui.GiftFragmentTest.row;
import static cn.xa.gnews.ui.GiftFragmentTest.rows;
import static cn.xa.gnews.ui.GiftFragmentTest.shows;
import static cn.xa.gnews.ui.GiftFragmentTest.tab;
import static cn.xa.gnews.ui.GiftFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.xa.gnews.R;
import cn.xa.gnews.Screen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import testing.App;

/** The screens the 礼包 tab opens: search, and a game's details with its packs. */
@RunWith(RobolectricTestRunner.class)
public class GiftScreensTest {
    private MainActivity activity;
    /**
     * The tab's list, kept to check that claims made in other screens reach it.
     */
    private RecyclerView gifts;

    /** MainActivity's 礼包 tab is open (it claims the codes its screens ask for) and the user logged in. */
    @Before
    public void start() throws Exception {
        Screen.prepare();
        activity = Screen.start(MainActivity.class, null);
        // Rows are awaited before and after login, so later positions refer to the logged-in data.
        gifts = rows(tab(activity, 1, R.id.gift_recyclerView), 10);
        login("player02", "secret02");
        rows(gifts, 10);
    }

    /**
     * Types the key and presses the search button; an empty key is passed through as is, for the
     * screen to reject.
     */
    static void search(SearchGiftActivity search, String key) {
        ((EditText) search.findViewById(R.id.search_inputText)).setText(key);
        search.findViewById(R.id.search_commit).performClick();
    }

    @Test
    public void searchFindsAGamesPacksLoadsMoreAndClaims() {
        // Uncaught exceptions from any thread are collected instead of ending the run, so a crash
        // during background loading shows up in the final assert; the previous handler is put back
        // first.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        SearchGiftActivity search = Screen.start(SearchGiftActivity.class, null);
        RecyclerView hits = search.findViewById(R.id.search_recyclerView);
        // An empty key and a key without matches each give their own toast.
        search(search, "");
        Screen.toast("请输入关键字");
        search(search, "星际");
        Screen.toast("未查询到相关数据");
        search(search, "剑与");
        shows(rows(hits, 10), 0, R.id.gift_name, "国庆礼包");
        // The first load more adds one row, the second reaches the end.
        Screen.pull(hits, false);
        shows(rows(hits, 11), 10, R.id.gift_name, "新手礼包");
        Screen.pull(hits, false);
        Screen.toast("没有了");

        assertEquals("3", text(hits, 2, R.id.gift_have));
        // Claiming row 2 in search also marks row 4 of the tab list, which shows the same pack at
        // another position.
        row(hits, 2).findViewById(R.id.gift_getCode).performClick();
        shows(hits, 2, R.id.gift_getCode, "复制兑换码");
        shows(gifts, 4, R.id.gift_getCode, "复制兑换码");
        // Searching again reloads, and that pack's have count has dropped from 3 to 2.
        search(search, "剑与");
        shows(rows(hits, 10), 2, R.id.gift_have, "2");
        // A click brings the copy label, and a second click opens the dialog with the pack's code.
        row(hits, 2).findViewById(R.id.gift_getCode).performClick();
        shows(hits, 2, R.id.gift_getCode, "复制兑换码");
        row(hits, 2).findViewById(R.id.gift_getCode).performClick();
        assertEquals("JY9A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_code)).getText().toString());
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
    }

    /** Opens the details of 三国战纪 from the tab's first row, waits for both pages: its 2 packs and its comment on each. */
    private GiftDetailsActivity details() {
        row(gifts, 0).performClick();
        // The row click only records an intent in the shadow; Screen.start launches it.
        GiftDetailsActivity details = Screen.start(GiftDetailsActivity.class, shadowOf(activity).getNextStartedActivity());
        ViewPager pager = details.findViewById(R.id.gift_details_viewpager);
        // All ids are looked up through the pager, so the wait holds until both of its pages
        // exist.
        Screen.until(() -> pager.findViewById(R.id.allGift_comment) != null && pager.findViewById(R.id.gift_details_comment) != null
                && ((RecyclerView) pager.findViewById(R.id.recyclerView_allGift)).getAdapter().getItemCount() == 2
                && ((RecyclerView) pager.findViewById(R.id.allGift_comment)).getAdapter().getItemCount() == 1
                && ((RecyclerView) pager.findViewById(R.id.gift_details_comment)).getAdapter().getItemCount() == 1);
        return details;
    }

    @Test
    public void detailsShowTheGameAndItsPacksToClaim() {
        GiftDetailsActivity details = details();
        assertEquals("三国战纪", ((TextView) details.findViewById(R.id.gift_details_name)).getText().toString());
        TabLayout tabs = details.findViewById(R.id.gift_details_tabLayout);
        assertEquals("详情", tabs.getTabAt(0).getText().toString());
        assertEquals("礼包", tabs.getTabAt(1).getText().toString());
        RecyclerView shots = details.findViewById(R.id.gift_details_screenshot);
        // The game has three screenshots.
        Screen.until(() -> shots.getAdapter().getItemCount() == 3);
        assertEquals("<p>横版闯关。</p>", shadowOf((WebView) details.findViewById(R.id.gift_details_introduce)).getLastLoadDataWithBaseURL().data);
        assertEquals("赵云最强", text(details.findViewById(R.id.gift_details_comment), 0, R.id.adapter_comment_content));

        // Switching to the second tab shows the packs list.
        tabs.getTabAt(1).select();
        RecyclerView packs = details.findViewById(R.id.recyclerView_allGift);
        assertEquals("武将礼包", text(packs, 1, R.id.gift_name));
        // Claiming the second pack turns its button into the copy label.
        row(packs, 1).findViewById(R.id.gift_getCode).performClick();
        shows(packs, 1, R.id.gift_getCode, "复制兑换码");
        details.findViewById(R.id.gift_details_play).performClick();
        assertEquals("http://h5.portal.example/game/3", shadowOf(details).getNextStartedActivity().getStringExtra("link"));
        details.findViewById(R.id.gift_details_back).performClick();
        assertTrue(details.isFinishing());

        GiftDetailsActivity again = details();
        // The loading layout is gone on a reopened screen, and the claim made before is still
        // shown.
        assertEquals(View.GONE, again.findViewById(R.id.gift_details_loading_layout).getVisibility());
        shows(again.findViewById(R.id.recyclerView_allGift), 1, R.id.gift_getCode, "复制兑换码");
        // Opened with only a game id and no packs, the screen must show its no-data background and
        // log nothing under the tag hzs.
        GiftDetailsActivity none = Screen.start(GiftDetailsActivity.class, new Intent(activity, GiftDetailsActivity.class).putExtra("gameid", 2));
        Screen.until(() -> none.findViewById(R.id.allGift_noDataBg) != null && none.findViewById(R.id.allGift_noDataBg).getVisibility() == View.VISIBLE);
        assertEquals(List.of(), ShadowLog.getLogsForTag("hzs"));
    }

    @Test
    public void detailsKeepTheirIntroductionAfterLeavingAndARestore() {
        row(gifts, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<GiftDetailsActivity> details = App.start(GiftDetailsActivity.class, intent);
        introduction(details.get());
        // Stopping and restarting the activity must keep its introduction.
        details.pause().stop().start().resume();
        introduction(details.get());
        Bundle state = new Bundle();
        // After saving state and destroying the activity, a new one built with setup(state) must
        // show the introduction again and reload both packs.
        details.pause().stop().saveInstanceState(state).destroy();
        ActivityController<GiftDetailsActivity> restored = Robolectric.buildActivity(GiftDetailsActivity.class, intent).setup(state);
        introduction(restored.get());
        Screen.until(() -> ((RecyclerView) restored.get().findViewById(R.id.recyclerView_allGift)).getAdapter().getItemCount() == 2);
        restored.pause().stop().destroy();
    }

    /** Waits for the details page to show the game's introduction. */
    private static void introduction(GiftDetailsActivity details) {
        // Waits until the view exists and has received a loadDataWithBaseURL call before reading
        // its data.
        Screen.until(() -> details.findViewById(R.id.gift_details_introduce) != null
                && shadowOf((WebView) details.findViewById(R.id.gift_details_introduce)).getLastLoadDataWithBaseURL() != null);
        assertEquals("<p>横版闯关。</p>", shadowOf((WebView) details.findViewById(R.id.gift_details_introduce)).getLastLoadDataWithBaseURL().data);
    }
}
