/*
 * Lists image paths passed in the "data" extra, keeps only files that exist, shows them in a
 * selectable grid and uploads the selected ones. The finish button checks that something is
 * selected and calls uploadPhotos. uploadPhotos starts a looper thread that collects the selected
 * paths and runs PhotoUploadTask, then shows a loading dialog. The task posts the files, together
 * with contract, tag, step-key and user params, to the order or contract endpoint chosen by
 * target. The uploading flag blocks a second upload until the task reports back; on success
 * goToPage opens the next screen chosen by target and closes this one.
 */
package com.xyz.resourcehunter.profile.contract;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ContractPhotoAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.product.TaskOldActivity;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of photos from one folder; the selected ones are uploaded for a contract step (or a task
 * order's step), then the screen moves on to the contract, step-setup or task screen.
 */
public class ContractPhotoUploadDirPhotosActivity extends ActivityBase {
	private final Context context = this;
	/**
	 * All are read from the launching intent. target chooses both the upload endpoint and the next
	 * screen, and pos with itemType forms the upload key.
	 */
	private String pos = null, tag = null, target = null, itemType = null, contractId = null;
	// A task step's photo (target AppConst.TASK) goes to its order.
	private String orderId = null, proId = null;
	/**
	 * Holds the last selected path; only its emptiness is checked before an upload starts.
	 */
	String proPhoto = null;
	private List<String> list = new ArrayList<String>();
	private GridView mGridView;
	private ContractPhotoAdapter adapter;
	private ImageView backBtnView;
	private TextView finishBtnView;
	public Dialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload_dir_photos);
		
		Intent it = getIntent();
		if (it != null) {
			pos = it.getStringExtra("pos");
			tag = it.getStringExtra("tag");
			target = it.getStringExtra("target");
			itemType = it.getStringExtra("itype");
			// The intent extra wins; an id from the shared contract edit state is used only when
			// the extra is null.
			contractId = it.getStringExtra("contract_id");
			if (contractId == null) {
				contractId = AppConst.contractEditState.getItemId();
			}
			orderId = it.getStringExtra("order_id");
			proId = it.getStringExtra("pro_id");
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		finishBtnView = (TextView) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);

		mGridView = (GridView) findViewById(R.id.child_grid);
		// 获取文件夹中的图像
		List<String> tempList = getIntent().getStringArrayListExtra("data");
		if (tempList != null && tempList.size() > 0) {
			for (String fileName : tempList) {
				File f = new File(fileName);
				if (f.exists())
					list.add(fileName);
			}
		}
		adapter = new ContractPhotoAdapter(context, list, mGridView);
		mGridView.setAdapter(adapter);

		if (null == list || list.size() == 0) {
			Toast.makeText(context,
					this.getResources().getString(R.string.data_empty),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	// 手机的回退按钮
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Set by uploadPhotos and cleared when the task reports back or when starting the upload
	 * fails, so repeated taps on finish do nothing in between.
	 */
	boolean uploading = false;
	private void uploadPhotos() {
		if (!uploading) {
			// The dialog stays up until onPostExecute or the failure path in uploadPickedPhotos
			// cancels it.
			uploadPhotosRunnable();
			loadingDialog = createLoadingDialog(context, this.getResources()
					.getString(R.string.UPLOADING));
			loadingDialog.show();
			uploading = true;
		}
	}

	protected void uploadPhotosRunnable() {
		try {
			new Thread() {
				public void run() {
					// The looper lets the catch block in uploadPickedPhotos show a toast from this
					// worker thread. Quitting the looper before loop() makes the thread end once
					// the call returns.
					Looper.prepare();
					uploadPickedPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadPickedPhotos() {
		try {
			List<String> resultPathLst = new ArrayList<String>();
			// Selected grid positions are mapped to their paths in the order the adapter returns
			// them.
			List<Integer> selectedItemPositions = adapter.getSelectItems();
			int selectedNum = selectedItemPositions.size();
			if (selectedNum > 0) { // has selected.
				for (Integer position : selectedItemPositions) {
					String path = adapter.getItem(position).toString();
					resultPathLst.add(path);
				}
			}

			PhotoUploadTask task = new PhotoUploadTask();
			int listSize = resultPathLst.size();
			// Each branch passes the paths as separate arguments followed by "0", which
			// doInBackground skips as a marker; two paths, for example, give execute(p0, p1, "0").
			if (listSize == 1) {
				task.execute(resultPathLst.get(0), "0");
			} else if (listSize == 2) {
				task.execute(resultPathLst.get(0), resultPathLst.get(1), "0");
			} else if (listSize == 3) {
				task.execute(resultPathLst.get(0), resultPathLst.get(1),
						resultPathLst.get(2), "0");
			} else if (listSize == 4) {
				task.execute(resultPathLst.get(0), resultPathLst.get(1),
						resultPathLst.get(2), resultPathLst.get(3), "0");
			} else if (listSize == 5) {
				task.execute(resultPathLst.get(0), resultPathLst.get(1),
						resultPathLst.get(2), resultPathLst.get(3),
						resultPathLst.get(4), "0");
			} else if (listSize == 6) {
				task.execute(resultPathLst.get(0), resultPathLst.get(1),
						resultPathLst.get(2), resultPathLst.get(3),
						resultPathLst.get(4), resultPathLst.get(5), "0");
			} else if (listSize == 7) {
				task.execute(resultPathLst.get(0), resultPathLst.get(1),
						resultPathLst.get(2), resultPathLst.get(3),
						resultPathLst.get(4), resultPathLst.get(5),
						resultPathLst.get(6), "0");
			} else if (listSize == 8) {
				task.execute(resultPathLst.get(0), resultPathLst.get(1),
						resultPathLst.get(2), resultPathLst.get(3),
						resultPathLst.get(4), resultPathLst.get(5),
						resultPathLst.get(6), resultPathLst.get(7), "0");
			} else if (listSize == 9) {
				task.execute(resultPathLst.get(0), resultPathLst.get(1),
						resultPathLst.get(2), resultPathLst.get(3),
						resultPathLst.get(4), resultPathLst.get(5),
						resultPathLst.get(6), resultPathLst.get(7),
						resultPathLst.get(8), "0");
			}
		} catch (Exception e) {
			// A failure here clears uploading and cancels the dialog, so the user can tap finish
			// again.
			Toast.makeText(context,
					this.getResources().getString(R.string.ACTION_FAILED),
					Toast.LENGTH_SHORT).show();
			uploading = false;
			if (null!=loadingDialog) {
				loadingDialog.cancel();
			}
		}
	}

	/**
	 * target picks the next screen, ignoring case: TASK goes to the task screen with the product
	 * and order ids, CONTRACT goes to the contract screen at pos, and anything else, null
	 * included, goes to step setup.
	 */
	private void goToPage() {
		if (AppConst.TASK.equalsIgnoreCase(target)) {
			startActivity(new Intent(context, TaskOldActivity.class).putExtra("pro_id", proId).putExtra("order_id", orderId));
		} else if (AppConst.CONTRACT.equalsIgnoreCase(target)) {
			Bundle extras = new Bundle();
			extras.putString("contract_id", ""+contractId);
			extras.putString("pos", pos);
			Intent it = new Intent(context, ContractActivity.class);
			it.putExtras(extras);
			startActivity(it);
		} else {
			Bundle extras = new Bundle();
			extras.putString("contract_id", ""+contractId);
			Intent it = new Intent(context, ContractStepsSetActivity.class);
			it.putExtras(extras);
			startActivity(it);
		}
		// This screen closes after any of the three branches, so back does not return to the grid.
		finish();
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.finishBtn == v.getId()) {
				List<Integer> selectedItemPositions = adapter.getSelectItems();
				int selectedNum = selectedItemPositions.size();
				// Reset on each tap, so an earlier selection cannot pass the empty check.
				proPhoto = null;
				if (selectedNum > 0) { // has selected.
					for (Integer position : selectedItemPositions) {
						proPhoto = adapter.getItem(position).toString();
					}
				}
				if (Utils.isNullOrEmpty(proPhoto)) {
					Toast.makeText(context,
							getResources()
									.getString(R.string.empty_images_notice),
							Toast.LENGTH_SHORT).show();
					return;
				}
				uploadPhotos();
			}
		};
	};
	
	/**
	 * Uploads the picked contract item photos asynchronously.
	 */
	private class PhotoUploadTask extends
			AsyncTask<String, Void, String> {
		/**
		 * Passed to sendParamsPosts along with the files; nothing in this class reads it
		 * afterwards.
		 */
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			List<File> photos = new ArrayList<File>();
			// The last param is a marker, not a path.
			for (int i = 0; i < params.length - 1; i++) {
				String pathStr = params[i];
				File photo = new File(pathStr);
				// Paths that are not regular files, such as ones removed since the grid was built,
				// are skipped without error.
				if (photo.isFile()) {
					photos.add(photo);
				}
			}

			// Add operation params
			Map<String, String> postParams = new HashMap<String, String>();
			if (!Utils.isNullOrEmpty(contractId)) {
				postParams.put("contract_id", contractId);
			}
			if (!Utils.isNullOrEmpty(tag)) {
				postParams.put("tag", tag);
			}
			// For pos "2" and itemType "photo", the key is "step2_photo".
			String udKey = "step"+pos+"_"+itemType;
			postParams.put("upd_key", udKey);
			
			addLoggedUser(postParams);
			// A TASK target adds order_id and switches to the order photo endpoint; every other
			// target uses the contract item endpoint.
			boolean task = AppConst.TASK.equalsIgnoreCase(target);
			if (task) {
				postParams.put("order_id", orderId);
			}

			MessageHelper httpClient = new MessageHelper(context);
			String result = httpClient.sendParamsPosts(
					LesConst.WEB_SERVICE_ROOT + (task ? "/profile/orders/uploadorderphotos" : "/contract/uploaditemphotos"),
					photos, postParams, resultSet);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the string "0" counts as success. Any other result, null included, shows the
			// posting-failed toast and keeps this screen open for a retry.
			if ("0".equals(result)) {
				Toast.makeText(
						context,
						ContractPhotoUploadDirPhotosActivity.this.getResources()
								.getString(R.string.ACTION_SUCCEED_N_WAIT),
						Toast.LENGTH_SHORT).show();
				uploading = false;
				if (null!=loadingDialog) {
					loadingDialog.cancel();
				}
				goToPage();
			} else {
				Toast.makeText(
						context,
						getResources().getString(
								R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT)
						.show();
				uploading = false;
				if (null!=loadingDialog) {
					loadingDialog.cancel();
				}
			}
		}
	}
}
