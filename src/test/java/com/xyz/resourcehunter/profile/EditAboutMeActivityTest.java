/*
 * Checks the about-me editor: a signed-in user's nickname and story load into the form, and once
 * changed and saved they show on a freshly started profile home. Without a session, saving shows
 * the failure toast and the editor stays open.
 */
package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.xyz.resourcehunter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditAboutMeActivityTest extends ProfileTestBase {

	@Test
	public void aNewNicknameAndStoryShowOnMyProfile() {
		signInAs("alice", "alice123");
		ProfileHomeActivity home = start(ProfileHomeActivity.class, new Intent());
		// The editor gets the very intent that the home's edit entry starts, so the entry's wiring
		// is covered too.
		EditAboutMeActivity edit = start(EditAboutMeActivity.class, opened(home, R.id.editUserInfo));
		EditText nickname = (EditText) edit.findViewById(R.id.nickname), story = (EditText) edit.findViewById(R.id.urstory);
		// The form fills asynchronously, so the test waits for the nickname before it reads the
		// story.
		await(() -> "alice".equals(nickname.getText().toString()));
		assertEquals("自由设计师", story.getText().toString());

		nickname.setText("小艾");
		story.setText("插画与品牌设计");
		edit.findViewById(R.id.saveBtn).performClick();
		await(edit::isFinishing);
		assertEquals(edit.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

		// A new home instance fetches the profile again, so this shows the change was stored and
		// not only held by the old screen.
		ProfileHomeActivity again = start(ProfileHomeActivity.class, new Intent());
		await(() -> "小艾".equals(text(again, R.id.userName)));
		assertEquals("插画与品牌设计", text(again, R.id.userDesc));
	}

	@Test
	public void savingWithoutASessionFails() {
		// No signInAs runs in this test, so the save has no session to send with.
		EditAboutMeActivity edit = start(EditAboutMeActivity.class, new Intent());
		((EditText) edit.findViewById(R.id.nickname)).setText("nobody");
		edit.findViewById(R.id.saveBtn).performClick();
		await(() -> edit.getString(R.string.saving_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!edit.isFinishing());
	}
}
