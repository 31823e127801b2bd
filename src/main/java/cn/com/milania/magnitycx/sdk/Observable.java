/*
 * Keeps a list of observers without duplicates for subclasses to notify. Each change locks the
 * list itself, so a subclass iterating observers_ should hold the same lock. Null observers are
 * ignored both when registering and when unregistering.
 */
package cn.com.milania.magnitycx.sdk;

import java.util.ArrayList;

public abstract class Observable<T> {
  protected final ArrayList<T> observers_ = new ArrayList<T>();

  public void registerObserver(T observer) {
    if (null != observer) {
      synchronized (observers_) {
        if (!observers_.contains(observer)) {
          observers_.add(observer);
        }
      }
    }
  }

  public void unregisterObserver(T observer) {
    if (null != observer) {
      synchronized (observers_) {
        int index = observers_.indexOf(observer);
        if (-1 != index) {
          observers_.remove(index);
        }
      }
    }
  }

  public void unregisterAll() {
    synchronized (observers_) {
      observers_.clear();
    }
  }

}
