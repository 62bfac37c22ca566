/*
 * Runs an apply flow across two accounts. One user posts a product with the shared form helpers. A
 * second user signs in, opens it, is stopped by the note check, and then submits with a note. The
 * test then looks for the product in that user's apply list. Each step waits on visible text,
 * since sign-in, loading and submitting end later.
 */
package com.xyz.resourcehunter.product;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.apply.ApplyActivity;
import com.xyz.resourcehunter.user.ApplyListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest extends ProductTestBase {

	@Test
	public void applyForAPostedProductWithANoteThenItIsInTheApplicantsList() {
		String id = post(home("alice", "alice123"), "插画授权");
		signIn("bob", "bob123");
		// Waiting for id 2, not just for a signed-in state, makes sure bob's session has replaced
		// the one used to post.
		await(() -> AppConst.userState.getUserId() == 2);
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("pro_id", id)).setup().get();
		await(() -> "插画授权".equals(((TextView) product.findViewById(R.id.itemTitle)).getText().toString()));
		product.findViewById(R.id.applyNow).performClick();
		ApplyActivity apply = next(product, ApplyActivity.class);
		await(() -> "插画授权".equals(((TextView) apply.findViewById(R.id.itemName)).getText().toString()));

		apply.findViewById(R.id.submitOrderBtn).performClick();
		// The first submit has no note and must stop at the hint. The second, after typing, is the
		// one that goes through.
		assertEquals(str(R.string.recommend_desc_empty_hint), toast());
		type(apply, R.id.applyNote, "用于公司宣传册");
		apply.findViewById(R.id.submitOrderBtn).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tipText) != null
				&& str(R.string.orderSubmitted).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipText)).getText().toString()));

		// The list is opened for user "2", the id awaited above.
		ApplyListActivity list = Robolectric.buildActivity(ApplyListActivity.class, new Intent().putExtra("user_id", "2")).setup().get();
		ListView rows = list.getListView();
		await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		// The list's rows are not built as child views until populateItems, so getChildAt(0)
		// depends on this call.
		shadowOf(rows).populateItems();
		TextView first = rows.getChildAt(0).findViewById(R.id.itemTitle);
		assertEquals("插画授权", first.getText().toString());
		// A layout without the empty-state box counts as GONE, so this fails only when the box
		// exists and is shown.
		assertEquals(View.GONE, list.findViewById(R.id.noResultsFoundBox) == null ? View.GONE : list.findViewById(R.id.noResultsFoundBox).getVisibility());
	}
}
