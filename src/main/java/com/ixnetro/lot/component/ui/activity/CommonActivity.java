package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;

/**
 * General settings: shaking the phone on the bet screen vibrates (key_allow_shake) and picks
 * numbers (key_allow_shake_sel), the long-dragon entry shows (key_show_long_dragon), and the chat
 * text size (key_chat_size: "small", "media" or "big").
 */
public class CommonActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> finish());
        AlertSettingActivity.bindSwitch(findViewById(R.id.sw_shake), "key_allow_shake", true);
        AlertSettingActivity.bindSwitch(findViewById(R.id.sw_shake_sel), "key_allow_shake_sel", true);
        AlertSettingActivity.bindSwitch(findViewById(R.id.sw_long_dragon), "key_show_long_dragon", false);
        RadioGroup sizes = findViewById(R.id.rg_chat_size);
        String size = PrefUtils.getString("key_chat_size", "small");
        sizes.check("big".equals(size) ? R.id.rb_size_big : "media".equals(size) ? R.id.rb_size_media : R.id.rb_size_small);
        sizes.setOnCheckedChangeListener((group, id) ->
                PrefUtils.putString("key_chat_size", id == R.id.rb_size_big ? "big" : id == R.id.rb_size_media ? "media" : "small"));
    }
}
