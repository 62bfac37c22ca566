package com.xyz.resourcehunter.tweet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.contract.ContractPhotoTest;
import com.xyz.state.TagEditState;
import com.xyz.state.TweetEditState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Fresh edit states for each test, and posting a community item through AddItemActivity. */
public abstract class TweetTestBase extends StubTestBase {

	@Before
	public void freshEditStates() {
		// The edit states are static on AppConst. Replacing them keeps photos and tags picked in
		// one test out of the next.
		AppConst.tweetEditState = new TweetEditState();
		AppConst.proofEditState = new TagEditState();
	}

	/** A small file on the device, as the photo and video pickers hand them on. */
	static File deviceFile(String name) throws IOException {
		// The suffix is the name's extension, e.g. ".jpg" for "shelf.jpg". A name without '.'
		// makes lastIndexOf -1 and substring throws. createTempFile also needs a prefix of at
		// least 3 characters.
		File f = File.createTempFile(name, name.substring(name.lastIndexOf('.')));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(("stand-in content of " + name).getBytes("UTF-8"));
		}
		return f;
	}

	/** The form filled as a user does, the category picked from the list /navcategories gives. */
	static AddItemActivity fillForm(String title, String tags) {
		// is_new 1 opens the form for a new item.
		AddItemActivity form = Robolectric.buildActivity(AddItemActivity.class, new Intent().putExtra("is_new", 1)).setup().get();
		((EditText) form.findViewById(R.id.titleInp)).setText(title);
		((EditText) form.findViewById(R.id.tagInp)).setText(tags);
		((EditText) form.findViewById(R.id.descInp)).setText("九成新，同城自取");
		form.findViewById(R.id.catInp).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The first category the service lists is picked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return form;
	}

	/** Posts an item with one photo picked from the device's album as the signed-in user; returns the new item's id that ItemAddedActivity gets. */
	static String postItem(String title, String tags) throws Exception {
		// One photo on the device, so the first folder holds just that photo.
		ContractPhotoTest.onTheDevice("DCIM/Camera/shelf.png");
		AddItemActivity filled = fillForm(title, tags);
		filled.findViewById(R.id.executePhotoInsertsBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pic).performClick();
		Intent dirs = shadowOf(filled).getNextStartedActivity();
		// Picks 1 photo from the first folder. The form this returns carries the pick, so save is
		// clicked on it and not on filled.
		AddItemActivity form = ContractPhotoTest.pickFromFirstFolder(
				Robolectric.buildActivity(PhotoUploadDirsActivity.class, dirs).setup().get(), 1, AddItemActivity.class);
		form.findViewById(R.id.saveBtn).performClick();
		Intent[] added = new Intent[1];
		await(() -> (added[0] = shadowOf(form).getNextStartedActivity()) != null);
		// A successful save opens ItemAddedActivity, whose intent carries the new item's id.
		assertEquals(ItemAddedActivity.class.getName(), added[0].getComponent().getClassName());
		return added[0].getStringExtra("item_id");
	}
}
