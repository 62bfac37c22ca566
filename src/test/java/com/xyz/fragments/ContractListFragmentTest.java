/*
 * UI tests for the contracts tab. Signed in, the list narrows by status and by type, and a row
 * opens that contract; signed out, a guide leads to sign-in.
 */
package com.xyz.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabsTestBase;
import com.xyz.resourcehunter.profile.contract.ContractActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContractListFragmentTest extends TabsTestBase {

	private String title(ListView list, int row) {
		// Lays out the list's rows so getChildAt has views to read.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(row).findViewById(R.id.contractTitle)).getText().toString();
	}

	@Test
	public void myContractsFilterByStatusAndTypeAndOpen() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		View root = ((ContractListFragment) openTab(2)).getView();
		ListView list = (ListView) root.findViewById(R.id.listView);
		// The signed-in test account starts with two contracts.
		await(() -> list.getAdapter() != null && HomeFragmentTest.rows(list) == 2);

		root.findViewById(R.id.btnFilter3).performClick(); // finished
		await(() -> HomeFragmentTest.rows(list) == 1 && "首页改版".equals(title(list, 0)));
		// The all tab clears the status filter, bringing both rows back before the type filter is
		// tried.
		root.findViewById(R.id.allTab).performClick();
		await(() -> HomeFragmentTest.rows(list) == 2);
		root.findViewById(R.id.itemTypeLinking).performClick();
		await(() -> HomeFragmentTest.rows(list) == 1 && "Logo 定制".equals(title(list, 0)));

		// Clicking the remaining row starts ContractActivity carrying that contract's id, 701, as
		// contract_id.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ContractActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("701", opened.getStringExtra("contract_id"));
	}

	@Test
	public void signedOutShowsTheSignInGuide() {
		View root = ((ContractListFragment) openTab(2)).getView();
		// With nobody signed in, the tab shows the sign-in guide instead of a list.
		assertEquals(View.VISIBLE, root.findViewById(R.id.noLoginGuideBox).getVisibility());
		root.findViewById(R.id.login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
