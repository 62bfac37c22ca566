/*
 * Shows a list of prebuilt step views, each made by ContractStepListItemAdapter from a JSON array
 * of steps, and can append further batches or drop views by tag. getView ignores recycling and
 * returns the stored view for a position, so getCount is zero until a batch has been added.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ContractStepListAdapter extends ImageLoader {

	private Context context;
    private View.OnClickListener activityListener;
    private List<View> items;
    private boolean editable;
    private JSONArray itemArr;
    
    public ContractStepListAdapter(Context context, View.OnClickListener activityListener, JSONArray itemArr, boolean editable ) {
		this.context = context;
		this.activityListener = activityListener;	
		this.editable = editable;
		this.itemArr = itemArr;
	}
	
	@Override
	public int getCount() {
		if(items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override  
    public Object getItem(int position) {  
        return position;  
    } 	

    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        return items.get(position);  
    }  	
    
    /**
     * Removes the last view whose tag string equals orderNo. The item adapter tags views with
     * their index within their own batch, so after two batches tag "0" exists twice and the later
     * one goes. Nothing happens when no tag matches.
     */
    public void delView(String orderNo) {
    	int delIndex = -1;
    	for(int i=0; i<items.size(); i++) {
    		if(items.get(i).getTag().toString().equals(orderNo)) {
    			delIndex = i;
    		}
    	}
    	if(delIndex > -1) {
    		items.remove(delIndex);
    	}	
    }
    
    
    public void addViews() {
    	if(itemArr != null && itemArr.length() > 0) {
    		addViews(itemArr);
    	}
    }
    
    /**
     * A non-empty array guarantees that getViews returns a list rather than null, so addAll never
     * receives null.
     */
    public void addViews(JSONArray resultArr) {
    	if(resultArr != null && resultArr.length() > 0) {
        	if(items == null) {
        		items = new ArrayList<View>();
        	}
            ArrayList<View> views = new ContractStepListItemAdapter(context, activityListener, resultArr, editable).getViews(); 
            items.addAll(views);
    	}

    }

	public List<View> getItems() {
		return items;
	}    
	
	
    /**
     * Dropping the list sets getCount back to zero; the next addViews starts a fresh list.
     */
    public void removeAllViews() {    		
    	items = null;  		
    }    

	

	@Override
	public long getItemId(int position) {
		return position;
	}

}
