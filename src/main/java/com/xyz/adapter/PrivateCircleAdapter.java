/*
 * Shows a list of private circles from a JSONArray of circle objects in one of two ways. As a list
 * adapter, getView binds rows from itemArr on demand. As prebuilt rows, addViews inflates rows
 * into items, which callers fetch with getItems and lay out themselves. Both paths call fillView,
 * which writes the icon, name and add time into a row. fillView also sends clicks on the link area
 * and the option button to the activity's listener, and tags both views with the circle's JSON
 * object. getView reads only itemArr, while delView, getItems and removeAllViews act only on
 * items.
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

public class PrivateCircleAdapter extends ImageLoader {
	
	protected LayoutInflater inflater;	
	protected int resource;
	private JSONArray itemArr;
	private Context context;
	private View.OnClickListener activityListener;
	/**
	 * Prebuilt rows; null until the first addViews call with a non-empty array, and set back to
	 * null by removeAllViews, so getItems can return null.
	 */
	private List<View> items;


	public PrivateCircleAdapter(Context context, int resource, JSONArray arr, View.OnClickListener listener) {		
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
		// A null array is replaced by an empty one, so getCount then reports 0 rather than needing
		// its own null check.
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
			// An out-of-range position or a null array is swallowed and gives null.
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
		// First use inflates the row and stores the holder in the view's tag; a recycled view
		// reuses that holder, so the container lookup runs once per row view.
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
			// The row is rebound even if storing itemObj failed; an exception here leaves a
			// recycled row showing its earlier circle.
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
			// getString throws on a missing key, and the outer catch then skips every later step,
			// so a circle without circle_icon keeps its itemLink listener but gets no name, time
			// or option button setup.
			String _logo = itemObj.getString("circle_icon");						
			if (!Utils.isNullOrEmpty(_logo)) {				
				try {
					Glide.with(context).load(_logo).into(itemLogo);			
				} catch (Exception e){}
			} else {
				itemLogo.setImageResource(R.drawable.default_group_icon);
			}
			
			String _name = itemObj.getString("name");
			TextView itemName = (TextView)view.findViewById(R.id.itemName);
			itemName.setText(_name);
			
			String _addTime = itemObj.getString("add_time_format");
			TextView addTime = (TextView)view.findViewById(R.id.addTime);
			addTime.setText(_addTime);
			
			TextView itemOpt = (TextView)view.findViewById(R.id.itemOpt);
			itemOpt.setTag(itemObj);
			itemOpt.setOnClickListener(activityListener);			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void delView(String tag) {		
		int delIndex = -1;
		// Scans all rows and keeps the last index whose tag text equals tag, so with duplicates
		// only the last match is removed per call.
		for (int i = 0; i < items.size(); i++) {		
			if (items.get(i).getTag() != null && items.get(i).getTag().toString().equals(tag)) {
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
	 * The parameter shadows the field, so rows are built from any given array without changing
	 * itemArr; repeated calls append to items rather than replace them.
	 */
	public void addViews(JSONArray itemArr) {
		if (itemArr != null && itemArr.length() > 0) {		
			if (items == null) {
				items = new ArrayList<View>();
			}				
			
			int count = itemArr.length();
			for (int i = 0; i < count; i++) {
				// Each row is a fresh inflate with no parent and is filled through its
				// privateCircleItem container; an entry that is not an object still adds an
				// unfilled row.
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
