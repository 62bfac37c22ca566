/*
 * Keeps a growing list of prebuilt ad views and serves them to a list widget by position. Each
 * addViews call hands a JSON array to AdsProductListItemAdapter, which inflates the views, and
 * appends them to items. items stays null until the first non-empty addViews call, so the count is
 * zero before that.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xyz.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdsProductListAdapter extends ImageLoader {

    private Context context = null;

    /**
     * The array from the constructor, used only by the no-argument addViews.
     */
    private JSONArray respItemObjList = null;

    private View.OnClickListener clickListener = null;

    private List<View> items;

    public AdsProductListAdapter(Context context, JSONArray productArr, View.OnClickListener cl) {
        this.context = context;
        this.respItemObjList = productArr;
        this.clickListener = cl;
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
        // Returns the prebuilt view for the position and ignores the recycled view argument, since
        // every row is its own view.
        return items.get(i);
    }

    public void delView(String tag) {
        int pos = -1;
        // The scan does not stop at a match, so when several views share a tag the last one is
        // removed; tags are the ad urls set by the item adapter.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTag().toString().equals(tag)) {
                pos = i;
            }
        }
        if (pos > -1) {
            items.remove(pos);
        }
    }

    public void addViews() {
        if (respItemObjList != null && respItemObjList.length() > 0) {
            addViews(respItemObjList);
        }
    }

    public void addViews(JSONArray respItemObj) {
        if (respItemObj != null && respItemObj.length() > 0) {
            if (items == null) {
                items = new ArrayList<>();
            }
            ArrayList<View> temp = new AdsProductListItemAdapter(context, respItemObj, clickListener).getViews();
            items.addAll(temp);
        }
    }

    public List<View> getItems() {
        return items;
    }
}
