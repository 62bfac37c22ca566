/*
 * Posts an empty form; RequestWS sends its kept session cookie along, and the raw reply, or null
 * on failure, is returned unparsed.
 */
package com.xyz.resourcehunter.webservice.endpoint.profile;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's count of trade notices, as "mc".
 */
public class MyNewMsgCountWS {
	public String request(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/newmsgcount");
	}
}
