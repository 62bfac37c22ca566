/*
 * Robolectric tests work the order lists from both sides: as a poster opening the orders of one
 * post from My Posts, and as an applicant on the outbound list. Orders are made up front by
 * posting straight to /app/checkout through RequestWS as one user, then signing in as the poster.
 * awaitRows waits for an exact row count plus the footer and lays the rows out, and ordersOf
 * checks which list class the orders button starts before building it. Accepting, cancelling and
 * deleting are each checked by re-reading the tabs, whose counts arrive separately.
 */
package com.xyz.resourcehunter.linking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.TabsTestBase;
import com.xyz.resourcehunter.profile.linking.LinkingItemActivity;
import com.xyz.resourcehunter.profile.linking.LinkingListActivity;
import com.xyz.resourcehunter.profile.linking.LinkingsInboundActivity;
import com.xyz.resourcehunter.profile.linking.LinkingsOutboundActivity;
import com.xyz.resourcehunter.profile.linking.TaskOrdersInboundActivity;
import com.xyz.resourcehunter.profile.product.MyPostsActivity;
import com.xyz.resourcehunter.recommend.MyListsTest;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Accept a linking of my post from its order list (tabs, paging), and delete an order from a list. */
@RunWith(RobolectricTestRunner.class)
public class ManageOrdersTest extends TabsTestBase {

	private static void awaitRows(ListView list, int rows) {
		// Because the count must equal rows + 1, awaitRows(list, 0) means the tab holds nothing
		// but its footer.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1); // + the footer
		shadowOf(list).populateItems();
	}

