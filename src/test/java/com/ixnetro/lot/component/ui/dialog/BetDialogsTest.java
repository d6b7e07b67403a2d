/*
 * Drives three dialogs in a bare FragmentActivity under Robolectric: the bet confirmation, the
 * draw history and the play-rule fragment. Each test builds and shows its dialog, then reads views
 * by id and checks their texts, toasts and callbacks. config runs before every test, so App.config
 * always comes before the activity is built.
 */
package com.ixnetro.lot.component.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.PlayWayInfoDialog;
import com.ixnetro.lot.model.PlayWayModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testing.App;
import testing.Await;

/** The bet confirmation with its checks, the draw history and the play's rules. */
@RunWith(RobolectricTestRunner.class)
public class BetDialogsTest {
    private FragmentActivity activity;

    @Before
    public void config() throws Exception {
        App.config();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Casts without a check, so the id must name a TextView or a subclass such as EditText; an id
     * missing from the view gives a null and this throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmAddsOrPlacesAtTheTypedUnitWhenTheBalanceCoversIt() {
        // Each callback appends one line, so the list records which path fired and in what order;
        // an empty list means no confirmation went through.
        List<String> calls = new ArrayList<>();
        BetConfirmDialog dialog = new BetConfirmDialog.BetConfirmBuilder(activity, 9.8f, 0, true).setBalance(10f).setRebateRate(0)
                .setOdds(9.8f).setBetCount(3).setUnitPrize(0).setShowShare(true).setCallback(new BetConfirmDialog.BetConfirmCallback() {
                    @Override
                    public void onBetConfirm(float odds, long unitPrice, float rebate) {
                        calls.add("add " + odds + " " + unitPrice);
                    }

                    @Override
                    public void onQuickBetConfirm(boolean share, float odds, long unitFee, float rebate) {
                        calls.add("quick " + share + " " + odds + " " + unitFee);
                    }
                }).build();
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        // These are the texts expected for three bets before any unit is typed; the second odds
        // figure is half the given 9.8.
        assertEquals("合计 6.00 元", text(root, R.id.tv_confirm_total));
        assertEquals("赔率 9.800/4.900", text(root, R.id.tv_confirm_odds));
        ((EditText) root.findViewById(R.id.et_confirm_unit)).setText("5");
        // With three bets a unit of 5 comes to 15 against the balance of 10 set above, so the
        // quick button is expected to give a toast, keep the dialog open and call nothing.
        App.tap(root.findViewById(R.id.btn_confirm_quick));
        assertEquals("余额不足，请先充值", Await.toast());
        assertTrue(dialog.isShowing() && calls.isEmpty());
        ((EditText) root.findViewById(R.id.et_confirm_unit)).setText("");
        // An empty unit field is refused with its own prompt, here on the add button.
        App.tap(root.findViewById(R.id.btn_confirm_add));
        assertEquals("请输入单注金额", Await.toast());
        ((EditText) root.findViewById(R.id.et_confirm_unit)).setText("3");
        // Ticking share makes the quick callback's first argument true. A unit of 3 gives 9,
        // within the balance, and the callback receives 300, the typed amount times 100, after
        // which the dialog closes.
        root.findViewById(R.id.cb_confirm_share).performClick();
        App.tap(root.findViewById(R.id.btn_confirm_quick));
        assertEquals("[quick true 9.8 300]", calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void historyShowsTheLatestDrawsAndTellsWhenItCloses() {
        PlayWayModel play = new PlayWayModel();
        play.topPlayName = "五星";
        LotteryHistoryDialog.LotteryHistoryBuilder builder = new LotteryHistoryDialog.LotteryHistoryBuilder(activity, 1, play);
        LotteryHistoryDialog dialog = builder.build();
        // A one-slot array lets the lambda set the flag, since a local it captures must be
        // effectively final.
        boolean[] closed = new boolean[1];
        dialog.setDismissListener(() -> closed[0] = true);
        dialog.show();
        LinearLayout rows = dialog.findViewById(R.id.ll_history_rows);
        // Rows load asynchronously, so the test waits for twenty. The first row must read as an
        // issue of eight digits, a dash and three or four digits, followed by five comma-separated
        // digits.
        Await.until(() -> rows.getChildCount() == 20);
        assertEquals("开奖记录 · 五星", text(dialog.getWindow().getDecorView(), R.id.tv_history_title));
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().matches("第\\d{8}-\\d{3,4}期 \\d(,\\d){4}"));
        dialog.dismiss();
        // The dismiss listener may run later, so the flag is awaited rather than read at once.
        Await.until(() -> closed[0]);
    }

    @Test
    public void playInfoShowsTheRuleAndExample() {
        // Padding and width are set on the returned object before it is added to the support
        // FragmentManager. That transaction runs later, hence the wait for the tag.
        PlayWayInfoDialog.show("每位至少选1个号码", "开奖12345即中奖", null).setPadding(16).setWidth(300).show(activity.getSupportFragmentManager());
        Await.until(() -> activity.getSupportFragmentManager().findFragmentByTag("PlayWayInfoDialog") != null);
        PlayWayInfoDialog dialog = (PlayWayInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("PlayWayInfoDialog");
        // Rule and example are read from the first child of the fragment's root view; the expected
        // text puts a heading before each, with a blank line between the two parts.
        String shown = ((TextView) ((android.view.ViewGroup) dialog.getView()).getChildAt(0)).getText().toString();
        assertEquals("玩法说明\n每位至少选1个号码\n\n举例\n开奖12345即中奖", shown);
    }
}
