/*
 * Starts activities from a Context; openUninstall asks the system to uninstall a package through
 * an ACTION_DELETE intent carrying a package: URI.
 */
package com.norbetra.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

	public static void startActivity(Context context, Intent intent) {
		context.startActivity(intent);
	}

	public static void openUninstall(Context context, String packageName) {
		startActivity(context, new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}

}
