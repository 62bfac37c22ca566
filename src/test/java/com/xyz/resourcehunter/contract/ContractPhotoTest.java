/*
 * Tests picture uploads for contract steps on Robolectric, with a fake media index that lists
 * files written to the device's external storage. onTheDevice writes the files and registers
 * MediaIndex, and picturesOnTheDevice puts one PNG on the device before each test.
 * pickFromFirstFolder walks the folder grid, then the file grid, then finish, and builds whichever
 * screen the finish opens. sendFirstPicture wraps that walk for a single picture and checks the
 * success toast. The tests cover a sample and then a result picture for one step, a picture
 * unpicked after a refused upload, and a sample sent while another contract's form is open.
 */
package com.xyz.resourcehunter.contract;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.contract.AddContractActivity;
import com.xyz.resourcehunter.profile.contract.ContractActivity;
import com.xyz.resourcehunter.profile.contract.ContractPhotoUploadDirPhotosActivity;
import com.xyz.resourcehunter.profile.contract.ContractPhotoUploadDirsActivity;
import com.xyz.resourcehunter.profile.contract.ContractStepsSetActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContractPhotoTest extends ContractTestBase {

	/** The device's media index: the pictures (or the videos, each 8 s long) found on its external storage. */
	public static class MediaIndex extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Two columns, the file path and a duration, as the screens read them.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DURATION});
			// A URI path with "/video/" lists .mp4 files, any other lists .jpg, .jpeg and .png;
			// (?i) ignores case.
			add(cursor, Environment.getExternalStorageDirectory(), uri.getPath().contains("/video/") ? "(?i).*\\.mp4" : "(?i).*\\.(jpe?g|png)");
			return cursor;
		}

		/**
		 * Walks the folders depth first and adds a row for each matching file, with 8000 ms as its
		 * duration.
		 */
		private static void add(MatrixCursor cursor, File dir, String names) {
			File[] files = dir.listFiles();
			// listFiles gives null for an unreadable folder or for something that is not a folder,
			// and the loop then adds nothing.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) add(cursor, files[i], names);
				else if (files[i].getName().matches(names)) cursor.addRow(new Object[] {files[i].getPath(), 8000L});
			}
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Only query is used; the other operations return null or 0 and change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Files (a picture, or a video's bytes) at these paths of the device's external storage, found through its media index. */
	public static void onTheDevice(String... paths) throws Exception {
		// Paths are relative to external storage, and missing parent folders are made first.
		for (String path : paths) {
			File f = new File(Environment.getExternalStorageDirectory(), path);
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// A .png path gets a real 4×4 PNG that can be decoded; any other path gets four
				// fixed bytes.
				if (path.endsWith(".png")) Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
				else out.write(new byte[] {0, 0, 0, 24});
			}
		}
		// Registers MediaIndex under the "media" authority, the one MediaStore URIs use.
		Robolectric.setupContentProvider(MediaIndex.class, "media");
		// The screens need the read permission before they can query the index.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Before
	public void picturesOnTheDevice() throws Exception {
		onTheDevice("DCIM/Camera/shot.png");
	}

	/** From the folder list the screen opened: the first folder, its first picture, send; returns the screen opened next. */
	static Activity sendFirstPicture(Activity from, Class<? extends Activity> after) {
		// Opens the folder list from the given screen and sends one picture; the toast must then
		// be ACTION_SUCCEED_N_WAIT.
		Activity next = pickFromFirstFolder(startNext(from, ContractPhotoUploadDirsActivity.class), 1, after);
		assertEquals(next.getString(R.string.ACTION_SUCCEED_N_WAIT), toast());
		return next;
	}

	/** From a folder list (pictures or videos): the first folder, its first n files, finish; returns the screen opened next. */
	public static <T extends Activity> T pickFromFirstFolder(Activity dirs, int n, Class<T> after) {
		GridView folders = (GridView) dirs.findViewById(R.id.main_grid);
		// The folder grid may be filled after setup, so the test waits for at least one folder.
		await(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0);
		// Lays out the grid's cells, so that getChildAt and the clicks reach real views.
		shadowOf(folders).populateItems();
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		// The folder screen picks the file screen itself, so the class is read from the intent it
		// started.
		Intent open = shadowOf(dirs).getNextStartedActivity();
		Activity files;
		try {
			files = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
		} catch (ClassNotFoundException e) {
			// An unknown class fails the test.
			throw new AssertionError(e);
		}
		GridView grid = (GridView) files.findViewById(R.id.child_grid);
		shadowOf(grid).populateItems();
		// Clicking a cell's unpickedBtn picks that file; the first n cells are picked in order.
		for (int i = 0; i < n; i++) grid.getChildAt(i).findViewById(R.id.unpickedBtn).performClick();
		files.findViewById(R.id.finishBtn).performClick();
		// peek waits without taking the intent, and the get after it takes it.
		await(() -> shadowOf(files).peekNextStartedActivity() != null);
		Intent next = shadowOf(files).getNextStartedActivity();
		assertEquals(after.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(after, next).setup().get();
	}

	static View step(ContractActivity c, int pos, int id) {
		// The view with the given id inside the step row at pos.
		return ((LinearLayout) c.findViewById(R.id.itemStepsBox)).getChildAt(pos).findViewById(id);
	}

	@Test
	public void aSampleAndThenAResultPictureAreUploadedForAStep() throws Exception {
		signInAs("bob", "bob123", 2);
		// The contract gets one step, and its row must appear before it is clicked.
		String id = newContract("Photos", "step4:上传截图");
		ContractStepsSetActivity s = Robolectric.buildActivity(ContractStepsSetActivity.class,
				new android.content.Intent().putExtra("contract_id", id)).setup().get();
		await(() -> ((LinearLayout) s.findViewById(R.id.itemList)).getChildCount() == 1);
		((LinearLayout) s.findViewById(R.id.itemList)).getChildAt(0).performClick();
		// picCoverBox in the step dialog starts the sample picture pick.
		inDialog(R.id.picCoverBox).performClick();
		sendFirstPicture(s, ContractStepsSetActivity.class);

		// Sets item_status to 3 straight on the server, then waits for the status text that stands
		// for it.
		post("/contract/upditemstatus", "item_id", id, "item_status", "3");
		ContractActivity c = openContract(id);
		await(() -> "交付中".equals(text(c, R.id.itemStatus)));
		assertEquals(View.VISIBLE, step(c, 0, R.id.picCover).getVisibility());
		// Adds a result picture to step 0; once it is sent, its cover shows and the insert box
		// hides.
		step(c, 0, R.id.executePhotoInsertsBox).performClick();
		ContractActivity shown = (ContractActivity) sendFirstPicture(c, ContractActivity.class);
		await(() -> "交付中".equals(text(shown, R.id.itemStatus)));
		assertEquals(View.VISIBLE, step(shown, 0, R.id.executeCover).getVisibility());
		assertEquals(View.GONE, step(shown, 0, R.id.executePhotoInsertsBox).getVisibility());
		// Submitting and confirming must change the status text to the next one the test waits
		// for.
		shown.findViewById(R.id.submitDataBtn).performClick();
		inDialog(R.id.actConfirm).performClick();
		await(() -> "审核中".equals(text(shown, R.id.itemStatus)));
	}

	@Test
	public void aPictureUnpickedAfterARefusedUploadLeavesNothingToSend() throws Exception {
		signInAs("bob", "bob123", 2);
		String id = newContract("Refused");
		ArrayList<String> shots = new ArrayList<>();
		// The picture's path goes straight to the file screen, skipping the folder list; itype is
		// "none".
		shots.add(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/shot.png").getPath());
		Activity files = Robolectric.buildActivity(ContractPhotoUploadDirPhotosActivity.class, new Intent().putExtra("contract_id", id)
				.putExtra("pos", "0").putExtra("itype", "none").putStringArrayListExtra("data", shots)).setup().get();
		GridView grid = (GridView) files.findViewById(R.id.child_grid);
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.unpickedBtn).performClick();
		files.findViewById(R.id.finishBtn).performClick();
		// The first finish must fail to post, shown by the DATA_POSTING_FAILED toast.
		await(() -> files.getString(R.string.DATA_POSTING_FAILED).equals(toast()));
		// pickedBtn unpicks the picture, so the second finish has nothing to send and warns at
		// once with no wait.
		grid.getChildAt(0).findViewById(R.id.pickedBtn).performClick();
		files.findViewById(R.id.finishBtn).performClick();
		assertEquals(files.getString(R.string.empty_images_notice), toast());
	}

	@Test
	public void aSampleGoesToTheContractShownAfterAnotherOnesFormWasOpened() throws Exception {
		signInAs("bob", "bob123", 2);
		String other = newContract("Other");
		AddContractActivity form = Robolectric.buildActivity(AddContractActivity.class,
				new android.content.Intent().putExtra("contract_id", other)).setup().get();
		// The other contract's form is opened and loaded before the second contract is made.
		await(() -> "Other".equals(text(form, R.id.titleInp)));
		String id = newContract("Shown", "step4:上传截图");
		ContractActivity c = openContract(id);
		await(() -> c.findViewById(R.id.editSteps).getVisibility() == View.VISIBLE);
		c.findViewById(R.id.editSteps).performClick();
		ContractStepsSetActivity s = (ContractStepsSetActivity) startNext(c, ContractStepsSetActivity.class);
		await(() -> ((LinearLayout) s.findViewById(R.id.itemList)).getChildCount() == 1);
		((LinearLayout) s.findViewById(R.id.itemList)).getChildAt(0).performClick();
		inDialog(R.id.picCoverBox).performClick();
		ContractStepsSetActivity after = (ContractStepsSetActivity) sendFirstPicture(s, ContractStepsSetActivity.class);
		// The screen after the send must carry the shown contract's id, not the other contract's.
		assertEquals(id, after.getIntent().getStringExtra("contract_id"));
		ContractActivity shown = openContract(id);
		await(() -> "Shown".equals(text(shown, R.id.itemTitle)));
		// The sample's cover must appear on step 0 of the shown contract.
		assertEquals(View.VISIBLE, step(shown, 0, R.id.picCover).getVisibility());
	}
}
