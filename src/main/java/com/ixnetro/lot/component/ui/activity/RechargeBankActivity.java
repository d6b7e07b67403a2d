/*
 * Shows one pay way: initView titles the screen from the serialized PayWayModel2 in the model
 * extra and places RechargeBankFragment into fl_container.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;

import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.list.RechargeBankFragment;
import com.ixnetro.lot.model.PayWayModel2;

/** Hosts RechargeBankFragment for the pay way (PayWayModel2) that the extra "model" carries. */
public class RechargeBankActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge_bank;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        TitleBarView titleBar = findViewById(R.id.title_bar);
        // The model extra must be present; its title is the only field this activity reads.
        titleBar.setTitleMainText(((PayWayModel2) getIntent().getSerializableExtra("model")).title);
        titleBar.setOnLeftTextClickListener(v -> finish());
        // Adds the fragment only on a fresh start. After recreation, the FragmentManager restores
        // the one already added, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, new RechargeBankFragment()).commit();
        }
    }
}
