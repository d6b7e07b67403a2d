/*
 * Shows one notice. initView reads the serialized NoticeModel from the launching intent and puts
 * its title on the title bar, or a fixed fallback title. The notice's content goes into the detail
 * text view.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.NoticeModel;

/** A room's notice in full (extra "NOTICE_MODEL"). */
public class NoticeDetailActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        NoticeModel notice = (NoticeModel) getIntent().getSerializableExtra("NOTICE_MODEL");
        TitleBarView titleBar = findViewById(R.id.title_bar);
        // TextUtils.isEmpty treats null and "" alike, so a notice with either kind of missing
        // title gets the fallback.
        titleBar.setTitleMainText(TextUtils.isEmpty(notice.title) ? "公告" : notice.title);
        titleBar.setOnLeftTextClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_detail_text)).setText(notice.content);
    }
}
