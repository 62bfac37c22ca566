/*
 * Exercises list screens with a signed-in session. My posts pages from 15 to 16 rows and is
 * edited, suspended, put back and deleted across its tabs. Favourites page and notify their
 * ListView. Job recommendations page only for members and are filtered by tag tab and category.
 * Picking a shop either opens its time picker or refuses an invalid shop. The helpers drive paging
 * by calling the screen's scroll listener directly, and read or tap row views built from the
 * adapter.
 */
package com.xyz.resourcehunter.recommend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.JobRecommendsActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.billboard.PickItemTimeActivity;
import com.xyz.resourcehunter.product.CompleteProductActivity;
import com.xyz.resourcehunter.profile.MyProductFavsActivity;
import com.xyz.resourcehunter.profile.billboard.PickShopsActivity;
import com.xyz.resourcehunter.profile.product.MyPostsActivity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My posts, my favourites, job recommendations by tag, picking one of my shops. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest extends RecommendTestBase {

	/** Scrolls the list so that its last position (the footer) shows, and lets it rest. */
	public static void scrollToEnd(AbsListView.OnScrollListener screen, ListView list) {
		int total = list.getAdapter().getCount();
		// First position 0 with visible and total both equal to the adapter count reports the
		// whole list as on screen; for 15 rows this is onScroll(list, 0, 15, 15).
		screen.onScroll(list, 0, total, total);
		// The idle state then mimics a scroll coming to rest after the position was reported.
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static String title(ListView list, int i) {
		// The row is built fresh from the adapter, so its title can be read even when the row is
		// not laid out.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemTitle)).getText().toString();
	}

	static void tapOpt(ListView list, int button) {
		// Opens the options dialog of the first visible row, then taps the given button in it.
		tap(list.getChildAt(0).findViewById(R.id.itemOpt));
		tap(inDialog(button));
	}

	@Test
	public void myPostsPageEditSuspendPutBackAndDelete() {
		signInAs("dave", 4);
		MyPostsActivity posts = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
		ListView list = posts.getListView();
		// The first page holds 15 rows, and scrolling to the end loads a 16th.
		await(() -> rows(list) == 15);
		scrollToEnd(posts, list);
		await(() -> rows(list) == 16);
		// This brings the first post back as child 0, the row tapOpt uses.
		list.setSelection(0); // back to the top

		tapOpt(list, R.id.modBtn);
		assertEquals(CompleteProductActivity.class.getName(), shadowOf(posts).getNextStartedActivity().getComponent().getClassName());
		// The first post leaves the on-shelf list, so one row fewer remains and the top title
		// changes.
		tapOpt(list, R.id.updateBtn); // on shelf: suspend it
		await(() -> rows(list) == 15 && !title(list, 0).equals("兼职岗位 01"));
		tap(posts.findViewById(R.id.suspendingTab));
		await(() -> rows(list) == 1 && title(list, 0).equals("兼职岗位 01"));
		tap(list.getChildAt(0).findViewById(R.id.itemOpt));
		// For a suspended post the same button reads continue_shelf_tx and puts the post back on
		// the shelf.
		assertEquals(posts.getString(R.string.continue_shelf_tx), ((TextView) ((ViewGroup) inDialog(R.id.updateBtn)).getChildAt(1)).getText().toString());
		tap(inDialog(R.id.updateBtn));
		await(() -> rows(list) == 0);
		assertEquals(View.VISIBLE, posts.findViewById(R.id.noResultsFoundBox).getVisibility());

		tap(posts.findViewById(R.id.doingTab));
		await(() -> rows(list) == 15 && title(list, 0).equals("兼职岗位 01"));
		// Paging is checked again after the tab switch, so switching tabs must not leave paging
		// stopped.
		scrollToEnd(posts, list); // paging works again on the new tab
		await(() -> rows(list) == 16);
		list.setSelection(0);
		// Laying out the reloaded rows gives tapOpt a child 0 to tap.
		shadowOf(list).populateItems();
		tapOpt(list, R.id.delBtn);
		inDialog(R.id.delConfirm).performClick();
		// Deleting the first post leaves 15 rows with the second post on top.
		await(() -> rows(list) == 15 && title(list, 0).equals("兼职岗位 02"));
	}

	@Test
	public void myFavouritesPage() {
		signInAs("dave", 4);
		MyProductFavsActivity favs = Robolectric.buildActivity(MyProductFavsActivity.class).setup().get();
		ListView list = favs.getListView();
		await(() -> rows(list) == 15);
		scrollToEnd(favs, list);
		await(() -> rows(list) == 16);
		// Idling the main looper delivers the adapter's change notice, so the ListView's own count
		// includes the new row plus its footers.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16 + list.getFooterViewsCount(), list.getCount()); // the list was told of the new row
	}

	@Test
	public void jobRecommendationsPageForMembersOnlyFromTheRowsHeld() {
		signInAs("dave", 4);
		JobRecommendsActivity free = Robolectric.buildActivity(JobRecommendsActivity.class).setup().get();
		ListView first = free.getListView();
		// A non-member gets the first 10 rows; scrolling then shows the membership tip instead of
		// loading more, and the count stays 10.
		await(() -> rows(first) == 10);
		scrollToEnd(free, first);
		assertEquals(free.getString(R.string.join_member_4_more_results), ((TextView) inDialog(R.id.tipText)).getText().toString());
		assertEquals(10, rows(first));

		// Signing in again after the grant gives the new screen a member session.
		stub.grantMembership("dave", "2030-12-31");
		signInAs("dave", 4);
		JobRecommendsActivity jobs = Robolectric.buildActivity(JobRecommendsActivity.class).setup().get();
		ListView list = jobs.getListView();
		await(() -> rows(list) == 10);
		scrollToEnd(jobs, list);
		await(() -> rows(list) == 17); // 16 of dave's and bob's translator job: none skipped
	}

	/** Taps the view, then waits for the list the reply puts up (a new adapter each time). */
	static void tapAndAwaitList(ListView list, View view) {
		// Each reply installs a new adapter, so a change of adapter identity marks the reply even
		// when the row count stays the same, as with 10 and 10.
		Object before = list.getAdapter();
		view.performClick();
		await(() -> list.getAdapter() != before);
	}

	@Test
	public void jobRecommendationsByTagTabAndCategoryFilter() {
		signInAs("dave", 4);
		// Starting the main tab loads the config that fills the category set the filter dialog
		// offers.
		Robolectric.buildActivity(TabMainActivity.class).setup(); // loads the app's config: its categories
		await(() -> AppConst.userState.getCatsSet() != null);
		JobRecommendsActivity jobs = Robolectric.buildActivity(JobRecommendsActivity.class).setup().get();
		ListView list = jobs.getListView();
		await(() -> rows(list) == 10);
		LinearLayout tabs = jobs.findViewById(R.id.tabsInnerBox);
		tapAndAwaitList(list, tabs.getChildAt(1)); // 兼职, dave's tag
		assertEquals(10, rows(list));
		tapAndAwaitList(list, tabs.getChildAt(0)); // 推荐: the tags dave subscribed
		assertEquals(10, rows(list));

		jobs.findViewById(R.id.filterBox).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		filter.findViewById(R.id.pickCategory).performClick();
		// This picks list position 1 in the category dialog; that category has no jobs, so the
		// filtered list is empty.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // 设计: no jobs
		tapAndAwaitList(list, filter.findViewById(R.id.confirmFilter));
		assertEquals(0, rows(list));

		jobs.findViewById(R.id.filterBox).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		again.findViewById(R.id.pickCategory).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		// Picking and then unpicking the category leaves no filter, so confirming restores the 10
		// rows.
		again.findViewById(R.id.unpickCategory).performClick(); // the category is dropped again
		tapAndAwaitList(list, again.findViewById(R.id.confirmFilter));
		assertEquals(10, rows(list));
	}

	@Test
	public void pickingAShopOpensItsTimesOnlyWhenTheShopIsValid() {
		signInAs("bob", 2);
		PickShopsActivity shops = Robolectric.buildActivity(PickShopsActivity.class).setup().get();
		ListView list = shops.getListView();
		await(() -> rows(list) == 2);
		// Row 1 is the invalid shop: tapping it only shows a toast and starts no screen.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("数据无效", ShadowToast.getTextOfLatestToast());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = shadowOf(shops).getNextStartedActivity();
		assertEquals(PickItemTimeActivity.class.getName(), next.getComponent().getClassName());
		// The valid shop's id, the type "shop" and its title are passed on to the time picker.
		assertEquals("7", next.getStringExtra("item_id"));
		assertEquals("shop", next.getStringExtra("item_type"));
		assertEquals("bob 的设计小店", next.getStringExtra("item_title"));

		signInAs("carol", 3); // no shops
		PickShopsActivity none = Robolectric.buildActivity(PickShopsActivity.class).setup().get();
		// With no shops the empty box shows, while the load-failed box stays hidden, which
		// separates an empty reply from a failed one.
		await(() -> none.findViewById(R.id.noResultsFoundBox).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.loadFailedBox).getVisibility());
	}
}
