/*
 * Lays out items from a JSON array two per row, each showing a title and a subscribe count, both
 * as adapter rows and as a list of inflated row views. getCount and addViews both group entries in
 * pairs: row r shows entry 2r in the colItem0 column and entry 2r+1 in colItem1. colItem1 is made
 * invisible when there is no second entry. fillView writes the fields and stores the JSON object
 * as the column's tag, along with the shared click listener. delView later finds a row by that
 * object's title.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.holder.ColItemListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagListAdapter extends ImageLoader {
	
	protected Context context;
	protected LayoutInflater inflater;
    /**
     * Null until addViews runs on a non-empty array, and null again after removeAllViews.
     */
    private List<View> items;
    protected int resource;
    
    /**
     * setItemArr stores the value as given, with no empty-array default.
     */
    private JSONArray itemArr;
    private View.OnClickListener activityListener;
        
    public TagListAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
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
		this.itemArr = itemArr;
	}

    @Override
    public int getCount() {
        // two items per row
        if(itemArr!=null) {
            int itemArrLength = itemArr.length();
        	// Rounds up. Five items give 5 % 2 = 1, so 5 / 2 + 1 = 3 rows; four items give 2 rows.
        	return itemArrLength % 2 > 0 ? itemArrLength / 2 + 1 : itemArrLength / 2;
        } else {
        	return 0;
        }
    }

    @Override
    public Object getItem(int position) {
    	try {
    		// Reads the single entry at this index, not the pair shown in the row at this
    		// position.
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
        ColItemListHolder holder;
        if (convertView == null) {
        	convertView = inflater.inflate(resource, null);
            holder = new ColItemListHolder();
            
        	holder.colItem0View = (LinearLayout)convertView.findViewById(R.id.colItem0);
        	holder.colItem1View = (LinearLayout)convertView.findViewById(R.id.colItem1);

            convertView.setTag(holder);
        } else {
            holder = (ColItemListHolder)convertView.getTag();
        }
        
        int length = itemArr.length();

        // Counts the entries left for this row, capped at 2. With 5 entries, row 2 gets 5 - 4 = 1,
        // while rows 0 and 1 get 2.
        int childViewNum = (length - position * 2 >= 2) ? 2 : length - position * 2;
        final List<JSONObject> args = new ArrayList<JSONObject>();
        // The length check also guards against reading past the array. An entry that is not an
        // object is skipped, which moves the next one into the first column.
        for (int i = (position * 2); ((i < (position * 2) + childViewNum) && i < itemArr.length()); i++) {
            try {
                args.add(itemArr.getJSONObject(i));
            } catch (Exception e) {
            }
        }
        
        // When the row has no entries, nothing is rebound, so a recycled view keeps its earlier
        // content.
        if(args.size() > 0) {
            JSONObject item0 = args.get(0);
            fillView(item0, holder.colItem0View, 0);
            holder.colItem0View.setOnClickListener(activityListener);
            if(args.size() > 1) {
            	holder.colItem1View.setVisibility(View.VISIBLE);
            	JSONObject item1 = args.get(1);
                fillView(item1, holder.colItem1View, 1);
                holder.colItem1View.setOnClickListener(activityListener);
            } else {
            	// INVISIBLE rather than GONE keeps the second column's space reserved in the
            	// layout.
            	holder.colItem1View.setVisibility(View.INVISIBLE);
            }
        }
        
        return convertView;
    }
    
    /**
     * v selects the column: 0 writes itemTitle0 and itemCount0, and any other value writes the
     * ...1 ids. Both fields are required; if one is missing the column is left unfilled and the
     * error is swallowed.
     */
    public void fillView(JSONObject item, View view, int v) {
    	try {
			String title=item.getString("title");
			String subscribeCount=item.getString("subscribe_count");

			// The item itself is the view's tag; delView compares its title.
			view.setTag(item);
			view.setOnClickListener(activityListener);
			
			((TextView)view.findViewById((v==0)?R.id.itemTitle0:R.id.itemTitle1)).setText(title);
			((TextView)view.findViewById((v==0)?R.id.itemCount0:R.id.itemCount1)).setText(subscribeCount);
						
		} catch (Exception e) {
		}
    	
    }
    
    /**
     * Returns at once when no views were built. A row matches when either column's tagged object
     * has the given title. Only the last matching row is removed from items, and its view is not
     * detached from any layout.
     */
    public void delView(String itemName) {
    	int index = -1;
    	if(items == null) return;
    	for(int i=0; i<items.size(); i++) {
    		Object tag0 = items.get(i).findViewById(R.id.colItem0).getTag();
    		Object tag1 = items.get(i).findViewById(R.id.colItem1).getTag();
    		if((tag0 instanceof JSONObject && itemName.equals(((JSONObject)tag0).optString("title")))
    				|| (tag1 instanceof JSONObject && itemName.equals(((JSONObject)tag1).optString("title")))) {
    			index = i;
    		}
    	}
    	
    	if(index > -1) {
    		items.remove(index);
    	}
    }
    
    public void addViews() {
    	// Unlike the other tag adapters, this one does not check for emptiness here; the overload
    	// returns on null or empty input.
    	addViews(this.itemArr);
    }
    
    public void addViews(JSONArray itemArr) {
    	if(itemArr == null || (itemArr != null && itemArr.length() <= 0)) return;
    	if(items == null) {
    		items = new ArrayList<View>();
    	}
    	
    	int numItem = itemArr.length();
    	// Gets the number of pair rows from Utils.calRowSize. The bounds checks below guard each
    	// column separately.
    	int numRow = Utils.calRowSize(numItem, 2);
    	
        for(int i = 0; i < numRow; i++) {
    		View convertView = inflater.inflate(resource, null);
    		LinearLayout colItem0View = (LinearLayout)convertView.findViewById(R.id.colItem0);
    		LinearLayout colItem1View = (LinearLayout)convertView.findViewById(R.id.colItem1);
    		
    		// Column 0 of row i takes entry 2i and column 1 takes entry 2i + 1. For example, with
    		// 3 entries, row 1 fills column 0 with entry 2 and hides column 1.
    		if((i * 2) < numItem) {
        		try {
        			fillView(itemArr.getJSONObject(i * 2), colItem0View, 0);
        		} catch(Exception e) {}
    		}
    		
    		if((i * 2 + 1) < numItem){
        		try {
        			fillView(itemArr.getJSONObject(i * 2 + 1), colItem1View, 1);
        		} catch(Exception e) {}
    		} else {
    			colItem1View.setVisibility(View.INVISIBLE);
    		}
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
