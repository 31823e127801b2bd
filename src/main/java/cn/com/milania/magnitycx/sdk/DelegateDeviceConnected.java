/*
 * Callback pair for a device connecting, with its UsbCommunication, and disconnecting.
 */
package cn.com.milania.magnitycx.sdk;

public interface DelegateDeviceConnected {
    void onDeviceConnected(UsbCommunication communication);
    void onDeviceDisconnected();
}
