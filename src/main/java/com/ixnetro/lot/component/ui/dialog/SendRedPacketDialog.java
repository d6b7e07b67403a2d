/*
 * Collects a red packet's sum, share count and greeting, and sends it through the API to a room or
 * a receiver. convertView sets the title and the send button's state from sendEnabled. On send it
 * runs check and shows any refusal in the hint line. A valid packet is sent with the host's
 * loading dialog and lifecycle binding; the dialog closes on success and shows the server's
 * message on error.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.okhttp.ApiClient;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewHolder;

import java.math.BigDecimal;

/**
 * Sends a red packet of one kind (title, event) to a room, or to one member (receiver, for a
 * private chat): a sum in yuan (two decimals at most) in 1 to 100 shares of at least 0.01 each,
 * with a greeting. The server takes the sum from the user's balance. Send is off while muted.
 */
public class SendRedPacketDialog extends BaseNiceDialog {

    /**
     * Upper bound on shares, used by check and by its message.
     */
    public static final int MAX_COUNT = 100;

    private BaseView host;
    private String title;
    private String event;
    private String roomId;
    private String receiver;
    /**
     * Defaults to enabled; setSendEnabled must be called before the view is built, since
     * convertView reads it once.
     */
    private boolean sendEnabled = true;

    /** type: the kind's number (1, shares of random size). */
    public static SendRedPacketDialog newInstance(BaseView host, String title, int type, String event, String roomId, String receiver) {
        SendRedPacketDialog dialog = new SendRedPacketDialog();
        dialog.host = host;
        dialog.title = title;
        dialog.event = event;
        dialog.roomId = roomId;
        dialog.receiver = receiver;
        return dialog;
    }

    public SendRedPacketDialog setSendEnabled(boolean enabled) {
        sendEnabled = enabled;
        return this;
    }

    @Override
    public int intLayoutId() {
        return R.layout.dialog_send_red_packet;
    }

    @Override
    public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
        holder.setText(R.id.tv_packet_title, title);
        holder.setOnClickListener(R.id.imv_packet_close, v -> dismiss());
        holder.getView(R.id.btn_packet_send).setEnabled(sendEnabled);
        holder.getView(R.id.btn_packet_send).setAlpha(sendEnabled ? 1f : 0.4f);
        holder.setText(R.id.tv_packet_hint, sendEnabled ? "" : "您已被禁言，不能发红包");
        holder.setOnClickListener(R.id.btn_packet_send, v -> {
            // Input is trimmed; empty text fails to parse in check and gets the enter-amount or
            // enter-count message.
            String amount = ((EditText) holder.getView(R.id.et_packet_amount)).getText().toString().trim();
            String count = ((EditText) holder.getView(R.id.et_packet_count)).getText().toString().trim();
            String refusal = check(amount, count);
            if (refusal != null) {
                holder.setText(R.id.tv_packet_hint, refusal);
                return;
            }
            String greeting = ((EditText) holder.getView(R.id.et_packet_greeting)).getText().toString().trim();
            host.showLoading("正在发红包...");
            // The sum is sent as plain decimal text, e.g. "1e2" becomes "100"; an empty greeting
            // is replaced by the default blessing.
            ApiClient.getInstance().sendRedPacket(roomId, event, new BigDecimal(amount).toPlainString(), Integer.parseInt(count),
                    TextUtils.isEmpty(greeting) ? "恭喜发财，大吉大利" : greeting, receiver)
                    .compose(ApiSchedulers.applySchedulers()).compose(host.bindLifecycle()).subscribe(new ApiCallback<Object>() {
                @Override
                protected void onSuccess(long systemTime, Object data) {
                    host.hideLoading();
                    ToastUtils.show("红包已发出");
                    dismiss();
                }

                @Override
                protected void onError(int code, String msg) {
                    host.hideLoading();
                    holder.setText(R.id.tv_packet_hint, msg);
                }
            });
        });
    }

    /** Why the sum and count can't be sent, or null. */
    static String check(String amount, String count) {
        // Checks in order and returns the first refusal: an unparsable sum, an unparsable count, a
        // sum not positive or with more than two decimals, a count outside 1 to MAX_COUNT, then
        // less than 0.01 per share.
        BigDecimal sum;
        int shares;
        try {
            sum = new BigDecimal(amount);
        } catch (NumberFormatException e) {
            return "请输入红包金额";
        }
        try {
            shares = Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return "请输入红包个数";
        }
        // Scale counts written decimals, so "1.000" is refused though it equals 1, while "1e2"
        // (scale -2) passes.
        if (sum.signum() <= 0 || sum.scale() > 2) {
            return "红包金额须大于0，最多两位小数";
        }
        if (shares < 1 || shares > MAX_COUNT) {
            return "红包个数须在1到" + MAX_COUNT + "个之间";
        }
        // E.g. 0.05 in 10 shares needs at least 0.10 and is refused, while 0.10 in 10 shares
        // passes.
        if (sum.compareTo(new BigDecimal("0.01").multiply(BigDecimal.valueOf(shares))) < 0) {
            return "单个红包金额不能少于0.01元";
        }
        return null;
    }
}
