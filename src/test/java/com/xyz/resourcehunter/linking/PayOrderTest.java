/*
 * Checks order payment from alice's outbound screen for order 501. The tests start a payment
 * through the order options, take the payment id the stub's orders store holds, mark it paid and
 * wait for the pay option to vanish. awaitPolling advances the main looper two seconds per round,
 * so the screen's timed re-polls run without real waiting. One test instead sends the app's own
 * update request claiming payment and checks that the order still offers paying.
 */
package com.xyz.resourcehunter.linking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.profile.linking.LinkingOutboundActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pay an order with Alipay or WeChat Pay; the app polls the payment notice until it is paid. */
@RunWith(RobolectricTestRunner.class)
public class PayOrderTest extends StubTestBase {

	/**
	 * Signs alice in before every opening and waits for the options button, so payOption can click
	 * it at once.
	 */
	private LinkingOutboundActivity open() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		Intent intent = new Intent().putExtra("order_id", "501");
		LinkingOutboundActivity act = Robolectric.buildActivity(LinkingOutboundActivity.class, intent).setup().get();
		await(() -> act.findViewById(R.id.itemOpt).getVisibility() == View.VISIBLE);
		return act;
	}

	/** The order options offer paying only while the order is unpaid; null when not offered. */
	private static View payOption(LinkingOutboundActivity act) {
		// Every call opens the options dialog. When pay is hidden, the dialog is dismissed before
		// null is returned.
		act.findViewById(R.id.itemOpt).performClick();
		Dialog opts = ShadowDialog.getLatestDialog();
		View pay = opts.findViewById(R.id.payBtn);
		if (pay.getVisibility() == View.VISIBLE) return pay;
		opts.dismiss();
		return null;
	}

	/** Lets the app's 2-second re-polls run until cond holds. */
	private static void awaitPolling(BooleanSupplier cond) {
		// Allows at most 30 rounds, each idling the main looper 2 seconds and sleeping 50 ms of
		// real time. That covers 60 seconds of app time before the timeout assertion fails.
		for (int i = 0; i < 30 && !cond.getAsBoolean(); i++) {
			await(() -> true);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	@Test
	public void alipayIsPolledUntilThePaymentIsPaid() throws Exception {
		LinkingOutboundActivity act = open();
		payOption(act).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alipayBtn).performClick();
		// The payment id for order501 is awaited so that the later markPaid has a payment to
		// settle.
		await(() -> stub.orders.paymentIdFor("order501") != null);
		// awaitPolling with a condition already true runs no round, so only the idleFor after it
		// moves the clock: 2 seconds per pass, 6 seconds in all, with the payment still unpaid.
		for (int i = 0; i < 3; i++) {
			awaitPolling(() -> true);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // an unpaid notice, polled again
		}
		assertNotNull(payOption(act)); // still unpaid

		// The payment is marked paid only now, so the pay option can vanish only through polling
		// after the payment.
		stub.orders.markPaid(stub.orders.paymentIdFor("order501"));
		awaitPolling(() -> payOption(act) == null);
	}

	@Test
	public void anUpdateSayingPaidLeavesTheOrderUnpaid() {
		open();
		Map<String, String> params = new HashMap<>(); // as the app sends it after a paid notice
		params.put("order_id", "501");
		params.put("order_status", "0");
		params.put("payed", "1");
		// The request is sent as the app would send it after a paid notice. A freshly opened
		// screen must still offer paying, so payed=1 in this update is expected not to mark the
		// order paid.
		new RequestWS().request(RuntimeEnvironment.getApplication(), params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
		assertNotNull(payOption(open()));
	}

	@Test
	public void wechatPayOpensItsPageAndIsPolled() throws Exception {
		LinkingOutboundActivity act = open();
		payOption(act).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.wechatpayBtn).performClick();
		Intent page = shadowOf(act).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
		String url = page.getStringExtra("url");
		assertTrue(url, url.contains("order_id=501&pay_type=order&payer_id=1&pay_id="));
		// The pay id is everything after pay_id= in the url, and the 7 skips those seven
		// characters. For example, ...&pay_id=P9 gives P9.
		String payId = url.substring(url.indexOf("pay_id=") + 7);

		stub.orders.markPaid(payId);
		awaitPolling(() -> payOption(act) == null);
	}
}
