package com.xyz.resourcehunter.recommend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.StubTestBase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the issue 7 tests: signing in as a seeded user, the latest dialog, the screen a tap started. */
abstract class RecommendTestBase extends StubTestBase {

	static void signInAs(String name, long uid) {
		signIn(name, name + "123");
		await(() -> AppConst.userState.isLoggedIn() && AppConst.userState.getUserId() == uid);
	}

	static View inDialog(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d.findViewById(id);
	}

	/** Builds the screen that from last started, with the intent it was started with. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (!type.getName().equals(next.getComponent().getClassName())) throw new AssertionError(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Data rows of a list with a footer. */
	static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}
}
