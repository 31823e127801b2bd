/*
 * Static wrapper around a single private SharedPreferences file named magnitycx, with one shared
 * Editor. init must run before any other method; otherwise the static fields are null and every
 * call throws NullPointerException. The plain put methods only stage a change on the shared
 * editor, and that change is stored when commit or any WithCommit method next commits through the
 * same editor.
 */
package cn.com.milania.magnitycx.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

    private static SharedPreferences preferences_;
    private static SharedPreferences.Editor editor_;
    /**
     * Calling init again swaps in a new editor, so any change staged on the old editor but not yet
     * committed is lost.
     */
    public static void init(Context context) {
        preferences_ = context.getApplicationContext()
                .getSharedPreferences("magnitycx", Context.MODE_PRIVATE);
        editor_ = preferences_.edit();
    }

    /**
     * Writes synchronously on the calling thread and returns false if the write failed.
     */
    public static boolean commit() {
        return editor_.commit();
    }

    public static SharedPreferences.Editor putInt(String key, int value) {
        return editor_.putInt(key, value);
    }

    public static void putIntWithCommit(String key, int value) {
        editor_.putInt(key, value);
        editor_.commit();
    }

    public static int getInt(String key, int defValue) {
        return preferences_.getInt(key, defValue);
    }

    public static SharedPreferences.Editor putFloat(String key, float value) {
        return editor_.putFloat(key, value);
    }

    public static void putFloatWithCommit(String key, float value) {
        editor_.putFloat(key, value);
        editor_.commit();
    }

    public static float getFloat(String key, float defValue) {
        return preferences_.getFloat(key, defValue);
    }

    public static SharedPreferences.Editor putBoolean(String key, boolean value) {
        return editor_.putBoolean(key, value);
    }

    public static void putBooleanWithCommit(String key, boolean value) {
        editor_.putBoolean(key, value);
        editor_.commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences_.getBoolean(key, defValue);
    }
}
