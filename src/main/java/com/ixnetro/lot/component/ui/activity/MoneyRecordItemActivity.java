/*
 * Shows the details of one money record passed in the intent. The "flag" extra chooses between a
 * recharge record and a withdrawal record. Each is read as a Parcelable "data" extra and shown in
 * its own scroll view while the other is hidden. initViews must run before bindRecord because
 * bindRecord writes into the views it looks up. Status codes set the status text, its color, the
 * remark area and the success icon, and copy buttons put the order id on the clipboard.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.base.BaseAbUIActivity;
import com.ixnetro.lot.model.RecordRechargeModel;
import com.ixnetro.lot.model.RecordWithdrawModel;
import com.ixnetro.lot.util.LogUtil;
import com.ixnetro.lot.util.RechargeStatusUtil;
import com.ixnetro.lot.util.TimeFormatUtil;
import com.ixnetro.lot.util.ToastHelper;

import java.text.DecimalFormat;
import java.util.Locale;

public class MoneyRecordItemActivity extends BaseAbUIActivity {
    /**
     * Views shared by both record kinds; the two scroll views are toggled so only one record
     * layout is visible.
     */
    private TextView applyText;
    private TextView statusText;
    private ScrollView withdrawScroll;
    private ScrollView rechargeScroll;
    private LinearLayout remarkLayout;
    private TextView illustrationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_record_item);
        initViews();
        initListeners();
        // Depends on the views looked up by initViews.
        bindRecord();


    }

    private void bindRecord() {

        Intent intent = getIntent();

        // Any flag other than "recharge" is shown as a withdrawal; the flag extra is dereferenced
        // directly, so the caller has to set it.
        if (intent.getStringExtra("flag").equals("recharge")) {
            rechargeScroll.setVisibility(View.VISIBLE);
            withdrawScroll.setVisibility(View.GONE);
            RecordRechargeModel item = intent.getParcelableExtra("data");
            // The status text comes from RechargeStatusUtil, and status 2 also turns it red.
            statusText.setText(RechargeStatusUtil.getRechargeStatus(item.status));
            if (item.status == 2) {
                statusText.setTextColor(getResources().getColor(R.color.tv_red));
            }
            applyText.setText(getString(R.string.recharge_rec_commit_suc));
            // An empty order id hides the copy button, though its listener is still attached
            // below.
            if (TextUtils.isEmpty(item.orderId)) {
                findViewById(R.id.btn_copy).setVisibility(View.GONE);
            }
            findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clipData = ClipData.newPlainText("", String.valueOf(item.orderId));
                        clipboard.setPrimaryClip(clipData);
                        ToastHelper.show(getApplicationContext(), "复制成功");
                    }

                }
            });
            TextView timeView = findViewById(R.id.tv_rhc_rec_apply_t);
            timeView.setText(item.applyTime);
            TextView orderNo = findViewById(R.id.tv_rhc_rec_order_no);
            orderNo.setText(item.orderId);
            TextView amount = findViewById(R.id.tv_rhc_rec_amount);
            // Uses two fixed decimals in the China locale, then the yuan suffix; 12.5 becomes
            // "12.50元".
            String content = String.format(Locale.CHINA, "%.2f", item.amount).concat("元");
            amount.setText(content);
            TextView payPlatform = findViewById(R.id.tv_rhc_rec_plf);
            payPlatform.setText(item.paymentPlatform);
            TextView payee = findViewById(R.id.tv_rhc_rec_payee);
            payee.setText(item.depositor);
            TextView processTime = findViewById(R.id.tv_rhc_rec_process_t);
            processTime.setText(TimeFormatUtil.formatTime(item.processedTimestamp));
            String type = "";
            // Types 1, 2, 3 and 7 map to fixed labels; any other code falls back to the payment
            // platform name.
            switch (item.type) {
                case 1:
                    type = "第三方支付";
                    break;
                case 2:
                    type = "银行入款";
                    break;
                case 3:
                    type = "快速入款";
                    break;
                case 7:
                    type = "手工加款";
                    break;
                default:
                    type = item.paymentPlatform;
                    break;
            }
            TextView rechargeType = findViewById(R.id.tv_rhc_rec_type);
            rechargeType.setText(type);
            // Status 0 hides the processing time but keeps its space in the layout.
            processTime.setVisibility(item.status == 0 ? View.INVISIBLE : View.VISIBLE);
            // Status 3 shows the remark with the customer-service text. Status 2 shows it with the
            // success hint filled with the recharge word and swaps the icon. Every other status
            // hides the remark.
            switch (item.status) {
                case 3:
                    remarkLayout.setVisibility(View.VISIBLE);
                    illustrationText.setText(getText(R.string.know_more_os));
                    break;
                case 2://充值成功
                    remarkLayout.setVisibility(View.VISIBLE);
                    illustrationText.setText(String.format(getString(R.string.recharge_or_withdraw_success_hint), "充值"));
                    findViewById(R.id.imv_rec_icon).setBackgroundResource(R.drawable.money_record_suc);
                    break;
                default:
                    remarkLayout.setVisibility(View.GONE);
            }
        } else {
            rechargeScroll.setVisibility(View.GONE);
            withdrawScroll.setVisibility(View.VISIBLE);
            RecordWithdrawModel item = intent.getParcelableExtra("data");

            // Withdrawals use their own status mapping and mark status 2 in orange rather than
            // red.
            statusText.setText(RechargeStatusUtil.getWithdrawStatus(item.status));
            if (item.status == 2) {
                statusText.setTextColor(getResources().getColor(R.color.tv_orange));
            }
            applyText.setText(getString(R.string.withdraw_rec_commit_suc));
            ((TextView) findViewById(R.id.tv_wtd_rec_apply_time)).setText(item.applyTime);
            ((TextView) findViewById(R.id.tv_rec_wtd_order_no)).setText(item.orderId);

            // Keeps at least one integer digit and exactly two decimals: 0.5 becomes "0.50" and
            // 1234.567 becomes "1234.57", followed by the currency string.
            DecimalFormat df = new DecimalFormat("##0.00");
            ((TextView) findViewById(R.id.tv_wtd_rec_amount)).setText(df.format(item.amount).concat(getString(R.string.rmb_y)));
            ((TextView) findViewById(R.id.tv_wtd_rec_bank)).setText(item.bank);
            // Accounts longer than four characters show the first four and last four around
            // "****", so "6222020012345678" becomes "6222****5678". A five-character "12345"
            // becomes "1234****2345" because the ends overlap. Four characters or fewer are shown
            // as they are.
            if (item.collectionAccount.length() > 4) {
                String account = item.collectionAccount.substring(0, 4) + "****" + item.collectionAccount.substring(item.collectionAccount.length() - 4, item.collectionAccount.length());
                ((TextView) findViewById(R.id.tv_wtd_rec_account)).setText(account);
            } else {
                ((TextView) findViewById(R.id.tv_wtd_rec_account)).setText(item.collectionAccount);
            }

            ((TextView) findViewById(R.id.tv_wtd_rec_process_t)).setText(item.processedTime);
            ((TextView) findViewById(R.id.tv_rec_wtd_username)).setText(item.payee);

            // Same remark rules as the recharge branch, with the withdrawal word in the success
            // hint.
            switch (item.status) {
                case 3:
                    remarkLayout.setVisibility(View.VISIBLE);
                    illustrationText.setText(getText(R.string.know_more_os));
                    break;
                case 2://提现成功
                    remarkLayout.setVisibility(View.VISIBLE);
                    illustrationText.setText(String.format(getString(R.string.recharge_or_withdraw_success_hint), "提现"));
                    findViewById(R.id.imv_rec_icon).setBackgroundResource(R.drawable.money_record_suc);
                    break;
                default:
                    remarkLayout.setVisibility(View.GONE);
            }
            // Same hide-on-empty rule for the withdrawal copy button.
            if (TextUtils.isEmpty(item.orderId)) {
                findViewById(R.id.btn_withdraw_copy).setVisibility(View.GONE);
            }
            findViewById(R.id.btn_withdraw_copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clipData = ClipData.newPlainText("", String.valueOf(item.orderId));
                        clipboard.setPrimaryClip(clipData);
                        ToastHelper.show(getApplicationContext(), "复制成功");
                    }

                }
            });

        }

        // Set after both branches, this replaces the recharge listener on btn_copy. It copies
        // whatever text the recharge order-number view shows. When no clipboard service is
        // returned, it shows a toast saying copying is unsupported.
        findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", ((TextView) findViewById(R.id.tv_rhc_rec_order_no)).getText().toString());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    ToastHelper.show(getApplicationContext(), "复制成功");
                } else {
                    ToastHelper.show(getApplicationContext(), "系统版本较低，暂不支持复制哦");
                }
            }
        });

    }

    @Override
    protected void onResultReceived(int requestCode, String result) {
        super.onResultReceived(requestCode, result);
        // Only logs results delivered through the base class.
        LogUtil.print("MoneyRecordItemActivity----->result-->" + result);
    }

    @Override
    protected void initViews() {
        initWindow();
        initTitleBar();
        setTitleText(getString(R.string.order_detail));
        applyText = findViewById(R.id.tv_rec_apply);
        statusText = findViewById(R.id.tv_rec_status);
        withdrawScroll = findViewById(R.id.scv_withdraw);
        rechargeScroll = findViewById(R.id.scv_recharge);
        remarkLayout = findViewById(R.id.ll_rec_remark);
        illustrationText = findViewById(R.id.tv_rec_illustration);
    }

    @Override
    protected void onTitleBackClick() {
        finish();
    }
}
