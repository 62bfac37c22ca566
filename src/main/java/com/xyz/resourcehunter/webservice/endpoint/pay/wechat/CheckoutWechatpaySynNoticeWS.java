package com.xyz.resourcehunter.webservice.endpoint.pay.wechat;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * The WeChat Pay notice of a payment, by the pay id the pay page was opened with: the reply's
 * payment is empty while it is unpaid, else the VALUE_SP-joined fields whose [1] and [3] must agree.
 */
public class CheckoutWechatpaySynNoticeWS {
	/**
	 * Can be asked again while the payment is unpaid. A null reply means the call failed, not that
	 * the payment is unpaid.
	 */
	public String request(Context context, String payId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pay_id", payId);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/pay/wechat/notice");
	}
}
