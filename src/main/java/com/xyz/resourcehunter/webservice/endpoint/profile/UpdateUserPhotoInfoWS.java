package com.xyz.resourcehunter.webservice.endpoint.profile;

import android.content.Context;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

/**
 * Attaches the uploaded photos to the signed-in user's profile.
 */
public class UpdateUserPhotoInfoWS {
	/**
	 * photoIds goes as the single field "photo_ids". A null value is dropped, sending an empty
	 * form.
	 */
	public String request(Context context, String photoIds) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("photo_ids", photoIds);
		return new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/updateuserphotoinfo");
	}
}
