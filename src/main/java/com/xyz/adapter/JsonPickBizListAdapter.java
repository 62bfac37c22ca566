/*
 * Every method reads the one JSONArray held in itemArr, and addViews writes to its end, so the
 * rows already shown keep their positions when a page is added. getView recycles rows: a new view
 * gets a fresh PickItemListHolder as its tag, and a reused one keeps its holder, with only the
 * shop and the name text rewritten.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.adapter.holder.PickItemListHolder;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the shop picker: one row per shop JSON ({id, name, status}), tagged with a PickItemListHolder
 * holding the shop; addViews appends a further page to the rows.
 */
public class JsonPickBizListAdapter extends ImageLoader {
	private final LayoutInflater inflater;
	private final int resource;
	private final JSONArray itemArr;
	private final View.OnClickListener activityListener;

	public JsonPickBizListAdapter(Context context, int resource, JSONArray arr, View.OnClickListener listener) {
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		// A null array becomes empty, so getCount and addViews never meet null; a given array is
		// kept by reference, so addViews also grows the caller's array.
		itemArr = arr == null ? new JSONArray() : arr;
		activityListener = listener;
	}

	@Override
	public int getCount() {
		return itemArr.length();
	}

	@Override
	public Object getItem(int position) {
		return itemArr.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PickItemListHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new PickItemListHolder();
			convertView.setTag(holder);
		} else {
			// The cast holds only for views this adapter inflated, since only those carry a
			// PickItemListHolder tag.
			holder = (PickItemListHolder) convertView.getTag();
		}
		JSONObject item = itemArr.optJSONObject(position);
		// The shop is overwritten on every bind, so a recycled row never keeps the shop of its
		// last position.
		holder.itemObj = item;
		((TextView) convertView.findViewById(R.id.itemName)).setText(item == null ? "" : item.optString("name"));
		return convertView;
	}

	/** Appends a further page of shops. */
	public void addViews(JSONArray arr) {
		// A null page adds nothing.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			itemArr.put(arr.opt(i));
		}
	}
}
