/*
 * Renders an array of tip packages as tip_item_box rows, each showing its value followed by the
 * currency unit string. Packages flagged as picked are highlighted. Each row view carries its JSON
 * object as the tag, so a tap handler can read back which package it holds.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipPackagesAdapter extends ImageLoader {
	
	private Context context;
    private JSONArray listitem;
    /**
     * Key of the flag that marks a package as chosen; only the value 1 counts.
     */
    String pickedKey = "picked";
    
    public TipPackagesAdapter(Context context, JSONArray listitem) {
        this.context = context;
		this.listitem = listitem;
	}

    @Override
    public int getCount() {
        return listitem.length();
    }

    @Override
    public Object getItem(int position) {
    	try {
    		return listitem.getJSONObject(position);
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
			convertView = LayoutInflater.from(this.context).inflate(R.layout.tip_item_box, null);
		}
    	
		TextView tagView = (TextView)convertView.findViewById(R.id.itemName);

		try {
			JSONObject item = listitem.getJSONObject(position);
			// The value is placed directly before the unit text, with no separator.
			tagView.setText(item.get("val") 
					+ context.getResources().getString(R.string.currency_unit));
			// A missing key or any value other than 1 gives the grey border. The background is set
			// on every bind, so a recycled row never keeps an old highlight.
			if(item.has(pickedKey) && Utils.toIntValue(item.get(pickedKey)) == 1) {
				tagView.setBackgroundResource(R.drawable.border_app_color);
			} else {
				tagView.setBackgroundResource(R.drawable.border_lighter_grey);				
			}
			convertView.setTag(item);
		} catch (Exception e) {
		}
		
        return convertView;
    }
}
