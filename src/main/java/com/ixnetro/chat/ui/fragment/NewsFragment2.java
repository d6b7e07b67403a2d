/*
 * Fills a paged news list from ChatRepository.getNews, appending up to 20 items per request as the
 * user scrolls, and opens an item's title and redirect URL in WBVCommonActivity when a child view
 * in its row is tapped. The loaded flag gates every fetch: initData seeds it from
 * ChatRoomManager's room state, the events change it, and lazyLoad and onRefresh read it before
 * calling loadNews. ChatRefreshEvent empties the list and shows the empty view. newsList is shared
 * by the adapter, the click handler and the offset in loadNews.
 */
package com.ixnetro.chat.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixnetro.base.ui.BaseFragment2;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.LoadMoreView;
import com.ixnetro.base.widget.RecyclerViewNoBugLinearLayoutManager;
import com.ixnetro.chat.adapter.NewsAdapter;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.WBVCommonActivity;
import com.ixnetro.lot.model.DiscountModel;
import com.ixnetro.lot.event.ChatRefreshEvent;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.event.NetworkStateEvent;
import com.ixnetro.lot.manager.ChatRoomManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Paged news list. Nothing loads until an "init" RoomEvent sets loaded (or the page is made with
 * the socket already open); a NetworkStateEvent of -1 clears it.
 */
public class NewsFragment2 extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    private NewsAdapter newsAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private boolean loaded = false;

    /**
     * The same list object is handed to the adapter and used as the paging offset, so click
     * positions index it directly.
     */
    private List<DiscountModel> newsList;
    /**
     * Page size and also the end test: a page shorter than this ends loading more.
     */
    private final int pageSize = 20;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news;
    }

    @Override
    protected void initView(View view) {
        refreshLayout = view.findViewById(R.id.srl_news);
        refreshLayout.setEnabled(true);
        // Spinner starts on at creation; lazyLoad or a load callback turns it off.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, cn.xa.gnews.R.color.colorPrimary));
        recyclerView = view.findViewById(R.id.rcv_news);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getContext()));
        recyclerView.setNestedScrollingEnabled(true);
        newsList = new ArrayList<>();
        newsAdapter = new NewsAdapter(newsList);
        newsAdapter.setLoadMoreView(new LoadMoreView());
        newsAdapter.setOnLoadMoreListener(this, recyclerView);
        recyclerView.setAdapter(newsAdapter);
        newsAdapter.setOnItemChildClickListener((adapter, view1, position) -> {
            // Reads title and redirect_url from newsList at the tapped position, which matches the
            // adapter's rows because the adapter is given newsList itself.
            startActivity(new Intent(getContext(), WBVCommonActivity.class).putExtra("title", newsList.get(position).title)
                    .putExtra("url", newsList.get(position).redirect_url));
        });
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RoomEvent event) {
        switch (event.type) {
            case "init":
                // Fetches at once, even if lazyLoad already ran and found the flag false.
                loaded = true;
                loadNews();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkStateEvent networkEvent) {
        switch (networkEvent.state) {
            case -1:
                // Only state -1 is handled; clearing the flag leaves the shown rows in place, and
                // later refreshes just stop the spinner.
                loaded = false;
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatRefreshEvent refreshEvent) {
        // Empties both the adapter and the list, so the next loadNews starts from offset 0.
        newsAdapter.setNewData(null);
        newsList.clear();
        showEmptyView();
    }

    @Override
    protected void lazyLoad() {
        super.lazyLoad();
        refreshLayout.setRefreshing(true);
        // Without the flag, the spinner set just above is turned off again and the empty view is
        // shown.
        if (loaded) {
            loadNews();
        } else {
            refreshLayout.setRefreshing(false);
            showEmptyView();
        }
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        // Made after the socket's "init" (a login's connection comes first): lazyLoad loads it.
        loaded = ChatRoomManager.getInstance().getRoomState().isOpen();
    }

    private void loadNews() {
        // Offset is newsList.size(), so each call appends the next page. After two full pages the
        // request is (40, 20). onRefresh clears the list so the offset returns to 0. A page whose
        // offset the list has left meanwhile (an "init" while the first page was on its way) is dropped.
        final int offset = newsList.size();
        // bindToLifecycle ties the request to the fragment's lifecycle through the base fragment.
        ChatRepository.getInstance().getNews(offset, pageSize).compose(bindToLifecycle())
                .compose(ApiSchedulers.defaultSchedulers())
                .subscribe(new ApiCallback<List<DiscountModel>>() {
                    @Override
                    protected void onSuccess(long systemTime, List<DiscountModel> list) {
                        refreshLayout.setRefreshing(false);
                        if (offset != newsList.size()) {
                            return;
                        }
                        newsList.addAll(list);
                        newsAdapter.setNewData(newsList);
                        // A full page of 20 marks load-more complete so scrolling asks for more; a
                        // page of 7 calls loadMoreEnd and no further page is requested.
                        if (list.size() >= pageSize) {
                            newsAdapter.loadMoreComplete();
                        } else {
                            newsAdapter.loadMoreEnd();
                        }
                    }

                    @Override
                    protected void onFailure(int code, String message) {
                        super.onFailure(code, message);
                        ToastUtils.showToast(message);
                        refreshLayout.setRefreshing(false);
                        // The footer shows the failure and asks again when tapped. The empty view is
                        // only added when nothing has loaded. A failed later page keeps the rows
                        // already shown.
                        newsAdapter.loadMoreFail();
                        if (newsList == null || newsList.isEmpty()) {
                            View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptyview, null);
                            newsAdapter.setEmptyView(emptyView);
                        }
                    }
                });
    }

    private void showEmptyView() {
        // Adds the empty view only when the adapter has no rows, so a shown list is kept.
        if (newsAdapter.getData().isEmpty()) {
            View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptyview, null);
            newsAdapter.setEmptyView(emptyView);
        }
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        if (loaded) {
            // Clearing first makes the request start at offset 0; when not loaded, the list is
            // left untouched.
            newsList.clear();
            loadNews();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Uses the same offset rule, so each request asks for the page after the rows already
        // held.
        loadNews();
    }

}
