/*
 * Covers posting a community item through AddItemActivity. One test posts an item with a photo and
 * reads it back on ItemActivity and its photo gallery. Another picks a video through the album
 * folder and item screens. A third runs the form's title and tag checks and the empty-media
 * prompt, and a fourth posts while signed out. Each next screen is built from the intent the
 * previous one started, as read through shadowOf(...).getNextStartedActivity(), so the tests
 * follow the same hand-offs that a user's taps cause.
 */
package com.xyz.resourcehunter.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.contract.ContractPhotoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddItemActivityTest extends TweetTestBase {

	/**
	 * The item loads asynchronously, so this waits until the title shows "旧书架", the title every
	 * test here posts.
	 */
	private static ItemActivity view(String itemId) {
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("item_id", itemId)).setup().get();
		await(() -> "旧书架".equals(((TextView) item.findViewById(R.id.itemTitle)).getText().toString()));
		return item;
	}

	@Test
	public void postsAnItemWithItsPhotoAndTags() throws Exception {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		String itemId = postItem("旧书架", "书架 木工");
		ItemActivity item = view(itemId);
		assertEquals("书架 木工", ((TextView) item.findViewById(R.id.itemTagsBox)).getText().toString());
		assertEquals("alice", ((TextView) item.findViewById(R.id.posterName)).getText().toString());
		LinearLayout photos = item.findViewById(R.id.itemBigPhotosBox);
		assertEquals(1, photos.getChildCount());
		// Tapping the single big photo starts the gallery; its counter "1 / 1" means page one of
		// one photo.
		photos.getChildAt(0).findViewById(R.id.itemPhoto).performClick();
		ItemPhotoGalleryActivity gallery = Robolectric.buildActivity(ItemPhotoGalleryActivity.class, shadowOf(item).getNextStartedActivity()).setup().get();
		TextView counter = gallery.findViewById(R.id.pageTitle);
		await(() -> "1 / 1".equals(counter.getText().toString()));
	}

	/** Album video: the one folder, its first video (a second one is refused), finish; returns the form opened again. */
	private static AddItemActivity pickFirstVideo(AddItemActivity form) {
		// The video insert box opens a dialog, and albumVideo in it starts the album's folder
		// list.
		form.findViewById(R.id.videoInsertsBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.albumVideo).performClick();
		VideoUploadDirsActivity dirs = Robolectric.buildActivity(VideoUploadDirsActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		GridView folders = (GridView) dirs.findViewById(R.id.main_grid);
		// populateItems makes the GridView create its cells, without which getChildAt returns
		// null.
		shadowOf(folders).populateItems();
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		VideoUploadDirItemsActivity items = Robolectric.buildActivity(VideoUploadDirItemsActivity.class, shadowOf(dirs).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) items.findViewById(R.id.child_grid);
		shadowOf(grid).populateItems();
		// The device holds two videos, so tapping the second after the first must be refused with
		// the one-video toast, leaving the tip at "1/1".
		grid.getChildAt(0).findViewById(R.id.unpickedBtn).performClick();
		grid.getChildAt(1).findViewById(R.id.unpickedBtn).performClick();
		assertEquals("最多只能上传1个视频", ShadowToast.getTextOfLatestToast());
		assertEquals("1/1", ((TextView) items.findViewById(R.id.videoTip)).getText().toString());
		items.findViewById(R.id.finishBtn).performClick();
		// Finishing the picker starts AddItemActivity again, and that new form is the one returned
		// and saved.
		return Robolectric.buildActivity(AddItemActivity.class, shadowOf(items).getNextStartedActivity()).setup().get();
	}

	@Test
	public void postsAnItemWithAVideoUnderTheNewItemsId() throws Exception {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		// Places two videos in one DCIM folder, so that the folder list has a single entry holding
		// two items.
		ContractPhotoTest.onTheDevice("DCIM/Video/clip.mp4", "DCIM/Video/clip2.mp4");
		AddItemActivity form = pickFirstVideo(fillForm("旧书架", "书架"));
		form.findViewById(R.id.saveBtn).performClick();
		Intent[] added = new Intent[1];
		// A one-element array lets the lambda store the intent it polls for, since a lambda may
		// capture only effectively final locals.
		await(() -> (added[0] = shadowOf(form).getNextStartedActivity()) != null);
		assertEquals(form.getString(R.string.VIDEO_POSTED), ShadowToast.getTextOfLatestToast());
		ItemActivity item = view(added[0].getStringExtra("item_id"));
		assertEquals(View.VISIBLE, item.findViewById(R.id.itemVideosBox).getVisibility());
		item.findViewById(R.id.videoItemBox).performClick();
		ItemVideoGalleryActivity player = Robolectric.buildActivity(ItemVideoGalleryActivity.class, shadowOf(item).getNextStartedActivity()).setup().get();
		// The player's URI points at the service's uploaded-video path, which shows the clip was
		// uploaded and attached to the new item.
		assertTrue(shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString().contains("/upload/video/"));
	}

	@Test
	public void formChecksStopThePostWithTheirMessage() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		// An empty title stops the save with the V000012 toast.
		AddItemActivity form = fillForm("", "书架");
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals(form.getString(R.string.V000012), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.titleInp)).setText("旧书架");
		((EditText) form.findViewById(R.id.tagInp)).setText("a,b c，d");
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals(form.getString(R.string.V000015) + 3 + form.getString(R.string.V000016), ShadowToast.getTextOfLatestToast());
		// No photo and no video: the form asks before it posts.
		((EditText) form.findViewById(R.id.tagInp)).setText("书架");
		form.findViewById(R.id.saveBtn).performClick();
		// With neither photo nor video, the save shows a dialog with the empty-photos tip instead
		// of posting, so no screen is started.
		TextView tip = (TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tipText);
		assertEquals(form.getString(R.string.community_photos_empty_tip), tip.getText().toString());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void postingSignedOutAsksToSignIn() throws Exception {
		// A queued photo lets the form pass its media check and reach the service, which refuses
		// when signed out.
		AppConst.tweetEditState.getItemPhotos().add(deviceFile("shelf.jpg").getAbsolutePath());
		AddItemActivity form = fillForm("旧书架", "书架");
		form.findViewById(R.id.saveBtn).performClick();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(form).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		// The redirect to LoginActivity carries SESSION_INVALID as its "tip" extra.
		assertEquals(form.getString(R.string.SESSION_INVALID), next[0].getStringExtra("tip"));
	}
}
