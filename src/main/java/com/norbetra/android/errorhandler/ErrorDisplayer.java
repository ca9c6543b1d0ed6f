/*
 * Abstracts how a Throwable is shown to the user in a Context.
 */
package com.norbetra.android.errorhandler;

import android.content.Context;

public interface ErrorDisplayer {

    void display(Context context, Throwable t);

}
