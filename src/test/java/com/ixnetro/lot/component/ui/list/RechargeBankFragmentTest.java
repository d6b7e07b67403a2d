/*
 * Drives the bank-transfer recharge screen under Robolectric. The setup registers a fresh user,
 * waits for the pay-way list, clicks its one entry and starts the bank screen from the intent that
 * click recorded. The tests then read the screen's labels, switch the receiving bank through its
 * dialog, copy the account number and submit transfer reports. They check the screen's toasts and
 * dialog, and the records and balance that ApiClient returns. `report` fills both fields and
 * presses confirm, so each validation case is one call followed by one toast check.
 */
package com.ixnetro.lot.component.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.RechargeBankActivity;
import com.ixnetro.lot.component.ui.activity.RechargeIndexActivity2;
import com.ixnetro.lot.model.RecordRechargeModel;
import com.ixnetro.lot.okhttp.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.App;
import testing.Await;

/** Bank transfer: a pay way's receiving accounts, copying them, and reporting a transfer. */
@RunWith(RobolectricTestRunner.class)
public class RechargeBankFragmentTest {

    private RechargeBankActivity bank;

    /** A new user opens the first pay way of the recharge screen. */
    @Before
    public void openBankTransfer() throws Exception {
        // config runs first, so the previous test's screens are destroyed and the config's
        // addresses are saved before any request is made here.
        App.config();
        App.register("pass123");
        // get() gives the activity after setup() has taken it through create, start and resume.
        RechargeIndexActivity2 index = App.start(RechargeIndexActivity2.class, null).get();
        RecyclerView ways = index.findViewById(R.id.rcv_pay_ways);
        // The list fills from the network off the main thread, so poll the looper until it holds
        // exactly one item; any other count fails after Await's 15 s.
        Await.until(() -> ways.getChildCount() == 1);
        // Robolectric records the intent this click starts instead of launching a screen.
        ways.getChildAt(0).performClick();
        // Starting the recorded intent through App.start puts the bank screen on App's list, so
        // the next test's config() destroys it.
        bank = App.start(RechargeBankActivity.class, shadowOf(index).getNextStartedActivity()).get();
    }

    /**
     * Works for EditText as well, since it extends TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call is one submission; a refused one shows its reason as a toast, which the caller
     * reads with Await.toast().
     */
    private void report(String amount, String depositor) {
        ((EditText) bank.findViewById(R.id.et_charge_amount)).setText(amount);
        ((EditText) bank.findViewById(R.id.et_username)).setText(depositor);
        bank.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void showsTheReceivingAccountAndSwitchesBank() {
        assertEquals("银行转账", text(bank, R.id.tv_title_main));
        assertEquals("工商银行", text(bank, R.id.tv_bank_name));
        assertEquals("100.00 - 50000.00元", text(bank, R.id.tv_range));
        assertEquals("某某科技有限公司", text(bank, R.id.tv_account_name));
        assertEquals("6222020200112233445", text(bank, R.id.tv_bank_num));
        assertEquals("存款人", text(bank, R.id.tv_userbank));
        // The bank row opens an AlertDialog list; clickOnItem(1) picks its second entry, and the
        // labels must follow it, including a smaller upper limit.
        bank.findViewById(R.id.rl_bank_info).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("招商银行", text(bank, R.id.tv_bank_name));
        assertEquals("100.00 - 20000.00元", text(bank, R.id.tv_range));
        assertEquals("上海分行营业部", text(bank, R.id.tv_bank__open_name));
    }

    @Test
    public void copiesTheAccount() {
        bank.findViewById(R.id.ll_copy_account).performClick();
        // Await.toast() idles the main looper first, so the toast posted by the click has been
        // shown.
        assertEquals("已经复制到剪贴板", Await.toast());
        ClipboardManager clipboard = (ClipboardManager) bank.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must equal the account number the screen showed.
        assertEquals("6222020200112233445", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The report only records an order: it stays pending and the balance does not move. */
    @Test
    public void reportedTransferIsKeptPending() {
        // 100.5 lies inside the 100.00 - 50000.00 range shown for the first bank, so it passes
        // validation.
        report("100.5", "王小明");
        // The success dialog comes only after the network reply, so poll until one exists and is
        // showing.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("订单提交成功,我们将在5分钟内为您添加额度!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A successful report empties the amount field.
        assertEquals("", text(bank, R.id.et_charge_amount));
        // The newest record is read as the first of the list.
        RecordRechargeModel order = ApiClient.getInstance().getRechargeRecords().blockingFirst().data.get(0);
        assertEquals(0, order.status);
        assertEquals(100.5, order.amount, 0);
        assertEquals("王小明", order.depositor);
        // A freshly registered user starts at 0, and reporting alone must leave it there.
        assertEquals(0, ApiClient.getInstance().getUserInfo().blockingFirst().data.balance, 0);
    }

    @Test
    public void amountAndDepositorRules() {
        // With an empty amount, this check comes before any check on the depositor.
        report("", "王小明");
        assertEquals("请输入充值金额", Await.toast());
        // 99.99 is just below the 100.00 minimum.
        report("99.99", "王小明");
        assertEquals("输入的充值金额在100.00—50000.00之间哦", Await.toast());
        EditText amount = bank.findViewById(R.id.et_charge_amount);
        // The field's filter turns this input into 123.45: the minus and the leading point go, and
        // only two decimals stay.
        amount.setText("-.123.456");
        assertEquals("123.45", amount.getText().toString());
        // 50000 is the upper limit itself and is accepted, so the depositor check is what fails.
        report("50000", "");
        assertEquals("请输入银行户名", Await.toast());
        // Latin letters are refused; only 2 to 15 Chinese characters, plus the middle dot, pass.
        report("50000", "Wang");
        assertEquals("请输入2-15个汉字，可输入·", Await.toast());
        report("50000", "阿卜杜拉·买买提");
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The stored depositor keeps the middle dot that the name carried.
        assertTrue(ApiClient.getInstance().getRechargeRecords().blockingFirst().data.get(0).depositor.contains("·"));
    }
}
