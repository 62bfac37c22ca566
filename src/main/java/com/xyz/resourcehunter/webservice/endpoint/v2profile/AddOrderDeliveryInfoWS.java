package com.xyz.resourcehunter.webservice.endpoint.v2profile;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets the delivery info of an order; deliveryInfo is the UTF-8-encoded JSON text
 * {"company":"number"} that the order later returns as delivery_no.
 */
public class AddOrderDeliveryInfoWS {
	public String request(Context context, String orderId, String deliveryInfo) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("order_id", orderId);
		params.put("delivery_info", deliveryInfo);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/adddeliveryinfo");
	}
}
