// STAND-IN start: runs the app under Robolectric with the simulated camera, as README says
// (mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false). Not a test: it launches
// MainActivity, plugs the camera in, streams frames a few seconds, prints what the screen shows and
// saves a captured frame to target/start-capture.jpg.
package cn.com.milania.magnitycx.camera;

import android.graphics.Bitmap;
import android.view.View;

import cn.com.milania.magnitycx.MagApplication;
import cn.com.milania.magnitycx.MainActivity;
import cn.com.milania.magnitycx.R;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Host.launchMain();
        MainActivity activity = controller.get();
        SimulatedCamera camera = new SimulatedCamera();
        camera.type = Integer.parseInt(System.getProperty("camera.type", "2"));
        camera.attach(activity, true);
        Host.runUntil(() -> DeviceController.isProcessImage(), 20000);
        Host.createSurfaces(activity.getWindow().getDecorView());
        Host.runFor(3000);

        View root = activity.getWindow().getDecorView();
        String[] names = {"C1", "C3", "C3P", "CORE160", "?", "C1 Pro", "C1 Pro Lite"};
        int type = MagApplication.magParameter.basePara1.devType;
        System.out.println("Device: " + names[type] + " " + camera.width + "x" + camera.height
                + ", streaming " + camera.isStreaming());
        StringBuilder shown = new StringBuilder();
        int[] buttons = {R.id.id_mode, R.id.id_cross, R.id.id_trace_max_min, R.id.id_laser, R.id.id_zoom, R.id.id_more,
                R.id.id_photo, R.id.id_record, R.id.id_capture, R.id.id_palette, R.id.id_browse};
        for (int id : buttons) {
            if (root.findViewById(id).isShown()) shown.append(' ').append(activity.getResources().getResourceEntryName(id));
        }
        System.out.println("Buttons shown:" + shown);
        System.out.println("Unconnected layout shown: " + root.findViewById(R.id.id_layoutDevUnconn).isShown());
        DeviceController.Lock();
        State state = DeviceController.getState();
        int w = camera.width, h = camera.height;
        int centre = DeviceController.getTemperature((w + 1) * h / 2, 1, false);
        DeviceController.Unlock();
        System.out.printf("Centre %.1f C, max %.1f C at (%d,%d), min %.1f C at (%d,%d)%n", centre / 1000f,
                state.intMaxTemperature / 1000f, state.intMaxX, state.intMaxY,
                state.intMinTemperature / 1000f, state.intMinX, state.intMinY);
        Bitmap capture = activity.getFragmentMainCenter().getImageViewer().onCapture();
        try (FileOutputStream out = new FileOutputStream("target/start-capture.jpg")) {
            capture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.out.println("Captured frame saved to target/start-capture.jpg");
        Host.destroySurfaces(root);
        camera.detach(activity);
        controller.pause().stop().destroy();
        Host.idle();
    }
}
