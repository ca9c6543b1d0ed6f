package com.norbetra.android.elixir.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norbetra.android.elixir.version.api.ApiHandler;
import com.norbetra.android.util.IntentUtils;
import com.norbetra.android.util.Utils;

public class MainActivity extends Activity {

	public static String PACKAGE_ADMIN = "com.norbetra.android.elixir.admin";

	protected TextView header;
	protected TextView text;
	protected TextView textPermissions;
	protected Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_admin);

		header = (TextView) findViewById(R.id.header);
		text = (TextView) findViewById(R.id.text);
		textPermissions = (TextView) findViewById(R.id.text_permissions);
		button = (Button) findViewById(R.id.button);
	}

	@Override
	protected void onResume() {
		super.onResume();

		refreshUI();
	}

	protected void refreshUI() {
		refreshUI(DeviceAdmin.isDeviceAdmin(this));
	}

	protected void refreshUI(boolean isDeviceAdmin) {
		if (isDeviceAdmin) {
			header.setText(R.string.header_admin);
			button.setText(R.string.button_admin);
		} else {
			header.setText(R.string.header_noadmin);
			button.setText(R.string.button_noadmin);
		}

		text.setText(R.string.text);
		textPermissions.setText(R.string.text_permissions);

		// Installed on external storage: offer moving it to the phone
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
			if (Utils.hasFlag(appInfo.flags, ApplicationInfo.FLAG_EXTERNAL_STORAGE))
				findViewById(R.id.moveToPhone).setVisibility(View.VISIBLE);
		} catch (Throwable t) {
			Utils.log(t);
		}
	}

	public void buttonPressed(View view) {
		if (DeviceAdmin.isDeviceAdmin(this)) {
			DeviceAdmin.removeDeviceAdmin(this);
			refreshUI(false);
		} else {
			ComponentName deviceAdmin = new ComponentName(this, DeviceAdmin.class);
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
			startActivity(intent);
		}
	}

	public void uninstallPressed(View view) {
		DeviceAdmin.removeDeviceAdmin(this);
		IntentUtils.openUninstall(this, PACKAGE_ADMIN);
	}

	public void moveToPhone(View view) {
		IntentUtils.startActivity(this, ApiHandler.getProvider(this).getApplicationDetailsIntent(getPackageName()));
	}
}
