package com.xyz.resourcehunter.linking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.profile.linking.LinkingItemActivity;
import com.xyz.resourcehunter.profile.linking.LinkingListActivity;
import com.xyz.resourcehunter.profile.linking.LinkingsOutboundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: accept a linking from the list, and delete an order from a list. */
@RunWith(RobolectricTestRunner.class)
public class ManageOrdersTest extends StubTestBase {

	private static void awaitRows(ListView list, int rows) {
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1); // + the footer
		shadowOf(list).populateItems();
	}

	@Test
	public void thePosterAcceptsALinkingOfTheStatusTab() {
		signIn("bob", "bob123");
		await(() -> AppConst.userState.isLoggedIn());
		LinkingListActivity act = Robolectric.buildActivity(LinkingListActivity.class).setup().get();
		ListView list = act.getListView();
		awaitRows(list, 0); // the first tab (preparing) has none
		act.findViewById(R.id.unacceptedTab).performClick();
		awaitRows(list, 1);

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(act).getNextStartedActivity();
		assertEquals(LinkingItemActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("501", opened.getStringExtra("order_id"));

		list.getChildAt(0).findViewById(R.id.agreeBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.actConfirm).performClick();
		await(() -> "已接受".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.itemStatus)).getText().toString()));

		act.findViewById(R.id.unacceptedTab).performClick(); // the stand-in no longer lists it as unaccepted
		awaitRows(list, 0);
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
		ShadowDialog.getLatestDialog().findViewById(R.id.delBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		awaitRows(list, 0);

		act.findViewById(R.id.unacceptedTab).performClick(); // gone from the stand-in too
		View none = act.findViewById(R.id.noResultsFoundBox);
		await(() -> none.getVisibility() == View.VISIBLE);
	}
}
