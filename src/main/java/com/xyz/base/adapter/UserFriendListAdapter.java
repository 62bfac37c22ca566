/*
 * Builds one row view per encoded friend entry and serves the rows from a prebuilt list instead of
 * inflating them in getView. addViews must run before the list is shown: until then items is null
 * and getCount reports zero. Each row carries the friend id as its tag and the activity's click
 * listener, so the activity finds the clicked friend from the tag.
 */
package com.xyz.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

public class UserFriendListAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener activityListener;
    private String[] friendArr;
    /**
     * Used as both width and height, so friend photos are zoomed to a 60 by 60 square.
     */
    private final int PHOTO_WIDTH = 60;
    private List<View> items;

    public UserFriendListAdapter(Context _context, View.OnClickListener _activityListener, String[] _friendArr){
        this.context = _context;
        this.activityListener = _activityListener;
        this.friendArr = _friendArr;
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

    /**
     * Returns the live list, not a copy, so changes made by the caller change what the adapter
     * shows.
     */
    public List<View> getItems(){
        return items;
    }

    public void addViews(){
        addViews(friendArr);
    }

    /**
     * Appends to items on every call and keeps earlier rows; a null or empty array leaves the list
     * untouched.
     */
    public void addViews(String[] _friendArr){
        if (_friendArr != null && _friendArr.length > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }

            for (int i = 0; i < _friendArr.length; i++) {
                try {
                    // Fields used are 0 id, 1 name, 2 photo path relative to WEBSITE_ROOT, 6
                    // interest and 7 profession.
                    String[] friendInfo = _friendArr[i].split(LesConst.VALUE_SP);
                    final String friendId = friendInfo[0];

                    final View itemView = View.inflate(context, R.layout.friend_item_detailed, null);
                    itemView.setTag(friendId);
                    itemView.setOnClickListener(activityListener);

                    // user photo, name, interest and profession views
                    ImageView itemPhoto = (ImageView) itemView.findViewById(R.id.userPhoto);
                    TextView itemName = (TextView) itemView.findViewById(R.id.userName);
                    TextView itemInterest = (TextView) itemView.findViewById(R.id.interest);
                    TextView itemProfession = (TextView) itemView.findViewById(R.id.profession);

                    loadZoomedImage(itemPhoto, LesConst.WEBSITE_ROOT + friendInfo[2], PHOTO_WIDTH, PHOTO_WIDTH);
                    itemName.setText(Utils.decodeUTF8(friendInfo[1]));
                    String interest = Utils.decodeUTF8(friendInfo[6]).trim();
                    // A blank interest keeps the layout's default text; the profession below
                    // follows the same rule.
                    if (!Utils.isNullOrEmpty(interest)){
                        itemInterest.setText(interest);
                    }
                    String profession = Utils.decodeUTF8(friendInfo[7]).trim();
                    if (!Utils.isNullOrEmpty(profession)){
                        itemProfession.setText(profession);
                    }
                    // An entry with fewer than eight fields throws before this add. The catch then
                    // drops that row after its photo load has already started, and the loop moves
                    // on to the next entry.
                    items.add(itemView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
