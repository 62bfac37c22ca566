package com.xyz.resourcehunter.webservice.endpoint.profile;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * Removes one item (sub-transaction) from an order of the user; the reply carries item_id and the
 * order's new total_amount.
 */
public class RemoveMyOrderItemWS {
	/**
	 * The reply's total_amount is the order's total after the removal.
	 */
	public String request(Context context, String itemId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("item_id", itemId);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/removeitem");
	}
}
