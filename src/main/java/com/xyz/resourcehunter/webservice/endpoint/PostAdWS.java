package com.xyz.resourcehunter.webservice.endpoint;

import android.content.Context;

import com.xyz.app.constant.LesConst;

import java.util.Map;

/**
 * Posts an ad: title, phone, em (the WeChat id), d (the description) and s ("ad").
 */
public class PostAdWS {
	/**
	 * Returns the reply's text, or null when the call failed or the server did not answer 200.
	 */
	public String request(Context context, Map<String, String> params) {
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/postad");
	}
}
