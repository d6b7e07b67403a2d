/*
 * Shows one order's bet in a dialog and lets the user follow it. onCreate sets the title, starts
 * the detail request and wires 跟单 to the follow request. Both requests run on the ApiSchedulers
 * schedulers and are bound to the host view's lifecycle provider. describe builds the text that
 * order rows share.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.ChatOrderModel;
import com.ixnetro.lot.model.RecordDetailModel;
import com.ixnetro.lot.okhttp.ApiClient;

import java.util.Locale;

/**
 * A bet of an order (a shared one in a chat room, or the user's own): lottery, issue, play,
 * numbers, count and money, and its draw. 跟单 places the same bet on the issue now on sale.
 */
public class OrderDetailDialog extends Dialog {
    private final BaseView view;
    private final String orderId;
    /**
     * Together with orderId, names one bet within an order for both requests.
     */
    private final int subId;
    private final String nickname;
    private boolean planner;

    public OrderDetailDialog(Context context, BaseView view, ChatOrderModel order, String nickname) {
        // A chat order carries a numeric orderId, which is turned into text here.
        this(context, view, String.valueOf(order.orderId), order.subId, nickname);
    }

    public OrderDetailDialog(Context context, BaseView view, String orderId, int subId, String nickname) {
        super(context);
        this.view = view;
        this.orderId = orderId;
        this.subId = subId;
        this.nickname = nickname;
    }

    /** A planner's order is titled as the planner's. */
    public void setPlanner(boolean planner) {
        // Read only in onCreate, so it must be set before the dialog is first shown.
        this.planner = planner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_order_detail);
        ((TextView) findViewById(R.id.tv_order_title)).setText(getContext().getString(planner ? R.string.bet_order_of_planner : R.string.bet_order_of, nickname));
        TextView detail = findViewById(R.id.tv_order_detail);
        findViewById(R.id.btn_order_close).setOnClickListener(v -> dismiss());
        // Following places the bet on the server. The dialog closes only on success; an error
        // leaves it open and toasts the server's message.
        findViewById(R.id.btn_order_follow).setOnClickListener(v -> ApiClient.getInstance().followOrder(orderId, subId)
                .compose(ApiSchedulers.applySchedulers()).compose(view.getLifecycleProvider()).subscribe(new ApiCallback<Object>() {
                    @Override
                    protected void onSuccess(long systemTime, Object data) {
                        ToastUtils.show(getContext().getString(R.string.bet_follow_done));
                        dismiss();
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        ToastUtils.show(msg);
                    }
                }));
        // Until this returns, the detail text stays as the layout left it; on error, the message
        // replaces it.
        ApiClient.getInstance().getOrder(orderId, subId).compose(ApiSchedulers.applySchedulers()).compose(view.getLifecycleProvider())
                .subscribe(new ApiCallback<RecordDetailModel>() {
                    @Override
                    protected void onSuccess(long systemTime, RecordDetailModel order) {
                        detail.setText(describe(getContext(), order));
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        detail.setText(msg);
                    }
                });
    }

    /** An order as its row and this dialog show it. */
    public static String describe(Context context, RecordDetailModel order) {
        // Money shows two decimals; status 1 means drawn and shows the lucky numbers, while any
        // other status shows the pending label.
        return context.getString(R.string.bet_order_text, order.lotteryName, order.issue, order.playName, order.numbers,
                order.betCount, String.format(Locale.CHINA, "%.2f", order.money),
                order.status == 1 ? context.getString(R.string.bet_drawn, order.luckyNumbers) : context.getString(R.string.bet_pending));
    }
}
