/*
 * Lets the user browse media folders, sort them, switch between grid and list layouts, and pick
 * files, which are then handed to the uploading handler before the host activity closes. One
 * RecyclerView shows either folderAdapter or fileAdapter. Whether currentFileItems is empty
 * decides which view is active: empty means folders, non-empty means the files of the opened
 * folder. Folder loading, file probing and sorting run on background schedulers, and their results
 * are applied on the main thread while the pull-to-refresh spinner shows progress. initViews reads
 * config, so loadConfigs must have run before it, and initRecycler creates the adapters, lists and
 * comparators that every later method uses.
 */
package com.syrovik.androidsdk.fileselector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.IFileSelectorCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.fileselector.filter.FilterBottomSheet;
import com.syrovik.androidsdk.fileselector.filter.FilterType;
import com.syrovik.androidsdk.fileselector.filter.OnFilterSelectedListener;
import com.syrovik.androidsdk.fileselector.items.BaseItem;
import com.syrovik.androidsdk.fileselector.items.FileItem;
import com.syrovik.androidsdk.fileselector.items.FolderItem;
import com.syrovik.androidsdk.fileselector.items.ItemLoader;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.ui.fragments.BaseActionFragment;
import com.syrovik.androidsdk.ui.fragments.CameraRecorderFragment;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.EnablingFab;
import com.syrovik.androidsdk.widgets.recyclerview.GridSpacingItemDecoration;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Main fragment used to work with Files Selector, also, it performs the upload to Syrovik.
 * It has a two views. One of them is for showing folders, another one for showing files inside folder.
 * These views are shown in one RecyclerView with different adapters/layoutManagers.
 */
public class FileSelectorFragment extends BaseActionFragment<IFileSelectorCallback> implements OnFileSelectedListener, OnFilterSelectedListener {

    /**
     * Used when the arguments carry no saved filter, for example on first launch.
     */
    private static final FilterType DEFAULT_FILTER = FilterType.RECENT;
    private static final ViewMode DEFAULT_VIEW_MODE = ViewMode.GRID;
    /**
     * Shared by the GridLayoutManager and the grid spacing decoration, so the spacing matches the
     * real column count.
     */
    private static final int SPAN_COUNT = 2;

    private FileSelectorConfig config;

    private RecyclerView rvItems;
    private EnablingFab fabConfirm;
    private TextView tvEmpty;
    private TextView tvFilterName;
    private ImageView ivFilterIcon;
    private ImageView ivViewMode;
    private SwipeRefreshLayout pullToRefresh;
    private SwipeRefreshLayout.OnRefreshListener pullToRefreshListener;
    private FileAdapter fileAdapter;
    private FolderAdapter folderAdapter;
    /**
     * Folder list from the last successful load. applyFilter sorts it in place, and folder clicks
     * index into it by adapter position.
     */
    private List<FolderItem> folderItems;
    /**
     * Empty means the folder view is active. onBackPressed, applyFilter and applyViewMode all
     * branch on this. An opened folder with no files therefore behaves like the folder view.
     */
    private List<FileItem> currentFileItems;

    /**
     * Taken from the config and attached to every RecordingInfo built in startUploadingAndClose.
     */
    private HashMap<String, String> extraArgs;

    /**
     * Restored from the fragment arguments in loadConfigs and written back by onSaveInstanceState.
     */
    private FilterType selectedFilter;
    private ViewMode selectedViewMode;

    //Layout managers
    private RecyclerView.LayoutManager linearLM;
    /**
     * Both managers are built once in initRecycler and reused each time applyViewMode switches
     * layout.
     */
    private RecyclerView.LayoutManager gridLM;

    //Spacing for grid layout manager
    private GridSpacingItemDecoration gridID;

