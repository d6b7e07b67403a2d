package com.ixnetro.lot.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnetro.lot.model.PlayWayLayoutModel;
import com.ixnetro.lot.model.PlayWayModel;
import com.ixnetro.lot.util.BetCountCalculator;
import com.ixnetro.lot.util.OddsCalculator;
import com.ixnetro.lot.util.PlayMethodUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The number board of a play: one row per layout row (for dragonTiger, per sub-row of row 0).
 * A tap picks or drops a number and reports the bet count, the money (2 per bet) and, where the
 * odds depend on the numbers, the top prize. In a banker-and-drag play a number is a banker or a
 * drag, not both, and a new banker past the play's minSel - 1 drops the earliest one.
 */
public class BetAdapter extends BaseAdapter implements BetRowAdapter.OnPickListener {

    public interface OnBetChangedListener {
        void onBetChanged(int betCount, float money, boolean hasPrizeData, double prize);
    }

    private final Context context;
    private PlayWayModel playWayModel;
    private final List<BetRowAdapter> rows = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /** Row 0's picks in the order they were made. */
    private final List<Integer> pickedIndexes = new ArrayList<>();
    private OnBetChangedListener listener;

    public BetAdapter(Context context, PlayWayModel playWayModel) {
        this.context = context;
        setPlayWayModel(playWayModel);
    }

    public void setPlayWayModel(PlayWayModel playWayModel) {
        this.playWayModel = playWayModel;
        rows.clear();
        titles.clear();
        pickedIndexes.clear();
        if (playWayModel == null || playWayModel.layout == null) return;
        for (PlayWayLayoutModel row : playWayModel.layout) {
            String[] sub = "dragonTiger".equals(playWayModel.lotteryMethodName) ? row.numbers.split(",") : new String[] {row.numbers};
            String[] subTitles = row.title == null ? new String[0] : row.title.split(",");
            for (int s = 0; s < sub.length; s++) {
                rows.add(new BetRowAdapter(context, sub[s], row.odds, this));
                titles.add(s < subTitles.length ? subTitles[s] : "");
            }
        }
    }

    public void setOnBetChangedListener(OnBetChangedListener listener) {
        this.listener = listener;
    }

    public List<BetRowAdapter> getRowAdapters() {
        return rows;
    }

    public void clearSelection() {
        for (BetRowAdapter row : rows) row.getSelection().clear();
        pickedIndexes.clear();
        notifyRows();
    }

    /** Puts one selection map per row (dragonTiger: per sub-row) in place of the rows' own. */
    public void setRowSelections(List<Map<Integer, Boolean>> selections) {
        for (int r = 0; r < rows.size() && r < selections.size(); r++) {
            rows.get(r).getSelection().clear();
            rows.get(r).getSelection().putAll(selections.get(r));
        }
        notifyRows();
    }

    /** Row 0's picks made elsewhere (a random pick), in their order. */
    public void setPickedIndexes(List<Integer> indexes) {
        pickedIndexes.clear();
        pickedIndexes.addAll(indexes);
    }

    /** One string per row: its picked numbers joined by "|" ("" for a row with none). */
    public List<String> getSelectedNumbers() {
        List<String> numbers = new ArrayList<>();
        for (BetRowAdapter row : rows) numbers.add(row.picked());
        return numbers;
    }

    @Override
    public void onPick(BetRowAdapter row, int index) {
        boolean pick = !row.isPicked(index);
        row.getSelection().put(index, pick);
        int r = rows.indexOf(row);
        if (r == 0) {
            pickedIndexes.remove(Integer.valueOf(index));
            if (pick) pickedIndexes.add(index);
        }
        if (pick && PlayMethodUtils.getType(playWayModel.lotteryMethodName) == 2) {
            for (BetRowAdapter other : rows) {
                for (int i = 0; other != row && i < other.items.length; i++) {
                    if (other.items[i].equals(row.items[index])) other.getSelection().put(i, false);
                }
            }
            if (r != 0) pickedIndexes.retainAll(picksOf(rows.get(0)));
            int most = Math.max(playWayModel.subPlayWayModel.minSel - 1, 1);
            while (r == 0 && pickedIndexes.size() > most) rows.get(0).getSelection().put(pickedIndexes.remove(0), false);
        }
        notifyRows();
        if (listener == null) return;
        List<Map<Integer, Boolean>> selections = new ArrayList<>();
        for (BetRowAdapter each : rows) selections.add(each.getSelection());
        int count = BetCountCalculator.calculate(playWayModel, selections);
        boolean byNumbers = !playWayModel.subPlayWayModel.isShowOdds();
        listener.onBetChanged(count, count * 2f, byNumbers,
                byNumbers ? OddsCalculator.calculate(selections, rows, playWayModel.subPlayWayModel.getRealPrice()) : 0);
    }

    private static List<Integer> picksOf(BetRowAdapter row) {
        List<Integer> picks = new ArrayList<>();
        for (int i = 0; i < row.items.length; i++) if (row.isPicked(i)) picks.add(i);
        return picks;
    }

    private void notifyRows() {
        for (BetRowAdapter row : rows) row.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(titles.get(position));
        view.addView(title);
        GridView grid = new GridView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // every number shows: the grid is as tall as its rows, inside the list's row
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            }
        };
        grid.setNumColumns(5);
        grid.setVerticalSpacing(8);
        grid.setHorizontalSpacing(8);
        grid.setAdapter(rows.get(position));
        view.addView(grid);
        return view;
    }
}
