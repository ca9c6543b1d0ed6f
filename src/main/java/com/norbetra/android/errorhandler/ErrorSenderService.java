package com.norbetra.android.errorhandler;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Started by the alarm that ErrorHandler sets: uploads the stored errors off the main thread.
 */
public class ErrorSenderService extends IntentService {

    public static final String EXTRA_URL = "url";

    public static final String EXTRA_SENDING_INTERVAL = "sendingIntervalMs";

    public ErrorSenderService() {
        super("ErrorSenderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ErrorHandler.send(this, intent.getLongExtra(EXTRA_SENDING_INTERVAL, 0), intent.getStringExtra(EXTRA_URL));
        }
        catch (Exception e) {
            Log.e("ErrorHandler", "Sending failed", e);
        }
    }

}
