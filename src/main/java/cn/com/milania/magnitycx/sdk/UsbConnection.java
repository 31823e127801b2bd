/*
 * Keeps a single USB connection to the device whose vendor and product ids init searches for, and
 * reports connects and disconnects to the inherited observers. init registers broadcast receivers,
 * finds the device and asks for permission. Permission already held, or a later grant, leads to
 * connect, which builds a UsbCommunication and notifies observers with status 1. An attach
 * broadcast silently drops any current link and runs init again, and a detach broadcast
 * disconnects and notifies. When PhoneReceiver's version check passes, a ringing call tears
 * everything down and an idle call state runs init again. usbComm_ is the shared state: it is
 * non-null while a connection object exists.
 */
package cn.com.milania.magnitycx.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.telephony.TelephonyManager;

import cn.com.milania.magnitycx.FragmentMainCenter;
import cn.com.milania.magnitycx.MagApplication;
import cn.com.milania.magnitycx.log.Logging;

import java.util.Iterator;
import java.util.Map;

/**
 * 管理USB连接
 */
public class UsbConnection extends Observable<DelegateDeviceConnected> {
    /**
     * The same string is the filter of the permission receiver and the action of the PendingIntent
     * given to requestPermission, so both must match for the grant to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "cn.com.milania.magnitycx.USB_PERMISSION";
    /**
     * Built eagerly when the class is first used. The constructor reads
     * MagApplication.getInstance() and calls it straight away, so the application object must
     * already exist by then.
     */
    private static UsbConnection instance_ = new UsbConnection();
    private Context                 context_;
    private UsbManager              usbManager_;
    /**
     * isConnected reads only this field. connect sets it, and disconnect or a failed connect
     * clears it.
     */
    private UsbCommunication        usbComm_;
    private UsbConnectionReceiver   usbConnectionReceiver_;
    private UsbPermissionReceiver   usbPermissionReceiver_;
    private PhoneReceiver           phoneReceiver_;
    /**
     * Kept so that a UsbCommunication created later in connect receives the same callback
     * receiver.
     */
    private FragmentMainCenter fragmentMainCenter_;

    /**
     * 获取单例
     * @return
     */
    public static UsbConnection getInstance() {
        return instance_;
    }

    /**
     * 构造函数
     */
    private UsbConnection() {
        context_ = MagApplication.getInstance();
        usbManager_ = (UsbManager)context_.getSystemService(Context.USB_SERVICE);
    }

    /**
     * 设置USB数据接收器
     * @param fragment
     */
    public void setCallbackReceiver(FragmentMainCenter fragment) {
        // Stored first so that future connections use it. An existing connection is also updated
        // in place.
        fragmentMainCenter_ = fragment;
        if (usbComm_ != null) {
            usbComm_.setCallbackReceiver(fragment);
        }
    }

    /**
     * 初始化。注册USB MAG 连接广播接收器
     * @return
     */
    public boolean init() {
        // Registers the phone and attach/detach receivers only once, then looks for the device.
        // Returns true whenever the device is attached, even if permission is still pending or
        // connecting fails. The connection outcome reaches observers instead.
        // deinit never unregisters this receiver. It therefore keeps hearing call state, and an
        // idle call state can run init() again after deinit.
        if (phoneReceiver_ == null) {
            registerPhoneReceiver();
        }

        if (usbConnectionReceiver_ == null) {
            registerConnectionReceiver();
        }

        // findDevice returns null when no attached device matches. In that case no permission is
        // requested and init reports false.
        UsbDevice device = findDevice(0x833C, 0x0001);
        if (device != null) {
            requestDevicePermission(device);
        }

        return (device != null);
    }

    /**
     * 接触初始化状态，并断开当前的连接
     * @param notifyUi
     */
    public void deinit(boolean notifyUi) {
        // Only the attach/detach and permission receivers are removed here. After they are gone,
        // later attach broadcasts no longer trigger init.
        if (usbConnectionReceiver_ != null) {
            context_.unregisterReceiver(usbConnectionReceiver_);
            usbConnectionReceiver_ = null;
        }

        if (usbPermissionReceiver_ != null) {
            context_.unregisterReceiver(usbPermissionReceiver_);
            usbPermissionReceiver_ = null;
        }

        // With notifyUi true, observers hear status 0 even if nothing was connected.
        disconnect(notifyUi);
    }

    /**
     * 当前设备是否已经连接上
     * @return
     */
    public boolean isConnected() {
        // This can be true after connect returned false. A return code of 0 from
        // UsbCommunication.connect keeps usbComm_.
        return (usbComm_ != null);
    }

    /**
     * 连接指定的设备
     * @param device
     * @return
     */
    private boolean connect(UsbDevice device) {
        // Starts true, so a call made while usbComm_ already exists returns true without
        // connecting again or notifying.
        boolean ret = true;

        // 未连接时才执行连接操作
        if (usbComm_ == null) {
            Logging.info("Try to connect to device");

            try {
                // 连接设备
                usbComm_ = new UsbCommunication(this, usbManager_, device, fragmentMainCenter_);
                // The result has three outcomes. -1 disconnects and clears usbComm_. 0 keeps
                // usbComm_ but returns false with no notification. Any other value counts as
                // success and notifies observers with status 1.
                int retCode = usbComm_.connect();
                if (retCode == -1) {
                    // 连接失败，做清理工作
                    Logging.error("Fail to connect to device, do clean work now");
                    usbComm_.disconnect();
                    usbComm_ = null;
                    ret = false;
                } else
                if (retCode == 0) {
                    ret = false;
                }
            } catch (Exception ex) {
                // 连接失败，做清理工作
                Logging.warn("Exception when connecting to device (" + ex.getMessage() + ")");
                // The field can still be null here if the UsbCommunication constructor itself
                // threw.
                if (usbComm_ != null) {
                    usbComm_.disconnect();
                }
                usbComm_ = null;
                ret = false;
            }

            if (ret) {
                // 匹配并更新连接状态
                notifyObservers(1);
            }
        }
        return ret;
    }

