package com.xyz.resourcehunter.webservice.endpoint.profile.interaction;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.Map;

/**
 * Adds an interaction (a message on an item or a shop) with the given params.
 */
public class AddInteractionWS {
	/**
	 * params are posted as given; entries with null values are dropped.
	 */
	public String request(Context context, Map<String, String> params) {
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction");
	}
}
