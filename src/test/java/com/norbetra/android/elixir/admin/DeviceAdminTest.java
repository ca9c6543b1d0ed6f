/*
 * Runs under Robolectric and checks, through the content resolver, what the admin app's Provider
 * answers for each path. Each query gives a one-row cursor whose value column holds an integer.
 * The shadow DevicePolicyManager is set first, or read afterwards, to check admin state and the
 * password that was set. Unknown paths give null and log a warning. The last test checks that
 * DeviceAdmin.lockScreen locks the keyguard once the app is an active admin.
 */
package com.norbetra.android.elixir.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final ComponentName admin = new ComponentName(context, DeviceAdmin.class);

	private static Uri uri(String path) {
		return Uri.parse("content://" + Provider.AUTHORITY + "/" + path);
	}

	/**
	 * Fails unless the cursor has exactly one row, then returns its int column named value;
	 * getColumnIndexOrThrow makes a missing column fail the test instead of reading index -1.
	 */
	private int query(String path) {
		try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			return cursor.getInt(cursor.getColumnIndexOrThrow("value"));
		}
	}

	@Test
	public void load() {
		assertEquals(1, query("load"));
	}

	@Test
	public void isDeviceAdmin() {
		// Nothing is admin until the shadow marks this app's receiver active; after that the same
		// path reports 1.
		assertEquals(0, query("is_device_admin"));
		shadowOf(dpm).setActiveAdmin(admin);
		assertEquals(1, query("is_device_admin"));
	}

	@Test
	public void removeDeviceAdmin() {
		shadowOf(dpm).setActiveAdmin(admin);
		assertEquals(1, query("remove_device_admin"));
		// Besides answering 1, the path really deactivates the admin in the policy manager.
		assertFalse(dpm.isAdminActive(admin));
	}

	@Test
	public void resetPasswordSetsGivenOrEmptyPassword() {
		shadowOf(dpm).setActiveAdmin(admin);
		assertEquals(1, query("reset_password/s3cret"));
		assertEquals("s3cret", shadowOf(dpm).getLastSetPassword());
		// Without a trailing segment the password is set to the empty string: reset_password gives
		// "" while reset_password/s3cret gives s3cret.
		assertEquals(1, query("reset_password"));
		assertEquals("", shadowOf(dpm).getLastSetPassword());
	}

	@Test
	public void unknownPathGivesNullAndWarnsWhileKnownPathsHaveTypes() {
		assertNull(resolver.query(uri("unknown"), null, null, null, null));
		assertNull(resolver.getType(uri("unknown")));
		// The test expects one warning naming the path from the query and one from getType, 2 in
		// all, under the tag Elixir2-Admin.
		assertEquals(2, ShadowLog.getLogsForTag("Elixir2-Admin").stream()
				.filter(log -> log.type == Log.WARN && log.msg.contains("unknown")).count());

		// Known paths give single-item MIME types whose subtype names the kind of value: integer
		// for load, boolean for reset_password with an argument.
		assertEquals("vnd.android.cursor.item/integer", resolver.getType(uri("load")));
		assertEquals("vnd.android.cursor.item/boolean", resolver.getType(uri("reset_password/x")));
	}

	@Test
	public void lockScreenLocksDevice() {
		shadowOf(dpm).setActiveAdmin(admin);
		DeviceAdmin.lockScreen(context);
		assertTrue(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
	}

}
