/*
 * Gives tab tests a TabMainActivity opened at one tab through the tab extra and keeps it in main
 * for later assertions.
 */
package com.xyz.resourcehunter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Opens the app at one tab, past the guide, and hands back that tab's fragment. */
public abstract class TabsTestBase extends StubTestBase {
	protected TabMainActivity main;

	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T openTab(int tab) {
		// The tab index travels as a string extra.
		main = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("tab", "" + tab)).setup().get();
		// Moving the looper clock two seconds ahead runs delayed posts before the fragment is
		// looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Fragment[] f = new Fragment[1];
		// The one-element array lets the lambda hand back the fragment it found. A fragment counts
		// only once it is tagged f plus the index and its view exists.
		await(() -> (f[0] = main.getSupportFragmentManager().findFragmentByTag("f" + tab)) != null && f[0].getView() != null);
		return (T) f[0];
	}
}
