/*
 * Starts MainActivity under Robolectric and checks its texts and buttons against the admin state
 * held by the shadow DevicePolicyManager. Each test sets that state, and in one case the package's
 * external-storage flag, before start(), so the activity sees it while being set up. Clicks are
 * then made on its views, and the test checks the intent that was started or the admin state that
 * results. The activate test also resolves the registered admin receiver to check the permission
 * and policies the system reads from it.
 */
package com.norbetra.android.elixir.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final ComponentName admin = new ComponentName(context, DeviceAdmin.class);

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the views are filled as on a
	 * real launch.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Only the header and button texts depend on admin state; the two explanation texts are
	 * checked to stay the same in both states.
	 */
	private void assertShows(MainActivity activity, int header, int button) {
		assertEquals(activity.getString(header), activity.header.getText().toString());
		assertEquals(activity.getString(button), activity.button.getText().toString());
		assertEquals(activity.getString(R.string.text), activity.text.getText().toString());
		assertEquals(activity.getString(R.string.text_permissions), activity.textPermissions.getText().toString());
	}

	@Test
	public void screenShowsWhetherAppIsAdmin() {
		MainActivity activity = start();
		assertShows(activity, R.string.header_noadmin, R.string.button_noadmin);
		// The move-to-phone view stays hidden while the app is not on external storage.
		assertEquals(View.GONE, activity.findViewById(R.id.moveToPhone).getVisibility());

		shadowOf(dpm).setActiveAdmin(admin);
		// A second activity is started after the change and reads the new admin state while it is
		// set up.
		assertShows(start(), R.string.header_admin, R.string.button_admin);
	}

	@Test
	public void activateOpensAddDeviceAdminForRegisteredReceiver() throws Exception {
		MainActivity activity = start();
		// Without admin, the button asks the system to add this app's DeviceAdmin receiver as
		// device admin.
		activity.button.performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
		ComponentName component = intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals(admin, component);

		// What the system's screen reads of the receiver: its permission and policies
		Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(component);
		// Resolving the ACTION_DEVICE_ADMIN_ENABLED broadcast with GET_META_DATA returns the
		// receiver's manifest entry with its policy metadata, which the DeviceAdminInfo
		// constructor parses; that parsing may throw, hence throws Exception.
		ResolveInfo receiver = context.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
		assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receiver.activityInfo.permission);
		DeviceAdminInfo info = new DeviceAdminInfo(context, receiver);
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_RESET_PASSWORD));
	}

	@Test
	public void deactivateRemovesAdmin() {
		shadowOf(dpm).setActiveAdmin(admin);
		MainActivity activity = start();
		// With admin active, the same button removes it, and the screen switches back to the
		// no-admin texts without a restart.
		activity.button.performClick();

		assertFalse(dpm.isAdminActive(admin));
		assertShows(activity, R.string.header_noadmin, R.string.button_noadmin);
	}

	@Test
	public void uninstallRemovesAdminAndOpensUninstall() {
		shadowOf(dpm).setActiveAdmin(admin);
		MainActivity activity = start();
		ArrayList<View> views = new ArrayList<View>();
		// The uninstall button is found by its text, as the activity exposes no field for it;
		// get(0) takes the first match.
		activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(R.string.button_uninstall),
				View.FIND_VIEWS_WITH_TEXT);
		// An active device admin cannot be uninstalled, so the click must remove the admin as well
		// as open the uninstall screen for this package.
		views.get(0).performClick();

		assertFalse(dpm.isAdminActive(admin));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals(Uri.parse("package:com.norbetra.android.elixir.admin"), intent.getData());
	}

	@Test
	public void moveToPhoneShowsOnExternalStorageAndOpensAppDetails() {
		// getInternalMutablePackageInfo edits the package info the shadow package manager hands
		// out, so OR-ing in FLAG_EXTERNAL_STORAGE makes the app appear installed on external
		// storage before the activity starts.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.flags
				|= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		MainActivity activity = start();
		View moveToPhone = activity.findViewById(R.id.moveToPhone);
		assertEquals(View.VISIBLE, moveToPhone.getVisibility());
		moveToPhone.performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals(Uri.parse("package:com.norbetra.android.elixir.admin"), intent.getData());
	}

}
