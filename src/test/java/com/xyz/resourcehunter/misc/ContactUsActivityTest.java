/*
 * Follows the help path from PostGuidanceActivity into ContactUsActivity and checks its actions.
 * qqOfficialImg opens PhotoActivity on the configured link, and saveToPhone writes one jpg under
 * DCIM/Camera. copyWxBtn2 and dialPhoneBtn each put a value on the clipboard. stubPort makes the
 * stub listen on the port the link itself names, so the link resolves against it unchanged.
 */
package com.xyz.resourcehunter.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.xyz.resourcehunter.ContactUsActivity;
import com.xyz.resourcehunter.PhotoActivity;
import com.xyz.resourcehunter.PostGuidanceActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest extends StubTestBase {

	/** The port of the root that the app's qq_official_link names (the default 8080), so the link is read as it is. */
	@Override
	protected int stubPort() {
		// URI.getPort returns -1 when the link names no port.
		return URI.create(RuntimeEnvironment.getApplication().getString(R.string.qq_official_link)).getPort();
	}

	@Test
	public void qrCodeEnlargedAndSavedToThePhoneContactsCopied() {
		// Mounted external storage and an existing DCIM folder are set up first, because the save
		// step is expected to write under DCIM/Camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // a phone has its DCIM folder
		PostGuidanceActivity guide = Robolectric.buildActivity(PostGuidanceActivity.class).setup().get();
		guide.findViewById(R.id.askForHelp).performClick();
		// ContactUsActivity is built from the very intent askForHelp started, so any extras the
		// guide passes reach it.
		Intent open = shadowOf(guide).getNextStartedActivity();
		ContactUsActivity act = Robolectric.buildActivity(ContactUsActivity.class, open).setup().get();
		String link = act.getString(R.string.qq_official_link);
		// The link must sit under the stub's website root, which ties the later saved picture to
		// what the stub serves.
		assertTrue(link.startsWith(stub.websiteRoot()));

		act.findViewById(R.id.qqOfficialImg).performClick();
		Intent photo = shadowOf(act).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(link, photo.getStringExtra("path"));

		act.findViewById(R.id.saveToPhone).performClick();
		String saved = act.getString(R.string.pic_saved_to_1);
		// The toast only starts with pic_saved_to_1, so a prefix match is used. Null is checked
		// first because no toast may exist yet.
		await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(saved));
		// Exactly one file is expected, so DCIM/Camera must hold nothing else before the save.
		File[] pics = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
		assertEquals(1, pics.length);
		assertTrue(pics[0].getName().endsWith(".jpg") && pics[0].length() > 0);

		act.findViewById(R.id.copyWxBtn2).performClick();
		ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("rh_service_2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(act.getString(R.string.data_copy_done), ShadowToast.getTextOfLatestToast());
		// dialPhoneBtn is checked through the clipboard, which must then hold the phone number.
		act.findViewById(R.id.dialPhoneBtn).performClick();
		assertEquals("400-000-0000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
