/*
 * Posts an ad for the home_top slot through PostAdActivity. An empty form is refused before any
 * payment is created. Once the form is filled, saving starts a payment that the test settles
 * through the stub's orders store, after which the ad is stored and the app moves to
 * TabMainActivity. Left unpaid, the app shows paying_failed and stores no ad.
 */
package com.xyz.resourcehunter.linking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.xyz.resourcehunter.PostAdActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.TabMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Post an ad: its field checks, paying for its slot, then the ad itself. */
@RunWith(RobolectricTestRunner.class)
public class PostAdTest extends StubTestBase {

	/**
	 * The pc extra names the slot. The stub keys the slot's payment by that same home_top string.
	 */
	private PostAdActivity open() {
		Intent intent = new Intent().putExtra("pc", "home_top");
		return Robolectric.buildActivity(PostAdActivity.class, intent).setup().get();
	}

	/**
	 * Fills all four fields. The weixin value is what the stored ad's em later carries after its
	 * 微信： prefix.
	 */
	private static void fill(PostAdActivity act) {
		((EditText) act.findViewById(R.id.feedbackTitle)).setText("小张翻译社");
		((EditText) act.findViewById(R.id.feedbackPhone)).setText("13800000000");
		((EditText) act.findViewById(R.id.feedbackWeixin)).setText("zhang_fy");
		((EditText) act.findViewById(R.id.feedbackDesc)).setText("专业中英翻译");
	}

	@Test
	public void aPaidSlotGetsTheAdPosted() throws Exception {
		PostAdActivity act = open();
		act.findViewById(R.id.saveBtn).performClick();
		assertEquals("请输入广告主名称", ShadowToast.getTextOfLatestToast());
		// No payment id exists yet, showing that the field check runs before any payment request.
		assertTrue(stub.orders.paymentIdFor("home_top") == null);

		fill(act);
		act.findViewById(R.id.saveBtn).performClick();
		await(() -> stub.orders.paymentIdFor("home_top") != null);
		stub.orders.markPaid(stub.orders.paymentIdFor("home_top")); // the payer pays, outside the app
		await(() -> act.getString(R.string.DATA_POSTED).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(TabMainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, stub.orders.ads().size());
		assertEquals("微信：zhang_fy", stub.orders.ads().get(0).em());
	}

	@Test
	public void anUnpaidSlotPostsNothing() {
		PostAdActivity act = open();
		fill(act);
		act.findViewById(R.id.saveBtn).performClick();
		// Nothing marks the payment paid here, so the only expected outcome is the paying_failed
		// toast.
		await(() -> act.getString(R.string.paying_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(stub.orders.ads().isEmpty());
	}
}
