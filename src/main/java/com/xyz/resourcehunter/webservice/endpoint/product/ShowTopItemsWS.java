package com.xyz.resourcehunter.webservice.endpoint.product;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * The top items, of a category or for a keyword when given, at most limit of them.
 */
public class ShowTopItemsWS {
	/**
	 * A null catId or keyword is left out of the form, so that filter is not applied. limit goes
	 * as "l".
	 */
	public String request(Context context, String catId, String keyword, int limit) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("filter_by_category", catId);
		params.put("filter_by_keyword", keyword);
		params.put("l", "" + limit);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/topitems");
	}
}
