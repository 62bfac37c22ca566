/*
 * Shows a grid of images from a JSON array whose objects each hold a "url". getView reads itemArr
 * directly, recycling convertView and caching the image lookup in a GridListHolder. addViews
 * instead prebuilds a separate items list, which delView, getItems and removeAllViews work on.
 * getCount and getView never read items. fillView binds one object: it tags the image with the
 * object, attaches the click listener and loads the url with Glide.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.GridListHolder;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridImageAdapter extends ImageLoader {
	protected LayoutInflater inflater;
	private Context context;
	protected int resource;
	private JSONArray itemArr;
	private List<View> items;
	private View.OnClickListener activityListener;
	
	public GridImageAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		// A null array is replaced with an empty one, so getCount and getItem never meet null.
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
		this.activityListener = activityListener;
	}
	
	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
	}

	public int getCount() {
		if (itemArr != null) {
			return itemArr.length();
		}
		return 0;
	}
	
	/**
	 * For an out-of-range position, JSONArray.get throws, and the catch turns that into null.
	 */
	public Object getItem(int position) {
		try {
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		GridListHolder holder;
		
		// The layout is inflated once per recycled view, and later calls reuse the holder stored
		// in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			
			holder = new GridListHolder();
			holder.itemView = (ImageView)convertView.findViewById(R.id.child_image);
			
			convertView.setTag(holder);
		} else {
			holder = (GridListHolder)convertView.getTag();
		}
		
		JSONObject itemObj;
		try {
			itemObj = itemArr.getJSONObject(position);
			// holder.itemView is the image itself. fillView's findViewById on it still finds it,
			// because a view whose id matches returns itself.
			fillView(itemObj, holder.itemView);
			holder.itemObj = itemObj;
		} catch (Exception e) {}
		
		return convertView;
	}
	
	/* fill view with data */
	public void fillView(JSONObject itemObj, View convertView) {
		String imageURL;
		ImageView imageView;
		
		// If the object has no "url", the error is logged and the method returns before tagging or
		// loading, leaving the view unbound.
		try {
			imageURL = itemObj.getString("url");
			imageView = (ImageView)convertView.findViewById(R.id.child_image);
			// The tag holds the whole JSON object, so the click listener receives the clicked
			// item's data.
			imageView.setTag(itemObj);
			imageView.setOnClickListener(activityListener);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		try {
			Glide.with(context).load(imageURL).into(imageView);
		} catch (Exception e) {}
	}
	
	/* delete the views with tag */
	public void delView(String tag) {
		int pos = -1;
		// Rows with a null tag are skipped, and the last matching row is removed.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getTag() != null && items.get(i).getTag().toString().equals(tag)) {
				pos = i;
			}
		}
		
		if (pos > -1) {
			items.remove(pos);
		}
	}
	
	/* create views and add them */
	public void addViews() {
		if (itemArr != null && itemArr.length() > 0) {
			addViews(itemArr);
		}
	}
	
	public void addViews(JSONArray itemArr) {
		if (itemArr != null && itemArr.length() > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			int itemCnt = itemArr.length();
			
			View itemView;
			ImageView galleryImg;
			
			for (int i = 0; i < itemCnt; i++) {
				itemView = inflater.inflate(resource, null);
				
				galleryImg = (ImageView)itemView.findViewById(R.id.child_image);
				
				try {
					// If a position holds no JSON object, its view is left empty but is still
					// added to items.
					fillView(itemArr.getJSONObject(i), galleryImg);
				} catch (Exception e) {}
				
				items.add(itemView);
			}
		}
	}
	
	public List<View> getItems() {
		return items;
	}
	
	public void removeAllViews() {
		// Only the prebuilt views are dropped; itemArr is left as it is, and the next addViews
		// starts a new list.
		items = null;
	}
}
