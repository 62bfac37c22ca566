/*
 * Follows an avatar from the device album to the profile. The photo is picked through folder and
 * photo grids and queued on the add screen. It is uploaded once the main tabs open on tab "3". The
 * test then asks the profile service directly and checks that the avatar's name ends with the
 * picked file's name.
 */
package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.widget.GridView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.contract.ContractPhotoTest;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddUserPhotoActivityTest extends ProfileTestBase {

	@Test
	public void aPhotoPickedFromTheDeviceIsUploadedByTheMeTabAndBecomesMyAvatar() throws Exception {
		signInAs("alice", "alice123");
		ContractPhotoTest.onTheDevice("DCIM/Camera/me.png");
		// The queue is static, so it is cleared to keep photos from other tests out of the count
		// and the empty check below.
		AddUserPhotoActivity.userPhotos.clear();
		AddUserPhotoActivity add = start(AddUserPhotoActivity.class, new Intent());
		UserPhotoUploadDirsActivity dirs = start(UserPhotoUploadDirsActivity.class, opened(add, R.id.addBtn));
		GridView folders = (GridView) dirs.findViewById(R.id.main_grid);
		await(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);
		shadowOf(folders).populateItems();
		// One device file makes one folder, so position 0 opens it. populateItems is needed first
		// so the grid has child views to click.
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		UserPhotoUploadDirPhotosActivity photos = start(UserPhotoUploadDirPhotosActivity.class, shadowOf(dirs).getNextStartedActivity());
		GridView grid = (GridView) photos.findViewById(R.id.child_grid);
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.unpickedBtn).performClick();

		AddUserPhotoActivity queued = start(AddUserPhotoActivity.class, opened(photos, R.id.finishBtn));
		assertEquals(1, ((GridView) queued.findViewById(R.id.child_grid)).getAdapter().getCount());
		Intent me = opened(queued, R.id.finishBtn);
		assertEquals("3", me.getStringExtra("tab"));
		TabMainActivity main = start(TabMainActivity.class, me);
		// An empty queue means the main tabs have taken the picked photo for upload, so the
		// profile can be read.
		await(() -> AddUserPhotoActivity.userPhotos.isEmpty());

		Message profile = new Message();
		// The profile is fetched through the request layer, not the UI. The reply is wrapped into
		// the message's data bundle, where user_info holds JSON text.
		MsgWrapper.wrap(new RequestWS().request(main, new HashMap<String, String>(), LesConst.WEB_SERVICE_ROOT + "/profile/myprofile"), profile);
		assertTrue(new JSONObject(profile.getData().getString("user_info")).getString("avatar").endsWith("_me.png"));
	}
}
