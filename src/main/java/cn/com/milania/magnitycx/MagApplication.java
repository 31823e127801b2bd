/*
 * Creates process-wide objects at startup and exposes them through static fields: the parameters,
 * a helper and the window manager. It also records the screen size as if the device were in
 * portrait. It counts started activities. When that count drops to zero and release has not been
 * prohibited, it schedules a USB deinit 500 ms later. The next activity start cancels that pending
 * release and re-allows it.
 */
package cn.com.milania.magnitycx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.com.milania.magnitycx.sdk.GlobalFunc;
import cn.com.milania.magnitycx.sdk.MagParameter;
import cn.com.milania.magnitycx.sdk.UsbConnection;

public class MagApplication extends Application {
    private static MagApplication instance_;
    public static MagParameter magParameter;
    public static GlobalFunc globalFunc;
    public static WindowManager windowManager;
    /**
     * Set through setUsbDeinitAllowed. It is reset to false whenever the started-activity count
     * returns to 1.
     */
    private static boolean handlerProhibited_=false;
    public static boolean isShowFps=false;
    /**
     * The number of activities started and not yet stopped. It is only changed by the lifecycle
     * callbacks below.
     */
    private int counter_;
    private Handler handler_=new Handler();
    /**
     * Runs on the main-thread handler. It tears down the USB connection and clears its callback
     * receiver.
     */
    private Runnable runnable_=new Runnable() {
        public void run() {
            UsbConnection.getInstance().deinit(true);
            UsbConnection.getInstance().setCallbackReceiver(null);
        }
    };
    /**
     * Passing false stops the next drop to zero from scheduling the release. It has no effect on a
     * release that is already posted.
     */
    public static void setUsbDeinitAllowed(boolean allowed) {
        MagApplication.handlerProhibited_=!allowed;
    }
    public static MagApplication getInstance() {
        return instance_;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance_=this;
        magParameter=new MagParameter(this);
        globalFunc=new GlobalFunc();
        windowManager=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric=new DisplayMetrics();
        // If getMetrics throws, the metrics stay 0, so both portrait sizes are recorded as 0.
        try { windowManager.getDefaultDisplay().getMetrics(metric); } catch(Exception ignore){}
        // In landscape the metrics are swapped, so a 1920x1080 display stores a width of 1080 and
        // a height of 1920. Other orientation values leave the fields unset.
        switch(getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT: magParameter.portraitScreenWidth=metric.widthPixels; magParameter.portraitScreenHeight=metric.heightPixels; break;
            case Configuration.ORIENTATION_LANDSCAPE: magParameter.portraitScreenWidth=metric.heightPixels; magParameter.portraitScreenHeight=metric.widthPixels; break;
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            public void onActivityStarted(Activity activity) {
                counter_++;
                // A count of 1 means the app is coming back to the foreground. This cancels a
                // release still waiting out its 500 ms.
                if(counter_==1) {
                    handler_.removeCallbacks(runnable_);
                    MagApplication.handlerProhibited_ =false;
                }
            }
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {
                counter_--;
                // Release the USB connection shortly after the app goes to background
                if(counter_==0&&!MagApplication.handlerProhibited_) handler_.postDelayed(runnable_,500);
            }
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
