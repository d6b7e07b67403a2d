package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;

import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;

/** The user service agreement that registration asks the user to accept. */
public class LegalNoteActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_legal_note;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> finish());
    }
}
