/*
 * Holds the items of a RecyclerView list and a nullable click listener that subclasses call from
 * their own view holders; creating and binding holders is left to subclasses.
 */
package com.syrovik.androidsdk.widgets.recyclerview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items, with a listener for item clicks.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    private List<T> data = new ArrayList<>();
    @Nullable
    protected OnItemClickListener<T> onItemClickListener;

    public void setData(@NonNull List<T> data) {
        // The copy means later changes to the caller's list are not seen until setData runs again,
        // and the full refresh rebinds every row.
        this.data = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // A position outside 0 to getItemCount minus 1 throws from the list.
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
