/*
 * UI tests for the profile tab. Signed in, the header shows the account's name, code and place,
 * tapping the code copies the bare name, and each entry opens its screen. Signed out, entries
 * needing an account lead to sign-in. Photos queued in AddUserPhotoActivity.userPhotos are
 * uploaded when the main activity starts with add_photo, after which the server profile's avatar
 * is the uploaded file.
 */
package com.xyz.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.resourcehunter.HelpActivity;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.TabsTestBase;
import com.xyz.resourcehunter.profile.AddUserPhotoActivity;
import com.xyz.resourcehunter.profile.EditAboutMeActivity;
import com.xyz.resourcehunter.profile.MyPhotosActivity;
import com.xyz.resourcehunter.profile.MyProductFavsActivity;
import com.xyz.resourcehunter.profile.SettingsActivity;
import com.xyz.resourcehunter.profile.product.MyPostsActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileHomeFragmentTest extends TabsTestBase {

	private void signInAlice() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
	}

	/**
	 * Clicks the view and returns the class name of the activity that click started; each call
	 * takes the next started activity, so calls can follow one another.
	 */
	private String opened(View root, int id) {
		root.findViewById(id).performClick();
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theHeaderShowsMyProfileTheCodeCopiesAndEachEntryOpensItsScreen() {
		signInAlice();
		View root = ((ProfileHomeFragment) openTab(3)).getView();
		TextView code = (TextView) root.findViewById(R.id.userCode);
		// The code is the user name with an @ in front, and it fills in once the profile has
		// loaded.
		await(() -> "@alice".equals(code.getText().toString()));
		assertEquals("alice", ((TextView) root.findViewById(R.id.userName)).getText().toString());
		assertEquals("上海", ((TextView) root.findViewById(R.id.userLoc)).getText().toString());

		code.performClick();
		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard gets the name without the @.
		assertEquals("alice", clip.getPrimaryClip().getItemAt(0).getText().toString());

		assertEquals(SettingsActivity.class.getName(), opened(root, R.id.accountSettings));
		assertEquals(EditAboutMeActivity.class.getName(), opened(root, R.id.editUserInfo));
		assertEquals(MyPostsActivity.class.getName(), opened(root, R.id.myPostsBox));
		assertEquals(MyProductFavsActivity.class.getName(), opened(root, R.id.myFavsBox));
		assertEquals(MyPhotosActivity.class.getName(), opened(root, R.id.userPhoto));
		assertEquals(HelpActivity.class.getName(), opened(root, R.id.helpBox));
	}

	@Test
	public void signedOutEntriesAskToSignIn() {
		View root = ((ProfileHomeFragment) openTab(3)).getView();
		assertEquals(LoginActivity.class.getName(), opened(root, R.id.myPostsBox));
		// Help opens without an account.
		assertEquals(HelpActivity.class.getName(), opened(root, R.id.helpBox));
	}

	@Test
	public void queuedPhotosAreUploadedAndBecomeMyPhoto() throws Exception {
		signInAlice();
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
		}
		// Queued as a path-to-path entry for the add_photo start to pick up.
		AddUserPhotoActivity.userPhotos.put(photo.getPath(), photo.getPath());
		// Replaces the tab activity with one started on the profile tab with add_photo set, which
		// uploads the queue.
		main = Robolectric.buildActivity(TabMainActivity.class,
				new Intent().putExtra("tab", "3").putExtra("add_photo", "1")).setup().get();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda store the intent it saw, since a lambda can only
		// read effectively final locals.
		await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(TabMainActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("3", next[0].getStringExtra("tab"));
		// The queue is emptied after the upload.
		assertTrue(AddUserPhotoActivity.userPhotos.isEmpty());

		Message profile = new Message();
		// Fetches the profile straight from the web service to check what the server stored rather
		// than what the screen shows.
		MsgWrapper.wrap(new RequestWS().request(main, new HashMap<String, String>(), LesConst.WEB_SERVICE_ROOT + "/profile/myprofile"), profile);
		assertTrue(new JSONObject(profile.getData().getString("user_info")).getString("avatar").endsWith("_me.jpg"));
	}
}
