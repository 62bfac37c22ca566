package com.xyz.resourcehunter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.profile.recommend.RecommendInteractionsActivity;
import com.xyz.state.UserState;
import com.xyz.stubs.WebServiceStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the stubs/ web service on a free port and points the app at it. */
public abstract class StubTestBase {
	protected WebServiceStub stub;

	/** The stand-in's port: a free one. */
	protected int stubPort() {
		return 0;
	}

	/** Talks a test opened: their poll timers are cancelled after it, so that none posts into a later test. */
	private final List<Activity> talks = new ArrayList<>();

	@Before
	public void startStub() throws Exception {
		// The stub starts first because both roots below are read from it.
		stub = WebServiceStub.start(stubPort());
		LesConst.WEB_SERVICE_ROOT = stub.serviceRoot();
		LesConst.WEBSITE_ROOT = stub.websiteRoot();
		// A fresh UserState each test, so no session leaks from an earlier one.
		AppConst.userState = new UserState();
		// Robolectric builds a new Application for every test, so this callback collects only this
		// test's talk screens.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle saved) {
				if (a instanceof RecommendInteractionsActivity) talks.add(a);
			}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	@After
	public void stopStub() {
		for (Activity talk : talks) {
			// The field is read by name; renaming timer in RecommendInteractionsActivity makes
			// getField fail here.
			Timer poll = ReflectionHelpers.getField(talk, "timer");
			if (poll != null) poll.cancel();
		}
		// Timers are cancelled first so no poll is still running when the stub stops.
		stub.stop();
	}

	/** Runs the main looper until cond holds: the app's requests run on threads and answer through handlers. */
	public static void await(BooleanSupplier cond) {
		// The budget is 10 seconds; running out fails with "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			// idle runs only what is already queued; the 10 ms sleep lets worker threads post
			// their answers before the next round.
			shadowOf(Looper.getMainLooper()).idle();
			// A condition that already holds returns after one idle, without sleeping.
			if (cond.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test rather than being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** Signs in through LoginActivity, as a user does. */
	public static LoginActivity signIn(String name, String pass) {
		// setup runs create, start and resume, so the fields exist before they are filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginName)).setText(name);
		((EditText) login.findViewById(R.id.loginPass)).setText(pass);
		// The click only starts the request; callers await its outcome.
		login.findViewById(R.id.loginBtn).performClick();
		return login;
	}
}
