/*
 * Keeps a list and its empty view from showing together. Replacing the adapter, setting the empty
 * view, or a full change, insert or remove reported by the adapter all run update(). update()
 * compares the item count with zero and shows exactly one of the two views.
 */
package com.ixnetro.lot.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/** A list that shows its empty view in its place while its adapter has no rows. */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    /**
     * Item changes and moves keep the count, so only full changes, inserts and removes are
     * observed.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            update();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter first keeps its later changes from toggling this
        // list's visibility.
        if (getAdapter() != null) getAdapter().unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        update();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        update();
    }

    private void update() {
        // Until both an empty view and an adapter are set, visibility stays as the layout gave it.
        if (emptyView == null || getAdapter() == null) return;
        boolean empty = getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
