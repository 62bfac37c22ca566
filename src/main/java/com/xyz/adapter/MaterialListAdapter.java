/*
 * Renders a JSON array of material posts, each shown either as a video thumbnail or as a photo.
 * getView reuses a holder per row, stores the row's current JSON object in it, passes the object
 * to fillView and sets activityListener on the row. fillView reads the item fields, picks between
 * video and photo, shows the manage box for the "seller" role, and tags the option button with the
 * item object after adding the role to it. addViews separately builds a detached list of filled
 * views for getItems, delView and removeAllViews.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.MaterialListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaterialListAdapter extends ImageLoader {
	
	protected LayoutInflater inflater;
	private JSONArray itemArr;
	protected int		            resource;
	protected Context               context;
	private List<View> items;
	private View.OnClickListener activityListener;
	private View.OnClickListener rootActivityListener;
	private String role;
	private String opt;
	
	public MaterialListAdapter(Context context, int resource, JSONArray itemArr, String role, String opt
			, View.OnClickListener activityListener, View.OnClickListener rootActivityListener)
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		// The constructor turns null into an empty array, but setItemArr stores null as given,
		// which is why getCount still checks for null.
		if(itemArr == null){
			this.itemArr = new JSONArray() ;
		}
		else
		{
			this.itemArr = itemArr;
		}
		this.role = role;
		this.opt = opt;

		this.activityListener = activityListener;
		this.rootActivityListener = rootActivityListener;
	}
	
	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		this.itemArr = itemArr;
	}

	@Override
	public int getCount() {
		if( itemArr != null ){
			return itemArr.length();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		try{
			// An index outside the array makes JSONArray throw, and the catch turns that into
			// null.
			return itemArr.get(position);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		MaterialListHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate( this.resource, null);
			
			holder = new MaterialListHolder();
			holder.itemView = (LinearLayout) convertView.findViewById(R.id.materialItem);
			
			convertView.setTag(holder);
		} else {
			holder = (MaterialListHolder) convertView.getTag();
		} 
		
		try{
			// If this throws, fillView and the listener below are skipped, and the recycled row
			// keeps its old content.
			holder.item = itemArr.getJSONObject(position);
			fillView(holder.item, holder.itemView);
				
			// fillView catches its own exceptions, so the listener is still set when only the
			// filling fails.
			holder.itemView.setOnClickListener(this.activityListener);
		}
		catch( Exception e )
		{
		}

		return convertView;
	}
	
	public void fillView( JSONObject itemObj, View view )
	{
		try{
			// These six keys are read with getString, so a missing one throws. The outer catch
			// then leaves every widget below unchanged.
			String itemId = itemObj.getString("id");
			String title = itemObj.getString("title");
			String desc = itemObj.getString("desc");
			
			String videoUrl = itemObj.getString("video_url");
			String itemUserId = itemObj.getString("item_id");
			String itemType = itemObj.getString("item_type");
			
			// The optional fields default to an empty string, and photo stays null when absent.
			String itemAlbumId = "";
			if(itemObj.has("album_id")){
				itemAlbumId = itemObj.getString("album_id");
			}
			String addedTime = "";
			if(itemObj.has("add_time_format")){
				addedTime = itemObj.getString("add_time_format");
			}
			
			JSONObject photo = null;
			if(itemObj.has("photo"))
			{
				photo = itemObj.getJSONObject("photo");
			}
			
			LinearLayout materialItemLayout = (LinearLayout) view.findViewById(R.id.materialItem);
			
			ImageView postPhotoView = (ImageView) view.findViewById(R.id.postPhoto);
			
			FrameLayout videoItemBox = (FrameLayout) view.findViewById(R.id.videoItemBox);
			ImageView videoItemView = (ImageView) view.findViewById(R.id.videoItem);
			// A non-empty video_url takes precedence: the photo view is hidden and the URL is
			// loaded into the video thumbnail.
			if(!Utils.isNullOrEmpty(videoUrl))
			{
				postPhotoView.setVisibility(View.GONE);
				videoItemBox.setVisibility(View.VISIBLE);
				
				// 加载服务器图片
				try{
					Glide.with(context).load( videoUrl ).into( videoItemView );
				}
				catch(Exception e)
				{}
			}
			else
			{
				videoItemBox.setVisibility(View.GONE);
				postPhotoView.setVisibility(View.VISIBLE);
				
				if( photo == null ){
					// An item without a photo object shows the placeholder drawable.
					postPhotoView.setImageResource( R.drawable.no_pic_vertical );
				}
				else{
					try {
						String urlNormal = photo.getString("url_normal");
						// Only the suffixes "gif" and "GIF" go to the inherited loadImage; for
						// example, "a.Gif" still goes to Glide.
						if (urlNormal.endsWith("gif") || urlNormal.endsWith("GIF") ) {
							loadImage(postPhotoView, urlNormal);
						} else {
							// 加载服务器图片
							Glide.with(context).load(urlNormal).into(postPhotoView);
						}
					}
					catch(Exception e)
					{}
				}
				
			}
			
			RelativeLayout profileManageBox = (RelativeLayout) view.findViewById(R.id.profileManageBox);
			//根据不同身份 显示/不显示管理功能
			if("seller".equals(this.role)){
				profileManageBox.setVisibility(View.VISIBLE);
			}
			else
			{
				profileManageBox.setVisibility(View.GONE);
			}
			TextView itemTitleView = (TextView) view.findViewById(R.id.itemTitle);
			itemTitleView.setText( title );
			
			TextView postTimeView = (TextView) view.findViewById(R.id.postTime);
			postTimeView.setText( addedTime );
			
			ImageView materialOptButton = (ImageView) view.findViewById(R.id.itemOpt);
			// This writes "role" into the same object held in itemArr, so the listener receives
			// the whole item plus the role through the tag.
			itemObj.put("role", this.role);
			materialOptButton.setTag( itemObj );
			materialOptButton.setOnClickListener(this.activityListener);
			
			ImageView iconEntryIcon = (ImageView) view.findViewById(R.id.iconEntry);
			// The icon is hidden only when the role is "seller" and opt is not "send"; for
			// example, role "seller" with opt "send" still shows it.
			if( "send".equals( this.opt )
					|| !"seller".equals(this.role) 
					){
				iconEntryIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				iconEntryIcon.setVisibility(View.GONE);
			}
			
			//根据不同身份 显示/不显示管理功能
			if("seller".equals(this.role)){
				profileManageBox.setVisibility(View.VISIBLE);
			}
			else
			{
				profileManageBox.setVisibility(View.GONE);
			}
			
		}
		catch( Exception e )
		{
		}
	}
	
	public void delView( String imgId ){
		// Without this early return, items.size() would be called on null before any addViews.
		if(items == null){
			return;
		}
		int itemIndex = -1;
		// All views are scanned, and only the last one whose tag string equals imgId is removed.
		for(int i=0; i<items.size(); i++)
		{
			Object tag = items.get(i).getTag();
			if(tag != null && tag.toString().equals(imgId))
			{
				itemIndex = i;
			}
		}
		if(itemIndex > -1){
			items.remove(itemIndex);
		}
	}
	
	public void addViews()
	{
		// This delegates even for an empty array, because the overload checks for null and empty
		// itself.
		addViews( this.itemArr );
	}
	
	public void addViews( JSONArray itemArr )
	{
		if( itemArr != null && itemArr.length() > 0 )
		{
			if(items == null){
				items = new ArrayList<View>();
			}
			View itemView = null;
			for (int index = 0; index < itemArr.length(); index++) {
				itemView = inflater.inflate(this.resource, null);
				
				// fillView gets the materialItem layout, so all its lookups search beneath that
				// layout rather than the whole inflated view.
				LinearLayout materialItem = (LinearLayout) itemView.findViewById(R.id.materialItem);
				try{
					fillView(itemArr.getJSONObject(index), materialItem);
				}
				catch( Exception e )
				{}
				
				items.add(itemView);
			}
			
		}
	}
	
	public List<View> getItems(){
		return items;
	}
	
	public void removeAllViews()
	{
		// The list is set to null rather than cleared; the next addViews creates a new one.
		items = null;
	}
}
