/*
 * Keeps a growing list of prebuilt gallery item views and serves them to a list, with
 * ProductGalleryListItemAdapter building each batch from raw gallery strings. getCount and getView
 * read only this list, so nothing shows until addViews runs, and convertView is never reused.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Product Gallery List adapter
 */
public class ProductGalleryListAdapter extends ImageLoader {

	private Context context;
	private String[] resultArr;
	private OnClickListener activityListener;
	private List<View> items;
	
	public ProductGalleryListAdapter(Context context, OnClickListener activityListener, String[] resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}

	
	@Override
	public int getCount() {
		int len = 0;
		if(items!=null)
			len = items.size();
		
		return len;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}
	
	/**
	 * Removes the last view whose tag equals delId. Every stored view needs a non-null tag, which
	 * the item adapter sets to the gallery id.
	 */
	public void delView(String delId){
		int pos = -1;
		for(int i=0; i<items.size(); i++){
			View comment = items.get(i);
			String viewId = comment.getTag().toString();
			if(viewId.equals(delId)){
				pos = i;
			}
		}
		if(pos>-1){
			items.remove(pos);
		}
	}
	
	/**
	 * renders views.
	 */
	public void addViews(){
		if(resultArr!=null && resultArr.length>0){
			addViews(resultArr);
		}
	}
	
	
	/**
	 * renders views.
	 */
	public void addViews(String[] result){
		if(result!=null && result.length>0){
			if(items==null){
				items = new ArrayList<View>(); 
			}	
			// A fresh item adapter is built for each batch, and only its views are kept.
			ArrayList<View> itemViews = new ProductGalleryListItemAdapter(context, activityListener,result).getViews();
			items.addAll(itemViews);
		}
	}
	
	/**
	 * renders views.
	 */
	public void addViews(String[] result, int pos){
		if(result!=null && result.length>0){
			if(items==null){
				items = new ArrayList<View>(); 
			}
			ArrayList<View> itemViews = new ProductGalleryListItemAdapter(context, activityListener,result).getViews();
			// Inserts the new batch at pos instead of appending, e.g. pos 0 puts the new items
			// first; pos must lie between 0 and the current size.
			items.addAll(pos, itemViews);
		}
	}
	
	
	
	public List<View> getItems(){
		return items;
	}

	
}
