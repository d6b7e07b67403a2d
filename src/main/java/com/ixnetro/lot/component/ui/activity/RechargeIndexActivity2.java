package com.ixnetro.lot.component.ui.activity;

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
import com.ixnetro.lot.component.ui.dialog.TipDialog;
import com.ixnetro.lot.model.PayWay2;
import com.ixnetro.lot.model.PayWayModel2;
import com.ixnetro.lot.okhttp.ApiClient;

import java.util.List;
import java.util.Locale;

/**
 * Recharge: the ways to pay in, from the server; a way shows its receiving accounts (bank, holder,
 * number, the amounts it takes).
 */
public class RechargeIndexActivity2 extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge_index;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> finish());
        BaseQuickAdapter<PayWayModel2, BaseViewHolder> adapter = new BaseQuickAdapter<PayWayModel2, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, PayWayModel2 item) {
                helper.setText(R.id.tv_row_text, item.title);
            }
        };
        adapter.setOnItemClickListener((a, view, position) -> showWay(adapter.getItem(position)));
        RecyclerView list = findViewById(R.id.rcv_pay_ways);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ApiClient.getInstance().getPayWays().compose(ApiSchedulers.applySchedulers()).compose(bindToLifecycle())
                .subscribe(new ApiCallback<List<PayWayModel2>>(this) {
                    @Override
                    protected void onSuccess(long systemTime, List<PayWayModel2> ways) {
                        adapter.setNewData(ways);
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        ToastUtils.show(msg);
                    }
                });
    }

    private void showWay(PayWayModel2 way) {
        StringBuilder text = new StringBuilder();
        for (PayWay2 account : way.payways) {
            text.append(String.format(Locale.CHINA, "%s\n%s  %s\n%s\n%.2f - %.2f元\n\n", account.receiveBank, account.receiveName,
                    account.bankAccount, account.bankAddress, account.minAmount, account.maxAmount));
        }
        new TipDialog(this, true).setTitle(way.title).setMessage(text.toString().trim()).setRightButton("确定").show();
    }
}
