package com.xyz.resourcehunter.webservice.endpoint.profile;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists one page of the signed-in user's businesses of a type ("shop"), optionally filtered by status.
 */
public class MyShopsWS {
	/**
	 * A null status is left out, listing every status. start and limit page through, e.g. s=20,
	 * l=10 asks for ten from offset 20.
	 */
	public String request(Context context, String bizType, String status, int start, int limit) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("biz_type", bizType);
		if (status != null) {
			params.put("status", status);
		}
		params.put("s", "" + start);
		params.put("l", "" + limit);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myshops");
	}
}
