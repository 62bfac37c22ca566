/*
 * Binds a list of maps to icon_title_item cells. Each cell shows the image from the "image" key
 * and the text from "title", and is tagged with a string made of the nav_type and code values.
 * Recycled cells are reused, and their child views are looked up again on each bind.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.List;
import java.util.Map;

public class AppNavAdapter extends ImageLoader {

    private Context context;

    private List<Map<String, Object>> listitem;

    public AppNavAdapter(Context context, List<Map<String, Object>> listitem) {
        this.context = context;
        this.listitem = listitem;
    }

    @Override
    public int getCount() {

        return listitem == null ? 0 : listitem.size();

    }


    @Override
    public Object getItem(int position) {

        return listitem.get(position);

    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.icon_title_item, null);

        }

        ImageView image = (ImageView) convertView.findViewById(androidx.mediarouter.R.id.image);
        TextView title = (TextView) convertView.findViewById(R.id.textView);

        Map<String, Object> map = listitem.get(position);

        // Appending "" turns a missing value into the text "null" rather than a null reference.
        loadImage(image, map.get("image") + "");

        title.setText(map.get("title") + "");
        // Joins two keys into one string tag, so nav_type "web" and code 12 give "web_12"; a
        // missing key appears as "null" in the tag.
        convertView.setTag(map.get("nav_type") + "_" + map.get("code"));
        return convertView;

    }

}
