/*
 * Checks TaskHomeActivity's task feed. The tests cover paging at the list footer, the sell and
 * category tabs, the filter dialog, opening a task row, the post and search buttons, and the
 * failure box when the stub is stopped. Tasks are published through stub.misc beside the seeded
 * task 网站首页改版. Rows are read from the ProductListRowAdapter wrapped in the ListView's
 * HeaderViewListAdapter. Since each reply installs a new adapter, tapAndAwaitList detects a reload
 * by adapter identity.
 */
package com.xyz.resourcehunter.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.TaskHomeActivity;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.resourcehunter.product.SearchHintActivity;
import com.xyz.resourcehunter.profile.contract.ContractActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskHomeActivityTest extends StubTestBase {

	/**
	 * Returns null until the first reply sets an adapter. The cast expects the adapter to be
	 * wrapped for the header.
	 */
	private static ProductListRowAdapter rows(TaskHomeActivity act) {
		ListView list = act.getListView();
		return list.getAdapter() == null ? null : (ProductListRowAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Titles follow the adapter's JSON row order, so list comparisons also check ordering. A row
	 * without a title gives an empty string through optString.
	 */
	private static List<String> titles(TaskHomeActivity act) {
		List<String> titles = new ArrayList<>();
		JSONArray arr = rows(act).getItemArr();
		for (int i = 0; i < arr.length(); i++) titles.add(arr.optJSONObject(i).optString("title"));
		return titles;
	}

	/** Taps the view, then waits for the list the reply puts up (a new adapter each time). */
	private static void tapAndAwaitList(TaskHomeActivity act, View view) {
		// The adapter is captured before the tap. Comparing references treats any freshly
		// installed adapter as the new list, even when its rows are unchanged.
		ProductListRowAdapter before = rows(act);
		view.performClick();
		await(() -> rows(act) != before);
	}

	@Test
	public void taskFeedPagesAndFiltersBySellTabAndCategory() {
		// 11 tasks besides the seeded one ("网站首页改版", looked for, category 2): odd ones looked for, even ones
		// offered; 1-6 in category 1, 7-11 in category 2.
		for (int i = 1; i <= 11; i++) stub.misc.publishTask(2, "任务" + i, i % 2 == 0 ? "provide" : "find", i <= 6 ? "1" : "2");
		TaskHomeActivity act = Robolectric.buildActivity(TaskHomeActivity.class).setup().get();
		await(() -> rows(act) != null);
		// 1.5 seconds of main looper time run before the page visibility checks, so delayed work
		// due in that span has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, act.findViewById(R.id.mainPage).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.guide0Box).getVisibility());
		assertEquals(10, rows(act).getCount());

		ListView list = act.getListView();
		// onScroll gets first visible 2, 10 visible and 12 total, and 2 + 10 reaches the total, so
		// the footer is on screen. The idle state that follows is then expected to load the next
		// page.
		act.onScroll(list, 2, 10, 12); // the list came to rest at its footer (10 rows after the header)
		act.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await(() -> rows(act).getCount() > 10);
		List<String> all = titles(act);
		// After the second page all 12 are present: the 11 published and the seeded one.
		assertEquals(12, all.size());
		for (int i = 1; i <= 11; i++) assertTrue(all.contains("任务" + i));
		assertTrue(all.contains("网站首页改版"));

		tapAndAwaitList(act, act.findViewById(R.id.tabSell));
		// The sell tab keeps only the even, offered tasks, in reverse publishing order.
		assertEquals(List.of("任务10", "任务8", "任务6", "任务4", "任务2"), titles(act));

		LinearLayout catTabs = (LinearLayout) act.findViewById(R.id.fixedTabsInnerBox);
		// More than one category tab is awaited before the tabs are searched.
		await(() -> catTabs.getChildCount() > 1);
		TextView design = null;
		// The 设计 tab is found by its text, and children without tabInnerItem are skipped. If no
		// tab matches, design stays null and the tap below fails.
		for (int i = 0; i < catTabs.getChildCount(); i++) {
			TextView tab = (TextView) catTabs.getChildAt(i).findViewById(R.id.tabInnerItem);
			if (tab != null && "设计".contentEquals(tab.getText())) design = tab;
		}
		tapAndAwaitList(act, design);
		// 设计 under the sell tab leaves the offered tasks of category 2. Of 7 to 11, only 任务8 and
		// 任务10 are even.
		assertEquals(List.of("任务10", "任务8"), titles(act));
		tapAndAwaitList(act, design); // the same category again clears the filter
		// Tapping 设计 again clears the filter, and the sell tab's five offered tasks return.
		assertEquals(5, titles(act).size());
	}

	@Test
	public void theFilterNarrowsTheTasksToTheCategoryPicked() {
		// One task in category 1 sits beside the seeded category 2 task, so a category filter has
		// something to leave out.
		stub.misc.publishTask(2, "任务1", "find", "1");
		TaskHomeActivity act = Robolectric.buildActivity(TaskHomeActivity.class).setup().get();
		await(() -> rows(act) != null && ((LinearLayout) act.findViewById(R.id.fixedTabsInnerBox)).getChildCount() > 1);
		act.findViewById(R.id.filterBox).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		filter.findViewById(R.id.pickCategory).performClick();
		ListView cats = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < cats.getCount(); i++) {
			// 设计 is picked by its text, and performItemClick receives i as both the position and
			// the id.
			if ("设计".equals(cats.getItemAtPosition(i).toString())) cats.performItemClick(null, i, i);
		}
		tapAndAwaitList(act, filter.findViewById(R.id.confirmFilter));
		// Only the seeded task lies in category 2, so the filter leaves just that one.
		assertEquals(List.of("网站首页改版"), titles(act));

		act.findViewById(R.id.filterBox).performClick(); // cleared, the category no longer narrows them
		ShadowDialog.getLatestDialog().findViewById(R.id.unpickCategory).performClick();
		tapAndAwaitList(act, ShadowDialog.getLatestDialog().findViewById(R.id.confirmFilter));
		assertEquals(2, titles(act).size());
	}

	@Test
	public void aTaskRowOpensTheContractPageShowingThatTask() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		TaskHomeActivity act = Robolectric.buildActivity(TaskHomeActivity.class).setup().get();
		await(() -> rows(act) != null);
		ListView list = act.getListView();
		// populateItems lays the ListView's rows out as child views, so they can be searched by
		// title.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.itemTitle);
			// Within the row titled 网站首页改版, the click goes to its itemInfoWrapper view.
			if (title != null && "网站首页改版".contentEquals(title.getText())) list.getChildAt(i).findViewById(R.id.itemInfoWrapper).performClick();
		}
		Intent opened = shadowOf(act).getNextStartedActivity();
		assertEquals(ContractActivity.class.getName(), opened.getComponent().getClassName());
		// The started intent is handed to a real ContractActivity, whose own load must show the
		// same title.
		ContractActivity task = Robolectric.buildActivity(ContractActivity.class, opened).setup().get();
		TextView title = task.findViewById(R.id.itemTitle);
		await(() -> "网站首页改版".contentEquals(title.getText()));
	}

	@Test
	public void postingAsksToSignInThenOpensTheFormSearchOpensTheHints() {
		TaskHomeActivity act = Robolectric.buildActivity(TaskHomeActivity.class).setup().get();
		await(() -> rows(act) != null);
		// The same activity instance is used before and after signing in, so iPost decides by the
		// session at tap time.
		act.findViewById(R.id.iPost).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		act.findViewById(R.id.iPost).performClick();
		assertEquals(AddProductActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AppConst.DIGITAL, AppConst.proEditState.getProductType());

		act.findViewById(R.id.iSearch).performClick();
		Intent search = shadowOf(act).getNextStartedActivity();
		assertEquals(SearchHintActivity.class.getName(), search.getComponent().getClassName());
		// The hint screen receives search_type set to AppConst.TASK.
		assertEquals(AppConst.TASK, search.getStringExtra("search_type"));
	}

	@Test
	public void withTheServiceDownTheFailureIsShownAndRefreshReopensTheTabs() {
		// The stub is stopped before the screen is built, so the first load fails with
		// CONN_NOT_AVAILABLE.
		stub.stop();
		TaskHomeActivity act = Robolectric.buildActivity(TaskHomeActivity.class).setup().get();
		await(() -> act.findViewById(R.id.loadFailedBox).getVisibility() == View.VISIBLE);
		assertEquals(act.getString(R.string.CONN_NOT_AVAILABLE), ((TextView) act.findViewById(R.id.loadFailedText)).getText().toString());
		// Here refreshBtn starts TabMainActivity on tab1 instead of reloading in place.
		act.findViewById(R.id.refreshBtn).performClick();
		Intent tabs = shadowOf(act).getNextStartedActivity();
		assertEquals(TabMainActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals("tab1", tabs.getStringExtra("tab"));
	}
}
