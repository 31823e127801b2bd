/*
 * Callbacks for a still capture and for recording starting and stopping.
 */
package cn.com.milania.magnitycx.sdk;

public interface DelegateMedia {
    void onCapture();
    void onRecordingStart();
    void onRecordingStop();
}
