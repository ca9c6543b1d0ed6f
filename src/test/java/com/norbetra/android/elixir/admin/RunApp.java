package com.norbetra.android.elixir.admin;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does and prints what its screen shows: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(activity.header.getText());
		System.out.println(activity.text.getText());
		System.out.println(activity.textPermissions.getText());
		System.out.println("[" + activity.button.getText() + "]");
		TextView moveToPhone = (TextView) activity.findViewById(R.id.moveToPhone);
		System.out.println("[" + moveToPhone.getText() + "] shown: " + (moveToPhone.getVisibility() == View.VISIBLE));
	}

}
