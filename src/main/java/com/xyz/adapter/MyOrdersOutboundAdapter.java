/*
 * Renders outbound order records held as JSON objects into row layouts, through getView's
 * recycling path or as a standalone view list built by addViews, with fillView binding one record
 * to one row in both cases. fillView uses the integer status code to choose the time label, the
 * deadline text, and whether the part and submit buttons show, and it shows the first goods
 * entry's name and photo. Clickable widgets carry the record, or the goods adder id for the photo,
 * as their tag for the single listener supplied at construction. The record array is shared by
 * both paths; the view list lives from addViews until removeAllViews.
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
import android.widget.Toast;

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

public class MyOrdersOutboundAdapter extends ImageLoader{
	/**
	 * Never null: the constructor and setItemArr substitute an empty array for null.
	 */
	private JSONArray itemArr;
	protected LayoutInflater inflater;
	protected Context context;  
	protected int resource; 
	/**
	 * Receives clicks from every row's option, part, submit and photo widgets and tells rows apart
	 * by the clicked view's tag.
	 */
	private OnClickListener activityListener;
	
	/**
	 * Filled only by addViews; null before that and after removeAllViews.
	 */
	private List<View> items;
	
	public MyOrdersOutboundAdapter(Context context, int resource, JSONArray itemArr,OnClickListener activityListener) {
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
			// Positions outside the array give null because the exception is caught.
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
			// A failed lookup leaves the holder's previous record in place.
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
	 * Any missing required key throws into the final catch, leaving earlier widgets updated and
	 * later ones showing a recycled view's old values.
	 */
	public void fillView(JSONObject item,View view){	
		try {			
			ImageView itemPhoto = (ImageView)view.findViewById(R.id.itemPhoto);
			TextView itemTitle = (TextView)view.findViewById(R.id.itemTitle);
			
			String total_amount = item.getString("total_amount");
			String temp = context.getResources().getString(R.string.money_rmb);
			String currency = temp;
			// The record's currency, when present, replaces the money_rmb resource as the prefix,
			// e.g. currency "$" and total_amount "40" give "$40".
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
	        // Statuses outside these branches keep the empty orderTime set above.
	        if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING){
	        	orderTime.setText(context.getString(R.string.part_time)+": "+addTime);
	        }else if(Utils.toIntValue(status) == LesConst.ORDER_CHECKING){
	        	orderTime.setText(context.getString(R.string.post_time)+": "+statusChangeTime);
	        }else if(Utils.toIntValue(status) == LesConst.ORDER_APPROVED || Utils.toIntValue(status) == LesConst.ORDER_NOT_APPROVED){
	        	orderTime.setText(context.getString(R.string.check_time)+": "+statusChangeTime);
	        }
			
	        ImageView itemOpt = (ImageView)view.findViewById(R.id.itemOpt);	        
	        itemOpt.setTag(item);
	        itemOpt.setOnClickListener(activityListener);
	        
	        TextView part = (TextView) view.findViewById(R.id.partBtn);
	        part.setTag(item);
			part.setOnClickListener(activityListener);
	        // Preparing offers quitting, canceled offers reapplying, and every other status hides
	        // the button.
	        if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING){
	        	part.setVisibility(View.VISIBLE);
	        	part.setText(context.getResources().getString(R.string.quit_apply));
	        }else if(Utils.toIntValue(status) == LesConst.ORDER_CANCELED){
	        	part.setVisibility(View.VISIBLE);
	        	part.setText(context.getResources().getString(R.string.repart_apply));
	        }else{
	        	part.setVisibility(View.GONE);
	        }
	        
	        TextView submit = (TextView) view.findViewById(R.id.submitBtn);
	        // The submit button's layout label is stored once under the R.id.submitBtn key, apart
	        // from the record tag, so an unexpired row can restore it after a recycled view showed
	        // the expired text.
	        if(submit.getTag(R.id.submitBtn) == null){
	        	submit.setTag(R.id.submitBtn, submit.getText());
	        }
	        submit.setTag(item);
	        submit.setOnClickListener(activityListener);
	        if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING){
	        	submit.setVisibility(View.VISIBLE);
	        }else{
	        	submit.setVisibility(View.GONE);
	        }
	        	        
	        JSONArray goodsList = null;
	        if (item.has("goods_list")) {
	        	goodsList = item.getJSONArray("goods_list");
			}
	        // Only the first goods entry sets the title and photo; with no goods the title, tag
	        // and listener are cleared and the default icon is shown, so a recycled view drops the
	        // old record's adder.
	        if(goodsList != null && goodsList.length() > 0){
	        	JSONObject goodsObj = goodsList.getJSONObject(0);
		    	itemTitle.setText(goodsObj.getString("item_name"));
		    	
		    	itemPhoto.setTag(goodsObj.getString("adder_id"));
		        itemPhoto.setOnClickListener(activityListener);
		        
		    	String photo_link = goodsObj.getString("item_photo");
		    	if(Utils.isNullOrEmpty(photo_link)){
					itemPhoto.setImageResource(R.drawable.default_biz_icon);
				}else{
					// A thrown load error is swallowed and the previous image stays.
					try {
						
						Glide.with(context)
				        .load(photo_link).into(itemPhoto);
					} catch (Exception e) {
					}
				}
	        }else{
	        	itemTitle.setText("");
	        	itemPhoto.setTag(null);
	        	itemPhoto.setOnClickListener(null);
	        	itemPhoto.setImageResource(R.drawable.default_biz_icon);
	        }
	        	
	        TextView timeTag = (TextView)view.findViewById(R.id.timeTag);
	        timeTag.setText("");
	        // The four deadline keys are read for every status, so a record missing one of them
	        // stops binding here even if its status never uses it.
	        String postTimeMax = item.getString("postTimeMax");
	        int postTimeStatus = item.getInt("postTimeStatus");
	        if(Utils.toIntValue(status) == LesConst.ORDER_PREPARING){
	        	// postTimeStatus 1 means the deadline has not passed and the original submit label
	        	// is shown; otherwise the submit label changes to the expired text.
	        	if(postTimeStatus == 1){
	        		// The # in the resource text is replaced by postTimeMax, e.g. a template "by
	        		// #" with "18:00" becomes "by 18:00".
	        		timeTag.setText(context.getResources().getString(R.string.please_submit_at).replace("#", postTimeMax));
	        		submit.setText((CharSequence) submit.getTag(R.id.submitBtn));
	        	}else{
	        		timeTag.setText(context.getResources().getString(R.string.quit_submit_at).replace("#", postTimeMax));
	        		submit.setText(context.getResources().getString(R.string.expired_submit));
	        	}
	        }
	        
	        String checkTimeMax = item.getString("checkTimeMax");
	        int checkTimeStatus = item.getInt("checkTimeStatus");
	        // checkTimeStatus 1 shows the upcoming review deadline; any other value shows the
	        // lapsed-review text.
	        if(Utils.toIntValue(status) == LesConst.ORDER_CHECKING){
	        	if(checkTimeStatus == 1){
	        		timeTag.setText(context.getResources().getString(R.string.will_check_at).replace("#", checkTimeMax));
	        	}else{
	        		timeTag.setText(context.getResources().getString(R.string.quit_check_at).replace("#", checkTimeMax));
	        	}
	        }
	        
	        // Finished reviews replace any deadline text with the check_finished message.
	        if(Utils.toIntValue(status) == LesConst.ORDER_APPROVED || Utils.toIntValue(status) == LesConst.ORDER_NOT_APPROVED){
	        	timeTag.setText(context.getResources().getString(R.string.check_finished));
	        }
			
		} catch (Exception e) {
			// The exception's message is shown as a short toast.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}    
	}
	
	public void delView(String adder_id){
		int index = -1;
		// Picks the last view whose tag string equals adder_id and removes at most one; items must
		// be non-null, so addViews has to have run since the last removeAllViews.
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
		// Null or empty input returns before items is created.
		if(itemArr == null || itemArr.length() < 1){
			return;
		}
		if(items == null){
			items = new ArrayList<View>();
		}
		int size = itemArr.length();
		// Appends to any existing list, so a second call without removeAllViews doubles every row;
		// a view is kept even when filling it fails.
		for(int i=0;i<size;i++){
			View view = inflater.inflate(resource,null);
			LinearLayout itemView = (LinearLayout)view.findViewById(R.id.myOrderItem);
			try {
				fillView(itemArr.getJSONObject(i), itemView);
			} catch (Exception e) {
			}
			items.add(view);
		}		
	}
	
	public List<View> getItems() {
		return items;
	}
	public void removeAllViews(){
		// Nulls the field instead of clearing the list, so a list already returned by getItems
		// keeps its views.
		this.items = null;
	}
}
