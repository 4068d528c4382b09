/*
 * Routes app logging through Android's Log, filtered by each DpsLogCategory's enabled flag and
 * tagged with its tag. Error, info, warning and wtf calls format their message only after the
 * category check passes, so disabled categories skip the formatting cost. Debug and verbose calls
 * produce nothing at all. Formatting uses a fixed US locale and turns a bad pattern into the
 * exception's text instead of throwing. toast also writes a warning and shows a long Toast through
 * the application context.
 */
package com.elrivik.andersen.patternbook.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.elrivik.andersen.patternbook.MainApplication;

import java.util.Locale;

public final class DpsLog {

    /**
     * The check has an empty body, so the arguments are never formatted and nothing is written at
     * debug level.
     */
    public static void d(DpsLogCategory category, Throwable tr, String format, Object... args) {
        if (category.isEnabled()) {
            // Debug output is discarded.
        }
    }

    public static void d(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            // Debug output is discarded.
        }
    }

    public static void e(DpsLogCategory category, Throwable tr, String format, Object... args) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(format, args), tr);
        }
    }

    public static void e(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void e(DpsLogCategory category, Throwable tr) {
        if (category.isEnabled()) {
            // With no message, an empty string is passed, so only the throwable's stack trace
            // carries information.
            Log.e(category.getTag(), "", tr);
        }
    }

    public static void i(DpsLogCategory category, Throwable tr, String format, Object... args) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(format, args), tr);
        }
    }

    public static void i(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void v(DpsLogCategory category, Throwable tr, String format, Object... args) {
        if (category.isEnabled()) {
            // Verbose output is discarded.
        }
    }

    public static void v(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            // Verbose output is discarded.
        }
    }

    public static void w(DpsLogCategory category, Throwable tr, String format, Object... args) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(format, args), tr);
        }
    }

    public static void w(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void w(DpsLogCategory category, Throwable tr) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), tr);
        }
    }

    public static void wtf(DpsLogCategory category, Throwable tr, String format, Object... args) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(format, args), tr);
        }
    }

    public static void wtf(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void toast(DpsLogCategory category, String format, Object... args) {
        // Unlike the other methods, this one tolerates a null category, which simply skips the
        // call.
        if (category != null && category.isEnabled()) {
            String message = null;
            // A null format leaves the message null; it is still passed to the warning log, but
            // the Toast below is suppressed.
            if (format != null) {
                message = createFormattedString(format, args);
            }

            Log.w(category.getTag(), message);

            if (message != null) {
                //noinspection ConstantConditions
                Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static String createFormattedString(String format, Object... args) {
        String message;
        try {
            // Locale.US keeps output the same whatever the device settings; for example, %.2f of
            // 1.5 gives 1.50 rather than using a comma as the decimal separator.
            message = String.format(Locale.US, format, args);
        } catch (Exception e) {
            // A mismatched pattern or argument, such as %d given a string, becomes the exception's
            // text, so a bad pattern does not throw to the caller.
            message = e.toString();
        }
        return message;
    }

    /**
     * The private constructor keeps the class a holder of static methods only.
     */
    private DpsLog() {
    }
}
