/*
 * Lists bet orders as one text row each. initView titles the screen from the optional lottery
 * extra and builds an adapter whose row text comes from OrderDetailDialog.describe. It then asks
 * ApiClient.getOrders for the records, filtered by lotteryId or unfiltered when no lottery was
 * passed. The answer fills the adapter, and a tap hands that row's order to OrderDetailDialog
 * through DialogManager. The activity also serves as the BaseView given to the callback and the
 * dialog.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.dialog.OrderDetailDialog;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.RecordDetailModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.DialogManager;

import java.util.List;

import io.reactivex.ObservableTransformer;

/** The user's bets, of one lottery (extra "LotteryModelData") or all; a tap shows the order. */
public class OrderRecordsActivity extends BaseActivity implements BaseView {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_multi_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        LotteryModel lottery = getIntent().getParcelableExtra("LotteryModelData");
        TitleBarView titleBar = findViewById(R.id.title_bar);
        // With a lottery, its name is put in front of the records label, so a lottery named X
        // shows X followed by the label; without one, the bare label is shown.
        titleBar.setTitleMainText(lottery == null ? getString(R.string.bet_records) : lottery.name + getString(R.string.bet_records));
        titleBar.setOnLeftTextClickListener(v -> finish());
        BaseQuickAdapter<RecordDetailModel, BaseViewHolder> adapter = new BaseQuickAdapter<RecordDetailModel, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, RecordDetailModel item) {
                helper.setText(R.id.tv_row_text, OrderDetailDialog.describe(OrderRecordsActivity.this, item));
            }
        };
        adapter.setOnItemClickListener((a, view, position) -> {
            RecordDetailModel order = adapter.getItem(position);
            // The dialog is built from the tapped row's orderId and subId plus the current user's
            // nickname from UserProvider.
            DialogManager.getInstance().show(new OrderDetailDialog(this, this, order.orderId, order.subId, UserProvider.getInstance().getNickname()));
        });
        RecyclerView list = findViewById(R.id.rcv_multi_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // A null lotteryId is sent when no lottery extra was given. bindToLifecycle ties the
        // request to this activity's lifecycle before subscribing.
        ApiClient.getInstance().getOrders(lottery == null ? null : lottery.lotteryId).compose(ApiSchedulers.applySchedulers())
                .compose(bindToLifecycle()).subscribe(new ApiCallback<List<RecordDetailModel>>(this) {
            @Override
            protected void onSuccess(long systemTime, List<RecordDetailModel> orders) {
                adapter.setNewData(orders);
                // The empty view is attached only after the answer arrives, so no empty
                // placeholder shows while loading; an empty list then shows it.
                adapter.setEmptyView(LayoutInflater.from(OrderRecordsActivity.this).inflate(R.layout.layout_emptyview, list, false));
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
            }
        });
    }

    /**
     * Lets collaborators that take this activity as a BaseView bind their own streams to its
     * lifecycle.
     */
    @Override
    public <T> ObservableTransformer<T, T> getLifecycleProvider() {
        return bindToLifecycle();
    }
}
