/*
 * Signs the user in. login checks that both fields are filled, then posts the name, the password
 * and a time seed from a background thread, and hands the wrapped reply to loginHandler. On
 * success the handler stores the credentials and uid in two local files, fills AppConst.userState
 * from the reply's user object, and closes the screen. On failure it toasts the server's error or
 * a connection message.
 */
package com.xyz.resourcehunter;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs in with a name and a password, and keeps them where TabMainActivity's silent login
 * reads them.
 */
public class LoginActivity extends ActivityBase {
	private EditText loginNameView;
	private EditText loginPassView;
	/**
	 * Created in onCreate on the main thread, so its handleMessage runs there and may touch views
	 * and finish the screen.
	 */
	private MessageHandler loginHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// An optional message from the opener; when it is absent or empty, the layout's own text
		// stays.
		String tip = getIntent().getStringExtra("tip");
		TextView loginTipView = (TextView) findViewById(R.id.loginTip);
		if (!Utils.isNullOrEmpty(tip)) {
			loginTipView.setText(tip);
		}
		loginNameView = (EditText) findViewById(R.id.loginName);
		loginPassView = (EditText) findViewById(R.id.loginPass);
		// activityListener is a field set at construction, so it is ready here even though it is
		// declared below.
		findViewById(R.id.backBtn).setOnClickListener(activityListener);
		findViewById(R.id.loginBtn).setOnClickListener(activityListener);

		loginHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				if (msg.what == LesConst.YES) {
					try {
						JSONObject userObj = new JSONObject(data.getString("user"));
						// A uid that is not a number becomes 0, so "abc" gives 0L; a missing uid
						// key throws and lands in the catch.
						long uid = Utils.toLongValue(userObj.getString("uid"), 0L);
						// The trimmed name and the untrimmed password are each UTF-8 encoded and
						// joined by OBJECT_SP into one stored entry.
						Utils.saveDataToLocal(LoginActivity.this, "log_ui.resourcehunter.ini", AppConst.USER_INFO,
								Utils.encodeUTF8(loginNameView.getText().toString().trim()) + LesConst.OBJECT_SP
										+ Utils.encodeUTF8(loginPassView.getText().toString()));
						Utils.saveDataToLocal(LoginActivity.this, "log_uid.resourcehunter.ini", AppConst.USER_ID, "" + uid);
						// uname is read with getString, so a reply without it throws after both
						// files are written; the other fields use optString and fall back to empty
						// text.
						AppConst.userState.setLoggedIn(true, uid, userObj.getString("uname"), userObj.optString("uphoto"),
								Utils.toIntValue(userObj.optString("hasuphoto")), userObj.optString("uphone"));
						String tags = userObj.optString("tags");
						if (!Utils.isNullOrEmpty(tags)) {
							// Tags are set only when present; text that is not a JSON array throws
							// into the catch.
							AppConst.userState.setTagsSet(new JSONArray(tags));
						}
						AppConst.userState.setIsMember(Utils.toIntValue(userObj.optString("is_member")));
						AppConst.userState.setBlockers(userObj.optString("blockers"));
						AppConst.userState.setBlackList(userObj.optString("black_list"));
						AppConst.userState.setMyTransactionQuality(Utils.toIntValue(userObj.optString("my_transaction_quality")));
						// Because this comes after every field is set, the screen stays open with
						// a toast whenever any step above throws.
						finish();
					} catch (Exception e) {
						Toast.makeText(LoginActivity.this, getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} else {
					// An empty or missing server message falls back to the generic connection
					// text.
					String error = data.getString(LesConst.ERROR_MSG);
					Toast.makeText(LoginActivity.this, Utils.isNullOrEmpty(error) ? getString(R.string.CONN_NOT_AVAILABLE) : error,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private final View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.loginBtn == v.getId()) {
				login();
			}
		}
	};

	/** An empty name or password is refused here; the server checks the rest. */
	private void login() {
		final String name = loginNameView.getText().toString().trim();
		final String pass = loginPassView.getText().toString();
		if (Utils.isNullOrEmpty(name) || Utils.isNullOrEmpty(pass)) {
			Toast.makeText(this, getString(R.string.login_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("name", name);
				param.put("pass", pass);
				param.put("rseed", Utils.getCurrentTime());
				Message msg = new Message();
				// The network call runs off the main thread; MsgWrapper fills the message from the
				// reply text before it goes to the handler.
				MsgWrapper.wrap(new RequestWS().request(LoginActivity.this, param, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin"), msg);
				loginHandler.sendMessage(msg);
			}
		}.start();
	}
}
