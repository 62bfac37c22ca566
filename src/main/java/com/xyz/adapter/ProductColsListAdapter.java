/*
 * Binds a JSON array of products to list rows that each show two products side by side. It works
 * either as a recycling adapter through getView, or by prebuilding row views with addViews into a
 * list that callers read through getItems. Both paths hand each product to fillView, which parses
 * the price and bonus sub-objects, picks the column-0 or column-1 view ids, loads the cover image
 * or video frame with Glide or the inherited loadImage, and wires tags and click listeners. The
 * first listener handles item, poster and favourite taps, and the second handles only the options
 * icon.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ColsProductItemListHolder;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product info list adapter, two products per row
 */
public class ProductColsListAdapter extends ImageLoader {

	protected LayoutInflater inflater;
	protected Context context;
	protected int resource;
	/**
	 * Never null after construction or setProArr, since a null argument is replaced by an empty
	 * array.
	 */
	private JSONArray proArr;
	/**
	 * Row views built by addViews; null until addViews runs, and null again after removeAllViews.
	 */
	private List<View> items;
	private OnClickListener activityListener;
	private OnClickListener rootActivityListener;
	
	public ProductColsListAdapter(Context context, int resource, JSONArray proArr, OnClickListener activityListener, OnClickListener rootActivityListener) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		if(proArr==null){
			this.proArr = new JSONArray();
		}else{
			this.proArr = proArr;
		}
		this.activityListener = activityListener;
		this.rootActivityListener = rootActivityListener;
	}
	

	public JSONArray getProArr() {
		return proArr;
	}


	public void setProArr(JSONArray proArr) {
		if(proArr==null){
			this.proArr = new JSONArray();
		}else{
			this.proArr = proArr;
		}
	}

	
	@Override
	public int getCount() {
		// Row count is the product count halved and rounded up, e.g. 5 products give 2 full rows
		// plus 1 half row, so 3.
		int len = 0;
		if(proArr!=null){
			len = proArr.length();
			if(len % 2 > 0){
				len = len/2 + 1;
			}else{
				len = len/2;
			}
		}
		return len;
	}

	@Override
	public Object getItem(int position) {
		// Indexes the product array directly by the given position; any lookup failure, such as an
		// index past the end, yields null.
		try{
			return proArr.get(position);
		}catch(Exception ex){
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ColsProductItemListHolder holder;

		// The holder caches both column containers in the view's tag, so a recycled row skips the
		// findViewById calls.
		if(convertView==null){
			convertView = inflater.inflate(resource, null);
			holder = new ColsProductItemListHolder();
			holder.colItem0View = (LinearLayout)convertView.findViewById(R.id.colItem0);
			holder.colItem1View = (LinearLayout)convertView.findViewById(R.id.colItem1);
			convertView.setTag(holder);
		}else{
			holder = (ColsProductItemListHolder)convertView.getTag();

		}

		//fill data
		int len = proArr.length();
		
		// Row p covers products 2p and 2p+1, and row counts how many of them exist, capped at 2.
		// With 5 products, row 2 starts at index 4 and holds 1 product.
		int pos = position * 2;
		int row = len - pos;
		if(row>2){
			row = 2;
		}
		
		List<JSONObject> rowData = new ArrayList<JSONObject>();
		// Entries that are not JSON objects are skipped silently, so rowData can hold fewer items
		// than row.
		for(int i=pos; (i<pos+row && i < proArr.length()); i++){
			try {
				JSONObject obj = proArr.getJSONObject(i);
				rowData.add(obj);
			} catch (Exception e) {
			} 
		}
		
		if(rowData.size()>0){
			//column 0
			JSONObject obj = rowData.get(0);
			fillView(obj, holder.colItem0View, 0);
			holder.colItem0View.setOnClickListener(activityListener);
			holder.colItem0View.setVisibility(View.VISIBLE);
			//column 1
			if(rowData.size()>1){
				JSONObject obj1 = rowData.get(1);
				holder.colItem1View.setVisibility(View.VISIBLE);
				fillView(obj1, holder.colItem1View, 1);
				holder.colItem1View.setOnClickListener(activityListener);
			}else{
				// INVISIBLE rather than GONE keeps the empty second column's space, so a lone
				// product keeps its half width.
				holder.colItem1View.setVisibility(View.INVISIBLE);
			}

		}

		return convertView;
	}
	
	
	/**
	 * position is the column index 0 or 1, not a list position; it selects which set of view ids
	 * to look up inside the given column view. Every field is read with getString, so a missing
	 * key throws, and the outer catch leaves the remaining views showing whatever they held
	 * before.
	 */
	public void fillView(JSONObject obj, View convertView, int position) {
		String id;
		String adderId;
		String adderName;
		String adderPhoto;
		String addTime;
		JSONArray photos;
		String title;
		String price;
		String bonus;
		String priceUnitLbl;
		String bonusUnitLbl;
		String priceUnit = "";

		try {
			id = obj.getString("id");
			adderId = obj.getString("adder_id");
			adderName = obj.getString("adder_name");
			adderPhoto = obj.getString("adder_photo");

			addTime = obj.getString("add_time");

			photos = (JSONArray) obj.get("photos");

			title = obj.getString("title");
			
			
			// price holds a nested JSON string with p as the amount, pu as an encoded currency
			// label and an optional u unit; the RMB label is the fallback when price is empty. A
			// parse failure here jumps to the outer catch.
			price = obj.getString("price");
			priceUnitLbl = context.getResources().getString(R.string.money_rmb);
			if(!Utils.isNullOrEmpty(price)){
				JSONObject objPrice = new JSONObject(price);
				price = objPrice.getString("p");
				priceUnitLbl = Utils.recoverFromEncode(objPrice.getString("pu"));
				if(objPrice.has("u")){
					priceUnit = objPrice.getString("u");
				}
			}
			
			bonus = obj.getString("bonus");
			bonusUnitLbl = context.getResources().getString(R.string.money_rmb);
			// Unlike price, a bonus that is not valid JSON is kept as raw text with the RMB label.
			// A JSON object without p clears the bonus, so its tag box is hidden below.
			if(!Utils.isNullOrEmpty(bonus)){
				try{
					JSONObject objBonus = new JSONObject(bonus);
					if(objBonus.has("p")){
						bonus = objBonus.getString("p");
						bonusUnitLbl = Utils.recoverFromEncode(objBonus.getString("pu"));
					}else{
						bonus = "";
						bonusUnitLbl = "";
					}
				}catch(Exception ex){
				}
			}

			String favsCount = obj.getString("favs_count");
			boolean faved = Utils.toBooleanValue(obj.getString("faved"));
			// trim makes a whitespace-only video URL count as empty, so the photo path is used
			// instead.
			String videoUrl = obj.getString("video_url").trim();
			
			String payType = obj.getString("pay_type");

			//set props
			convertView.setTag(obj);

			// The column view's tag is the whole product object, so the listener can read it on
			// click.
			convertView.setOnClickListener(activityListener);
			
			//photo
			ImageView postPhoto = (ImageView)convertView.findViewById((position == 0)? R.id.postPhoto0 : R.id.postPhoto1);
			postPhoto.setTag(id);
			// The placeholder is set before the asynchronous load, so a recycled view shows it
			// rather than the earlier image until the new one arrives.
			postPhoto.setImageResource(R.drawable.img_bg_hor_card);
			//video
			FrameLayout videoItemBox = (FrameLayout)convertView.findViewById((position == 0)? R.id.videoItemBox0 : R.id.videoItemBox1);
			ImageView videoItem = (ImageView)convertView.findViewById((position == 0)? R.id.videoItem0 : R.id.videoItem1);
			videoItem.setImageResource(R.drawable.img_bg_hor_card);
			
			// A video URL hides the photo and shows the video box, with Glide loading from that
			// URL. Otherwise the first entry in photos is shown, or the default photo when the
			// list is empty.
			if(!Utils.isNullOrEmpty(videoUrl)){
				postPhoto.setVisibility(View.GONE);
				videoItemBox.setVisibility(View.VISIBLE);
				try{
					Glide.with(context)
					.load(videoUrl)
					.into(videoItem);
				}catch(Exception ex){
				}
				
			}else{
				videoItemBox.setVisibility(View.GONE);
				postPhoto.setVisibility(View.VISIBLE);
				if(photos!=null && photos.length()!=0){
					//set product photo
					try {
						JSONObject photoObj = (JSONObject)photos.get(0);
						String photoUrl = photoObj.getString("url");
						// GIF files go through the inherited loadImage instead of Glide; the
						// suffix check matches only all-lowercase or all-uppercase.
						if(photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")){
							loadImage(postPhoto, photoUrl);
						}else{
							Glide.with(context)
							.load(photoUrl)
							.into(postPhoto);
						}
					} catch (Exception e) {
					}
				}else{	
					//default photo
					postPhoto.setImageResource(R.drawable.default_photo);
				}
			}
			
			//bonus tag
			LinearLayout itemTagBox = (LinearLayout)convertView.findViewById((position == 0)? R.id.itemTag0Box : R.id.itemTag1Box);
			TextView itemTag = (TextView)convertView.findViewById((position == 0)? R.id.itemTag0:R.id.itemTag1);
			if(!Utils.isNullOrEmpty(bonus)){
				itemTagBox.setVisibility(View.VISIBLE);
				itemTag.setText(bonusUnitLbl + bonus);
			}else{
				itemTagBox.setVisibility(View.GONE);
				itemTag.setText("");
			}

			//title
			TextView itemTitle = (TextView)convertView.findViewById((position == 0)? R.id.itemTitle0:R.id.itemTitle1);
			itemTitle.setTag(id);
			
			//price
			TextView itemPriceHeader = (TextView)convertView.findViewById((position == 0)? R.id.itemPrice0Header:R.id.itemPrice1Header);
			itemPriceHeader.setText(Utils.getPayTypeTextLbl(payType, context));
			TextView itemPrice = (TextView)convertView.findViewById((position == 0)? R.id.itemPrice0:R.id.itemPrice1);
			
			//opts
			ImageView itemOpt = (ImageView)convertView.findViewById((position == 0)? R.id.itemOpt0 : R.id.itemOpt1);
			// The options icon carries the product object and reports to the second listener.
			itemOpt.setTag(obj);
			itemOpt.setOnClickListener(rootActivityListener);

			//poster photo
			ImageCircleView adderPhotoView = (ImageCircleView)convertView.findViewById((position == 0)? R.id.adderPhoto0 : R.id.adderPhoto1);
			adderPhotoView.setImageResource(R.drawable.img_bg_hor_card);
			if(adderPhoto.endsWith("gif") || adderPhoto.endsWith("GIF")){
				try{
					loadImage(adderPhotoView, adderPhoto);
				}catch(Exception ex){
				}
			}else{
				try{
					//Glide
					Glide.with(context)
					.load(adderPhoto)
					.into(adderPhotoView);
				}catch(Exception ex){
				}
			}
			adderPhotoView.setTag(adderId);
			adderPhotoView.setOnClickListener(activityListener);


			//poster name
			TextView posterName = (TextView)convertView.findViewById((position == 0)? R.id.posterName0 : R.id.posterName1);

			//post time
			TextView time = (TextView)convertView.findViewById((position == 0)? R.id.time0 : R.id.time1);
			
			//favs
			ImageView favsIcon = (ImageView)convertView.findViewById((position == 0)? R.id.favsIcon0 : R.id.favsIcon1);
			favsIcon.setOnClickListener(activityListener);
			TextView favsCountView = (TextView)convertView.findViewById((position == 0)? R.id.favsCount0:R.id.favsCount1);
			favsCountView.setText(favsCount);
			favsCountView.setTag(id);
			
			if(faved){
				// The on or off prefix in the tag lets the favourite listener read the current
				// state from the tag alone, e.g. on42 for a faved product with id 42.
				favsIcon.setImageResource(R.drawable.wish_on);
				favsIcon.setTag("on"+id); 
				favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
			}else{
				favsIcon.setImageResource(R.drawable.wish_off);
				favsIcon.setTag("off"+id); 
				favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
			}
			

			//fill the data to views and also set tag
			if(!Utils.isNullOrEmpty(price)){
				// A price that converts to zero shows the bargain text instead of an amount.
				// Otherwise the text is the label plus the amount, e.g. label then 12, with a
				// slash and the unit name added when u was given.
				if(Utils.toDoubleValue(price)==0){
					itemPrice.setText(context.getResources().getString(R.string.bargin_price));
				}else{
					String priceTxt = priceUnitLbl+price;
					if(!"".equalsIgnoreCase(priceUnit)){
						priceTxt+="/"+Utils.getUnitName(priceUnit, context);
					}
					itemPrice.setText(priceTxt);
				}
				itemPrice.setVisibility(View.VISIBLE);
			}else{
				// An empty price still shows a visible ellipsis, so the price slot is never blank.
				itemPrice.setText("...");
				itemPrice.setVisibility(View.VISIBLE);
			}

			itemTitle.setText(title);
			posterName.setText(adderName);
			posterName.setTag(adderId);
			posterName.setOnClickListener(activityListener);

			time.setText(addTime);

		} catch (Exception ex) {
			ex.printStackTrace();
		} 


	}
	
	/**
	 * Removes the last row view whose tag string equals delId and skips untagged views; items must
	 * already have been built by addViews.
	 */
	public void delView(String delId){
		int pos = -1;
		for(int i=0; i<items.size(); i++){
			View comment = items.get(i);
			Object tag = comment.getTag();
			if(tag==null){
				continue;
			}
			String viewId = tag.toString();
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
		if(proArr!=null && proArr.length()>0){
			addViews(proArr);
		}
	}
	
	/**
	 * renders views.
	 */
	public void addViews(JSONArray proArr){
		// Appends rows to items rather than replacing them, with one inflated row for each pair of
		// products, as counted by Utils.calRowSize. An entry that fails to load is skipped, and
		// its column keeps the layout's default content.
		if(proArr!=null && proArr.length()>0){
			if(items==null){
				items = new ArrayList<View>(); 
			}
			int len = proArr.length();
			int rowlen = Utils.calRowSize(len, 2);
			for(int i=0; i<rowlen;i++){
				View convertView = inflater.inflate(resource, null);
				LinearLayout col0 = (LinearLayout)convertView.findViewById(R.id.colItem0);
				LinearLayout col1 = (LinearLayout)convertView.findViewById(R.id.colItem1);
				
				int pos0 = 2*i;
				if(pos0<len){
					try {
						JSONObject obj0 = proArr.getJSONObject(pos0);
						fillView(obj0, col0, 0);
					} catch (Exception ex) {
					} 
				}
				int pos1 = 2*i+1;
				if(pos1<len){
					try {
						JSONObject obj1 = proArr.getJSONObject(pos1);
						fillView(obj1, col1, 1);
					} catch (Exception ex) {
					} 
				}else{
					col1.setVisibility(View.INVISIBLE);
				}
				items.add(convertView);
			}
			
		}
	}
	
	/**
	 * Returns the live list, so changes the caller makes affect this adapter.
	 */
	public List<View> getItems(){
		return items;
	}
	
	public void removeAllViews(){
		// Dropping the list lets the next addViews start a fresh one instead of appending.
		items = null;
	}

}
