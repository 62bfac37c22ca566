/*
 * Builds one search_cat_item view for each category object in a JSON array. Each view shows the
 * category's name and is tagged with the whole JSONObject, so the shared click listener can read
 * the category from the view. getView returns null and callers use getViews, which gives null for
 * a null or empty array.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCatsAdapter extends ImageLoader {

    private Context context = null;
    private JSONArray catsJSONArray;
    private View.OnClickListener clickListener;

    public AllCatsAdapter(Context ct, View.OnClickListener cl, JSONArray catArr) {
        this.context = ct;
        this.clickListener = cl;
        this.catsJSONArray = catArr;
    }

    @Override
    public int getCount() {
        if (catsJSONArray != null) {
            return catsJSONArray.length();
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
        return null;
    }

    public ArrayList<View> getViews() {
        ArrayList<View> views = null;
        if (catsJSONArray != null && catsJSONArray.length() > 0) {
            views = new ArrayList<>();

            // Declared outside the loop, so if reading entry i fails, that view uses the previous
            // entry's object, or this empty one for the first entry.
            JSONObject cat = new JSONObject();
            for (int i = 0; i < catsJSONArray.length(); i++) {
                try {
                    cat = catsJSONArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                View currentView = View.inflate(context, R.layout.search_cat_item, null);
                TextView catNameView = (TextView) currentView.findViewById(R.id.catName);
                // A missing name only leaves the text unset; the view is still added, so the
                // result always has one view for each array entry.
                try {
                    catNameView.setText(cat.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The tag holds the whole category object rather than just its name.
                currentView.setTag(cat);
                currentView.setOnClickListener(clickListener);
                views.add(currentView);
            }
        }
        return views;
    }
}
