/*
 * Entry point for the upgrade check: start() launches a CheckVersionTask on a new thread when a
 * network is connected, and stop() cancels any download and waits briefly for the check thread.
 * The installed versionCode read from PackageManager is the value the task compares the remote
 * code against.
 */
package cn.com.milania.magnitycx.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.milania.magnitycx.log.Logging;

public class UpgradeManager {

    private Context ctx_;
    private Thread thread_;
    private CheckVersionTask task_;

    public UpgradeManager(Context context) {
        ctx_ = context;
    }

    /**
     * start checking for upgrade in a background thread
     *
     * @return true if the network is available and the check was started, else false
     */
    public boolean start() {
        boolean result = false;
        if (checkNetworkStatus(ctx_)) {
            // The task is constructed on the calling thread, so its Handler and every dialog it
            // shows belong to that thread's Looper.
            task_ = new CheckVersionTask(ctx_, this.getLocalVersionCode(ctx_));
            thread_ = new Thread(task_);
            thread_.start();
            result = true;
        }
        return result;
    }

    /**
     * Does nothing when no task was started; otherwise it cancels any download and waits at most
     * 500 ms for the check thread, which may still be running afterward.
     */
    public void stop() {
        if (task_ != null) {
            task_.stopDownload();
            try {
                thread_.join(500);
            } catch (InterruptedException e) {

            }
            thread_ = null;
            task_ = null;
        }
    }

    private int getLocalVersionCode(Context ctx) {
        // 100 is returned when the app's own package cannot be found.
        int version = 100;
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Logging.warn("Fail to get packet name(" + ex.getMessage() + ")");
        }
        return version;
    }

    /**
     * Reports only whether an active network is connected; any exception, including a missing
     * service, yields false.
     */
    public static boolean checkNetworkStatus(Context context) {
        boolean netStatus = false;
        ConnectivityManager connectivityManager;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                netStatus = true;
            }
        } catch (Exception e) {

        }
        return netStatus;
    }

}
