/*
 * Binds each JSON object in an array to a tag_item_on row that shows its name. Each row carries
 * its object as the view tag, so click handlers can read the chosen entry back from the view.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsAdapter extends ImageLoader {
	
	private Context context;
    private JSONArray itemArr;
    
    public TagsAdapter(Context context, JSONArray itemArr) {
        this.context = context;
		this.itemArr = itemArr;
	}

    @Override
    public int getCount() {
        // Uses the array exactly as passed to the constructor, with no empty default.
        return itemArr.length();
    }

    @Override
    public Object getItem(int position) {
    	try {
    		return itemArr.getJSONObject(position);
    	} catch(Exception e) {
    		return null;
    	}
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.tag_item_on, null);
		}
    	
		TextView tagView = (TextView)convertView.findViewById(R.id.itemName);

		try {
			JSONObject item = itemArr.getJSONObject(position);
			// Concatenation turns any value type into text, so 7 becomes "7". A missing name
			// throws, and the row keeps its earlier text.
			String tagName = "" + item.get("name");
			tagView.setText(tagName);
			convertView.setTag(item);
		} catch (Exception e) {
		}
		
        return convertView;
    }
}
