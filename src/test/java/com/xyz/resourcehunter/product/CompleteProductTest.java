/*
 * Robolectric tests follow a product from its saved form to completion: the page shown after
 * posting, the checklist that edits base info, categories and product type, and paying the task
 * fee from the post balance. Screens are either built directly with a pro_id extra or taken with
 * next from the intent a click queues. Replies are awaited through toasts and loaded views.
 * checklist clears AppConst.proEditState before every build, so each rebuilt checklist shows what
 * it loads for the product rather than what an earlier screen left there.
 */
package com.xyz.resourcehunter.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.profile.product.MyPostsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.xyz.resourcehunter.profile.linking.StartTransactionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CompleteProductTest extends ProductTestBase {

	private static ProductActivity view(String id, String title) {
		ProductActivity act = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("pro_id", id)).setup().get();
		// The title is awaited so the returned screen has loaded; the category test passes the
		// edited title, which also proves that the base-info save took effect.
		await(() -> title.equals(((TextView) act.findViewById(R.id.itemTitle)).getText().toString()));
		return act;
	}

	/** The checklist as MyPostsActivity opens it: the edit state cleared, the id as extra. */
	private static CompleteProductActivity checklist(String id) {
		AppConst.proEditState.clear();
		CompleteProductActivity act = Robolectric.buildActivity(CompleteProductActivity.class, new Intent().putExtra("pro_id", id)).setup().get();
		await(() -> !((TextView) act.findViewById(R.id.baseInfoTag)).getText().toString().isEmpty());
		return act;
	}

	private static void options(View v, List<View> out) {
		// Walks the tree depth first, a parent before its children and the children in order,
		// collecting each view tagged with a JSONObject; the indexes clicked in the category test
		// depend on this order.
		if (v.getTag() instanceof JSONObject) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) options(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void afterPostingPostAnotherManagePostsOrOpenTheChecklist() {
		TabMainActivity tab = home("alice", "alice123");
		AddProductActivity form = fillForm(openForm(tab), "字体包");
		form.findViewById(R.id.saveBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.actCancel).performClick();
		// peek leaves the queued intent in place, so it is still there for next once the save has
		// started the following screen.
		await(() -> shadowOf(form).peekNextStartedActivity() != null);
		ProductAddedActivity added = next(form, ProductAddedActivity.class);
		String id = added.getIntent().getStringExtra("pro_id");
		added.findViewById(R.id.newItemBtn).performClick();
		AddProductActivity another = next(added, AddProductActivity.class);
		assertEquals("", ((TextView) another.findViewById(R.id.titleInp)).getText().toString());
		added.findViewById(R.id.manItemsBtn).performClick();
		assertEquals(MyPostsActivity.class.getName(), shadowOf(added).getNextStartedActivity().getComponent().getClassName());
		added.findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.completeItemOpt).performClick();
		Intent complete = shadowOf(added).getNextStartedActivity();
		assertEquals(CompleteProductActivity.class.getName(), complete.getComponent().getClassName());
		assertEquals(id, complete.getStringExtra("pro_id"));
	}

	@Test
	public void editBaseInfoAndUpToThreeCategoriesFromTheChecklist() {
		String id = post(home("alice", "alice123"), "旧标题");
		CompleteProductActivity list = checklist(id);
		list.findViewById(R.id.baseInfoBox).performClick();
		ProductBaseInfoSetActivity base = next(list, ProductBaseInfoSetActivity.class);
		type(base, R.id.titleInp, "");
		base.findViewById(R.id.saveBtn).performClick();
		// Checked without await, so the refusal toast is already up when the click returns.
		assertEquals(str(R.string.V000012), toast());
		type(base, R.id.titleInp, "新标题");
		base.findViewById(R.id.supportOffer).performClick();
		base.findViewById(R.id.saveBtn).performClick();
		await(() -> str(R.string.saved).equals(toast()));

		list = checklist(id);
		assertEquals("1", AppConst.proEditState.getSupportOffer()); // the ticked support offer was saved
		list.findViewById(R.id.catBox).performClick();
		ProductCatSetActivity cats = next(list, ProductCatSetActivity.class);
		List<View> opts = new ArrayList<>();
		// The options fill in asynchronously, so each poll clears the list and collects again
		// until all five are present.
		await(() -> {
			opts.clear();
			options(cats.findViewById(R.id.allCatList), opts);
			return opts.size() == 5; // 资源 shows its two sub-categories; the form picked 翻译 already
		});
		opts.get(0).performClick();
		opts.get(1).performClick();
		opts.get(3).performClick(); // a fourth: 文档
		// With one category already picked by the form, the first two clicks reach three and the
		// fourth is refused with a toast that names the limit.
		assertTrue(toast().contains("3"));
		cats.findViewById(R.id.saveBtn).performClick();
		await(() -> str(R.string.saved).equals(toast()));
		ProductActivity product = view(id, "新标题");
		String names = ((TextView) product.findViewById(R.id.categoriesText)).getText().toString();
		// names is the assertion message, so a failure prints the categories actually shown.
		assertTrue(names, names.contains("设计") && names.contains("翻译") && names.contains("软件开发") && !names.contains("文档"));
	}

	@Test
	public void switchTheProductTypeAndPayTheTaskFeeFromTheBalance() {
		home("alice", "alice123");
		CompleteProductActivity list = checklist("102");
		list.findViewById(R.id.productTypeBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ptOpt1).performClick();
		await(() -> str(R.string.ACTION_SUCCEED).equals(toast()));
		list.findViewById(R.id.rechargeBox).performClick(); // nothing recharged yet: pay through a channel
		assertEquals(StartTransactionActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		stub.creditBalance("alice", "50");
		// Rebuilt after the credit, so the checklist reads the new post balance and its payment
		// dialog offers the balance.
		list = checklist("102");
		list.findViewById(R.id.rechargeBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.balanceBtn).performClick();
		await(() -> str(R.string.paying_succeed).equals(toast()));

		CompleteProductActivity again = checklist("102");
		// After paying, the box stays visible, but tapping it gives the already-paid toast instead
		// of a payment dialog.
		assertEquals(View.VISIBLE, again.findViewById(R.id.rechargeBox).getVisibility());
		again.findViewById(R.id.rechargeBox).performClick();
		assertEquals(str(R.string.recharge_task_fee_payed_already), toast());
	}

	@Test
	public void theRechargePaidFromTheBalanceRightAfterPostingCannotBePaidAgain() {
		home("alice", "alice123");
		stub.creditBalance("alice", "50");
		Intent intent = new Intent().putExtra("pro_id", "102").putExtra("product_type", "digital");
		ProductAddedActivity added = Robolectric.buildActivity(ProductAddedActivity.class, intent).setup().get();
		View recharge = added.findViewById(R.id.rechargeBtn);
		assertEquals(View.VISIBLE, recharge.getVisibility());
		// Waiting for the dialog to close keeps the tap from landing before the product and
		// balance have loaded.
		await(() -> !ShadowDialog.getLatestDialog().isShowing()); // loaded
		recharge.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.balanceBtn).performClick();
		await(() -> str(R.string.paying_succeed).equals(toast()));
		// A paid fee hides the button on this page, so it cannot be tapped again.
		assertEquals(View.GONE, recharge.getVisibility());
	}
}
