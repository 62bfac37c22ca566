/*
 * Renders a JSON array of linking orders as list rows in one of two ways. The first is the adapter
 * path: getView reuses rows through an ObjectHolder kept in the root view's tag. The second is a
 * prebuilt List of standalone views made by addViews. Both hand each JSONObject to fillView, which
 * binds the poster, order code, status, note, time and first goods entry. fillView then shows the
 * action buttons for the order's status and for whether the current user is the adder. Every
 * clickable child reports to the single activityListener, and its tag carries the id, code or
 * whole JSONObject the listener needs.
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

public class MyLinkingsAdapter extends ImageLoader {

    /**
     * resource is the row layout id, inflated once per new row or per prebuilt view.
     */
    protected LayoutInflater inflater;
    protected Context context;
    protected int resource;

    /**
     * Never null after the constructor or setItemArr, because a null argument is replaced with an
     * empty array.
     */
    private JSONArray itemArr;
    /**
     * Shared by every clickable child in every row, so the listener tells clicks apart by view id
     * and tag.
     */
    private View.OnClickListener activityListener;

    public MyLinkingsAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener) {

        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        // A null array becomes an empty one, so getCount and getView see zero rows instead of
        // failing.
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }

        this.activityListener = activityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    /**
     * Only swaps the backing array; views already built by addViews keep showing the old data.
     */
    public void setItemArr(JSONArray itemList) {

        if (itemList == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemList;
        }

    }


    public int getCount() {
        if (itemArr != null) {
            return itemArr.length();
        } else {
            return 0;
        }
    }

    /**
     * An out-of-range position makes JSONArray.get throw, which is swallowed, so the caller gets
     * null.
     */
    public Object getItem(int position) {
        Object item = null;
        try {
            item = itemArr.get(position);
        } catch (Exception e) {
        }

        return item;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {

        ObjectHolder holder;
        // A new row is inflated without a parent, and its linkingItem child is cached in a holder
        // stored as the root's tag. Recycled rows read the holder back from that tag.
        if (itemView == null) {
            itemView = inflater.inflate(resource, null);
            holder = new ObjectHolder();

            holder.itemView = itemView.findViewById(R.id.linkingItem);

            itemView.setTag(holder);
        } else {
            holder = (ObjectHolder) itemView.getTag();
        }
        try {

            // Refreshed on every bind so a recycled row points at its current object; if the
            // lookup fails, the previous row's object stays.
            holder.itemObj = itemArr.getJSONObject(position);

        } catch (Exception e) {

        }

        try {
            // fillView receives the linkingItem child, not the root, so all its findViewById calls
            // search below that child.
            fillView(itemArr.getJSONObject(position), holder.itemView);
        } catch (Exception e) {
        }

        return itemView;
    }

    /**
     * Each getString here throws if its key is missing. The catch at the end then skips all later
     * binding steps, so views from that point keep whatever a recycled row last showed.
     */
    public void fillView(final JSONObject mObj, View mView) {
        final JSONObject obj = mObj;

        try {

            ImageView posterPhoto;
            TextView posterName;
            TextView linkingCode;
            TextView itemStatus;
            TextView recommendDesc;
            TextView postTime;

            String recommenderId = obj.getString("adder_id");
            String recommenderName = obj.getString("adder_name");
            String recommenderAvatar = obj.getString("adder_avatar");

            posterPhoto = mView.findViewById(R.id.posterPhoto);

            // Photo and name both carry the adder id, so a click on either lets the listener open
            // that user.
            posterPhoto.setTag(recommenderId);

            posterPhoto.setOnClickListener(activityListener);

            // An empty avatar URL shows the default user icon; otherwise Glide loads the URL, and
            // errors from the load call are ignored.
            if (Utils.isNullOrEmpty(recommenderAvatar)) {
                posterPhoto.setImageResource(R.drawable.default_user_icon);
            } else {
                try {

                    Glide.with(context).load(recommenderAvatar).into(posterPhoto);

                } catch (Exception e) {
                }
            }

            posterName = mView.findViewById(R.id.posterName);
            posterName.setText(recommenderName);
            posterName.setTag(recommenderId);

            posterName.setOnClickListener(activityListener);

            String recommenderCode = obj.getString("order_no");

            linkingCode = mView.findViewById(R.id.linkingCode);
            linkingCode.setText(recommenderCode);

            TextView copyLinkingCode;
            copyLinkingCode = mView.findViewById(R.id.copyLinkingCode);
            // The copy control's tag holds the order number itself, ready to copy.
            copyLinkingCode.setTag(recommenderCode);
            copyLinkingCode.setOnClickListener(activityListener);

            String status = obj.getString("status");
            String statusText = obj.getString("status_text");
            itemStatus = mView.findViewById(R.id.itemStatus);
            itemStatus.setText(statusText);

            // The text shows the readable status_text, while the tag keeps the raw status code.
            itemStatus.setTag(status);

            String desc = obj.getString("note");
            recommendDesc = mView.findViewById(R.id.recommendDesc);
            recommendDesc.setText(desc);

            String postTimeVal = obj.getString("add_time_format");
            postTime = mView.findViewById(R.id.postTime);
            postTime.setText(postTimeVal);

            // Read before the goods block because the price shown below prefers this order total
            // over the item price.
            String recommendMoneyValue = obj.getString("total_amount");

            //decomponent title and photo
            RelativeLayout itemBox;

            ImageView itemPhoto;
            TextView itemTitle;
            TextView itemPrice;
            TextView linkingStats;

            itemBox = mView.findViewById(R.id.itemBox);

            itemPhoto = mView.findViewById(R.id.itemPhoto);
            itemTitle = mView.findViewById(R.id.itemTitle);

            itemPrice = mView.findViewById(R.id.itemPrice);
            linkingStats = mView.findViewById(R.id.linkingStats);

            JSONArray goodsList = null;
            if (obj.has("goods_list")) {
                goodsList = obj.getJSONArray("goods_list");
            }

            // Only the first goods entry is shown. With no goods the item views are cleared.
            if (goodsList != null && goodsList.length() > 0) {

                JSONObject goodsObj = goodsList.getJSONObject(0);
                itemTitle.setText(goodsObj.getString("item_name"));

                itemBox.setTag(goodsObj.getString("item_id"));
                itemBox.setOnClickListener(activityListener);

                String itemPhotoVal = goodsObj.getString("item_photo");

                if (Utils.isNullOrEmpty(itemPhotoVal)) {
                    itemPhoto.setImageResource(R.drawable.default_biz_icon);
                } else {
                    try {
                        Glide.with(context).load(itemPhotoVal).into(itemPhoto);
                    } catch (Exception e) {
                    }

                }


                String itemPriceVal = goodsObj.getString("item_price");

                //make price
                String _itemPrice = Utils.getPrice(itemPriceVal);
                String priceUnit = Utils.getPriceUnit(itemPriceVal);

                // If total_amount converts to 0, the item price from Utils.getPrice is shown, or
                // the bargain-price string when that is also 0. Any other total is shown with the
                // item's price unit. Example: total "0" and item price 12 show unit+"12"; total
                // "30" shows unit+"30" whatever the item price is.
                if (Utils.toFloatValue(recommendMoneyValue) == 0) {

                    if (Utils.toFloatValue(_itemPrice) == 0) {
                        itemPrice.setText(context.getResources().getString(R.string.bargin_price));
                    } else {
                        itemPrice.setText(priceUnit + _itemPrice);
                    }

                } else {
                    itemPrice.setText(priceUnit + recommendMoneyValue);
                }

                // Defaults to "0" when the key is absent; a present value of any JSON type is
                // turned into text by concatenation.
                String linkingCount = "0";
                if (goodsObj.has("linking_count")) {
                    linkingCount = "" + goodsObj.get("linking_count");
                }

                // Every "#" in the f_0022 string is replaced with the count, so a count of 5 puts
                // "5" where "#" stood.
                linkingStats.setText(context.getString(R.string.f_0022).replace("#", linkingCount));

            } else {
                // These views must be cleared because a recycled row could otherwise still show
                // the previous order's goods, and its click target.
                itemTitle.setText("");
                itemBox.setTag(null);
                itemBox.setOnClickListener(null);
                itemPhoto.setImageDrawable(null);
                itemPrice.setText("");
                linkingStats.setText("");
            }

            //operation buttons
            Button cancelBtn;

            LinearLayout manBox;
            Button disagreeBtn;
            Button agreeBtn;
            Button startBtn;
            Button failBtn;
            Button endBtn;

            cancelBtn = mView.findViewById(R.id.cancelBtn);
            // The cancel button carries the whole order object, so the listener gets every field
            // of the order.
            cancelBtn.setTag(obj);
            cancelBtn.setOnClickListener(activityListener);

            // Cancel is shown only on the current user's own orders, and only while the status is
            // unaccepted, accepted or preparing.
            if (Utils.toLongValue(recommenderId) == AppConst.userState.getUserId()) {

                //if has unhandled goods, show 'cancel'
                if (Utils.toIntValue(status) == LesConst.ORDER_UNACCEPTED ||
                        Utils.toIntValue(status) == LesConst.ORDER_ACCEPTED ||
                        Utils.toIntValue(status) == LesConst.ORDER_PREPARING) {
                    cancelBtn.setVisibility(View.VISIBLE);
                } else {
                    cancelBtn.setVisibility(View.GONE);
                }
            } else {
                cancelBtn.setVisibility(View.GONE);
            }

            manBox = mView.findViewById(R.id.manBox);
            manBox.setTag(obj);

            // The opposite test to the cancel button: the manBox group is shown only for orders
            // added by someone else.
            if (Utils.toLongValue(recommenderId) != AppConst.userState.getUserId()) {

                manBox.setVisibility(View.VISIBLE);

            } else {
                manBox.setVisibility(View.GONE);

            }

            disagreeBtn = mView.findViewById(R.id.disagreeBtn);
            disagreeBtn.setOnClickListener(activityListener);

            agreeBtn = mView.findViewById(R.id.agreeBtn);
            agreeBtn.setOnClickListener(activityListener);

            startBtn = mView.findViewById(R.id.startBtn);
            startBtn.setOnClickListener(activityListener);

            failBtn = mView.findViewById(R.id.failBtn);
            failBtn.setOnClickListener(activityListener);

            endBtn = mView.findViewById(R.id.endBtn);
            endBtn.setOnClickListener(activityListener);


            // All five buttons are hidden first so a recycled row drops old visibility. Then the
            // status string is compared with each constant's decimal text, and unmatched statuses
            // leave all five hidden.
            disagreeBtn.setVisibility(View.GONE);
            agreeBtn.setVisibility(View.GONE);
            startBtn.setVisibility(View.GONE);
            failBtn.setVisibility(View.GONE);
            endBtn.setVisibility(View.GONE);

            if (status.equalsIgnoreCase(LesConst.ORDER_UNACCEPTED + "")) {

                disagreeBtn.setVisibility(View.VISIBLE);
                agreeBtn.setVisibility(View.VISIBLE);

            } else if (status.equalsIgnoreCase(LesConst.ORDER_ACCEPTED + "")) {

                startBtn.setVisibility(View.VISIBLE);
                endBtn.setVisibility(View.VISIBLE);

            } else if (status.equalsIgnoreCase(LesConst.ORDER_DELIVERING + "")) {

                failBtn.setVisibility(View.VISIBLE);
                endBtn.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {
            // Any binding failure shows the exception message as a short toast.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Scans the prebuilt root views for one whose tag text equals id, and removes the last match
     * from the list only. items must be non-null, so addViews has to run first.
     */
    public void delView(String id) {

        int idx = -1;
        for (int i = 0; i < items.size(); i++) {

            Object tag = items.get(i).getTag();
            if (tag != null && tag.toString().equals(id)) {
                idx = i;
            }
        }

        if (idx > -1) {
            items.remove(idx);
        }
    }

    /**
     * Null until addViews runs, and reset to null by removeAllViews.
     */
    private List<View> items;

    public void addViews() {
        addViews(itemArr);
    }

    /**
     * Appends to items without clearing it, so calling this twice with the same array adds every
     * row twice. A view is added even when filling it threw.
     */
    public void addViews(JSONArray itemArr) {

        if (itemArr != null && itemArr.length() > 0) {

            if (items == null) {
                items = new ArrayList<View>();
            }

            int length = itemArr.length();

            for (int i = 0; i < length; i++) {

                View itemView = inflater.inflate(resource, null);

                LinearLayout linkingItem = itemView.findViewById(R.id.linkingItem);
                try {
                    fillView(itemArr.getJSONObject(i), linkingItem);
                } catch (Exception e) {

                }

                items.add(itemView);
            }
        }
    }

    /**
     * Returns null if addViews never added anything or removeAllViews ran last.
     */
    public List<View> getItems() {
        return items;
    }

    public void removeAllViews() {
        items = null;
    }
}
