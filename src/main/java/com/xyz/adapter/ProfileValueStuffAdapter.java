/*
 * Builds rows for a user's value-stuff entries from a JSON array, either through getView with a
 * holder cached on recycled rows or all at once through addViews into a view list. Both paths use
 * fillView, which shows the title, summary, type label, proof count and like/favourite stats.
 * fillView also tags the option icon and proof button with the item object for the shared
 * listener. appendViews only grows itemArr and builds no views.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.holder.ItemHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileValueStuffAdapter extends ImageLoader {
	
	private JSONArray itemArr;
	
	protected LayoutInflater inflater;
	protected Context context;
	protected int resource;

	private View.OnClickListener activityListener;
	
	/**
	 * Null until addViews receives a non-empty array and set back to null by removeAllViews, so
	 * getItems can return null.
	 */
	private List<View> items;
	
	public ProfileValueStuffAdapter(Context context, 
			int resource,
			JSONArray itemArr,
			View.OnClickListener activityListener) 
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		// A null array is replaced by an empty one so the count and row reads have an array.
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
		
		ItemHolder holder = null;
		
		// A new row stores its holder as its tag, and a recycled row reuses it, so the container
		// lookup happens once per row.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ItemHolder();
			holder.itemView = (LinearLayout) convertView.findViewById(R.id.valeStuffItem);

			// 设置容器内容
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		try {
			holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e) {
		}
		
		// A non-object element is skipped silently here; errors inside fillView show their own
		// toast.
		try {
			JSONObject obj = itemArr.getJSONObject(position);
			
			fillView(obj,holder.itemView);
			
		} catch (Exception e) {
			
		}

		return convertView;
	}
	
	/**
	 * A missing key among title, summary, item_type, proofs, fav_count and like_count throws,
	 * stopping the fill at that step with a toast.
	 */
	public void fillView(JSONObject obj,View view) {
		
		try {
			
			String title = obj.getString("title");		
		    TextView itemTitle = (TextView)view.findViewById(R.id.itemTitle);
			itemTitle.setText(title);
	
			String summary = obj.getString("summary");
			TextView itemDesc = (TextView)view.findViewById(R.id.itemDesc);
			itemDesc.setText(summary);
			
			String itemType = obj.getString("item_type");			
			TextView tagView = (TextView)view.findViewById(R.id.itemTag);
			tagView.setText(Utils.parseValueStuffTypeText(context, itemType));
			
			ImageView itemOpt = (ImageView)view.findViewById(R.id.itemOpt);
			itemOpt.setTag(obj);
			itemOpt.setOnClickListener(this.activityListener);
			
			TextView editProofBtn = (TextView)view.findViewById(R.id.editProofBtn);
			editProofBtn.setTag(obj);
			editProofBtn.setOnClickListener(this.activityListener);

			// proofs
			String proofStr = obj.getString("proofs");
			// proofs is a JSON string holding an array, and the button shows its length; three
			// proofs give "3 " + the proof label. An empty string gives 0, and a string that is
			// not an array throws.
			int proofCount = 0;
			if(!Utils.isNullOrEmpty(proofStr)) {
				JSONArray jsonArray = new JSONArray(proofStr);
				proofCount = jsonArray.length();
			}
			
			editProofBtn.setText(proofCount + " " + context.getString(R.string.value_stuff_proof));
			
			// stats
			String favCount = obj.getString("fav_count");
			String likeCount = obj.getString("like_count");
			
			
			TextView statsTag = (TextView)view.findViewById(R.id.statsTag);
			
			// Every "#" becomes the like count and every "@" the favourite count. If the format
			// read "# / @", 5 likes and 2 favourites would give "5 / 2".
			String statsText = context.getResources().getString(R.string.vavlue_stuff_stats_format);
			statsText = statsText.replace("#", ""+likeCount);
			statsText = statsText.replace("@", ""+favCount);
			statsTag.setText(statsText);
			
		} catch (Exception e) {
			
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Removes the last view whose tag string equals itemID; views with no tag never match. items
	 * must be non-null.
	 */
	public void delView(String itemID) {
		
		int index = -1;
		for(int i=0;i<items.size();i++) {
			
			View item = items.get(i);
		
			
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
	 * Inflates a new row for each element and appends it even when the element could not be read,
	 * so calling it twice with the same array adds duplicates. A null or empty array leaves items
	 * unchanged.
	 */
	public void addViews(JSONArray itemArr) {
		
		if(itemArr!=null&&itemArr.length()>0) {
			
			if(items==null) {
				items = new ArrayList<View>();
			}
			
			int arrLen = itemArr.length();
		
			for(int i=0;i<arrLen;i++){			
				
				View convertView = inflater.inflate(resource, null);
				
				LinearLayout postView = (LinearLayout)convertView.findViewById(R.id.valeStuffItem);
				
				try {
					
					JSONObject obj = itemArr.getJSONObject(i);
					
					fillView(obj,postView);
					
				} catch (Exception e) {
				}
				
				items.add(convertView);
			}
		}
	}

	/**
	 * Copies each element of the given array onto the end of itemArr, so getCount grows while
	 * items is untouched; null input does nothing. The constructor and setItemArr keep the
	 * caller's array object, so the appended elements also appear through that reference.
	 */
	public void appendViews(JSONArray itemArr) {
		
		if(itemArr==null) {
			return ;
		}
		
		if(this.itemArr==null) {
			this.itemArr = new JSONArray();
		}
		
		int arrLen = itemArr.length();
	
		for(int i=0;i<arrLen;i++){			
			
			try {
				this.itemArr.put(itemArr.get(i));
			} catch (Exception e) {
				
			}
		}

	}
	
	public List<View> getItems() {
		return items;
	}
	
	/**
	 * Drops only the built views; itemArr is kept.
	 */
	public void removeAllViews() {
		this.items = null;
	}
	
}
