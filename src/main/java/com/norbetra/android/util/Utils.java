package com.norbetra.android.util;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.norbetra.android.errorhandler.ErrorDisplayerDialogImpl;
import com.norbetra.android.errorhandler.ErrorHandler;

import java.util.Collection;

public class Utils {

	public static String LOG_TAG = "Elixir2-Admin";
	
	public static boolean equals(Object obj1, Object obj2) {
		if ((obj1 == null) && (obj2 == null))
			return true;

		if ((obj1 == null) || (obj2 == null))
			return false;

		return obj1.equals(obj2);
	}

	public static boolean hasFlag(int flags, int flagMask) {
		return (flags & flagMask) > 0;
	}

	public static boolean isEmpty(CharSequence s) {
		return (s == null) || (s.length() == 0);
	}

	public static boolean isEmpty(String s) {
		if (s == null)
			return true;
		return s.trim().length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return (c == null) || (c.size() == 0);
	}

	public static <T> boolean isEmpty(T[] array) {
		return (array == null) || (array.length == 0);
	}

	public static boolean notEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean notEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	public static <T> boolean notEmpty(T[] array) {
		return !isEmpty(array);
	}

	public static boolean contains(String[] array, String item) {
		boolean result = false;
		if (array != null) {
			for (String currentItem : array) {
				if (currentItem.equals(item)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public static <T> T coalesce(T... objects) {
		T result = null;

		for (T obj : objects) {
			if (obj != null) {
				result = obj;
				break;
			}
		}

		return result;
	}

	public static CharSequence coalesceNotEmpty(CharSequence... strings) {
		CharSequence result = "";

		for (CharSequence sq : strings) {
			if (notEmpty(sq)) {
				result = sq;
				break;
			}
		}

		return result;
	}

	public static String coalesceNotEmpty(String... strings) {
		String result = "";

		for (String s : strings) {
			if (notEmpty(s)) {
				result = s;
				break;
			}
		}

		return result;
	}

	public static int compare(long l, long r) {
		if (l == r)
			return 0;
		else if (l < r)
			return -1;
		else
			return +1;
	}

	public static String toString(Collection<?> col, String separator) {
		StringBuilder sb = new StringBuilder();

		for (Object obj : col) {
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(obj.toString());
		}

		return sb.toString();
	}

	public static String toString(Object obj) {
		return obj != null ? obj.toString() : null;
	}

	public static String toString(Bundle bundle) {
		if (bundle == null)
			return null;

		StringBuilder sb = new StringBuilder();

		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);

			if (sb.length() > 0)
				sb.append(", ");
			sb.append(key).append("=").append(toString(value));
		}

		return sb.toString();
	}

	public static void log(Throwable t) {
		Log.e(LOG_TAG, t.getMessage(), t);
	}

	public static void log(String message, Throwable t) {
		Log.e(LOG_TAG, message, t);
	}

	public static void logW(String message) {
		Log.w(LOG_TAG, message);
	}

	public static void logI(String message) {
		Log.i(LOG_TAG, message);
	}

	public static void logD(String message) {
		Log.d(LOG_TAG, message);
	}

	public static ErrorHandler errorHandler(Context context) {
		return new ErrorHandler(context, new ErrorDisplayerDialogImpl(), AlarmManager.INTERVAL_HOUR,
				"http://errors.example/android/errorhandler.php", LOG_TAG);
	}

	public static void handleError(Context context, Throwable t, boolean send, boolean showToUser) {
		handleError(context, t, send, showToUser, null);
	}

	public static void handleError(Context context, Throwable t, boolean send, boolean showToUser, Handler handler) {
		errorHandler(context).handle(t, send, showToUser);
	}
	
	public static int getApi() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean hasApi(int api) {
		return Build.VERSION.SDK_INT >= api;
	}

	public static boolean isPermissionDenied(Throwable t) {
		boolean result = false;
		if (t instanceof SecurityException) {
			result = true;
		} else {
			String msg = t.getMessage();
			if ((msg != null) && (msg.indexOf("Permission denied") != -1)) {
				result = true;
			} else if (t.getCause() != null) {
				result = isPermissionDenied(t.getCause());
			}
		}
		return result;
	}

}
