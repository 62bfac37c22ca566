/*
 * Turns each gallery record string into an inflated item view showing the title, poster name and
 * photo, post time, first site photo and like state. The views are tagged with the gallery or
 * poster id, so one shared listener can tell which item and control was tapped. Only getViews
 * produces views; getView returns null, so the calling list adapter holds the results.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;
import com.xyz.utils.ZoomableSlideImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Product Gallery List item adapter
 */
public class ProductGalleryListItemAdapter extends ImageLoader {

	private Context context;
	private String[] resultArr;
	private OnClickListener activityListener;
	/**
	 * Passed as both width and height for the poster thumbnail load.
	 */
	private final int PHOTO_WIDTH_THUMB = 40;

	public ProductGalleryListItemAdapter(Context context, OnClickListener activityListener, String[] resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}

	
	@Override
	public int getCount() {
		int len = 0;
		if(resultArr!=null)
			len = resultArr.length;
		
		return len;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public ArrayList<View> getViews(){
		ArrayList<View> items = null;
		
		// Returns null when there are no records.
		if(resultArr!=null && resultArr.length>0){
			items = new ArrayList<View>();
			for(int i=0; i<resultArr.length; i++){
				View convertView = View.inflate(context, R.layout.item_gallery, null);

				LinearLayout socialSection = (LinearLayout)convertView.findViewById(R.id.socialSection);
				socialSection.setOnClickListener(activityListener);

				TextView title = (TextView)convertView.findViewById(R.id.ititle);
				ImageView posterPhoto = (ImageView)convertView.findViewById(R.id.posterPhoto);
				posterPhoto.setOnClickListener(activityListener);
				TextView posterName = (TextView)convertView.findViewById(R.id.posterName);
				posterName.setOnClickListener(activityListener);
				TextView postTime = (TextView)convertView.findViewById(R.id.postTime);

				ImageView skipItem = (ImageView)convertView.findViewById(R.id.skipItem);
				skipItem.setOnClickListener(activityListener);
				
				ImageView likeItem = (ImageView)convertView.findViewById(R.id.likeItem);
				likeItem.setOnClickListener(activityListener);
				ImageView likedItem = (ImageView)convertView.findViewById(R.id.likedItem);
				likedItem.setOnClickListener(activityListener);

				String gallery = resultArr[i];
				// The -1 limit keeps trailing empty fields, so indices up to 15 stay valid when
				// the last fields are blank; a record still needs at least 16 fields. Fields used:
				// 0 id, 1 encoded title, 4 time, 11 poster id, 12 encoded poster name, 13 poster
				// photo path, 14 encoded image markup, 15 encoded likers.
				String[] itemArr = gallery.split(LesConst.VALUE_SP, -1);

				String mid = itemArr[0];
				convertView.setTag(mid);//item container
				socialSection.setTag(mid);
				likeItem.setTag(mid);
				likedItem.setTag(mid);
				skipItem.setTag(mid);

				String mtitle = Utils.decodeUTF8(itemArr[1]).trim();
				title.setText(mtitle);
				title.setTag(mid);

				String posterId = itemArr[11];
				String posterUname = Utils.decodeUTF8(itemArr[12]);
				posterName.setText(posterUname);
				posterName.setTag(posterId);
				//poster photo
				String posterPhotoUrl = itemArr[13];
				// The poster photo path is relative to the site root, so the root is prefixed.
				loadZoomedImage(posterPhoto, LesConst.WEBSITE_ROOT+posterPhotoUrl, PHOTO_WIDTH_THUMB, PHOTO_WIDTH_THUMB);
				posterPhoto.setTag(posterId);
				postTime.setText(itemArr[4]);
				//photo
				String imgArr = Utils.decodeUTF8(itemArr[14]).trim();
				List<String> photos = Utils.filterOutImgList(imgArr);
				photos = Utils.filterOutSitePhoto(photos);

				ZoomableSlideImageView bigPic = (ZoomableSlideImageView)convertView.findViewById(R.id.bigPic);
				// When no photos remain after both filters, the big picture keeps the layout's
				// default and gets no tag.
				if(photos!=null && photos.size()>0){
					String imgUrl = LesConst.WEBSITE_ROOT+photos.get(0);
					bigPic.setTag(imgUrl);
					parseGalleryPhotoInfo(context, bigPic, imgUrl);
				}

				//likes
				String likers = Utils.decodeUTF8(itemArr[15]).trim();
				// likers holds entries separated by OBJECT_SP, each with fields whose first is a
				// user id; any entry matching the current user marks the item as liked.
				boolean liked = false;
				if(!Utils.isNullOrEmpty(likers)){
					String[] lickerArr = likers.split(LesConst.OBJECT_SP);
					for(int j=0; j < lickerArr.length; j++){
						String liker = lickerArr[j];
						String[] likeUser = liker.split(LesConst.VALUE_SP);
						long userId = Utils.toLongValue(likeUser[0]);
						if(userId == AppConst.userState.getUserId()){
							liked = true;
						}
					}
				}
				// The like and liked icons swap so exactly one is visible, e.g. a liked item shows
				// only likedItem.
				if(liked){
					likeItem.setVisibility(View.GONE);
					likedItem.setVisibility(View.VISIBLE);
				}else{
					likeItem.setVisibility(View.VISIBLE);
					likedItem.setVisibility(View.GONE);
				}

				items.add(convertView);
			}
		}	
		return items;
	}

	
}
