/*
 * Robolectric tests cover two settings screens of the add-product form. Trade settings refuse a
 * missing price and a zero inventory before storing their values in AppConst.proEditState for the
 * form. Exchange settings pick categories through row dialogs and cap the description at 500
 * characters. Refusals are read from the toast right after the tap, without await.
 */
package com.xyz.resourcehunter.product;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TradeAndExchangeSetTest extends ProductTestBase {

	@Test
	public void tradeSettingsRefuseAMissingPriceAndAZeroInventoryThenShowOnTheForm() {
		AddProductActivity form = openForm(home("alice", "alice123"));
		form.findViewById(R.id.itradeSetBox).performClick();
		ProductTradeSetActivity trade = next(form, ProductTradeSetActivity.class);
		trade.findViewById(R.id.payType1).performClick();
		trade.findViewById(R.id.finishBtn).performClick();
		// Pay type 1 is chosen but no price is typed, so finishing is refused on the price first.
		assertEquals(str(R.string.pls_fill_buget_price), toast());
		type(trade, R.id.priceInp, "88");
		type(trade, R.id.inventoryInp, "0");
		trade.findViewById(R.id.finishBtn).performClick();
		assertEquals(str(R.string.person_count_wrong), toast());
		type(trade, R.id.inventoryInp, "2");
		type(trade, R.id.bonusInp, "8");
		trade.findViewById(R.id.finishBtn).performClick();
		assertEquals("2", AppConst.proEditState.getInventory());
		// A new form reads the saved settings back, and its trade tag shows the price 88.
		AddProductActivity again = Robolectric.buildActivity(AddProductActivity.class).setup().get();
		assertEquals(true, ((TextView) again.findViewById(R.id.itradeSetEditTag)).getText().toString().contains("88"));
	}

	@Test
	public void exchangeWishesPickCategoriesAndSubCategoriesAndRefuseALongDescription() {
		ProductExchangeSetActivity set = Robolectric.buildActivity(ProductExchangeSetActivity.class).setup().get();
		set.findViewById(R.id.catPickerBox).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rowsBox) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup rows = dialog.findViewById(R.id.rowsBox);
		assertEquals(4, rows.getChildCount());
		rows.getChildAt(1).findViewById(R.id.optTxt).performClick();
		assertEquals("设计", ((TextView) set.findViewById(R.id.catInp)).getText().toString());
		// The arrow of 资源 opens its sub-categories; a sub-category's arrow picks it.
		set.findViewById(R.id.catPickerBox).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rowsBox)).getChildAt(3).findViewById(R.id.goToBox).performClick();
		// The sub-categories come in a new dialog, so the wait compares it against the first
		// dialog and expects its two rows.
		await(() -> ShadowDialog.getLatestDialog() != dialog && ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rowsBox)).getChildCount() == 2);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rowsBox)).getChildAt(1).findViewById(R.id.goToBox).performClick();
		// Picking a sub-category appends it after the category picked before, joined by ";".
		assertEquals("设计;模板", ((TextView) set.findViewById(R.id.catInp)).getText().toString());
		// Replacing each '\0' of a fresh 501-char array gives a description one character over the
		// 500 limit.
		type(set, R.id.exchangeDescInp, new String(new char[501]).replace('\0', '换'));
		set.findViewById(R.id.finish).performClick();
		assertEquals("描述最多500字符", toast());
		type(set, R.id.exchangeDescInp, "想换一套图标");
		set.findViewById(R.id.finish).performClick();
		// The valid description finishes back to AddProductActivity and is stored in proEditState.
		assertEquals(AddProductActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		assertEquals("想换一套图标", AppConst.proEditState.getExchangeDesc());
	}
}
