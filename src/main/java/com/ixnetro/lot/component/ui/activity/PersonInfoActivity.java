/*
 * Fills the profile rows from two sources: the logged-in UserModel from UserProvider and the
 * optional chat account from UserSession. Where a chat account exists, its avatar and nickname win
 * over the user's own values. Every text row is written by line as label, full-width colon, value.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.util.UserSession;

/**
 * The user's profile: avatar, account, chat nickname, identity (the chat identity of a staff
 * account, else agent or member) and VIP level.
 */
public class PersonInfoActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_person_info;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> finish());
        UserModel user = UserProvider.getInstance().getUser();
        ChatAccountModel chat = UserSession.getInstance().chatAccount;
        // Without a user, only the back handler is set, and the rows keep their layout defaults.
        if (user == null) {
            return;
        }
        // A failed or missing image load falls back to default_avatar, as does the placeholder
        // shown while loading.
        Glide.with(this).load(chat != null ? chat.headImg : user.avatar)
                .apply(new RequestOptions().placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar))
                .into((ImageView) findViewById(R.id.iv_info_avatar));
        line(R.id.tv_info_account, R.string.acct_account, user.account);
        // Without a chat account, the account name doubles as the nickname.
        line(R.id.tv_info_nickname, R.string.acct_nickname, chat == null ? user.account : chat.nickname);
        // A chat account with type above 0 shows its own identity text. Otherwise, role 1 shows
        // the agent label and any other role the member label.
        line(R.id.tv_info_identity, R.string.acct_identity, chat != null && chat.type > 0 ? chat.identity : user.role == 1 ? "代理" : "会员");
        // The level is prefixed with V, so levelId 3 shows V3.
        line(R.id.tv_info_level, R.string.acct_level, "V" + user.levelId);
    }

    private void line(int viewId, int label, String value) {
        ((TextView) findViewById(viewId)).setText(getString(label) + "：" + value);
    }
}
