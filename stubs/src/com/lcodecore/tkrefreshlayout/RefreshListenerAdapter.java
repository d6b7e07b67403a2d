package com.lcodecore.tkrefreshlayout;

/** Stand-in for TwinklingRefreshLayout's listener (see TwinklingRefreshLayout): override what is needed. */
public abstract class RefreshListenerAdapter {
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
