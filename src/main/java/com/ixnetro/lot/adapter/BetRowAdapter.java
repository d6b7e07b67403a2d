/*
 * Splits a "|"-separated number string into cells and an optional parallel "|"-separated odds
 * string into a double array. Each cell is drawn as a rounded red-outlined button, filled when
 * picked, and a tap goes to an OnPickListener that decides the new state. The adapter never writes
 * its own selection map; callers change picks by editing the map that getSelection returns and
 * then notifying.
 */
package com.ixnetro.lot.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

/** The numbers of one board row: a cell each, picked or not (the live selection map), with their own odds where given. */
public class BetRowAdapter extends BaseAdapter {

    interface OnPickListener {
        void onPick(BetRowAdapter row, int index);
    }

    private final Context context;
    final String[] items;
    private final double[] odds;
    /**
     * TreeMap keeps the keys in index order; an absent index counts as not picked.
     */
    private final Map<Integer, Boolean> selection = new TreeMap<>();
    private final OnPickListener listener;

    BetRowAdapter(Context context, String numbers, String odds, OnPickListener listener) {
        this.context = context;
        this.items = numbers.split("\\|");
        this.odds = new double[items.length];
        // Null or empty odds leave every entry at 0. Extra odds are ignored and missing ones stay
        // 0, e.g. numbers "1|2|3" with odds "9.8|9.8" give 9.8, 9.8, 0. A non-numeric entry throws
        // NumberFormatException.
        String[] given = odds == null || odds.isEmpty() ? new String[0] : odds.split("\\|");
        for (int i = 0; i < given.length && i < items.length; i++) this.odds[i] = Double.parseDouble(given[i]);
        this.listener = listener;
    }

    public Map<Integer, Boolean> getSelection() {
        return selection;
    }

    /** The odds of number index, 0 when it has none of its own. */
    public double getOdds(int index) {
        return index >= 0 && index < odds.length ? odds[index] : 0;
    }

    boolean isPicked(int index) {
        // Both an absent key and an explicit false read as not picked.
        return Boolean.TRUE.equals(selection.get(index));
    }

    /** The picked numbers joined by "|". */
    String picked() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // A separator goes only before the second and later picks, e.g. picked "03" and "07"
            // give "03|07".
            if (isPicked(i)) out.append(out.length() > 0 ? "|" : "").append(items[i]);
        }
        return out.toString();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused, so every property below, including the click listener, is
        // set again on each bind.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        boolean picked = isPicked(position);
        cell.setGravity(Gravity.CENTER);
        cell.setMinHeight((int) (40 * context.getResources().getDisplayMetrics().density));
        // Odds above 0 show on a second line under the number; 0 means the number has no odds of
        // its own.
        cell.setText(odds[position] > 0 ? items[position] + "\n" + odds[position] : items[position]);
        cell.setTextColor(picked ? Color.WHITE : Color.parseColor("#E53935"));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(20 * context.getResources().getDisplayMetrics().density);
        shape.setColor(picked ? Color.parseColor("#E53935") : Color.WHITE);
        shape.setStroke(2, Color.parseColor("#E53935"));
        cell.setBackground(shape);
        cell.setSelected(picked);
        cell.setOnClickListener(v -> listener.onPick(this, position));
        return cell;
    }
}
