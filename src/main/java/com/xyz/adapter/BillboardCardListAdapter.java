/*
 * Collects card views built by BillboardCardListItemAdapter from JSON arrays and serves them by
 * position. Each addViews call appends a batch, and removeAllViews drops them all. The click
 * listener given at construction is passed on to every batch. items is null until the first
 * non-empty addViews, so the count is zero then.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BillboardCardListAdapter extends ImageLoader {

    private Context context = null;

    private JSONArray proArr = null;

    private View.OnClickListener activityListener = null;

    private List<View> items;

    public BillboardCardListAdapter(Context context, View.OnClickListener onClickListener, JSONArray proArr) {
        this.context = context;
        this.activityListener = onClickListener;
        this.proArr = proArr;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Returns the prebuilt view and ignores the recycled view argument.
        return items.get(i);
    }

    public void delView(String tag) {
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            // The scan does not stop at a match, so the last view with an equal tag is the one
            // removed.
            if (items.get(i).getTag().toString().equals(tag)) {
                pos = i;
            }
        }
        if (pos > -1) {
            items.remove(pos);
        }
    }

    public void addViews() {
        if (proArr != null && proArr.length() > 0) {
            addViews(proArr);
        }
    }

    /**
     * The parameter shadows the field, so the argument rather than the stored array is used;
     * calling addViews() and then addViews with a second page appends both batches in that order.
     */
    public void addViews(JSONArray proArr) {
        if (proArr != null && proArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<>();
            }
            ArrayList<View> temp = new BillboardCardListItemAdapter(context, activityListener, proArr).getViews();
            items.addAll(temp);
        }
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * Sets the list to null rather than emptying it, so getCount drops to zero and the next
     * addViews starts a new list, while a list returned earlier by getItems keeps its views.
     */
    public void removeAllViews() {
        items = null;
    }
}
