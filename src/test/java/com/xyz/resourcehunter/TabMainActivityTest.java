/*
 * Drives TabMainActivity under Robolectric through its start-up guide, its four tabs and a rebuild
 * of the screen, the app-version check with its decline and accept paths, and the unread-message
 * mark on the fourth tab. The guide is checked right after setup, and again once the main looper
 * has run 2 s of delayed work. The version tests set the stub's app version to 9.9 and wait for
 * versionUdpDialogView. Accepting the update starts UpdateService, which the test then runs itself
 * until it opens the installer. The tests read the shared AppConst.userState to see what start-up
 * stored.
 */
package com.xyz.resourcehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.state.UserState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabMainActivityTest extends StubTestBase {

	@Test
	public void guideThenFourTabsStartingAtTheTabExtra() {
		// The tab extra is the text "2"; after setup the pager must already stand on page 2.
		Intent intent = new Intent().putExtra("tab", "2");
		TabMainActivity act = Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.guide0Box).getVisibility());
		// Advancing the main looper's clock by 2 s runs the work delayed until then, after which
		// the guide box must be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(View.GONE, act.findViewById(R.id.guide0Box).getVisibility());
		TabLayout tabs = (TabLayout) act.findViewById(R.id.myTab);
		ViewPager2 pager = (ViewPager2) act.findViewById(R.id.mViewPager);
		assertEquals(4, tabs.getTabCount());
		assertEquals(2, pager.getCurrentItem());
		// Selecting tab 3 must move the pager to page 3, so the tab bar drives the pager.
		tabs.getTabAt(3).select();
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void theTabsAreBackWhenTheScreenIsBuiltAgain() {
		ActivityController<TabMainActivity> shown = Robolectric.buildActivity(TabMainActivity.class).setup();
		// Rebuilt once the home list has loaded, so that no reply is on its way to the old screen.
		for (androidx.fragment.app.Fragment f : shown.get().getSupportFragmentManager().getFragments())
			if (f instanceof com.xyz.fragments.HomeFragment) await(() -> f.getView().findViewById(R.id.dataLoadingBox).getVisibility() == View.GONE);
		// recreate tears the activity down and builds a new one; the new instance is read through
		// shown.get().
		shown.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		TabLayout tabs = (TabLayout) shown.get().findViewById(R.id.myTab);
		assertEquals(4, tabs.getTabCount());
		tabs.getTabAt(1).select();
		assertEquals(1, ((ViewPager2) shown.get().findViewById(R.id.mViewPager)).getCurrentItem());
	}

	@Test
	public void configIsKeptAndDecliningANewVersionPutsOffTheNextCheck() {
		// The stub reports 9.9, so the version the app gets back differs from its own and the
		// update dialog is offered.
		stub.setAppVersion("9.9");
		TabMainActivity act = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		await(() -> act.versionUdpDialogView != null && act.versionUdpDialogView.isShowing());
		UserState state = AppConst.userState;
		// By the time the dialog shows, categories, currencies and units are all in userState.
		assertTrue(state.getCatsSet().length() > 0);
		assertTrue(state.getCurrencyInfo().length() > 0);
		assertTrue(state.getUnitInfo().length() > 0);

		act.versionUdpDialogView.findViewById(R.id.actCancel).performClick();
		assertFalse(act.versionUdpDialogView.isShowing());
		long next = Long.parseLong(Utils.readDataFromLocal(act, "appv.resourcehunter.ini", AppConst.LATEST_VERSION_CHECK));
		// 2 * 86_400_000 ms is two days, so declining must put the next check more than two days
		// ahead.
		assertTrue(next > System.currentTimeMillis() + 2 * 86_400_000L);
		// Declining starts no service.
		assertTrue(shadowOf(act).getNextStartedService() == null);
	}

	@Test
	public void acceptingTheUpdateDownloadsTheApkAndOpensTheInstaller() {
		stub.setAppVersion("9.9");
		TabMainActivity act = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		await(() -> act.versionUdpDialogView != null && act.versionUdpDialogView.isShowing());
		act.versionUdpDialogView.findViewById(R.id.actConfirm).performClick();
		Intent service = shadowOf(act).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// The download URL is the website root followed by "apps/ResourceHunter.apk".
		assertEquals(stub.websiteRoot() + "apps/ResourceHunter.apk", service.getStringExtra("apk_url"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its storage in one place
		// The public directories then resolve under the same root as getExternalStorageDirectory.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Runs the service on the intent the activity started, with flags 0 and start id 1.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		Application app = RuntimeEnvironment.getApplication();
		// A one-slot array lets the lambda store the intent, since a lambda can only capture
		// effectively final locals.
		Intent[] install = new Intent[1];
		// The installer is started from the application, so the application's shadow is polled,
		// not the activity's.
		await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
	}

	@Test
	public void theSameVersionOffersNoUpdate() {
		TabMainActivity act = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		// Loaded categories show that start-up has finished, so by then any update dialog would
		// exist.
		await(() -> AppConst.userState.getCatsSet() != null && AppConst.userState.getCatsSet().length() > 0);
		assertTrue(act.versionUdpDialogView == null);
	}

	@Test
	public void unreadMessagesPutARedDotOnMe() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		TabMainActivity act = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		TabLayout tabs = (TabLayout) act.findViewById(R.id.myTab);
		// Waits until the fourth tab's text gains the big_dot string.
		await(() -> tabs.getTabAt(3).getText().toString().contains(act.getString(R.string.big_dot)));
		assertTrue(AppConst.userState.getStatsObj().optInt("msg_count") > 0);
	}
}
