/*
 * Turns each record string into a fully wired friend-user row. The record is split on
 * LesConst.VALUE_SP, and the code reads the fields by index: 0 user id, 1 name, 2 photo path, 3
 * interest, 4 profession, 8 request flag, 9 greeting, 10 add time and 11 the list of users who
 * liked. The photo, name, add-friend and flirt views are tagged with the id plus the encoded name.
 * The root view and the like button are tagged with the id alone. Every clickable part gets the
 * listener passed in.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;

public class FriendUserListItemAdapter extends ImageLoader {
	private final int PHOTO_WIDTH = 60;
	private Context context;
	private View.OnClickListener activityListener;
	private String[] resultArr;
	
	public FriendUserListItemAdapter(Context context, View.OnClickListener activityListener, String[] resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}
	
	/**
	 * Always returns null; rows are obtained through getViews instead.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	/**
	 * Counts records, not views.
	 */
	public int getCount() {
		if (resultArr != null) {
			return resultArr.length;
		} else {
			return 0;
		}
	}
	
	public Object getItem(int position) {
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns null when resultArr is null or empty, and otherwise one view per record, in record
	 * order.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> itemViews = null;
		
		if (resultArr != null && resultArr.length > 0) {
			itemViews = new ArrayList<View>();
			
			for (int i = 0; i < resultArr.length; i++) {
				View itemView = View.inflate(context, R.layout.friend_user_item_v2, null);
				
				ImageView userPhotoImg = (ImageView)itemView.findViewById(R.id.userPhoto);
				TextView userNameText = (TextView)itemView.findViewById(R.id.userName);
				TextView sayHiTitleText = (TextView)itemView.findViewById(R.id.sayHiTitle);
				TextView interestText = (TextView)itemView.findViewById(R.id.interest);
				TextView professionText = (TextView)itemView.findViewById(R.id.profession);
				TextView addFriendBtn = (TextView)itemView.findViewById(R.id.addFriendBtn);
				TextView flirtBtn = (TextView)itemView.findViewById(R.id.flirtBtn);
				TextView sayHiWordsText = (TextView)itemView.findViewById(R.id.sayHiWords);
				TextView addTimeText = (TextView)itemView.findViewById(R.id.addTime);
				RelativeLayout likeUserBtn = (RelativeLayout)itemView.findViewById(R.id.likeUserBtnWrapper);
				TextView likeUserText = (TextView)itemView.findViewById(R.id.likeBtn);
				// Tagged NO at first. It is switched to YES below only if the current user is
				// found among the likers.
				likeUserText.setTag(LesConst.NO); /* 0-not like, 1-liked*/
				LinearLayout likesBox= (LinearLayout)itemView.findViewById(R.id.likesBox);
				
				String tmpStr = resultArr[i];
				// The limit of -1 keeps trailing empty fields. For example, "a" + VALUE_SP +
				// VALUE_SP gives three elements, not one, so empty trailing fields still have
				// indexes. Each record needs at least twelve fields, because index 11 is read
				// below and there is no catch in this method.
				String[] tmpArr = tmpStr.split(LesConst.VALUE_SP, -1);
				String userId = tmpArr[0];
				itemView.setTag(userId);
				itemView.setOnClickListener(activityListener);
				
				String userName = Utils.decodeUTF8(tmpArr[1]);
				String photoURL = tmpArr[2];
				String interest = Utils.decodeUTF8(tmpArr[3]).trim();
				String profession = Utils.decodeUTF8(tmpArr[4]).trim();
				
				/* 0-sent friend request, 1-add friend without accept*/
				int reqFlag = Utils.toIntValue(tmpArr[8],0);
				// A flag other than FRIEND_REQUESTED or FRIEND_ADDED leaves both buttons and the
				// title as the layout defines them.
				if(reqFlag==LesConst.FRIEND_REQUESTED){
					addFriendBtn.setVisibility(TextView.VISIBLE);
					sayHiTitleText.setText(R.string.post_a_friend_req);
				}else if(reqFlag==LesConst.FRIEND_ADDED){
					flirtBtn.setVisibility(TextView.VISIBLE);
					sayHiTitleText.setText(R.string.post_a_hi);
				}
				
				/* add say hi words and the time when add friend */
				String sayHiWords = Utils.decodeUTF8(tmpArr[9]).trim();
				// An empty greeting or add time leaves that view as the layout defines it.
				if (!Utils.isNullOrEmpty(sayHiWords)) {
					sayHiWordsText.setText(sayHiWords);
					sayHiWordsText.setVisibility(TextView.VISIBLE);
				}
				
				String addTime = Utils.decodeUTF8(tmpArr[10]).trim();
				if (!Utils.isNullOrEmpty(addTime)) {
					addTimeText.setText(addTime);
					addTimeText.setVisibility(TextView.VISIBLE);
				}
				
				// The name is re-encoded after decoding, so the combined tag carries it in encoded
				// form after the id and OBJECT_SP.
				String tagStr = userId +  LesConst.OBJECT_SP + Utils.encodeUTF8(userName);
				
				loadZoomedImage(userPhotoImg, LesConst.WEBSITE_ROOT + photoURL, PHOTO_WIDTH, PHOTO_WIDTH);
				userPhotoImg.setTag(tagStr);
				
				userNameText.setText(userName);
				userNameText.setTag(tagStr);
				
				// A blank interest or profession leaves the layout's text in place.
				if (!"".equals(interest)) {
					interestText.setText(interest);
				}
				if (!"".equals(profession)) {
					professionText.setText(profession);
				}
				
				addFriendBtn.setOnClickListener(activityListener);
				addFriendBtn.setTag(tagStr);
				
				flirtBtn.setOnClickListener(activityListener);
				flirtBtn.setTag(tagStr);
				
				likeUserBtn.setOnClickListener(activityListener);
				likeUserBtn.setTag(userId);
				// The likers field holds entries separated by OBJECT_SP, each entry being an id
				// and an encoded name joined by VALUE_SP.
				String likedUserStr=Utils.decodeUTF8(tmpArr[11]).trim();
				boolean isCurrUserLiked=false;
				if(!Utils.isNullOrEmpty(likedUserStr)){
					likesBox.setVisibility(ImageView.VISIBLE);
					LinearLayout layout = (LinearLayout)likesBox.findViewById(R.id.likes);
					LayoutInflater viewInflater = LayoutInflater.from(context);
					String[] likedUserArr = likedUserStr.split(LesConst.OBJECT_SP);
					TextView userText;
					TextView userSep;
					for(int j=0;j<likedUserArr.length;j++){
						// All fields of the outer record have been read by this point, so reusing
						// tmpArr for each liker entry loses nothing.
						tmpArr = likedUserArr[j].split(LesConst.VALUE_SP);
						String likeUserId = tmpArr[0];
						String likeUserName = Utils.decodeUTF8(tmpArr[1]);
						// The liker id is compared as a number with the logged-in user's id from
						// AppConst.userState.
						if(Utils.toLongValue(likeUserId) == AppConst.userState
								.getUserId()){
							isCurrUserLiked=true;
						}
						userText = (TextView) viewInflater.inflate(
								R.layout.user_link_item, null);
						userText.setText(likeUserName);
						userText.setTag(likeUserId); 
						userText.setOnClickListener(activityListener);
						layout.addView(userText);
						// A separator follows every name except the last, so three likers produce
						// name, separator, name, separator, name.
						if (j != likedUserArr.length - 1) {
							userSep = (TextView) viewInflater.inflate(
									R.layout.link_item_sep, null);
							userSep.setTag(likeUserId);
							layout.addView(userSep);
						}		
					}
				}
				// If the current user is among the likers, the button offers cancel, and its tag
				// YES records the liked state.
				if(isCurrUserLiked){
					likeUserText.setText(R.string.cancel);
					likeUserText.setTag(LesConst.YES);
				}
				
				itemViews.add(itemView);
			}
		}
		return itemViews;
	}
}
