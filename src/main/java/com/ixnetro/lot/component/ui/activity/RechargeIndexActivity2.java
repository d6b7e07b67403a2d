/*
 * Loads the pay ways with ApiClient.getPayWays and shows each by its title in a RecyclerView. A
 * tap passes that PayWayModel2 as the model extra to RechargeBankActivity, which reads it back
 * with getSerializableExtra. The request is bound to this activity's lifecycle. On failure only a
 * toast with the server message appears, and the list stays empty.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.PayWayModel2;
import com.ixnetro.lot.okhttp.ApiClient;

import java.util.List;

/**
 * Recharge: the ways to pay in, from the server; a way opens RechargeBankActivity with its
 * receiving accounts (extra "model"), where a transfer is reported. The title bar's right text
 * opens the recharge records.
 */
public class RechargeIndexActivity2 extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge_index;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> finish());
        // Opens MoneyRecordActivity with flag recharge; the withdraw screen opens the same
        // activity with flag withdraw.
        findViewById(R.id.tv_title_right).setOnClickListener(v ->
                startActivity(new Intent(this, MoneyRecordActivity.class).putExtra("flag", "recharge")));
        BaseQuickAdapter<PayWayModel2, BaseViewHolder> adapter = new BaseQuickAdapter<PayWayModel2, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, PayWayModel2 item) {
                helper.setText(R.id.tv_row_text, item.title);
            }
        };
        adapter.setOnItemClickListener((a, view, position) ->
                startActivity(new Intent(this, RechargeBankActivity.class).putExtra("model", adapter.getItem(position))));
        RecyclerView list = findViewById(R.id.rcv_pay_ways);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ApiClient.getInstance().getPayWays().compose(ApiSchedulers.applySchedulers()).compose(bindToLifecycle())
                .subscribe(new ApiCallback<List<PayWayModel2>>(this) {
                    @Override
                    protected void onSuccess(long systemTime, List<PayWayModel2> ways) {
                        // setNewData replaces the null list the adapter started with. No empty
                        // view is set here, so an empty answer leaves the list blank.
                        adapter.setNewData(ways);
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        ToastUtils.show(msg);
                    }
                });
    }
}
