/*
 * Robolectric tests for the two list pages of the lottery home in MainActivity (pages 0 and 1) and
 * for a ProficientFragment hosted on its own. Each test starts from the state App.config sets up
 * and polls with Await.until until the asynchronous data has arrived. It then lays the lists out
 * by hand so their rows exist before it clicks them. Navigation is checked through the intent that
 * shadowOf records, without starting the target activity.
 */
package com.ixnetro.lot.component.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.FootballBetActivity;
import com.ixnetro.lot.component.ui.activity.MainActivity;
import com.ixnetro.lot.component.ui.activity.SingleLotLuckyActivity;
import com.ixnetro.lot.model.LotteryLuckyNumModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.App;
import testing.Await;

/** The buy hall and the lottery hall (pages 0 and 1 of the lottery home), and the experts' ranking. */
@RunWith(RobolectricTestRunner.class)
public class LotteryHallsTest {

    @Before
    public void config() throws Exception {
        App.config();
    }

    /**
     * Reaches a page fragment through the main ViewPager's adapter; the cast assumes that adapter
     * is a support FragmentPagerAdapter.
     */
    private static Fragment page(MainActivity activity, int index) {
        return ((android.support.v4.app.FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.vp_lot_main)).getAdapter()).getItem(index);
    }

    /**
     * Returns -1 while the tab's fragment has no view yet, so Await.until keeps polling instead of
     * failing on a null view.
     */
    private static int rows(ViewPager tabs, int tab) {
        View list = ((android.support.v4.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(tab).getView();
        return list == null ? -1 : ((RecyclerView) list).getAdapter().getItemCount();
    }

    /** Lays a list out on a phone-sized screen, so that its rows exist. */
    private static void layout(View view) {
        // Fixed 480 by 800 pixel specs with EXACTLY, so the list's size, and with it how many rows
        // get bound, does not depend on the host window.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void buyHallSortsTheLotteriesIntoItsTabsOpensFootballsAndLocksTheirScrolling() {
        MainActivity activity = App.start(MainActivity.class, null).get();
        View hall = page(activity, 0).getView();
        ViewPager tabs = hall.findViewById(R.id.view_pager);
        // Waits for all four tabs together, since their counts (8, 5, 2 and 1) arrive
        // independently; the last tab holds the single row clicked below.
        Await.until(() -> rows(tabs, 0) == 8 && rows(tabs, 1) == 5 && rows(tabs, 2) == 2 && rows(tabs, 3) == 1);
        assertEquals("竞技彩", ((TabLayout) hall.findViewById(R.id.tab_layout)).getTabAt(3).getText().toString());
        RecyclerView all = (RecyclerView) ((android.support.v4.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView();
        layout(all);
        // Only the first row is checked, and only the fixed prefix of its countdown text, because
        // the remaining part changes over time.
        assertTrue(((TextView) all.getChildAt(0).findViewById(R.id.tv_list_countdown)).getText().toString().startsWith("距第"));
        RecyclerView football = (RecyclerView) ((android.support.v4.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(3).getView();
        layout(football);
        // Clicking the only row of tab 3 must start the bet screen for lottery id 8; the default 0
        // makes a missing extra fail the check.
        football.getChildAt(0).performClick();
        android.content.Intent bet = shadowOf(activity).getNextStartedActivity();
        assertEquals(FootballBetActivity.class.getName(), bet.getComponent().getClassName());
        assertEquals(8, bet.getIntExtra("key_lottery_id", 0));
        View lock = hall.findViewById(R.id.tv_title_right);
        // Each tap toggles the selected state of the title-right view, so two taps return it to
        // unselected.
        App.tap(lock);
        assertTrue(lock.isSelected());
        App.tap(lock);
        assertFalse(lock.isSelected());
    }

    @Test
    public void lotteryHallShowsTheLatestDrawsAndOpensALotterysDraws() {
        MainActivity activity = App.start(MainActivity.class, null).get();
        // Switches to page 1 before its fragment's view is read on the next line.
        activity.selectTab(1);
        RecyclerView draws = page(activity, 1).getView().findViewById(R.id.recyclerView);
        Await.until(() -> draws.getAdapter().getItemCount() == 8);
        layout(draws);
        TextView numbers = draws.getChildAt(0).findViewById(R.id.tv_hall_numbers);
        // The drawn numbers are shown comma-separated, five of them for the first row.
        assertEquals(5, numbers.getText().toString().split(",").length);
        draws.getChildAt(0).performClick();
        android.content.Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleLotLuckyActivity.class.getName(), opened.getComponent().getClassName());
        // The clicked row's model travels as the parcelable extra under "LOT_DATA".
        assertEquals("重庆时时彩", ((LotteryLuckyNumModel) opened.getParcelableExtra("LOT_DATA")).name);
    }

    @Test
    public void expertsRankByWinningsAndPageOnToTheEnd() {
        // A bare FragmentActivity hosts the fragment, and commitNow attaches it synchronously so
        // getView is not null on the next line.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProficientFragment experts = new ProficientFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, experts).commitNow();
        RecyclerView list = experts.getView().findViewById(R.id.rcv_proficient);
        com.ixnetro.lot.adapter.ProficientAdapter adapter = (com.ixnetro.lot.adapter.ProficientAdapter) list.getAdapter();
        Await.until(() -> adapter.getData().size() == 17);
        layout(list);
        // findViewById returns the first matching view, which here sits in the list's header.
        assertEquals("三星王", ((TextView) list.findViewById(R.id.tv_gold_nickname)).getText().toString());
        assertEquals("￥ 87874.83", ((TextView) list.findViewById(R.id.tv_gold_bonus)).getText().toString());
        assertEquals("不中先生", ((TextView) list.findViewById(R.id.tv_copper_nickname)).getText().toString());
        // The first data entry is not the gold one, so the header ranking does not follow list
        // order.
        assertEquals("小赢即走", adapter.getData().get(0).nickname);
        // the footer row asks for the next page (page 1: the last five)
        list.scrollToPosition(adapter.getItemCount() - 1);
        // Laying out again after the scroll binds the footer row, which loads page 1; 17 plus 5
        // gives 22.
        layout(list);
        Await.until(() -> adapter.getData().size() == 22);
    }
}
