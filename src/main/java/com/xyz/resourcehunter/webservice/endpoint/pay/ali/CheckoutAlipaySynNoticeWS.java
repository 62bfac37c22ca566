package com.xyz.resourcehunter.webservice.endpoint.pay.ali;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * The Alipay notice of a payment: the reply's payment is empty while it is unpaid, else the
 * VALUE_SP-joined fields whose [1] (amount due) and [3] (amount paid) must agree.
 */
public class CheckoutAlipaySynNoticeWS {
	/**
	 * Can be asked again while the payment is unpaid. A null reply means the call failed, not that
	 * the payment is unpaid.
	 */
	public String request(Context context, String paymentId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("payment_id", paymentId);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/pay/ali/notice");
	}
}
