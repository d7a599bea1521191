/*
 * Binds folder items to RecyclerView rows whose layout follows the current ViewMode: grid cells
 * with a Glide-loaded preview, or list rows with the modified date and size. The view type is the
 * mode's hashCode, so setViewMode plus notifyDataSetChanged makes RecyclerView build holders of
 * the other kind. Click listeners are set when a holder attaches and cleared when it detaches, and
 * clicks go to onItemClickListener with the item and its adapter position.
 */
package com.syrovik.androidsdk.fileselector;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.fileselector.items.FolderItem;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

import java.util.Date;

/**
 * Adapter that allows to show a list of folders. It supports two view modes - {@link ViewMode#GRID} and {@link ViewMode#LIST}
 */
public class FolderAdapter extends BaseAdapter<FolderItem, FolderAdapter.FolderBaseViewHolder> {

    /**
     * Starts as GRID, the same default the fragment uses.
     */
    private ViewMode viewMode = ViewMode.GRID;

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same view type, so all rows change layout together when the mode
        // changes.
        return viewMode.hashCode();
    }

    @Override
    public @NonNull
    FolderBaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Any view type other than GRID's hash inflates the linear layout.
        if (viewType == ViewMode.GRID.hashCode()) {
            return new GridViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_folder_grid, viewGroup, false));
        } else {
            return new LinearViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_folder_linear, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FolderBaseViewHolder viewHolder, int pos) {
        FolderItem item = getItem(pos);
        viewHolder.onBind(item);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull final FolderBaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // The position is read when the click happens, so it reflects any moves since the
                // holder was bound.
                int pos = holder.getAdapterPosition();
                onItemClickListener.onItemClick(getItem(pos), pos);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull FolderBaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clearing the listener on detach pairs with setting it on attach, so a recycled view does
        // not keep a stale handler.
        holder.itemView.setOnClickListener(null);
    }

    /**
     * Base ViewHolder for the inner item view. This is used to display folder.
     * In this case, there're two another ViewHolders - {@link #GridViewHolder} and {@link #LinearViewHolder}
     */
    abstract static class FolderBaseViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;

        void onBind(@NonNull FolderItem folderItem) {
            tvName.setText(folderItem.getName());
        }

        public FolderBaseViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }

    /**
     * ViewHolder that allows to show folder item as a grid view.
     */
    static class GridViewHolder extends FolderBaseViewHolder {

        ImageView ivPreview;

        public GridViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPreview = itemView.findViewById(R.id.iv_preview);
            tvName = itemView.findViewById(R.id.tv_name);
        }

        @Override
        void onBind(@NonNull FolderItem folderItem) {
            super.onBind(folderItem);
            // Glide loads the folder's preview path into the image view of this cell.
            Glide.with(ivPreview)
                    .load(folderItem.getPreviewPath())
                    .into(ivPreview);
        }
    }

    /**
     * ViewHolder that allows to show folder item as a list view.
     */
    static class LinearViewHolder extends FolderBaseViewHolder {

        TextView tvLastModified;
        TextView tvSize;

        public LinearViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvLastModified = itemView.findViewById(R.id.tv_modified);
            tvSize = itemView.findViewById(R.id.tv_size);
        }

        @Override
        void onBind(@NonNull FolderItem folderItem) {
            super.onBind(folderItem);
            String modifiedStringRes = itemView.getResources().getString(R.string.fs_modified_prefix);
            // The prefix resource is a format string. lastModified is treated as epoch
            // milliseconds when wrapped in Date, and FileUtils formats the size for the second
            // label.
            tvLastModified.setText(String.format(modifiedStringRes, DateTimeUtils.formatModifiedDate(new Date(folderItem.getLastModified()))));
            String sizeStringRes = itemView.getResources().getString(R.string.fs_size_prefix);
            tvSize.setText(String.format(sizeStringRes, FileUtils.formatSize(folderItem.getSize())));
        }
    }
}
