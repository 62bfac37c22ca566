/*
 * Holds prebuilt product row views that ProductListItemAdapter builds in batches, passing along
 * the editable flag. getView serves these views directly without reusing convertView, and the item
 * count stays 0 until addViews has run.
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
 * Product info list adapter
 */
public class ProductListAdapter extends ImageLoader {

	private Context context;
	private String[] proArr;
	private OnClickListener activityListener;
	private List<View> items;
	private boolean editable;
	
	public ProductListAdapter(Context context, OnClickListener activityListener,  String[] proArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.editable = editable;
		this.proArr = proArr;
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
	 * Removes the last view whose tag string equals delId; items must exist and every stored view
	 * must carry a tag.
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
		if(proArr!=null && proArr.length>0){
			addViews(proArr);
		}
	}
	
	
	/**
	 * renders views.
	 */
	public void addViews(String[] products){
		// Each call appends a new batch, so calling addViews twice with the same array lists the
		// products twice.
		if(products!=null && products.length>0){
			if(items==null){
				items = new ArrayList<View>(); 
			}
			ArrayList<View> itemViews = new ProductListItemAdapter(context, activityListener,products, editable).getViews();
			items.addAll(itemViews);
		}
	}
	
	
	public List<View> getItems(){
		return items;
	}
	
}
