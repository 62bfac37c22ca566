package com.xyz.resourcehunter;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.stubs.WebServiceStub;

import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the stubs/ web service on 127.0.0.1 (port 8080, or rh.port), launches TabMainActivity
 * under Robolectric, and for each of its four tabs prints the visible text and writes target/screen-N.png. The
 * system properties rh.user and rh.pass (or the arguments "name password") sign a seeded user in through
 * LoginActivity first. Run it with the README's command.
 */
public class LaunchMain {
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp")
	public static class Launch {
		@Test
		public void launch() throws Exception {
			// The app's default roots (port 8080, as its strings' links name them) unless rh.port says otherwise.
			WebServiceStub stub = WebServiceStub.start(Integer.getInteger("rh.port", URI.create(LesConst.WEBSITE_ROOT).getPort()));
			// Point the app at the stub before anything sends a request.
			LesConst.WEB_SERVICE_ROOT = stub.serviceRoot();
			LesConst.WEBSITE_ROOT = stub.websiteRoot();
			// Accepted in advance so the privacy dialog does not cover the tabs in the pictures.
			Utils.saveDataToLocal(RuntimeEnvironment.getApplication(), "privacy.resourcehunter.ini", AppConst.USER_PRIVACY_INFO, "1");
			try {
				String user = System.getProperty("rh.user"); // set by main(): the sandbox has its own statics
				if (user != null) {
					// A missing rh.pass signs in with an empty password.
					StubTestBase.signIn(user, System.getProperty("rh.pass", ""));
					// With no root, settle waits until the login state stops changing.
					settle(null);
					System.out.println(AppConst.userState.isLoggedIn() ? "Signed in as " + user : "Sign-in refused for " + user);
				}
				TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
				// Two seconds of looper time for the first screen's requests to start.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
				TabLayout tabs = (TabLayout) main.findViewById(R.id.myTab);
				for (int i = 0; i < tabs.getTabCount(); i++) {
					tabs.getTabAt(i).select();
					View root = main.getWindow().getDecorView();
					String text = settle(root);
					System.out.println("==== tab " + i + ": " + tabs.getTabAt(i).getText());
					System.out.println(text);
					// At least 1x1, since createBitmap refuses a zero width or height.
					Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
					root.draw(new Canvas(b));
					// Relative to the working directory; the target folder must already exist.
					try (FileOutputStream out = new FileOutputStream("target/screen-" + i + ".png")) {
						b.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					System.out.println("(picture: target/screen-" + i + ".png)");
				}
			} finally {
				// Stopped in finally so the port is freed even when a step fails.
				stub.stop();
			}
		}

		/** Lets the screen's requests finish: runs the main looper until its text stays the same for a while. */
		static String settle(View root) throws InterruptedException {
			String last = null;
			int still = 0;
			// At most 200 rounds; it stops after 15 equal reads in a row.
			for (int n = 0; n < 200 && still < 15; n++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				// idleFor only advances the looper's clock; the real sleep gives the stub's and
				// the app's threads time to answer.
				Thread.sleep(20);
				// With no root, the login state stands in for the screen text.
				String now = root == null ? "" + AppConst.userState.isLoggedIn() : visibleText(root);
				still = now.equals(last) ? still + 1 : 0;
				last = now;
			}
			return last;
		}

		static String visibleText(View root) {
			List<String> lines = new ArrayList<String>();
			collect(root, lines);
			return String.join("\n", lines);
		}

		private static void collect(View v, List<String> lines) {
			// Skips hidden views and whole subtrees that are off screen, such as tabs not
			// selected.
			if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
			if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
				lines.add(((TextView) v).getText().toString().trim().replace('\n', ' '));
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), lines);
		}
	}

	public static void main(String[] args) {
		if (args.length >= 2) {
			System.setProperty("rh.user", args[0]);
			System.setProperty("rh.pass", args[1]);
		}
		// Run through JUnitCore so that the Robolectric runner sets up the sandbox.
		Result r = JUnitCore.runClasses(Launch.class);
		for (Failure f : r.getFailures()) System.out.println(f.getTrace());
		// Exit code 1 when any failure was printed above.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
