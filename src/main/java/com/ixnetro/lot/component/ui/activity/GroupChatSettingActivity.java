/*
 * Shows the group's name and a push switch from the ServerInitMessage in the "GroupMessage" extra.
 * Each flip sends setPushSwitch for the group's room. On success the group copy is updated and
 * returned as the result; on error the switch goes back to the stored value.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.okhttp.ApiClient;

/**
 * A members' group's settings (extra "GroupMessage"): its name, and whether its messages are
 * pushed to the user. A change the server takes is handed back (RESULT_OK, "GroupMessage").
 */
public class GroupChatSettingActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ServerInitMessage group = (ServerInitMessage) getIntent().getSerializableExtra("GroupMessage");
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText("群设置");
        titleBar.setOnLeftTextClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_detail_text)).setText("群名称：" + group.getName());
        Switch push = findViewById(R.id.sw_detail_switch);
        push.setVisibility(View.VISIBLE);
        // Set before the listener is attached, so showing the stored state sends no request.
        push.setChecked(group.isPushSwitch());
        push.setOnCheckedChangeListener((button, checked) -> ApiClient.getInstance().setPushSwitch(group.getRoomId(), checked)
                .compose(ApiSchedulers.applySchedulers()).compose(bindLifecycle()).subscribe(new ApiCallback<Object>(this) {
                    @Override
                    protected void onSuccess(long systemTime, Object data) {
                        // The result is updated on every accepted change, so the caller gets the
                        // last state the server took.
                        group.setPushSwitch(checked);
                        setResult(RESULT_OK, new Intent().putExtra("GroupMessage", group));
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        ToastUtils.show(msg);
                        // Restores the switch to the last value the server accepted.
                        push.setChecked(group.isPushSwitch());
                    }
                }));
    }
}
