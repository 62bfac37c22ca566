/*
 * Opens the buyer's order screen for order 501 and checks what it shows. As alice, the order
 * number, adder, status and a single item line load. As carol, the load-failed box shows 无权操作
 * instead.
 */
package com.xyz.resourcehunter.linking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.profile.linking.OrderOutboundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** View an order with its item lines. */
@RunWith(RobolectricTestRunner.class)
public class ViewOrderTest extends StubTestBase {

	@Test
	public void theBuyerSeesTheOrderItsStatusAndItsItems() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		Intent intent = new Intent().putExtra("order_id", "501");
		OrderOutboundActivity act = Robolectric.buildActivity(OrderOutboundActivity.class, intent).setup().get();
		TextView orderNo = (TextView) act.findViewById(R.id.orderNo);
		// The order number is awaited as the sign that the header has filled. The expected RH501
		// pairs an RH prefix with the id 501.
		await(() -> orderNo.getText().length() > 0);
		assertEquals("RH501", orderNo.getText().toString());
		assertEquals("alice", ((TextView) act.findViewById(R.id.adderName)).getText().toString());
		assertEquals("待接受", ((TextView) act.findViewById(R.id.orderStatus)).getText().toString());
		LinearLayout items = (LinearLayout) act.findViewById(R.id.orderItemListBox);
		// The item rows are awaited separately, because a filled header does not show that they
		// exist. Exactly one row is then required.
		await(() -> items.getChildCount() > 0);
		assertEquals(1, items.getChildCount());
		assertTrue(((TextView) items.getChildAt(0).findViewById(R.id.itemName)).getText().toString().contains("招聘兼职翻译"));
	}

	@Test
	public void someoneElsesOrderIsRefused() {
		// carol is signed in, so the failure text checks refusal of the order itself rather than a
		// missing session.
		signIn("carol", "carol123");
		await(() -> AppConst.userState.isLoggedIn());
		Intent intent = new Intent().putExtra("order_id", "501");
		OrderOutboundActivity act = Robolectric.buildActivity(OrderOutboundActivity.class, intent).setup().get();
		View failed = act.findViewById(R.id.loadFailedBox);
		await(() -> failed.getVisibility() == View.VISIBLE);
		assertEquals("无权操作", ((TextView) act.findViewById(R.id.loadFailedText)).getText().toString());
	}
}
