/*
 * UI tests for the recommendations tab as a signed-in test account with two orders. They cover
 * accepting a received application, changing the type of one's own recommendation and closing it,
 * and filters that reload the list.
 */
package com.xyz.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabsTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecommendListFragmentTest extends TabsTestBase {
	private ListView list;

	@Before
	public void bobOpensHisRecommends() {
		signIn("bob", "bob123");
		await(() -> AppConst.userState.isLoggedIn());
		RecommendListFragment recommends = openTab(1);
		list = (ListView) recommends.getView().findViewById(R.id.listView);
		await(() -> list.getAdapter() != null && HomeFragmentTest.rows(list) == 2);
	}

	/** The row of order id, as the list shows it now. */
	private View row(String id) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's manBox tag carries the order's JSON, which is how a row is matched to its
			// id.
			JSONObject jo = (JSONObject) list.getChildAt(i).findViewById(R.id.manBox).getTag();
			if (jo != null && id.equals(jo.optString("id"))) return list.getChildAt(i);
		}
		return null;
	}

	private String status(String id) {
		return ((TextView) row(id).findViewById(R.id.itemStatus)).getText().toString();
	}

	@Test
	public void agreeingToAReceivedApplicationAcceptsIt() {
		View agree = row("501").findViewById(R.id.agreeBtn);
		// Agree is offered on 501 but, as the next test checks, hidden on the account's own 502.
		assertEquals(View.VISIBLE, agree.getVisibility());
		agree.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.actConfirm).performClick();
		await(() -> "已接受".equals(status("501")));
	}

	@Test
	public void myOwnRecommendationChangesTypeAndClosesWithAResult() {
		assertEquals(View.GONE, row("502").findViewById(R.id.agreeBtn).getVisibility());
		row("502").findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.changeTypeBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.optLinkingBox).performClick();
		// The new type shows up in the row's tagged JSON, as apply_type.
		await(() -> AppConst.LINKING.equals(((JSONObject) row("502").findViewById(R.id.manBox).getTag()).optString("apply_type")));

		row("502").findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
		Dialog close = ShadowDialog.getLatestDialog();
		close.findViewById(R.id.confirmClose).performClick(); // no result picked yet
		assertEquals(true, close.isShowing());
		// Picking success lets the next confirm close the order as finished.
		close.findViewById(R.id.successBtn).performClick();
		close.findViewById(R.id.confirmClose).performClick();
		await(() -> "已完成".equals(status("502")));
	}

	@Test
	public void theFiltersAskTheServerAgain() {
		// The filter buttons are in the fragment's layout, reached through the list's root view.
		list.getRootView().findViewById(R.id.btnMine).performClick();
		await(() -> HomeFragmentTest.rows(list) == 1 && row("502") != null);
		// Changing the tab makes a new request; with no matching orders the empty-results box
		// shows.
		list.getRootView().findViewById(R.id.unacceptedTab).performClick();
		View none = list.getRootView().findViewById(R.id.noResultsFoundBox);
		await(() -> none.getVisibility() == View.VISIBLE);
	}
}
