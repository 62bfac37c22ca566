package com.xyz.adapter;

import android.content.Context;
import android.view.View;

import org.json.JSONArray;

/**
 * Product cards for the top-items flipper (resultsBox4Top). The views come from
 * JsonRelativeProductListAdapter, so callers use addViews() and getItems() as with that adapter.
 */
public class JsonRowProductListAdapter extends JsonRelativeProductListAdapter {

	/**
	 * singlePhotoMode: each card shows only the first photo, or the video when there is one. This is
	 * the card JsonRelativeProductListItemAdapter builds (list_item_1_photo), and it has no
	 * multi-photo card, so both values give the same views. Every caller passes true.
	 */
	public JsonRowProductListAdapter(Context context,
			View.OnClickListener activityListener,
			JSONArray proArr,
			boolean editable,
			boolean singlePhotoMode) {
		// singlePhotoMode is not passed on. The parent gets the other four arguments unchanged.
		super(context, activityListener, proArr, editable);
	}

}
