/*
 * Loads one relation list of chat accounts and shows each by nickname. The "flag" extra is read
 * twice: once to pick the follow or friend list for the title and for the getRelations request,
 * and once to decide whether rows respond to taps. In share mode only, a tap builds a share
 * message from the content and attachment in UserSession.transferModel, addressed with the tapped
 * account and the current role, sends it as JSON over the chat room client and closes the screen.
 * The empty view is set only after the request ends, whether it succeeds or fails, so it does not
 * appear while loading.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.ClientMessageInfoBean;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.helper.ChatMessageFactory;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.TransferMessageModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import java.util.List;

/**
 * A list of chat accounts by the extra "flag": "follow_list" the accounts the user follows, else
 * ("friend_list", "share_list") the user's friends; in "share_list" a tap sends the action sheet's
 * message (UserSession.transferModel) to that friend in private.
 */
public class ChatMultiListActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_multi_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        boolean follow = "follow_list".equals(getIntent().getStringExtra("flag"));
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText(getString(follow ? R.string.acct_follow : R.string.acct_friends));
        titleBar.setOnLeftTextClickListener(v -> finish());
        // The adapter starts with no data; rows arrive through setNewData.
        BaseQuickAdapter<ChatAccountModel, BaseViewHolder> adapter = new BaseQuickAdapter<ChatAccountModel, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, ChatAccountModel item) {
                helper.setText(R.id.tv_row_text, item.nickname);
            }
        };
        // Any other flag, including friend_list or a missing flag, leaves rows without a click
        // action.
        if ("share_list".equals(getIntent().getStringExtra("flag"))) {
            adapter.setOnItemClickListener((a, view, position) -> {
                TransferMessageModel shared = UserSession.getInstance().transferModel;
                // Builds the message from the shared content and attachment, the tapped account
                // wrapped as a Role, and the session's current role.
                ClientMessageInfoBean message = ChatMessageFactory.createShareMessage(shared.content, shared.attachment,
                        new Role(adapter.getItem(position)), UserSession.getInstance().currentRole);
                // The toast and finish follow right after the send, without waiting for any reply.
                ChatRoomManager.getInstance().getClient().send(JsonUtils.toJson(message));
                ToastUtils.show("已分享给好友");
                finish();
            });
        }
        RecyclerView list = findViewById(R.id.rcv_multi_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ApiClient.getInstance().getRelations(follow ? "follow" : "friend").compose(ApiSchedulers.applySchedulers())
                .compose(bindToLifecycle()).subscribe(new ApiCallback<List<ChatAccountModel>>(this) {
            @Override
            protected void onSuccess(long systemTime, List<ChatAccountModel> accounts) {
                adapter.setNewData(accounts);
                adapter.setEmptyView(LayoutInflater.from(ChatMultiListActivity.this).inflate(R.layout.layout_emptyview, list, false));
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
                // On error the empty view still replaces the blank list.
                adapter.setEmptyView(LayoutInflater.from(ChatMultiListActivity.this).inflate(R.layout.layout_emptyview, list, false));
            }
        });
    }
}
