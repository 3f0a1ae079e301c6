/*
 * Robolectric tests of MainActivity's history list. The "History" preferences are seeded with
 * paths of files in a temporary folder, the storage permission is granted or withheld, and the
 * activity is launched through the manifest's launcher intent. The list is read back by binding
 * each adapter position into a fresh row, so the checks see the text the user would see. A further
 * test covers a connectivity task whose fragment is gone before its delayed result runs.
 */
package com.caltevex.instadprofile;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.history.HistoryFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences history;

    @Before
    public void setUp() {
        // the history's AsyncTasks run at once, their results still posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This is the same preferences file that MainActivity.getHistory reads; Robolectric resets
        // it between tests, so seeds do not carry over.
        history = app.getSharedPreferences("History", 0);
    }

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry ever points to another activity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Delivers the history results that the tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> names(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds and binds one new holder per position instead of reading laid-out children,
            // so rows off screen are read too; view type 0 matches the adapter, which declares no
            // other type.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.history_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsSavedFilesLargestFirstAndDropsGoneOnes() throws Exception {
        File small = folder.newFile("small.mp4");
        File large = folder.newFile("large.jpg");
        String gone = new File(folder.getRoot(), "gone.mp4").getPath();
        // Keys are absolute paths and values are byte sizes; gone.mp4 has an entry but no file.
        // commit writes synchronously, so the activity sees all three entries.
        history.edit().putLong(small.getPath(), 100).putLong(large.getPath(), 300).putLong(gone, 200).commit();
        // Granted before launch, so onCreate requests nothing and the list loads right away.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);

        RecyclerView list = launch().findViewById(R.id.my_recycler_view);

        // The sizes are 300, 200 and 100: large comes first, and gone is dropped even though its
        // size lies between the other two.
        assertEquals(Arrays.asList("large.jpg", "small.mp4"), names(list));
        // The missing file's entry is also removed from the preferences, leaving two entries.
        assertFalse(history.contains(gone));
        assertEquals(2, history.getAll().size());
    }

    @Test
    public void withoutStoragePermissionNothingLoadsUntilItIsGranted() throws Exception {
        history.edit().putLong(folder.newFile("clip.mp4").getPath(), 1).commit();
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Without the permission, onCreate asks for it and the list gets no adapter at all, not an
        // empty one.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(list.getAdapter());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Called directly because Robolectric shows no permission dialog; the grant just before
        // lets the permission check pass.
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("clip.mp4"), names(list));
    }

    @Test
    public void aConnectivityResultForAFragmentGoneMeanwhileIsDropped() {
        HistoryFragment.ConnectivityCheckTask check = new HistoryFragment.ConnectivityCheckTask(new HistoryFragment());
        // onPostExecute(false) schedules work one second later; the reference is cleared before
        // that work runs, and the test passes only if the delayed work does not throw.
        check.onPostExecute(false);
        // collected during the one-second delay
        check.fragmentRef.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
