/*
 * Shows a RecyclerView of lotteries built in code and backed by rows. setList replaces the rows,
 * and updateFragments patches single rows from JSON. Taps pass the bound LotteryModel as "data" to
 * the bet screen. The view may be created after setList, so the adapter exists from construction
 * and list stays null until onCreateView.
 */
package com.ixnetro.lot.component.ui.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.BuyHallActivity;
import com.ixnetro.lot.component.ui.activity.FootballBetActivity;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.util.ChatFlagUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the buy hall: its lotteries with their last draw and the countdown of the issue on
 * sale, a tap opening its bet screen (football's, else the media hall BuyHallActivity). A lottery
 * whose draw came is updated in place and, unless auto scroll is off, scrolled to.
 */
public class LotteryListFragment extends Fragment {
    /** updateFragments: the json is a lottery whose new draw came. */
    public static final int UPDATE_DRAWN = 1;

    /**
     * The adapter reads this list directly, so every change to it must be followed by a notify
     * call on adapter.
     */
    private final List<LotteryModel> rows = new ArrayList<>();
    private RecyclerView list;
    private boolean autoScrollDisabled;
    /**
     * The adapter is created with the fragment rather than in onCreateView, so setList and refresh
     * work before the view exists. The rows appear once it attaches.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. Views are
            // looked up by findViewById at each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lottery_list, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LotteryModel lottery = rows.get(position);
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.tv_list_name)).setText(lottery.name);
            ((TextView) view.findViewById(R.id.tv_list_last)).setText(getString(R.string.bet_last_draw, lottery.lastIssue, lottery.lastLuckyNumbers));
            ((TextView) view.findViewById(R.id.tv_list_countdown)).setText(getString(R.string.bet_closing,
                    lottery.currentIssue, ChatFlagUtil.formatShowTime(getContext(), lottery.showTime)));
            // The listener is set at each bind and captures that position's lottery. A row
            // replaced by updateFragments gets a new listener when notifyItemChanged rebinds it.
            view.setOnClickListener(v -> {
                if ("j".equals(lottery.type)) {
                    // Only football also passes lotteryId under "key_lottery_id".
                    startActivity(new Intent(getContext(), FootballBetActivity.class).putExtra("data", lottery)
                            .putExtra("key_lottery_id", lottery.lotteryId));
                } else {
                    startActivity(new Intent(getContext(), BuyHallActivity.class).putExtra("data", lottery));
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    public void setAutoScrollDisabled(boolean disabled) {
        autoScrollDisabled = disabled;
    }

    /**
     * The caller's list itself is not kept, only its elements, so later changes to it do not reach
     * the adapter.
     */
    public void setList(List<LotteryModel> lotteries) {
        rows.clear();
        rows.addAll(lotteries);
        adapter.notifyDataSetChanged();
    }

    public void updateFragments(int updateType, String json) {
        if (updateType != UPDATE_DRAWN) return;
        LotteryModel drawn = JsonUtils.fromJson(json, LotteryModel.class);
        for (int i = 0; i < rows.size(); i++) {
            // The loop does not stop at a match. Every row with that lotteryId is replaced, and
            // with scrolling on, the list ends at the last one. No match leaves rows unchanged.
            if (rows.get(i).lotteryId == drawn.lotteryId) {
                rows.set(i, drawn);
                adapter.notifyItemChanged(i);
                if (!autoScrollDisabled && list != null) list.scrollToPosition(i);
            }
        }
    }

    /**
     * Rows stay as they are. Each is rebound, so text such as the closing time formatted from
     * showTime is computed again.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }
}
