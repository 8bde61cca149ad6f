/*
 * Writes verbose and error log lines under one fixed tag, prefixing each message with the simple
 * class name and method name of the code that called the public method.
 */
package com.qualadex.android;

import android.util.Log;

/**
 * Verbose log lines tagged with the calling class and method.
 */
public class Debug {

    private static final String TAG = "Qualadex";

    public static void v() {
        Log.v(TAG, caller());
    }

    public static void v(Object object) {
        Log.v(TAG, caller() + ": " + object);
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, caller() + ": " + String.format(format, args));
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, caller(), throwable);
    }

    private static String caller() {
        // 0: getStackTrace, 1: caller(), 2: v()/e(), 3: the calling method
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // A trace of fewer than four frames gives an empty prefix instead of an out-of-bounds
        // read.
        if (trace.length < 4) {
            return "";
        }
        // Index 3 is correct only because each public method calls caller() directly; adding
        // another wrapper in between would shift the caller by one frame.
        StackTraceElement element = trace[3];
        String className = element.getClassName();
        // Keeps only the text after the last dot, so class com.qualadex.android.FragmentFactory
        // with method setFragment gives "FragmentFactory.setFragment".
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
    }
}
