/*
 * Robolectric tests of what the main activity does when it starts, driven through AppTest's
 * launch(), activity, controller, view(), newCamera() and plugIn() helpers. They check three
 * things: the preview orientation is read from the display rotation at each launch; the three
 * fragment containers, the unconnected layout and the storage folders are present; and a later
 * storage grant opens a log file and lets a capture be saved. The tests work on the milania/Cx
 * folders of Robolectric's external storage, so earlier steps set up the state that later
 * assertions depend on.
 */
package cn.com.milania.magnitycx;

import android.Manifest;
import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.MagParameter;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {
    @Test
    public void previewOrientationFollowsTheDisplayRotation() {
        // The rotation is set before launch() because the preview orientation is taken when the
        // activity starts: a 90 degree display gives 0 and a 0 degree display gives 90.
        shadowOf(((WindowManager) app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        launch();
        assertEquals(0, DeviceController.getPreviewOrientation());
        // The first activity is paused, stopped and destroyed before the rotation changes, so the
        // second launch() builds a new one that reads the new rotation.
        controller.pause().stop().destroy();
        shadowOf(((WindowManager) app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_0);
        launch();
        assertEquals(90, DeviceController.getPreviewOrientation());
    }

    @Test
    public void launchShowsThreeFragmentsTheUnconnectedLayoutAndMakesTheFolders() {
        launch();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_top));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_center));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_bottom));
        assertTrue(view(R.id.id_layoutDevUnconn).isShown());
        assertEquals(View.INVISIBLE, view(R.id.id_capture).getVisibility());
        // The three folders must already exist right after launch, before any permission result is
        // delivered.
        File cx = new File(Environment.getExternalStorageDirectory(), "milania/Cx");
        for (String dir : new String[]{"log", "others", "media"}) assertTrue(dir, new File(cx, dir).isDirectory());

        // Granting WRITE_EXTERNAL_STORAGE is what opens the log: after it, the log folder must
        // hold exactly one file, named .log and not empty.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        File[] logs = new File(cx, "log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith(".log") && logs[0].length() > 0);
    }

    @Test
    public void storageGrantedAfterLaunchMakesTheFoldersOpensTheLogAndPhotosSave() {
        // As when storage could not be written while the app started: no folders, no paths.
        MagParameter parameter = MagApplication.magParameter;
        // With all four paths blank and the folders gone, the grant must both recreate the folders
        // and set the paths, or the log and photo checks below fail.
        parameter.logDir = parameter.caliDir = parameter.mediaDir = parameter.otherDir = "";
        File cx = new File(Environment.getExternalStorageDirectory(), "milania/Cx");
        // File.delete removes only an empty folder, so these asserts also require the three
        // folders to exist and be empty at this point.
        for (String dir : new String[]{"log", "others", "media"}) assertTrue(new File(cx, dir).delete());
        launch();
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        File[] logs = new File(cx, "log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].length() > 0);

        // With a type 2 camera plugged in, one click of capture must leave exactly one .jpg in the
        // recreated media folder.
        plugIn(newCamera(2));
        view(R.id.id_capture).performClick();
        assertEquals(1, new File(cx, "media").list((dir, name) -> name.endsWith(".jpg")).length);
    }
}
