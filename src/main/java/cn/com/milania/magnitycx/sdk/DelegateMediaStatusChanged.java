/*
 * Callbacks reporting a changed selection or mode through integer arguments.
 */
package cn.com.milania.magnitycx.sdk;

public interface DelegateMediaStatusChanged {
    void onSelChanged(int sel, int index);
    void onModeChanged(int tag, int sel, int index);
}
