package com.chad.library.adapter.base;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.loadmore.LoadMoreView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library, not served here), with the
 * members the app calls: rows of one layout bound by convert(), header views above them, an empty
 * view when there are no rows, and paging: a footer row that asks the load-more listener for the
 * next page when it comes into view, until loadMoreEnd(); after loadMoreFail() it asks again when
 * tapped.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    private static final int HEADER = 0x111;
    private static final int EMPTY = 0x555;
    private static final int FOOTER = 0x546;

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    protected Context mContext;
    protected int mLayoutResId;
    protected List<T> mData;

    private LinearLayout headerLayout;
    private FrameLayout emptyLayout;
    /**
     * No default footer view is made here, so without a setLoadMoreView call footerCount stays 0
     * and no page is ever asked for, unlike the library, whose adapter starts with its own
     * SimpleLoadMoreView.
     */
    private LoadMoreView loadMoreView;
    private RequestLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled;
    private RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemChildClickListener itemChildClickListener;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<>() : data;
    }

    protected abstract void convert(K helper, T item);

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<>() : data;
        if (loadMoreListener != null) {
            loadMoreEnabled = true;
            loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> data) {
        // This addData redraws the whole list with notifyDataSetChanged, where the library
        // notifies only the range of inserted rows.
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    public void addHeaderView(View header) {
        if (headerLayout == null) {
            headerLayout = new LinearLayout(header.getContext());
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headerLayout.addView(header);
        notifyDataSetChanged();
    }

    public void setEmptyView(View emptyView) {
        if (emptyLayout == null) {
            emptyLayout = new FrameLayout(emptyView.getContext());
            emptyLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
        notifyDataSetChanged();
    }

    public void setLoadMoreView(LoadMoreView loadMoreView) {
        this.loadMoreView = loadMoreView;
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        this.loadMoreListener = listener;
        this.recyclerView = recyclerView;
        loadMoreEnabled = true;
    }

    /** A page came: the footer asks for the next one when it shows again. */
    public void loadMoreComplete() {
        if (loadMoreListener != null) {
            loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /** The last page came: the footer shows its end view and no more pages are asked for. */
    public void loadMoreEnd() {
        if (loadMoreListener != null) {
            loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_END);
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /** The page failed: the footer shows its fail view, and a tap on it asks for the page again. */
    public void loadMoreFail() {
        if (loadMoreListener != null) {
            loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_FAIL);
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /** Paging stops when the rows do not fill the list, so a short list shows no footer. */
    public void disableLoadMoreIfNotFullPage() {
        if (recyclerView == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Unlike the library, which turns paging off at once and turns it back on after its posted
        // check if the rows fill the list, this stub leaves the footer in place until the posted
        // check and only then turns paging off for a list that is not full.
        recyclerView.post(() -> {
            if (manager.findFirstCompletelyVisibleItemPosition() == 0
                    && manager.findLastCompletelyVisibleItemPosition() >= getItemCount() - 1) {
                loadMoreEnabled = false;
                notifyDataSetChanged();
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        itemChildClickListener = listener;
    }

    void onChildClick(View view, int adapterPosition) {
        if (itemChildClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
            itemChildClickListener.onItemChildClick(this, view, adapterPosition - headerCount());
        }
    }

    private int headerCount() {
        return headerLayout == null ? 0 : 1;
    }

    private boolean showsEmpty() {
        return emptyLayout != null && mData.isEmpty();
    }

    private int footerCount() {
        return loadMoreListener != null && loadMoreView != null && loadMoreEnabled && !mData.isEmpty() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // The header row stays counted while the empty view shows, unlike the library, which by
        // default shows only the empty view unless setHeaderAndEmpty(true) was called.
        return headerCount() + (showsEmpty() ? 1 : mData.size()) + footerCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return HEADER;
        }
        if (showsEmpty()) {
            return EMPTY;
        }
        return position - headerCount() < mData.size() ? 0 : FOOTER;
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view;
        if (viewType == HEADER || viewType == EMPTY) {
            view = viewType == HEADER ? headerLayout : emptyLayout;
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } else {
            view = LayoutInflater.from(mContext).inflate(viewType == FOOTER ? loadMoreView.getLayoutId() : mLayoutResId, parent, false);
        }
        if (viewType == FOOTER) {
            view.setOnClickListener(v -> {
                if (loadMoreView.getLoadMoreStatus() == LoadMoreView.STATUS_FAIL) {
                    loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
                    notifyItemChanged(getItemCount() - 1);
                }
            });
        }
        BaseViewHolder holder = new BaseViewHolder(view);
        holder.adapter = this;
        if (viewType == 0) {
            view.setOnClickListener(v -> {
                if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(this, v, holder.getAdapterPosition() - headerCount());
                }
            });
        }
        return (K) holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        int type = holder.getItemViewType();
        if (type == 0) {
            convert(holder, mData.get(position - headerCount()));
        } else if (type == FOOTER) {
            loadMoreView.convert(holder);
            if (loadMoreView.getLoadMoreStatus() == LoadMoreView.STATUS_DEFAULT) {
                loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_LOADING);
                holder.itemView.post(() -> loadMoreListener.onLoadMoreRequested());
            }
        }
    }

    // ---- adding and removing rows, paging's end, a row's view ----

    public void addData(T item) {
        mData.add(item);
        notifyItemInserted(headerCount() + mData.size() - 1);
    }

    public void addData(int position, Collection<? extends T> items) {
        mData.addAll(position, items);
        notifyItemRangeInserted(headerCount() + position, items.size());
    }

    public void remove(int position) {
        mData.remove(position);
        notifyItemRemoved(headerCount() + position);
    }

    /** The last page came; gone: the footer goes instead of showing its end view. */
    public void loadMoreEnd(boolean gone) {
        if (gone) {
            loadMoreEnabled = false;
            notifyDataSetChanged();
        } else {
            loadMoreEnd();
        }
    }

    /** A view of the row at position, if the row is laid out. */
    public View getViewByPosition(int position, int viewId) {
        RecyclerView.ViewHolder holder = recyclerView == null ? null : recyclerView.findViewHolderForLayoutPosition(headerCount() + position);
        return holder == null ? null : holder.itemView.findViewById(viewId);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }
}
