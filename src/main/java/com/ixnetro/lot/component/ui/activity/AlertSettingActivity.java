package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;

/**
 * The sounds of the chat rooms: the red packet sound (key_allow_lucky_money_alert) and the
 * planner's plan sound (key_allow_plan_alert), both on by default.
 */
public class AlertSettingActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alert_setting;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> finish());
        bindSwitch(findViewById(R.id.sw_lucky_money_alert), "key_allow_lucky_money_alert", true);
        bindSwitch(findViewById(R.id.sw_plan_alert), "key_allow_plan_alert", true);
    }

    /** The switch shows the preference and writes it when flipped. */
    static void bindSwitch(CompoundButton button, String key, boolean defValue) {
        button.setChecked(PrefUtils.getBoolean(key, defValue));
        button.setOnCheckedChangeListener((b, checked) -> PrefUtils.putBoolean(key, checked));
    }
}
