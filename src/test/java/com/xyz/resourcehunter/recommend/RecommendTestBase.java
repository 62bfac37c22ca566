package com.xyz.resourcehunter.recommend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.StubTestBase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the recommendation tests: signing in as a seeded user, the latest dialog, the screen a tap started. */
abstract class RecommendTestBase extends StubTestBase {

	/**
	 * The password is the name plus "123". Waits until the session holds the given user id, so
	 * later steps act as that user.
	 */
	static void signInAs(String name, long uid) {
		signIn(name, name + "123");
		await(() -> AppConst.userState.isLoggedIn() && AppConst.userState.getUserId() == uid);
	}

	/** Taps v as a user can: once laid out it shows at a size, with a word or picture in it. */
	static void tap(View v) {
		// Runs pending main-looper work first, so size and visibility reflect the earlier clicks.
		shadowOf(Looper.getMainLooper()).idle();
		String name = v.getResources().getResourceEntryName(v.getId());
		// Unlike performClick, this fails when the view is hidden, has no size, or holds no text
		// or drawable.
		if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0 || !marked(v)) throw new AssertionError(name + " can't be seen or tapped");
		v.performClick();
	}

	/**
	 * A visible TextView with text, a visible ImageView with a drawable, or a group with any such
	 * child. An empty group is not marked.
	 */
	private static boolean marked(View v) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView) return ((TextView) v).getText().length() > 0;
		if (v instanceof ImageView) return ((ImageView) v).getDrawable() != null;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (marked(((ViewGroup) v).getChildAt(i))) return true;
		return false;
	}

	static View inDialog(int id) {
		// Only the most recent dialog is searched, so ids of an earlier dialog are not found.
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
		// Adapter count minus header and footer rows, and 0 before an adapter is set. For example,
		// one message plus a loading footer gives 2 - 1 = 1.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}
}
