/*
 * Follows the assistant managing a recommendation. From the talk screen, the members screen lists
 * members by name and opens a member's home. It adds a user found by code after both empty-input
 * checks, and removes that user after a confirm. Finally the recommendation is closed as a
 * success, and the reopened talk screen hides its options and reply box.
 */
package com.xyz.resourcehunter.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.recommend.RecommendContactorsActivity;
import com.xyz.resourcehunter.profile.recommend.RecommendInteractionsActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The assistant manages a recommendation's members and closes it. */
@RunWith(RobolectricTestRunner.class)
public class RecommendMembersTest extends RecommendTestBase {

	/**
	 * Joins each row's contractorName text with spaces and skips children without that view; three
	 * member rows give "alice bob carol".
	 */
	static String names(RecommendContactorsActivity act) {
		LinearLayout box = (LinearLayout) act.findViewById(R.id.resultListBox);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < box.getChildCount(); i++) {
			TextView name = (TextView) box.getChildAt(i).findViewById(R.id.contractorName);
			if (name != null) sb.append(name.getText()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void theAssistantAddsAndRemovesAMemberThenClosesTheRecommendation() {
		signInAs("carol", 3);
		RecommendInteractionsActivity talk = RecommendTalkTest.open(null);
		// Tapping optBox needs the talk to have loaded first, so the wait is for the box to become
		// visible.
		await(() -> talk.findViewById(R.id.optBox).getVisibility() == View.VISIBLE);
		tap(talk.findViewById(R.id.optBox));
		tap(inDialog(R.id.manMembersBtn));
		RecommendContactorsActivity members = startNext(talk, RecommendContactorsActivity.class);
		await(() -> names(members).equals("alice bob carol"));
		tap(((LinearLayout) members.findViewById(R.id.resultListBox)).getChildAt(1).findViewById(R.id.contractorNameBox));
		// Row 1 is the second member, whose home opens with user_id "2".
		assertEquals("2", startNext(members, UserHomeActivity.class).getIntent().getStringExtra("user_id"));

		tap(members.findViewById(R.id.optBox));
		tap(inDialog(R.id.addBtn));
		// Posting with no code entered is refused with the code toast before any lookup.
		inDialog(R.id.postAdd).performClick();
		assertEquals("请填写用户编号", ShadowToast.getTextOfLatestToast());
		((EditText) inDialog(R.id.codeInp)).setText("dave");
		// The typed code is looked up once a role type is chosen, and the results fill usersBox.
		inDialog(R.id.roleType3).performClick(); // hunter; looks dave up
		await(() -> ((LinearLayout) inDialog(R.id.usersBox)).getChildCount() > 0);
		// Posting with the only found user unpicked is refused with the contact toast; picking the
		// user again lets the add go through.
		inDialog(R.id.usersBox).findViewById(R.id.pickBox).performClick(); // found users start picked: unpicks
		inDialog(R.id.postAdd).performClick();
		assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
		inDialog(R.id.usersBox).findViewById(R.id.pickBox).performClick();
		inDialog(R.id.postAdd).performClick();
		// after and removed refer to the same members screen, which refreshes its rows in place.
		RecommendContactorsActivity after = members;
		await(() -> names(after).equals("alice bob carol dave"));

		tap(after.findViewById(R.id.closeOptBox));
		tap(after.findViewById(R.id.optBox));
		tap(inDialog(R.id.minusBtn));
		LinearLayout rows = (LinearLayout) after.findViewById(R.id.resultListBox);
		// Row 3 is the fourth name, the user just added.
		tap(rows.getChildAt(3).findViewById(R.id.removeBox));
		inDialog(R.id.delConfirm).performClick();
		RecommendContactorsActivity removed = after;
		await(() -> names(removed).equals("alice bob carol"));

		tap(talk.findViewById(R.id.optBox));
		tap(inDialog(R.id.closeBtn));
		// successBtn sets the outcome and confirmClose sends the close; the reply box hides once
		// the reply arrives.
		inDialog(R.id.successBtn).performClick();
		inDialog(R.id.confirmClose).performClick();
		await(() -> talk.findViewById(R.id.replyBox).getVisibility() == View.GONE);
		RecommendInteractionsActivity again = RecommendTalkTest.open(null);
		// A non-null adapter shows that the reopened talk has loaded before its boxes are checked.
		await(() -> again.getListView().getAdapter() != null);
		assertEquals(View.GONE, again.findViewById(R.id.optBox).getVisibility()); // closed: finished
		assertTrue(again.findViewById(R.id.replyBox).getVisibility() == View.GONE);
	}
}
