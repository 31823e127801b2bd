package cn.com.milania.magnitycx;

import android.app.Application;
import android.support.v4.content.FileProvider;
import android.view.View;

import cn.com.milania.magnitycx.camera.Host;
import cn.com.milania.magnitycx.camera.SimulatedCamera;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.UsbConnection;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** Launches MainActivity, plugs in the simulated camera and cleans both up after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SimulatedCamera camera;

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity launch() {
        controller = Host.launchMain();
        activity = controller.get();
        return activity;
    }

    protected SimulatedCamera newCamera(int type) {
        camera = new SimulatedCamera();
        camera.type = type;
        return camera;
    }

    /** Launches the app, plugs in a camera of this type and waits until frames reach the viewer. */
    protected MainActivity connected(int type) {
        launch();
        return plugIn(newCamera(type));
    }

    /** Plugs the camera into the running app and waits until frames reach the viewer. */
    protected MainActivity plugIn(SimulatedCamera camera) {
        camera.attach(app(), true);
        assertTrue("streaming", Host.runUntil(DeviceController::isProcessImage, 20000));
        Host.createSurfaces(root());
        assertTrue("frames", Host.runUntil(DeviceController::isOutputDataReady, 5000));
        Host.runFor(300);
        return activity;
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    protected View view(int id) {
        return root().findViewById(id);
    }

    @After
    public void tearDown() {
        if (camera != null && SimulatedCamera.current() == camera) {
            camera.detach(app());
            Host.idle();
        }
        DeviceController.stopRecording();
        UsbConnection.getInstance().deinit(false);
        // The app keeps its phone receiver for the process's life; each test starts a new one.
        ReflectionHelpers.setField(UsbConnection.getInstance(), "phoneReceiver_", null);
        if (activity != null) Host.destroySurfaces(root());
        if (controller != null) controller.pause().stop().destroy();
        // FileProvider keeps the storage roots of the first test that used it.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = null;
        camera = null;
        controller = null;
    }
}