    //Comparators that are allows to sort list of files/folders
    private Comparator<BaseItem> recentTopComparator;
    private Comparator<BaseItem> recentBottomComparator;
    private Comparator<BaseItem> azTopComparator;
    private Comparator<BaseItem> azBottomComparator;
    private Comparator<BaseItem> sizeTopComparator;
    private Comparator<BaseItem> sizeBottomComparator;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_file_selector;
    }

    @Override
    protected String[] getNeededPermissionsList() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    protected int getRationaleMessageId() {
        return R.string.fs_rationale;
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // Starts the first folder load by calling the refresh listener directly. The listener is
        // created in initViews, so it must exist before permissions are granted.
        pullToRefreshListener.onRefresh();
    }

    @Override
    protected IFileSelectorCallback getCallback() {
        // Callers null-check this result before every use.
        return syrovik.getFileSelectorConfig().getCallback();
    }

    @Override
    protected void loadConfigs(@Nullable Bundle args) {
        super.loadConfigs(args);
        config = syrovik.getFileSelectorConfig();
        extraArgs = config.getExtraArgs();
        // Keys match the ones written in onSaveInstanceState and showFilterSelector. With no
        // arguments the result is RECENT and GRID.
        if (args != null && args.containsKey("ARG_SELECTED_FILTER")) {
            selectedFilter = (FilterType) args.getSerializable("ARG_SELECTED_FILTER");
        } else {
            selectedFilter = DEFAULT_FILTER;
        }
        if (args != null && args.containsKey("ARG_SELECTED_VIEW_MODE")) {
            selectedViewMode = (ViewMode) args.getSerializable("ARG_SELECTED_VIEW_MODE");
        } else {
            selectedViewMode = DEFAULT_VIEW_MODE;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        pullToRefresh = root.findViewById(R.id.pull_to_refresh);
        // Scans folders for the configured media type on the io scheduler and delivers the result
        // on the main thread. doFinally hides the spinner after both success and error.
        pullToRefreshListener = () -> Single.fromCallable(() -> ItemLoader.prepareFolders(config.getMediaType()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoading())
                .doFinally(this::hideLoading)
                .subscribe(new SingleObserver<List<FolderItem>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onSuccess(@NonNull List<FolderItem> folderItems) {
                        // Stored even when empty, so later calls to showFolders and the folder
                        // click handler see the latest result.
                        FileSelectorFragment.this.folderItems = folderItems;
                        // On an empty result showFolders is skipped, so the adapter keeps what it
                        // showed before and only the empty label appears.
                        if (folderItems.isEmpty()) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                            showFolders(folderItems);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ZLog.e(e);
                        if (getCallback() != null) {
                            getCallback().error(e);
                        }
                        // A failed scan is reported to the callback and shown as the empty state.
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                });
        pullToRefresh.setOnRefreshListener(pullToRefreshListener);
        tvEmpty = root.findViewById(R.id.tv_empty);
        tvFilterName = root.findViewById(R.id.tv_name);
        ivFilterIcon = root.findViewById(R.id.iv_icon);
        ivViewMode = root.findViewById(R.id.iv_view_mode);
        ivViewMode.setOnClickListener(v -> {
            // Flips between the two modes and rebuilds the layout at once.
            selectedViewMode = selectedViewMode == ViewMode.GRID ? ViewMode.LIST : ViewMode.GRID;
            applyViewMode();
        });
        root.findViewById(R.id.cl_filter).setOnClickListener(v -> showFilterSelector());
        fabConfirm = root.findViewById(R.id.fab_confirm);
        // Only multiple selection enables the confirm button. Single picks go through
        // onFileSelected or the adapter's file-selected listener.
        fabConfirm.setEnabled(config.getShouldAllowMultipleSelection());
        fabConfirm.setOnClickListener(v -> {
            // The cast expects fileAdapter to be attached. showFolders hides this button whenever
            // folders are shown.
            Set<FileItem> selectedFiles = ((FileAdapter) rvItems.getAdapter()).getSelectedItems();
            startUploadingAndClose(selectedFiles);
        });
        initRecycler();
    }

    @Override
    public void onFileSelected(@NonNull FileItem fileItem) {
        // Wraps one file so it uses the same upload path as a multi-file selection.
        startUploadingAndClose(Collections.singletonList(fileItem));
    }

    @Override
    public void onFilterSelected(@NonNull FilterType filter) {
        selectedFilter = filter;
        applyFilter();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that loadConfigs reads back.
        outState.putSerializable("ARG_SELECTED_FILTER", selectedFilter);
    }

    @Override
    public boolean onBackPressed() {
        boolean value = super.onBackPressed();
        // An open player is closed first and the back press goes no further.
        Fragment playerFragment = getChildFragmentManager().findFragmentById(R.id.fs_content);
        if (playerFragment instanceof VideoPlayerFragment) {
            getChildFragmentManager().popBackStack();
            return false;
        }
        // The result stays true only if the base class returned true and the folder view is
        // showing. From a file list, back returns to the folders and yields false.
        value &= currentFileItems.isEmpty();
        if (!currentFileItems.isEmpty()) {
            showFolders(folderItems);
        }
        // Cancellation is reported only when back actually leaves the folder view.
        if (value && getCallback() != null) {
            getCallback().canceledByUser();
        }
        return value;
    }

    /**
     * Init RecyclerView and related entities - layout managers, adapters and ItemDecorations.
     * Also, register listeners.
     */
    private void initRecycler() {
        rvItems = root.findViewById(R.id.rv_file_items);
        rvItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Hides the confirm button while scrolling down and shows it again on scrolling
                // up, in the file list only.
                if (dy > 0) {
                    fabConfirm.hide();
                } else if (dy < 0 && rvItems.getAdapter() == fileAdapter) {
                    fabConfirm.show();
                }
            }
        });
        // Spacing uses the same span count as gridLM and the small_padding dimension.
        gridID = new GridSpacingItemDecoration(SPAN_COUNT, getContext().getResources().getDimensionPixelOffset(R.dimen.small_padding), true);
        folderAdapter = new FolderAdapter();
        // The position indexes folderItems, which showFolders also passes to folderAdapter, so
        // both lists share the same order.
        folderAdapter.setOnItemClickListener((item, pos) -> loadFiles(folderItems.get(pos)));
        fileAdapter = new FileAdapter();
        fileAdapter.setOnItemClickListener((item, pos) -> {
            // currentFileItems is the list given to fileAdapter.setData, so adapter positions line
            // up with it.
            FileItem file = currentFileItems.get(pos);
            // A video opens in the built-in player; any other type is handed to an external viewer
            // app.
            if (file.getFileType() == BaseItem.TYPE_VIDEO) {
                showPlayer(file);
            } else {
                createVideoChooser(file.getFile());
            }
        });
        fileAdapter.setOnFileSelectedListener(fileItem -> {
            // Uploads the adapter's current selection, not only the item passed to the listener.
            Set<FileItem> selectedFiles = ((FileAdapter) rvItems.getAdapter()).getSelectedItems();
            startUploadingAndClose(selectedFiles);
        });
        fileAdapter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checking an item shows the confirm button. Unchecking leaves it as it is.
            if (isChecked) {
                fabConfirm.show();
            }
        });
        // Starting with empty lists puts the fragment in folder mode before the first load.
        folderItems = new ArrayList<>();
        currentFileItems = new ArrayList<>();
        linearLM = new LinearLayoutManager(getContext());
        gridLM = new GridLayoutManager(getContext(), SPAN_COUNT);
        // Top comparators sort ascending and Bottom ones descending: oldest first or newest first,
        // A to Z or Z to A ignoring case, and smallest or largest first.
        recentTopComparator = (o1, o2) -> Long.compare(o1.getLastModified(), o2.getLastModified());
        recentBottomComparator = (o1, o2) -> Long.compare(o2.getLastModified(), o1.getLastModified());
        sizeBottomComparator = (o1, o2) -> Long.compare(o2.getSize(), o1.getSize());
        sizeTopComparator = (o1, o2) -> Long.compare(o1.getSize(), o2.getSize());
        azBottomComparator = (o1, o2) -> o2.getFile().getName().compareToIgnoreCase(o1.getFile().getName());
        azTopComparator = (o1, o2) -> o1.getFile().getName().compareToIgnoreCase(o2.getFile().getName());
    }

    /**
     * Uploads passed in {@code fileItems} to Syrovik. After uploading has been started, it notifies to the callback and finishes the activity.
     *
     * @param fileItems
     */
    //Cause we need a Collection here, but Set doesn't implement List interface
    private void startUploadingAndClose(@NonNull Collection<FileItem> fileItems) {
        // With nothing selected a toast appears and the fragment stays open.
        if (fileItems.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.fs_nothing_selected_error_message), Toast.LENGTH_SHORT).show();
        } else {
            // Each file becomes a RecordingInfo typed as video and carrying extraArgs. Its path is
            // collected separately for the callback.
            List<RecordingInfo> recordingInfos = new ArrayList<>(fileItems.size());
            List<String> paths = new ArrayList<>(fileItems.size());
            for (FileItem item : fileItems) {
                recordingInfos.add(new RecordingInfo(item.getFile(), null, extraArgs, BaseItem.TYPE_VIDEO));
                paths.add(item.getPath());
            }
            // The upload starts before the callback is told and before the activity finishes.
            syrovik.getUploadingHandler().uploadNow(recordingInfos);
            if (getCallback() != null) {
                getCallback().uploadSelected(paths);
            }
            getActivity().finish();
        }
    }

    /**
     * Shows passed in {@code folderItems} as a list. It also clears {@code currentFileItems}, cause if folder is show - no needed to keep files.
     *
     * @param folderItems
     */
    private void showFolders(@NonNull final List<FolderItem> folderItems) {
        // Clearing the file list first switches to folder mode, so applyFilter sorts folders and
        // applyViewMode attaches folderAdapter.
        currentFileItems.clear();
        this.folderItems = folderItems;
        // Sorting runs asynchronously, so the unsorted data set below is replaced once the sort
        // completes.
        applyFilter();
        applyViewMode();
        folderAdapter.setData(folderItems);
        fabConfirm.hide();
    }

    /**
     * Loads files that are located in {@code folderItem}. It also collects information about each file and sets {@code currentFileItems} as the list of that files.
     *
     * @param folderItem
     */
    @SuppressLint("CheckResult")
    private void loadFiles(@NonNull final FolderItem folderItem) {
        Context context = getContext();
        if (context != null) {
            // For each file, finds its duration and checks it against the config on the io
            // scheduler, then switches to the file view on the main thread.
            Observable.fromIterable(folderItem.getFiles())
                    .map(fileItem -> {
                        fileItem.setDurationMillis(FileUtils.getDurationMillis(fileItem.getUri(), getContext()));
                        checkFileAgainstConfigs(fileItem);
                        return fileItem;
                    })
                    .toList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> showLoading())
                    .doFinally(this::hideLoading)
                    .subscribe(fileItems -> {
                        // The list emitted by toList is not used. The folder's own file list
                        // becomes currentFileItems, which makes the view count as file mode when
                        // it is non-empty.
                        currentFileItems = folderItem.getFiles();
                        fabConfirm.show();
                        fileAdapter.setData(currentFileItems);
                        fileAdapter.setShouldAllowMultipleSelection(config.getShouldAllowMultipleSelection());
                        // Only the adapter is swapped. The layout manager chosen by applyViewMode
                        // stays in place.
                        rvItems.setAdapter(fileAdapter);
                    }, throwable -> ZLog.e(throwable));
        }
    }

    private void showPlayer(@NonNull FileItem file) {
        // The player gets the file and a flag to show a confirmation, so a file can be chosen from
        // the preview.
        VideoPlayerFragment fragment = VideoPlayerFragment.getInstance(Uri.fromFile(file.getFile()));
        Bundle args = fragment.getArguments();
        args.putBoolean("ARG_SHOW_CONFIRMATION_ON_PLAYER", true);
        args.putSerializable("ARG_FILE_TO_CONFIRM", file);
        // Added to the child back stack inside fs_content, which is where onBackPressed looks for
        // the player and pops it.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fs_content, fragment, VideoPlayerFragment.TAG)
                .addToBackStack(CameraRecorderFragment.TAG)
                .commit();
    }

    private void showLoading() {
        pullToRefresh.setRefreshing(true);
    }

    private void hideLoading() {
        pullToRefresh.setRefreshing(false);
    }

    private void createVideoChooser(@NonNull File file) {
        Uri videoUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            videoUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
        } else {
            videoUri = Uri.fromFile(file);
        }
        // The read grant lets the chosen viewer app open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(videoUri, "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.view_with)));
    }

    private void checkFileAgainstConfigs(@NonNull FileItem item) {
        long maxDuration = syrovik.getFileSelectorConfig().getMaxDuration();
        // A limit of zero or less turns the check off. With a 60000 ms limit and a 90000 ms file,
        // the item gets a message containing both formatted durations.
        if (maxDuration > 0 && maxDuration < item.getDurationMillis()) {
            item.setInfoMessage(getString(R.string.fs_duration_exceeded,
                    DateTimeUtils.formatDuration(maxDuration),
                    DateTimeUtils.formatDuration(item.getDurationMillis())));
        }
    }

    private void showFilterSelector() {
        FilterBottomSheet bottomSheet = new FilterBottomSheet();
        Bundle args = new Bundle();
        // Passes the current filter so the sheet can mark it.
        args.putSerializable("ARG_SELECTED_FILTER", selectedFilter);
        bottomSheet.setArguments(args);
        bottomSheet.show(getChildFragmentManager(), null);
    }

    /**
     * Applies selected sorting method to current data set.
     */
    @SuppressLint("CheckResult")
    private void applyFilter() {
        Completable.fromAction(() -> {
            // Any other FilterType leaves the comparator null, and Collections.sort then falls
            // back to natural ordering.
            Comparator<BaseItem> comparator = null;
            if (selectedFilter == FilterType.RECENT) {
                // A non-reversed filter takes the Bottom comparator, so by default RECENT shows
                // newest first. A reversed filter takes the ascending Top comparator.
                comparator = selectedFilter.isReversed() ? recentTopComparator : recentBottomComparator;
            } else if (selectedFilter == FilterType.NAME) {
                comparator = selectedFilter.isReversed() ? azTopComparator : azBottomComparator;
            } else if (selectedFilter == FilterType.SIZE) {
                comparator = selectedFilter.isReversed() ? sizeTopComparator : sizeBottomComparator;
            }
            // Only the list for the active view is sorted.
            if (currentFileItems.isEmpty()) {
                Collections.sort(folderItems, comparator);
            } else {
                Collections.sort(currentFileItems, comparator);
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoading())
                .doFinally(this::hideLoading)
                .subscribe(() -> {
                    // Both adapters get their lists again because the sort reordered them in
                    // place.
                    folderAdapter.setData(folderItems);
                    fileAdapter.setData(currentFileItems);
                    updateFilterBtnUi(selectedFilter);
                });
    }

    private void updateFilterBtnUi(@NonNull FilterType filter) {
        tvFilterName.setText(filter.getNameRes());
        ivFilterIcon.setImageResource(filter.getIconRes());
    }

    /**
     * Applies selected layout view mode to current recyclerview.
     */
    private void applyViewMode() {
        // Removing the decoration first stops it being added twice when GRID is applied again.
        // List mode never adds it.
        rvItems.removeItemDecoration(gridID);
        if (selectedViewMode == ViewMode.GRID) {
            rvItems.setLayoutManager(gridLM);
            rvItems.addItemDecoration(gridID);
            ivViewMode.setImageResource(R.drawable.ic_view_grid);
        } else {
            rvItems.setLayoutManager(linearLM);
            ivViewMode.setImageResource(R.drawable.ic_view_list);
        }
        folderAdapter.setViewMode(selectedViewMode);
        fileAdapter.setViewMode(selectedViewMode);
        if (currentFileItems.isEmpty()) { //Current file list is empty, so we're in folders view mode
            rvItems.setAdapter(folderAdapter);
        } else {
            rvItems.setAdapter(fileAdapter);
        }
    }
}
