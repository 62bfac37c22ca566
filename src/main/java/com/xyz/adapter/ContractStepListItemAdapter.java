/*
 * Turns a JSON array of steps into inflated contract_step_record_edit views, one per entry, for
 * another adapter to hold; getView is not used to build rows. Each view shows a one-based number,
 * a title mapped through Utils.getStepTag and a note, and routes clicks to the shared activity
 * listener. In editable mode the up, delete and down controls are wired to the same listener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractStepListItemAdapter extends ImageLoader {
	
	private Context context;
    private View.OnClickListener activityListener;
    private JSONArray resultArr;
    private boolean editable;
    

    public ContractStepListItemAdapter(Context context, View.OnClickListener activityListener, JSONArray resultArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}
	
	@Override
	public int getCount() {
        if (resultArr != null) {  
            return resultArr.length();  
        }  
        return 0;  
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
    	return null;
    }
    
    /**
     * Returns null, not an empty list, for a null or empty array.
     */
    public ArrayList<View> getViews() {
        ArrayList<View> earlyResultViews = null;
        	if(resultArr != null && resultArr.length() > 0) {
            	earlyResultViews = new ArrayList<View>();
                for(int i = 0; i < resultArr.length(); i++) {  
                	try {
	                    JSONObject jsonObj = resultArr.getJSONObject(i);
	                    // Missing title or note fields fall back to empty text instead of
	                    // throwing.
	                    String title = jsonObj.has("title")?jsonObj.getString("title"):"";
	                    String note = jsonObj.has("note")?jsonObj.getString("note"):"";
	                    View localView = View.inflate(context, R.layout.contract_step_record_edit, null);
	                    // The tag is the entry's index in the array, which is how the listener and
	                    // ContractStepListAdapter.delView tell the views apart. The shown number
	                    // is that index plus one, so index 0 shows 1.
	                    localView.setTag(i);
	            		localView.setOnClickListener(activityListener);
	            		
	            		TextView itemNo = (TextView)localView.findViewById(R.id.itemNo);
	            		itemNo.setText((i+1)+"");
	            		
	            		TextView itemTitle = (TextView)localView.findViewById(R.id.itemTitle);
	            		itemTitle.setText(Utils.getStepTag(title, context));
	            		
	            		TextView itemNote = (TextView)localView.findViewById(R.id.itemNote);
	            		itemNote.setText(note);
	            		
	            		// The up, delete and down controls carry the same index as their row, so
	            		// one listener can act on the right step. When the view is not editable,
	            		// they get no listener.
	            		if(editable) {
	            			ImageView itemUp = (ImageView) localView.findViewById(R.id.itemUp);
	            			itemUp.setTag(i);
	            			itemUp.setOnClickListener(activityListener);
	            			
	            			ImageView itemDel = (ImageView) localView.findViewById(R.id.itemDel);
	            			itemDel.setTag(i);
	            			itemDel.setOnClickListener(activityListener);
	            			
	            			ImageView itemDown = (ImageView) localView.findViewById(R.id.itemDown);
	            			itemDown.setTag(i);
	            			itemDown.setOnClickListener(activityListener);
	            		}
	
	            		earlyResultViews.add(localView);
	            	} catch (Exception e) {
	                    e.printStackTrace();
	            	}
                }             
        	
        	}

		return earlyResultViews;		
	}



}
