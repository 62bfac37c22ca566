/*
 * Builds one row per circle up front from a JSONArray and serves those prebuilt rows as a list
 * adapter. addViews must run before the adapter shows anything, because getCount counts only the
 * built rows. getView returns the stored row for the position and ignores convertView. Each row,
 * and its photo and name views, is tagged with the circle id as a string.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateCircleItemAdapter extends ImageLoader  {

	private List<View> items;
	private Context context;
	private JSONArray circleArr;

	public PrivateCircleItemAdapter(Context context, JSONArray circleArr) {
		this.context = context;
		this.circleArr = circleArr;
	}

	public int getCount() {
		int count = 0;
		if (items != null) {
			count = items.size();
		}
		return count;
	}

	/**
	 * Returns the position itself, not the circle object.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View listView = items.get(position);
		return listView;
	}

	public List<View> getItems() {
		return items;
	}
	
	public void addViews() {
		addViews(circleArr);
	}

	public void addViews(JSONArray _items) {

		if (_items != null && _items.length() > 0) {		
			
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			for (int i = 0; i < _items.length(); i++) {
				
				// A failing entry, such as one missing name or circle_icon, is skipped while the
				// loop goes on, so items can be shorter than the array and row positions then stop
				// matching array indices.
				try {
					JSONObject itemObj = (JSONObject) _items.get(i);
					String id = Utils.toStringValue(itemObj.get("id"));
					String name = itemObj.getString("name");

					View listView = View.inflate(context,
							R.layout.circle_item, null);
					listView.setTag(id);

					ImageView photo = (ImageView) listView.findViewById(R.id.listCirclePhoto);
					TextView nameView = (TextView) listView.findViewById(R.id.circleName);
					TextView count = (TextView) listView.findViewById(R.id.membersCount);
					
					nameView.setText(name);					
					nameView.setTag(id);

					String logoPath = itemObj.getString("circle_icon");
					
					if (!Utils.isNullOrEmpty(logoPath)) {
						loadImage(photo, logoPath);
					} else {
						photo.setImageResource(R.drawable.default_group_icon);
					}

					photo.setTag(id);									

					// The count is passed with "0" as the fallback, then a fixed member label is
					// appended, so a count of 8 shows as "8 位成员".
					String memberCount = Utils.toStringValue(itemObj.get("subscriber_count"), "0");
					count.setText(memberCount + " 位成员");

					items.add(listView);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
