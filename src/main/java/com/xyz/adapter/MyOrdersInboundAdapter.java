/*
 * Renders inbound order records held as JSON objects into row layouts, either through getView's
 * recycling path or as a standalone view list built by addViews, with fillView doing the binding
 * in both. From the integer status code, fillView picks the time label, the deadline text and
 * which of the reject, approve, cancel and verify buttons appear, and tags each button with the
 * whole record for the shared click listener. The photo shows the adder's avatar and carries the
 * adder id as its tag. Views built by addViews are also tagged with the adder id, which is what
 * delView matches to remove one.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrdersInboundAdapter extends ImageLoader{
	/**
	 * Never null after construction or setItemArr, since a null argument becomes an empty array.
	 */
	private JSONArray itemArr;
	protected LayoutInflater inflater;
	protected Context context;  
	protected int resource; 
	/**
	 * The one listener every clickable widget reports to; it reads the row's record, or the adder
	 * id for the photo, from the clicked view's tag.
	 */
	private OnClickListener activityListener;
	
	/**
	 * Holds only views built by addViews; null until then and after removeAllViews.
	 */
	private List<View> items;
	
	public MyOrdersInboundAdapter(Context context, int resource, JSONArray itemArr,OnClickListener activityListener) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		if(itemArr == null){
			this.itemArr = new JSONArray();
		}else{
			this.itemArr = itemArr;
		}
		
		this.activityListener = activityListener;
	}
	public JSONArray getItemArr() {
		return itemArr;
	}
	public void setItemArr(JSONArray itemArr) {
		if(itemArr == null){
			this.itemArr = new JSONArray();
		}else{
			this.itemArr = itemArr;
		}
	}	
	
	@Override
	public int getCount() {
		if (itemArr != null) {
			return itemArr.length();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		try {
			// An out-of-range position yields null instead of an exception.
			return itemArr.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ObjectHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ObjectHolder();
			
			holder.itemView = (LinearLayout)convertView.findViewById(R.id.myOrderItem);	
			
			convertView.setTag(holder);
		} else {
			holder = (ObjectHolder) convertView.getTag();
		}
		
		try{
			// On failure the holder keeps its previous record.
			holder.itemObj = itemArr.getJSONObject(position);
		}catch(Exception e){
		}		
		
		try {
			fillView(itemArr.getJSONObject(position),holder.itemView);
		} catch (Exception e) {
		}
        
		return convertView;
	}
	
	/**
	 * A missing required key throws into the final catch, so widgets bound before it show this
	 * record and later ones keep a recycled view's old content.
	 */
	public void fillView(JSONObject item,View view){	
		try {			
			ImageView itemPhoto = (ImageView)view.findViewById(R.id.itemPhoto);
			TextView itemTitle = (TextView)view.findViewById(R.id.itemTitle);
			
			String total_amount = item.getString("total_amount");
			String temp = context.getResources().getString(R.string.money_rmb);
			String currency = temp;
			// The amount uses the record's currency when present, else the money_rmb resource;
			// e.g. total_amount "8" with no currency shows the resource text followed by "8".
			if (item.has("currency")) {
				currency = item.getString("currency");
			}
			
			TextView totalAmountTv = (TextView)view.findViewById(R.id.totalAmount);
	        totalAmountTv.setText(currency+total_amount);
			
			String status = item.getString("status");
			String statusText = item.getString("status_text");
			String statusChangeTime = item.getString("status_change_time");
			
			TextView statusTv = (TextView) view.findViewById(R.id.orderStatus);
	        statusTv.setText(statusText);
	        statusTv.setTag(status);
	        
	        String addTime = item.getString("add_time_format");
	        
	        TextView orderTime = (TextView) view.findViewById(R.id.orderTime);
	        orderTime.setText("");
	        // Unlisted statuses keep orderTime empty; preparing shows the part_time label with the
	        // add time, e.g. label + ": " + add_time_format.
	        if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING){
	        	orderTime.setText(context.getString(R.string.part_time)+": "+addTime);
	        }else if(Utils.toIntValue(status) == LesConst.ORDER_CHECKING){
	        	orderTime.setText(context.getString(R.string.post_time)+": "+statusChangeTime);
	        }else if(Utils.toIntValue(status) == LesConst.ORDER_APPROVED || Utils.toIntValue(status) == LesConst.ORDER_NOT_APPROVED){
	        	orderTime.setText(context.getString(R.string.check_time)+": "+statusChangeTime);
	        }
			
			// Both adder keys are required here, so a record without them stops binding before any
			// button is set up.
			String adder_id = item.getString("adder_id");
			String adder_avatar = item.getString("adder_avatar");
			
			itemPhoto.setTag(adder_id);
	        itemPhoto.setOnClickListener(activityListener);
	        // An empty avatar falls back to default_user_icon; otherwise Glide loads it, and any
	        // thrown error is swallowed, leaving the old image.
	        if(Utils.isNullOrEmpty(adder_avatar)){
				itemPhoto.setImageResource(R.drawable.default_user_icon);
			}else{
				try {
					
					Glide.with(context)
			        .load(adder_avatar).into(itemPhoto);
				} catch (Exception e) {
				}
			}
	        
	        ImageView itemOpt = (ImageView)view.findViewById(R.id.itemOpt);	        
	        itemOpt.setTag(item);
	        itemOpt.setOnClickListener(activityListener);
	        
	        TextView notApprovedBtn = (TextView) view.findViewById(R.id.notApprovedBtn);
	        notApprovedBtn.setTag(item);
			notApprovedBtn.setOnClickListener(activityListener);
	        
	        TextView approvedBtn = (TextView) view.findViewById(R.id.approvedBtn);
	        approvedBtn.setTag(item);
	        approvedBtn.setOnClickListener(activityListener);
	        
	        TextView cancelOrderBtn = (TextView) view.findViewById(R.id.cancelOrderBtn);
	        cancelOrderBtn.setTag(item);
	        cancelOrderBtn.setOnClickListener(activityListener);
	        
	        TextView verifyBtn = (TextView) view.findViewById(R.id.verifyBtn);
	        verifyBtn.setTag(item);
	        verifyBtn.setOnClickListener(activityListener);
	        
	        // Reject and approve appear only for unaccepted orders; for every other status cancel
	        // hides once the order is rejected, canceled or refunded, and verify shows only while
	        // preparing.
	        if(Utils.toIntValue(status) == LesConst.ORDER_UNACCEPTED){
	        	notApprovedBtn.setVisibility(View.VISIBLE);
	        	approvedBtn.setVisibility(View.VISIBLE);
	        	cancelOrderBtn.setVisibility(View.GONE);
	        	verifyBtn.setVisibility(View.GONE);
	        }else {
	        	notApprovedBtn.setVisibility(View.GONE);
	        	approvedBtn.setVisibility(View.GONE);
	        	if(Utils.toIntValue(status) == LesConst.ORDER_REJECTED || Utils.toIntValue(status) == LesConst.ORDER_CANCELED || Utils.toIntValue(status) == LesConst.ORDER_REFUND){
	        		cancelOrderBtn.setVisibility(View.GONE);
	        	}else{
	        		cancelOrderBtn.setVisibility(View.VISIBLE);
	        	}
	        	if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING){
	        		verifyBtn.setVisibility(View.VISIBLE);
	        	}else{
	        		verifyBtn.setVisibility(View.GONE);
	        	}
	        	
			}
	        	        
	        JSONArray goodsList = null;
	        if (item.has("goods_list")) {
	        	goodsList = item.getJSONArray("goods_list");
			}
	        // Only the first goods entry sets the title; with no goods the title is cleared.
	        if(goodsList != null && goodsList.length() > 0){
	        	JSONObject goodsObj = goodsList.getJSONObject(0);
		    	itemTitle.setText(goodsObj.getString("item_name"));
	        }else{
	        	itemTitle.setText("");
	        }
	        	
	        TextView timeTag = (TextView)view.findViewById(R.id.timeTag);
	        timeTag.setText("");
	        // Both deadline pairs are read whatever the status, so a record lacking any of these
	        // keys ends binding at that read.
	        String postTimeMax = item.getString("postTimeMax");
	        int postTimeStatus = item.getInt("postTimeStatus");
	        if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING){
	        	if(postTimeStatus == 1){
	        		// The # in the resource text is replaced by postTimeMax, e.g. a template "by
	        		// #" with "18:00" becomes "by 18:00".
	        		timeTag.setText(context.getResources().getString(R.string.will_submit_at).replace("#", postTimeMax));
	        	}else{
	        		timeTag.setText(context.getResources().getString(R.string.quit_submit_at).replace("#", postTimeMax));
	        	}
	        }
	        
	        String checkTimeMax = item.getString("checkTimeMax");
	        int checkTimeStatus = item.getInt("checkTimeStatus");
	        // The checking branch reads checkTimeStatus the same way, where 1 means the review
	        // window is still open.
	        if(Utils.toIntValue(status) == LesConst.ORDER_CHECKING){
	        	if(checkTimeStatus == 1){
	        		timeTag.setText(context.getResources().getString(R.string.please_check_at).replace("#", checkTimeMax));
	        	}else{
	        		timeTag.setText(context.getResources().getString(R.string.quit_check_at).replace("#", checkTimeMax));
	        		//检查过期 隐藏检查按钮
	        		notApprovedBtn.setVisibility(View.GONE);
	    	        approvedBtn.setVisibility(View.GONE);
	        	}
	        }
	        
	        // Finished reviews replace any deadline text with the check_finished message.
	        if(Utils.toIntValue(status) == LesConst.ORDER_APPROVED || Utils.toIntValue(status) == LesConst.ORDER_NOT_APPROVED){
	        	timeTag.setText(context.getResources().getString(R.string.check_finished));
	        }
	      
			
		} catch (Exception e) {
			// Failures go only to the stack trace, not to the user.
			e.printStackTrace();
		}    
	}
	
	public void delView(String adder_id){
		int index = -1;
		// Keeps the last view whose tag string equals adder_id and removes only that one; items
		// must already exist, so addViews must have run since the last removeAllViews.
		for(int i=0;i<items.size();i++){
			Object tag = items.get(i).getTag();
			if(tag != null && tag.toString().equals(adder_id)){
				index = i;
			}
		}
		if(index > -1){
			items.remove(index);
		}
	}
	
	public void addViews(){
		addViews(itemArr);
	}
	
	public void addViews(JSONArray itemArr) {		
		// Null or empty input returns early without creating the list.
		if(itemArr == null || itemArr.length() < 1){
			return;
		}
		if(items == null){
			items = new ArrayList<View>();
		}
		int size = itemArr.length();
		// Appends to any existing list, so repeated calls without removeAllViews duplicate rows.
		for(int i=0;i<size;i++){
			View view = inflater.inflate(resource,null);
			LinearLayout itemView = (LinearLayout)view.findViewById(R.id.myOrderItem);
			try {
				fillView(itemArr.getJSONObject(i), itemView);
				// The adder id tag is set after fillView so delView can match this view; if the
				// record or its adder_id is missing, the view is still added, untagged.
				view.setTag(itemArr.getJSONObject(i).getString("adder_id"));
			} catch (Exception e) {
			}
			items.add(view);
		}		
	}
	
	public List<View> getItems() {
		return items;
	}
	public void removeAllViews(){
		// Replaces the list with null rather than clearing it, so lists already handed out by
		// getItems are unaffected.
		this.items = null;
	}
}
