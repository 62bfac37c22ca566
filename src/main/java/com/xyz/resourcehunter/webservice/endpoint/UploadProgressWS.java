/*
 * Posts the session id to /app/uploadprogress through RequestWS, returning the reply text
 * unparsed, or null on failure or a non-200 reply.
 */
package com.xyz.resourcehunter.webservice.endpoint;

import android.content.Context;

import com.xyz.app.constant.LesConst;

import java.util.HashMap;
import java.util.Map;

/**
 * How far the upload of the session has come.
 */
public class UploadProgressWS {
	public String request(Context context, String sessionId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id", sessionId);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/uploadprogress");
	}
}
