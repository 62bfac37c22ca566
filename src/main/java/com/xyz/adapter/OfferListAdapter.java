/*
 * Turns JSON offer records into rows, either lazily through getView with a RowOfferListHolder, or
 * all at once through addViews. fillView shows the bargain price (a percent offer is converted
 * through Utils.getOfferPrice), the status text, the product's video or first photo, the product
 * price and the poster. The row, the item box and the poster name report to activityListener.
 * offerOpt reports to rootActivityListener and carries the record, with the viewer's role written
 * into it. That role also hides offerOpt for a seller when the status is 3.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.RowOfferListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferListAdapter extends ImageLoader {

    protected LayoutInflater inflater;
    protected Context context;
    protected int resource;
    private JSONArray itemArr;
    private List<View> items;
    /**
     * Written into each record under the key "role" every time that record is bound.
     */
    private String role;
    private View.OnClickListener activityListener;
    /**
     * Used only by the offerOpt control.
     */
    private View.OnClickListener rootActivityListener;

    public OfferListAdapter(Context context, int textViewResourceId,
                            JSONArray arr, String role, View.OnClickListener activityListener, View.OnClickListener rootActivityListener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = textViewResourceId;
        this.itemArr = (arr == null ? new JSONArray() : arr);
        this.role = role;
        this.activityListener = activityListener;
        this.rootActivityListener = rootActivityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray arr) {
        // Unlike the constructor, a null array is kept as is. getCount then returns 0, and getItem
        // returns null because the exception is swallowed.
        this.itemArr = arr;
    }

    public int getCount() {
        return itemArr != null ? itemArr.length() : 0;
    }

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

    public View getView(int position, View convertView, ViewGroup parent) {
        RowOfferListHolder rolh = null;
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            rolh = new RowOfferListHolder();
            rolh.rowOfferView = (RelativeLayout) convertView.findViewById(R.id.offerItem);
            convertView.setTag(rolh);
        } else {
            rolh = (RowOfferListHolder) convertView.getTag();
        }
        try {
            // The holder keeps this position's record. The row's click listener is set only after
            // fillView runs, and both steps are skipped if the element is not a JSONObject.
            rolh.item = itemArr.getJSONObject(position);
            fillView(rolh.item, rolh.rowOfferView);
            rolh.rowOfferView.setOnClickListener(activityListener);

        } catch (Exception ignored) {

        }

        return convertView;

    }

    /**
     * Needs adder_id, adder_name, add_time_format, offer_type, offer_price, current_price, status
     * and note, plus a product with photos, price and video_url. The first missing key goes to the
     * empty catch. The rest of the row then keeps what it showed before.
     */
    public void fillView(JSONObject jo, View view) {
        try {

            String adder_id = jo.getString("adder_id");
            String adder_name = jo.getString("adder_name");
            String add_time_format = jo.getString("add_time_format");

            JSONArray photoArr = null;
            String price = "";
            String videoUrl = "";

            JSONObject item = jo.getJSONObject("product");

            if (item != null) {
                photoArr = item.getJSONArray("photos");
                price = item.getString("price");
                videoUrl = item.getString("video_url");
            }

            String offer_type = jo.getString("offer_type");
            String offer_price = jo.getString("offer_price");
            String current_price = jo.getString("current_price");
            String status = jo.getString("status");
            String note = jo.getString("note");

            // -------------
            TextView offerPrice = (TextView) view
                    .findViewById(R.id.offerPrice);

            // Example: offer_type "percent" with offer_price "20" sets the tag to "-20%" and shows
            // Utils.getOfferPrice(current_price, "20"). Any other offer type shows offer_price
            // unchanged with an empty tag.
            String priceTag = "";
            if ("percent".equalsIgnoreCase(offer_type)) {
                priceTag = "-" + offer_price + "%";
                offer_price = Utils.getOfferPrice(current_price, offer_price);
            }
            // The label is built as bargin_price, a space, money_unit, then the price.
            offerPrice.setText(context.getResources().getString(R.string.bargin_price)
                    + " " + context.getResources().getString(R.string.money_unit)
                    + offer_price);

            TextView offerTag = (TextView) view
                    .findViewById(R.id.offerTag);
            offerTag.setText(priceTag);

            TextView offerStatus = (TextView) view
                    .findViewById(R.id.offerStatus);
            offerStatus.setText(Utils.getOfferText(context, Utils.toIntValue(status)));

            TextView offerNote = (TextView) view
                    .findViewById(R.id.offerNote);
            offerNote.setText(note);

            LinearLayout itemBox = (LinearLayout) view.findViewById(R.id.itemBox);
            itemBox.setTag(jo);
            itemBox.setOnClickListener(activityListener);

            ImageView postPhoto = (ImageView) view.findViewById(R.id.postPhoto);
            FrameLayout videoBox = (FrameLayout) view
                    .findViewById(R.id.videoItemBox);
            ImageView videoItem = (ImageView) view
                    .findViewById(R.id.videoItem);
            // A video URL takes priority: the photo is hidden and the video box is shown.
            if (!Utils.isNullOrEmpty(videoUrl)) {
                postPhoto.setVisibility(View.GONE);
                videoBox.setVisibility(View.VISIBLE);
                try {
                    Glide.with(context).load(videoUrl).into(videoItem);
                } catch (Exception ignored) {

                }

            } else {
                videoBox.setVisibility(View.GONE);
                postPhoto.setVisibility(View.VISIBLE);
                // Only the first photo is used. With no photos, the bundled no_pic_1 placeholder
                // is shown.
                if (photoArr == null || photoArr.length() == 0) {
                    postPhoto.setImageResource(R.drawable.no_pic_1);
                } else {
                    try {
                        String url = photoArr.getJSONObject(0).getString("url");
                        // Only the exact suffixes gif and GIF go through the inherited loadImage.
                        // A mixed-case "Gif" goes to Glide.
                        if (url.endsWith("gif") || url.endsWith("GIF")) {
                            this.loadImage(postPhoto, url);
                        } else {
                            Glide.with(context).load(url).into(postPhoto);
                        }
                    } catch (Exception e) {
                    }
                } // end if
            }
            TextView itemPrice = (TextView) view
                    .findViewById(R.id.itemPrice);
            // Shows the product's price through Utils.parsePrices, not the offer price.
            itemPrice.setText(Utils.parsePrices(price));

            TextView posterName = (TextView) view
                    .findViewById(R.id.posterName);
            posterName.setText(adder_name);
            posterName.setTag(adder_id);
            posterName.setOnClickListener(activityListener);

            TextView postTime = (TextView) view
                    .findViewById(R.id.postTime);
            postTime.setText(add_time_format);

            ImageView offerOpt = (ImageView) view
                    .findViewById(R.id.offerOpt);

            // This changes the shared record inside itemArr. getItem and holder.item return it
            // with role included from then on.
            jo.put("role", role);
            offerOpt.setTag(jo);

            offerOpt.setOnClickListener(rootActivityListener);
            // Status 3 is compared numerically after Utils.toIntValue. The role match is
            // case-insensitive.
            if (Utils.toIntValue(status) == 3 && "seller".equalsIgnoreCase(role)) {
                offerOpt.setVisibility(View.GONE);
            } else {
                offerOpt.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        } // end try

    }// end func

    /**
     * Removes the last view whose tag string equals key. items must be non-null; views without a
     * tag are skipped.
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
        this.addViews(itemArr);
    }// end func

    /**
     * Appends one row per record without clearing, and adds each row even if fillView failed. A
     * null or empty array returns before items is created.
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
            // Passes fillView the offerItem child, the same view getView binds.
            RelativeLayout row = (RelativeLayout) view.findViewById(R.id.offerItem);
            try {
                fillView(itemArr.getJSONObject(i), row);
            } catch (Exception ignored) {
            }
            items.add(view);
        } // end for

    } // end func

    public List<View> getItems() {
        return items;
    }

    public void removeAllViews() {
        // Drops the list. delView throws until addViews builds a new one.
        items = null;
    }

}// end class
