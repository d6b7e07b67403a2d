/*
 * Shows a pull-to-refresh list of lucky-number draws fetched from ApiClient, plus an empty or
 * error view when there is nothing to show. createView must run first: it builds the views and
 * hands lotteryList to the adapter, and every later step touches those fields. loadData (first
 * load, with a loading dialog) and onRefresh (swipe) both go through loadLotteryData. Both
 * callbacks stop the dialog and the swipe spinner. On success the list is replaced in place; on
 * error it is emptied and the empty view shows an error that can be tapped to retry.
 */
package com.ixnetro.lot.component.ui.list;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.widget.RecyclerViewNoBugLinearLayoutManager;
import com.ixnetro.base.widget.ListDividerDecoration;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.LotteryHallAdapter2;
import com.ixnetro.lot.component.ui.base.BaseFragment;
import com.ixnetro.lot.model.LotteryLuckyNumModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.view.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LotteryHallFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefresh;
    private EmptyRecyclerView recyclerView;
    /**
     * Passed to the adapter once and afterwards only changed in place (clear/addAll) and followed
     * by notifyDataSetChanged, so the adapter keeps seeing the same list.
     */
    private List<LotteryLuckyNumModel> lotteryList;
    private LotteryHallAdapter2 adapter;

    private View emptyContainer;
    private ImageView emptyImage;
    private TextView emptyText;

    @Override
    protected View createView() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_lot_hall, null, false);
        swipeRefresh = contentView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        swipeRefresh.setOnRefreshListener(this);

        recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(activity));
        recyclerView.addItemDecoration(new ListDividerDecoration(activity, 0, R.drawable.shape_divider_horizontal));

        lotteryList = new ArrayList<>();
        adapter = new LotteryHallAdapter2(lotteryList);
        recyclerView.setAdapter(adapter);

        emptyContainer = contentView.findViewById(R.id.fl_empty_view_container);
        emptyImage = emptyContainer.findViewById(R.id.iv_empty_view);
        emptyText = emptyContainer.findViewById(R.id.tv_error_msg);
        return contentView;
    }

    @Override
    protected void loadData() {
        // Only the first load shows the loading dialog; a pull-to-refresh relies on the swipe
        // spinner instead.
        showLoading(getString(R.string.loading_show), true, false);
        loadLotteryData();
    }

    @Override
    public void onRefresh() {
        loadLotteryData();
    }

    private void loadLotteryData() {
        ApiClient.getInstance().getLuckyNums()
                .delay(300L, TimeUnit.MILLISECONDS)
                .compose(ApiSchedulers.<List<LotteryLuckyNumModel>>ioToMain())
                .compose(this.<List<LotteryLuckyNumModel>>bindLifecycle())
                .subscribe(new ApiCallback<List<LotteryLuckyNumModel>>() {
                    @Override
                    protected void onSuccess(long systemTime, List<LotteryLuckyNumModel> draws) {
                        hideLoading();
                        hideRefresh();

                        // A null or empty result still goes on to updateList, which clears the
                        // earlier rows, so the no-data view is what remains.
                        if (draws == null || draws.isEmpty()) {
                            showEmptyState(EMPTY_STATE_NO_DATA, "");
                        }
                        updateList(draws);
                    }

                    @Override
                    protected void onError(int code, String errorMsg) {
                        // Earlier rows are cleared on failure so the error view is not hidden
                        // behind stale data.
                        lotteryList.clear();
                        adapter.notifyDataSetChanged();

                        hideLoading();
                        hideRefresh();
                        // error code 10000 is shown as a network connection error
                        showEmptyState(code == ApiCallback.NETWORK_ERROR ? EMPTY_STATE_NETWORK_ERROR : EMPTY_STATE_REQUEST_FAIL, errorMsg);
                    }
                });
    }

    private void updateList(List<LotteryLuckyNumModel> draws) {
        lotteryList.clear();
        if (draws != null) {
            lotteryList.addAll(draws);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Safe to call before createView has run (null check), and a no-op when no refresh is in
     * progress.
     */
    public void hideRefresh() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Picks the icon and text in showEmptyState; any other value falls to the no-data branch.
     */
    private static final int EMPTY_STATE_NO_DATA = 0;
    private static final int EMPTY_STATE_NETWORK_ERROR = 1;
    private static final int EMPTY_STATE_REQUEST_FAIL = 2;

    /**
     * msg is used only for the request-fail state; an empty msg falls back to the built-in text,
     * and the network-error state ignores msg.
     */
    private void showEmptyState(int state, String msg) {
        switch (state) {
            case EMPTY_STATE_NETWORK_ERROR:
                emptyImage.setImageResource(R.drawable.ic_empty_network_error);
                emptyText.setText("网络连接异常，刷新试试~");
                break;
            case EMPTY_STATE_REQUEST_FAIL:
                emptyImage.setImageResource(R.drawable.ic_empty_request_failed);
                emptyText.setText(TextUtils.isEmpty(msg) ? "请求出错，点击刷新试试~" : msg);
                break;
            default:
                emptyImage.setImageResource(R.drawable.ic_empty_without_data);
                emptyText.setText(R.string.request_no_data);
        }
        // The listener is set again on each call. It turns the spinner on by hand because calling
        // onRefresh directly does not show it, and setRefreshing(true) does not call the listener
        // itself.
        emptyContainer.setOnClickListener(v -> {
            swipeRefresh.setRefreshing(true);
            onRefresh();
        });
        // The container becomes the list's empty view, so EmptyRecyclerView decides when it is
        // visible.
        recyclerView.setEmptyView(emptyContainer);
    }
}
