package com.xyz.resourcehunter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.state.UserState;
import com.xyz.stubs.WebServiceStub;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts the stubs/ web service on a free port and points the app at it. */
public abstract class StubTestBase {
	protected WebServiceStub stub;

	/** The stand-in's port: a free one. */
	protected int stubPort() {
		return 0;
	}

	@Before
	public void startStub() throws Exception {
		stub = WebServiceStub.start(stubPort());
		LesConst.WEB_SERVICE_ROOT = stub.serviceRoot();
		LesConst.WEBSITE_ROOT = stub.websiteRoot();
		AppConst.userState = new UserState();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Runs the main looper until cond holds: the app's requests run on threads and answer through handlers. */
	public static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Signs in through LoginActivity, as a user does. */
	public static LoginActivity signIn(String name, String pass) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginName)).setText(name);
		((EditText) login.findViewById(R.id.loginPass)).setText(pass);
		login.findViewById(R.id.loginBtn).performClick();
		return login;
	}
}
