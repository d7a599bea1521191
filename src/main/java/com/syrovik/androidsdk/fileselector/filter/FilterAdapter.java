/*
 * Lists the sort options and marks the chosen one with its icon. The chosen option is fixed when
 * the adapter is created, so showing a different choice takes a new adapter. Taps go to the base
 * adapter's item-click listener with the option and its current position.
 */
package com.syrovik.androidsdk.fileselector.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

import java.util.List;

/**
 * The sorts to choose from; the selected one shows its direction.
 */
public class FilterAdapter extends BaseAdapter<FilterType, FilterAdapter.FilterViewHolder> {
    @Nullable
    private final FilterType selected;

    public FilterAdapter(@NonNull List<FilterType> filters, @Nullable FilterType selected) {
        this.selected = selected;
        setData(filters);
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fs_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        FilterType filter = getItem(position);
        holder.tvName.setText(filter.getNameRes());
        // With selected null, equals is false for every row, so no icon is shown.
        if (filter.equals(selected)) {
            holder.ivIcon.setImageResource(filter.getIconRes());
            holder.ivIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE instead of GONE keeps the icon's space, so names line up whether or not a
            // row is chosen.
            holder.ivIcon.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(filter, holder.getAdapterPosition());
            }
        });
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final ImageView ivIcon;

        FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            ivIcon = itemView.findViewById(R.id.iv_icon);
        }
    }
}
