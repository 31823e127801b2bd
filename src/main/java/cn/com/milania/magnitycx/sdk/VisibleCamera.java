/*
 * Static helpers that drive one Camera opened by id, with isPreview_ recording that setup has run.
 * initCamera opens the camera, sets the display orientation, picks a preview size, sets JPEG
 * output plus flash and focus modes where supported, attaches the surface and starts the preview.
 * deinitCamera undoes this. isCameraPermission tests whether a camera can be opened at all.
 */
package cn.com.milania.magnitycx.sdk;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import cn.com.milania.magnitycx.MagApplication;

import java.util.List;

public class VisibleCamera {
    private static Camera camera_;
    private static boolean isPreview_;

    /**
     * previewHeight is the smallest short side accepted for the preview size. Does nothing when
     * the device has no camera.
     */
    public static void initCamera(int id, SurfaceHolder holder, int previewHeight) {
        if (Camera.getNumberOfCameras() < 1) {
            return;
        }

        if (!isPreview_) {
            // A camera held elsewhere fails to open and leaves camera_ null, so nothing below runs.
            try {
                camera_ = Camera.open(id);
            } catch (RuntimeException e) {
                camera_ = null;
            }
            // Runs even when opening failed. setPreviewOrientation then does nothing because
            // camera_ is null.
            setPreviewOrientation(id);
        }

        if (camera_ != null && !isPreview_) {
            try {
                Camera.Parameters parameters = camera_.getParameters();
                setPreviewSize(parameters, previewHeight);
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.set("jpeg-quality", 85);
                // setParameters rejects a mode the camera lacks, e.g. auto flash on a front camera.
                List<String> modes = parameters.getSupportedFlashModes();
                if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_AUTO))
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                modes = parameters.getSupportedFocusModes();
                if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera_.setParameters(parameters);
                camera_.setPreviewDisplay(holder);
                camera_.startPreview();
                camera_.cancelAutoFocus();
            } catch (Exception e) {
            }
            // Set even if a step in the try threw. Later initCamera calls then skip opening and
            // setup until deinitCamera clears the flag.
            isPreview_ = true;
        }
    }

    /**
     * Stops the preview only if it was marked started, then always releases the camera and clears
     * it, so initCamera can open it again.
     */
    public static void deinitCamera() {
        if (camera_ != null) {
            if (isPreview_) {
                camera_.stopPreview();
                isPreview_ = false;
            }
            camera_.release();
            camera_ = null;
        }
    }

    private static void setPreviewSize(Camera.Parameters params, int height) {
        List<Camera.Size> list = params.getSupportedPreviewSizes();
        Camera.Size size = null;
        int len = list.size();
        // Takes the first size in the list's order that passes. If none passes, the camera keeps
        // its default preview size.
        for(int i = 0; i < len; i++) {
            size = list.get(i);
            // 横向须为4:3，纵向须为3:4，正方形也可；且短边不小于要求
            if ((size.width <= size.height || size.width * 3 == size.height * 4)
                    && (size.width >= size.height || size.width * 4 == size.height * 3)
                    && Math.min(size.width, size.height) >= height) {
                // Example with height 720: 1440x1080 is landscape with 1440*3 == 1080*4, and its
                // short side 1080 is at least 720, so it is chosen.
                params.setPreviewSize(size.width, size.height);
                break;
            }
        }
    }

    private static void setPreviewOrientation(int camIdx) {
        if (camera_ != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(camIdx, info);
            WindowManager windowManager = MagApplication.windowManager;
            int rotation = windowManager.getDefaultDisplay().getRotation();
            int degree = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degree = 0;break;
                case Surface.ROTATION_90:
                    degree = 90;break;
                case Surface.ROTATION_180:
                    degree = 180;break;
                case Surface.ROTATION_270:
                    degree = 270;break;
            }
            int result;
            // Example for a front camera with orientation 270 at ROTATION_0: (270+0)%360 = 270,
            // then (360-270)%360 = 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degree) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // Example for a back camera with orientation 90 at ROTATION_90: (90-90+360)%360 =
                // 0.
                result = (info.orientation - degree + 360) % 360;
            }
            camera_.setDisplayOrientation(result);
        }
    }

    /**
     * Returns true without probing while camera_ is held. Otherwise it opens and immediately
     * releases the default camera, and any exception gives false.
     */
    public static boolean isCameraPermission() {
        boolean result = true;
        if (camera_ == null) {
            try {
                Camera.open().release();
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }
}
