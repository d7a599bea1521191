/*
 * Robolectric tests for the file selector screen. Before each test, four files are written to
 * external storage with set sizes, modification times and durations. open() grants storage
 * permissions and installs a config with a recorded callback and a 30 s limit. It then hosts the
 * fragment and waits until the list is filled and no refresh is running. Tests read item names
 * from the list's adapter, and click rows, the sort sheet and buttons. They then check the layout,
 * the order of items, and recorded callbacks such as "uploadSelected".
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovik.androidsdk.callbacks.IFileSelectorCallback;
import com.syrovik.androidsdk.fileselector.FileSelectorConfig;
import com.syrovik.androidsdk.fileselector.FileSelectorFragment;
import com.syrovik.androidsdk.fileselector.filter.FilterBottomSheet;
import com.syrovik.androidsdk.fileselector.items.BaseItem;
import com.syrovik.androidsdk.net.uploading.impl.UploadingService;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import android.media.MediaMetadataRetriever;

public class FileSelectorTest extends ScreenTest {
    /**
     * Folder holding a.mp4 and b.mp4, used to build the expected paths in callback texts.
     */
    private File movies;

    /**
     * Movies gets b.mp4 (3000 bytes, 40 s) and a.mp4 (1000 bytes, 10 s), DCIM/Camera gets c.mp4,
     * and the storage root gets a text file.
     */
    @Before
    public void makeMedia() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        movies = new File(storage, "Movies");
        File camera = new File(storage, "DCIM/Camera");
        media(new File(movies, "b.mp4"), 3000, 1000, 40000);
        media(new File(movies, "a.mp4"), 1000, 2000, 10000);
        media(new File(camera, "c.mp4"), 2000, 3000, 5000);
        media(new File(storage, "notes.txt"), 10, 4000, 0);
    }

    /**
     * Writes size zero bytes and sets the modification time from seconds, so 1000 becomes 1000000
     * ms. It also registers the duration for the file's Uri so the selector can read it.
     */
    private static void media(File file, int size, long modified, long durationMillis) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified * 1000);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMillis));
    }

    private FileSelectorFragment open(boolean multiple) {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        syrovik.setFileSelectorConfig(new FileSelectorConfig.Builder(RuntimeEnvironment.getApplication())
                .callback(record(IFileSelectorCallback.class)).allowMultipleSelection(multiple).maxDuration(30000).build());
        FileSelectorFragment fragment = new FileSelectorFragment();
        host(fragment);
        // Loading is asynchronous, so the test waits until the adapter exists, has items and the
        // pull-to-refresh spinner has stopped.
        awaitMain(() -> items(fragment) != null && items(fragment).getItemCount() > 0 && !refreshing(fragment));
        return fragment;
    }

    private static RecyclerView list(FileSelectorFragment fragment) {
        return fragment.requireView().findViewById(R.id.rv_file_items);
    }

    private static BaseAdapter<?, ?> items(FileSelectorFragment fragment) {
        return (BaseAdapter<?, ?>) list(fragment).getAdapter();
    }

    private static boolean refreshing(FileSelectorFragment fragment) {
        return fragment.requireView().<SwipeRefreshLayout>findViewById(R.id.pull_to_refresh).isRefreshing();
    }

    private static List<String> names(FileSelectorFragment fragment) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items(fragment).getItemCount(); i++) {
            names.add(((BaseItem) items(fragment).getItem(i)).getName());
        }
        return names;
    }

    /**
     * The list is laid out first, because a view holder for a position exists only after layout;
     * without this, the lookup would give null.
     */
    private static View row(FileSelectorFragment fragment, int position) {
        layout(fragment.requireView());
        return list(fragment).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The wait checks for "a.mp4", so this helper only fits folders that hold that file, such as
     * Movies.
     */
    private static void openFolder(FileSelectorFragment fragment, String name) {
        row(fragment, names(fragment).indexOf(name)).performClick();
        awaitMain(() -> names(fragment).contains("a.mp4") && !refreshing(fragment));
    }

    @Test
    public void listsTheMediaFoldersInGridOrListAndSortsThem() throws Exception {
        FileSelectorFragment fragment = open(false);
        // Only the two folders with videos are listed, not the storage root's text file. The
        // folders start as Camera, then Movies, in a grid.
        assertEquals(java.util.Arrays.asList("Camera", "Movies"), names(fragment));
        assertTrue(list(fragment).getLayoutManager() instanceof GridLayoutManager);
        // The view-mode button switches the grid to a plain linear list.
        fragment.requireView().findViewById(R.id.iv_view_mode).performClick();
        assertTrue(list(fragment).getLayoutManager() instanceof LinearLayoutManager
                && !(list(fragment).getLayoutManager() instanceof GridLayoutManager));
        assertEquals("Modified", ((TextView) row(fragment, 0).findViewById(R.id.tv_modified)).getText().toString().split(" ")[0]);

        openFolder(fragment, "Movies");
        assertEquals(java.util.Arrays.asList("a.mp4", "b.mp4"), names(fragment));
        // Picking the name sort once puts b.mp4 first, and picking it again puts a.mp4 first, so
        // repeating a sort reverses its order.
        chooseSort(fragment, 1);
        awaitMain(() -> names(fragment).get(0).equals("b.mp4"));
        chooseSort(fragment, 1);
        awaitMain(() -> names(fragment).get(0).equals("a.mp4"));
        // The size sort puts b.mp4 (3000 bytes) before a.mp4 (1000 bytes).
        chooseSort(fragment, 2);
        awaitMain(() -> names(fragment).get(0).equals("b.mp4"));
        // b.mp4 lasts 40 s, over the 30 s allowed.
        assertEquals(View.VISIBLE, row(fragment, 0).findViewById(R.id.tv_info).getVisibility());
        // a.mp4 lasts 10 s, within the limit, so its info line stays hidden.
        assertEquals(View.GONE, row(fragment, 1).findViewById(R.id.tv_info).getVisibility());

        // Inside a folder, back returns to the folder list and reports false.
        assertFalse(fragment.onBackPressed());
        // Back on the folders, sorted by size now.
        awaitMain(() -> names(fragment).equals(java.util.Arrays.asList("Movies", "Camera")));
        // At the folder list, back reports true and the callback hears "canceledByUser".
        assertTrue(fragment.onBackPressed());
        assertTrue(wasHeard("canceledByUser"));
    }

    /** Picks the sort at the given row of the sort sheet: 0 date, 1 name, 2 size. */
    private static void chooseSort(FileSelectorFragment fragment, int position) {
        // The filter bar opens the sort sheet as a child fragment, which appears asynchronously.
        fragment.requireView().findViewById(R.id.cl_filter).performClick();
        awaitMain(() -> fragment.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FilterBottomSheet));
        FilterBottomSheet sheet = (FilterBottomSheet) fragment.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FilterBottomSheet).findFirst().get();
        RecyclerView filters = sheet.requireView().findViewById(R.id.rv_filters);
        // The sheet's rows need a layout before their view holders can be found.
        layout(filters);
        filters.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Picking a row dismisses the sheet, and the wait ends once it has left the child
        // fragments.
        awaitMain(() -> !fragment.getChildFragmentManager().getFragments().contains(sheet));
    }

    @Test
    public void refreshesWhenPulled() throws Exception {
        FileSelectorFragment fragment = open(false);
        // The new folder is created after the list has loaded, so only a refresh can show it.
        media(new File(Environment.getExternalStorageDirectory(), "Music/d.mp4"), 10, 5000, 1000);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling
        // onRefresh() on it directly does what a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.requireView().findViewById(R.id.pull_to_refresh))).onRefresh();
        awaitMain(() -> names(fragment).contains("Music"));
    }

    @Test
    public void previewsAFileAndTheSelectButtonUploadsIt() throws Exception {
        FileSelectorFragment fragment = open(false);
        openFolder(fragment, "Movies");
        // Row 0 is a.mp4, the first file in name order.
        row(fragment, 0).performClick();
        awaitMain(() -> fragment.getChildFragmentManager().findFragmentByTag(VideoPlayerFragment.TAG) != null);
        // In single selection, the player shows its select button.
        View select = fragment.getChildFragmentManager().findFragmentByTag(VideoPlayerFragment.TAG).requireView().findViewById(R.id.fab_select);
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        // Selecting reports the one file's path, finishes the activity, and starts
        // UploadingService.
        assertTrue(heard.toString(), wasHeard("uploadSelected [[" + new File(movies, "a.mp4").getPath() + "]]"));
        assertTrue(fragment.requireActivity().isFinishing());
        assertEquals(UploadingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void uploadsTheSelectedFilesOrSaysNothingIsSelected() throws Exception {
        FileSelectorFragment fragment = open(true);
        View confirm = fragment.requireView().findViewById(R.id.fab_confirm);
        // Scrolling the folders up leaves the confirm button hidden: there is no file to select.
        ReflectionHelpers.callInstanceMethod(list(fragment), "dispatchOnScrolled",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, -10));
        assertTrue(confirm.getVisibility() != View.VISIBLE);
        openFolder(fragment, "Movies");
        // With no row checked, confirm only shows a toast and the screen stays open.
        confirm.performClick();
        assertEquals("Nothing is selected.", ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.requireActivity().isFinishing());

        ((CheckBox) row(fragment, 0).findViewById(R.id.cb_select)).setChecked(true);
        ((CheckBox) row(fragment, 1).findViewById(R.id.cb_select)).setChecked(true);
        confirm.performClick();
        // Both checked files are reported in list order, a.mp4 first, and the activity finishes.
        assertTrue(heard.toString(), wasHeard("uploadSelected [[" + new File(movies, "a.mp4").getPath() + ", " + new File(movies, "b.mp4").getPath() + "]]"));
        assertTrue(fragment.requireActivity().isFinishing());
    }

    @Test
    public void reportsARefusedPermissionWithItsName() {
        // No permission is granted here, so the fragment asks for storage access.
        syrovik.setFileSelectorConfig(new FileSelectorConfig.Builder(RuntimeEnvironment.getApplication())
                .callback(record(IFileSelectorCallback.class)).build());
        AppCompatActivity activity = host(new FileSelectorFragment());
        answerPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The callback must name only READ_EXTERNAL_STORAGE, the permission the answer above
        // leaves refused.
        assertTrue(heard.toString(), wasHeard("accessForbidden [[" + Manifest.permission.READ_EXTERNAL_STORAGE + "]]"));
    }
}
