/*
 * Builds one fully bound row view per delimited text record and returns them together from
 * getViews. getViews is the only path that produces rows here, since getView returns null. Each
 * record is split into positional fields: 0 id, 1 title, 3 picture path, 4 post time, 5 to 7
 * reply, favourite and like counts, 9 bound tag, 10 price, 11 poster id, 12 poster name. Every
 * clickable view goes to the one shared listener. Each carries an id tag so that listener can tell
 * which record was tapped.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;

public class ProductListItemAdapter extends ImageLoader {
    private Context context;
    private String[] resultArr;
    private View.OnClickListener activityListener;
    /**
     * When true, the delete button can appear, but only on rows whose poster id matches the
     * signed-in user's id.
     */
    private boolean editable;

    public ProductListItemAdapter(Context context,
            View.OnClickListener activityListener, String[] resultArr, boolean editable) {
        this.context = context;
        this.activityListener = activityListener;
        this.resultArr = resultArr;
        this.editable = editable;
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows rather than throwing.
        int count = 0;
        if (resultArr != null) {
            count = this.resultArr.length;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as a boxed Integer, not the record string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public ArrayList<View> getViews() {
        // Returns null, not an empty list, when there are no records, so callers must check before
        // iterating.
        if (this.resultArr != null && this.resultArr.length > 0) {
            ArrayList<View> vs = new ArrayList<View>();
            View view;
            for (int i = 0; i < this.resultArr.length; i++) {
                // A limit of -1 keeps trailing empty fields, so a record whose last fields are
                // blank still yields them as "". Each record must split into at least 13 fields,
                // or the index reads below throw.
                String[] pArr = this.resultArr[i].split(LesConst.VALUE_SP, -1);
                String id = pArr[0];
                String picPath = pArr[3];
                // Each record gets a newly inflated view with no parent. Nothing is recycled
                // between calls.
                view = View.inflate(context, R.layout.pro_list_item, null);
                view.setOnClickListener(activityListener);
                TextView itemTitle = (TextView) view
                        .findViewById(R.id.itemTitle);
                ImageView photoView = (ImageView) view
                        .findViewById(R.id.postPhoto);
                TextView posterName = (TextView) view
                        .findViewById(R.id.posterName);
                TextView replies = (TextView) view.findViewById(R.id.replies);
                TextView favs = (TextView) view.findViewById(R.id.favs);
                TextView likes = (TextView) view.findViewById(R.id.likes);
                TextView postTime = (TextView) view.findViewById(R.id.postTime);
                TextView delBtn = (TextView) view.findViewById(R.id.delBtn);
                // The row, reply, favourite, like and delete views are all tagged with the record
                // id. The poster name is tagged with the poster id instead.
                view.setTag(id);
                String posterId = pArr[11];
                posterName.setText(Utils.decodeUTF8(pArr[12]));
                posterName.setTag(posterId);
                postTime.setText(pArr[4]);
                String proTitle = Utils.decodeUTF8(pArr[1]).trim();
                String price = Utils.decodeUTF8(pArr[10]).trim();
                String bindTag = Utils.decodeUTF8(pArr[9]).trim();

                // The pieces are joined with a bullet and empty parts are skipped. For example,
                // title "Chair", an empty price and bound tag "used" give "Chair • used".
                StringBuffer tagSb = new StringBuffer(proTitle);
                if (!Utils.isNullOrEmpty(price)) {
                    String priceInfo = Utils.parsePrices(price);
                    tagSb.append(" \u2022 ").append(priceInfo);
                }
                if (!Utils.isNullOrEmpty(bindTag)) {
                    tagSb.append(" \u2022 ").append(bindTag);
                }
                itemTitle.setText(tagSb);

                // The picture path is relative to LesConst.WEBSITE_ROOT. loadImage is inherited
                // from ImageLoader.
                String picUrl = LesConst.WEBSITE_ROOT + picPath;
                this.loadImage(photoView, picUrl);

                String replyCount = pArr[5];
                // The count is appended to the label already in the layout. For example, a label
                // "Replies" with count "3" becomes "Replies 3".
                replies.setText(replies.getText() + " " + replyCount);
                replies.setTag(id);
                String favCount = pArr[6];
                favs.setText(favs.getText() + " " + favCount);
                favs.setTag(id);
                String likeCount = pArr[7];
                likes.setText(likes.getText() + " " + likeCount);
                likes.setTag(id);

                // The user id is turned into a string by concatenation so it can be compared with
                // the string field 11. When the test fails, the button keeps the visibility the
                // layout gave it.
                if (editable
                        && posterId.equals("" + AppConst.userState.getUserId())
                        ) {
                    delBtn.setVisibility(View.VISIBLE);
                    delBtn.setTag(id);
                    delBtn.setOnClickListener(activityListener);
                }
                vs.add(view);
            }
            return vs;
        }
        return null;
    }

}
