/*
 * Drives LoginActivity against the stub service that the base class starts before each test, and
 * checks the sign-in state in AppConst.userState, the stored credentials file and the toasts. Each
 * test begins with a fresh UserState from the base's @Before. Later in the first test that static
 * is replaced again, which acts as a restart that has to sign in silently from what was stored.
 */
package com.xyz.resourcehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.state.UserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StubTestBase {

	@Test
	public void signInStoresTheCredentialsThatTheSilentSignInUsesNext() {
		// signIn only taps the button, and the request runs off the main thread, so await drives
		// the looper until the activity finishes after a success.
		LoginActivity login = signIn("bob", "bob123");
		await(() -> login.isFinishing());
		assertTrue(AppConst.userState.isLoggedIn());
		assertEquals(2L, AppConst.userState.getUserId());

		AppConst.userState = new UserState(); // the app starts again
		// Setting up TabMainActivity with an empty UserState starts the silent sign-in, so user id
		// 2 can only come back from the stored credentials.
		Robolectric.buildActivity(TabMainActivity.class).setup();
		await(() -> AppConst.userState.isLoggedIn());
		assertEquals(2L, AppConst.userState.getUserId());
	}

	@Test
	public void aWrongOrEmptyPasswordIsRefusedAndNothingIsStored() {
		LoginActivity login = signIn("bob", "wrong");
		await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(AppConst.userState.isLoggedIn());
		// This file and key are where a successful sign-in keeps the credentials, so a refusal
		// must leave them empty.
		assertTrue(Utils.isNullOrEmpty(Utils.readDataFromLocal(login, "log_ui.resourcehunter.ini", AppConst.USER_INFO)));

		// The empty password is checked with no await, so that refusal happens before any request
		// is sent.
		signIn("bob", "");
		assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTipIsShown() {
		// The tip extra is shown as given in loginTip.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("tip", "会话已失效")).setup().get();
		assertEquals("会话已失效", ((TextView) login.findViewById(R.id.loginTip)).getText().toString());
	}
}
