package com.xyz.resourcehunter.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.xyz.adapter.LocalGridImageAdapter;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.base.PlainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the photos picked for the profile until they are uploaded: their paths, and the ids the
 * server gave them. Shows them, adds more through the device's folders, and on submit hands them
 * to the "me" tab, which uploads them.
 */
public class AddUserPhotoActivity extends PlainActivity {
	/**
	 * Static and in pick order, keyed by path; both fields outlive this screen.
	 */
	public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();
	public static String userPhotoIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// After the layout is set, the grid gets a copy of the paths as they are now; later
		// changes show only on a new screen.
		super.onCreate(savedInstanceState);
		((GridView) findViewById(R.id.child_grid)).setAdapter(new LocalGridImageAdapter(this,
				R.layout.grid_image_item, new ArrayList<String>(userPhotos.keySet()), null));
		findViewById(R.id.addBtn).setOnClickListener(activityListener);
		findViewById(R.id.finishBtn).setOnClickListener(activityListener);
	}

	@Override
	protected int layout() {
		return R.layout.activity_add_user_photo;
	}

	private final View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The photo list comes back to a new AddUserPhotoActivity with "add_photo".
			Intent intent = new Intent(AddUserPhotoActivity.this, UserPhotoUploadDirsActivity.class);
			// Any view but finishBtn opens the folders; both ways finish this screen, leaving it
			// off the back stack.
			if (R.id.finishBtn == v.getId()) {
				intent = new Intent(AddUserPhotoActivity.this, TabMainActivity.class)
						.putExtra("tab", "3").putExtra("add_photo", "1");
			}
			startActivity(intent);
			finish();
		}
	};
}
