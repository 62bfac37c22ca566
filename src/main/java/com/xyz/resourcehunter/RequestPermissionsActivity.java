package com.xyz.resourcehunter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.xyz.resourcehunter.base.ActivityBase;

/**
 * Shows the caller's explanation text and, on confirm, asks for the permissions named in the
 * "requestPermissions" extra. If every permission is granted, it opens TabMainActivity; otherwise,
 * it shows a refusal toast.
 */
public class RequestPermissionsActivity extends ActivityBase {
	/**
	 * Request code tying requestPermissions to the matching branch in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

	private final Context context = this;
	//
	private ImageView backBtnView;
	private TextView requestTitleView;

	/**
	 * Defaults, which onCreate replaces with the intent's "requestPermissions" and "requestTitle"
	 * extras.
	 */
	String[] requestPermissions = new String[]{};
	String requestTitle = "";

	private TextView confirmBtnView;

	//
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.confirmBtn == v.getId()) {
				ActivityCompat.requestPermissions(RequestPermissionsActivity.this, requestPermissions, MY_PERMISSIONS_REQUEST_CALL_PHONE2);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_request_permissions);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		requestTitleView = (TextView) findViewById(R.id.requestTitle);
		confirmBtnView = (TextView) findViewById(R.id.confirmBtn);
		confirmBtnView.setOnClickListener(activityListener);

		Intent intent = this.getIntent();
		if (intent != null) {
			this.requestPermissions = intent.getStringArrayExtra("requestPermissions");
			this.requestTitle = intent.getStringExtra("requestTitle");
		}

		//
		requestTitleView.setText(this.requestTitle);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Other request codes fall through to the base class only.
			case MY_PERMISSIONS_REQUEST_CALL_PHONE2:
				//权限通过了
				if (allGranted(grantResults)) {
					Intent intent  = new Intent(context, TabMainActivity.class);
					startActivity(intent);
				} else {
					//权限拒绝了
					Toast.makeText(RequestPermissionsActivity.this, "你已拒绝操作", Toast.LENGTH_SHORT).show();
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * An empty result array counts as not granted, since the platform returns no results when a
	 * request is cancelled. Otherwise, a single denied entry makes the whole set fail.
	 */
	private static boolean allGranted(int[] grantResults) {
		if (grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
