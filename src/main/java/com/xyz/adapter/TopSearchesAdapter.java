package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.List;
import java.util.Map;

/**
 * Grid adapter over maps with "id" and "keyword" keys; each cell is a tag_item_on chip showing
 * the keyword.
 */
public class TopSearchesAdapter extends ImageLoader {

    private Context context;

    private List<Map<String, Object>> listitem;

    public TopSearchesAdapter(Context context, List<Map<String, Object>> listitem) {
        this.context = context;
        this.listitem = listitem;
    }

    @Override
    public int getCount() {

        // A null list shows an empty grid.
        return listitem == null ? 0 : listitem.size();

    }


    @Override
    public Object getItem(int position) {

        // Returns the whole map for the position. Callers read "id" and "keyword" from it.
        return listitem.get(position);

    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A reused cell gets its text and tag rewritten below, so nothing from its last keyword is
        // left.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.tag_item_on, null);

        }

        TextView keywordView = (TextView) convertView.findViewById(R.id.itemName);

        Map<String, Object> map = listitem.get(position);

        // Callers resolve clicks by position; the keyword is concatenated so a non-string JSON
        // value still becomes text, and a missing one shows as empty.
        Object keyword = map.get("keyword");
        keywordView.setText(keyword == null ? "" : keyword + "");
        // The keyword id is the cell's tag.
        convertView.setTag(map.get("id"));
        return convertView;

    }

}
