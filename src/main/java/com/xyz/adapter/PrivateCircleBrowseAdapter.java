/*
 * Lists private circles for browsing, using the same two paths as the plain circle list. getView
 * binds rows from itemArr on demand, while addViews builds standalone rows into items for callers
 * that lay them out themselves. fillView does the binding for both paths: it fills the icon, code,
 * name, description, category and the item and member counts. It also styles the option button as
 * joined or join according to profile_joined. The link area and the option button carry the
 * circle's JSON object as tag and send clicks to the activity listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ItemHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateCircleBrowseAdapter extends ImageLoader {
	
	protected LayoutInflater inflater;	
	protected int resource;
	private JSONArray itemArr;
	private Context context;
	private View.OnClickListener activityListener;
	/**
	 * Prebuilt rows; null until addViews gets a non-empty array and nulled again by
	 * removeAllViews.
	 */
	private List<View> items;


	public PrivateCircleBrowseAdapter(Context context, int resource, JSONArray arr, View.OnClickListener listener) {		
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.itemArr = arr;	
		activityListener = listener;
	}
	
	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		// Null becomes an empty array, so getCount returns 0 instead of reading null.
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
	}

	public int getCount() {
		int count = 0;
		if (itemArr != null) {
			count = itemArr.length();					
		}
		return count;
	}

	public Object getItem(int position) {
		Object item = null;
		try {
			// Bad positions or a null array yield null instead of throwing.
			item = itemArr.get(position);			
		} catch (Exception e) {
			
		}
		return item;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		// The holder is made once per inflated row and reused through the view tag when the list
		// recycles it.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ItemHolder();
			holder.itemView = (LinearLayout)convertView.findViewById(R.id.privateCircleItem);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder)convertView.getTag();
		}
		
		try {
			holder.itemObj = itemArr.getJSONObject(position);		
		} catch (Exception e) {}
		
		try {			
			// A failure here leaves a recycled row with the previous circle's content.
			fillView(itemArr.getJSONObject(position), holder.itemView);
		} catch (Exception e) {}
		
		return convertView;
	}
	
	public void fillView(JSONObject itemObj, View view) {
		try {
			LinearLayout itemLink = (LinearLayout)view.findViewById(R.id.itemLink);
			itemLink.setTag(itemObj);
			itemLink.setOnClickListener(activityListener);
			
			ImageView itemLogo = (ImageView)view.findViewById(R.id.itemLogo);			
			String _logo = itemObj.getString("circle_icon");						
			if (!Utils.isNullOrEmpty(_logo)) {
				// Only an all-lowercase or all-uppercase gif suffix goes to the base class's
				// loadImage; a mixed-case suffix such as Gif, and every other image, goes to
				// Glide.
				if (_logo.endsWith("gif") || _logo.endsWith("GIF")) {
					try {
						loadImage(itemLogo, _logo);
					} catch (Exception e) {}
				} else {
					try {
						Glide.with(context).load(_logo).into(itemLogo);						
					} catch (Exception e){}
				}								
			} else {
				itemLogo.setImageResource(R.drawable.default_group_icon);
			}
			
			// Fields are read in order and any missing key aborts the rest; a circle lacking desc,
			// for example, keeps its code and name but gets no category, counts or option button
			// setup.
			String _no = itemObj.getString("code");
			TextView itemNo = (TextView)view.findViewById(R.id.itemNo);
			itemNo.setText(_no);			
			
			String _name = itemObj.getString("name");
			TextView itemName = (TextView)view.findViewById(R.id.itemName);
			itemName.setText(_name);
			
			String _desc = itemObj.getString("desc");
			TextView itemDesc = (TextView)view.findViewById(R.id.itemDesc);
			itemDesc.setText(_desc);
			
			Object _cateObj = itemObj.get("category");
			String _cate = Utils.toStringValue(_cateObj);
			TextView itemCat = (TextView)view.findViewById(R.id.itemCat);
			itemCat.setText(_cate);
			
			// Counts are shown as the raw string followed by a space and a localized label, so an
			// item_count of 12 reads as 12 plus the group_item text.
			String _itemCount = itemObj.getString("item_count");
			TextView itemCount = (TextView)view.findViewById(R.id.itemCount);
			itemCount.setText(_itemCount + " " + context.getString(R.string.group_item));
			
			String _memberCount = itemObj.getString("subscriber_count");
			TextView itemMember = (TextView)view.findViewById(R.id.itemMember);
			itemMember.setText(_memberCount + " " + context.getString(R.string.circle_members));
			
			TextView itemOpt = (TextView)view.findViewById(R.id.itemOpt);
			itemOpt.setTag(itemObj);
			itemOpt.setOnClickListener(activityListener);
			
			// Only the value 1 counts as joined and gets the grey button with the joined text; 0
			// or any other number gets the app-colored join button. If getInt throws, the button
			// keeps its tag and listener but shows whatever style it already had.
			int _joined = itemObj.getInt("profile_joined");
			if (_joined == 1) {
				itemOpt.setBackgroundResource(R.drawable.border_lighter_grey_radius);
				itemOpt.setTextColor(context.getResources().getColor(R.color.middle_grey));
				itemOpt.setText(context.getString(R.string.group_joined));
			} else {
				itemOpt.setBackgroundResource(R.drawable.border_app_color_radius);
				itemOpt.setTextColor(context.getResources().getColor(R.color.white));
				itemOpt.setText(context.getString(R.string.join_group));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void delView(String tag) {		
		int delIndex = -1;
		// Keeps the last matching index, so at most one row is removed per call.
		for (int i = 0; i < items.size(); i++) {		
			Object _tag = items.get(i).getTag();
			if (_tag != null && _tag.toString().equals(tag)) {
				delIndex = i;
			}
		}

		if (delIndex > -1){
			items.remove(delIndex);
		}		
	}
	
	public void addViews() {
		addViews(itemArr);
	}
	
	/**
	 * Appends without clearing, so calling it twice doubles the rows; the parameter shadows the
	 * field and itemArr stays unchanged.
	 */
	public void addViews(JSONArray itemArr) {
		if (itemArr != null && itemArr.length() > 0) {		
			if (items == null) {
				items = new ArrayList<View>();
			}				
			
			int count = itemArr.length();
			for (int i = 0; i < count; i++) {
				// Rows whose entry is not an object are still added, unfilled.
				View view = inflater.inflate(resource, null);
				LinearLayout itemContainer = (LinearLayout)view.findViewById(R.id.privateCircleItem);
				try {
					fillView(itemArr.getJSONObject(i), itemContainer);			
				} catch (Exception e) {}
				items.add(view);	
			}
		}
	}
	
	public List<View> getItems() {
		return items;
	}	
	
	public void removeAllViews() {
		items = null;
	}
	
}
