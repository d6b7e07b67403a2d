/*
 * Shows the logged-in chat account's avatar, nickname and a role label, and links the page to
 * about, settings or login, profile, follow and friend lists, and online status. updateUserInfo
 * reads UserSession and UserProvider and is called from initView, onResume and lazyLoad, so the
 * header follows the session each time the page is shown.
 */
package com.ixnetro.chat.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.ui.BaseFragment2;
import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.widget.CircleImageView;
import com.ixnetro.chat.ui.activity.LoginActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.AboutUsActivity;
import com.ixnetro.lot.component.ui.activity.ChatMultiListActivity;
import com.ixnetro.lot.component.ui.activity.PersonInfoActivity;
import com.ixnetro.lot.component.ui.activity.SettingActivity;
import com.ixnetro.lot.util.UserSession;

public class OwnFragment extends BaseFragment2 {
    private TextView agentText;
    /**
     * Kept so updateUserInfo can look up the header views outside initView; null until initView
     * runs.
     */
    private View rootView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_own;
    }

    @Override
    protected void initView(View view) {
        rootView = view;
        updateUserInfo();
        view.findViewById(R.id.rl_aboutus).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View view) {
                startActivity(new Intent(getContext(), AboutUsActivity.class));
            }
        });
        view.findViewById(R.id.imv_setting).setOnClickListener(v -> {
            // A logged-out user is sent to LoginActivity with request code 2 instead of the
            // settings screen.
            if (UserProvider.getInstance().isLogin()) {
                startActivity(new Intent(getContext(), SettingActivity.class));
            } else {
                startActivityForResult(new Intent(getContext(), LoginActivity.class), 2);
            }
        });
        view.findViewById(R.id.own_avatar).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View view) {
                startActivity(new Intent(getContext(), PersonInfoActivity.class));
            }
        });
        view.findViewById(R.id.container_follow).setOnClickListener(v -> {
            // The "flag" extra picks which list ChatMultiListActivity is given: "follow_list" here
            // and "friend_list" below.
            startActivity(new Intent(context, ChatMultiListActivity.class).putExtra("flag", "follow_list"));
        });
        view.findViewById(R.id.container_friends).setOnClickListener(v -> {
            startActivity(new Intent(context, ChatMultiListActivity.class).putExtra("flag", "friend_list"));
        });
        view.findViewById(R.id.container_online).setOnClickListener(v -> {
            UserSession.getInstance().showOnlineStatus(getContext());
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the session on every resume, so the header shows whatever chatAccount holds at
        // that moment.
        updateUserInfo();
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {

    }

    @Override
    protected void lazyLoad() {
        super.lazyLoad();
        updateUserInfo();
    }

    private void updateUserInfo() {
        // Skips the update when the fragment has no context, initView has not stored the root
        // view, or no chat account is logged in.
        if (context == null || rootView == null || UserSession.getInstance().chatAccount == null) {
            return;
        }
        Glide.with(context).load(UserSession.getInstance().chatAccount.headImg)
                .apply(new RequestOptions().placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)).into((CircleImageView) rootView.findViewById(R.id.own_avatar));
        ((TextView) rootView.findViewById(R.id.own_nickname)).setText(UserSession.getInstance().chatAccount.nickname);
        agentText = rootView.findViewById(R.id.tv_header_agent);
        ChatAccountModel accountModel = UserSession.getInstance().chatAccount;
        // A chat account with type above 0 shows its own identity text. Otherwise the UserProvider
        // user's role picks the label: role 1 gets the agent label and any other role the member
        // label. With no current user, the text is left as it was.
        if (accountModel != null && accountModel.type > 0) {
            agentText.setText(accountModel.identity);
        } else if (UserProvider.getInstance().getCurrentUser() != null) {
            if (UserProvider.getInstance().getCurrentUser().role == 1) {
                agentText.setText("代理");
            } else {
                agentText.setText("会员");
            }
        }
    }
}
