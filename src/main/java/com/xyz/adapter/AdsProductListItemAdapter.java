/*
 * Turns a JSON array of ad entries into inflated ad_item views, one for each entry that parses and
 * has at least one photo. It serves as a view factory rather than a normal list adapter: getView
 * returns null, and callers take the list from getViews instead. Each view shows the first photo,
 * the title and the header, and is tagged with the entry's url. On click it either runs the
 * supplied listener or opens WebPageActivity with that url and title.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.WebPageActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsProductListItemAdapter extends ImageLoader {

    private Context context = null;

    private JSONArray respItemObjList = null;

    private View.OnClickListener clickListener = null;

    public AdsProductListItemAdapter(Context context, JSONArray productArr, View.OnClickListener cl) {
        this.context = context;
        this.respItemObjList = productArr;
        this.clickListener = cl;
    }

    @Override
    public int getCount() {
        if (respItemObjList != null) {
            return respItemObjList.length();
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
        // Stays null when the array is null or empty, so callers get null rather than an empty
        // list in that case.
        ArrayList<View> views = null;
        if (respItemObjList != null && respItemObjList.length() > 0) {
            views = new ArrayList<>();
            for (int i = 0; i < respItemObjList.length(); i++) {
                try {
                    JSONObject obj = respItemObjList.getJSONObject(i);
                    // Each getString throws JSONException on a missing key, which skips the whole
                    // entry through the catch below, so all eight keys must be present even where
                    // the value is not displayed.
                    String id = obj.getString("id");
                    String name = obj.getString("title");
                    String url = obj.getString("url");
                    String header = obj.getString("header");
                    String headerDesc = obj.getString("header_desc");
                    String headerLogo = obj.getString("header_logo");
                    String footer = obj.getString("footer");
                    String listUrl = obj.getString("list_url");

                    // The photos value is taken as text and parsed as its own JSON array, so it
                    // may hold either a nested array or its string form; an entry whose array is
                    // empty is skipped without a view.
                    JSONArray photoArr = new JSONArray(obj.getString("photos"));
                    if (photoArr.length() == 0) {
                        continue;
                    }
                    JSONObject photo1 = photoArr.getJSONObject(0);

                    View currentView = View.inflate(context, R.layout.ad_item, null);
                    ImageView proPhoto = (ImageView) currentView.findViewById(R.id.postPhoto);
                    String thumb_url= photo1.getString("url");
                    loadImage(proPhoto, thumb_url);
                    // The list adapter's delView matches against this url tag.
                    currentView.setTag(url);

                    // With no shared listener, each view gets its own listener that captures this
                    // entry's url and name and passes them to WebPageActivity as the url and title
                    // extras.
                    if (clickListener == null) {
                        currentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle data = new Bundle();
                                data.putString("url", url);
                                data.putString("title", name);
                                Intent intent = new Intent(context, WebPageActivity.class);
                                intent.putExtras(data);
                                context.startActivity(intent);
                            }
                        });
                    } else {
                        // A shared listener is set on every view alike and can tell the entries
                        // apart by the url tag.
                        currentView.setOnClickListener(clickListener);
                    }
                    final ImageView proContactsTag = (ImageView) currentView.findViewById(R.id.proContactsTag);
                    final ImageView proShopTag = (ImageView) currentView.findViewById(R.id.proShopTag);
                    TextView proName = (TextView) currentView.findViewById(R.id.itemTitle);
                    TextView proHeader = (TextView) currentView.findViewById(R.id.adHeader);
                    TextView footerBtn = (TextView) currentView.findViewById(R.id.footerBtn);

                    proName.setText(name);
                    proHeader.setText(header);
                    views.add(currentView);
                } catch (JSONException ex) {
                    // A malformed entry is logged and skipped, so the result can be shorter than
                    // the input; for example, five entries with one missing footer give four
                    // views.
                    ex.printStackTrace();
                }
            }
        }
        return views;
    }
}
