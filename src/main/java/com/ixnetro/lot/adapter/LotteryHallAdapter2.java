/*
 * Shows each draw from the list in an item_lottery_hall view: the name, the issue and open time
 * formatted through bet_issue_time, and the lucky numbers. Tapping a row opens
 * FootballLotteryActivity with only the lottery id when the class name is exactly "Football", and
 * otherwise SingleLotLuckyActivity with the whole row model. Holder looks up the three text views
 * once per created view.
 */
package com.ixnetro.lot.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.FootballLotteryActivity;
import com.ixnetro.lot.component.ui.activity.SingleLotLuckyActivity;
import com.ixnetro.lot.model.LotteryLuckyNumModel;

import java.util.List;

/** The latest draw of each lottery; a tap opens that lottery's draws. */
public class LotteryHallAdapter2 extends RecyclerView.Adapter<LotteryHallAdapter2.Holder> {
    private final List<LotteryLuckyNumModel> rows;

    public LotteryHallAdapter2(List<LotteryLuckyNumModel> rows) {
        this.rows = rows;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lottery_hall, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        LotteryLuckyNumModel row = rows.get(position);
        holder.name.setText(row.name);
        // bet_issue_time receives issue and then openTime as its two format arguments.
        holder.issue.setText(holder.itemView.getContext().getString(R.string.bet_issue_time, row.issue, row.openTime));
        holder.numbers.setText(row.luckyNumbers);
        holder.itemView.setOnClickListener(v -> {
            // The match is exact and case-sensitive; a null class name goes to the single-lottery
            // screen.
            boolean football = "Football".equals(row.lotteryClassName);
            Intent intent = new Intent(v.getContext(), football ? FootballLotteryActivity.class : SingleLotLuckyActivity.class);
            // The whole model goes in as LOT_DATA, so LotteryLuckyNumModel has to be Serializable
            // or Parcelable for putExtra to accept it.
            v.getContext().startActivity(football ? intent.putExtra("key_lottery_id", row.lotteryId) : intent.putExtra("LOT_DATA", row));
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView issue;
        final TextView numbers;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_hall_name);
            issue = view.findViewById(R.id.tv_hall_issue);
            numbers = view.findViewById(R.id.tv_hall_numbers);
        }
    }
}
