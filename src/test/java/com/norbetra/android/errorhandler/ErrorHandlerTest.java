/*
 * Drives ErrorHandler through Utils.handleError and its own constructor, with stored errors kept
 * as files under filesDir/errors. A handled error is stored with a count file, and an alarm is
 * scheduled whose PendingIntent starts ErrorSenderService, which uploads the stored errors as form
 * fields. A child JVM runs the stub report server to receive the upload. The tests cover counting,
 * showing the dialog, deleting files after a successful upload, scheduling a retry alarm after a
 * failed one, and storing an uncaught exception before the earlier default handler is called.
 */
package com.norbetra.android.errorhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.norbetra.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    /**
     * One hour, that is 3 600 000 ms; used as the sending interval and to check the time of the
     * retry alarm.
     */
    private static final long INTERVAL = AlarmManager.INTERVAL_HOUR;

    private final Context context = RuntimeEnvironment.getApplication();

    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * The folder where ErrorHandler keeps its error and count files; the tests list it to count
     * the files.
     */
    private final File errors = new File(context.getFilesDir(), "errors");

    /**
     * Requires exactly one stored error whose text begins with t.toString() and returns the raw
     * text of its count file, for example "1" after the error has been handled once.
     */
    private String count(Throwable t) throws Exception {
        List<ErrorData> stored = ErrorHandler.getErrorsToSend(context);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getError().startsWith(t.toString()));
        return ErrorHandler.readFileContent(stored.get(0).countFile);
    }

    /** Starts ErrorSenderService with the intent of the next alarm, as the alarm does. */
    private void runAlarmedService() {
        // getNextScheduledAlarm removes the alarm from the shadow's queue, unlike
        // peekNextScheduledAlarm; resolveService then checks that the manifest declares the
        // service, so a real alarm could start it.
        Intent intent = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertNotNull(context.getPackageManager().resolveService(intent, 0));
        // onHandleIntent is called directly on this thread, so the upload has finished before the
        // asserts run.
        Robolectric.buildIntentService(ErrorSenderService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket closes on return, so the port is
     * free for the server or, in the failure test, has nobody listening.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void handleStoresCountsSchedulesAndShows() throws Exception {
        Throwable t = new IllegalStateException("boom");
        // The flags are send, then show, as the next test proves: (true, false) stores the error
        // without a dialog, and (false, true) shows a dialog without storing.
        Utils.handleError(context, t, true, true);
        // Handling the same throwable again raises the one stored count from 1 to 2 instead of
        // storing a second error.
        assertEquals("1", count(t));
        Utils.handleError(context, t, true, true);
        assertEquals("2", count(t));

        // peek leaves the alarm scheduled; its saved intent names the service and carries the
        // default upload URL.
        Intent intent = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ErrorSenderService.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://errors.example/android/errorhandler.php", intent.getStringExtra(ErrorSenderService.EXTRA_URL));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(t.toString(), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void showFalseOpensNoDialogAndSendFalseStoresNothing() throws Exception {
        Throwable t = new IllegalStateException("stored");
        Utils.handleError(context, t, true, false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Utils.handleError(context, new IllegalStateException("shown"), false, true);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only the first error was stored, so count still finds a single entry with count 1.
        assertEquals("1", count(t));
    }

    @Test
    public void senderServiceUploadsStoredErrors() throws Exception {
        int port = freePort();
        // Runs the stub server in a separate JVM from its one source file; its stdout, merged with
        // stderr, is read back line by line.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/CrashReportServer.java", Integer.toString(port)).redirectErrorStream(true).start();
        BufferedReader printed = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        try {
            // Waits for the Listening line, so the server is bound before the upload starts.
            assertTrue(printed.readLine().startsWith("Listening"));
            Throwable t = new IllegalStateException("upload me");
            new ErrorHandler(context, null, INTERVAL, "http://127.0.0.1:" + port + "/errorhandler.php", "test")
                    .handle(t, true, false);
            runAlarmedService();
        } finally {
            // The server never exits by itself, so it is destroyed here; lines it printed before
            // that can still be read from the pipe afterwards.
            server.toHandle().destroy();
        }
        String fields = printed.lines().collect(Collectors.joining("\n"));
        assertTrue(fields, fields.contains("error: java.lang.IllegalStateException: upload me"));
        assertTrue(fields, fields.contains("count: 1"));
        assertTrue(fields, fields.contains("package_name: com.norbetra.android.elixir.admin"));
        assertTrue(fields, fields.contains("package_version_name: 1.0"));

        // A successful upload deletes all stored files and records the sending time under the
        // ErrorHandler.sent preference.
        assertEquals(0, errors.list().length);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("ErrorHandler.sent", 0) > 0);
    }

    @Test
    public void failedUploadKeepsErrorsAndRetriesAnIntervalLater() throws Exception {
        Throwable t = new IllegalStateException("nobody listens");
        // Nobody listens on the freed port, so the upload fails with a connection error.
        new ErrorHandler(context, null, INTERVAL, "http://127.0.0.1:" + freePort() + "/", "test").handle(t, true, false);
        long before = System.currentTimeMillis();
        runAlarmedService();

        assertEquals("1", count(t));
        // The failed send keeps the error at count 1 and schedules the next alarm at least
        // INTERVAL after the run, that is at least 3 600 000 ms later.
        assertTrue(shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime >= before + INTERVAL);
    }

    @Test
    public void uncaughtExceptionIsStoredBeforeHandingOn() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Integer> storedWhenHandedOn = new ArrayList<Integer>();
        // The handler set here records how many files the errors folder holds at the moment it is
        // called.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> storedWhenHandedOn.add(errors.list().length));
        try {
            // Constructing ErrorHandler installs its own default handler, which hands on to the
            // one set just above.
            new ErrorHandler(context, null, INTERVAL, null, "test");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        } finally {
            // The default handler is global to the JVM, so it is restored to keep other tests
            // unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        // The earlier handler saw 2 files, the error file and its count file, so storing finished
        // before the exception was handed on.
        assertEquals(List.of(2), storedWhenHandedOn);
    }

}
