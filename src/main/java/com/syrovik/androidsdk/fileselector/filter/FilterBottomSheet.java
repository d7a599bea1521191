/*
 * Shows a bottom-sheet dialog listing the RECENT, NAME and SIZE filters and hands the tapped one
 * to the parent fragment. onCreateView inflates and keeps the root view, and onViewCreated reads
 * the current filter from the arguments, builds the list and attaches a FilterAdapter. The
 * FilterType constants are shared instances, so building the list clears the reversed flag of
 * every filter except the selected one, and tapping the selected filter again flips its flag.
 */
package com.syrovik.androidsdk.fileselector.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.syrovik.androidsdk.R;

import java.util.ArrayList;
import java.util.List;

public class FilterBottomSheet extends BottomSheetDialogFragment {

    private View root;
    private FilterType selectedFilter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.dialog_fs_filter, container, false);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() must return a bundle holding ARG_SELECTED_FILTER. The checks below use
        // ==, so only an instance identical to one of the constants counts as selected.
        selectedFilter = (FilterType) getArguments().getSerializable("ARG_SELECTED_FILTER");

        RecyclerView rvFilters = root.findViewById(R.id.rv_filters);
        // The order is fixed as RECENT, NAME, SIZE. reset() changes the shared constant itself, so
        // an unselected filter loses any earlier reversed state.
        List<FilterType> data = new ArrayList<FilterType>() {
            {
                if (FilterType.RECENT == selectedFilter) {
                    add(selectedFilter);
                } else {
                    add(FilterType.RECENT);
                    FilterType.RECENT.reset();
                }
                if (FilterType.NAME == selectedFilter) {
                    add(selectedFilter);
                } else {
                    add(FilterType.NAME);
                    FilterType.NAME.reset();
                }
                if (FilterType.SIZE == selectedFilter) {
                    add(selectedFilter);
                } else {
                    add(FilterType.SIZE);
                    FilterType.SIZE.reset();
                }
            }
        };
        FilterAdapter adapter = new FilterAdapter(data, selectedFilter);
        adapter.setOnItemClickListener((filterType, position) -> {
            Fragment parentFragment = getParentFragment();
            // If the parent does not implement the listener, a tap does nothing and the sheet
            // stays open.
            if (parentFragment instanceof OnFilterSelectedListener) {
                dismiss();
                // FilterType does not override equals, so this is an identity check. For example,
                // with NAME selected and not reversed, tapping NAME makes it reversed and its icon
                // becomes the up arrow.
                if (filterType.equals(selectedFilter)) {
                    filterType.setReversed(!filterType.isReversed());
                }
                ((OnFilterSelectedListener) parentFragment).onFilterSelected(filterType);
            }
        });
        rvFilters.setLayoutManager(new LinearLayoutManager(getContext()));
        rvFilters.setAdapter(adapter);
    }
}
