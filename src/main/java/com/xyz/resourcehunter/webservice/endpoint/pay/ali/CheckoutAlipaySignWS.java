package com.xyz.resourcehunter.webservice.endpoint.pay.ali;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.Map;

/**
 * Opens a payment of what pc names (an ad slot code, or "order" + order id) under the subject; the
 * reply carries the signed Alipay order text (order_info) and the payment's id (payment_id).
 */
public class CheckoutAlipaySignWS {
	/**
	 * The caller fills pc and subject in params. A null reply means no order_info came back, so
	 * nothing can be paid.
	 */
	public String request(Context context, Map<String, String> params) {
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/pay/ali/sign");
	}
}
