package com.xyz.resourcehunter.webservice.endpoint.ads;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * The ads shown at a position of a page, at most count of them.
 */
public class LoadAdsWS {
	/**
	 * position and count are sent as decimal text, count as the limit "l", e.g. count 5 gives l=5.
	 */
	public String request(Context context, int position, int count) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("position", "" + position);
		params.put("l", "" + count);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/ads/load");
	}
}
