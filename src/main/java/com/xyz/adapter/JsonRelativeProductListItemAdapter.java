/*
 * Turns a JSON array of product objects into inflated single-photo list rows through getViews,
 * while getView returns null. Each row shows the title, price, stars, poster, favourite count,
 * posting time, and either a video frame or the first photo. Every clickable part is bound to the
 * shared activity listener. Tags carry the ids the listener needs: the product id on the row,
 * photo, title and favourite count; the poster id on the poster's photo and name; and an on/off
 * prefix plus the product id on the favourite icon.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRelativeProductListItemAdapter extends ImageLoader {

	private View.OnClickListener activityListener;
	private Context context;
	/**
	 * May be null, in which case getCount reports 0 and getViews returns null.
	 */
	private JSONArray resultArr;
	private boolean editable;

	public JsonRelativeProductListItemAdapter(Context context,
											  View.OnClickListener activityListener,
											  JSONArray resultArr,
											  boolean editable) {
		super();

		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
		this.editable = editable;

	}

	@Override
	public int getCount() {
		if (this.resultArr != null) {
			return this.resultArr.length();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// single_photo_mode
	
	public ArrayList<View> getViews(){
		// Stays null for a null or empty array, so callers get null, not an empty list, in that
		// case.
		ArrayList<View> views = null;
		if (this.resultArr != null && this.resultArr.length() > 0) {

			views = new ArrayList<View>();
			for (int i = 0; i < this.resultArr.length(); i++) {
				// Each field below is read with getString or a cast. An entry that lacks any of
				// these keys, or is not a JSON object, throws and is skipped without a row, so the
				// result can hold fewer views than the array has entries.
				try {
					JSONObject o = (JSONObject) this.resultArr.get(i);
					String pId = o.getString("id");
					String uId = o.getString("adder_id");
					String uName = o.getString("adder_name");
					String uPhoto = o.getString("adder_photo");
					String pTime = o.getString("add_time");
					JSONArray photoArr = (JSONArray) o.get("photos");
					String ptTitle = o.getString("title");
					String pp = o.getString("price");
					String address = o.getString("city");
					int isTop = Utils.toIntValue(o.getString("is_top"),
							0);
					int isHot = Utils.toIntValue(o.getString("is_hot"),
							0);
					int isShop = Utils.toIntValue(
							o.getString("isShop"), 0);
					int isShopExpired = Utils.toIntValue(
							o.getString("isShopExpired"), 0);
					String wxNo = o.getString("weixin");
					String phoneNo = o.getString("phone");
					String favs_count = o.getString("favs_count");
					boolean faved = Utils.toBooleanValue(o
							.getString("faved"));
					String videoUrl = o.getString("video_url").trim();
					String newPercentage = o.getString("new_percentage")
							.trim();
					int itemNew = Utils.toIntValue(
							o.getString("item_new"), 0);
					int inventory = Utils.toIntValue(
							o.getString("inventory"), 0);
					String itemType = o.getString("item_type").trim();
					String stars = o.getString("stars").trim();

					View convView = View.inflate(context,
							R.layout.list_item_1_photo, null);
					// The root tag is the product id, which JsonRelativeProductListAdapter.delView
					// matches.
					convView.setTag(pId);
					ImageView photoView = (ImageView) convView
							.findViewById(R.id.postPhoto);
					photoView.setTag(pId);
					photoView.setOnClickListener(activityListener);
					ImageView contactsTag = (ImageView) convView
							.findViewById(R.id.proContactsTag);
					// The contact badge appears when either the weixin or the phone field is
					// non-empty.
					if (!Utils.isNullOrEmpty(wxNo)
							|| !Utils.isNullOrEmpty(phoneNo)) {
						contactsTag.setVisibility(View.VISIBLE);
					}
					// shopTag
					ImageView shopTag = (ImageView) convView
							.findViewById(R.id.proShopTag);
					// The shop badge needs a shop flag of 1 together with an expiry flag of 0.
					if (isShop == 1 && isShopExpired == 0) {
						shopTag.setVisibility(View.VISIBLE);
					}
					// video exist?
					FrameLayout videoBox = (FrameLayout) convView
							.findViewById(R.id.videoItemBox);
					ImageView videoView = (ImageView) convView
							.findViewById(R.id.videoItem);

					// A video URL takes the place of photos: Glide loads it into the video frame
					// and the photo view keeps its layout visibility. Without a video, the first
					// photo url is loaded, or the default picture when photos is empty.
					if (!Utils.isNullOrEmpty(videoUrl)) {
						Glide.with(context).load(videoUrl).into(videoView);
						videoBox.setVisibility(View.VISIBLE);
					} else {
						// photo
						if (photoArr.length() == 0) {
							photoView.setImageResource(R.drawable.def_pic);
						} else {
							JSONObject j = (JSONObject) photoArr.get(0);
							String photoUrl = j.getString("url");
							loadImage(photoView, photoUrl);
						}
						photoView.setVisibility(View.VISIBLE);
					}

					TextView titleView = (TextView) convView
							.findViewById(R.id.itemTitle);

					titleView.setTag(pId);
					titleView.setOnClickListener(activityListener);

					TextView priceView = (TextView) convView
							.findViewById(R.id.itemPrice);
					LinearLayout itemStarsBox = (LinearLayout) convView
							.findViewById(R.id.itemStarsBox);

					ImageCircleView adderPhotoView = (ImageCircleView) convView
							.findViewById(R.id.adderPhoto);
					loadImage(adderPhotoView, uPhoto);
					adderPhotoView.setTag(uId);
					adderPhotoView.setOnClickListener(activityListener);
					TextView adderView = (TextView) convView
							.findViewById(R.id.posterName);
					ImageView favsIcon = (ImageView) convView
							.findViewById(R.id.favsIcon);
					favsIcon.setOnClickListener(activityListener);
					TextView favsCount = (TextView) convView
							.findViewById(R.id.favsCount);
					favsCount.setText(favs_count);
					favsCount.setTag(pId);
					if (faved) {
						favsIcon.setImageResource(R.drawable.wish_on);
						// The prefix lets the listener read the current favourite state from the
						// tag, for example "on" + "42" for faved product 42 and "off42" otherwise.
						favsIcon.setTag("on" + pId);
						favsCount.setTextColor(context.getResources().getColor(
								R.color.red_letter));
					} else {
						favsIcon.setTag("off" + pId);
						favsCount.setTextColor(context.getResources().getColor(
								R.color.middle_grey));
					}

					TextView pLabel = (TextView) convView
							.findViewById(R.id.postTime);

					View profileBtns = convView
							.findViewById(R.id.profileBtns);
					TextView topBtn = (TextView) convView
							.findViewById(R.id.topBtn);
					TextView delBtn = (TextView) convView
							.findViewById(R.id.delBtn);
					TextView modBtn = (TextView) convView
							.findViewById(R.id.modBtn);

					StringBuffer ttl = new StringBuffer(ptTitle);
					// An empty price string leaves the price view at its layout visibility.
					if (!Utils.isNullOrEmpty(pp)) {

						priceView.setText(pp);
						priceView.setVisibility(View.VISIBLE);

					}

					Utils.setStarImage(stars, itemStarsBox);

					titleView.setText(ttl);

					adderView.setText(uName);
					adderView.setTag(uId);
					adderView.setOnClickListener(activityListener);
					if (this.editable){
						// owner of the item gets the edit buttons instead of the poster name
						if (uId.equals("" + AppConst.userState.getUserId())) {
							adderView.setVisibility(View.GONE);
							profileBtns.setVisibility(View.VISIBLE);
							topBtn.setTag(pId);
							topBtn.setOnClickListener(activityListener);
							delBtn.setTag(pId);
							delBtn.setOnClickListener(activityListener);
							modBtn.setTag(pId);
							modBtn.setOnClickListener(activityListener);
						}
					}

					pLabel.setText(pTime);

					views.add(convView);
				} catch (Exception ex) {

				}
			}
		}

		return views;

	}

	/**
	 * Returns null; rows come only from getViews.
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		return null;
	}

}
