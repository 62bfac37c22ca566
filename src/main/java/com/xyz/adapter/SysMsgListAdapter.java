/*
 * Turns a JSON array of system messages into list rows, one message object per row. getView
 * inflates or recycles a row, keeps the row's msgItem container in a holder stored as the view's
 * tag, and hands the message at that position to fillView. fillView writes the post time and the
 * HTML detail, and wires the order button to the listener given to the constructor. Every row
 * reports itself disabled, so taps reach only the views inside it.
 */
package com.xyz.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.holder.SysMsgListHolder;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SysMsgListAdapter extends ImageLoader {
	
	private Context context;
	protected LayoutInflater inflater;
    private List<View> items;
    protected int resource;
    
    /**
     * Backing data. The constructor replaces a null argument with an empty array, but setItemArr
     * stores whatever it gets, which is why getCount checks for null.
     */
    private JSONArray itemArr;
    
    /**
     * Click handler from the host screen, attached to each row's order button. It finds the
     * message through the button's tag.
     */
    private View.OnClickListener activityListener;
        
    public SysMsgListAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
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
        return (itemArr!=null)?(itemArr.length()):0;
    }

    @Override
    public Object getItem(int position) {
    	try {
    		// get throws for an index outside 0..length-1, and that is turned into null here.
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
    public boolean isEnabled(int position) {
        // Returning false for every position, together with areAllItemsEnabled, stops whole rows
        // from being selected or clicked. Links and the order button inside a row still respond.
        return false;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        SysMsgListHolder holder;
        
        if (convertView == null) {
        	// Inflating with no parent skips the root's layout parameters. The holder saves a
        	// findViewById on every later reuse of this view.
        	convertView = inflater.inflate(resource, null);
            holder = new SysMsgListHolder();
            
        	holder.itemView = (LinearLayout)convertView.findViewById(R.id.msgItem);

            convertView.setTag(holder);
        } else {
            holder = (SysMsgListHolder)convertView.getTag();
        }
        
        try {
        	JSONObject obj = itemArr.getJSONObject(position);
        	fillView(obj, holder.itemView);
		} catch (Exception e) {
			e.printStackTrace();
		}

        return convertView;
    }
    
    public void fillView(JSONObject item, View view) {
    	try {
			// required fields are read so a malformed message fails early
			item.getString("id");
			item.getString("from_id");
			String detail = item.getString("detail");
			item.getString("message_type");
			Utils.toIntValue(item.getString("status"));
			String addTime=item.getString("add_time");
			
			String entryType="";
			
			if(item.has("entry_type")) {
				entryType=item.getString("entry_type");
			}
			
			if(item.has("entry_id")) {
				item.getString("entry_id");
			}
			
			TextView postTimeView = ((TextView)view.findViewById(R.id.postTime));
			TextView msgTextView = ((TextView)view.findViewById(R.id.msgText));

			// view order button
			TextView viewOrderView = ((TextView)view.findViewById(R.id.viewOrderItem));
			// The listener receives the whole message object through this tag.
			viewOrderView.setTag(item);
			viewOrderView.setOnClickListener(activityListener);				
			if("order".equalsIgnoreCase(entryType)) {
			}
						
	        postTimeView.setText(addTime);
	        // AppTagHandler is given any tags that Html.fromHtml does not handle itself. The
	        // movement method is what lets links in the resulting text react to taps.
	        msgTextView.setText(Html.fromHtml(detail, null, new AppTagHandler()));
	        msgTextView.setClickable(true);
	        msgTextView.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
}
