/*
 * Builds list rows for a user's posted items from a JSON array. Rows are made either on demand
 * through getView, which caches a holder on recycled rows, or all at once as a list of views
 * through addViews. Both paths pass each JSON object to fillView. fillView formats the pay type,
 * price, bonus, post time, title and picture, and tags the clickable parts with the object itself
 * so the shared listener can tell which item was tapped. itemArr is never null after the
 * constructor or setItemArr, while items stays null until addViews gets a non-empty array.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class ProfilePostsAdapter extends ImageLoader {
	
	/**
	 * Backing data for getCount, getItem and getView; each element is read as a JSON object.
	 */
	private JSONArray itemArr;
	
	protected LayoutInflater inflater;
	protected Context context;
	protected int resource;

	/**
	 * One listener is shared by every clickable part of every row, and it tells them apart by the
	 * JSON object set as each view's tag.
	 */
	private View.OnClickListener activityListener;
	
	/**
	 * Views built by addViews. This is null until addViews receives a non-empty array and is set
	 * back to null by removeAllViews, so getItems can return null.
	 */
	private List<View> items;
	
	public ProfilePostsAdapter(Context context, 
			int resource,
			JSONArray itemArr,
			View.OnClickListener activityListener) 
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		// A null array is replaced by an empty one so getCount and getView have an array to read.
		if(itemArr==null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
		this.activityListener = activityListener;
		
	}
	
	
	public JSONArray getItemArr() {
		return itemArr;
	}


	public void setItemArr(JSONArray itemArr) {
		if(itemArr==null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
	}


	public int getCount() {
		if(itemArr!=null){
			return itemArr.length();
		}else {
			return 0;
		}
	}
	
	/**
	 * Returns null instead of throwing when i is out of range or the read fails.
	 */
	public Object getItem(int i) {
		try {
			return itemArr.get(i);
		} catch (Exception e) {
			return null;
		}
	}
	
	public long getItemId(int i) {
		return i;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ObjectHolder holder = null;
		
		// A new row stores its holder as its tag, and a recycled row reuses that holder, so the
		// inner container is looked up only once per row.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ObjectHolder();
			holder.itemView = (ViewGroup) convertView.findViewById(R.id.proItem);

			// 设置容器内容
			convertView.setTag(holder);
		} else {
			holder = (ObjectHolder) convertView.getTag();
		}
		
		// A failure here is ignored; the second read below reports the same failure through a
		// toast.
		try {
			holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e) {
		}
		
		// If the element is not a JSON object, its exception message is shown as a short toast and
		// the row is returned without being filled.
		try {
			JSONObject obj = itemArr.getJSONObject(position);
			
			fillView(obj,holder.itemView);
			
		} catch (Exception e) {
			
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		return convertView;
	}
	
	/**
	 * Any missing key among pay_type, price, bonus, on_shelf, add_time, title, adder_photo,
	 * cover_photos and photos throws inside the try. The fill then stops at that step and the
	 * message is shown as a toast.
	 */
	public void fillView(JSONObject obj,View view) {
		
		try {
			
			ImageView itemPhoto = (ImageView)view.findViewById(R.id.itemPhoto);
			TextView itemTitle = (TextView)view.findViewById(R.id.itemTitle);
		
			String onSaleType = obj.getString("pay_type");
			
			String price = obj.getString("price");
			
			// Default currency symbol, replaced below when the price carries its own unit.
			String priceUnit = context.getResources().getString(R.string.money_rmb);
			
			String unit = "";
			// "u" is optional; when it is absent, unit stays empty and no "/unit" suffix is added.
			if(obj.has("u")) {
				unit = obj.getString("u");
			} 
			
			// Price is a JSON object holding the amount and the encoded currency unit
			if(!Utils.isNullOrEmpty(price)) {
				
				// The price field is itself a JSON string, such as {"p":"12","pu":...}, which
				// gives price "12" and the unit decoded from "pu". A price that is not JSON throws
				// and ends the fill.
				JSONObject pObj = new JSONObject(price);
				price = pObj.getString("p");
				priceUnit = Utils.recoverFromEncode(pObj.getString("pu"));
			}
			
			
			TextView onSaleTypeLbl = (TextView)view.findViewById(R.id.itemPriceHeader);
			onSaleTypeLbl.setText(Utils.getPayTypeTextLbl(onSaleType, context));
			
			TextView itemPriceTv = (TextView)view.findViewById(R.id.itemPrice);
			if(!Utils.isNullOrEmpty(price)) {
				
				// A price that converts to 0 shows the bargain text. Otherwise the text is
				// currency + amount, so unit symbol U, price "12" and unit code "k" give U + "12/"
				// + the name Utils.getUnitName returns for "k".
				if(Utils.toDoubleValue(price)==0) {
					itemPriceTv.setText(context.getResources().getString(R.string.bargin_price));
				} else {
					String priceStr = priceUnit + price;
					
					// If it has unit
					if(!"".equalsIgnoreCase(unit)) {
						priceStr = priceStr + "/" + Utils.getUnitName(unit, context);
					} 
					
					itemPriceTv.setText(priceStr);
				}
			} else {
				itemPriceTv.setText(context.getString(R.string.unknown));
			}
		
			String bonus = obj.getString("bonus");		
			String bonusUnit = context.getResources().getString(R.string.money_rmb);
			
			// A malformed bonus, unlike a malformed price, is absorbed by the inner catch and
			// shown raw with the default symbol. A bonus object without "p" clears both values, so
			// the bonus box is hidden.
			if(!Utils.isNullOrEmpty(bonus)) {
				
				try {
					JSONObject bonusObj = new JSONObject(bonus);
					
					if(bonusObj.has("p")) {
						
						bonus = bonusObj.getString("p");
						bonusUnit = Utils.recoverFromEncode(bonusObj.getString("pu"));
					} else {
						bonus = "";
						bonusUnit = "";
					}
					
				} catch (Exception e) {
					
				}
			}
			
			LinearLayout bonusBox = (LinearLayout)view.findViewById(R.id.bonusBox);
			TextView bonusVal = (TextView)view.findViewById(R.id.bonusVal);
			if(!Utils.isNullOrEmpty(bonus)) {
				bonusBox.setVisibility(View.VISIBLE);
				bonusVal.setText(bonusUnit + bonus);
			} else {
				bonusBox.setVisibility(View.GONE);
				bonusVal.setText("");
			}
			
			int onShelfStatus = Utils.toIntValue(obj.get("on_shelf"));
		
			String postTime = obj.getString("add_time");
			TextView postTimeTV = (TextView)view.findViewById(R.id.postTime);
			postTimeTV.setText(postTime);
			
		
			LinearLayout itemOpt = (LinearLayout)view.findViewById(R.id.itemOpt);
			itemOpt.setTag(obj);
			itemOpt.setOnClickListener(this.activityListener);
			
			Button finishBtn = (Button)view.findViewById(R.id.finishBtn);
		
			// An item that is not off the shelf gets update_status set to ITEM_OFF before it
			// becomes the button's tag, so the listener receives the target status with the item.
			// The key is written into the element held by itemArr, so it stays there for later
			// fills.
			if(onShelfStatus!=LesConst.ITEM_OFF) {
				finishBtn.setVisibility(View.VISIBLE);
				obj.put("update_status",LesConst.ITEM_OFF);
			
			} else {
				finishBtn.setVisibility(View.GONE);
			}
			
			finishBtn.setTag(obj);
			finishBtn.setOnClickListener(this.activityListener);
			
			Button manOrdersBtn = (Button)view.findViewById(R.id.manOrdersBtn);
			manOrdersBtn.setTag(obj);
			manOrdersBtn.setOnClickListener(this.activityListener);
			
			itemTitle.setText(obj.getString("title"));
		    
			String adder_photo = obj.getString("adder_photo");

			// cover_photos and photos are JSON strings holding arrays of objects with a "url".
			JSONArray coverPhotos = new JSONArray(obj.getString("cover_photos"));
			
			// The picture is the first cover photo if there is one, else the first photo, else the
			// adder photo. For example, 0 covers and 2 photos give photos[0].url.
			String imgSrc = adder_photo;
			
			if(coverPhotos.length()>0) {
			
				JSONObject p = coverPhotos.getJSONObject(0);
			
				imgSrc = p.getString("url");			
			}
			
			JSONArray photos = new JSONArray(obj.getString("photos"));
			 
			if(coverPhotos.length()==0&&photos.length()>0) {
				JSONObject p = photos.getJSONObject(0);
				imgSrc = p.getString("url");
			}
			
			// Image load errors are ignored so that the click wiring below still runs.
			try {			
				Glide.with(context).load(imgSrc).into(itemPhoto);
			} catch (Exception e) {
			}
			
			ViewGroup proItem = (ViewGroup)view.findViewById(R.id.itemBox);
			proItem.setTag(obj);
			proItem.setOnClickListener(this.activityListener);
			
			
			
		} catch (Exception e) {
			
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Removes the last view in items whose tag string equals itemID, because the scan keeps the
	 * final match. items must be non-null, so addViews must have added something first.
	 */
	public void delView(String itemID) {
		
		int index = -1;
		for(int i=0;i<items.size();i++) {
			
			View item = items.get(i);
		
			
			// The views built by addViews carry no tag here, so untagged views are skipped.
			Object itemId = item.getTag();
			
			if(itemId != null && itemId.toString().equals(itemID)) {			
				index = i;
			}
		}
		
		if(index>-1) {
			
			items.remove(index);
		}
	}
	
	public void addViews() {
		
		addViews(this.itemArr);
	
	}
	
	/**
	 * Inflates a new row for each element, without recycling, and appends it, so passing the same
	 * array twice adds duplicates. A row is added even if filling it failed, in which case a toast
	 * shows the error. A null or empty array leaves items unchanged, possibly still null.
	 */
	public void addViews(JSONArray itemArr) {
		
		if(itemArr!=null&&itemArr.length()>0) {
			
			if(items==null) {
				items = new ArrayList<View>();
			}
			
			int arrLen = itemArr.length();
		
			for(int i=0;i<arrLen;i++){			
				
				View convertView = inflater.inflate(resource, null);
				
				ViewGroup postView = (ViewGroup)convertView.findViewById(R.id.proItem);
				
				try {
					
					JSONObject obj = itemArr.getJSONObject(i);
					
					fillView(obj,postView);
					
				} catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
				items.add(convertView);
			}
		}
	}
	
	public List<View> getItems() {
		return items;
	}
	
	/**
	 * Drops only the built views; itemArr is kept, and the next addViews starts a new list.
	 */
	public void removeAllViews() {
		this.items = null;
	}
	
}
