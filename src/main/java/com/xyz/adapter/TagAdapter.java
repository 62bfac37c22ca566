/*
 * Shows tags from a JSON array in two ways: as adapter rows through getView, or as a detached list
 * of inflated views built by addViews. Both paths use fillView, which writes the title and gives
 * the close button the tag id and the shared click listener. The close button is shown only when
 * the adapter is editable. The detached list lives in items: addViews appends to it, delView
 * removes one entry, and removeAllViews drops it so the next addViews starts a new list.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.holder.TagListHolder;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagAdapter extends ImageLoader {
	
	private Context context;
	protected LayoutInflater inflater;
    /**
     * Null until the first addViews with a non-empty array, and null again after removeAllViews.
     * getItems returns it as it is, so callers can receive null.
     */
    private List<View> items;
    protected int resource;
    
    private JSONArray itemArr;
    private View.OnClickListener activityListener;
    /**
     * Controls whether each item's close button is visible.
     */
    private boolean editable;
        
    public TagAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener, boolean editable) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
		if(itemArr==null) {			
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;			
		}
		this.activityListener = activityListener;
		this.editable = editable;
	}
    
	public JSONArray getItemArr() {
		return itemArr;
	}

	/**
	 * Unlike the plain assignment in some sibling adapters, null here becomes an empty array, so
	 * getCount never sees null after this call.
	 */
	public void setItemArr(JSONArray itemArr)  {
		if(itemArr==null) {			
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;			
		}
	}

    @Override
    public int getCount() {
        return (itemArr!=null)?(itemArr.length()):0;
    }

    @Override
    public Object getItem(int position) {
    	try {
    		return itemArr.get(position);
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
        TagListHolder holder;
        if (convertView == null) {
        	convertView = inflater.inflate(resource, null);
            holder = new TagListHolder();
            
        	holder.itemView = (LinearLayout)convertView.findViewById(R.id.tagItem);

            convertView.setTag(holder);
        } else {
            holder = (TagListHolder)convertView.getTag();
        }
        
        try {
        	JSONObject obj = itemArr.getJSONObject(position);
        	fillView(obj, holder.itemView);
        	// When the entry at this position is not a JSON object, the exception skips this line
        	// and the holder keeps the object it was bound to before.
        	holder.itemObj = obj;
		} catch (Exception e) {
		}
        	        
        return convertView;
    }
    
    public void fillView(JSONObject item, View view) {
    	try {
    		// Concatenation turns a numeric or string id into text, so 42 becomes "42". This text
    		// is what delView later matches against.
    		String tagId = ""+item.get("id");
			String tagName = item.getString("title");
			((TextView)view.findViewById(R.id.itemName)).setText(tagName);
			
			ImageView tagCloseView = (ImageView)view.findViewById(R.id.removeTag);
			tagCloseView.setTag(tagId);
			tagCloseView.setOnClickListener(this.activityListener);
			if(editable) tagCloseView.setVisibility(View.VISIBLE);
			else tagCloseView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Scans every built view and keeps the last one whose close-button tag equals the given text,
     * so with duplicates only the final match is removed. The view is only dropped from items and
     * is not detached from any layout it was added to. It expects items to have been built by
     * addViews.
     */
    public void delView(String tagName) {
    	int index = -1;
    	for(int i=0; i<items.size(); i++) {
    		Object tag = items.get(i).findViewById(R.id.removeTag).getTag();
    		if(tag != null && tag.toString().equals(tagName)) {
    			index = i;
    		}
    	}
    	
    	if(index > -1) {
    		items.remove(index);
    	}
    }
    
    public void addViews() {
    	if(itemArr != null && itemArr.length() > 0) {
    		addViews(this.itemArr);
    	}
    }
    
    public void addViews(JSONArray itemArr) {
    	// Returns for a null or empty array without creating items.
    	if(itemArr == null || (itemArr != null && itemArr.length() <= 0)) return;
    	if(items == null) {
    		items = new ArrayList<View>();
    	}
    	
    	int numItem = itemArr.length();

    	for(int i=0; i<numItem; i++) {
    		// Each entry gets a fresh view that is never recycled. The view is added even when
    		// filling it failed.
    		View convertView = inflater.inflate(resource, null);
    		LinearLayout tagItem0 = (LinearLayout)convertView.findViewById(R.id.tagItem);
    		
    		try {
    			fillView(itemArr.getJSONObject(i), tagItem0);
    		} catch(Exception e) {}
    		items.add(convertView);
    	}
    	
    }
    
    public List<View> getItems() {
    	return items;
    }
    
    public void removeAllViews() {
    	items = null;
    }
}
