package com.norbetra.android.errorhandler;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the error in a dialog with an OK button.
 */
public class ErrorDisplayerDialogImpl implements ErrorDisplayer {

    @Override
    public void display(Context context, Throwable t) {
        new AlertDialog.Builder(context)
                .setMessage(t.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

}
