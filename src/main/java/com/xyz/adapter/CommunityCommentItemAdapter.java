package com.xyz.adapter;

import android.content.Context;
import android.view.View.OnClickListener;

import com.xyz.assistant.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The replies of a community item, shown as ProductCommentItemAdapter shows a product's comments:
 * each reply object becomes its row "id||detail||add_time||adder_id||adder_name||adder_avatar".
 */
public class CommunityCommentItemAdapter extends ProductCommentItemAdapter {

	public CommunityCommentItemAdapter(Context context, OnClickListener clickListener, JSONArray comments) {
		super(context, clickListener, rows(comments));
	}

	private static String[] rows(JSONArray comments) {
		// A null array gives zero rows rather than an error.
		String[] rows = new String[comments == null ? 0 : comments.length()];
		for (int i = 0; i < rows.length; i++) {
			JSONObject c = comments.optJSONObject(i);
			// split() drops a trailing empty field, so a reply without avatar keeps a blank one
			String avatar = c.optString("adder_avatar");
			// The six fields are joined by "||" in the order the class comment gives. Only detail
			// and adder_name go through Utils.encodeUTF8; the rest are used as they come.
			rows[i] = c.optString("id") + "||" + Utils.encodeUTF8(c.optString("detail")) + "||" + c.optString("add_time")
					+ "||" + c.optString("adder_id") + "||" + Utils.encodeUTF8(c.optString("adder_name")) + "||"
					+ (avatar.isEmpty() ? " " : avatar);
		}
		return rows;
	}
}
