/*
 * Drives the seller's order screen for order 501. The test signs in as bob, opens the item options
 * and fills the delivery dialog, checking its two validation toasts on the way. It then reopens
 * the screen to check that the waybill number and company were kept, and removes the order's only
 * item. The private open helper is used for both openings and returns only after the item list has
 * rows, so later lookups read a populated screen.
 */
package com.xyz.resourcehunter.linking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.profile.linking.OrderInboundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The seller adds the delivery info of an order and removes an item from it. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryAndItemsTest extends StubTestBase {

	/**
	 * Each call builds and sets up a fresh activity for order 501. Waiting on the item rows lets
	 * callers read the screen after its load rather than before it.
	 */
	private static OrderInboundActivity open() {
		Intent intent = new Intent().putExtra("order_id", "501");
		OrderInboundActivity act = Robolectric.buildActivity(OrderInboundActivity.class, intent).setup().get();
		LinearLayout items = (LinearLayout) act.findViewById(R.id.orderItemListBox);
		await(() -> items.getChildCount() > 0);
		return act;
	}

	@Test
	public void deliveryInfoIsKeptAndAnItemIsRemoved() {
		signIn("bob", "bob123");
		await(() -> AppConst.userState.isLoggedIn());
		OrderInboundActivity act = open();
		act.findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.deliveryBtn).performClick();
		Dialog delivery = ShadowDialog.getLatestDialog();
		// Saving with nothing filled must be refused for the missing waybill number first, so the
		// checks run in order: waybill, then company.
		delivery.findViewById(R.id.saveBtn).performClick();
		assertEquals("请填写运单号", ShadowToast.getTextOfLatestToast());
		((EditText) delivery.findViewById(R.id.value0)).setText("SF123456");
		delivery.findViewById(R.id.saveBtn).performClick();
		assertEquals("请选择快递公司", ShadowToast.getTextOfLatestToast());
		delivery.findViewById(R.id.deliveryCompanyInpPicker).performClick();
		LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.rowsBox);
		// The tag of the first company row is read before the click. The reopened screen can then
		// be matched against that same company, whatever the picker lists.
		String company = (String) rows.getChildAt(0).getTag();
		rows.getChildAt(0).performClick();
		delivery.findViewById(R.id.saveBtn).performClick();
		TextView deliveryNo = (TextView) act.findViewById(R.id.deliveryNo);
		await(() -> deliveryNo.getText().toString().contains("SF123456"));

		OrderInboundActivity again = open(); // the stand-in keeps it
		TextView deliveryNoAgain = (TextView) again.findViewById(R.id.deliveryNo);
		await(() -> deliveryNoAgain.getText().toString().contains("SF123456"));
		assertTrue(((TextView) again.findViewById(R.id.deliveryCompany)).getText().toString().contains(company));

		LinearLayout items = (LinearLayout) again.findViewById(R.id.orderItemListBox);
		// Removal needs the confirm button in its own dialog. Once the list is empty, the total is
		// expected to end in 0.00.
		items.getChildAt(0).findViewById(R.id.removeItem).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		await(() -> items.getChildCount() == 0);
		TextView total = (TextView) again.findViewById(R.id.totalAmount);
		await(() -> total.getText().toString().endsWith("0.00"));
	}
}
