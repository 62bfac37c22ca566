/*
 * Builds one wallet_detail_result view per entry of the JSON array stored in a Bundle under
 * AppConst.RESULT_LIST, showing the order number, time and amount of an income record. The views
 * go back to the caller as a list, which DigestOrderListAdapter appends to its own items. Each
 * view is tagged with the record's id as text.
 */
package com.xyz.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigestOrderListItemAdapterV2 extends ImageLoader {
	
	private Context context;
    private View.OnClickListener activityListener;
    private boolean editable;
    private List<View> items;
    

    public DigestOrderListItemAdapterV2(Context pcontext, View.OnClickListener aL, boolean editable) {
		this.context = pcontext;
		this.activityListener = aL;
		this.editable = editable;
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


	/**
	 * Returns null when the array is empty or the string cannot be parsed. Otherwise it returns a
	 * list with one view per entry that built without error.
	 */
	public ArrayList<View> getViews(Bundle resultsBudle) {
    	
		String resultStr = resultsBudle.getString(AppConst.RESULT_LIST);
        ArrayList<View> earlyResultViews = null;
        JSONArray resultArr;
		try {
			resultArr = new JSONArray(resultStr);
			
			if(resultArr.length() > 0) {
            	earlyResultViews = new ArrayList<View>();  
	            for(int i=0; i<resultArr.length(); i++) {					
	     			try {
						JSONObject jsonObj = (JSONObject) resultArr.get(i);
						
						View localView = View.inflate(context, R.layout.wallet_detail_result, null);
						// The id is turned into text for the view tag; for example, a number 15
						// gives "15".
						String orderId = jsonObj.get("id")+"";
						localView.setTag(orderId);
		        		
		        		TextView detailTitle = (TextView) localView.findViewById(R.id.detailTitle);
		        		detailTitle.setText("交易收入："+jsonObj.getString("order_no"));
		        		
		        		String detailTimeStr = jsonObj.getString("add_time");
		        		
		        		TextView detailTime = (TextView) localView.findViewById(R.id.detailTime);
		        		detailTime.setText(detailTimeStr);
		        		
		        		
		        		String amountStr = jsonObj.getString("amount");
		        		
		        		TextView detailAmount = (TextView) localView.findViewById(R.id.detailAmount);
		        		// The amount is appended after a plus sign and whatever text the layout
		        		// already gives the view; for example, empty layout text and amount
		        		// "12.50" give "+12.50".
		        		detailAmount.setText("+"+detailAmount.getText()+amountStr);
		
		            	earlyResultViews.add(localView);
	     			} catch (Exception e) {
	     	            e.printStackTrace();
	     			}
	           
	            }
			}
		} catch (Exception e) {
			// missing or malformed result list: return what was built so far
		}
        

        return earlyResultViews;   
    }


	@Override
	public long getItemId(int position) {
		return position;
	}



}
