/*
 * Robolectric tests of the settings screen opened from the main activity's more button.
 * openSettings must run first in each scenario, because it stores the SettingActivity controller
 * that rowShown, choose and value read. The tests check which rows appear with no device and with
 * device types 1 and 2, and that a chosen option is saved under its SharedPreferences key and
 * passed on to DeviceController or the simulated camera. They also check that emissivity is
 * applied again after a replug, and that a horizontal flip mirrors both the captured picture and
 * the laser mark drawn on screen.
 */
package cn.com.milania.magnitycx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import cn.com.milania.magnitycx.camera.Host;
import cn.com.milania.magnitycx.camera.ShadowBitmapSurfaceView;
import cn.com.milania.magnitycx.camera.SimulatedCamera;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.SharedPreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Controller of the settings activity opened most recently; each openSettings call replaces
     * it.
     */
    private ActivityController<SettingActivity> settings;

    private SettingActivity openSettings() {
        view(R.id.id_more).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        Host.idle();
        return settings.get();
    }

    private boolean rowShown(int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return settings.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a dialog row, then option index of the DialogOption it opens. */
    private void choose(int row, String tag, int index) {
        settings.get().findViewById(row).performClick();
        Host.idle();
        DialogFragment dialog = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag(tag);
        // Option ids in on-screen order, so index 0 picks the first; an index above 4 throws
        // ArrayIndexOutOfBoundsException.
        int[] options = {R.id.id_option_sel1, R.id.id_option_sel2, R.id.id_option_sel3, R.id.id_option_sel4, R.id.id_option_sel5};
        dialog.getDialog().findViewById(options[index]).performClick();
        Host.idle();
    }

    private String value(int row) {
        // The row's id_setting_item_text2 shows its current value.
        return ((TextView) settings.get().findViewById(row).findViewById(R.id.id_setting_item_text2)).getText().toString();
    }

    @Test
    public void rowsFollowTheConnectedDeviceType() {
        // launch() with no camera gives the row set for no device.
        launch();
        openSettings();
        assertTrue(rowShown(R.id.id_setting_item_visiblesize));
        assertFalse(rowShown(R.id.id_setting_item_maxmintrace));
        assertFalse(rowShown(R.id.id_setting_item_fps));
        assertFalse(rowShown(R.id.id_setting_item_imageEX));
        // The settings activity is destroyed and tearDown() is called between scenarios, so each
        // device type gets its own launch and settings activity.
        settings.pause().stop().destroy();
        tearDown();

        // Type 1 shows the moving cross and frame rate rows, and hides trace and emissivity.
        connected(1);
        openSettings();
        assertFalse(rowShown(R.id.id_setting_item_maxmintrace));
        assertTrue(rowShown(R.id.id_setting_item_moving_cross));
        assertTrue(rowShown(R.id.id_setting_item_fps));
        assertFalse(rowShown(R.id.id_setting_item_emissivity));
        settings.pause().stop().destroy();
        tearDown();

        // Type 2 shows ROI trace, emissivity and image EX, and hides the moving cross.
        connected(2);
        openSettings();
        assertTrue(rowShown(R.id.id_setting_item_roitrace));
        assertTrue(rowShown(R.id.id_setting_item_emissivity));
        assertTrue(rowShown(R.id.id_setting_item_imageEX));
        assertFalse(rowShown(R.id.id_setting_item_moving_cross));
    }

    @Test
    public void choicesAreAppliedAndKeptAndTheFrameRateReachesTheCamera() {
        connected(2);
        openSettings();
        choose(R.id.id_setting_item_visiblesize, "dialogOptionVisible", 2);
        // Each getInt default (1, 0, 100, 0) differs from the value chosen, so every assertion
        // proves that a value was written.
        assertEquals(2, SharedPreferencesManager.getInt("visWndSize", 1));
        assertEquals(settings.get().getString(R.string.settingsVisibleSizeLarge), value(R.id.id_setting_item_visiblesize));

        choose(R.id.id_setting_item_imageEX, "dialogOptionImageEx", 2);
        assertEquals(2, SharedPreferencesManager.getInt("exMode", 0));
        // The image EX choice must also reach DeviceController, not only the preferences.
        assertEquals(2, DeviceController.getEX());

        // Option index 3 must store an emissivity of 70.
        choose(R.id.id_setting_item_emissivity, "dialogOptionEmissivity", 3);
        assertEquals(70, SharedPreferencesManager.getInt("emissivity", 100));

        // The NUC command count is taken before the change, so exactly two extra NUC commands can
        // be checked afterwards.
        int nuc = camera.commands(SimulatedCamera.P2D_SET_NUC).size();
        choose(R.id.id_setting_item_fps, "dialogOptionFps", 1);
        assertEquals(1, SharedPreferencesManager.getInt("fpsMode", 0));
        List<byte[]> rates = camera.commands(SimulatedCamera.P2D_SET_FRAME_RATE);
        // The last frame-rate command is read little-endian, and the 32-bit ints at bytes 4 and 8
        // must both be 105.
        ByteBuffer last = ByteBuffer.wrap(rates.get(rates.size() - 1)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(105, last.getInt(4));
        assertEquals(105, last.getInt(8));
        assertEquals(nuc + 2, camera.commands(SimulatedCamera.P2D_SET_NUC).size());

        // The two about rows each start their own activity.
        settings.get().findViewById(R.id.id_setting_item_aboutProduct).performClick();
        assertEquals(AboutProductActivity.class.getName(),
                shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        settings.get().findViewById(R.id.id_setting_item_aboutAbout).performClick();
        assertEquals(AboutAboutActivity.class.getName(),
                shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChosenEmissivityIsAppliedAgainWhenTheC3pIsReplugged() {
        connected(2);
        openSettings();
        // Option index 2 stores 80, which the replugged camera must pick up.
        choose(R.id.id_setting_item_emissivity, "dialogOptionEmissivity", 2);
        assertEquals(80, SharedPreferencesManager.getInt("emissivity", 100));
        // The camera is detached, and the test waits for the unconnected layout before a new type
        // 2 camera is plugged in, so the emissivity has to come from the saved setting.
        camera.detach(app());
        assertTrue(Host.runUntil(() -> view(R.id.id_layoutDevUnconn).isShown(), 5000));
        // The formula below works out to about 341.19 K, or 68.04 degrees, so intMaxTemperature,
        // read here in thousandths, must land within 100 (0.1 degree) of 68040.
        plugIn(newCamera(2));
        // The 60 degree spot at emissivity 80 in a 20 degree room: ((333.15^4 - 0.2 * 293.15^4) / 0.8)^(1/4) K
        assertTrue(Host.runUntil(() -> Math.abs(DeviceController.getState().intMaxTemperature - 68040) < 100, 3000));
    }

    @Test
    public void horizontalFlipInPortraitMirrorsThePictureLeftToRightAndTheLaserMarkWithIt() {
        launch();
        int x = 32, y = 96; // the cold spot's centre, where the laser points
        // laserPos packs y into the high 16 bits and x into the low 16: (96 << 16) | 32 = 6291488.
        newCamera(2).laserPos = (y << 16) | x;
        plugIn(camera);
        activity.onQueryResult(1); // laser on, as after its confirm dialog
        openSettings();
        ImageViewer viewer = activity.getFragmentMainCenter().getImageViewer();
        // onCapture gives the picture before and after the flip, so the two can be compared at the
        // same coordinates.
        Bitmap before = viewer.onCapture();
        // Tapping this row toggles the flip directly, with no option dialog, and stores flipMode
        // 1.
        settings.get().findViewById(R.id.id_setting_item_imageHorflip).performClick();
        assertEquals(1, SharedPreferencesManager.getInt("flipMode", 0));
        // 300 ms pass so that frames drawn with the flip reach the viewer before the second
        // capture.
        Host.runFor(300);
        Bitmap after = viewer.onCapture();
        // Brightness below 60 marks the cold spot and above 150 the background: before the flip
        // the spot is at (x, y), and after it that place is bright and the spot sits at mirroredY.
        assertTrue(CaptureTest.brightness(before, x, y, camera.height) < 60);
        assertTrue("the cold spot moved", CaptureTest.brightness(after, x, y, camera.height) > 150);
        // In portrait the camera's y axis runs left to right on screen, so a left-to-right mirror
        // reverses y: for y = 96, mirroredY = height - 97.
        int mirroredY = camera.height - 1 - y;
        assertTrue("mirrored left to right", CaptureTest.brightness(after, x, mirroredY, camera.height) < 60);

        // On screen the laser mark is drawn at the mirrored spot, and the cold spot shows around it.
        Bitmap screen = ((ShadowBitmapSurfaceView.BitmapSurfaceHolder) viewer.getHolder()).getSurfaceBitmap();
        // The viewer's dx_, dy_, width_ and height_ fields are read by reflection to turn camera
        // coordinates into surface pixels.
        int dx = ReflectionHelpers.getField(viewer, "dx_"), dy = ReflectionHelpers.getField(viewer, "dy_");
        int w = ReflectionHelpers.getField(viewer, "width_"), h = ReflectionHelpers.getField(viewer, "height_");
        // height - 1 - mirroredY equals y again, so sx is the centre of the y-th of camera.height
        // equal columns across w from dx, and sy is the centre of the x-th of camera.width rows
        // across h from dy; the (2i + 1) / 2n form picks a cell's midpoint.
        int sx = dx + (2 * (camera.height - 1 - mirroredY) + 1) * w / (2 * camera.height), sy = dy + (2 * x + 1) * h / (2 * camera.width);
        // The surface pixel at that point must be exactly the laser mark's colour.
        assertEquals(0xFFFF1744, screen.getPixel(sx, sy));
        // Pixels 12 to the left and right of the mark must still be cold, which shows the cold
        // spot was mirrored along with the mark.
        for (int side : new int[]{-12, 12}) {
            assertTrue("cold beside the mark", CaptureTest.brightness(screen.getPixel(sx + side, sy)) < 60);
        }
    }
}
