/*
 * Backs a grid of local image paths through two paths. getView reuses a holder per row and passes
 * each path to fillView, which tags the image with its position, attaches the activity's click
 * listener and loads the path with Glide. addViews builds a separate detached list of inflated
 * views, which callers read with getItems, prune with delView and drop with removeAllViews. Both
 * paths read itemArr, which the constructor and setItemArr never leave null.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.LocalGridListHolder;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

public class LocalGridImageAdapter extends ImageLoader {
	
	protected LayoutInflater inflater;
	private List<String> itemArr;
	protected int		            resource;
	private Context                 context;
	private List<View> items;
	private View.OnClickListener activityListener;
	
	/**
	 * A null list becomes an empty one, so getCount returns 0 and addViews does nothing, with no
	 * null checks needed later.
	 */
	public LocalGridImageAdapter(Context context, int resource, List<String> itemArr
			, View.OnClickListener activityListener)
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		if(itemArr == null){
			this.itemArr = new ArrayList<String>() ;
		}
		else
		{
			this.itemArr = itemArr;
		}

		this.activityListener = activityListener;
	}
	
	public List<String> getItemArr() {
		return itemArr;
	}

	public void setItemArr(List<String> itemArr) {
		if(itemArr == null){
			this.itemArr = new ArrayList<String>() ;
		}
		else
		{
			this.itemArr = itemArr;
		}
	}

	@Override
	public int getCount() {
		if( itemArr != null ){
			return itemArr.size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// A position outside the list returns null instead of throwing; for example, position 3 on
		// a three-item list.
		try{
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
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		LocalGridListHolder holder;
		if (convertView == null) {
			// The holder caches the ImageView, so a recycled row skips the findViewById lookup.
			convertView = inflater.inflate( this.resource, null);
			
			holder = new LocalGridListHolder();
			holder.itemView = (ImageView) convertView.findViewById(R.id.child_image);
			
			convertView.setTag(holder);
		} else {
			holder = (LocalGridListHolder) convertView.getTag();
		} 
		
		try{
			// The holder's view is the ImageView itself, and fillView's
			// findViewById(R.id.child_image) matches a view's own id, so the lookup finds it.
			fillView(itemArr.get(position), position, holder.itemView);
			holder.itemObj = ""+position;
		}
		catch( Exception e )
		{
		}

		return convertView;
	}
	
	public void fillView( String itemImagePath, int itemPosition, View view )
	{
		try{
			ImageView itemImageView = (ImageView) view.findViewById(R.id.child_image);
			// The tag is the position as a string, for example "4". It is the only per-item value
			// the shared listener gets from the clicked view.
			itemImageView.setTag( "" + itemPosition );
			itemImageView.setOnClickListener( this.activityListener );
			
			try{
                // A Glide failure is caught here, so the tag and listener set above stay in place.
                Glide.with(context).load( itemImagePath ).into( itemImageView );
			}
			catch( Exception e )
			{}
			
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Every view is scanned, and only the last one whose tag string equals imgPosition is removed.
	 */
	public void delView( String imgPosition ){
		int itemIndex = -1;
		for(int i=0; i<items.size(); i++)
		{
			if(items.get(i).getTag() != null && items.get(i).getTag().toString().equals(imgPosition))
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
		if(this.itemArr != null && this.itemArr.size() > 0){
			addViews( this.itemArr );
		}
	}
	
	public void addViews( List<String> itemArr )
	{
		if( itemArr != null && itemArr.size() > 0 )
		{
			// The list is created lazily, so repeated calls append to it. getItems returns null
			// until the first non-empty addViews and again after removeAllViews.
			if(items == null){
				items = new ArrayList<View>();
			}
			View itemView = null;
			for (int index = 0; index < itemArr.size(); index++) {
				itemView = inflater.inflate(this.resource, null);
				
				ImageView itemImageView = (ImageView) itemView.findViewById(R.id.child_image);
				try{
					// Positions restart at 0 on each call, so views from a second list get tags
					// "0", "1" and so on again.
					fillView( itemArr.get(index), index, itemImageView );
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
		// The list is set to null rather than cleared, so the next addViews starts a fresh list.
		items = null;
	}
}
