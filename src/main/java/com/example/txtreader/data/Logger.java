/*
 * Static wrappers over android.util.Log by level; each passes the message through String.valueOf,
 * so a null message is logged as the text "null".
 */
package com.example.txtreader.data;

import android.util.Log;

public class Logger {

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
