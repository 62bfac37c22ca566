package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditAlbumPhotoGalleryActivityTest extends ProfileTestBase {

	@Test
	public void aPhotoIsShownThenDeletedFromMyAlbum() {
		signInAs("alice", "alice123");
		EditAlbumPhotoGalleryActivity gallery = start(EditAlbumPhotoGalleryActivity.class, new Intent().putExtra("pos", "0"));
		await(() -> "1 / 1".equals(text(gallery, R.id.pageTitle)));

		gallery.findViewById(R.id.delPicBox).performClick();
		CommonDialog confirm = (CommonDialog) ShadowDialog.getLatestDialog();
		assertEquals(gallery.getString(R.string.remove_pic_confirm), text(confirm, R.id.pageTitle));
		confirm.findViewById(R.id.delConfirm).performClick();
		await(gallery::isFinishing);
		assertEquals(gallery.getString(R.string.REMOVED), ShadowToast.getTextOfLatestToast());
		assertEquals(AddUserPhotoActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

		// the album is empty now: nothing to show, nothing to delete
		EditAlbumPhotoGalleryActivity empty = start(EditAlbumPhotoGalleryActivity.class, new Intent().putExtra("pos", "0"));
		empty.findViewById(R.id.delPicBox).performClick();
		((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.delConfirm).performClick();
		assertEquals(empty.getString(R.string.DATA_INVALID), ShadowToast.getTextOfLatestToast());
	}
}
