/*
 * Binds a JSON array of contracts to card views. Each card shows two parties' avatars and names, a
 * title, a description, the execution begin and end times, and a price. getView reuses a holder
 * per row, stores the current JSON object in it and passes the object to fillView. The price field
 * may itself be a JSON string that carries an amount and an encoded unit. addViews separately
 * builds a detached list of filled cards for getItems, delView and removeAllViews.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyContractsAdapter extends ImageLoader {
	
	protected LayoutInflater inflater;
	private JSONArray itemArr;
	protected int		            resource;
	protected Context               context;
	private List<View> items;
	private View.OnClickListener activityListener;
	
	public MyContractsAdapter(Context context, int resource, JSONArray itemArr
			, View.OnClickListener activityListener)
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		// A null array becomes empty here and in setItemArr, so after either call getCount always
		// reads a real array.
		if(itemArr == null){
			this.itemArr = new JSONArray() ;
		}
		else
		{
			this.itemArr = itemArr;
		}

		this.activityListener = activityListener;
	}
	
	public JSONArray getItemArr() {
		return itemArr;
	}

	public void setItemArr(JSONArray itemArr) {
		if(itemArr == null){
			this.itemArr = new JSONArray() ;
		}
		else
		{
			this.itemArr = itemArr;
		}
	}

	@Override
	public int getCount() {
		if( itemArr != null ){
			return itemArr.length();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// An index outside the array throws inside JSONArray and is turned into null.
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
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ObjectHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate( this.resource, null);
			
			holder = new ObjectHolder();
			holder.itemView = (CardView) convertView.findViewById(R.id.contractItem);
			
			convertView.setTag(holder);
		} else {
			holder = (ObjectHolder) convertView.getTag();
		}

		try{
			// The holder is updated in its own try, so a failure in fillView cannot stop it. If
			// this lookup throws, the holder keeps the previous row's object.
			holder.itemObj = itemArr.getJSONObject(position);
		}
		catch( Exception e )
		{}
		
		try{
			fillView(itemArr.getJSONObject(position), holder.itemView);
		}
		catch( Exception e )
		{}

		return convertView;
	}
	
	public void fillView( JSONObject itemObj, View view )
	{
		try{
			JSONObject contractorA = null, contractorB = null;
			// Either party may be absent; it then shows an empty name and id and the default
			// avatar.
			if( itemObj.has("contractor_a") ){
				contractorA = itemObj.getJSONObject( "contractor_a" );
			}
			if( itemObj.has("contractor_b") ) {
				contractorB = itemObj.getJSONObject( "contractor_b" );
			}
			String contractorAName = "";
			String contractorAId = "", contractorBId = "";
			String contractorBName = "";
			String contractorAPhoto = "";
			String contractorBPhoto = "";
			if( contractorA != null ){
				// When a party object is present, its id, name and avatar are required, and a
				// missing key sends control to the outer catch.
				contractorAId = contractorA.getString( "id" );
				contractorAName = contractorA.getString("name");
				contractorAPhoto = contractorA.getString("avatar");
			}
			ImageView contractorAPhotoView = (ImageView) view.findViewById(R.id.contractorAPhoto);
			// The avatar and the name view both carry the party id as their tag, or an empty
			// string when the party is absent.
			contractorAPhotoView.setTag( contractorAId );

			// An empty avatar string shows the default icon; a non-empty one is loaded with Glide.
			if(Utils.isNullOrEmpty(contractorAPhoto)){
				contractorAPhotoView.setImageResource(R.drawable.default_user_icon);
			}else{
				try{
					Glide.with(context).load( contractorAPhoto ).into(contractorAPhotoView);
				}
				catch(Exception e)
				{}
			}
			
			TextView contractorANameView = (TextView) view.findViewById(R.id.contractorAName);
			contractorANameView.setText(contractorAName);
			contractorANameView.setTag(contractorAId);
			
			if( contractorB != null ) {
				contractorBId = contractorB.getString( "id" );
				contractorBName = contractorB.getString("name");
				contractorBPhoto = contractorB.getString("avatar");
			}
			ImageView contractorBPhotoView = (ImageView) view.findViewById(R.id.contractorBPhoto);
			contractorBPhotoView.setTag( contractorBId );
			
			if(Utils.isNullOrEmpty(contractorBPhoto)){
				contractorBPhotoView.setImageResource(R.drawable.default_user_icon);
			}else{
				try{
					Glide.with(context).load( contractorBPhoto ).into(contractorBPhotoView);
				}
				catch(Exception e)
				{}
			}
			
			TextView contractorBNameView = (TextView) view.findViewById(R.id.contractorBName);
			contractorBNameView.setText(contractorBName);
			contractorBNameView.setTag(contractorBId);
			
			String contractTitle = "";
			if( itemObj.has("title") ) {
				contractTitle = itemObj.getString("title");
			}
			TextView contractTitleView = (TextView) view.findViewById(R.id.contractTitle);
			contractTitleView.setText( contractTitle );
			
			String contractDesc = "";
			if( itemObj.has("desc") ) {
				contractDesc = itemObj.getString("desc");
			}
			TextView contractDescView = (TextView) view.findViewById(R.id.contractDesc);
			contractDescView.setText( contractDesc );
			
			// begin_time and end_time are required and are trimmed of surrounding spaces before
			// display.
			String executeBeginTime = itemObj.getString("begin_time").trim();
			String executeEndTime = itemObj.getString("end_time").trim();
			TextView executeBeginTimeView = (TextView) view.findViewById(R.id.executeBeginTime);
			TextView executeEndTimeView = (TextView) view.findViewById(R.id.executeEndTime);
			executeBeginTimeView.setText( executeBeginTime );
			executeEndTimeView.setText( executeEndTime );
			
			
			// price is required. The unit starts as the R.string.money_dollar resource and changes
			// only if the price holds an object with a "pu" field.
			String price = itemObj.getString("price");
			String priceUnit = context.getResources().getString( R.string.money_dollar );
			if( !Utils.isNullOrEmpty(price) )
			{
				try {
					// If price is not a JSON object, for example "100", parsing throws and both
					// the raw amount and the default unit stay. If the object parses but lacks
					// "p", price also stays as the raw string.
					JSONObject priceObj = new JSONObject(price);
					price = priceObj.getString("p");
					priceUnit = Utils.recoverFromEncode(priceObj.getString("pu"));//unicode恢复
				}
				catch (Exception e)
				{

				}
			}
			View priceBox = view.findViewById(R.id.priceBox);
			// Only the box's visibility depends on the price; both labels are still filled even
			// when it is hidden.
			if(Utils.isNullOrEmpty(price)){
				priceBox.setVisibility(View.GONE);
			}
			else
			{
				priceBox.setVisibility(View.VISIBLE);
			}

			((TextView)view.findViewById( R.id.itemPriceLbl )).setText( priceUnit );
			((TextView)view.findViewById( R.id.itemPrice )).setText(price);

		}
		catch( Exception e )
		{
			// Any failure above shows its message as a toast, and the widgets not yet reached keep
			// their old content.
			Toast.makeText( context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void delView( String itemId ){
		int itemIndex = -1;
		if(items == null){
			return;
		}
		// All views are scanned, and only the last one whose tag string equals itemId is removed.
		for(int i=0; i<items.size(); i++)
		{
			if(items.get(i).getTag() != null && items.get(i).getTag().toString().equals(itemId))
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
		addViews( this.itemArr );
	}
	
	public void addViews( JSONArray itemArr )
	{
		if( itemArr != null && itemArr.length() > 0 )
		{
			if(items == null){
				items = new ArrayList<View>();
			}
			View itemView = null;
			for (int index = 0; index < itemArr.length(); index++) {
				itemView = inflater.inflate( this.resource, null);
				
				// fillView searches beneath the contractItem card, not the whole inflated view.
				CardView materialItem = (CardView) itemView.findViewById(R.id.contractItem);
				try{
					fillView(itemArr.getJSONObject(index), materialItem);
				}
				catch( Exception e )
				{
				}
				
				items.add(itemView);
			}
			
		}
	}
	
	public List<View> getItems(){
		return items;
	}
	
	public void removeAllViews()
	{
		// The list is set to null rather than cleared, so getItems returns null until the next
		// non-empty addViews.
		items = null;
	}
}
