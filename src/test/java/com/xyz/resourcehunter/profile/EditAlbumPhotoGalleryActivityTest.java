/*
 * Follows one photo through the album opened from the me tab. It is picked from a device folder
 * and uploaded when TabMainActivity is restarted with the picker's intent. It then opens in the
 * gallery as the second of two photos and is deleted after a confirm dialog, which leaves one
 * photo. A gallery opened past the album's end refuses the delete.
 */
package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.contract.ContractPhotoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditAlbumPhotoGalleryActivityTest extends ProfileTestBase {

	/** The me tab's photo opens the album; waits for it to list its photos. */
	private static GridView album(TabMainActivity me, int photos) {
		MyPhotosActivity album = start(MyPhotosActivity.class, opened(me, R.id.userPhoto));
		GridView grid = (GridView) album.findViewById(R.id.child_grid);
		// The wait is on the exact count, so callers can tell the album before the upload (1) from
		// the album after it (2).
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == photos);
		return grid;
	}

	@Test
	public void aPhotoIsAddedFromTheMeTabThenShownAndDeleted() throws Exception {
		signInAs("alice", "alice123");
		// The picker below takes one photo from the first folder, so a device picture has to exist
		// first.
		ContractPhotoTest.onTheDevice("DCIM/Camera/me.png");
		// Tab extra "3" selects the me tab; the picker's intent is later checked to carry the same
		// value.
		TabMainActivity me = start(TabMainActivity.class, new Intent().putExtra("tab", "3"));
		GridView grid = album(me, 1);
		// The grid's context is the album activity that album() started; it is recovered here so
		// its add button can open the folder picker.
		MyPhotosActivity album = (MyPhotosActivity) grid.getContext();
		MyPhotosActivity picked = ContractPhotoTest.pickFromFirstFolder(
				start(UserPhotoUploadDirsActivity.class, opened(album, R.id.addBtn)), 1, MyPhotosActivity.class);
		Intent added = shadowOf(picked).getNextStartedActivity();
		assertEquals("3", added.getStringExtra("tab")); // the me tab uploads the photo
		// Restarting TabMainActivity with that intent performs the upload; the static queue
		// AddUserPhotoActivity.userPhotos is empty once it is done.
		start(TabMainActivity.class, added);
		await(() -> AddUserPhotoActivity.userPhotos.isEmpty());

		GridView two = album(me, 2);
		// populateItems lays the adapter's rows into the grid, so getChildAt(1), the second photo,
		// exists to be tapped.
		shadowOf(two).populateItems();
		two.getChildAt(1).findViewById(R.id.child_image).performClick();
		EditAlbumPhotoGalleryActivity gallery = start(EditAlbumPhotoGalleryActivity.class, shadowOf((Activity) two.getContext()).getNextStartedActivity());
		await(() -> "2 / 2".equals(text(gallery, R.id.pageTitle)));

		gallery.findViewById(R.id.delPicBox).performClick();
		CommonDialog confirm = (CommonDialog) ShadowDialog.getLatestDialog();
		assertEquals(gallery.getString(R.string.remove_pic_confirm), text(confirm, R.id.pageTitle));
		confirm.findViewById(R.id.delConfirm).performClick();
		await(gallery::isFinishing);
		assertEquals(gallery.getString(R.string.REMOVED), ShadowToast.getTextOfLatestToast());
		// After the delete the gallery starts AddUserPhotoActivity, and reopening the album
		// confirms that one photo is left.
		assertEquals(AddUserPhotoActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
		album(me, 1);

		// past the album's end: nothing to show, nothing to delete
		EditAlbumPhotoGalleryActivity none = start(EditAlbumPhotoGalleryActivity.class, new Intent().putExtra("pos", "1"));
		none.findViewById(R.id.delPicBox).performClick();
		((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.delConfirm).performClick();
		assertEquals(none.getString(R.string.DATA_INVALID), ShadowToast.getTextOfLatestToast());
	}
}