    /**
     * 更新MAG设备连接状态
     * @param status 0: 断开。1: 连接。2: 升级
     */
    public void notifyObservers(int status) {
        // Holds the observers_ lock for the whole walk and visits observers from the last index
        // down to 0. Status 1 hands each observer the current usbComm_. Values other than 0, 1 and
        // 2 do nothing.
        synchronized (observers_) {
            if (status == 1) {
                // USB电子眼被连接
                for (int i = observers_.size() - 1; i != -1; i--) {
                    observers_.get(i).onDeviceConnected(usbComm_);
                }
            } else
            if (status == 2) {
                // USB电子眼被识别为升级设备
                for (int i = observers_.size() - 1; i != -1; i--) {
                }
            } else
            if (status == 0) {
                // USB电子眼连接断开
                for (int i = observers_.size() - 1; i != -1; i--) {
                    observers_.get(i).onDeviceDisconnected();
                }
            }
        }
    }

    /**
     * 断开USB数据传输对象，并且取消对连接的状态监听。
     * @param notifyUi 如果当前连接是被打开的，notifyUi决定了是否要将断开状态通知给监听者。
     */
    private void disconnect(boolean notifyUi) {
        Logging.info("Try to disconnect to device");

        // Closes the UsbCommunication before dropping the reference, so the next connect starts
        // from null.
        if (usbComm_ != null) {
            usbComm_.disconnect();
            usbComm_ = null;
        }

        if (notifyUi) {
            notifyObservers(0);
        }
    }

    /**
     * 查找指定的VID、PID的设备
     * @param vid 设备的VID
     * @param pid 设备的PID
     * @return
     */
    private UsbDevice findDevice(int vid, int pid) {
        // Returns the first match in the map's iteration order, or null when nothing matches or
        // the list is empty.
        Map<String, UsbDevice> deviceList = usbManager_.getDeviceList();
        Iterator<UsbDevice> iter = deviceList.values().iterator();
        UsbDevice device;
        UsbDevice magDevice = null;

        while (iter.hasNext()) {
            device = iter.next();
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                magDevice = device;
                break;
            }
        }

        return magDevice;
    }

    /**
     * 注册USB MAG接入与接出的广播接收器
     */
    private void registerConnectionReceiver() {
        // The receiver is saved before registering, so init's null check prevents a second
        // registration.
        usbConnectionReceiver_ = new UsbConnectionReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context_.registerReceiver(usbConnectionReceiver_, filter);
    }

    /**
     * 注册通话状态接收器
     */
    private void registerPhoneReceiver() {
        phoneReceiver_ = new PhoneReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        context_.registerReceiver(phoneReceiver_, filter);
    }

    /**
     * 跳转到控制板请求访问USB设备权限对话框
     * @param device
     */
    private void requestDevicePermission(UsbDevice device) {
        // With permission already held, connect runs synchronously. Otherwise the answer arrives
        // later as an ACTION_USB_PERMISSION broadcast.
        if (usbManager_.hasPermission(device)) {
            Logging.trace("Already has permission");
            connect(device);
        } else {
            // Reuses a receiver that is still registered from an earlier request that was rejected
            // or lacked a device.
            if (usbPermissionReceiver_ == null) {
                usbPermissionReceiver_ = new UsbPermissionReceiver();

                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                context_.registerReceiver(usbPermissionReceiver_, filter);
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context_,
                    0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager_.requestPermission(device, pendingIntent);
            Logging.trace("Request permission");
        }
    }

    /**
     * USB权限广播接收器
     */
    private final class UsbPermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_USB_PERMISSION:
                {
                    Logging.trace("Broadcast for usb permission received");
                    // A missing extra counts as a rejection.
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            // The receiver is unregistered only after a grant that carries a
                            // device. Rejections leave it registered for the next request.
                            connect(device);

                            context_.unregisterReceiver(usbPermissionReceiver_);
                            usbPermissionReceiver_ = null;
                        } else {
                            Logging.warn("Failed to get device");
                        }
                    } else {
                        Logging.warn("Permission rejected by user");
                    }
                }
                break;
            }
        }
    }

    /**
     * 电话状态广播接收器
     */
    private class PhoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_NEW_OUTGOING_CALL:
                    break;
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    // Call state is acted on only when this parameter exceeds 100. Otherwise every
                    // phone broadcast is ignored.
                    if (MagApplication.magParameter.basePara1.swVersion > 100) {
                        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                            Logging.trace("ring");
                            // Removes the USB receivers and disconnects with notification. Attach
                            // broadcasts are then ignored until the idle state runs init.
                            deinit(true);
                        } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                            Logging.trace("hang up");
                            // Re-registers the attach/detach receiver and searches for the device
                            // again.
                            init();
                        } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            Logging.trace("hang on");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * USB连接状态广播接收器
     */
    private final class UsbConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                {
                    Logging.trace("Broadcast for usb attached received");
                    // Drops the current link without notifying observers, then init looks for the
                    // device afresh. The receivers already exist, so none are registered again.
                    disconnect(false);
                    init();
                }
                break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    Logging.trace("Broadcast for usb detached received");
                    // The broadcast's device is not checked, so detaching any USB device
                    // disconnects and notifies.
                    disconnect(true);
                    break;
            }
        }
    }
}
