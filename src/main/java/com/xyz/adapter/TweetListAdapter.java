package com.xyz.adapter;

import android.content.Context;
import android.view.View;

import org.json.JSONArray;

/**
 * Community items related to the one shown: ProfileTweetListAdapter's rows (common_1_photo), each
 * opening its item.
 */
public class TweetListAdapter extends ProfileTweetListAdapter {

	public TweetListAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener) {
		// resource is not passed on, and the rows use the parent's layout.
		super(context, activityListener, itemArr);
	}
}
