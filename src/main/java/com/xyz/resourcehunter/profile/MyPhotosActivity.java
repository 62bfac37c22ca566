/*
 * Either hands photos picked elsewhere straight on to the "me" tab and closes, or loads the album
 * on a background thread and lays out each photo's "original" link in a grid. The reply comes back
 * through a Message filled by MsgWrapper and is read on the UI thread by listPhotos. One click
 * listener serves both the add button and every photo cell, telling them apart by view id.
 */
package com.xyz.resourcehunter.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import com.xyz.adapter.LocalGridImageAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.base.PlainActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The user's album (/users/photos): a photo opens it full size (EditAlbumPhotoGalleryActivity,
 * "pos"), where it can be deleted; adding goes through the device's folders, which come back here
 * with "add_photo" and the picked paths in userPhotos. Those are handed to the "me" tab, which
 * uploads them as AddUserPhotoActivity's.
 */
public class MyPhotosActivity extends PlainActivity {
	/**
	 * Static, so it outlives this screen: it is filled before this screen is reopened with
	 * add_photo, then drained in onCreate.
	 */
	public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Utils.toIntValue is given 0 as its fallback; unless the extra equals LesConst.YES and
		// paths are waiting, the normal album loads.
		if (Utils.toIntValue(getIntent().getStringExtra("add_photo"), 0) == LesConst.YES && !userPhotos.isEmpty()) {
			AddUserPhotoActivity.userPhotos.putAll(userPhotos);
			// Cleared after the copy so a later reopening does not hand the same paths over twice.
			userPhotos.clear();
			startActivity(new Intent(this, TabMainActivity.class).putExtra("tab", "3").putExtra("add_photo", "1"));
			finish();
			// Returns before any view is wired, since this instance is already finishing.
			return;
		}
		findViewById(R.id.addBtn).setOnClickListener(activityListener);
		// Android forbids network calls on the main thread, so the request runs here.
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("l", "" + LesConst.TOP_100);
				final Message msg = new Message();
				MsgWrapper.wrap(new RequestWS().request(MyPhotosActivity.this, params, LesConst.WEB_SERVICE_ROOT + "/users/photos"), msg);
				// The grid is a view, so it is only touched back on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						listPhotos(msg);
					}
				});
			}
		}.start();
	}

	@Override
	protected int layout() {
		return R.layout.activity_my_photos;
	}

	private void listPhotos(Message msg) {
		List<String> urls = new ArrayList<String>();
		try {
			// A null or malformed reply throws and is swallowed; the grid still gets an adapter
			// with whatever URLs were read before the failure, possibly none.
			JSONArray photos = new JSONArray(msg.getData().getString(AppConst.RESULT_LIST));
			for (int i = 0; i < photos.length(); i++) {
				urls.add(photos.getJSONObject(i).getString("original"));
			}
		} catch (Exception e) {
		}
		((GridView) findViewById(R.id.child_grid)).setAdapter(new LocalGridImageAdapter(this,
				R.layout.grid_image_item, urls, activityListener));
	}

	private final View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.addBtn == v.getId()) {
				// UserPhotoUploadDirsActivity passes all of its extras, this "profile" flag
				// included, on to its photos page.
				startActivity(new Intent(MyPhotosActivity.this, UserPhotoUploadDirsActivity.class).putExtra("profile", "1"));
			} else {
				// A photo's tag is its position in the album.
				startActivity(new Intent(MyPhotosActivity.this, EditAlbumPhotoGalleryActivity.class).putExtra("pos", "" + v.getTag()));
			}
		}
	};
}
