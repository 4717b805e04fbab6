// Stand-in for XRefreshView's recyclerview.BaseRecyclerAdapter (com.andview.refreshview, not served by any registry): only what the app uses.
package com.andview.refreshview.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A RecyclerView adapter with an optional header row (setHeaderView) before the app's items and an
 * optional load-more footer row (setCustomLoadMoreView) after them. The app implements the item part:
 * getAdapterItemCount, getAdapterItemViewType, onCreateViewHolder(parent, type, true),
 * onBindViewHolder(holder, itemPosition, true), and getViewHolder(view) for the header/footer rows.
 * Item positions given to the app do not count the header.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = Integer.MIN_VALUE + 1;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 2;

    private View headerView;
    private View customLoadMoreView;

    /** A holder for a header or footer row view. */
    public abstract VH getViewHolder(View view);

    /** A holder for an item row (isItem is true). */
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    /** Binds an item row; position counts items only. */
    public abstract void onBindViewHolder(VH holder, int position, boolean isItem);

    /** The number of the app's items. */
    public abstract int getAdapterItemCount();

    /** The view type of an item (position counts items only). */
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    /** 1 when a header row is shown, else 0: the adapter position of item 0. */
    public int getStart() {
        return headerView == null ? 0 : 1;
    }

    /** Sets the view shown as the last row, used as the load-more footer. */
    public void setCustomLoadMoreView(View footerView) {
        customLoadMoreView = footerView;
        notifyDataSetChanged();
    }

    public View getCustomLoadMoreView() {
        return customLoadMoreView;
    }

    /** Sets the view shown as the first row. */
    public void setHeaderView(View headerView, RecyclerView recyclerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    /** Inflates layoutId (against recyclerView) as the first row and returns it. */
    public View setHeaderView(int layoutId, RecyclerView recyclerView) {
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(layoutId, recyclerView, false);
        setHeaderView(view, recyclerView);
        return view;
    }

    /** Adds object to list at position and shows the new row. */
    public <T> void insert(List<T> list, T object, int position) {
        list.add(position, object);
        notifyItemInserted(position + getStart());
    }

    @Override
    public final int getItemCount() {
        return getStart() + getAdapterItemCount() + (customLoadMoreView == null ? 0 : 1);
    }

    @Override
    public final int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return TYPE_HEADER;
        }
        if (customLoadMoreView != null && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return getAdapterItemViewType(position - getStart());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return getViewHolder(detach(headerView));
        }
        if (viewType == TYPE_FOOTER) {
            return getViewHolder(detach(customLoadMoreView));
        }
        return onCreateViewHolder(parent, viewType, true);
    }

    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER || type == TYPE_FOOTER) {
            return;
        }
        onBindViewHolder((VH) holder, position - getStart(), true);
    }
}
