/*
 * Posts products through the real form and reopens them, first with a camera photo and then with
 * an album photo plus a video. Both tests walk the form's checks in order and feed media in
 * through dialogs and pickers. They then save and take the new product's id from the intent that
 * opens the confirmation screen. That id builds the product page, where the stored title, category
 * and media are checked.
 */
package com.xyz.resourcehunter.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.xyz.resourcehunter.contract.ContractPhotoTest;

import org.robolectric.RuntimeEnvironment;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PostProductTest extends ProductTestBase {

	@Test
	public void postWithACameraPhotoFromTheHomeTabThenViewIt() {
		TabMainActivity tab = home("alice", "alice123");
		AddProductActivity form = openForm(tab);
		form.findViewById(R.id.saveBtn).performClick();
		// Checks run in a fixed order. With nothing filled, save asks for the info type first, and
		// once a type is picked it moves on to the next check.
		assertEquals(str(R.string.pls_pick_info_type), toast());
		form.findViewById(R.id.itemType1).performClick();
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals(str(R.string.V000012), toast());
		fillForm(form, "手绘插画素材");

		// Both permissions are granted before the camera option is tapped, since the capture
		// intent is expected to start at once.
		shadowOf(RuntimeEnvironment.getApplication())
				.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		form.findViewById(R.id.executePhotoInsertsBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The capture result is a 4x4 bitmap under the "data" extra, the key a camera capture uses
		// for its thumbnail.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		form.findViewById(R.id.saveBtn).performClick();
		Intent[] next = new Intent[1]; // passes over the camera's intent
		// The one-element array lets the lambda keep the intent it polled. Each call consumes one
		// started intent, so polling goes on until one names a component.
		await(() -> (next[0] = shadowOf(form).getNextStartedActivity()) != null && next[0].getComponent() != null);
		Intent added = next[0];
		assertEquals(ProductAddedActivity.class.getName(), added.getComponent().getClassName());

		Intent view = new Intent().putExtra("pro_id", added.getStringExtra("pro_id"));
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class, view).setup().get();
		TextView title = product.findViewById(R.id.itemTitle);
		await(() -> "手绘插画素材".equals(title.getText().toString()));
		// This depends on fillForm clicking item index 2. Changing that index changes the expected
		// category text.
		assertTrue(((TextView) product.findViewById(R.id.categoriesText)).getText().toString().contains("翻译"));
		// One photo was added, so the detail area holds exactly one large image.
		assertEquals(1, ((android.view.ViewGroup) product.findViewById(R.id.photosBig)).getChildCount());
	}

	@Test
	public void postWithAnAlbumPhotoAndAVideoThenViewThem() throws Exception {
		ContractPhotoTest.onTheDevice("DCIM/Camera/cup.png", "DCIM/Video/cup.mp4");
		AddProductActivity form = fillForm(openForm(home("alice", "alice123")), "陶瓷杯");
		// The picker returns a new form instance carrying the picked media, so later lookups must
		// use it.
		form = pickAlbumPhotos(form, 1);
		form.findViewById(R.id.videoInsertsBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.albumVideo).performClick();
		form = ContractPhotoTest.pickFromFirstFolder(next(form, VideoUploadDirsActivity.class), 1, AddProductActivity.class);
		assertEquals(1, ((GridView) form.findViewById(R.id.photosAddedBox)).getAdapter().getCount());
		assertEquals(View.VISIBLE, form.findViewById(R.id.videosAddedBox).getVisibility());
		form.findViewById(R.id.videoInsertsBox).performClick(); // a second video is refused
		ShadowDialog.getLatestDialog().findViewById(R.id.albumVideo).performClick();
		// The refusal is checked both ways: the limit toast appears and no picker activity was
		// queued.
		assertEquals(form.getString(R.string.video_max), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());

		Intent view = new Intent().putExtra("pro_id", save(form));
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class, view).setup().get();
		// The photo appears once among the details, while the flipper has two slides. These
		// counts, 1 and 2, are what tell the video apart from the photo.
		await(() -> ((ViewGroup) product.findViewById(R.id.photosBig)).getChildCount() == 1);
		ViewFlipper slides = product.findViewById(R.id.itemPhotosFlipper);
		assertNotNull(slides.getChildAt(0).findViewById(R.id.videoItem)); // the video, then the cover
		assertEquals(2, slides.getChildCount());

		long t = SystemClock.uptimeMillis(); // a tap on the first slide plays the video
		// A down and an up at the same point 50 ms apart make a tap. The point (100, 300) must
		// fall on the first slide.
		product.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		product.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
		ItemVideoGalleryActivity player = next(product, ItemVideoGalleryActivity.class);
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
		// The stored video name keeps the device file's name after an underscore, so only that
		// suffix is compared.
		assertTrue(video.getVideoURIString().endsWith("_cup.mp4"));
		// START shows playback was started on the view, not only that a URI was set.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
