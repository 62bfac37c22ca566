/*
 * Calls RequestWS.request directly against the stub service and turns each reply into an android
 * Message through MsgWrapper.wrap. The tests check what, the Bundle keys that arrive, the session
 * kept between calls, and the outcome when nothing listens on the port. call builds a new
 * RequestWS for every request, yet a sign-in in one call is seen by the next, so the session
 * outlives each instance.
 */
package com.xyz.resourcehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestWSTest extends StubTestBase {

	/**
	 * The URL is built from the current WEB_SERVICE_ROOT, so a test that changes that root before
	 * calling reaches the new address.
	 */
	private Message call(String path, Map<String, String> params) {
		Message msg = new Message();
		MsgWrapper.wrap(new RequestWS().request(RuntimeEnvironment.getApplication(), params, LesConst.WEB_SERVICE_ROOT + path), msg);
		return msg;
	}

	@Test
	public void replyFieldsReachTheMessage() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mode", AppConst.APP_ID);
		Message msg = call("/app/pullconfig", params);
		assertEquals(LesConst.YES, msg.what);
		Bundle data = msg.getData();
		// The version string is split on LesConst.VALUE_SP and must carry at least four fields.
		assertTrue(new JSONObject(data.getString("app_version_info")).getString("versionUdpInfo").split(LesConst.VALUE_SP).length >= 4);
		assertTrue(new JSONArray(data.getString("catsInfo")).length() > 0);
	}

	@Test
	public void sessionIsKeptAfterLoginAndFailureKeysArrive() throws Exception {
		// Signed out, the profile call still gives a Bundle, with LOGGED_IN set to no.
		assertEquals("no", call("/profile/myprofile", new HashMap<String, String>()).getData().getString(LesConst.LOGGED_IN));
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "alice");
		params.put("pass", "alice123");
		assertEquals(LesConst.YES, call("/app/slientlogin", params).what);
		Message profile = call("/profile/myprofile", new HashMap<String, String>());
		assertEquals(LesConst.YES, profile.what);
		assertTrue(profile.getData().getString("user_info").contains("alice"));
	}

	@Test
	public void unreachableServerGivesConnUnavailable() throws Exception {
		int closedPort;
		// Binding port 0 gets a free port from the system, and closing the socket at once leaves a
		// port with nothing listening, so the connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// This overwrites a shared static, which the base class's @Before sets again for the next
		// test.
		LesConst.WEB_SERVICE_ROOT = "http://127.0.0.1:" + closedPort + "/ws";
		Message msg = call("/app/pullconfig", new HashMap<String, String>());
		// A refused connection maps to CONN_UNAVAILABLE with a non-empty ERROR_MSG instead of an
		// exception.
		assertEquals(LesConst.CONN_UNAVAILABLE, msg.what);
		assertTrue(msg.getData().getString(LesConst.ERROR_MSG).length() > 0);
	}
}
