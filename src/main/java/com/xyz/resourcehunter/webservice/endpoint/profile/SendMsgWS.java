package com.xyz.resourcehunter.webservice.endpoint.profile;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a message of the given type to a user; replyTo is the message answered, if any.
 */
public class SendMsgWS {
	/**
	 * Null fields such as replyTo are left out of the form, as when no message is being answered.
	 */
	public String request(Context context, String replyTo, String msgType, String receiverId, String text) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("reply_to", replyTo);
		params.put("msg_type", msgType);
		params.put("receiver_id", receiverId);
		params.put("msg", text);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/sendmsg");
	}
}
