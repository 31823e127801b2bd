/*
 * Bundles a lock object with a volatile flag that all threads see without locking.
 */
package cn.com.milania.magnitycx.sdk;

public class WaitCondition {
    public final Object cond = new Object();
    public volatile boolean notified = false;
}
