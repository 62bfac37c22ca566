/*
 * Tests the folder photo picker. Given a list of paths, it shows only the files that exist and
 * lets photos be ticked. On finish it passes the picks to the screen named by its flag extra
 * through that screen's static photo map, with limits and ids depending on the flag. Before each
 * test two real files are made and the three static maps are cleared, because they outlive each
 * test.
 */
package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.recommend.RecommendInteractionsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserPhotoUploadDirPhotosActivityTest extends ProfileTestBase {
	/**
	 * Absolute paths of the two temp picture files created before each test.
	 */
	private String a, b;

	@Before
	public void twoPhotosOnTheDevice() throws Exception {
		a = deviceFile("a.jpg").getAbsolutePath();
		b = deviceFile("b.jpg").getAbsolutePath();
		MyPhotosActivity.userPhotos.clear();
		PayAccountSettingsActivity.userPhotos.clear();
		RecommendInteractionsActivity.interactionPhotos.clear();
	}

	private UserPhotoUploadDirPhotosActivity picker(String flag, String value) {
		// The middle path does not exist, so the picker drops it and a and b sit at grid positions
		// 0 and 1.
		ArrayList<String> data = new ArrayList<>(Arrays.asList(a, "/no/such/photo.jpg", b));
		return start(UserPhotoUploadDirPhotosActivity.class, new Intent().putStringArrayListExtra("data", data).putExtra(flag, value));
	}

	private static void pick(GridView grid, int... positions) {
		// getView builds a fresh row for each position, so photos can be ticked without the grid
		// being laid out.
		for (int p : positions) grid.getAdapter().getView(p, null, grid).findViewById(R.id.unpickedBtn).performClick();
	}

	@Test
	public void picksPhotosForMyProfile() {
		UserPhotoUploadDirPhotosActivity pick = picker("profile", "1");
		GridView grid = (GridView) pick.findViewById(R.id.child_grid);
		assertEquals(2, grid.getAdapter().getCount()); // only the files that exist
		pick(grid, 0, 1);
		Intent next = opened(pick, R.id.finishBtn);
		assertEquals(MyPhotosActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("add_photo"));
		// The keys are expected in pick order, a then b.
		assertEquals(Arrays.asList(a, b), new ArrayList<>(MyPhotosActivity.userPhotos.keySet()));
		assertTrue(pick.isFinishing());
	}

	@Test
	public void aPayAccountTakesOnePhotoAndARecommendationGetsItsOwnId() {
		UserPhotoUploadDirPhotosActivity pay = picker("pay_account", "1");
		GridView grid = (GridView) pay.findViewById(R.id.child_grid);
		pick(grid, 0, 1);
		// pay_account takes one photo: picking the second shows photo_n_max with n set to 1, and
		// only a is kept.
		assertEquals(pay.getString(R.string.photo_n_max).replace("n", "1"), ShadowToast.getTextOfLatestToast());
		assertEquals(PayAccountSettingsActivity.class.getName(), opened(pay, R.id.finishBtn).getComponent().getClassName());
		assertEquals(Arrays.asList(a), new ArrayList<>(PayAccountSettingsActivity.userPhotos.keySet()));

		// The order_id extra comes back on the next intent as recommend_id.
		UserPhotoUploadDirPhotosActivity rec = picker("order_id", "502");
		// Position 1 is b, because the missing file was dropped.
		pick((GridView) rec.findViewById(R.id.child_grid), 1);
		Intent next = opened(rec, R.id.finishBtn);
		assertEquals(RecommendInteractionsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("502", next.getStringExtra("recommend_id")); // the id RecommendInteractionsActivity reads
		assertEquals(List.of(b), new ArrayList<>(RecommendInteractionsActivity.interactionPhotos.keySet()));
	}

	@Test
	public void noPhotosSaysSo() {
		// No data extra means an empty grid and a data_empty toast; finishing still goes to the
		// certification screen.
		UserPhotoUploadDirPhotosActivity pick = start(UserPhotoUploadDirPhotosActivity.class, new Intent().putExtra("certification", "1"));
		assertEquals(pick.getString(R.string.data_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(CertificationPhotoActivity.class.getName(), opened(pick, R.id.finishBtn).getComponent().getClassName());
	}
}
