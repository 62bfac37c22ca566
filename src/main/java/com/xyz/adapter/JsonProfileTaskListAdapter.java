/*
 * Collects task row views by delegating each JSON array to a new JsonProfileTaskListItemAdapter
 * and appending the rows it returns. The views accumulate in items, which stays null until
 * addViews first receives a non-empty array. getCount and getView serve these built views, so the
 * count stays zero until addViews is called. delView removes a row by the id tag that the item
 * adapter puts on each root view.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonProfileTaskListAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener activityListener, rootActivityListener;
    private JSONArray proArr;
    private List<View> items;
    private boolean editable;
    
    public JsonProfileTaskListAdapter(Context context, View.OnClickListener activityListener, View.OnClickListener rootActivityListener, JSONArray proArr, boolean editable) {
        this.context = context;
        this.activityListener = activityListener;
        this.rootActivityListener = rootActivityListener;
        this.editable = editable;
        this.proArr = proArr;
    }
    
    @Override
    public int getCount() {
        // Counts the built views, not the records in proArr.
        if (items != null) {
            return items.size();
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
        return items.get(position);
    }
    
    /**
     * Matches against the root view tag, which holds the record id. The loop does not stop at a
     * match, so when several views share an id, only the last one is removed.
     */
    public void delView(String id) {
        int removeIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            String tmp = items.get(i).getTag().toString();
            if (tmp.equals(id)) {
                removeIndex = i;
            }
        }
        if (removeIndex > -1) {
            items.remove(removeIndex);
        }
    }
    
    public void addViews() {
        if (proArr != null && proArr.length() > 0) {
            addViews(proArr);
        }
    }
    
    public void addViews(JSONArray proArr) {
        // This guard matters because the item adapter's getViews returns null for a null or empty
        // array, and addAll would then throw NullPointerException.
        if (proArr != null && proArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<>();
            }
            // A fresh item adapter is made for each array, and its rows are appended after any
            // rows from earlier calls.
            JsonProfileTaskListItemAdapter adapter = new JsonProfileTaskListItemAdapter(context, activityListener, rootActivityListener, proArr, editable);
            ArrayList<View> adapterList = adapter.getViews();
            items.addAll(adapterList);
        }
    }
    
    public List<View> getItems() {
        return items;
    }
}
