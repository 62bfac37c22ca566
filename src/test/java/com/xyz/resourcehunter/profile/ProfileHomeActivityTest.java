/*
 * Covers the profile home. With a membership granted, the header shows the profile, and each entry
 * box starts its mapped screen, which must be declared in the manifest; PlainActivity screens must
 * also show a title. The share entry opens a chooser whose text ends with the app's download path.
 * Signed out, the personal entries lead to login, while help and the work sheet form open
 * directly. Photos queued with add_photo are uploaded into the album.
 */
package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.AboutDigitalActivity;
import com.xyz.resourcehunter.FeedbackActivity;
import com.xyz.resourcehunter.HelpActivity;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.PlainActivity;
import com.xyz.resourcehunter.profile.group.TabGroupsActivity;
import com.xyz.resourcehunter.profile.tag.MyTagsActivity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileHomeActivityTest extends ProfileTestBase {

	@Test
	public void theHeaderShowsMyProfileAndEachEntryOpensItsScreen() throws Exception {
		// Granting the membership before signing in is what lets the header show the membership
		// tag below.
		stub.grantMembership("alice", "2030-12-31");
		signInAs("alice", "alice123");
		ProfileHomeActivity home = start(ProfileHomeActivity.class, new Intent());
		await(() -> "alice".equals(text(home, R.id.userName)));
		assertEquals("上海", text(home, R.id.userLoc));
		assertEquals("120", text(home, R.id.points));
		assertEquals("2", text(home, R.id.level));
		assertEquals("自由设计师", text(home, R.id.userDesc));
		assertEquals(View.VISIBLE, home.findViewById(R.id.membershipTag).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.loginSignUpBox).getVisibility());

		// A LinkedHashMap keeps the entries in insertion order, so the boxes are clicked in the
		// same order on every run.
		Map<Integer, Class<?>> entries = new LinkedHashMap<>();
		entries.put(R.id.editUserInfo, EditAboutMeActivity.class);
		entries.put(R.id.goSetQualityBox, TransactionQualitySettingsActivity.class);
		entries.put(R.id.myInfoBox, TransactionSettingsActivity.class);
		entries.put(R.id.workFormBox, AddWorkSheetActivity.class);
		entries.put(R.id.goSetGuranteeBox, DepositSettingsActivity.class);
		entries.put(R.id.bizBox, MyShopsActivity.class);
		entries.put(R.id.tweetBox, MyTweetsActivity.class);
		entries.put(R.id.valueStuffBox, MyTagsActivity.class);
		entries.put(R.id.groupBox, TabGroupsActivity.class);
		entries.put(R.id.myMembershipBox, MembershipActivity.class);
		entries.put(R.id.myWorkSheetsBox, MyWorkSheetsActivity.class);
		entries.put(R.id.aboutDigital, AboutDigitalActivity.class);
		entries.put(R.id.feedbackBox, FeedbackActivity.class);
		for (Map.Entry<Integer, Class<?>> e : entries.entrySet()) {
			Intent next = opened(home, e.getKey());
			assertEquals(e.getValue().getName(), next.getComponent().getClassName());
			// getActivityInfo throws NameNotFoundException for a component the manifest does not
			// declare, which fails the test.
			home.getPackageManager().getActivityInfo(next.getComponent(), 0); // registered
			// Only PlainActivity subclasses are started and checked for a pageTitle text; the
			// other screens are checked by class name only.
			if (PlainActivity.class.isAssignableFrom(e.getValue())) // it opens and shows its title
				assertTrue(text(start(e.getValue().asSubclass(PlainActivity.class), next), R.id.pageTitle).length() > 0);
		}
		// The shared text sits in the intent wrapped under EXTRA_INTENT, not in the chooser intent
		// itself.
		Intent share = opened(home, R.id.shareAppBox);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
				.endsWith(stub.websiteRoot() + "apps/ResourceHunter.apk"));
	}

	@Test
	public void signedOutEntriesAskToSignIn() {
		// No sign-in precedes this start, so the home loads signed out.
		ProfileHomeActivity home = start(ProfileHomeActivity.class, new Intent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.loginSignUpBox).getVisibility());
		assertEquals(LoginActivity.class.getName(), opened(home, R.id.editUserInfo).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), opened(home, R.id.myInfoBox).getComponent().getClassName());
		// helpBox and workFormBox open their screens without a session, unlike editUserInfo and
		// myInfoBox.
		assertEquals(HelpActivity.class.getName(), opened(home, R.id.helpBox).getComponent().getClassName());
		assertEquals(AddWorkSheetActivity.class.getName(), opened(home, R.id.workFormBox).getComponent().getClassName());
	}

	@Test
	public void queuedPhotosAreUploadedIntoMyAlbum() throws Exception {
		signInAs("alice", "alice123");
		File photo = deviceFile("me.jpg");
		// userPhotos is static and outlives tests, so it is cleared before exactly one photo is
		// queued.
		AddUserPhotoActivity.userPhotos.clear();
		AddUserPhotoActivity.userPhotos.put(photo.getPath(), photo.getPath());
		// add_photo "1" makes the home upload the queued photo; it then starts ProfileHomeActivity
		// again, the intent awaited below.
		ProfileHomeActivity home = start(ProfileHomeActivity.class, new Intent().putExtra("add_photo", "1"));
		Intent[] next = new Intent[1];
		// The one-slot array lets the lambda both test the polled intent and keep it for the
		// assertions.
		await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals(ProfileHomeActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(AddUserPhotoActivity.userPhotos.isEmpty());

		// the album now holds the seeded avatar and the upload
		EditAlbumPhotoGalleryActivity gallery = start(EditAlbumPhotoGalleryActivity.class, new Intent().putExtra("pos", "1"));
		await(() -> "2 / 2".equals(text(gallery, R.id.pageTitle)));
		assertTrue(AppConst.userState.isLoggedIn());
	}
}
