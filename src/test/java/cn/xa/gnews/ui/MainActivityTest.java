/*
 * Drives the game-news MainActivity under Robolectric and checks its screens against the content
 * the test setup serves. Each test starts from Screen.prepare() and opens the activity, either
 * through open() or through its own ActivityController, then reaches into the view tree. list()
 * finds the RecyclerView on one pager page and waits until its adapter holds an expected count,
 * and title() scrolls a row into view and reads its title. Loading is asynchronous, so each step
 * waits on a condition through Screen.until before it asserts, and a list must reach its count
 * before its rows are read.
 */
package cn.xa.gnews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.xa.gnews.R;
import cn.xa.gnews.Screen;
import cn.xa.gnews.cache.CacheManager;
import cn.xa.gnews.network.NetManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Screen.prepare();
    }

    private void open() {
        // The wait gates on the news TabLayout because the tests query it as soon as open()
        // returns.
        activity = Screen.start(MainActivity.class, null);
        Screen.until(() -> activity.findViewById(R.id.news_tabLayout) != null);
    }

    /** The list on a page of the news pager. */
    private RecyclerView list(int page, int id, int count) {
        ViewPager pager = activity.findViewById(R.id.gnews_viewpager);
        // getItem comes from the pager's FragmentPagerAdapter, and the wait then needs both a view
        // and exactly count rows, so a caller passing a wrong count gets a wait whose condition
        // never holds.
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        Screen.until(() -> fragment.getView() != null
                && ((RecyclerView) fragment.getView().findViewById(id)).getAdapter().getItemCount() == count);
        return fragment.getView().findViewById(id);
    }

    private String title(RecyclerView list, int position) {
        // Scrolling first lets RecyclerView bind a holder for a row that may be off screen, and
        // findViewHolderForAdapterPosition returns null until then, hence the wait.
        list.scrollToPosition(position);
        Screen.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.home_recycleview_item_title)).getText().toString();
    }


    @Test
    public void threeTabsOpenTheirScreens() {
        open();
        FragmentTabHost host = activity.findViewById(R.id.gnews_mainTabHost);
        // There are three main tabs, and tab 0's hot list must show four rows before the other
        // tabs are tried.
        assertEquals(3, host.getTabWidget().getTabCount());
        list(0, R.id.news_recyclerView, 4);
        // Each click switches the host to another fragment, and waiting on one of that fragment's
        // views confirms it is attached before the next step.
        host.getTabWidget().getChildTabViewAt(1).performClick();
        Screen.until(() -> activity.findViewById(R.id.gift_recyclerView) != null);
        host.getTabWidget().getChildTabViewAt(2).performClick();
        Screen.until(() -> activity.findViewById(R.id.user_username) != null);
        assertEquals("请登录", ((TextView) activity.findViewById(R.id.user_username)).getText().toString());
        assertEquals("个人中心", ((TextView) host.getTabWidget().getChildTabViewAt(2).findViewById(R.id.maintab_item_text)).getText().toString());
    }

    @Test
    public void newsPagerHasFourTabsAndSearch() {
        open();
        TabLayout tabs = activity.findViewById(R.id.news_tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("推荐", tabs.getTabAt(3).getText().toString());
        tabs.getTabAt(3).select();
        assertEquals("周末推荐", title(list(3, R.id.tab_recyclerView, 4), 0));
        activity.findViewById(R.id.news_search).performClick();
        // The search button only starts an activity, and the shadow hands back that intent without
        // running SearchArticleActivity.
        assertEquals(SearchArticleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hotListRefreshesFromItsCacheAndLoadsMore() {
        CacheManager cache = CacheManager.instance;
        cache.init(RuntimeEnvironment.getApplication());
        // Fifty writes go under one key, and waiting for the last value, 50, holds the test until
        // the final write can be read back.
        for (int i = 1; i <= 50; i++) cache.putToDatabase("twice", "" + i);
        Screen.until(() -> "50".equals(cache.getFromDatabase("twice")));
        cache.put("/api/article/", "{\"data\":[{\"id\":1,\"name\":\"旧文章\",\"subtitle\":\"\",\"thumbnails\":\"\",\"updated_at\":\"\",\"content\":\"\"}]}");
        Screen.until(() -> cache.getFromDatabase("/api/article/") != null);
        open();
        RecyclerView list = list(0, R.id.news_recyclerView, 1);
        assertEquals("旧文章", title(list, 0));
        // A pull down refreshes: the cached row gives way to four fresh ones, and the wait below
        // checks that the new response was written back under the same path.
        Screen.pull(list, true);
        Screen.toast("刷新成功！");
        assertEquals("游戏手柄选购", title(list(0, R.id.news_recyclerView, 4), 0));
        Screen.until(() -> cache.getFromDatabase("/api/article/").contains("游戏手柄选购"));
        // A pull up asks for more rows, and the pager then moves to page 3 and back with two
        // seconds of main-looper time in between. Page 0 is then expected to hold eight rows, the
        // first four plus four more, with row 4 titled as asserted.
        Screen.pull(list, false);
        ViewPager pager = activity.findViewById(R.id.gnews_viewpager);
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pager.setCurrentItem(0, false);
        assertEquals("独立游戏展", title(list(0, R.id.news_recyclerView, 8), 4));
        Screen.pull(list, true);
        Screen.toast("暂无更新");
    }

    @Test
    public void hotListLoadsOnRefreshAfterAFailedFirstLoad() {
        // The activity is only created at this point, so request failure is switched on before the
        // rest of its lifecycle runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Screen.failRequests();
        activity = controller.start().postCreate(null).resume().visible().get();
        // A failed first load still hides the loading layout, so waiting for GONE shows that the
        // failure path has finished.
        Screen.until(() -> activity.findViewById(R.id.hotnews_loading_layout) != null
                && activity.findViewById(R.id.hotnews_loading_layout).getVisibility() == android.view.View.GONE);
        // NetManager is initialised again, and the pull that follows is expected to succeed and
        // fill four rows.
        NetManager.INSTANCE.init();
        Screen.pull(activity.findViewById(R.id.news_recyclerView), true);
        Screen.toast("刷新成功！");
        list(0, R.id.news_recyclerView, 4);
        controller.pause().stop().destroy();
    }

    @Test
    public void newsPagesComeBackAfterLeavingAndRestoring() {
        ActivityController<MainActivity> controller = App.start(MainActivity.class, null);
        activity = controller.get();
        Screen.until(() -> activity.findViewById(R.id.tab_recyclerView) != null);
        ((FragmentTabHost) activity.findViewById(R.id.gnews_mainTabHost)).getTabWidget().getChildTabViewAt(1).performClick();
        Screen.until(() -> activity.findViewById(R.id.gift_recyclerView) != null);
        Bundle state = new Bundle();
        // State is saved while the gift tab is showing, the activity is torn down, and a new one
        // is set up from that bundle, which is expected to come back on the gift tab.
        controller.saveInstanceState(state).pause().stop().destroy();
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = restored.get();
        Screen.until(() -> activity.findViewById(R.id.gift_recyclerView) != null);
        ((FragmentTabHost) activity.findViewById(R.id.gnews_mainTabHost)).getTabWidget().getChildTabViewAt(0).performClick();
        Screen.until(() -> activity.findViewById(R.id.tab_recyclerView) != null);
        RecyclerView guides = activity.findViewById(R.id.tab_recyclerView);
        Screen.until(() -> guides.getAdapter().getItemCount() == 4);
        assertEquals("剑与远征阵营攻略", title(guides, 0));
        assertEquals("游戏手柄选购", title(activity.findViewById(R.id.news_recyclerView), 0));
        // restored again on the news tab: the 礼包 page comes back without a view, and goes with the screen
        restored.saveInstanceState(state = new Bundle()).pause().stop().destroy();
        // The test passes as long as this last restore runs through to destroy without throwing.
        Robolectric.buildActivity(MainActivity.class).setup(state).pause().stop().destroy();
    }

    @Test
    public void itemsOpenTheDetailsScreenOfTheirKind() {
        open();
        RecyclerView list = list(0, R.id.news_recyclerView, 4);
        // This call matters only for its side effect: row 0 is bound before the click below.
        title(list, 0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The item goes along as JSON under entityJson: row 0, a plain article, opens
        // NewsDetailsActivity, and row 1, which carries a game id, opens GameNewsDetailsActivity.
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), plain.getComponent().getClassName());
        assertTrue(plain.getStringExtra("entityJson").contains("游戏手柄选购"));
        title(list, 1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameNewsDetailsActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getStringExtra("entityJson").contains("\"gameid\":1"));
    }

    @Test
    public void tagListsShowTheirArticlesAndLoadMore() {
        open();
        RecyclerView guides = list(1, R.id.tab_recyclerView, 4);
        assertEquals("剑与远征阵营攻略", title(guides, 0));
        ((TabLayout) activity.findViewById(R.id.news_tabLayout)).getTabAt(1).select();
        // While requests fail, loading more gives the end-of-list toast, and only the start of its
        // text is checked.
        Screen.failRequests();
        Screen.pull(guides, false);
        Screen.until(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("没有了"));
        NetManager.INSTANCE.init();
        // After NetManager is initialised again, the next load-more adds one row, making five, and
        // the one after that reports no data.
        Screen.pull(guides, false);
        assertEquals("剑与远征新手攻略", title(list(1, R.id.tab_recyclerView, 5), 4));
        Screen.pull(guides, false);
        Screen.toast("暂时没有数据");
        Screen.pull(guides, true);
        Screen.toast("暂未有新的更新");
    }

    @Test
    public void hotSpecialShowsThreeTopics() {
        open();
        ((TabLayout) activity.findViewById(R.id.news_tabLayout)).getTabAt(2).select();
        // Page 2 holds three topics, and scrolling to the last one makes it bind so that its title
        // can be read.
        RecyclerView topics = list(2, R.id.hotSpecial_recyclerView, 3);
        topics.scrollToPosition(2);
        Screen.until(() -> topics.findViewHolderForAdapterPosition(2) != null);
        assertEquals("那些年我们玩过的童年游戏",
                ((TextView) topics.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.hotSpecial_item_title)).getText().toString());
    }
}