	/** Taps 订单 on the row of my posts titled title and opens the list it starts, of the type expected. */
	private static <T extends LinkingListActivity> T ordersOf(MyPostsActivity posts, String title, Class<T> type) {
		ListView list = posts.getListView();
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		shadowOf(list).populateItems();
		// Only the children laid out by populateItems are scanned; if no title matches, no
		// activity is started, getNextStartedActivity gives null and the assertion below fails
		// with a NullPointerException.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.itemTitle);
			if (t != null && title.equals(t.getText().toString())) list.getChildAt(i).findViewById(R.id.manOrdersBtn).performClick();
		}
		Intent orders = shadowOf(posts).getNextStartedActivity();
		assertEquals(type.getName(), orders.getComponent().getClassName());
		return Robolectric.buildActivity(type, orders).setup().get();
	}

	/** Applies for a product through the stand-in, as the product page does. */
	private static void checkout(Map<String, String> apply) {
		// The reply is only searched as text for "order_id", so any reply containing that key
		// passes.
		assertTrue(new RequestWS().request(RuntimeEnvironment.getApplication(), apply, LesConst.WEB_SERVICE_ROOT + "/app/checkout").contains("order_id"));
	}

	@Test
	public void thePosterAcceptsALinkingOfTheirPostFromMyPosts() {
		signIn("bob", "bob123");
		await(() -> AppConst.userState.isLoggedIn());
		openTab(3).getView().findViewById(R.id.myPostsBox).performClick();
		MyPostsActivity posts = Robolectric.buildActivity(MyPostsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		LinkingListActivity act = ordersOf(posts, "招聘兼职翻译", LinkingsInboundActivity.class);
		ListView list = act.getListView();
		awaitRows(list, 0); // the first tab (in progress) has none
		act.findViewById(R.id.unacceptedTab).performClick();
		awaitRows(list, 1);

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(act).getNextStartedActivity();
		assertEquals(LinkingItemActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("501", opened.getStringExtra("order_id"));

		// The accept button sits on the laid-out row, and its confirm is the dialog it has just
		// opened.
		list.getChildAt(0).findViewById(R.id.agreeBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.actConfirm).performClick();
		// getView with a null convertView inflates a fresh row from the adapter's current data, so
		// the new status shows without laying the list out again.
		await(() -> "已接受".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.itemStatus)).getText().toString()));

		act.findViewById(R.id.unacceptedTab).performClick(); // the stand-in no longer lists it as unaccepted
		awaitRows(list, 0);
		TextView doing = (TextView) act.findViewById(R.id.doingTab);
		doing.performClick(); // but in progress, where it can be started
		awaitRows(list, 1);
		await(() -> "进行中(1)".equals(doing.getText().toString())); // the tab counts come by their own request
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.startBtn).getVisibility());

		shadowOf(list).performItemClick(0);
		LinkingItemActivity item = Robolectric.buildActivity(LinkingItemActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		await(() -> item.findViewById(R.id.itemOpt).getVisibility() == View.VISIBLE);
		item.findViewById(R.id.posterPhoto).performClick();
		Intent poster = shadowOf(item).getNextStartedActivity();
		assertEquals(UserHomeActivity.class.getName(), poster.getComponent().getClassName());
		assertEquals("2", poster.getStringExtra("user_id"));
		// Cancelling from the detail screen reuses the notice wait of BrowseOrdersTest; the list
		// activity, still alive, then shows the order under its cancelled tab.
		item.findViewById(R.id.cancelOrder).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		BrowseOrdersTest.awaitCancelNotice(item);
		TextView cancelled = (TextView) act.findViewById(R.id.cancelTab);
		cancelled.performClick();
		awaitRows(list, 1);
		await(() -> "已取消(1)".equals(cancelled.getText().toString()));
	}

	@Test
	public void aTaskOpensTheOrdersOfThatTaskOnly() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		Map<String, String> join = new HashMap<>(); // alice joins carol's task, as the task page does
		join.put("pro_id", "104");
		join.put("quantity", "1");
		checkout(join);
		signIn("carol", "carol123");
		// alice is still signed in when carol signs in, so isLoggedIn would already hold; waiting
		// for user id 3 confirms the switch.
		await(() -> AppConst.userState.getUserId() == 3);
		// The same map is reused: pro_id is replaced and quantity "1" carries over, while
		// apply_type and note are added.
		join.put("pro_id", "105"); // and carol applies for bob's job: not an order of her task
		join.put("apply_type", AppConst.LINKING);
		join.put("note", "我想试试");
		checkout(join);
		MyPostsActivity posts = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
		LinkingListActivity act = ordersOf(posts, "网站首页改版", TaskOrdersInboundActivity.class);
		TextView unaccepted = (TextView) act.findViewById(R.id.unacceptedTab);
		// A count of one shows that the list holds only the orders of the task opened, and the
		// row's title is checked below.
		await(() -> "待接受(1)".equals(unaccepted.getText().toString()));
		unaccepted.performClick();
		awaitRows(act.getListView(), 1);
		assertEquals("网站首页改版", ((TextView) act.getListView().getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());
	}

	@Test
	public void aShortTabStopsNoPagingInTheNextTab() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		// Ids 121 to 136 inclusive give 16 applications, one more than the 15 rows the first page
		// is expected to hold.
		for (long id = 121; id <= 136; id++) { // alice applies for dave's 16 jobs
			Map<String, String> apply = new HashMap<>();
			apply.put("pro_id", "" + id);
			apply.put("apply_type", AppConst.LINKING);
			apply.put("quantity", "1");
			apply.put("note", "我想试试");
			checkout(apply);
		}
		signIn("dave", "dave123");
		await(() -> AppConst.userState.getUserId() == 4);
		LinkingListActivity act = Robolectric.buildActivity(LinkingListActivity.class).setup().get();
		ListView list = act.getListView();
		// The first tab is loaded empty before switching, so if its end-of-list state carried into
		// the next tab, scrolling would fetch nothing and the wait for 16 rows would time out.
		awaitRows(list, 0); // a short first page
		act.findViewById(R.id.unacceptedTab).performClick();
		awaitRows(list, 15);
		// Scrolling to the end asks for the next page, whose one row brings the count from 15 to
		// 16.
		MyListsTest.scrollToEnd(act, list);
		awaitRows(list, 16);
	}

	@Test
	public void anOrderIsDeletedFromTheOutboundList() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		Intent intent = new Intent().putExtra("filter_type", "0");
		LinkingsOutboundActivity act = Robolectric.buildActivity(LinkingsOutboundActivity.class, intent).setup().get();
		ListView list = act.getListView();
		awaitRows(list, 1);
		list.getChildAt(0).findViewById(R.id.itemOpt).performClick();
		// delBtn opens a confirm dialog that becomes the latest one, so the second lookup reaches
		// delConfirm.
		ShadowDialog.getLatestDialog().findViewById(R.id.delBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		awaitRows(list, 0);

		act.findViewById(R.id.unacceptedTab).performClick(); // gone from the stand-in too
		View none = act.findViewById(R.id.noResultsFoundBox);
		await(() -> none.getVisibility() == View.VISIBLE);
	}
}
