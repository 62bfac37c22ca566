/*
 * Serves product views built by JsonRelativeProductListItemAdapter by position, so getCount
 * follows the views list rather than any JSON array. addViews turns a JSON array into views and
 * appends them. getView returns the pre-built view for a position and attaches a
 * ProductItemListHolder under the favsBox key. delView removes a view by the product id held in
 * its plain tag.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRelativeProductListAdapter extends ImageLoader {

	private View.OnClickListener activityListener;
	private Context context;
	/**
	 * Read only by the no-argument addViews; getCount and getView never use it.
	 */
	private JSONArray proArr;
	private List<View> items;
	private boolean editable;

	public JsonRelativeProductListAdapter(Context context,
			View.OnClickListener activityListener,
			JSONArray proArr,
			boolean editable) {
		super();

		this.context = context;

		this.activityListener = activityListener;
		this.editable = editable;

		this.proArr = proArr;

	}

	@Override
	public int getCount() {
		if (this.items != null) {
			return this.items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		ProductItemListHolder viewHolder = null;

		// A passed-in view is reused only when its holder was made for the same position;
		// otherwise the pre-built view owned by pos is returned.
		if (convertView == null || ((ProductItemListHolder) convertView.getTag(R.id.favsBox)).pos != pos) {
			viewHolder = new ProductItemListHolder();
			viewHolder.pos = pos;

			View convView = items.get(pos);

			viewHolder.favsBoxView = (LinearLayout) convView
					.findViewById(R.id.favsBox);

			viewHolder.favsBoxView.setOnClickListener(activityListener);

			// On first display the tag is the product id string set by the item adapter. Only a
			// JSONObject tag is taken as the item.
			if (convView.getTag(R.id.favsBox) instanceof ProductItemListHolder) {
				ProductItemListHolder aHolder = (ProductItemListHolder) convView
						.getTag(R.id.favsBox);
				viewHolder.item = aHolder.item;
			} else if (convView.getTag() instanceof JSONObject) {
				viewHolder.item = (JSONObject) convView.getTag();
			}

			// Stored under a keyed tag so the plain tag keeps the product id that delView
			// compares.
			convView.setTag(R.id.favsBox, viewHolder);

			convertView = convView;
		} else{
			viewHolder = (ProductItemListHolder) convertView.getTag(R.id.favsBox);
		}
		return convertView;

	}

	public void delView(String boxTag) {
		int pos = -1;
		for (int i = 0; i < items.size(); i++) {
			// Each view's root tag is the product id string set by the item adapter, so boxTag is
			// a product id. When several views match, the last one is removed.
			if (items.get(i).getTag().toString().equals(boxTag)) {
				pos = i;
			}
		}
		if (pos > -1) {
			items.remove(pos);
		}
	}

	public void addViews() {
		if (proArr != null && proArr.length() > 0) {
			addViews(this.proArr);
		}
	}

	/**
	 * Appends, so passing the same array twice lists each product twice.
	 */
	public void addViews(JSONArray jsonArr) {
		if (jsonArr != null && jsonArr.length() > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			ArrayList<View> sArr = new JsonRelativeProductListItemAdapter(
					context, activityListener,
					jsonArr, editable).getViews();

			items.addAll(sArr);
		}
	}

	public List<View> getItems() {
		return this.items;
	}

	public void removeAllViews() {
		items = null;
	}

}
