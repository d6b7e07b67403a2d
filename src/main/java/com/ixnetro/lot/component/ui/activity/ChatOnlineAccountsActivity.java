/*
 * Fetches the online members of the room in UserSession.roomId once, shows their count above the
 * list, and shows each member's nickname in a row. The request is bound with bindLifecycle. An
 * error only shows the message and leaves the count text and the list as they were.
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
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import java.util.List;

/** Who is online in the room entered last: their count and names (planners marked). */
public class ChatOnlineAccountsActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText("在线成员");
        titleBar.setOnLeftTextClickListener(v -> finish());
        TextView count = findViewById(R.id.tv_detail_text);
        BaseQuickAdapter<Role, BaseViewHolder> adapter = new BaseQuickAdapter<Role, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, Role item) {
                // Type 2 gets the planner tag, e.g. "nick [计划员]"; every other type shows the
                // nickname alone.
                helper.setText(R.id.tv_row_text, item.getType() == 2 ? item.getNickname() + " [计划员]" : item.getNickname());
            }
        };
        RecyclerView list = findViewById(R.id.rcv_detail_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ApiClient.getInstance().getRoomMembers(UserSession.getInstance().roomId, "online").compose(ApiSchedulers.applySchedulers())
                .compose(bindLifecycle()).subscribe(new ApiCallback<List<Role>>(this) {
            @Override
            protected void onSuccess(long systemTime, List<Role> members) {
                // The count is the size of the returned list, e.g. 12 members shows "在线 12 人".
                count.setText("在线 " + members.size() + " 人");
                adapter.setNewData(members);
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
            }
        });
    }
}
