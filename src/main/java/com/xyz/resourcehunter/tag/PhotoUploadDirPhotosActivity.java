/*
 * Builds a grid from the file paths passed in "data", keeping only those that exist on disk. On
 * finish it copies the chosen paths into one of three shared photo lists, then opens the matching
 * form with an "add_file" flag. The list filled in onCreate is the adapter's data, and the
 * adapter's selected positions index into it. The shared list and the form are both chosen by the
 * same "target" test, so they always match.
 */
package com.xyz.resourcehunter.tag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ContractPhotoAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.resourcehunter.profile.tag.AddTagActivity;
import com.xyz.resourcehunter.tweet.AddItemActivity;
import com.xyz.state.TagEditState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the existing files from the "data" list in a grid; the selected ones are added to the
 * shared edit state before it returns to AddTagActivity (or to the product's or community item's
 * form, which "target" names).
 */
public class PhotoUploadDirPhotosActivity extends ActivityBase {

	private final Context context = this;
	private GridView mGridView;
	private ImageView backBtnView;
	private TextView finishBtnView;
	private ContractPhotoAdapter adapter;
	/**
	 * Filled once in onCreate and handed to the adapter as the grid's data.
	 */
	private List<String> list = new ArrayList<String>();

	private View.OnClickListener activityListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (R.id.backBtn == v.getId()) {
				back();

			} else if (R.id.finishBtn == v.getId()) {
				// proofEditState is used when target names neither the product form nor the item
				// form, including when the extra is missing.
				TagEditState proofEditState = AppConst.proofEditState;
				// The product's and the community item's album pickers name their form in "target".
				String target = getIntent().getStringExtra("target");
				boolean product = AppConst.PRODUCT.equals(target), item = AppConst.ITEM.equals(target);
				List<Integer> selectItems = adapter.getSelectItems();
				// With nothing selected no list changes, but the form is still reopened with
				// add_file set.
				if (selectItems.size() > 0) {
					List<String> itemPhotos = product ? AppConst.proEditState.getProPhotos()
							: item ? AppConst.tweetEditState.getItemPhotos() : proofEditState.getItemPhotos();
					// Positions from the adapter map to paths through getItem. Paths are appended
					// with no check against those already in the list, so selecting one again adds
					// a duplicate.
					for (Integer idx : selectItems) {
						itemPhotos.add(adapter.getItem(idx).toString());
					}
				}
				Bundle bundle = new Bundle();
				bundle.putString("add_file", LesConst.YES + "");
				Intent intent = new Intent(context, product ? AddProductActivity.class : item ? AddItemActivity.class : AddTagActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// finish removes this picker, so going back from the form does not return here.
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload_dir_photos);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		finishBtnView = (TextView) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);

		mGridView = (GridView) findViewById(R.id.child_grid);

		// getStringArrayListExtra returns null when the extra is absent; the check below then
		// skips the loop.
		List<String> l = getIntent().getStringArrayListExtra("data");

		if (l != null && l.size() > 0) {
			for (String f : l) {
				// only files that still exist are listed
				if (new File(f).exists()) {
					list.add(f);
				}
			}
		}
		adapter = new ContractPhotoAdapter(context, list, mGridView);
		mGridView.setAdapter(adapter);
		// Shown both when no paths were passed and when none of them exist any more.
		if (list == null || list.size() == 0) {
			Toast.makeText(context, getResources().getString(R.string.noData),
					Toast.LENGTH_SHORT).show();
		}

	}

	public void onBackPressed() {
		super.onBackPressed();
	}
}
