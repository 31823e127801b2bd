package cn.com.milania.magnitycx.sdk;

import android.content.Context;
import android.media.MediaScannerConnection;

import cn.com.milania.magnitycx.MagApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers shared by the USB commands and the media screens. Command codes travel little-endian.
 */
public class GlobalFunc {
    public static int byteArrayToInt(byte[] data) {
        return (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
    }

    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Tells the media scanner about a new or changed file so galleries list it.
     */
    public static void notifyMediaSync(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }

    /**
     * 0 for a photo (.jpg), 1 for a video (.mp4), -1 for anything else.
     */
    public int guessMediaTypeBySuffix(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg")) {
            return 0;
        } else if (lower.endsWith(".mp4")) {
            return 1;
        }
        return -1;
    }

    /**
     * Refills fileNames with the photo and video names in the media folder, newest first, so
     * element 0 is the latest capture. Data files (.ddt) and other files are left out.
     */
    public void updateFileList(ArrayList<String> fileNames) {
        fileNames.clear();
        File[] files = new File(MagApplication.magParameter.mediaDir).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        for (File file : files) {
            if (file.isFile() && guessMediaTypeBySuffix(file.getName()) >= 0) {
                fileNames.add(file.getName());
            }
        }
    }
}
