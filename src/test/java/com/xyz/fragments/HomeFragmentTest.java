/*
 * UI tests for the home feed. First launch asks for privacy consent and stores it, and the feed
 * pages in more items when its footer is scrolled to. A category tab narrows the feed and rows
 * open their product. A like needs sign-in and then survives reopening the tab.
 */
package com.xyz.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabsTestBase;
import com.xyz.resourcehunter.product.ProductActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends TabsTestBase {

	private ListView feed(HomeFragment home) {
		ListView list = (ListView) home.getView().findViewById(R.id.listView);
		// A count above one means rows have come in beyond a lone header or footer item.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		shadowOf(list).populateItems();
		return list;
	}

	/** The row's view for the product titled title, or null. */
	private View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.itemTitle);
			// Only laid-out children are searched, so callers populate the list first; a title
			// that is not on screen gives null.
			if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void privacyConsentThenTheFeedPagesFiltersByCategoryAndOpensARow() {
		HomeFragment home = openTab(0);
		Dialog consent = ShadowDialog.getLatestDialog();
		consent.findViewById(R.id.confirmBtn).performClick();
		// Confirming stores 1 under USER_PRIVACY_INFO in the privacy file.
		assertEquals("1", Utils.readDataFromLocal(main, "privacy.resourcehunter.ini", AppConst.USER_PRIVACY_INFO));

		ListView list = feed(home);
		int firstPage = rows(list);
		assertEquals(10, firstPage);
		// With first visible item 1 and 10 visible out of 11, the last item, the footer, is on
		// screen; the idle state that follows is expected to load the next page, which here adds
		// one row.
		home.onScroll(list, 1, firstPage, firstPage + 1); // the footer comes into view
		home.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await(() -> rows(list) == 11);

		LinearLayout tabs = (LinearLayout) home.getView().findViewById(R.id.fixedTabsInnerBox);
		await(() -> tabs.getChildCount() > 1);
		View resources = null;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView t = (TextView) tabs.getChildAt(i).findViewById(R.id.tabInnerItem);
			if (t != null && "资源".equals(t.getText().toString())) resources = t;
		}
		resources.performClick();
		await(() -> rows(list) == 9); // the eight templates and the logo pack

		shadowOf(list).populateItems();
		View logo = row(list, "Logo 设计模板合集");
		int pos = list.getPositionForView(logo);
		list.performItemClick(logo, pos, list.getItemIdAtPosition(pos));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("101", opened.getStringExtra("pro_id"));
	}

	@Test
	public void likingAsksASignedOutUserToSignInAndIsKeptForASignedInOne() {
		// Consent is stored up front so no dialog covers the feed.
		Utils.saveDataToLocal(RuntimeEnvironment.getApplication(), "privacy.resourcehunter.ini", AppConst.USER_PRIVACY_INFO, "1");
		ListView list = feed(openTab(0));
		row(list, "中英翻译术语表").findViewById(R.id.likeBox).performClick();
		// Signed out, liking opens the sign-in screen instead.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		signIn("carol", "carol123");
		await(() -> AppConst.userState.isLoggedIn());
		list = feed(openTab(0));
		View likeBox = row(list, "中英翻译术语表").findViewById(R.id.likeBox);
		likeBox.performClick();
		assertEquals("1", ((TextView) likeBox.findViewById(R.id.likesCount)).getText().toString());
		View liked = row(list, "中英翻译术语表"); // a redraw of the row keeps the like
		// Building the row again from the adapter with no view to reuse shows the like is held in
		// the row data, not only in the clicked view.
		View redrawn = list.getAdapter().getView(list.getPositionForView(liked), null, list).findViewById(R.id.likeBox);
		assertEquals("on102", redrawn.getTag());
		assertEquals("1", ((TextView) redrawn.findViewById(R.id.likesCount)).getText().toString());

		ListView[] again = new ListView[1];
		// Reopening the tab until the reloaded feed shows the like checks that it was kept beyond
		// this screen.
		await(() -> {
			again[0] = feed(openTab(0));
			return "on102".equals(row(again[0], "中英翻译术语表").findViewById(R.id.likeBox).getTag());
		});
	}

	/** The product rows of a list, without its header and footer. */
	static int rows(ListView l) {
		// Header and footer views are counted by the list's adapter, so they are subtracted.
		return l.getAdapter().getCount() - l.getFooterViewsCount() - l.getHeaderViewsCount();
	}
}
