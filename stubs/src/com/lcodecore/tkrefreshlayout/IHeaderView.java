package com.lcodecore.tkrefreshlayout;

import android.view.View;

/** Stand-in for TwinklingRefreshLayout's header (see TwinklingRefreshLayout): the view shown while refreshing. */
public interface IHeaderView {
    View getView();
}
