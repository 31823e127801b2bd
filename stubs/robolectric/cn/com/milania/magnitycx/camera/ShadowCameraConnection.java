// STAND-IN: a Robolectric shadow of UsbDeviceConnection, registered in robolectric.properties, that
// hands the app's bulk transfers to the attached SimulatedCamera in place of Robolectric's own
// shadow (which writes every transfer to one pipe and never answers).
package cn.com.milania.magnitycx.camera;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowCameraConnection {
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return SimulatedCamera.attached != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    /** Waits at most timeout for the camera; -1 when it is unplugged or nothing came. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        SimulatedCamera camera = SimulatedCamera.attached;
        if (camera == null) return -1;
        try {
            return camera.transfer(endpoint.getAddress(), buffer, offset, length, timeout);
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
