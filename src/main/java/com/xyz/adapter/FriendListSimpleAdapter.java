/*
 * Builds one row view per friend record ahead of time and serves those prebuilt views by position.
 * Each record string is split on LesConst.VALUE_SP into user id, encoded name and photo path, and
 * the id is set as the tag of the row, the photo and the name. The list holds nothing until
 * addViews runs, so getCount reports zero before then.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

public class FriendListSimpleAdapter extends ImageLoader {
	/**
	 * Passed as both width and height of the zoomed photo, so every photo is requested at 60 by
	 * 60.
	 */
	private final int PHOTO_WIDTH = 60;
	private Context context;
	private List<View> items;
	/**
	 * Kept only for the no-argument addViews; the overload that takes an array ignores it.
	 */
	private String[] friendArr;
	
	public FriendListSimpleAdapter(Context context, String[] friendArr) {
		this.context = context;
		this.friendArr = friendArr;
	}
	
	/**
	 * Counts built views, not records, so a record that failed to build lowers the count.
	 */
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
	
	/**
	 * convertView is ignored and the prebuilt view for the position is returned, so each row keeps
	 * its own instance.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}
	
	public List<View> getItems() {
		return items;
	}
	
	/* create views and add them in here */
	public void addViews() {
		addViews(friendArr);
	}
	
	/**
	 * Each call appends to any views already built, so passing the same array twice shows every
	 * friend twice.
	 */
	public void addViews(String[] friendArr) {
		if (friendArr != null && friendArr.length > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			String[] userArr;
			View itemView;
			String userId;
			ImageView userPhotoImg;
			TextView userNameText;
			
			for (int i = 0; i < friendArr.length; i++) {
				try {
					// Example: "42" + VALUE_SP + name + VALUE_SP + path gives id "42", name at
					// index 1 and path at index 2. A record with fewer than three fields throws at
					// index 2 before the row is added.
					userArr = friendArr[i].split(LesConst.VALUE_SP);
					userId = userArr[0];
					
					itemView = View.inflate(context, R.layout.friend_item_simple, null);
					itemView.setTag(userId);
					
					userPhotoImg = (ImageView)itemView.findViewById(R.id.userPhoto);
					userNameText = (TextView)itemView.findViewById(R.id.userName);
					
					// The photo address is WEBSITE_ROOT followed by the record's path.
					loadZoomedImage(userPhotoImg, LesConst.WEBSITE_ROOT + userArr[2], PHOTO_WIDTH, PHOTO_WIDTH);
					userPhotoImg.setTag(userId);
					
					userNameText.setText(Utils.decodeUTF8(userArr[1]));
					userNameText.setTag(userId);
					
					items.add(itemView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
