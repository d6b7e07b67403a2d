/*
 * Fetches a red packet's detail and shows it in two parts: a header text built from the
 * RedPacketResultModel and a list of its claim records. The packet id comes from the rid extra
 * when present, otherwise from UserSession.packetId, which PrivateChatActivity sets before
 * checking a packet. One ApiClient.getRedPacketDetail answer fills both the header and the list.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.TimeUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.RedPackageModel;
import com.ixnetro.lot.model.RedPacketResultModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import java.util.Locale;

/** A red packet's detail (extra "rid", else the packet being opened): sender, greeting, the share taken and the claims. */
public class RedPacketDetailActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText("红包详情");
        titleBar.setOnLeftTextClickListener(v -> finish());
        TextView header = findViewById(R.id.tv_detail_text);
        BaseQuickAdapter<RedPackageModel, BaseViewHolder> adapter = new BaseQuickAdapter<RedPackageModel, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, RedPackageModel item) {
                // Each claim row is nickname, amount with two decimals, and formatted time, so an
                // amount of 1.5 shows as 1.50. Locale.CHINA keeps a dot as the decimal separator.
                helper.setText(R.id.tv_row_text, String.format(Locale.CHINA, "%s  %.2f元  %s", item.receiverNickname, item.amount, TimeUtils.formatTime(item.time)));
            }
        };
        RecyclerView list = findViewById(R.id.rcv_detail_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        String rid = getIntent().getStringExtra("rid");
        // The rid extra wins, and UserSession.packetId is only the fallback when the extra is
        // absent.
        ApiClient.getInstance().getRedPacketDetail(rid != null ? rid : UserSession.getInstance().packetId).compose(ApiSchedulers.applySchedulers())
                .compose(bindLifecycle()).subscribe(new ApiCallback<RedPacketResultModel>(this) {
            @Override
            protected void onSuccess(long systemTime, RedPacketResultModel detail) {
                // The claimed count is the size of records against detail.count, as in 3/10. The
                // line with the user's own share is appended only when luckyMoney is above 0; zero
                // or a negative value adds nothing.
                header.setText(String.format(Locale.CHINA, "%s的红包\n%s\n已领取 %d/%d 个，共 %.2f 元%s", detail.senderNickname, detail.greeting,
                        detail.records.size(), detail.count, detail.amount, detail.luckyMoney > 0 ? String.format(Locale.CHINA, "\n您抢到 %.2f 元", detail.luckyMoney) : ""));
                // The list shows the same records whose size was counted in the header.
                adapter.setNewData(detail.records);
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
            }
        });
    }
}
