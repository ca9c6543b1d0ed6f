/*
 * Supplies a ProviderApi whose one shown method builds the intent for the system settings screen
 * that shows a package's details.
 */
package com.norbetra.android.elixir.version.api.v9;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.norbetra.android.elixir.version.api.ProviderApi;

public class ProviderApi9 implements ProviderApi {

	public ProviderApi9(Context context) {
	}

	@Override
	public Intent getApplicationDetailsIntent(String packageName) {
		// The data is a package: URI, for example package:com.norbetra.android.elixir.admin.
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
	}

}
