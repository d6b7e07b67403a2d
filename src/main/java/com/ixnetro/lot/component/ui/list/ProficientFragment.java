/*
 * Shows a paged ranking list. The first page's top three entries fill a header with gold, silver
 * and copper slots, and the rest become adapter rows. loadData requests 20 entries at offset page
 * * 20. Page 0 replaces the rows, and later pages, triggered by load-more, are appended.
 * Pull-to-refresh and the empty view's click reset to page 0.
 */
package com.ixnetro.lot.component.ui.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseFragment2;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.ListDividerDecoration;
import com.ixnetro.base.widget.LoadMoreView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.ProficientAdapter;
import com.ixnetro.lot.model.ProficientModel;
import com.ixnetro.lot.okhttp.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * description:能手榜
 */
public class ProficientFragment extends BaseFragment2
        implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;

    private ProficientAdapter adapter;

    /**
     * The list handed to the adapter when it is created; onRefresh clears it before reloading.
     */
    private List<ProficientModel> models;

    /**
     * Header slots for the first-ranked entry; the silver and copper groups below hold ranks two
     * and three.
     */
    private ImageView goldAvatar;
    private TextView goldNickname;
    private TextView goldBonus;

    private ImageView silverAvatar;
    private TextView silverNickname;
    private TextView silverBonus;

    private ImageView copperAvatar;
    private TextView copperNickname;
    private TextView copperBonus;

    /**
     * Zero-based page index that becomes the item offset page * 20 in the request.
     */
    private int page = 0;

    public ProficientFragment() {
        // The list is created here so initView can hand the adapter a non-null list.
        models = new ArrayList<>();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_proficient;
    }

    @Override
    protected void initView(View rootView) {
        refreshLayout = rootView.findViewById(R.id.srf_proficient);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(this);
        // The spinner starts on and is turned off by either callback of the first loadData.
        refreshLayout.setRefreshing(true);
        RecyclerView recyclerView = rootView.findViewById(R.id.rcv_proficient);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), 0
                , R.drawable.shape_divider_horizontal));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ProficientAdapter(models);
        // The header is inflated without a parent and added to the adapter as a header, so it sits
        // above the ranked rows and holds the podium views that showTopThree fills.
        View header = LayoutInflater.from(getContext())
                .inflate(R.layout.item_proficient_header, null);

        goldAvatar = header.findViewById(R.id.imv_gold);
        goldNickname = header.findViewById(R.id.tv_gold_nickname);
        goldBonus = header.findViewById(R.id.tv_gold_bonus);

        silverAvatar = header.findViewById(R.id.imv_silver);
        silverNickname = header.findViewById(R.id.tv_silver_nickname);
        silverBonus = header.findViewById(R.id.tv_silver_bonus);

        copperAvatar = header.findViewById(R.id.imv_copper);
        copperNickname = header.findViewById(R.id.tv_copper_nickname);
        copperBonus = header.findViewById(R.id.tv_copper_bonus);

        adapter.addHeaderView(header);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreView(new LoadMoreView());
        adapter.setOnLoadMoreListener(() -> {
            // The page is incremented before loading, so the request offset moves forward by 20
            // each time.
            page++;
            loadData();
        }, recyclerView);
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        loadData();
    }

    private void loadData() {
        Map<String, Integer> params = new HashMap<>();
        // The value sent as "page" is an item offset, not a page number: page 1 sends 20.
        params.put("page", page * 20);
        params.put("pageSize", 20);
        ApiClient.getInstance()
                .getProficientList(params)
                .compose(ApiSchedulers.ioToMain())
                .compose(bindToLifecycle())
                .subscribe(new ApiCallback<List<ProficientModel>>() {
                    @Override
                    protected void onSuccess(long systemTime, List<ProficientModel> list) {
                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                        if (list != null && !list.isEmpty()) {
                            // On page 0 the top three are first moved into the header and removed
                            // from the list, so a full page of 20 leaves 17 rows; later pages are
                            // appended unchanged.
                            if (page == 0) {
                                showTopThree(list);
                                adapter.setNewData(list);
                            } else {
                                adapter.addData(list);
                            }
                            adapter.loadMoreComplete();
                        } else {
                            // An empty first page clears the rows and shows the no-data view; an
                            // empty later page only ends load-more.
                            if (page == 0) {
                                adapter.setNewData(null);
                                showEmptyView(0, getString(R.string.request_no_data));
                            }
                            adapter.loadMoreEnd();
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, String error) {
                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                        ToastUtils.show(error);
                        // Only a failed first page clears the rows and shows an error view: a
                        // network error maps to code 1 and any other error to code 2. Later pages
                        // keep their rows.
                        if (page == 0) {
                            adapter.setNewData(null);
                            showEmptyView(errorCode == ApiCallback.NETWORK_ERROR ? 1 : 2, error);
                        }
                    }
                });
    }

    /**
     * Code 1 shows the network error, code 2 the request failure with fallback text, and any other
     * code the no-data view with the given message; tapping it reloads page 0.
     */
    private void showEmptyView(int errorCode, String errorMsg) {
        View emptyView = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null);
        ImageView emptyIcon = emptyView.findViewById(R.id.iv_empty_view);
        TextView emptyText = emptyView.findViewById(R.id.tv_error_msg);
        switch (errorCode) {
            case 1:
                emptyIcon.setImageResource(R.drawable.ic_empty_network_error);
                emptyText.setText("网络连接异常，刷新试试~");
                break;
            case 2:
                emptyIcon.setImageResource(R.drawable.ic_empty_request_failed);
                emptyText.setText(TextUtils.isEmpty(errorMsg) ? "请求出错，点击刷新试试~" : errorMsg);
                break;
            case 0:
            default:
                emptyIcon.setImageResource(R.drawable.ic_empty_without_data);
                emptyText.setText(errorMsg);
                break;
        }
        emptyView.setOnClickListener(view -> {
            refreshLayout.setRefreshing(true);
            onRefresh();
        });
        adapter.setEmptyView(emptyView);
    }

    /**
     * Each slot takes list.get(0) and then removes it, so the next slot reads the next rank; a
     * list shorter than three fills only that many slots, and unfilled slots keep what they showed
     * before. Amounts are formatted to two decimals after a yuan sign, so 1234.5 becomes "￥
     * 1234.50".
     */
    private void showTopThree(List<ProficientModel> list) {
        if (list.size() > 0) {
            ProficientModel item = list.get(0);
            Glide.with(this)
                    .load(item.headImg)
                    .apply(new RequestOptions().placeholder(R.drawable.default_avatar))
                    .into(goldAvatar);
            goldNickname.setText(item.nickname);
            goldBonus.setText(String.format(Locale.CHINA, "￥ %.2f", item.winFee));
            list.remove(item);
        }
        if (list.size() > 0) {
            ProficientModel item = list.get(0);
            Glide.with(this)
                    .load(item.headImg)
                    .apply(new RequestOptions().placeholder(R.drawable.default_avatar))
                    .into(silverAvatar);
            silverNickname.setText(item.nickname);
            silverBonus.setText(String.format(Locale.CHINA, "￥ %.2f", item.winFee));
            list.remove(item);
        }
        if (list.size() > 0) {
            ProficientModel item = list.get(0);
            Glide.with(this)
                    .load(item.headImg)
                    .apply(new RequestOptions().placeholder(R.drawable.default_avatar))
                    .into(copperAvatar);
            copperNickname.setText(item.nickname);
            copperBonus.setText(String.format(Locale.CHINA, "￥ %.2f", item.winFee));
            list.remove(item);
        }
    }

    @Override
    public void onRefresh() {
        // The page is reset and the adapter's original list cleared before loading the first page
        // again.
        page = 0;
        models.clear();
        loadData();
    }
}
