/*
 * Lazily created singleton around one Camera, plus two helpers that read the rotation of stored
 * photos. The expected order is openCamera, then the size and orientation setters, startPreview,
 * and takePicture. jpegCallback saves each shot and restarts the preview. stopPreview and
 * closeCamera end the session. The size setters share one rule: sort the supported sizes by width
 * and take the first that is wider than a limit and close to a ratio.
 */
package cn.com.milania.magnitycx.sdk;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import cn.com.milania.magnitycx.MagApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VisibleCameraHelper {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile VisibleCameraHelper instance_;
    private Camera camera_;
    /**
     * Orders sizes by ascending width, so the size setters find the narrowest size that qualifies.
     */
    private final CameraSizeComparator sizeComparator = new CameraSizeComparator();

    /**
     * Returns 0 when the query yields no cursor, no row or no orientation column. Otherwise it
     * reads only the first row.
     */
    public int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        if (cursor == null)
            return 0;

        int orientation = 0;
        int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
        if (cursor.moveToFirst() && column != -1)
            orientation = cursor.getInt(column);
        cursor.close();
        return orientation;
    }

    /**
     * Maps only the rotate-90, rotate-180 and rotate-270 tags to degrees. Normal, mirrored or
     * missing tags and unreadable files all give 0.
     */
    public int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }

            }
        }

        return degree;
    }

    public static VisibleCameraHelper getInstance() {
        if (instance_ == null) {
            synchronized (VisibleCameraHelper.class) {
                if (instance_ == null) {
                    instance_ = new VisibleCameraHelper();
                }
            }
        }

        return instance_;
    }

    /**
     * Any camera already open is stopped and released first. Returns false when there is no camera
     * or Camera.open throws.
     */
    public boolean openCamera(int camIdx) {
        boolean ret = false;

        if (Camera.getNumberOfCameras() < 1) {
            // no camera
        } else {
            if (camera_ != null) {
                stopPreview();
                closeCamera();
            }

            try {
                camera_ = Camera.open(camIdx);
            } catch (Exception ex) {
                return ret;
            }

            if (camera_ != null) {
                ret = true;
            }
        }

        return ret;
    }

    public void closeCamera() {
        if (camera_ != null) {
            camera_.release();
            camera_ = null;
        }
    }

    /**
     * Sorts the supported sizes by width and picks the first wider than y whose width/height lies
     * within 0.1 of ratio. Example with y 1000 and ratio 1.78: 960x720 is too narrow and 1280x720
     * (1.778) is chosen. Returns null, and leaves the camera unchanged, when nothing matches.
     */
    public Size setPreviewSize(int y, float ratio) {
        Size size = null;

        if (camera_ != null) {
            Camera.Parameters params = camera_.getParameters();
            if (params != null) {
                List<Camera.Size> list = params.getSupportedPreviewSizes();
                Collections.sort(list, sizeComparator);

                Camera.Size cameraSize = null;
                int i;
                int len = list.size();
                for(i = 0; i < len; i++) {
                    cameraSize = list.get(i);
                    if (cameraSize.width > y) {
                        if (equalRate(cameraSize, ratio)) {
                            break;
                        }
                    }
                }
                // i reaches len only when the loop ran through without a break, meaning no size
                // matched.
                if (i != len) {
                    params.setPreviewSize(cameraSize.width, cameraSize.height);
                    camera_.setParameters(params);
                    size = new Size(cameraSize.width, cameraSize.height);
                }
            }
        }

        return size;
    }

    /**
     * Follows the same rule as setPreviewSize, applied to the supported picture sizes.
     */
    public Size setPictureSize(int y, float ratio){
        Size size = null;

        if (camera_ != null) {
            Camera.Parameters params = camera_.getParameters();
            if (params != null) {
                List<Camera.Size> list = params.getSupportedPictureSizes();
                Collections.sort(list, sizeComparator);

                Camera.Size cameraSize = null;
                int i;
                int len = list.size();
                for(i = 0; i < len; i++) {
                    cameraSize = list.get(i);
                    if (cameraSize.width > y) {
                        if (equalRate(cameraSize, ratio)) {
                            break;
                        }
                    }
                }
                if (i != len) {
                    params.setPictureSize(cameraSize.width, cameraSize.height);
                    camera_.setParameters(params);
                    size = new Size(cameraSize.width, cameraSize.height);
                }
            }
        }

        return size;
    }

    /**
     * Stops any running preview and attaches holder, returning false if that throws. flash codes
     * are 0 off, 1 auto, 2 on, 3 red-eye and 4 torch, and any other value means off. Returns true
     * once startPreview has been called.
     */
    public boolean startPreview(SurfaceHolder holder, int flash) {
        boolean ret = false;
        if (camera_ != null) {
            stopPreview();
            try {
                camera_.setPreviewDisplay(holder);
            } catch (IOException e) {
                return ret;
            }

            Camera.Parameters params = camera_.getParameters();
            if (params != null) {
                String flashMode;

                switch (flash) {
                    case 0:
                        flashMode = Camera.Parameters.FLASH_MODE_OFF;
                        break;
                    case 1:
                        flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        break;
                    case 2:
                        flashMode = Camera.Parameters.FLASH_MODE_ON;
                        break;
                    case 3:
                        flashMode = Camera.Parameters.FLASH_MODE_RED_EYE;
                        break;
                    case 4:
                        flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                        break;
                    default:
                        flashMode = Camera.Parameters.FLASH_MODE_OFF;
                        break;
                }

                params.setFlashMode(flashMode);
                camera_.setParameters(params);
            }

            camera_.startPreview();
            ret = true;
        }

        return ret;
    }

    public void stopPreview() {
        if (camera_ != null) {
            camera_.stopPreview();
        }
    }

    /**
     * Returns the display orientation it applied, or 0 when no camera is open. The math matches
     * the front and back formulas below.
     */
    public int setPreviewOrientation(int camIdx) {
        int result = 0;
        if (camera_ == null) {
        } else {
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

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degree) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degree + 360) % 360;
            }
            camera_.setDisplayOrientation(result);
        }

        return result;
    }

    public void takePicture() {
        if (camera_ != null) {
            // Only a JPEG callback is given: no shutter sound hook and no raw data.
            camera_.takePicture(null, null, jpegCallback);
        }
    }

    /**
     * Every shot overwrites mediaDir/1.jpg and is re-encoded at quality 100. The preview is
     * restarted, after a failed save too, because it stops after takePicture. Failures are printed
     * and dropped.
     */
    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            BufferedOutputStream bos = null;
            try {
                // 处理照片
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                File captureFile = new File(MagApplication.magParameter.mediaDir, "1.jpg");
                bos = new BufferedOutputStream(new FileOutputStream(captureFile));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (bos != null)
                        bos.close();
                } catch (IOException ignored) {
                }
            }

            camera.stopPreview();
            camera.startPreview();
        }
    };

    /**
     * Example: 1280x720 gives 1.778, within 0.1 of 1.78. 640x480 gives 1.333, which is rejected.
     */
    private boolean equalRate(Camera.Size cameraSize, float ratio) {
        float r = (float)(cameraSize.width) / cameraSize.height;

        return Math.abs(r - ratio) <= 0.1;
    }

    private class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // Heights are ignored, and Collections.sort is stable, so sizes of equal width keep
            // their supported-list order.
            return lhs.width == rhs.width ? 0 : (lhs.width > rhs.width ? 1 : -1);
        }
    }
    /**
     * Inner non-static class, so creating one needs an enclosing VisibleCameraHelper instance.
     */
    public class Size {
        private int width_;
        private int height_;

        public Size(){}
        public Size(int width, int height){
            width_ = width;
            height_ = height;
        }

        public void setWidth(int width){
            width_ = width;
        }

        public void setHeight(int height){
            height_ = height;
        }

        public int getWidth(){
            return width_;
        }

        public int getHeight(){
            return height_;
        }
    }
}
