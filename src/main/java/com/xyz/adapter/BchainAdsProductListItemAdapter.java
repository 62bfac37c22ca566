/*
 * Turns a JSON array of ad entries into ad_item_1_photo views, one for each entry that has every
 * expected key. Each view shows the photo, a logo with the header, the name, the header
 * description and the footer text. Both the whole view and the footer button open the entry's
 * mobile_marketing_url through an ACTION_VIEW intent. Views are tagged with the entry id for the
 * list adapter's delView. getView returns null; callers use getViews, which gives null for a null
 * or empty array.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BchainAdsProductListItemAdapter extends ImageLoader {

    private Context context = null;

    private JSONArray respItemObjList = null;

    public BchainAdsProductListItemAdapter(Context context, JSONArray productArr) {
        this.context = context;
        this.respItemObjList = productArr;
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
        ArrayList<View> views = null;
        if (respItemObjList != null && respItemObjList.length() > 0) {
            views = new ArrayList<>();
            for (int i = 0; i < respItemObjList.length(); i++) {
                try {
                    JSONObject obj = respItemObjList.getJSONObject(i);
                    // Each getString throws JSONException on a missing key, so an entry lacking
                    // any of these eight keys is skipped by the catch below.
                    String id = obj.getString("id");
                    String name = obj.getString("name");

                    String photo = obj.getString("photo");
                    // Final so that both anonymous listeners can capture it; each pair of
                    // listeners keeps its own entry's url.
                    final String url = obj.getString("mobile_marketing_url");
                    String header = obj.getString("header");
                    String headerDesc = obj.getString("header_desc");
                    String headerLogo = obj.getString("header_logo");
                    String footer = obj.getString("footer");

                    final View currentView = View.inflate(context, R.layout.ad_item_1_photo, null);
                    ImageView proPhoto = (ImageView) currentView.findViewById(R.id.postPhoto);
                    loadImage(proPhoto, photo);
                    currentView.setTag(id);
                    currentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                // Uri.parse does not validate the text, and startActivity throws
                                // ActivityNotFoundException when no installed app handles the
                                // intent.
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                context.startActivity(intent);
                        }
                    });
                    ImageView respPosterPhoto = (ImageView) currentView.findViewById(R.id.posterPhoto);
                    TextView respPosterName = (TextView) currentView.findViewById(R.id.posterName);
                    TextView proName = (TextView) currentView.findViewById(R.id.itemTitle);
                    TextView proHeaderDesc = (TextView) currentView.findViewById(R.id.postDesc);
                    TextView footerBtn = (TextView) currentView.findViewById(R.id.footerBtn);

                    loadImage(respPosterPhoto, headerLogo);
                    respPosterName.setText(header);
                    proName.setText(name);
                    proHeaderDesc.setText(headerDesc);
                    footerBtn.setText(footer);
                    // The footer button has its own listener with the same action, and a tap on it
                    // is handled by the button rather than by the whole-view listener.
                    footerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                context.startActivity(intent);
                        }
                    });
                    views.add(currentView);
                } catch (JSONException ex) {
                    // A malformed entry is logged and produces no view, so the result can be
                    // shorter than the input array.
                    ex.printStackTrace();
                }
            }
        }
        return views;
    }
}
