/*
 * Robolectric tests that go from the recharge or withdraw screen's title-bar button to the records
 * list, and then to one record's detail screen. They check the fields shown and the text the copy
 * buttons put on the clipboard. Each test loads the config and logs in as demo, so the list holds
 * demo's records. The record helper chains the screens: each one is started with the intent its
 * predecessor started, so extras pass along as in real navigation.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixnetro.lot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;
import testing.Await;

/** The records list of the recharge and withdraw screens, and a record's detail. */
@RunWith(RobolectricTestRunner.class)
public class MoneyRecordActivityTest {

    @Before
    public void config() throws Exception {
        App.config();
        App.login("demo", "demo123");
    }

    /**
     * Returns a TextView's text as a String, so it can be compared with assertEquals.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From a money screen's title bar to its records (demo's, from the data file), then to the one at row. */
    private static MoneyRecordItemActivity record(Class<? extends Activity> screen, int row) {
        Activity money = App.start(screen, null).get();
        money.findViewById(R.id.tv_title_right).performClick();
        // The intent the money screen started is handed to App.start, so the records screen gets
        // the same extras the real tap would give it.
        MoneyRecordActivity records = App.start(MoneyRecordActivity.class, shadowOf(money).getNextStartedActivity()).get();
        RecyclerView list = records.findViewById(R.id.rcv_multi_list);
        // The list fills asynchronously. Waiting for more children than row keeps getChildAt(row)
        // from being null; for example, row 1 needs at least 2 children.
        Await.until(() -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        Intent intent = shadowOf(records).getNextStartedActivity();
        return App.start(MoneyRecordItemActivity.class, intent).get();
    }

    @Test
    public void rechargeRecordShowsItsDetailAndCopiesTheOrder() {
        // Row 0 from the recharge screen: the status must be shown in red and the withdraw section
        // must be hidden.
        MoneyRecordItemActivity item = record(RechargeIndexActivity2.class, 0);
        assertEquals("充值成功", text(item, R.id.tv_rec_status));
        assertEquals(item.getColor(R.color.tv_red), ((TextView) item.findViewById(R.id.tv_rec_status)).getCurrentTextColor());
        assertEquals("500.00元", text(item, R.id.tv_rhc_rec_amount));
        assertEquals("银行入款", text(item, R.id.tv_rhc_rec_type));
        assertEquals("王小明", text(item, R.id.tv_rhc_rec_payee));
        assertEquals("充值成功，款项已到账", text(item, R.id.tv_rec_illustration));
        // Recharge and withdraw records share this detail screen, and the withdraw scroll view is
        // hidden for a recharge.
        assertEquals(View.GONE, item.findViewById(R.id.scv_withdraw).getVisibility());
        item.findViewById(R.id.btn_copy).performClick();
        assertEquals("复制成功", Await.toast());
        ClipboardManager clipboard = (ClipboardManager) item.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("R20240228001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withdrawRecordShowsItsDetailWithTheAccountMasked() {
        // Row 1 from the withdraw screen: the account shows only its outer digits with asterisks
        // between, while the copy button copies the order number.
        MoneyRecordItemActivity item = record(WithdrawActivity.class, 1);
        assertEquals("提现成功", text(item, R.id.tv_rec_status));
        assertEquals("100.50元", text(item, R.id.tv_wtd_rec_amount));
        assertEquals("6222****7890", text(item, R.id.tv_wtd_rec_account));
        assertEquals("王小明", text(item, R.id.tv_rec_wtd_username));
        assertEquals(View.VISIBLE, item.findViewById(R.id.ll_rec_remark).getVisibility());
        item.findViewById(R.id.btn_withdraw_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) item.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("W20240301001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
