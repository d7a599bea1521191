/*
 * Shows folder files in one of two layouts and keeps the set of checked files. A tap on a row goes
 * to the base adapter's item-click listener. A check box change updates the selection, is passed
 * on to the check listener and, in single-selection mode, also reports the file as chosen.
 * Changing the layout or the selection mode rebinds every row, and changing the mode also empties
 * the selection.
 */
package com.syrovik.androidsdk.fileselector;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.fileselector.items.FileItem;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The files of a folder, in a grid or a list. A tap previews a file; its check box selects it,
 * or, without multiple selection, picks it at once.
 */
public class FileAdapter extends BaseAdapter<FileItem, FileAdapter.FileViewHolder> {
    /**
     * Insertion-ordered, so the selection comes back in the order the files were checked.
     */
    private final Set<FileItem> selectedItems = new LinkedHashSet<>();
    private ViewMode viewMode = ViewMode.GRID;
    private boolean shouldAllowMultipleSelection;
    @Nullable
    private OnFileSelectedListener onFileSelectedListener;
    @Nullable
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public void setViewMode(@NonNull ViewMode viewMode) {
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }

    public void setShouldAllowMultipleSelection(boolean shouldAllowMultipleSelection) {
        this.shouldAllowMultipleSelection = shouldAllowMultipleSelection;
        // Switching mode drops any earlier choice, so a multi-selection never carries over into
        // single mode.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void setOnFileSelectedListener(@Nullable OnFileSelectedListener onFileSelectedListener) {
        this.onFileSelectedListener = onFileSelectedListener;
    }

    public void setOnCheckedChangeListener(@Nullable CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @NonNull
    public Set<FileItem> getSelectedItems() {
        // A copy, so callers can't change the adapter's selection through it.
        return new LinkedHashSet<>(selectedItems);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the mode's ordinal, so after a mode change RecyclerView creates new
        // holders from the other layout instead of reusing old ones.
        return viewMode.ordinal();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == ViewMode.GRID.ordinal() ? R.layout.item_file_grid : R.layout.item_file_linear;
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        FileItem item = getItem(position);
        holder.tvName.setText(item.getName());
        holder.tvInfo.setText(item.getInfoMessage());
        // With a null info message the row collapses (GONE) instead of keeping an empty line.
        holder.tvInfo.setVisibility(item.getInfoMessage() == null ? View.GONE : View.VISIBLE);
        Glide.with(holder.ivPreview).load(item.getPath()).into(holder.ivPreview);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // Reads the position at click time, since the bound position may be stale after
                // items move.
                onItemClickListener.onItemClick(item, holder.getAdapterPosition());
            }
        });
        // A recycled holder still carries the listener of the item it showed before; without
        // clearing it, setChecked below would add or remove that earlier item.
        holder.cbSelect.setOnCheckedChangeListener(null);
        holder.cbSelect.setChecked(selectedItems.contains(item));
        holder.cbSelect.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                selectedItems.add(item);
            } else {
                selectedItems.remove(item);
            }
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(button, isChecked);
            }
            // Only a check triggers this, never an uncheck. In single mode a check picks the file
            // at once, and the earlier pick is not unchecked here.
            if (isChecked && !shouldAllowMultipleSelection && onFileSelectedListener != null) {
                onFileSelectedListener.onFileSelected(item);
            }
        });
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivPreview;
        final TextView tvName;
        final TextView tvInfo;
        final CheckBox cbSelect;

        FileViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPreview = itemView.findViewById(R.id.iv_preview);
            tvName = itemView.findViewById(R.id.tv_name);
            tvInfo = itemView.findViewById(R.id.tv_info);
            cbSelect = itemView.findViewById(R.id.cb_select);
        }
    }
}
