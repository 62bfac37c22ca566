/*
 * Shows tags from a JSON array, either as adapter rows through getView or as a list of inflated
 * views built by addViews, and colours each tag by its pick state or the dark flag. fillView takes
 * the label from the first key present among title, name and item_name. Unless the adapter is in
 * picker mode, the whole item carries its JSON object and the click listener. The close button
 * carries the label text and is shown only when editable. items holds the views from addViews;
 * delView removes one of them by label, and removeAllViews clears the list.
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

import com.xyz.adapter.holder.TagListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagColAdapter extends ImageLoader {
	
	private Context context;
	protected LayoutInflater inflater;
    private List<View> items;
    protected int resource;
    
    private JSONArray itemArr;
    private View.OnClickListener activityListener;
    private boolean editable;
    /**
     * In picker mode the item body gets no listener or tag of its own, so taps on it are left to
     * the host list.
     */
    private boolean picker;
    /**
     * When true, every item gets the dark look whatever its pick value.
     */
    private boolean dark;
        
    public TagColAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener, boolean editable, boolean picker, boolean dark) {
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
		this.picker = picker;
		this.dark = dark;
	}
    
	public JSONArray getItemArr() {
		return itemArr;
	}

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
        	holder.itemObj = obj;
		} catch (Exception e) {
		}
        	        
        return convertView;
    }
    
    public void fillView(JSONObject item, View view) {
    	try {
    		// Falls back to empty text when none of the three keys exists. For example,
    		// {"name":"x"} shows x and {"id":3} shows nothing.
    		String tagName = "";
    		if(item.has("title")) {
    			tagName = item.getString("title");
    		} else if(item.has("name")) {
    			tagName = item.getString("name");
    		} else if(item.has("item_name")) {
    			tagName = item.getString("item_name");
    		}

			// A missing pick counts as 0. The tag is drawn as picked only when the value converts
			// to 1.
			int tagPick = (item.has("pick"))?(Utils.toIntValue(item.get("pick"))):0;
			if(!picker) {
				view.setOnClickListener(this.activityListener);
				view.setTag(item);
			}

			final TextView tagNameView = (TextView)view.findViewById(R.id.itemName);
			tagNameView.setText(tagName);
			
			final TextView tagHeaderView = (TextView)view.findViewById(R.id.itemHeader);
			
			ImageView tagCloseView = (ImageView)view.findViewById(R.id.removeTag);

			// The first child of the item layout is the box whose border changes, so the view
			// passed in must be a ViewGroup with at least one child.
			final View box = ((ViewGroup)view).getChildAt(0);
			
			// A pick of 1 or the dark flag gives a black border with white text; anything else
			// gives a light grey border with black text. The header view may be absent from the
			// layout, hence the null checks.
			if(tagPick==1 || dark) {
				box.setBackgroundResource(R.drawable.border_black);
				if(tagNameView != null )tagNameView.setTextColor(this.context.getResources().getColor(R.color.white));
				if(tagHeaderView != null )tagHeaderView.setTextColor(this.context.getResources().getColor(R.color.white));
			} else {
				box.setBackgroundResource(R.drawable.border_light_grey);
				if(tagNameView != null )tagNameView.setTextColor(this.context.getResources().getColor(R.color.black));
				if(tagHeaderView != null )tagHeaderView.setTextColor(this.context.getResources().getColor(R.color.black));
			}			
			// The close button is tagged with the label, not an id, so delView must be called with
			// the label.
			tagCloseView.setTag(tagName);
			tagCloseView.setOnClickListener(this.activityListener);
			if(editable) tagCloseView.setVisibility(View.VISIBLE);
			else tagCloseView.setVisibility(View.GONE);
		} catch (Exception e) {
			// Any failure is shown to the user as a short toast with the exception message,
			// instead of only being logged.
			Toast.makeText(this.context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
    	
    }
    
    public void delView(String tagName) {
    	int index = -1;
    	for(int i=0; i<items.size(); i++) {
    		View closeView = items.get(i).findViewById(R.id.removeTag);
    		// The null checks skip layouts with no close button or no tag. As in the loop above,
    		// the last match wins.
    		if(closeView != null && closeView.getTag() != null && closeView.getTag().toString().equals(tagName)) {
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
    	if(itemArr == null || (itemArr != null && itemArr.length() <= 0)) return;
    	if(items == null) {
    		items = new ArrayList<View>();
    	}
    	
    	int numItem = itemArr.length();

    	for(int i=0; i<numItem; i++) {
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
