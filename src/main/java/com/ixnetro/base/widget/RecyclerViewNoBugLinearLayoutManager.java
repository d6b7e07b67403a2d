package com.ixnetro.base.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives the list's data being swapped under a layout pass: the
 * "Inconsistency detected" IndexOutOfBoundsException is dropped, and the next pass lays out anew.
 */
public class RecyclerViewNoBugLinearLayoutManager extends LinearLayoutManager {

    public RecyclerViewNoBugLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // the adapter changed under this pass
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
