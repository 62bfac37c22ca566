/*
 * Holds the views built by ProfileTweetListItemAdapter and serves them by position. addViews
 * passes a JSON array to a new item adapter, appends the views it returns, and getView then
 * returns those views without recycling. The count comes from the built views, not from the JSON
 * array, so it stays 0 until addViews adds something.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProfileTweetListAdapter extends ImageLoader {
	
	private Context context;
	
	private JSONArray proArr;
	
	private List<View> items;
	
	private View.OnClickListener activityListener;
	
	public ProfileTweetListAdapter(Context context,View.OnClickListener activityListener,JSONArray proArr) {
		this.context = context;
		this.activityListener = activityListener;	
		this.proArr = proArr;
	}
	
	public int getCount() {
		
		if(items!=null) {
			
			return items.size();
		}
		
		return 0;
		
	}
	
	public Object getItem(int i) {
		return i;
	}
	public long getItemId(int i) {
		return i;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View viewLayout = null;
		
		// convertView is ignored and the prebuilt view is returned, so position must be below
		// items.size().
		viewLayout = items.get(position);
	
		return viewLayout;
	}
	
	public void delView(String itemID) {
		
		int index = -1;
		for(int i=0;i<items.size();i++) {
			
			View item = items.get(i);
		
			
			// Tags are the item ids set by the item adapter, and only the last matching view is
			// removed.
			String itemId = item.getTag().toString();
			
			if(itemId.equals(itemID)) {			
				index = i;
			}
		}
		
		if(index>-1) {
			
			items.remove(index);
		}
	}
	
	public void addViews() {
		
		
		if(this.proArr!=null&&this.proArr.length()>0) {
			addViews(this.proArr);
		}
	
	}
		
	public void addViews(JSONArray itemArr) {
		
		if(itemArr!=null&&itemArr.length()>0) {
			
			if(items==null) {
				items = new ArrayList<View>();
			}

			// A new item adapter is made for each batch, and it returns only the views that were
			// built without error.
			ProfileTweetListItemAdapter tweetAdapter = new ProfileTweetListItemAdapter(this.context,this.activityListener,itemArr);
						
			List<View> views = tweetAdapter.getViews();

			items.addAll(views);
			

		}
	}
	
	public List<View> getItems() {
		return items;
	}
}
