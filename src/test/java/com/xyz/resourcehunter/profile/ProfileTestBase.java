package com.xyz.resourcehunter.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.StubTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/** Helpers of the profile screens' tests. */
abstract class ProfileTestBase extends StubTestBase {

	/**
	 * Signing in is asynchronous. This returns only once userState reports logged in, so the next
	 * screen sees the session.
	 */
	static void signInAs(String name, String pass) {
		signIn(name, pass);
		await(() -> AppConst.userState.isLoggedIn());
	}

	/** Clicks the view and returns the screen it starts. */
	static Intent opened(Activity act, int id) {
		// Clearing first means the returned intent is the one this click started, or null if it
		// started none.
		shadowOf(act).clearNextStartedActivities();
		act.findViewById(id).performClick();
		return shadowOf(act).getNextStartedActivity();
	}

	/** Starts the screen the intent names, as the app would. */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the screen through create, start and resume to visible, so its first load
		// has begun.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** A picture file on the device. */
	static File deviceFile(String name) throws IOException {
		// The suffix is the name's extension, e.g. "me.jpg" gives a temp file ending ".jpg". The
		// name must hold a dot.
		File f = File.createTempFile(name, name.substring(name.lastIndexOf('.')));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
		}
		return f;
	}
}
