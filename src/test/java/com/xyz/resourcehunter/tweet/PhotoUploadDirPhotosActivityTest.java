/*
 * Checks the tag photo picker PhotoUploadDirPhotosActivity. It keeps only the paths in its "data"
 * extra that exist, a pick must not carry over into a reused grid cell, and finishing stores the
 * picked paths in AppConst.proofEditState and starts AddTagActivity with add_file set to
 * LesConst.YES. Without data it shows the noData toast.
 */
package com.xyz.resourcehunter.tweet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.tag.AddTagActivity;
import com.xyz.resourcehunter.tag.PhotoUploadDirPhotosActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadDirPhotosActivityTest extends TweetTestBase {

	@Test
	public void picksExistingFilesForTheTag() throws Exception {
		String a = deviceFile("proof1.jpg").getAbsolutePath(), b = deviceFile("proof2.jpg").getAbsolutePath();
		// The middle path does not exist, so the grid holds a and b, and b is at position 1.
		ArrayList<String> data = new ArrayList<String>(Arrays.asList(a, "/no/such/proof.jpg", b));
		PhotoUploadDirPhotosActivity pick = Robolectric
				.buildActivity(PhotoUploadDirPhotosActivity.class, new Intent().putStringArrayListExtra("data", data)).setup().get();
		GridView grid = (GridView) pick.findViewById(R.id.child_grid);
		assertEquals(2, grid.getAdapter().getCount()); // only the files that exist
		View second = grid.getAdapter().getView(1, null, grid);
		second.findViewById(R.id.unpickedBtn).performClick();
		// Passing the picked cell as convertView reuses it for a; a pick mark left on it would
		// show pickedBtn.
		View reused = grid.getAdapter().getView(0, second, grid); // the cell shows the first, not picked
		assertEquals(View.VISIBLE, reused.findViewById(R.id.unpickedBtn).getVisibility());
		assertEquals(View.GONE, reused.findViewById(R.id.pickedBtn).getVisibility());
		pick.findViewById(R.id.finishBtn).performClick();
		// Only b was picked, so it alone is stored.
		assertEquals(Arrays.asList(b), AppConst.proofEditState.getItemPhotos());
		Intent next = shadowOf(pick).getNextStartedActivity();
		assertEquals(AddTagActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("" + LesConst.YES, next.getStringExtra("add_file"));
	}

	@Test
	public void noFilesSaysSo() {
		// No intent extras at all, so the picker has nothing to show.
		PhotoUploadDirPhotosActivity pick = Robolectric.buildActivity(PhotoUploadDirPhotosActivity.class).setup().get();
		assertEquals(pick.getString(R.string.noData), ShadowToast.getTextOfLatestToast());
	}
}
