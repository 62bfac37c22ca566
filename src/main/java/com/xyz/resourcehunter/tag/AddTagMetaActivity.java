/*
 * Lets a user enter a text, checks it on the device, posts it as "title" to the additem web
 * service on a background thread, and reacts to the reply on the main thread. save validates the
 * text and starts the thread. pushData runs the blocking request and fills a Message through
 * MsgWrapper. postHandler, built in onCreate, reads msg.what and the bundle. Clicks are only
 * delivered after onCreate returns, so postHandler exists before save can run.
 */
package com.xyz.resourcehunter.tag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.profile.tag.MyItemsActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class AddTagMetaActivity extends ActivityBase {

	private final Context context = this;
	private RelativeLayout backBtnBoxView;
	private TextView saveBtnView;
	private EditText descInpView;

	private Handler postHandler;

	/**
	 * Dispatches by view id; the refresh branch starts a new copy of this screen without the
	 * item_id extra.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.saveBtn == v.getId()) {
				save();
			} else if (R.id.refreshBtn == v.getId()) {
				Intent intent = new Intent(context, AddTagMetaActivity.class);
				startActivity(intent);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_value_stuff);

		Intent intent = this.getIntent();
		if (intent != null) {
			// A missing "item_id" extra leaves itemId null.
			itemId = intent.getStringExtra("item_id");
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		/* ------ adsense ----------- */

		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		descInpView = (EditText) findViewById(R.id.descInp);

		// Runs on the main thread, so it may show toasts and start activities. On success it opens
		// MyItemsActivity and finishes this screen. Otherwise a login marker in the bundle takes
		// precedence over a server 500 text, which takes precedence over the generic connection
		// message.
		postHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();
					if (msg.what == LesConst.YES) {
						Toast.makeText(context,
								getResources().getString(R.string.DATA_SAVED),
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(context,
								MyItemsActivity.class);
						startActivity(intent);
						finish();
					} else {
						String loginRedirect = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginRedirect)) {
							popupLoginWindow(null);
						} else {
							String txt500 = bundle
									.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(txt500)) {
								Toast.makeText(context, txt500,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										context,
										getResources().getString(
												R.string.CONN_NOT_AVAILABLE),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					// Any exception while reading the reply ends in the posting-failed toast
					// instead of the outcome-specific one.
					Toast.makeText(context,
							getResources().getString(R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private void save() {
		// Trimming first means input of only spaces counts as empty and is rejected.
		String desc = descInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(desc)) {
			Toast.makeText(context, getResources().getString(R.string.pls_value_stuff_title_hint),
					Toast.LENGTH_SHORT).show();
			return;
		}
		int length = desc.length();
		// The limit applies to the trimmed text: 2000 characters pass, while 2001 are rejected
		// with the message whose "#" is replaced by 2000.
		if (length > 2000) {
			Toast.makeText(
					context,
					getResources().getString(R.string.max_characters_allowed)
							.replace("#", "2000"), Toast.LENGTH_SHORT).show();
			this.descInpView.requestFocus();
			return;
		}

		// Built on the main thread and final so the worker thread can read it.
		final Map params = new HashMap();
		params.put("title", desc);

		new Thread() {
			@Override
			public void run() {
				// Looper.prepare() is required before Looper.loop(); the looper is quit after the
				// message is sent, so loop() returns and this thread ends.
				Looper.prepare();
				Message m = new Message();
				// pushData blocks on the network call; running it here keeps the main thread free.
				pushData(m, params);
				postHandler.sendMessage(m);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	private void pushData(Message m, Map<String, String> params) {
		// If the request or the wrapping throws, the exception is only printed and the caller
		// still sends m, possibly without reply data.
		try {
			RequestWS rws = new RequestWS();
			String jsonStr = rws.request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/valuestuff/additem");
			MsgWrapper.wrap(jsonStr, m);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
