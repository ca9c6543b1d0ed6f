/*
 * Static helpers shared across the app: null-safe equality, emptiness checks, first-non-null
 * selection, joining, a bit test, logging under one tag, and a factory for the error handler that
 * saves, uploads and shows errors. Building that handler also installs it as the process-wide
 * uncaught exception handler.
 */
package com.norbetra.android.elixir.util;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import com.norbetra.android.errorhandler.ErrorDisplayerDialogImpl;
import com.norbetra.android.errorhandler.ErrorHandler;

import java.util.Collection;

public class Utils {

    /**
     * Tag for every log call in this class and for handlers built by errorHandler.
     */
    public static String LOG_TAG = "Elixir2";
    
    /**
     * True when both are null or obj1.equals(obj2); a single null gives false without calling
     * equals.
     */
    public static boolean equals(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null)
            return true;
        else if (obj1 != null && obj2 != null)
            return obj1.equals(obj2);
        else
            return false;
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Java picks this overload over the CharSequence one for String arguments. Unlike that one, it
     * trims first, so "  " counts as empty here but not when passed as a plain CharSequence.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.size() == 0;
    }

    public static boolean notEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean notEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean notEmpty(Collection<?> list) {
        return !isEmpty(list);
    }

    /**
     * Returns the first non-null argument, or null when all are null or none are given.
     */
    public static <T> T coalesce(T... objects) {
        for (T o : objects) {
            if (o != null)
                return o;
        }
        return null;
    }

    public static String coalesceNotEmpty(String... strings) {
        for (String s : strings) {
            if (notEmpty(s))
                return s;
        }
        return null;
    }

    /**
     * The separator goes only between elements, so [a, b] with ", " gives "a, b" and an empty
     * collection gives "".
     */
    public static String toString(Collection<?> objects, String separator) {
        StringBuilder b = new StringBuilder();
        for (Object o : objects) {
            if (b.length() > 0)
                b.append(separator);
            b.append(o.toString());
        }
        return b.toString();
    }

    /**
     * Tests for any shared bit: value 6 with flag 2 gives 2, so true; with flag 1 it gives 0, so
     * false.
     */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) > 0;
    }

    /**
     * Each call builds a new handler, with an hour between upload attempts.
     */
    public static ErrorHandler errorHandler(Context context) {
        return new ErrorHandler(context, new ErrorDisplayerDialogImpl(), AlarmManager.INTERVAL_HOUR, "http://crashreports.example/android/errorhandler.php", LOG_TAG);
    }

    /**
     * Logs t, then saves it for a later upload when send is set, and shows it through the dialog
     * displayer when show is set.
     */
    public static void handleError(Context context, Throwable t, boolean send, boolean show) {
        errorHandler(context).handle(t, send, show);
    }

    public static void log(Throwable t) {
        Log.e(LOG_TAG, t.getMessage(), t);
    }

    public static void log(String text, Throwable t) {
        Log.e(LOG_TAG, text, t);
    }

    public static void logW(String text) {
        Log.w(LOG_TAG, text);
    }

    public static void logI(String text) {
        Log.i(LOG_TAG, text);
    }

    public static void logD(String text) {
        Log.d(LOG_TAG, text);
    }

}
