/*
 * Lists the user's recharge or withdrawal records from one request chosen by the "flag" extra. One
 * Parcelable adapter serves both record types. Each row is formatted by `row`, and a tap passes
 * the same flag and the tapped record to MoneyRecordItemActivity. The Records callback fills the
 * adapter and only then attaches the empty view.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.RecordRechargeModel;
import com.ixnetro.lot.model.RecordWithdrawModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.RechargeStatusUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The user's recharges (extra "flag" = "recharge") or withdrawals (any other flag), newest first;
 * a tap opens the record in MoneyRecordItemActivity with the same flag.
 */
public class MoneyRecordActivity extends BaseActivity {

    private BaseQuickAdapter<Parcelable, BaseViewHolder> adapter;
    private RecyclerView list;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_multi_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Passed on to the item screen as it came, including null; anything but "recharge" means
        // withdrawals.
        String flag = getIntent().getStringExtra("flag");
        boolean recharge = "recharge".equals(flag);
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText(getString(recharge ? R.string.money_recharge_records : R.string.money_withdraw_records));
        titleBar.setOnLeftTextClickListener(v -> finish());
        // Typed as Parcelable so both record models share one adapter and can be sent as the
        // "data" extra.
        adapter = new BaseQuickAdapter<Parcelable, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, Parcelable item) {
                helper.setText(R.id.tv_row_text, row(item));
            }
        };
        // The record is taken from the adapter at tap time, so the list must already be loaded.
        adapter.setOnItemClickListener((a, view, position) -> startActivity(new Intent(this, MoneyRecordItemActivity.class)
                .putExtra("flag", flag).putExtra("data", adapter.getItem(position))));
        list = findViewById(R.id.rcv_multi_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Both branches use the same Records callback, which differs only in the element type.
        if (recharge) {
            ApiClient.getInstance().getRechargeRecords().compose(ApiSchedulers.applySchedulers()).compose(bindToLifecycle())
                    .subscribe(new Records<>());
        } else {
            ApiClient.getInstance().getWithdrawRecords().compose(ApiSchedulers.applySchedulers()).compose(bindToLifecycle())
                    .subscribe(new Records<>());
        }
    }

    /** Applied when, how much, and where it stands. */
    private static String row(Parcelable item) {
        // A RecordRechargeModel gets recharge status text; any other item is cast to
        // RecordWithdrawModel. For example, time T, amount 12.5 and its status give "T    12.50元
        // status". Locale.CHINA keeps a dot as the decimal sign.
        if (item instanceof RecordRechargeModel) {
            RecordRechargeModel record = (RecordRechargeModel) item;
            return String.format(Locale.CHINA, "%s    %.2f元    %s", record.applyTime, record.amount, RechargeStatusUtil.getRechargeStatus(record.status));
        }
        RecordWithdrawModel record = (RecordWithdrawModel) item;
        return String.format(Locale.CHINA, "%s    %.2f元    %s", record.applyTime, record.amount, RechargeStatusUtil.getWithdrawStatus(record.status));
    }

    private class Records<T extends Parcelable> extends ApiCallback<List<T>> {
        Records() {
            super(MoneyRecordActivity.this);
        }

        @Override
        protected void onSuccess(long systemTime, List<T> records) {
            // The list is copied because a List<T> cannot be passed where the adapter expects a
            // List<Parcelable>.
            adapter.setNewData(new ArrayList<>(records));
            // Set after the data, so the empty view shows only for a successful load that returned
            // no records.
            adapter.setEmptyView(LayoutInflater.from(MoneyRecordActivity.this).inflate(R.layout.layout_emptyview, list, false));
        }

        @Override
        protected void onError(int code, String msg) {
            // On an error only the toast shows; the list keeps no data and has no empty view.
            ToastUtils.show(msg);
        }
    }
}
