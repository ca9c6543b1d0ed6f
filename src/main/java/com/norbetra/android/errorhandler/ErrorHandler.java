/*
 * Keeps errors on disk until an alarm-started service uploads them. save writes each distinct
 * stack trace once into files/errors, keyed by the trace's hash code, beside a count of how often
 * it occurred, then schedules ErrorSenderService for one interval after the last recorded send.
 * send reads those file pairs and posts each through ErrorSender with device and package details
 * from initExtra. It then deletes them, records the send time in shared preferences and
 * reschedules itself if posting failed. The constructor makes the instance the default uncaught
 * exception handler, so crashes reach save before the previous handler runs.
 */
package com.norbetra.android.errorhandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {

    protected Context context;

    protected ErrorDisplayer errorDisplayer;

    /**
     * Minimum time between upload attempts, measured from the last recorded send.
     */
    protected long sendingIntervalMs;

    /**
     * Upload address; when it is null, send deletes saved errors without posting them.
     */
    protected String url;

    /**
     * Handler that was installed before this one. uncaughtException forwards to it after saving,
     * so the platform's usual crash handling still runs.
     */
    protected Thread.UncaughtExceptionHandler defaultHandler;

    protected String logTag;

    /**
     * Device and package details shared by all instances, built once by initExtra and sent with
     * every error.
     */
    protected static Map<String, String> extra = null;

    public ErrorHandler(Context context, ErrorDisplayer errorDisplayer, long sendingIntervalMs, String url,
            String logTag) {
        this.context = context;
        this.errorDisplayer = errorDisplayer;
        this.sendingIntervalMs = sendingIntervalMs;
        this.url = url;
        this.logTag = logTag;

        // Installation is skipped when an ErrorHandler is already the default. Otherwise repeated
        // construction would chain handlers that each save the same crash, counting it more than
        // once.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(defaultHandler instanceof ErrorHandler))
            Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * send stores the error for upload; without it the error is only logged and possibly shown.
     */
    public void handle(Throwable t, boolean send, boolean show) {
        log(t);
        if (send)
            save(t);
        if (show)
            show(t);
    }

    public void send() throws Exception {
        send(context, sendingIntervalMs, url);
    }

    public List<ErrorData> getErrorsToSend() throws Exception {
        return getErrorsToSend(context);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        save(e);
        if (defaultHandler != null)
            defaultHandler.uncaughtException(t, e);
    }


    private void log(Throwable t) {
        Log.e(logTag, t.getMessage(), t);
    }

    private void show(Throwable t) {
        if (errorDisplayer != null)
            errorDisplayer.display(context, t);
    }

    /**
     * Identical stack traces give the same hash and so the same pair of files: the trace text is
     * written only the first time, and the .count file goes 1, 2, 3 across repeats. Any failure,
     * including an unreadable count, is caught and logged, so reporting an error never throws.
     */
    private void save(Throwable t) {
        try {
            File saveDir = new File(context.getFilesDir(), "errors");
            if (!saveDir.exists())
                saveDir.mkdir();
            
            Writer writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            t.printStackTrace(pw);
            String error = writer.toString();
            int hash = error.hashCode();

            File errorFile = new File(saveDir, hash + ".error");
            File countFile = new File(saveDir, hash + ".count");
            
            if (!errorFile.exists()) {
                FileWriter wr = new FileWriter(errorFile);
                try {
                    wr.write(error);
                }
                finally {
                    wr.close();
                }
            }
            
            int count = 0;
            if (countFile.exists()) {
                count = Integer.parseInt(readFileContent(countFile).trim());
            }
            
            FileWriter wr = new FileWriter(countFile);
            try {
                wr.write(Integer.toString(count + 1));
            }
            finally {
                wr.close();
            }
            
            // Each save reschedules the upload alarm, so new errors are sent once the interval
            // since the last send has passed.
            alarmService(context, sendingIntervalMs, url);
        }
        catch (Throwable e) {
            log(e);
        }
    }



    /**
     * The alarm fires at the last send time plus the interval. With no send recorded the stored
     * time is 0, so the alarm lies in the past and fires at once; after a send at time T with an
     * hour interval it fires at T + 3,600,000 ms. The intent and request code are the same on
     * every call, so setting the alarm replaces any earlier one instead of adding another.
     */
    protected static void alarmService(Context context, long sendingIntervalMs, String url) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long sent = sharedPreferences.getLong("ErrorHandler.sent", 0);

        long scheduleTime = sent + sendingIntervalMs;

        Intent intent = new Intent(context, ErrorSenderService.class);
        intent.putExtra(ErrorSenderService.EXTRA_URL, url);
        intent.putExtra(ErrorSenderService.EXTRA_SENDING_INTERVAL, sendingIntervalMs);

        Log.i("ErrorHandler", "Schedule service " + Math.max(0, (scheduleTime - System.currentTimeMillis()))
                + " ms later");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, scheduleTime, PendingIntent.getService(context, 0, intent, 0));
    }

    /**
     * Returns "" for a missing file, otherwise the whole content decoded as UTF-8 in
     * 1024-character chunks.
     */
    protected static String readFileContent(File file) throws IOException {
        if (!file.exists())
            return "";

        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            writer.close();
        }
        finally {
            reader.close();
        }

        return writer.toString();
    }

    /**
     * Returns an empty list when the directory is missing or cannot be listed.
     */
    protected static List<ErrorData> getErrorsToSend(Context context) throws Exception {
        List<ErrorData> result = new LinkedList<ErrorData>();
        
        File saveDir = new File(context.getFilesDir(), "errors");
        if (saveDir.exists()) {
            File[] errorFiles = saveDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".error");
                }
            });
            
            if (errorFiles == null)
                return result;

            for (File errorFile : errorFiles) {
                // Pairs each trace with its counter by name, so 123.error goes with 123.count.
                File countFile = new File(saveDir, errorFile.getName().replaceFirst("\\.error", "\\.count"));
                ErrorData data = new ErrorData(errorFile, countFile);
                result.add(data);
            }
        }
        
        return result;
    }

    /**
     * Each error's files are deleted right after its post. When a post throws, the loop stops:
     * earlier errors are already gone and the rest stay for the retry.
     */
    protected static void send(Context context, long sendingIntervalMs, String url) throws Exception {
        List<ErrorData> errorsToSend = getErrorsToSend(context);

        boolean success = true;
        
        if (!errorsToSend.isEmpty()) {
            initExtra(context);
            Log.d("ErrorHandler", "Send error logs: " + errorsToSend.size());

            ErrorSender sender = new ErrorSender(url);
            try {
                for (ErrorData error : errorsToSend) {
                    if (url != null)
                        sender.send(error, extra);
                    error.countFile.delete();
                    error.errorFile.delete();
                }
            }
            catch (Throwable e) {
                success = false;
            }
        }

        // The send time is stored even after a failure, so a retry waits a full interval from now.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("ErrorHandler.sent", System.currentTimeMillis());
        edit.commit();
        
        if (!success) {
            Log.i("ErrorHandler", "Sending failed, try again later");
            alarmService(context, sendingIntervalMs, url);
        }
    }

    /**
     * Runs only while extra is null. An exception part way through leaves the map partly filled
     * but non-null, so the missing keys are never retried.
     */
    protected static void initExtra(Context context) {
        if (extra == null) {
            try {
                extra = new HashMap<String, String>();

                extra.put("build_manufacturer", Build.MANUFACTURER);
                extra.put("build_model", Build.MODEL);

                extra.put("android_version_release", Build.VERSION.RELEASE);
                extra.put("android_version_sdk", Integer.toString(Build.VERSION.SDK_INT));

                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                extra.put("package_name", packageInfo.packageName);
                extra.put("package_version_name", packageInfo.versionName);
                extra.put("package_version_code", Integer.toString(packageInfo.versionCode));

                // rom info
                StringTokenizer st = new StringTokenizer(readFileContent(new File("/system/build.prop")), "\n");
                while (st.hasMoreTokens()) {
                    String line = st.nextToken();
                    // 14 is the length of "ro.modversion=", so the text after the equals sign
                    // becomes the rom entry.
                    if (line.startsWith("ro.modversion=")) {
                        extra.put("rom", line.substring(14));
                    }
                }
            }
            catch (Throwable e) {
            }
        }
    }

}
