/*
 * Robolectric tests drive the outbound order list signed in as alice and signed out. Signed-in
 * tests wait until AppConst.userState reports a login before building LinkingsOutboundActivity.
 * They then poll with await for its rows, footer and tab counts, which arrive asynchronously. Row
 * clicks are checked by the intent they queue; one test builds the detail screen from that intent,
 * follows the poster, cancels the order and finds it under the list's cancelled tab.
 */
package com.xyz.resourcehunter.linking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.profile.linking.LinkingOutboundActivity;
import com.xyz.resourcehunter.profile.linking.LinkingsOutboundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Browse my outbound orders by status, and cancel one. */
@RunWith(RobolectricTestRunner.class)
public class BrowseOrdersTest extends StubTestBase {

	@Test
	public void ordersOfTheStatusTabAreListedAndOpen() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		Intent intent = new Intent().putExtra("filter_type", "0");
		LinkingsOutboundActivity act = Robolectric.buildActivity(LinkingsOutboundActivity.class, intent).setup().get();
		ListView list = act.getListView();
		// The footer is always one adapter row, so a count above one is the first sign that an
		// order row has arrived; waiting only for an adapter could end on the footer alone.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertEquals(2, list.getAdapter().getCount()); // one order and the footer
		TextView unaccepted = (TextView) act.findViewById(R.id.unacceptedTab);
		await(() -> unaccepted.getText().toString().endsWith("(1)"));

		// populateItems lays the rows out as child views; without it performItemClick finds no
		// child to click.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(act).getNextStartedActivity();
		assertEquals(LinkingOutboundActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("501", opened.getStringExtra("order_id"));

		// Nothing is cancelled yet, so this tab must show the no-results box and not the
		// load-failed one, telling an empty reply apart from a failed one.
		act.findViewById(R.id.cancelTab).performClick();
		View none = act.findViewById(R.id.noResultsFoundBox);
		await(() -> none.getVisibility() == View.VISIBLE);
		assertTrue(act.findViewById(R.id.loadFailedBox).getVisibility() != View.VISIBLE);
	}

	/** Waits, past the loading dialog, for the notice that a screen shows once its order is cancelled. */
	static void awaitCancelNotice(Activity screen) {
		String notice = screen.getString(R.string.cancel_order_notice);
		// The latest dialog is fetched again on every poll, since the loading dialog may be the
		// latest one at first and has no page title, hence the null check.
		await(() -> {
			TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pageTitle);
			return title != null && notice.equals(title.getText().toString());
		});
	}

	@Test
	public void theOpenedOrdersPosterIsFollowedAndTheOrderCancelled() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		Intent intent = new Intent().putExtra("filter_type", "0");
		LinkingsOutboundActivity act = Robolectric.buildActivity(LinkingsOutboundActivity.class, intent).setup().get();
		ListView list = act.getListView();
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		// Built from the intent the row click queued, so it carries the same order_id extra the
		// list sent.
		LinkingOutboundActivity order = Robolectric.buildActivity(LinkingOutboundActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		await(() -> order.findViewById(R.id.itemOpt).getVisibility() == View.VISIBLE);
		TextView follow = (TextView) order.findViewById(R.id.followBtn);
		follow.performClick();
		await(() -> order.getString(R.string.follow_added).equals(follow.getText().toString()));
		order.findViewById(R.id.cancelOrder).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		awaitCancelNotice(order);

		// The list activity is still alive; its cancelled tab fetches again and should show the
		// order, with "(1)" on the label and one row plus the footer.
		TextView cancelled = (TextView) act.findViewById(R.id.cancelTab);
		cancelled.performClick();
		await(() -> cancelled.getText().toString().endsWith("(1)") && list.getAdapter().getCount() == 2);
	}

	@Test
	public void signedOutShowsTheLoginGuide() {
		LinkingsOutboundActivity act = Robolectric.buildActivity(LinkingsOutboundActivity.class).setup().get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.noLoginGuideBox).getVisibility());
		act.findViewById(R.id.login).performClick();
		assertEquals("com.xyz.resourcehunter.LoginActivity", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
