package com.norbetra.android.elixir.admin;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.norbetra.android.util.Utils;

public class DeviceAdmin extends DeviceAdminReceiver {

	@Override
	public void onEnabled(Context context, Intent intent) {
		Utils.logI("Device administrator enabled");
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		return null;
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Utils.logI("Device administrator disabled");
	}

	public static boolean isDeviceAdmin(Context context) {
		try {
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName deviceAdmin = new ComponentName(context, DeviceAdmin.class);
			return dpm.isAdminActive(deviceAdmin);
		} catch (Throwable t) {
			Utils.log(t);
			return false;
		}
	}

	public static void removeDeviceAdmin(Context context) {
		try {
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName deviceAdmin = new ComponentName(context, DeviceAdmin.class);
			dpm.removeActiveAdmin(deviceAdmin);
		} catch (Throwable t) {
			Utils.log(t);
		}
	}

	public static void lockScreen(Context context) {
		try {
			Utils.logI("Lock screen");
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			dpm.lockNow();

			if (Utils.hasApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
				KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				long timeout = 3000L;
				long start = System.currentTimeMillis();
				long now = start;
				while (now - start < timeout) {
					if (DeviceAdmin.isScreenOn(context)) {
						if (km.inKeyguardRestrictedInputMode()) {
							Utils.logW("Screen is still on, lock again");
							dpm.lockNow();
						}
						break;
					} else {
						Thread.sleep(10);
						now = System.currentTimeMillis();
					}
				}
			}
		} catch (Throwable t) {
			Utils.log(t);
		}
	}

	public static boolean resetPassword(Context context, String newPassword) {
		try {
			Utils.logI("Reset password");
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			boolean result = dpm.resetPassword(newPassword, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
			Utils.logI("Password applied: " + result);
			return result;
		} catch (Throwable t) {
			Utils.log(t);
			return false;
		}
	}

	@SuppressLint("NewApi")
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
}
