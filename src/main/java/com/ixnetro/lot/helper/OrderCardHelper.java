package com.ixnetro.lot.helper;

import android.view.View;
import android.widget.TextView;

import com.ixnetro.base.ui.BaseView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.ChatOrderModel;
import com.sun.easysnackbar.EasySnackBar;

/** A card over the bottom of a room with an order just shared there, for 5 s; a tap takes it away. */
public final class OrderCardHelper {

    private static final OrderCardHelper INSTANCE = new OrderCardHelper();

    private OrderCardHelper() {
    }

    public static OrderCardHelper getInstance() {
        return INSTANCE;
    }

    /** root: a view of the screen (host) the card shows over; title names who shared the order. */
    public void show(View root, BaseView host, ChatOrderModel order, String title) {
        TextView card = new TextView(root.getContext());
        card.setBackgroundResource(R.color.chat_red_packet);
        card.setTextColor(0xFFFFFFFF);
        card.setPadding(24, 16, 24, 16);
        card.setText(title + "\n订单号 " + order.orderId + "-" + order.subId);
        card.setOnClickListener(v -> card.setVisibility(View.GONE));
        EasySnackBar.make(root, card, 5000, false).show();
    }
}
