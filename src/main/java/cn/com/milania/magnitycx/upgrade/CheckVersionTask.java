/*
 * Checks a remote JSON feed for a newer build, asks the user whether to upgrade, downloads the APK
 * with a progress dialog and hands it to the system installer. run() executes on a background
 * thread, fetches the feed through HttpHelper, parses it with parseVersionInfo and posts the
 * outcome to handler_; every dialog is built inside handler_ or its callbacks. Accepting the
 * upgrade starts a second thread that downloads through HttpHelper.getRemoteApk, which posts
 * begin, progress and finish messages to the same handler. Screen orientation is locked once a
 * newer version is found and released by the error, cancel and finish paths.
 * HttpHelper.isCancelled is the flag both threads share to stop a download.
 */
package cn.com.milania.magnitycx.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import cn.com.milania.magnitycx.MagApplication;
import cn.com.milania.magnitycx.MainActivity;
import cn.com.milania.magnitycx.R;
import cn.com.milania.magnitycx.log.Logging;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckVersionTask implements Runnable {

    /**
     * Copied from the CHECK_OK message so the progress dialog's cancel listener knows whether
     * cancelling must also back out of MainActivity.
     */
    private boolean isForceUpgrade_;
    private Context ctx_;
    private int localVersion_;
    /**
     * Download thread started by startDownloadApk; stopDownloadApk waits up to 500 ms for it and
     * then clears the field.
     */
    private Thread threadUpgrading_;

    /**
     * Message codes for handler_. The UPGRADE_ values are public so HttpHelper.getRemoteApk can
     * post progress to this handler; all six values are distinct, which the switch in handler_
     * relies on.
     */
    public final static int UPGRADE_BEGIN = 1;
    public final static int UPGRADE_RECEIVED_SIZE = 2;
    public final static int UPGRADE_FINISHED = 3;
    private final static int CHECK_OK = 0;
    private final static int CHECK_ERROR = -1;
    private final static int UPGRADE_ERROR = -2;
    private ProgressDialog progressDialog_;

    /**
     * Bundle keys that carry the parsed version details from run() on the worker thread to the
     * CHECK_OK branch of handler_.
     */
    private final static String UPGRADEINFO_VERSIONNAME = "versionName";
    private final static String UPGRADEINFO_VERSIONCODE = "versionCode";
    private final static String UPGRADEINFO_DESC = "description";
    private final static String UPGRADEINFO_URL = "url";
    private final static String UPGRADEINFO_FORCE = "forceUpgrade";

    public CheckVersionTask(Context ctx, int localVersion) {
        this.ctx_ = ctx;
        this.localVersion_ = localVersion;
        progressDialog_ = null;
        threadUpgrading_ = null;
    }

    public void stopDownload() {
        stopDownloadApk();
    }

    /**
     * Returns null when the object has no array under the key named by R.string.upgradeID or that
     * array is empty; malformed JSON throws, which run() turns into CHECK_ERROR. Missing fields
     * keep UpgradeInfo's defaults (null strings, code 0, not forced), and a code of 0 is never
     * newer than an installed version of 0 or more.
     */
    public UpgradeInfo parseVersionInfo(String jsonText) throws Exception {
        UpgradeInfo updateInfo = null;
        JSONObject json = new JSONObject(jsonText);
        if (json != null) {
            if (json.length() >= 1){
                String upgradeID = ctx_.getString(R.string.upgradeID);
                if (json.has(upgradeID)){
                    JSONArray jsonArray = json.getJSONArray(upgradeID);
                    if (jsonArray.length() > 0){
                        // The last entry of the array describes the newest version.
                        JSONObject currentVersion = jsonArray.getJSONObject(jsonArray.length() - 1);
                        updateInfo = new UpgradeInfo();
                        if (currentVersion.has("verName"))
                            updateInfo.setVersionName(currentVersion.getString("verName"));
                        if (currentVersion.has("verCode"))
                            updateInfo.setVersionCode(currentVersion.getInt("verCode"));
                        if (currentVersion.has("apkUrl"))
                            updateInfo.setApkUrl(currentVersion.getString("apkUrl"));
                        // The description is chosen by locale: only zh-CN reads "description",
                        // every other locale reads "description-en"; any failure here just leaves
                        // the description null.
                        try {
                            Configuration configuration = ctx_.getResources().getConfiguration();
                            if (configuration.locale.getLanguage().equals(Locale.CHINA.getLanguage()) &&
                                    configuration.locale.getCountry().equals(Locale.CHINA.getCountry())){
                                if (currentVersion.has("description"))
                                    updateInfo.setDescription(currentVersion.getString("description"));
                            }
                            else{
                                if (currentVersion.has("description-en"))
                                    updateInfo.setDescription(currentVersion.getString("description-en"));
                            }
                        }
                        catch (Exception e){
                        }
                        if (currentVersion.has("forceUpgrade"))
                            updateInfo.setForceUpgrade(currentVersion.getBoolean("forceUpgrade"));
                    }
                }
            }
        }

        return updateInfo;
    }

    /**
     * Orientation changes apply only when the context is an Activity; for any other Context both
     * helpers do nothing.
     */
    private void lockScreen() {
        if (ctx_ instanceof Activity)
            ((Activity)ctx_).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private void unlockScreen() {
        if (ctx_ instanceof Activity)
            ((Activity)ctx_).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void run() {
        // Runs on the thread started by UpgradeManager.start, with a 10 s connect and a 20 s read
        // timeout.
        String remote = ctx_.getResources().getString(R.string.remote_url);
        try {
            String data = HttpHelper.getRemoteVersionInfo(remote, 10000, 20000);
            UpgradeInfo version = parseVersionInfo(data);
            // A parse failure or any exception sends CHECK_ERROR. A remote code equal to or lower
            // than localVersion_ sends nothing at all, so orientation is left as it was.
            if (version == null) {
                Logging.info("Parse version info fail.");
                handler_.sendEmptyMessage(CHECK_ERROR);
            } else if (version.getVersionCode() > localVersion_) {
                Logging.info("New app version is detected(" + version.getVersionCode() + ")");
                // Fields travel in a Bundle because the dialog must be built on the handler's
                // thread, not on this worker thread.
                Message m = new Message();
                m.what = CHECK_OK;

                Bundle bundle = new Bundle();
                bundle.putBoolean(UPGRADEINFO_FORCE, version.isForceUpgrade());
                bundle.putString(UPGRADEINFO_DESC, version.getDescription());
                bundle.putString(UPGRADEINFO_URL, version.getApkUrl());
                bundle.putString(UPGRADEINFO_VERSIONNAME, version.getVersionName());
                bundle.putInt(UPGRADEINFO_VERSIONCODE, version.getVersionCode());
                m.setData(bundle);
                handler_.sendMessage(m);
            }
        } catch (Exception e) {
            handler_.sendEmptyMessage(CHECK_ERROR);
            Logging.error("Check upgrade error(" + e.getMessage() + ")");
        }
    }

    /**
     * Created without an explicit Looper, so it binds to the Looper of the thread that constructs
     * this task, and every branch, including each dialog, runs there; both worker threads only
     * post messages to it.
     */
    Handler handler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The download failed or was cancelled: the progress dialog is closed first so the
                // error dialog is the only one showing, and orientation is released when the user
                // confirms.
                case UPGRADE_ERROR:
                    if (progressDialog_ != null) {
                        progressDialog_.dismiss();
                        progressDialog_ = null;
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx_);
                    dialogBuilder.setTitle(R.string.upgradeError);
                    dialogBuilder.setPositiveButton(R.string.labelOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            unlockScreen();
                        }
                    });
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    break;
                case CHECK_ERROR:
                    unlockScreen();
                    break;
                // A newer version was found: orientation is locked while the upgrade dialogs are
                // shown, and the force flag is kept for the later cancel handling.
                case CHECK_OK:
                    lockScreen();
                    Bundle bundle = msg.getData();
                    isForceUpgrade_ = bundle.getBoolean(UPGRADEINFO_FORCE);
                    showUpgradeDialog(bundle.getString(UPGRADEINFO_DESC), bundle.getString(UPGRADEINFO_URL), bundle.getString(UPGRADEINFO_VERSIONNAME), bundle.getInt(UPGRADEINFO_VERSIONCODE), isForceUpgrade_);
                    break;
                // arg1 carries the Content-Length in bytes and the dialog counts in units of 1000
                // bytes, e.g. 5,000,000 bytes gives a max of 5000; an unknown length of -1 gives 0
                // by integer division.
                case UPGRADE_BEGIN:
                    progressDialog_ = new ProgressDialog(ctx_);
                    progressDialog_.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            stopDownloadApk();
                            unlockScreen();
                            if (isForceUpgrade_ && ctx_ instanceof MainActivity)
                                ((MainActivity) ctx_).onBackPressed();
                        }});
                    progressDialog_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog_.setMessage(ctx_.getResources().getString(R.string.upgrading));
                    progressDialog_.setProgressNumberFormat("%1d KB/%2d KB");
                    progressDialog_.setProgress(0);
                    progressDialog_.setMax(msg.arg1 / 1000);
                    progressDialog_.setCanceledOnTouchOutside(false);
                    progressDialog_.show();
                    break;
                // arg1 is the running byte total, e.g. 2,500,000 shows as 2500; progress is
                // ignored once the dialog has been dismissed.
                case UPGRADE_RECEIVED_SIZE:
                    if (progressDialog_ != null) {
                        progressDialog_.setProgress(msg.arg1 / 1000);
                    }
                    break;
                // obj is expected to be the downloaded File; anything else ends the flow without
                // installing.
                case UPGRADE_FINISHED:
                    if (progressDialog_ != null) {
                        progressDialog_.dismiss();
                        progressDialog_ = null;
                    }
                    unlockScreen();
                    if (msg.obj != null) {
                        if (msg.obj instanceof File) {
                            installApk((File)msg.obj);
                        }
                    }
                    break;
            }
        }

    };

    /**
     * Accepting looks for an earlier download named MAG-Cx.<versionName>.apk in the app's other
     * directory and installs it directly only if the archive's versionCode matches the offered
     * one; otherwise it downloads again. A forced upgrade gets no Cancel button, and cancelling it
     * instead calls onBackPressed on MainActivity.
     */
    private void showUpgradeDialog(String info, final String url, final String versionName, final int versionCode, boolean isForce) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx_);
        builder.setTitle(ctx_.getResources().getString(R.string.upgrade) + "(V" + versionName + ")");
        builder.setMessage(info);
        builder.setPositiveButton(R.string.labelOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String fileName = "MAG-Cx." + versionName + ".apk";
                String filePath = MagApplication.magParameter.otherDir + File.separator + fileName;
                File file = new File(filePath);
                // isPlainFileName rejects a version name containing a path separator or NUL, so
                // the name stays a single path element inside that directory.
                if (isPlainFileName(fileName) && file.exists()) {
                    PackageInfo packageInfo = ctx_.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null && packageInfo.versionCode == versionCode)
                        installApk(file);
                    else
                        startDownloadApk(url, versionName);
                } else
                    startDownloadApk(url, versionName);
            }
        });
        if (!isForce) {
            builder.setNegativeButton(R.string.labelCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    unlockScreen();
                }
            });
        } else {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (ctx_ instanceof MainActivity) {
                        ((MainActivity) ctx_).onBackPressed();
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The shared cancel flag is reset first, because a previous stopDownloadApk leaves it true and
     * getRemoteApk would otherwise stop at once. A null File or any exception maps to
     * UPGRADE_ERROR; success posts UPGRADE_FINISHED with the file as obj.
     */
    private void startDownloadApk(final String url, final String versionName) {
        HttpHelper.isCancelled = false;
        threadUpgrading_ = new Thread() {
            @Override
            public void run() {
                try {
                    File file = HttpHelper.getRemoteApk(url, versionName, 10000, 30000, handler_);
                    if (file == null)
                        handler_.sendEmptyMessage(UPGRADE_ERROR);
                    else {
                        Message m = handler_.obtainMessage(UPGRADE_FINISHED, file);
                        handler_.sendMessage(m);
                    }
                } catch (Exception e) {
                    Logging.error("Upgrading error(" + e.getMessage() + ")");
                    handler_.sendEmptyMessage(UPGRADE_ERROR);
                }
            }
        };
        threadUpgrading_.start();
    }

    /**
     * True only when the name has no '/', no platform separator and no NUL character.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Sets the flag that getRemoteApk's read loop checks before each chunk, then waits at most 500
     * ms, so the thread may still be running afterward. When no download was started, the join on
     * the null field throws and the catch clears the field just the same.
     */
    private void stopDownloadApk() {
        HttpHelper.isCancelled = true;
        try {
            this.threadUpgrading_.join(500);
            this.threadUpgrading_ = null;
        } catch (Exception e) {
            this.threadUpgrading_ = null;
        }
    }

    /**
     * Returns milania/Cx/others under external storage, creating it when missing, or null when
     * external storage is not mounted.
     */
    private File getOthersStoragePath(Context context) {
        File result;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            result = null;
        } else {
            File sdFile = new File(Environment.getExternalStorageDirectory(), "milania/Cx/others");
            if (sdFile == null) {
                result = null;
            } else {
                if (!sdFile.exists())
                    sdFile.mkdirs();
                result = sdFile;
            }
        }
        return result;
    }

    /**
     * Rebuilds the path from getOthersStoragePath using only the file's name, then opens it with
     * ACTION_VIEW and the APK MIME type. From Android 7.0 a FileProvider content Uri with read
     * permission is used, because plain file Uris cannot be passed to other apps there; earlier
     * versions use Uri.fromFile.
     */
    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File usedFile = new File(getOthersStoragePath(ctx_), file.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            // A content Uri from the FileProvider is needed to hand the file to the installer.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(ctx_, "cn.com.milania.magnitycx.fileprovider", usedFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }
        else {
            intent.setDataAndType(Uri.fromFile(usedFile), "application/vnd.android.package-archive");
        }
        ctx_.startActivity(intent);
    }
}
