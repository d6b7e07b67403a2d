package com.lcodecore.tkrefreshlayout.header;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.IHeaderView;

/** Stand-in for TwinklingRefreshLayout's SinaRefreshView (see TwinklingRefreshLayout): a line of text shown while refreshing. */
public class SinaRefreshView extends TextView implements IHeaderView {
    public SinaRefreshView(Context context) {
        super(context);
        setText("正在刷新…");
        setGravity(Gravity.CENTER);
    }

    @Override
    public View getView() {
        return this;
    }
}
