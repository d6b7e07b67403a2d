/*
 * Shows the about screen with a back action on the title bar's left text and the version name from
 * VersionUtils prefixed with "V", e.g. 1.2.0 is shown as V1.2.0.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.util.VersionUtils;

/** The app's name, version and a line about it. */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_about_version)).setText(String.format("V%s", VersionUtils.getVersionName(this)));
    }
}
