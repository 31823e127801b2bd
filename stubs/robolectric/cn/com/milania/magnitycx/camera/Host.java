// STAND-IN for the Android host's part that Robolectric leaves out: it gives the phone its back
// camera, launches MainActivity as Android would, gives the app's SurfaceViews their surface
// callbacks, and runs the main looper while the camera's threads work. Used by Start and by the
// tests.
package cn.com.milania.magnitycx.camera;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import cn.com.milania.magnitycx.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private static final Set<SurfaceView> created = new HashSet<>();

    public static ActivityController<MainActivity> launchMain() {
        // Robolectric's camera shadow starts with no camera; a phone has a back one.
        if (Camera.getNumberOfCameras() == 0) ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds or timeoutMs passes; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Handler delays run on Robolectric's clock, which moves only when told to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return true;
    }

    /** Lets time pass for the camera's threads while the main looper keeps running. */
    public static void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    /** Creates the surfaces of every visible SurfaceView below root, as the window manager does. */
    public static void createSurfaces(View root) {
        if (root instanceof SurfaceView && root.isShown() && created.add((SurfaceView) root)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) root).getHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, root.getWidth(), root.getHeight());
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) createSurfaces(((ViewGroup) root).getChildAt(i));
        }
    }

    /** Destroys the surfaces created by createSurfaces, as when the window goes away. */
    public static void destroySurfaces(View root) {
        if (root instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) root).getHolder();
            if (created.remove(root)) {
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) destroySurfaces(((ViewGroup) root).getChildAt(i));
        }
    }
}
