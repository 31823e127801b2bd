/*
 * Drives the app against a simulated camera and checks three things: photo capture, video
 * recording, and how the camera's reported lifetime steps the temperature marks. Results are
 * checked both on screen and in the media folder. The brightness helper maps a sensor point to its
 * pixel in the preview, which is turned 90 degrees. The near helper compares colours with enough
 * slack for lossy video.
 */
package cn.com.milania.magnitycx;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;

import cn.com.milania.magnitycx.camera.Host;
import cn.com.milania.magnitycx.camera.SimulatedCamera;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.State;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CaptureTest extends AppTest {
    private File[] media(String suffix) {
        return new File(MagApplication.magParameter.mediaDir).listFiles((dir, name) -> name.endsWith(suffix));
    }

    /** Brightness of the captured pixel at the screen point of a sensor point (90 degree preview). */
    static int brightness(Bitmap bitmap, int sensorX, int sensorY, int fpaHeight) {
        // The preview is rotated, so the bitmap's width spans the sensor's rows. For a 120-row
        // sensor and a 480-wide bitmap, scale is 4, and sensor point (10, 20) reads pixel
        // ((119-20)*4+2, 10*4+2) = (398, 42), the centre of its 4x4 block.
        int scale = bitmap.getWidth() / fpaHeight;
        return brightness(bitmap.getPixel((fpaHeight - 1 - sensorY) * scale + scale / 2, sensorX * scale + scale / 2));
    }

    /** The sum of a pixel's red, green and blue. */
    static int brightness(int p) {
        // Alpha is ignored, so the result runs from 0 for black to 765 for white. The thresholds
        // 60, 150 and 600 used below sit on that scale.
        return ((p >> 16) & 0xFF) + ((p >> 8) & 0xFF) + (p & 0xFF);
    }

    /** Whether two colours differ by at most 60 over their three channels, as lossy video allows. */
    static boolean near(int rgb, int pixel) {
        int diff = 0;
        // Shifts 0, 8 and 16 take blue, green and red, so alpha never counts toward the
        // difference.
        for (int shift = 0; shift <= 16; shift += 8) diff += Math.abs(((rgb >> shift) & 0xFF) - ((pixel >> shift) & 0xFF));
        return diff <= 60;
    }

    @Test
    public void framesShowTheirTemperaturesAndPhotoCaptureSavesJpegDataThumbnailAndFlash() {
        connected(2);
        ImageViewer viewer = activity.getFragmentMainCenter().getImageViewer();
        // The viewer's per-frame temperatures are private, so they are read by reflection. The
        // centre and minimum get a tolerance of 100, while the maximum must match exactly.
        Object temps = ReflectionHelpers.getField(viewer, "threadLocalParam_");
        int centre = ReflectionHelpers.getField(temps, "centerTemp");
        State state = ReflectionHelpers.getField(temps, "state");
        assertEquals(26000, centre, 100);
        assertEquals(60000, state.intMaxTemperature);
        assertEquals(5000, state.intMinTemperature, 100);

        // The frame rate overlay is switched on before any render interval is recorded.
        Host.runFor(1000);
        ReflectionHelpers.setStaticField(ImageViewer.class, "ticks_", new long[20]);
        MagApplication.isShowFps = true;
        // The finally block puts the overlay flag back even if the click throws, so later tests do
        // not draw it.
        try {
            view(R.id.id_capture).performClick();
        } finally {
            MagApplication.isShowFps = false;
        }
        // Only at least two photos are required, so the test does not insist that all four clicks
        // produce a file.
        for (int i = 0; i < 3; i++) {
            Host.runFor(100);
            view(R.id.id_capture).performClick();
        }
        File[] photos = media(".jpg");
        assertTrue(photos.length >= 2);
        // Every saved photo must have a matching .ddt data file.
        assertEquals(photos.length, media(".ddt").length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // Photos are saved in portrait as 480 by 640.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // The cold spot is black and the background is not, in the iron bow palette.
        assertTrue(brightness(photo, camera.width / 5, camera.height * 4 / 5, camera.height) < 60);
        assertTrue(brightness(photo, camera.width - 5, 5, camera.height) > 150);
        // After a capture, the browse button shows a thumbnail bitmap and the flash animation has
        // been started.
        assertTrue(((ImageButton) view(R.id.id_browse)).getDrawable() instanceof BitmapDrawable);
        assertNotNull(view(R.id.id_imgViewAnim).getAnimation());

        camera.detach(app());
        assertTrue(Host.runUntil(() -> view(R.id.id_layoutDevUnconn).isShown(), 5000));
        // Once the camera is gone, capture reports false and no new photo appears in the folder.
        assertFalse("no viewer, no photo", activity.getFragmentMainCenter().capturePhoto());
        assertEquals(photos.length, media(".jpg").length);
    }

    @Test
    public void recordingMakesAnMp4WithTheUiLockedAndADisconnectStopsIt() throws Exception {
        connected(1);
        // The centre pixel of the live image is kept so it can be compared later with the video's
        // thumbnail.
        Bitmap shown = activity.getFragmentMainCenter().getImageViewer().onCapture();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Choosing record mode first makes the capture button start a recording instead of taking
        // a photo.
        view(R.id.id_record).performClick();
        view(R.id.id_capture).performClick();
        assertTrue(DeviceController.isRecording());
        // While recording, the mode, more and browse controls are hidden and the screen
        // orientation is locked.
        assertEquals(View.INVISIBLE, view(R.id.id_mode).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.id_more).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.id_browse).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        Set<Integer> dot = new HashSet<>();
        // Each pass records the dot's visibility. The loop ends once a value repeats and two
        // distinct values have been seen, which means the dot has both shown and hidden.
        Host.runUntil(() -> !dot.add(view(R.id.id_recording_point).getVisibility()) && dot.size() == 2, 2000);
        assertEquals("the dot blinks", 2, dot.size());
        Host.runFor(1500);
        view(R.id.id_capture).performClick();
        assertFalse(DeviceController.isRecording());
        assertEquals(View.VISIBLE, view(R.id.id_mode).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        Bitmap thumbnail = ((BitmapDrawable) ((ImageButton) view(R.id.id_browse)).getDrawable()).getBitmap();
        // The video comes back through lossy compression, so the thumbnail is compared with a
        // tolerance rather than exactly.
        assertTrue("the thumbnail shows the video", near(centre, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)));

        File[] videos = media(".mp4");
        assertEquals(1, videos.length);
        // The first decoded frame must be 480 by 640. A second non-null frame shows the file holds
        // more than one frame.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(videos[0]));
        Picture frame = grab.getNativeFrame();
        assertEquals(480, frame.getWidth());
        assertEquals(640, frame.getHeight());
        assertNotNull(grab.getNativeFrame());

        // The second recording is ended by unplugging the camera, not by a click, and it still
        // leaves a finished file, making two.
        view(R.id.id_capture).performClick();
        assertTrue(DeviceController.isRecording());
        Host.runFor(500);
        camera.detach(app());
        Host.runUntil(() -> view(R.id.id_layoutDevUnconn).isShown(), 5000);
        assertFalse(DeviceController.isRecording());
        assertEquals(2, media(".mp4").length);
    }

    @Test
    public void lifetimeQueriesStepTheStableMarksAndTriggerFlatFieldCorrectionOnC3() {
        connected(1);
        ImageViewer viewer = activity.getFragmentMainCenter().getImageViewer();
        // A freshly plugged camera starts with a stable counter of 4 and no stable mark.
        Host.runUntil(() -> viewer.getImageStableCounter() == 4, 3000);
        assertFalse("a fresh camera's temperatures carry the ~ mark", viewer.getTempStableFlag());
        int nuc = camera.commands(SimulatedCamera.P2D_SET_NUC).size();
        // Moving the plug-in time 8 seconds back makes the camera look older to the next lifetime
        // query. The counter steps to 3 and two flat-field commands go out.
        camera.pluggedAt -= 8000;
        assertTrue(Host.runUntil(() -> viewer.getImageStableCounter() == 3, 5000));
        assertEquals(nuc + 2, camera.commands(SimulatedCamera.P2D_SET_NUC).size());
        // A further 40 seconds marks the temperatures stable and takes the counter to 0.
        camera.pluggedAt -= 40000;
        assertTrue(Host.runUntil(viewer::getTempStableFlag, 5000));
        assertEquals(0, viewer.getImageStableCounter());
    }
}
