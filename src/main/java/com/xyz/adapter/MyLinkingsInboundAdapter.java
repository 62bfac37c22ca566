/*
 * Renders inbound linking orders as list rows, either through getView with recycled rows or as
 * standalone views built by addViews. fillView binds the order total with its currency and the
 * status text. It also binds a status-dependent time label, the adder's avatar, action buttons
 * picked by status, the first goods title and a deadline tag. Every clickable child reports to the
 * shared activityListener, and the action controls carry the whole order JSONObject as their tag.
 * addViews also tags each root view with the order id, which delView matches to drop a view from
 * the list.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLinkingsInboundAdapter extends ImageLoader {

    protected LayoutInflater inflater;
    protected Context context;
    protected int resource;

    private JSONArray itemArr;
    private View.OnClickListener activityListener;

    /**
     * A null array is stored as an empty one, so the count and row lookups work on zero rows.
     */
    public MyLinkingsInboundAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener) {

        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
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
     * Only replaces the backing array; the views in items are not rebuilt.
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
     * Returns null for a bad position because the lookup exception is swallowed.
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
        // A new row is inflated without a parent, and a holder for its linkingItem child is stored
        // in the root's tag. Recycled rows reuse that holder.
        if (itemView == null) {
            itemView = inflater.inflate(resource, null);
            holder = new ObjectHolder();

            holder.itemView = itemView.findViewById(R.id.linkingItem);

            itemView.setTag(holder);
        } else {
            holder = (ObjectHolder) itemView.getTag();
        }
        try {

            // Keeps the holder pointing at this position's object; on failure the old object
            // stays.
            holder.itemObj = itemArr.getJSONObject(position);

        } catch (Exception e) {

        }

        try {
            fillView(itemArr.getJSONObject(position), holder.itemView);
        } catch (Exception e) {
        }

        return itemView;
    }

    /**
     * Requires total_amount, status, status_text, status_change_time, add_time_format, adder_id,
     * adder_avatar, postTimeMax, postTimeStatus, checkTimeMax and checkTimeStatus. A missing key
     * stops binding at that point and only prints the stack trace.
     */
    public void fillView(final JSONObject mObj, View mView) {
        final JSONObject obj = mObj;

        try {

            ImageView itemPhoto;
            TextView itemTitle;

            TextView totalAmount;

            TextView orderStatus;
            TextView orderTime;

            ImageView itemOpt;

            TextView notApprovedBtn;
            TextView approvedBtn;

            TextView cancelOrderBtn;
            TextView verifyBtn;

            itemPhoto = mView.findViewById(R.id.itemPhoto);
            itemTitle = mView.findViewById(R.id.itemTitle);

            totalAmount = mView.findViewById(R.id.totalAmount);

            String totalAmountValue = obj.getString("total_amount");
            // The currency defaults to the money_rmb string and is overridden by a currency field.
            // Example: currency "$" and total "12.50" show "$12.50".
            String itemCurrency = context.getResources().getString(R.string.money_rmb);

            if (obj.has("currency")) {
                itemCurrency = obj.getString("currency");
            }

            totalAmount.setText(itemCurrency + totalAmountValue);

            String status = obj.getString("status");
            String status_text = obj.getString("status_text");
            String statusChangeTime = obj.getString("status_change_time");

            orderStatus = mView.findViewById(R.id.orderStatus);
            orderStatus.setText(status_text);
            orderStatus.setTag(status);

            String postTimeVal = obj.getString("add_time_format");
            orderTime = mView.findViewById(R.id.orderTime);
            // Cleared first so a recycled row does not keep an old time when no branch below sets
            // one.
            orderTime.setText("");

            // The time label depends on status. Preparing shows the add time, while checking,
            // approved and not-approved show status_change_time. Other statuses leave the text
            // empty.
            if (Utils.toIntValue(status) == (LesConst.ORDER_PREPARING)) {

                orderTime.setText(context.getString(R.string.part_time) + ": " + postTimeVal);

            } else if (Utils.toIntValue(status) == (LesConst.ORDER_CHECKING)) {

                orderTime.setText(context.getString(R.string.post_time) + ": " + statusChangeTime);

            } else if (Utils.toIntValue(status) == (LesConst.ORDER_APPROVED)
                    || Utils.toIntValue(status) == (LesConst.ORDER_NOT_APPROVED)) {

                orderTime.setText(context.getString(R.string.check_time) + ": " + statusChangeTime);

            }

            String linkerId = obj.getString("adder_id");
            String linkerAvatar = obj.getString("adder_avatar");

            // The avatar tag holds the adder id for the listener.
            itemPhoto.setTag(linkerId);

            itemPhoto.setOnClickListener(activityListener);

            if (Utils.isNullOrEmpty(linkerAvatar)) {
                itemPhoto.setImageResource(R.drawable.default_user_icon);
            } else {
                try {
                    Glide.with(context).load(linkerAvatar).into(itemPhoto);

                } catch (Exception e) {
                }
            }

            itemOpt = mView.findViewById(R.id.itemOpt);
            // The option icon and the four action buttons all carry the whole order object as
            // their tag.
            itemOpt.setTag(obj);
            itemOpt.setOnClickListener(activityListener);

            notApprovedBtn = mView.findViewById(R.id.notApprovedBtn);
            notApprovedBtn.setTag(obj);
            notApprovedBtn.setOnClickListener(activityListener);

            approvedBtn = mView.findViewById(R.id.approvedBtn);
            approvedBtn.setTag(obj);
            approvedBtn.setOnClickListener(activityListener);

            cancelOrderBtn = mView.findViewById(R.id.cancelOrderBtn);
            cancelOrderBtn.setTag(obj);
            cancelOrderBtn.setOnClickListener(activityListener);

            verifyBtn = mView.findViewById(R.id.verifyBtn);
            verifyBtn.setTag(obj);
            verifyBtn.setOnClickListener(activityListener);

            // Unaccepted orders show only approve and not-approve. Any other status hides those
            // two, shows cancel unless the order is rejected, canceled or refunded, and shows
            // verify only while preparing. Example: a preparing order shows cancel and verify.
            if (Utils.toIntValue(status) == (LesConst.ORDER_UNACCEPTED)) {

                notApprovedBtn.setVisibility(View.VISIBLE);
                approvedBtn.setVisibility(View.VISIBLE);

                cancelOrderBtn.setVisibility(View.GONE);
                verifyBtn.setVisibility(View.GONE);

            } else {

                notApprovedBtn.setVisibility(View.GONE);
                approvedBtn.setVisibility(View.GONE);

                if (Utils.toIntValue(status) == (LesConst.ORDER_REJECTED)
                        || Utils.toIntValue(status) == (LesConst.ORDER_CANCELED)
                        || Utils.toIntValue(status) == (LesConst.ORDER_REFUND)) {
                    cancelOrderBtn.setVisibility(View.GONE);
                } else {
                    cancelOrderBtn.setVisibility(View.VISIBLE);
                }

                if (Utils.toIntValue(status) == (LesConst.ORDER_PREPARING)) {
                    verifyBtn.setVisibility(View.VISIBLE);
                } else {
                    verifyBtn.setVisibility(View.GONE);
                }
            }

            JSONArray goodsList = null;
            if (obj.has("goods_list")) {
                goodsList = obj.getJSONArray("goods_list");
            }

            // Only the first goods entry sets the title. With no goods the title is cleared.
            if (goodsList != null && goodsList.length() > 0) {

                JSONObject goodsObj = goodsList.getJSONObject(0);
                itemTitle.setText(goodsObj.getString("item_name"));
            } else {
                itemTitle.setText("");
            }

            TextView timeTag;

            timeTag = mView.findViewById(R.id.timeTag);
            // Reset so recycled rows lose old deadline text; later blocks may set it.
            timeTag.setText("");

            // These keys are read for every status, so an order without them fails here even when
            // its status never uses them.
            String postTimeMax = obj.getString("postTimeMax");
            int postTimeStatus = obj.getInt("postTimeStatus");

            if (Utils.toIntValue(status) == (LesConst.ORDER_PREPARING)) {

                // postTimeStatus 1 uses the will-submit text, and any other value uses the quit
                // text. In both, postTimeMax replaces each "#".
                if (postTimeStatus == 1) {
                    timeTag.setText(context.getResources().getString(R.string.will_submit_at).replace("#", postTimeMax));
                } else {
                    timeTag.setText(context.getResources().getString(R.string.quit_submit_at).replace("#", postTimeMax));
                }
            }

            String checkTimeMax = obj.getString("checkTimeMax");
            int checkTimeStatus = obj.getInt("checkTimeStatus");

            if (Utils.toIntValue(status) == (LesConst.ORDER_CHECKING)) {

                // checkTimeStatus 1 asks for a check by checkTimeMax. Otherwise the quit text is
                // shown and the approve and not-approve buttons are hidden again.
                if (checkTimeStatus == 1) {
                    timeTag.setText(context.getResources().getString(R.string.please_check_at).replace("#", checkTimeMax));
                } else {
                    timeTag.setText(context.getResources().getString(R.string.quit_check_at).replace("#", checkTimeMax));
                    notApprovedBtn.setVisibility(View.GONE);
                    approvedBtn.setVisibility(View.GONE);
                }
            }

            // Approved or not-approved orders overwrite any timing text with the finished label.
            // For other statuses not handled above, timeTag stays empty.
            if (Utils.toIntValue(status) == (LesConst.ORDER_APPROVED)
                    || Utils.toIntValue(status) == (LesConst.ORDER_NOT_APPROVED)) {
                timeTag.setText(context.getResources().getString(R.string.check_finished));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares each root's tag, the order id set by addViews, with id and removes the last match
     * from the list. items must be non-null, so addViews must have run.
     */
    public void delView(String id) {

        int idx = -1;
        for (int i = 0; i < items.size(); i++) {

            if (items.get(i).getTag() != null && items.get(i).getTag().toString().equals(id)) {
                idx = i;
            }
        }

        if (idx > -1) {
            items.remove(idx);
        }
    }

    private List<View> items;

    public void addViews() {
        addViews(itemArr);
    }

    /**
     * Appends to items without clearing it, so repeated calls with the same array add duplicate
     * views.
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
                    // The order id is the root's tag, which delView compares.
                    itemView.setTag(itemArr.getJSONObject(i).getString("id"));
                } catch (Exception e) {

                }

                // The view is added even if filling or tagging threw; such a view then has no id
                // tag, and delView cannot find it.
                items.add(itemView);
            }
        }
    }

    /**
     * Returns null before addViews or after removeAllViews.
     */
    public List<View> getItems() {
        return items;
    }

    public void removeAllViews() {
        items = null;
    }
}
