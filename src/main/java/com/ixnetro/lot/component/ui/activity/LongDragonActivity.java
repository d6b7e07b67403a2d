/*
 * Lists the long-dragon runs from a single getLongDragons request, filtered by the "FLAG_TAG"
 * extra. Each run is a map whose "name", "item" and "count" values fill one bet_dragon_row line.
 * Errors only show a toast and leave the list blank.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.okhttp.ApiClient;

import java.util.List;
import java.util.Map;

/** Long dragons: runs of one result (大/小, 单/双) in the latest draws, of the lotteries of the room's flag (extra "FLAG_TAG", "" for all). */
public class LongDragonActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_multi_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText(getString(R.string.bet_long_dragon));
        titleBar.setOnLeftTextClickListener(v -> finish());
        // Starts with no data; rows appear only after the request succeeds.
        BaseQuickAdapter<Map<String, String>, BaseViewHolder> adapter = new BaseQuickAdapter<Map<String, String>, BaseViewHolder>(R.layout.item_multi_row, null) {
            @Override
            protected void convert(BaseViewHolder helper, Map<String, String> item) {
                // A key missing from a map is passed to the string format as null.
                helper.setText(R.id.tv_row_text, getString(R.string.bet_dragon_row, item.get("name"), item.get("item"), item.get("count")));
            }
        };
        RecyclerView list = findViewById(R.id.rcv_multi_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        String flag = getIntent().getStringExtra("FLAG_TAG");
        // A missing flag is sent as "", which asks for the runs of all lotteries.
        ApiClient.getInstance().getLongDragons(flag == null ? "" : flag).compose(ApiSchedulers.applySchedulers()).compose(bindToLifecycle())
                .subscribe(new ApiCallback<List<Map<String, String>>>(this) {
                    @Override
                    protected void onSuccess(long systemTime, List<Map<String, String>> runs) {
                        adapter.setNewData(runs);
                        // The empty view is attached only after a successful load, so "nothing"
                        // shows only when the server returned no runs, never while loading or
                        // after an error.
                        adapter.setEmptyView(LayoutInflater.from(LongDragonActivity.this).inflate(R.layout.layout_emptyview, list, false));
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        ToastUtils.show(msg);
                    }
                });
    }
}
