/*
 * The main screen. It hosts the top, center and bottom fragments and wires them to UsbConnection
 * as observers, with the center fragment as the callback receiver. It turns display rotation into
 * a preview orientation for DeviceController, either continuously from the sensor or once if no
 * sensor is available. A gesture detector maps a double-tap to triggerFFC and horizontal or
 * vertical flings to the bottom fragment. It also requests runtime permissions, retries logging
 * setup once storage is granted, starts the upgrade manager on a fresh launch, and reports page
 * start and end to StatService.
 */
package cn.com.milania.magnitycx;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.com.milania.magnitycx.log.Logging;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.UsbConnection;
import cn.com.milania.magnitycx.upgrade.UpgradeManager;
import cn.com.milania.magnitycx.util.ActivityUtils;

import com.baidu.mobstat.StatService;

import org.apache.log4j.Level;

public class MainActivity extends AppCompatActivity implements QueryDialogFragment.DelegateQueryResult {
    private FragmentMainTop fragmentTop_;
    private FragmentMainCenter fragmentCenter_;
    private FragmentMainBottom fragmentBottom_;
    private GestureDetectorCompat gestureDetector_;
    OrientationEventListener orientationListener_;
    private UpgradeManager upgradeManager_;
    /**
     * Records whether Logging.init succeeded. onRequestPermissionsResult reads it to retry after
     * storage access is granted.
     */
    private boolean mIsLoggingInitSucc;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        StatService.onPageStart(getApplicationContext(), "");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request is asynchronous, so Logging.init below may run before storage access is
        // granted. The results arrive in onRequestPermissionsResult.
        ActivityUtils.requestRuntimePermission(MainActivity.this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA
        },0 );
        mIsLoggingInitSucc = Logging.init(Level.INFO);

        Logging.info("App start");
        Logging.trace("Main activity created");
        setContentView(R.layout.activity_main);
        disableRotationAnimation();
        overridePendingTransition(0, 0);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        StatService.setDebugOn(false);

        // Uses the display rotation rather than the sensor angle. The mapping is ROTATION_0 to 90,
        // 90 to 0, 180 to 270 and 270 to 180, which is (90 minus degrees) mod 360. An unchanged
        // value returns early, so the lock is only taken on real changes.
        orientationListener_ = new OrientationEventListener(MainActivity.this,SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (ORIENTATION_UNKNOWN == orientation)
                    return;
                int newRotation=0;
                switch(MagApplication.windowManager.getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0: newRotation=90; break;
                    case Surface.ROTATION_90: newRotation=0; break;
                    case Surface.ROTATION_180: newRotation=270; break;
                    case Surface.ROTATION_270: newRotation=180; break;
                }
                if (newRotation == DeviceController.getPreviewOrientation())
                    return;
                DeviceController.Lock();
                DeviceController.setPreviewOrientation(newRotation);
                DeviceController.Unlock();
            }
        };
        if (orientationListener_.canDetectOrientation())
            orientationListener_.enable();
        else {
            orientationListener_.disable();
            int curRotation = 0;
            switch (MagApplication.windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    curRotation = 90;
                    break;
                case Surface.ROTATION_90:
                    curRotation = 0;
                    break;
                case Surface.ROTATION_180:
                    curRotation = 270;
                    break;
                case Surface.ROTATION_270:
                    curRotation = 180;
                    break;
            }
            DeviceController.Lock();
            DeviceController.setPreviewOrientation(curRotation);
            DeviceController.Unlock();
        }
        gestureDetector_=new GestureDetectorCompat(this, new MyGestureListener());
        // Looking up each container first lets a recreated activity reuse its restored fragments
        // instead of adding duplicates.
        FragmentManager fragmentManager=getSupportFragmentManager();
        fragmentTop_=(FragmentMainTop)(fragmentManager.findFragmentById(R.id.fragment_container_main_top));
        if(fragmentTop_==null) {
            fragmentTop_=new FragmentMainTop();
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.fragment_container_main_top,fragmentTop_).commit();
        }
        fragmentCenter_=(FragmentMainCenter)(fragmentManager.findFragmentById(R.id.fragment_container_main_center));
        if(fragmentCenter_==null) {
            fragmentCenter_=new FragmentMainCenter();
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.fragment_container_main_center,fragmentCenter_).commit();
        }
        fragmentBottom_=(FragmentMainBottom)(fragmentManager.findFragmentById(R.id.fragment_container_main_bottom));
        if(fragmentBottom_==null) {
            fragmentBottom_=new FragmentMainBottom();
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.fragment_container_main_bottom,fragmentBottom_).commit();
        }
        // Observers are registered on every onCreate. onDestroy removes them with unregisterAll.
        UsbConnection usbConn=UsbConnection.getInstance();
        usbConn.registerObserver(fragmentTop_);
        usbConn.registerObserver(fragmentCenter_);
        usbConn.registerObserver(fragmentBottom_);

        // The upgrade check only starts on a fresh launch. After recreation upgradeManager_ stays
        // null, which is why onDestroy checks it.
        if (savedInstanceState == null) {
            upgradeManager_ = new UpgradeManager(this);
            upgradeManager_.start();
        }
    }
    protected void onStart() {
        super.onStart();
        UsbConnection usbConn=UsbConnection.getInstance();
        // If already connected, observers are notified with 1 rather than calling init again. This
        // lets the fragments pick up the existing connection.
        if(usbConn!=null) {
            usbConn.setCallbackReceiver(fragmentCenter_);
            if(!usbConn.isConnected()) usbConn.init();
            else usbConn.notifyObservers(1);
        }
    }
    protected void onStop() { super.onStop(); }
    protected void onResume() {
        super.onResume();
    }
    public void onBackPressed() {
        super.onBackPressed();
        UsbConnection usbConn=UsbConnection.getInstance();
        if(usbConn!=null) {
            // Unlike the application's delayed release, which calls deinit(true), the back button
            // calls deinit(false) right away.
            usbConn.setCallbackReceiver(null);
            usbConn.deinit(false);
        }
    }
    protected void onDestroy() {
        Logging.trace("Main activity destroyed");
        super.onDestroy();

        orientationListener_.disable();
        UsbConnection usbConn=UsbConnection.getInstance();
        // This removes every observer on the shared connection, not only this activity's
        // fragments.
        usbConn.unregisterAll();
        if (upgradeManager_ != null)
            upgradeManager_.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permissions and grantResults entries are matched by index.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];

            if (result == PackageManager.PERMISSION_GRANTED) {
                switch (permission) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        // Logging may have failed before storage access was
                        // granted, so make the folders and retry the initialization now.
                        if (!mIsLoggingInitSucc) {
                            // Creates the storage folders before retrying.
                            MagApplication.magParameter.createDirs();
                            mIsLoggingInitSucc = Logging.init(Level.INFO);

                            if (mIsLoggingInitSucc)
                                Logging.info("App start");
                        }
                        break;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions,grantResults);
    }

    private void disableRotationAnimation() {
        final Window window = getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The jump cut replaces the rotation animation.
        layoutParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        window.setAttributes(layoutParams);
    }
    /**
     * Only result 1 opens the laser. Any other result is ignored.
     */
    public void onQueryResult(int result) { if(result==1) fragmentTop_.openLaser(); }
    protected void onPause() {
        super.onPause();
        StatService.onPageEnd(getApplicationContext(), "\ufffd\ufffd\u04b3\ufffd\ufffd");
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(gestureDetector_!=null) {
            if(!MagApplication.magParameter.isTraceRoi) gestureDetector_.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            DeviceController.Lock();
            DeviceController.triggerFFC();
            DeviceController.Unlock();
            return super.onDoubleTap(e);
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            DisplayMetrics outMetrics=new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int resw=outMetrics.widthPixels;
            int resh=outMetrics.heightPixels;
            int cmp=((resw>=resh)?resh:resw)/4;
            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                float dist=e2.getX()-e1.getX();
                if(dist>cmp) fragmentBottom_.afterFling(0);
                else if(dist<-cmp) fragmentBottom_.afterFling(1);
            } else {
                float dist=e2.getY()-e1.getY();
                if(dist>cmp) fragmentBottom_.afterFling(1);
                else if(dist<-cmp) fragmentBottom_.afterFling(0);
            }
            return true;
        }
    }
    public interface DelegateFling { public void afterFling(int direction); }
    public FragmentMainTop getFragmentMainTop() { return fragmentTop_; }
    public FragmentMainCenter getFragmentMainCenter() { return fragmentCenter_; }
    public FragmentMainBottom getFragmentMainBottom() { return fragmentBottom_; }
    /**
     * which is 0 for top, 1 for center or 2 for bottom. The rectangle uses the container's
     * getX/getY, so it is in the parent's coordinates, translation included.
     */
    public RectF getRect(int which) {
        LinearLayout fc=null;
        switch(which) {
            case 0: fc=(LinearLayout)findViewById(R.id.fragment_container_main_top); break;
            case 1: fc=(LinearLayout)findViewById(R.id.fragment_container_main_center); break;
            case 2: fc=(LinearLayout)findViewById(R.id.fragment_container_main_bottom); break;
        }
        RectF rt=new RectF();
        rt.left=fc.getX();
        rt.top=fc.getY();
        rt.right=rt.left+fc.getWidth();
        rt.bottom=rt.top+fc.getHeight();
        return rt;
    }
}
