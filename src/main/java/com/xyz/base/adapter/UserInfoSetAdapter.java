/*
 * Turns an array of header and content entries into inflated info rows held in a list, which
 * getView returns by position. addViews must run before display, since items is created only when
 * the first entry is added.
 */
package com.xyz.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

public class UserInfoSetAdapter extends ImageLoader {
    private Context context;
    private String[] userInfoArr;
    private List<View> items;

    public UserInfoSetAdapter(Context _context, String[] userInfoArr){
        this.context = _context;
        this.userInfoArr = userInfoArr;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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

    public void addViews(){
        // The array must be non-null. An empty array leaves items null, so getCount stays at zero.
        for (String userInfo : userInfoArr){
            String[] userInfoSpd = userInfo.split(LesConst.VALUE_SP);
            LinearLayout item = (LinearLayout) View.inflate(context, R.layout.info_item, null);
            TextView headerView = ((TextView)item.findViewById(R.id.infoHeader));
            headerView.setText(Utils.decodeUTF8(userInfoSpd[0]));
            TextView contentView = ((TextView)item.findViewById(R.id.info));
            // An entry with no VALUE_SP separator splits into one piece, so its row shows the
            // header with empty content.
            contentView.setText(userInfoSpd.length > 1 ? Utils.decodeUTF8(userInfoSpd[1]) : "");
            if (items == null){
                items = new ArrayList<View>();
            }
            items.add(item);
        }
    }
}
