package io.vec.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. The level methods take a format and its arguments; the
 * message is formatted only when arguments are given, so a plain message may contain '%'.
 */
public class LogUtils {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    // Same as logError, under the names some callers use.
    public static void logException(String tag, Throwable e) {
        logError(tag, e);
    }

    public static void exception(String tag, Throwable e) {
        logError(tag, e);
    }

    public static void error(String tag, Throwable e) {
        logError(tag, e);
    }

    public static void error(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void warn(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void info(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void debug(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void verbose(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }
}
