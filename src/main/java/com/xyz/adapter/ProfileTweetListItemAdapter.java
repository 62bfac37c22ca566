/*
 * Turns a JSON array of items into a list of finished row views in one pass through getViews;
 * getView returns null. Each row shows the title, post time, reply count and photo, and carries
 * the item id as its tag. Tapping the photo box or the title opens ItemActivity with that id,
 * while the option icon goes to the shared listener with the id as its tag.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.tweet.ItemActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileTweetListItemAdapter extends ImageLoader {
	
	private Context context;
	private View.OnClickListener activityListener;
	private JSONArray resultArr;
	
	public ProfileTweetListItemAdapter(Context context,View.OnClickListener activityListener,JSONArray resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}
	
	public int getCount() {
		if(resultArr!=null){
			return resultArr.length();
		}else {
			return 0;
		}
	}
	
	public Object getItem(int i) {
		return i;
	}
	public long getItemId(int i) {
		return i;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	public ArrayList<View> getViews() {
		
		// Stays null for a null or empty array, so in that case the caller gets null rather than
		// an empty list.
		ArrayList<View> views = null;
		
		if(resultArr!=null&&resultArr.length()>0) {
			
			views = new ArrayList<View>();
		
			for(int i=0;i<resultArr.length();i++) {
				
				// Any failure for one element, such as a missing key or a value that is not a
				// String in a cast, skips that element silently while the rest are still built.
				try {
					
					JSONObject obj = resultArr.getJSONObject(i);
					
					// Final so that the click listeners below can capture it.
					final String itemId =  (String)obj.get("id");
					
					String adderId =  (String)obj.get("adder_id");
					
					String adderName =  (String)obj.get("adder_name");
					
					String postTime = (String)obj.get("add_time");
					
					String itemPhoto = "";
					
					// item_photo is optional; without it the no-picture drawable is shown.
					if(obj.has("item_photo")) {
						itemPhoto = (String)obj.get("item_photo");
					}					
					
					String title =  (String)obj.get("name");
					
					String summary =  (String)obj.get("address");
					
					// The result is discarded, but the call still throws when "on_shelf" is
					// missing, which drops the element.
					Utils.toIntValue(obj.get("on_shelf"));
					
					View convertView = View.inflate(context, R.layout.common_1_photo, null);

					LinearLayout postBox = (LinearLayout)convertView.findViewById(R.id.postBox);
					// The photo box and the title start the same screen, passing the id under
					// "item_id".
					postBox.setOnClickListener(new View.OnClickListener() {			
						public void onClick(View v) {
							
							Bundle itemBundle = new Bundle();
							itemBundle.putString("item_id", itemId);
							Intent intent = new Intent();
							intent.setClass(context, ItemActivity.class);
							intent.putExtras(itemBundle);
							context.startActivity(intent);
							
						}
					});
							
					ImageView postPhotoIV = (ImageView)convertView.findViewById(R.id.postPhoto);
					if(!Utils.isNullOrEmpty(itemPhoto)) {
						loadImage(postPhotoIV,itemPhoto);
					} else {
						postPhotoIV.setImageResource(R.drawable.no_pic_hor);
					}
					
					
					
					// ProfileTweetListAdapter.delView matches rows by this tag.
					convertView.setTag(itemId);
					
					TextView itemTitleTv = (TextView)convertView.findViewById(R.id.itemTitle);
					itemTitleTv.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
							Bundle itemBundle = new Bundle();
							itemBundle.putString("item_id", itemId);
							Intent intent = new Intent();
							intent.setClass(context, ItemActivity.class);
							intent.putExtras(itemBundle);
							context.startActivity(intent);
										
						}
					});
					
					TextView posterNameTv = (TextView)convertView.findViewById(R.id.posterName);
					TextView repliesTv = (TextView)convertView.findViewById(R.id.replies);
					TextView postTimeTv = (TextView)convertView.findViewById(R.id.postTime);
					ImageView itemOptIv = (ImageView)convertView.findViewById(R.id.itemOpt);
					itemOptIv.setTag(itemId);
					itemOptIv.setOnClickListener(this.activityListener);
					itemOptIv.setVisibility(View.VISIBLE);
					
					

					itemTitleTv.setText(new StringBuffer(title));
					posterNameTv.setText(adderName);
					posterNameTv.setTag(adderId);
					// The poster name and id are set on the view, but the view stays hidden.
					posterNameTv.setVisibility(View.GONE);
					// The count is put in front of the text the layout already holds; this stays
					// correct because every row is newly inflated.
					repliesTv.setText((String)obj.get("replies_count")+repliesTv.getText());
					repliesTv.setTag(itemId);
					postTimeTv.setText(postTime);
					postTimeTv.setVisibility(View.VISIBLE);
					
					
					views.add(convertView);
					
				} catch (Exception e) {
				}
				
			}
			
		}
		
		return views;
		
	}
	
}
