/*
 * Builds proof rows from a JSON array through getView, which caches a holder, or through addViews,
 * which fills a view list; both paths go through fillView. fillView writes the row position into
 * the item object as "pos" before tagging that object onto the option icon and edit button. The
 * description view is tagged with the summary text instead, so the shared listener gets a String
 * for it and a JSONObject for the other two. appendViews grows only itemArr.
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

public class ProfileValueStuffProofAdapter extends ImageLoader {
	
	private JSONArray itemArr;
	
	protected LayoutInflater inflater;
	protected Context context;
	protected int resource;

	private View.OnClickListener activityListener;
	
	/**
	 * Null until addViews receives a non-empty array and reset by removeAllViews, so getItems can
	 * return null.
	 */
	private List<View> items;
	
	public ProfileValueStuffProofAdapter(Context context, 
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
		
		// A new row stores its holder as its tag, and a recycled row reuses it.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ItemHolder();
			holder.itemView = (LinearLayout) convertView.findViewById(R.id.valeStuffProofItem);

			// 设置容器内容
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		try {
			holder.itemObj = itemArr.getJSONObject(position);
		} catch (Exception e) {
		}
		
		try {
			
			JSONObject obj = itemArr.getJSONObject(position);
			
			// The adapter position is passed in so that "pos" matches the index in itemArr.
			fillView(position, obj,holder.itemView);
			
		} catch (Exception e) {
			
		}

		return convertView;
	}
	
	public void fillView(int pos,JSONObject obj,View view) {
		
		try {
			
			// Stored as a string in the element held by itemArr, so it stays on the object, and
			// each later fill overwrites it with the current position.
			obj.put("pos", "" + pos);
			
			String title = obj.getString("title");		
		    TextView itemTitle = (TextView)view.findViewById(R.id.itemTitle);
			itemTitle.setText(title);
	
			String summary = obj.getString("summary");
			TextView itemDesc = (TextView)view.findViewById(R.id.itemDesc);
			itemDesc.setText(summary);
			itemDesc.setTag(summary);
			itemDesc.setOnClickListener(activityListener);
			
			// code is optional; when it is absent or empty, the tag view is hidden, otherwise it
			// shows "#" + code.
			String code = null;
			if(obj.has("code")) {
				code = obj.getString("code");
			}
						
			TextView tagView = (TextView)view.findViewById(R.id.itemTag);
			if(!Utils.isNullOrEmpty(code)) {
				tagView.setText("#" + code);
				tagView.setVisibility(View.VISIBLE);
			} else {
				tagView.setVisibility(View.GONE);
			}
			
			ImageView itemOpt = (ImageView)view.findViewById(R.id.itemOpt);
			itemOpt.setTag(obj);
			itemOpt.setOnClickListener(this.activityListener);
			
			TextView editBtn = (TextView)view.findViewById(R.id.editBtn);
			editBtn.setTag(obj);
			editBtn.setOnClickListener(this.activityListener);

			// stats
			obj.getString("fav_count");
			String likeCount = obj.getString("like_count");
			
			
			TextView statsTag = (TextView)view.findViewById(R.id.statsTag);
			
			// Only "#" is replaced, with the like count.
			String statsText = context.getResources().getString(R.string.vavlue_stuff_stats_format1);
			statsText = statsText.replace("#", ""+likeCount);
			statsTag.setText(statsText);
			
		} catch (Exception e) {
			
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Removes the last view whose tag string equals itemID; untagged views never match. items must
	 * be non-null.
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
	
	public void addViews(JSONArray itemArr) {
		
		if(itemArr!=null&&itemArr.length()>0) {
			
			if(items==null) {
				items = new ArrayList<View>();
			}
			
			int arrLen = itemArr.length();
		
			for(int i=0;i<arrLen;i++){			
				
				View convertView = inflater.inflate(resource, null);
				
				LinearLayout postView = (LinearLayout)convertView.findViewById(R.id.valeStuffProofItem);
				
				try {
					
					JSONObject obj = itemArr.getJSONObject(i);
					
					// The loop index within the given array is passed on, so a second batch writes
					// "pos" starting again at 0 rather than continuing from items.size().
					fillView(i,obj,postView);
					
				} catch (Exception e) {
				}
				
				items.add(convertView);
			}
		}
	}

	/**
	 * Copies each element onto the end of itemArr, so getCount grows while items is untouched;
	 * null input does nothing.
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
