package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds prebuilt link rows (json_link_list_item) as views; items stays null until a non-empty
 * array is added. Each row's itemText shows the link and is tagged with its URL string, which the
 * screens open with ACTION_VIEW or copy.
 */
public class JsonLinkListAdapter extends ImageLoader {

	private Context context;
    private View.OnClickListener activityListener;
    private List<View> items;
    private JSONArray itemArr;
    
    /** editable: every caller passes false and the rows have no edit controls, so it is not kept. */
    public JsonLinkListAdapter(Context context, View.OnClickListener activityListener, JSONArray itemArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;	
		this.itemArr = itemArr;
	}
	
	@Override
	public int getCount() {
		// Stays 0 until addViews has built rows from a non-empty itemArr.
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
	public long getItemId(int position) {
		return position;
	}

    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        // Returns the stored view and ignores convertView, so rows are never recycled.
        return items.get(position);  
    }  	
    
    /**
     * Builds one row per link and appends it to the items. A link is either a JSON object with
     * "url" and an optional "title", or a plain URL string. Entries without a URL are skipped.
     */
    public void addViews() {
    	// Each call appends a full set of rows for itemArr, so calling it twice lists every link
    	// twice.
    	JSONArray resultArr = itemArr;
    	if(resultArr != null && resultArr.length() > 0) {
        	if(items == null) {
        		items = new ArrayList<View>();
        	}
            for(int i = 0; i < resultArr.length(); i++) {
            	try {
            		Object linkObj = resultArr.get(i);
            		String url;
            		String title = "";
            		if(linkObj instanceof JSONObject) {
            			JSONObject jsonObj = (JSONObject)linkObj;
            			url = jsonObj.has("url") ? jsonObj.getString("url").trim() : "";
            			title = jsonObj.has("title") ? jsonObj.getString("title").trim() : "";
            		} else {
            			// Any non-object entry is turned into text and trimmed, so " a " gives
            			// "a".
            			url = ("" + linkObj).trim();
            		}
            		// Skipped entries leave no row, so row positions can differ from indexes in
            		// itemArr.
            		if(Utils.isNullOrEmpty(url)) {
            			continue;
            		}
            		
            		View localView = View.inflate(context, R.layout.json_link_list_item, null);
            		// The row tag is the URL as well, so rows can be told apart.
            		localView.setTag(url);
            		
            		TextView itemText = (TextView)localView.findViewById(R.id.itemText);
            		// Without a title the URL itself is shown.
            		itemText.setText(Utils.isNullOrEmpty(title) ? url : title);
            		itemText.setTag(url);
            		itemText.setOnClickListener(activityListener);
            		
            		// Added only after the row is fully built, so a failing entry adds nothing.
            		items.add(localView);
            	} catch(Exception e) {
            		// a malformed entry is skipped
            	}
            }
    	}

    }

	/**
	 * This is null until a non-empty array has been added.
	 */
	public List<View> getItems() {
		return items;
	}    

}
