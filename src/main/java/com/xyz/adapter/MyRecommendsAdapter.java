/*
 * Turns a JSON array of recommendation records into row views in two ways. getView inflates rows
 * lazily and reuses them through an ObjectHolder kept in the view tag. addViews instead inflates
 * one row per record up front into the items list. Both paths call fillView, which fills the
 * widgets and tags the clickable ones with ids or with the record itself. All clicks go to one
 * activityListener. Which buttons show depends on the record's status and on whether the current
 * user from AppConst.userState is the adder.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRecommendsAdapter extends ImageLoader {

    protected LayoutInflater inflater;
    protected Context context;
    protected int resource;
    /**
     * Never null once the constructor or setItemArr has run. getCount, getItem and getView all
     * read from it.
     */
    private JSONArray itemArr;
    /**
     * Rows built ahead of time by addViews. It stays null until addViews gets a non-empty array,
     * and becomes null again after removeAllViews.
     */
    private List<View> items;
    /**
     * One listener gets the clicks from every tagged widget, so it has to tell them apart by view
     * id and read each view's tag.
     */
    private View.OnClickListener activityListener;

    public MyRecommendsAdapter(Context context, int textViewResourceId, JSONArray arr, View.OnClickListener activityListener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = textViewResourceId;
        // A null array is swapped for an empty one, so getCount returns 0 and getItem returns null
        // instead of failing.
        itemArr = (arr == null ? new JSONArray() : arr);
        this.activityListener = activityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray arr) {
        this.itemArr = (arr == null ? new JSONArray() : arr);
    }

    public int getCount() {
        return itemArr != null ? itemArr.length() : 0;
    }

    /**
     * Returns the raw element at the position. When the position is out of range, the
     * JSONException is swallowed and null is returned.
     */
    public Object getItem(int position) {
        Object orderJo = null;
        try {
            orderJo = itemArr.get(position);
        } catch (Exception ignored) {

        }
        return orderJo;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated only when convertView is null. A recycled view keeps its holder in the
     * tag, so findViewById runs once per inflated row, not once per bind.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ObjectHolder oh = null;
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            oh = new ObjectHolder();
            oh.itemView = convertView.findViewById(R.id.recommendItem);
            convertView.setTag(oh);
        } else {
            oh = (ObjectHolder) convertView.getTag();
        }

        try {
            // The holder keeps this position's record so later handlers can reach it. If the
            // element is not a JSONObject, the holder keeps the record from its last use.
            oh.itemObj = itemArr.getJSONObject(position);
        } catch (Exception ignored) {

        }
        try {
            // fillView receives the recommendItem child, not the inflated root. All the ids it
            // looks up must sit under that child.
            fillView(itemArr.getJSONObject(position), oh.itemView);
        } catch (Exception ignored) {
        }
        return convertView;

    }

    /**
     * Reads adder_id, adder_name, adder_avatar, order_no, apply_type, status, status_text, note
     * and add_time_format with getString, so each one must be present. The first missing key jumps
     * to the catch. Widgets already set for this row keep their new values, and the later ones
     * keep whatever the view showed before.
     */
    public void fillView(JSONObject jo, View view) {
        try {
            String adder_id = jo.getString("adder_id");
            String adder_name = jo.getString("adder_name");
            String adder_avatar = jo.getString("adder_avatar");

            ImageView posterPhoto = (ImageView) view.findViewById(R.id.posterPhoto);
            // The poster's photo and name both carry adder_id as their tag, so the listener can
            // open that user.
            posterPhoto.setTag(adder_id);
            posterPhoto.setOnClickListener(activityListener);

            // An empty avatar URL gets the bundled default icon. Otherwise Glide loads the image
            // asynchronously into the view.
            if (Utils.isNullOrEmpty(adder_avatar)) {
                posterPhoto.setImageResource(R.drawable.default_user_icon);
            } else {
                try {
                    Glide.with(context).load(adder_avatar).into(posterPhoto);
                } catch (Exception ignored) {

                }
            }

            TextView posterName = (TextView) view.findViewById(R.id.posterName);
            posterName.setText(adder_name);
            posterName.setTag(adder_id);
            posterName.setOnClickListener(activityListener);

            // order no
            String order_no = jo.getString("order_no");

            TextView recommendType = (TextView) view.findViewById(R.id.recommendType);
            String apply_type = jo.getString("apply_type");
            // The match is case-insensitive. Any other apply_type, including an empty one, gets
            // the link_to_me label.
            if (AppConst.RECOMMMEND.equalsIgnoreCase(apply_type)) {
                recommendType.setText(context.getResources().getString(R.string.iwantorecommend));
            } else {
                recommendType.setText(context.getResources().getString(R.string.link_to_me));
            }

            TextView recommendCode = (TextView) view.findViewById(R.id.recommendCode);
            recommendCode.setText(order_no);

            TextView copyRecommendCode = (TextView) view.findViewById(R.id.copyRecommendCode);
            // The copy control carries the order number as its tag, so the listener can copy it
            // without parsing the text.
            copyRecommendCode.setTag(order_no);
            copyRecommendCode.setOnClickListener(activityListener);

            String status = jo.getString("status");
            String status_text = jo.getString("status_text");

            TextView itemStatus = (TextView) view.findViewById(R.id.itemStatus);
            itemStatus.setText(status_text);
            // The label shows status_text, while the tag keeps the raw status code for the
            // listener.
            itemStatus.setTag(status);

            String note = jo.getString("note");
            TextView recommendDesc = (TextView) view.findViewById(R.id.recommendDesc);

            recommendDesc.setText(note);
            LinearLayout recommendBox = (LinearLayout) view.findViewById(R.id.recommendBox);
            // The note box is hidden when the note is empty, so there is no blank area.
            if (Utils.isNullOrEmpty(note)) {
                recommendBox.setVisibility(View.GONE);
            } else {
                recommendBox.setVisibility(View.VISIBLE);
            }

            String add_time_format = jo.getString("add_time_format");
            TextView postTime = (TextView) view.findViewById(R.id.postTime);
            postTime.setText(add_time_format);

            RelativeLayout itemBox = (RelativeLayout) view.findViewById(R.id.itemBox);
            ImageView itemPhoto = (ImageView) view.findViewById(R.id.itemPhoto);
            TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);

            JSONArray arrGoods = null;

            // goods_list is optional. Only its first entry is shown, even when it holds several
            // goods.
            if (jo.has("goods_list")) {
                arrGoods = jo.getJSONArray("goods_list");
            }

            // With no goods the item widgets are reset, so a reused view does not keep the previous
            // row's title, photo and tag.
            if (arrGoods != null && arrGoods.length() > 0) {
                JSONObject goodsJO = arrGoods.getJSONObject(0);
                String item_name = goodsJO.getString("item_name");
                itemTitle.setText(item_name);

                String item_id = goodsJO.getString("item_id");
                itemBox.setTag(item_id);
                itemBox.setOnClickListener(activityListener);

                String item_photo = goodsJO.getString("item_photo");
                if (Utils.isNullOrEmpty(item_photo)) {
                    itemPhoto.setImageResource(R.drawable.default_biz_icon);
                } else {
                    try {
                        Glide.with(context).load(item_photo).into(itemPhoto);
                    } catch (Exception ignored) {

                    }
                }
            } else {
                itemTitle.setText("");
                itemBox.setTag(null);
                itemBox.setOnClickListener(null);
                itemPhoto.setImageResource(R.drawable.default_biz_icon);
            } // end if

            // ---cancelBtn---
            Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
            // The cancel button carries the whole record as its tag, not just the order number.
            cancelBtn.setTag(jo);
            cancelBtn.setOnClickListener(activityListener);

            // canManipulate ends up false whenever any status branch below shows an action.
            // optsBox is shown only in that case.
            boolean canManipulate = true;
            // Cancel is shown only when the adder is the current user and the status is unaccepted
            // or accepted. Every other combination hides it.
            if (Utils.toLongValue(adder_id) == AppConst.userState.getUserId()) {
                if (Utils.toIntValue(status) == LesConst.ORDER_UNACCEPTED ||
                        Utils.toIntValue(status) == LesConst.ORDER_ACCEPTED) {
                    cancelBtn.setVisibility(View.VISIBLE);
                    canManipulate = false;
                } else {
                    cancelBtn.setVisibility(View.GONE);
                }
            } else {
                cancelBtn.setVisibility(View.GONE);
            }

            // link buttons .
            LinearLayout manBox = (LinearLayout) view.findViewById(R.id.manBox);
            // The agree, disagree, continue and itemOpt controls below get no tag of their own.
            // The record they act on sits on manBox.
            manBox.setTag(jo);

            Button disagreeBtn = (Button) view.findViewById(R.id.disagreeBtn);
            disagreeBtn.setOnClickListener(activityListener);

            Button agreeBtn = (Button) view.findViewById(R.id.agreeBtn);
            agreeBtn.setOnClickListener(activityListener);

            Button continueBtn = (Button) view.findViewById(R.id.continueBtn);
            continueBtn.setOnClickListener(activityListener);

            View itemOpt = view.findViewById(R.id.itemOpt);
            itemOpt.setOnClickListener(activityListener);

            // All four actions are hidden first, so a reused row does not keep buttons from its
            // earlier record.
            disagreeBtn.setVisibility(View.GONE);
            agreeBtn.setVisibility(View.GONE);
            continueBtn.setVisibility(View.GONE);
            itemOpt.setVisibility(View.GONE);

            // Here status is compared as text against the constant's decimal string, while the
            // checks above convert it with Utils.toIntValue. For an unaccepted record, only users
            // other than the adder see agree and disagree.
            if (status.equalsIgnoreCase(LesConst.ORDER_UNACCEPTED + "")) {
                if (Utils.toLongValue(adder_id) != AppConst.userState.getUserId()) {
                    disagreeBtn.setVisibility(View.VISIBLE);
                    agreeBtn.setVisibility(View.VISIBLE);
                }
                canManipulate = false;
            } else if (status.equalsIgnoreCase((LesConst.ORDER_ACCEPTED + ""))
                    || status.equalsIgnoreCase((LesConst.ORDER_DELIVERING + ""))) {
                // An accepted or delivering record shows continue to everyone. itemOpt is shown
                // only to the adder.
                continueBtn.setVisibility(View.VISIBLE);
                if (Utils.toLongValue(adder_id) == AppConst.userState.getUserId()) {
                    itemOpt.setVisibility(View.VISIBLE);
                }
                canManipulate = false;
            }

            View optsBox = view.findViewById(R.id.optsBox);

            if (!canManipulate) {
                optsBox.setVisibility(View.VISIBLE);
            } else {
                optsBox.setVisibility(View.GONE);
            } // end if

        } catch (Exception e) {
            // Any failure while binding this row shows the exception message as a short toast. A
            // malformed record shows it again each time it is bound.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        } // end try

    }// end func

    /**
     * Removes the view whose tag string equals key. If several match, only the last one is
     * removed. items must already have been filled by addViews, otherwise this throws; views
     * without a tag are skipped.
     */
    public void delView(String key) {
        int ind = -1;
        for (int i = 0; i < items.size(); i++) {
            if ((items.get(i)).getTag() != null && (items.get(i)).getTag().toString().equals(key)) {
                ind = i;
            }
        } // end for

        if (ind > -1) {
            items.remove(ind);
        }
    }

    public void addViews() {
        // Builds rows from whatever itemArr currently holds, for example after setItemArr.
        this.addViews(itemArr);
    }// end func

    /**
     * Appends to items and never clears them, so calling it twice duplicates every row. A null or
     * empty array returns before items is created. Each inflated root is added even if fillView
     * failed for it.
     */
    public void addViews(JSONArray itemArr) {

        if (itemArr == null) {
            return;
        }

        if (itemArr.length() == 0) {
            return;
        }
        if (items == null) {
            items = new ArrayList<View>();
        }

        int len = itemArr.length();

        for (int i = 0; i < len; i++) {
            View view = inflater.inflate(resource, null);
            // Passes fillView the same recommendItem child that getView uses, so both paths fill
            // identical widgets.
            LinearLayout row = (LinearLayout) view.findViewById(R.id.recommendItem);
            try {
                fillView(itemArr.getJSONObject(i), row);
            } catch (Exception ignored) {
            }
            items.add(view);
        } // end for

    } // end func

    public List<View> getItems() {
        // Returns the live list, or null when addViews has not built anything yet.
        return items;
    }

    public void removeAllViews() {
        // Drops the whole list. The next addViews call with a non-empty array starts a fresh one.
        items = null;
    }

}// end class
