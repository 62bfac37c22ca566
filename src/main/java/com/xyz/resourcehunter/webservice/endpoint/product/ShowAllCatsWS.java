package com.xyz.resourcehunter.webservice.endpoint.product;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * The root categories, or the sub-categories of parentId when it is given, as one text: records
 * joined by LesConst.OBJECT_SP, each "hasChild||id||encoded name".
 */
public class ShowAllCatsWS {
	public String request(Context context, String parentId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pid", parentId);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/allcategories");
	}
}
