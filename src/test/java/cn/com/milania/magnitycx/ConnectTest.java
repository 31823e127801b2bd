/*
 * Covers connecting the simulated camera: the calibration download with its progress ring,
 * controls that depend on device type, refusal of bad replies, the USB permission grant, and
 * disconnect and reconnect on a ringing phone, on background, and on Back. Each test waits on the
 * main looper through Host until the UI reaches the state it expects.
 */
package cn.com.milania.magnitycx;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;

import cn.com.milania.magnitycx.camera.Host;
import cn.com.milania.magnitycx.camera.SimulatedCamera;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.UsbCommunication;
import cn.com.milania.magnitycx.sdk.UsbConnection;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnectTest extends AppTest {
    private boolean connectedUi() {
        // The app counts as connected when the unconnected layout is hidden and the capture button
        // is shown.
        return !view(R.id.id_layoutDevUnconn).isShown() && view(R.id.id_capture).isShown();
    }

    @Test
    public void cameraAttachedAtStartDownloadsCalibrationOnceAndShowsProgress() {
        // The camera is plugged in before launch, with a 256 KiB calibration file so the progress
        // ring moves several times.
        newCamera(2).caliSize = 256 * 1024;
        camera.attach(app(), true);
        launch();
        DonutProgress donut = (DonutProgress) view(R.id.id_loading);
        List<Float> seen = new ArrayList<>();
        assertTrue(Host.runUntil(() -> {
            // A progress value is recorded only while the ring is shown and only when it differs
            // from the last one recorded.
            if (donut.isShown() && (seen.isEmpty() || seen.get(seen.size() - 1) != donut.getProgress())) {
                seen.add(donut.getProgress());
            }
            return connectedUi();
        }, 20000));
        assertTrue("progress moved: " + seen, seen.size() >= 3);
        assertFalse(donut.isShown());
        assertEquals(1, camera.commands(SimulatedCamera.P2D_GET_REMOTE_FILE).size());
        // The calibration file is saved as C3P, then the serial number, then the calibration date,
        // each joined by dots, and it must be complete.
        File cali = new File(MagApplication.magParameter.caliDir, "C3P." + camera.serialNumber + "." + camera.caliDate);
        assertEquals(camera.caliSize, cali.length());

        camera.detach(app());
        Host.runUntil(() -> view(R.id.id_layoutDevUnconn).isShown(), 5000);
        // The reconnect asks the camera for no file, because the calibration saved by the first
        // connection is already on disk.
        newCamera(2).caliSize = 256 * 1024;
        camera.attach(app(), true);
        assertTrue(Host.runUntil(this::connectedUi, 20000));
        assertEquals(0, camera.commands(SimulatedCamera.P2D_GET_REMOTE_FILE).size());
    }

    @Test
    public void buttonsFollowTheDeviceTypeAndDetachShowsTheUnconnectedLayout() {
        launch();
        // Each row gives a device type and the visibility expected for the cross, trace, laser and
        // zoom buttons.
        int[][] expected = { // type, cross, trace, laser, zoom
                {0, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE},
                {1, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE},
                {2, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE}};
        for (int[] e : expected) {
            newCamera(e[0]).attach(app(), true);
            assertTrue(Host.runUntil(this::connectedUi, 20000));
            assertEquals(View.VISIBLE, view(R.id.id_mode).getVisibility());
            assertEquals(e[1], view(R.id.id_cross).getVisibility());
            assertEquals(e[2], view(R.id.id_trace_max_min).getVisibility());
            assertEquals(e[3], view(R.id.id_laser).getVisibility());
            assertEquals(e[4], view(R.id.id_zoom).getVisibility());
            camera.detach(app());
            assertTrue(Host.runUntil(() -> view(R.id.id_layoutDevUnconn).isShown(), 5000));
            assertFalse(view(R.id.id_capture).isShown());
            // After detach, image processing has stopped as well as the controls being hidden.
            assertFalse(DeviceController.isProcessImage());
        }
    }

    @Test
    public void malformedParameterReplyAndUnknownTypeAreRefused() {
        launch();
        // The first parameter reply is 56 bytes with only its first two ints filled in. The test
        // expects it to be dropped, leaving the serial number at 0, so the second parameter block
        // is never requested.
        newCamera(2).parameter1Override = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN).putInt(1538635099).putInt(camera.serialNumber).array();
        camera.attach(app(), true);
        Host.runFor(1500);
        assertTrue(camera.commands(SimulatedCamera.P2D_GET_PARAMETER1).size() > 0);
        assertEquals("a short reply is dropped", 0, MagApplication.magParameter.basePara1.serialNumber);
        assertEquals(0, camera.commands(SimulatedCamera.P2D_GET_PARAMETER2).size());
        assertTrue(view(R.id.id_layoutDevUnconn).isShown());
        camera.detach(app());

        // Type 4 is refused too: the second parameter block is not requested and streaming never
        // starts.
        newCamera(4).attach(app(), true);
        Host.runFor(1500);
        assertEquals(0, camera.commands(SimulatedCamera.P2D_GET_PARAMETER2).size());
        assertFalse(camera.isStreaming());
        assertTrue(view(R.id.id_layoutDevUnconn).isShown());
    }

    @Test
    public void permissionGrantConnects() {
        launch();
        // Passing false plugs the camera in without USB permission, so nothing streams until the
        // grant broadcast arrives.
        newCamera(1).attach(app(), false);
        Host.runFor(500);
        assertFalse(camera.isStreaming());
        // The grant names the only device the USB manager lists.
        app().sendBroadcast(new Intent("cn.com.milania.magnitycx.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
                .putExtra(UsbManager.EXTRA_DEVICE, ((UsbManager) app().getSystemService(android.content.Context.USB_SERVICE))
                        .getDeviceList().values().iterator().next()));
        assertTrue(Host.runUntil(this::connectedUi, 20000));
    }

    @Test
    public void ringingDisconnectsIdleReconnectsAndBackOrBackgroundDisconnect() throws InterruptedException {
        connected(1);
        // A ringing phone disconnects the camera, and the return to idle reconnects it.
        Intent ringing = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app().sendBroadcast(ringing);
        assertTrue(Host.runUntil(() -> view(R.id.id_layoutDevUnconn).isShown(), 5000));
        assertFalse(camera.isStreaming());
        app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(Host.runUntil(this::connectedUi, 20000));

        // Stopping the activity stops the stream, and starting it again reconnects.
        controller.pause().stop();
        assertTrue(Host.runUntil(() -> !camera.isStreaming(), 3000));
        controller.start().resume();
        assertTrue(Host.runUntil(camera::isStreaming, 20000));

        // Back comes while a lifetime query (posted every 16 frames) is still queued.
        Handler handler = ReflectionHelpers.getField(ReflectionHelpers.getField(UsbConnection.getInstance(), "usbComm_"), "handler_");
        int query = ReflectionHelpers.getStaticField(UsbCommunication.class, "QUERY_DEVICE_LIFETIME");
        // Real-time polling with sleeps, for up to 5 seconds, waits until a lifetime query is
        // queued on the connection's handler.
        for (long end = System.currentTimeMillis() + 5000; !handler.hasMessages(query) && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        assertTrue(handler.hasMessages(query));
        // Back must stop streaming and image processing even though the queued query is still
        // pending.
        activity.onBackPressed();
        Host.idle();
        assertFalse(camera.isStreaming());
        assertFalse(DeviceController.isProcessImage());
    }
}
