/*
 * Keeps a growable list of friend-user row views. The rows are built in batches by
 * FriendUserListItemAdapter.getViews, which receives this adapter's context and click listener.
 * Batches can be appended, or inserted at a position, and rows can be removed by user id. getCount
 * and getView work only on this list, so nothing shows until an addViews call has filled it.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FriendUserListAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;
	private String[] resultArr;
	private List<View> items;
	
	public FriendUserListAdapter(Context context, View.OnClickListener activityListener, String[] resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}
	
	public int getCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}
	
	public Object getItem(int position) {
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}
	
	/**
	 * Compares each row's root tag with userId. Rows from FriendUserListItemAdapter carry the bare
	 * user id as that tag. When several rows match, the last one is removed, and with no match the
	 * list stays unchanged. addViews must have created the list first.
	 */
	public void delView(String userId) {
		int pos = -1;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getTag().toString().equals(userId)) {
				pos = i;
			}
		}
		
		if (pos > -1) {
			items.remove(pos);
		}
	}
	
	/* create views and add them */
	public void addViews() {
		if (resultArr != null && resultArr.length > 0) {
			addViews(resultArr);
		}
	}
	
	public void addViews(String[] resultArr) {
		if (resultArr != null && resultArr.length > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			// A short-lived item adapter is created only to build the views for this batch.
			FriendUserListItemAdapter listItemAdapter = new FriendUserListItemAdapter(context, activityListener, resultArr);
			ArrayList<View> viewsList = listItemAdapter.getViews();
			// getViews returns null only for a null or empty array, which the guard above already
			// excludes.
			items.addAll(viewsList);
		}
	}
	
	public void addViews(String[] resultArr, int position) {
		if (resultArr != null && resultArr.length > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			FriendUserListItemAdapter listItemAdapter = new FriendUserListItemAdapter(context, activityListener, resultArr);
			ArrayList<View> viewsList = listItemAdapter.getViews();
			// position must lie between 0 and the current size, or addAll throws
			// IndexOutOfBoundsException. For example, 0 puts the new batch ahead of all older
			// rows.
			items.addAll(position, viewsList); // insert views list at position
		}
	}
	
	public List<View> getItems() {
		return items;
	}
}
