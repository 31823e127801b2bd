// STAND-IN: replaces the analytics service's client library, which cannot be had here. It only
// records the calls in memory and sends nothing anywhere.
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatService {
    /** Each call as "method:arguments", oldest first. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String eventId, String label) {
        calls.add("onEvent:" + eventId + "," + label);
    }

    public static void onPageStart(Context context, String page) {
        calls.add("onPageStart:" + page);
    }

    public static void onPageEnd(Context context, String page) {
        calls.add("onPageEnd:" + page);
    }

    public static void onResume(Context context) {
        calls.add("onResume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        calls.add("onPause:" + context.getClass().getSimpleName());
    }

    public static void setDebugOn(boolean on) {
        calls.add("setDebugOn:" + on);
    }
}
