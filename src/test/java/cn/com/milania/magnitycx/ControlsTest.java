/*
 * Exercises the screen's controls against the simulated camera. These include mode switching by
 * label and by fling, the landscape layout, palettes, the top bar toggles, the laser confirmation,
 * double-tap flat-field correction, ROI rectangles, the moving cross, and the visible-camera
 * window. Most checks read back what the controls stored in SharedPreferencesManager or the
 * commands the camera received. The drag helper feeds a down, move and up either to a view or
 * through the whole activity, and stateOf reads a command's state int.
 */
package cn.com.milania.magnitycx;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.milania.magnitycx.camera.Host;
import cn.com.milania.magnitycx.camera.ShadowBitmapSurfaceView;
import cn.com.milania.magnitycx.camera.SimulatedCamera;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.SharedPreferencesManager;
import cn.com.milania.magnitycx.sdk.VisibleCamera;
import cn.com.milania.magnitycx.sdk.VisibleCameraHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControlsTest extends AppTest {
    private static MotionEvent event(long time, int action, float x, float y) {
        // Every event uses down time 0 and meta state 0. Only the event time, action and position
        // vary.
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    /** Down, move and up from (x0, y0) to (x1, y1) within durationMs, to a view or the activity. */
    private void drag(View target, float x0, float y0, float x1, float y1, long durationMs) {
        // The move comes at half the duration, already at the end point, followed by the up there.
        // With 60 ms for a 280-pixel stroke, the mode tests count this as a fling.
        MotionEvent[] events = {event(0, MotionEvent.ACTION_DOWN, x0, y0),
                event(durationMs / 2, MotionEvent.ACTION_MOVE, x1, y1),
                event(durationMs, MotionEvent.ACTION_UP, x1, y1)};
        for (MotionEvent e : events) {
            // A null target sends events through the activity, so handlers at activity level see
            // them as well as the views.
            if (target == null) activity.dispatchTouchEvent(e);
            else target.dispatchTouchEvent(e);
        }
    }

    private static int stateOf(byte[] command) {
        // Commands are little-endian with a 4-byte code first, so the state is the int at byte
        // offset 4.
        return ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    @Test
    public void modeSwitchesByLabelsAndFlingsAndIsKept() {
        launch();
        // Tapping the record label stores mode 1 and changes the capture button's icon.
        view(R.id.id_record).performClick();
        assertEquals(1, SharedPreferencesManager.getInt("modeSelection", 0));
        assertEquals(R.mipmap.recording_finished,
                shadowOf(((android.widget.ImageButton) view(R.id.id_capture)).getDrawable()).getCreatedFromResId());
        // Each default argument is the opposite of the expected value, so a missing key fails the
        // assertion. A rightward fling selects photo (0), and a leftward one selects record (1).
        drag(null, 20, 200, 300, 200, 60);
        assertEquals(0, SharedPreferencesManager.getInt("modeSelection", 1));
        drag(null, 300, 200, 20, 200, 60);
        assertEquals(1, SharedPreferencesManager.getInt("modeSelection", 0));
        view(R.id.id_photo).performClick();
        assertEquals(0, SharedPreferencesManager.getInt("modeSelection", 1));
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheBarsAreSideColumnsAVerticalFlingSwitchesModeAndTheRecordingTimeIsCentred() {
        connected(2);
        View top = view(R.id.fragment_container_main_top), centre = view(R.id.fragment_container_main_center);
        View bottom = view(R.id.fragment_container_main_bottom);
        // In landscape the top bar, centre and bottom bar sit side by side from left to right, all
        // the same height as the centre.
        assertEquals(0, top.getLeft());
        assertEquals(top.getRight(), centre.getLeft());
        assertEquals(centre.getRight(), bottom.getLeft());
        assertEquals(centre.getHeight(), top.getHeight());
        assertEquals(centre.getHeight(), bottom.getHeight());
        assertTrue(view(R.id.id_mode).getBottom() <= view(R.id.id_more).getTop());

        // A downward vertical fling selects record mode.
        drag(null, 200, 20, 200, 300, 60);
        assertEquals(1, SharedPreferencesManager.getInt("modeSelection", 0));
        Host.runFor(500);
        View selection = view(R.id.id_selection);
        for (int id : new int[]{R.id.id_photo, R.id.id_record}) {
            View label = view(id);
            // Both mode labels must lie fully inside the selection bar, with record above photo.
            assertTrue("label inside the bar", label.getY() >= 0 && label.getY() + label.getHeight() <= selection.getHeight());
        }
        assertTrue(view(R.id.id_record).getY() < view(R.id.id_photo).getY());

        // The mode is record, so this click starts a recording whose elapsed time is drawn onto
        // the image.
        view(R.id.id_capture).performClick();
        Host.runFor(500);
        ImageViewer viewer = activity.getFragmentMainCenter().getImageViewer();
        // The shadow surface holder exposes what was drawn. Pixels of exactly this colour give the
        // left and right edges of the recording time.
        Bitmap screen = ((ShadowBitmapSurfaceView.BitmapSurfaceHolder) viewer.getHolder()).getSurfaceBitmap();
        int left = screen.getWidth(), right = -1;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if (screen.getPixel(x, y) == 0xFFFF3B30) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // dx_ and width_ place the image inside the surface. The midpoint of the recording time
        // must lie within 10 pixels of the image's centre.
        int dx = ReflectionHelpers.getField(viewer, "dx_"), width = ReflectionHelpers.getField(viewer, "width_");
        assertTrue(dx > 0);
        assertEquals("recording time centred on the image", dx + width / 2, (left + right) / 2, 10);
    }

    @Test
    public void paletteDialogShowsTheChosenRowAndAppliesAndKeepsTheNewOne() {
        connected(2);
        view(R.id.id_palette).performClick();
        Host.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentPalette");
        View rows = dialog.getView();
        // The chosen row is highlighted with this background, and unchosen rows have 0.
        assertEquals(0x3fffffff, ((ColorDrawable) rows.findViewById(R.id.id_palette_iron_bow).getBackground()).getColor());
        Bitmap before = activity.getFragmentMainCenter().getImageViewer().onCapture();

        // The click goes to the image inside the black hot row, not to the row itself. It stores
        // palette index 1 and moves the highlight.
        rows.findViewById(R.id.id_palette_black_hot).findViewById(R.id.id_palette_image).performClick();
        assertEquals(1, SharedPreferencesManager.getInt("paletteIndex", 2));
        assertEquals(0x3fffffff, ((ColorDrawable) rows.findViewById(R.id.id_palette_black_hot).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) rows.findViewById(R.id.id_palette_iron_bow).getBackground()).getColor());
        Host.runFor(300);
        Bitmap after = activity.getFragmentMainCenter().getImageViewer().onCapture();
        // The same cold spot reads below 60 out of 765 before the change and above 600 after it.
        int x = camera.width / 5, y = camera.height * 4 / 5;
        assertTrue(CaptureTest.brightness(before, x, y, camera.height) < 60);
        assertTrue("black hot shows the cold spot light", CaptureTest.brightness(after, x, y, camera.height) > 600);
    }

    @Test
    public void topBarTogglesAreKeptAndTheLaserAsksFirst() {
        connected(1);
        // The display mode flips between 0 and 1 on each click.
        view(R.id.id_mode).performClick();
        assertEquals(0, SharedPreferencesManager.getInt("dispMode", 1));
        view(R.id.id_mode).performClick();
        assertEquals(1, SharedPreferencesManager.getInt("dispMode", 0));
        view(R.id.id_cross).performClick();
        assertTrue(SharedPreferencesManager.getBoolean("isShowCross", false));
        boolean trace = MagApplication.magParameter.isTraceMaxMin;
        view(R.id.id_trace_max_min).performClick();
        assertEquals(!trace, SharedPreferencesManager.getBoolean("isTraceMaxMin", trace));
        // Starting from 0, each zoom click moves the stored mode and the controller's value
        // through 1, 2 and back to 0.
        for (int expected : new int[]{1, 2, 0}) {
            view(R.id.id_zoom).performClick();
            assertEquals(expected, SharedPreferencesManager.getInt("exMode", -1));
            assertEquals(expected, DeviceController.getEX());
        }
        // With imageEX set to 3, a click from 0 leaves both the stored mode and the controller's
        // value at 0.
        MagApplication.magParameter.imageEX = 3; // 8x, chosen in settings
        view(R.id.id_zoom).performClick();
        assertEquals(0, SharedPreferencesManager.getInt("exMode", -1));
        assertEquals(0, DeviceController.getEX());

        // The first laser click only opens the confirmation dialog and sends no command. The laser
        // turns on after OK.
        view(R.id.id_laser).performClick();
        Host.idle();
        assertTrue(camera.commands(SimulatedCamera.P2D_SET_LASER_STATE).isEmpty());
        DialogFragment query = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("openLaser");
        query.getDialog().findViewById(R.id.id_btn_ok).performClick();
        assertTrue(MagApplication.magParameter.isLaserOn);
        // Turning the laser off needs no dialog, so exactly two commands are sent, with states 1
        // then 0.
        view(R.id.id_laser).performClick();
        assertFalse(MagApplication.magParameter.isLaserOn);
        List<byte[]> laser = camera.commands(SimulatedCamera.P2D_SET_LASER_STATE);
        assertEquals(2, laser.size());
        assertEquals(1, stateOf(laser.get(0)));
        assertEquals(0, stateOf(laser.get(1)));
    }

    @Test
    public void doubleTapTriggersFlatFieldCorrection() {
        connected(2);
        int before = camera.commands(SimulatedCamera.P2D_SET_NUC).size();
        // Two taps at one point, 100 ms apart, go through the activity. They produce one
        // flat-field command with state 1 followed by one with state 0.
        MotionEvent[] taps = {event(0, MotionEvent.ACTION_DOWN, 150, 200), event(50, MotionEvent.ACTION_UP, 150, 200),
                event(150, MotionEvent.ACTION_DOWN, 150, 200), event(200, MotionEvent.ACTION_UP, 150, 200)};
        for (MotionEvent e : taps) activity.dispatchTouchEvent(e);
        List<byte[]> nuc = camera.commands(SimulatedCamera.P2D_SET_NUC);
        assertEquals(before + 2, nuc.size());
        assertEquals(1, stateOf(nuc.get(before)));
        assertEquals(0, stateOf(nuc.get(before + 1)));
    }

    @Test
    public void roiRectangleOnC3pGetsItsTemperaturesAndTheMovingCrossDragsOnC3() {
        // Tracing regions must be on before connecting so the drag below draws a rectangle.
        MagApplication.magParameter.isTraceRoi = true;
        connected(2);
        ImageViewer viewer = activity.getFragmentMainCenter().getImageViewer();
        // The rectangle covers almost the whole image, so its maximum and minimum match those of
        // the full frame checked in the capture tests.
        drag(viewer, 40, 40, viewer.getWidth() - 40, viewer.getHeight() - 40, 100);
        Host.runFor(800);
        List<ROIInfo> rois = ReflectionHelpers.getField(viewer, "listRoi_");
        assertEquals(1, rois.size());
        assertTrue(rois.get(0).isFinished() && rois.get(0).isTempValid());
        assertEquals(60000, rois.get(0).getMaxTemp());
        assertEquals(5000, rois.get(0).getMinTemp(), 100);
        Bitmap capture = viewer.onCapture();
        int[] row = new int[capture.getWidth()];
        boolean green = false;
        for (int y = 0; y < capture.getHeight() && !green; y++) {
            capture.getPixels(row, 0, row.length, 0, y, row.length, 1);
            // A pixel with red below 80, green above 180 and blue below 180 counts as the
            // rectangle. The outer loop stops at the first row that has one.
            for (int p : row) green |= ((p >> 16) & 0xFF) < 80 && ((p >> 8) & 0xFF) > 180 && (p & 0xFF) < 180;
        }
        assertTrue("the rectangle is drawn", green);
        // Tearing down mid-test starts a fresh type 1 connection. The teardown nulls its fields,
        // so the second run after the test does nothing extra.
        tearDown();

        connected(1);
        MagApplication.magParameter.isShowMovingCross = true;
        viewer = activity.getFragmentMainCenter().getImageViewer();
        int x = viewer.getWidth() / 2, y = viewer.getHeight() / 2;
        drag(viewer, x, y, x - 50, y + 30, 100);
        // Destroying the surfaces is what saves the cross position. It is stored under portrait
        // keys as the drag's end point.
        Host.destroySurfaces(root());
        assertEquals(x - 50, SharedPreferencesManager.getInt("aimX_portrait", 0));
        assertEquals(y + 30, SharedPreferencesManager.getInt("aimY_portrait", 0));
    }

    @Test
    public void visibleCameraWindowPreviewsIsSizedAndKeepsItsPosition() {
        // Display mode 0 must be set before connecting for the visible-camera window to appear.
        MagApplication.magParameter.dispMode = 0;
        connected(2);
        ImageViewerVisible visible = (ImageViewerVisible) view(R.id.id_imgViewerVisible);
        assertTrue(visible.isShown());
        Camera opened = ReflectionHelpers.getStaticField(VisibleCamera.class, "camera_");
        assertTrue(shadowOf(opened).isPreviewing());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) visible.getLayoutParams();
        // The window is a third of the portrait screen width, rounded down to a multiple of 12,
        // with a 4:3 height. A 1000-pixel screen gives 333, then 324, and a height of 432.
        int width = (MagApplication.magParameter.portraitScreenWidth / 3) / 12 * 12;
        assertEquals(width, lp.width);
        assertEquals(width * 4 / 3, lp.height);
        Host.idle();
        int left = lp.leftMargin;
        // Dragging the window changes its left margin.
        visible.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 10, 10));
        visible.onTouchEvent(event(50, MotionEvent.ACTION_MOVE, -20, 30));
        assertNotEquals(left, lp.leftMargin);
        int movedLeft = lp.leftMargin, movedTop = lp.topMargin;
        // Destroying the surfaces releases the camera and stores the window's margins.
        Host.destroySurfaces(root());
        assertTrue(shadowOf(opened).isReleased());
        assertEquals(movedLeft, SharedPreferencesManager.getInt("visWndLeftMargin", -1));
        assertEquals(movedTop, SharedPreferencesManager.getInt("visWndTopMargin", -1));

        // A photo query that finds no row reads as no rotation.
        ShadowContentResolver.registerProviderInternal("photos", new NoPhotos());
        // The provider is registered under the authority the URI names, so the orientation query
        // reaches a cursor with no rows.
        assertEquals(0, VisibleCameraHelper.getInstance().getOrientation(app(), Uri.parse("content://photos/1")));
    }

    /** A photo provider whose queries find no row. */
    public static class NoPhotos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor has the requested columns but no rows.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
