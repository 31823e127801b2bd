package cn.com.milania.magnitycx.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Thumbnails and sizes of the photos and videos in the media folder.
 */
public class BitmapUtilities {
    /**
     * A photo is decoded with a sample size that keeps it at least width x height; a video gives
     * a frame. Returns null when the file is neither.
     */
    public static Bitmap getBitmapThumbnail(String pathName, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opts);
        Bitmap bitmap;
        if (opts.outWidth > 0 && opts.outHeight > 0) {
            opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / Math.max(width, 1), opts.outHeight / Math.max(height, 1)));
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(pathName, opts);
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(pathName, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (bitmap == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * The image's width and height, or null when the file is not an image.
     */
    public static Point getBitmapSize(String pathName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return new Point(opts.outWidth, opts.outHeight);
    }
}
