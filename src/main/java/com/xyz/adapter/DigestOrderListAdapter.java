/*
 * Holds views for a list of income records, built by DigestOrderListItemAdapterV2 from the JSON
 * string stored in a Bundle under AppConst.RESULT_LIST. Each addViews call appends a batch,
 * removeAllViews clears them, and getView returns the stored view for a position, so getCount is
 * zero until a batch is added.
 */
package com.xyz.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.app.constant.AppConst;
import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DigestOrderListAdapter extends ImageLoader {

	private Context context;
    private View.OnClickListener activityListener;
    private Bundle resultsBudle;
    private boolean editable;
    private List<View> items;
	
    /**
     * The bundle given here is the one the no-argument addViews reads.
     */
    public DigestOrderListAdapter(Context context, View.OnClickListener activityListener,  Bundle resultsBudle, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;	
		this.editable = editable;
		this.resultsBudle = resultsBudle;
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

    
	public List<View> getItems() {
		return items;
	}    
	
	
    public void addViews() {
    	addViews(resultsBudle);
    }
    
    public void addViews(Bundle resultsBudle) {
    	
    	// The string is parsed here only to see whether the array is non-empty. The item adapter
    	// parses it again to build the views, and since it returns null only for an empty or
    	// unparsable array, addAll gets a list.
    	String resultStr = resultsBudle.getString(AppConst.RESULT_LIST);
    	JSONArray resultArr = null;
    	try {
    		resultArr = new JSONArray(resultStr);
			int incomeLength = resultArr.length();
        	if(incomeLength > 0) {
            	if(items == null) {
            		items = new ArrayList<View>();
            	}
                ArrayList<View> views = new DigestOrderListItemAdapterV2(context, activityListener, editable).getViews(resultsBudle); 
                items.addAll(views);
        	} 
    	} catch (Exception e) {
    		// missing or malformed result list: nothing is added
    	}


    }


	
	
    public void removeAllViews() {    		
    	// Setting the list to null returns getCount to zero; the next batch starts a new list.
    	items = null;  		
    }    

	

	@Override
	public long getItemId(int position) {
		return position;
	}

}
