/*
 * Shows a user's tasks from a JSON array in two independent ways. getView is a recycling list
 * adapter that reads itemArr, while addViews builds standalone views into items for the caller to
 * place. Both paths go through fillView, which fills a proItem container from one record and tags
 * each button with that record. It also writes an "update_status" entry into the record for the
 * shelf button's next state. getCount and getItem follow itemArr only, so the views in items are
 * reached only through getItems and delView.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class JsonProfileTasksAdapter extends ImageLoader {
    protected Context context;
    /**
     * resource is the layout inflated for every row; it must contain proItem and the child ids
     * that fillView looks up.
     */
    protected int resource;
    protected LayoutInflater inflater;
    private JSONArray itemArr;
    private View.OnClickListener activityListener;
    /**
     * Views built by addViews, kept apart from the views getView recycles; null until the first
     * non-empty addViews call or after removeAllViews.
     */
    private List<View> items;

    public JsonProfileTasksAdapter(Context context, int resource, JSONArray itemArr, View.OnClickListener activityListener) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        // A null array is replaced by an empty one, so getCount, getItem and addViews() never see
        // null.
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
     * Normalizes null the same way; the views already in items are left unchanged.
     */
    public void setItemArr(JSONArray itemArr) {
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }
    }

    @Override
    public int getCount() {
        if (itemArr != null) {
            return itemArr.length();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        // An out-of-range index makes JSONArray.get throw JSONException, which is turned into a
        // null item.
        try {
            return itemArr.get(i);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ObjectHolder holder;
        // New rows get an ObjectHolder as their tag, and recycled rows reuse it, so any
        // convertView passed in must have been inflated by this method.
        if (view == null) {
            view = inflater.inflate(resource, null);
            holder = new ObjectHolder();
            holder.itemView = (LinearLayout) view.findViewById(R.id.proItem);
            view.setTag(holder);
        } else {
            holder = (ObjectHolder) view.getTag();
        }
        try {
            // If the record cannot be read, holder.itemObj keeps the object from the row's
            // previous use.
            holder.itemObj = itemArr.getJSONObject(i);
        } catch (Exception e) {

        }

        try {
            // fillView catches its own errors, so this catch only covers getJSONObject failing.
            fillView(itemArr.getJSONObject(i), holder.itemView);
        } catch (Exception e) {

        }

        return view;
    }

    /**
     * Fills one row from a record and ties the clicks on the option icon, lottery, shelf, orders
     * and item box buttons to activityListener, each tagged with the record. It mutates the record
     * by setting "update_status". Any exception shows a Toast with its message, and the fields
     * after the failing step keep whatever they held before.
     */
    public void fillView(JSONObject obj, View itemView) {
        try {
            ImageView imageView = (ImageView) itemView.findViewById(R.id.itemPhoto);
            TextView itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
            // The id tag is set first, so delView can still match the row even if a later field is
            // missing.
            itemView.setTag(obj.getString("id"));
            String price = obj.getString("price");
            if (!Utils.isNullOrEmpty(price)) {
                JSONObject priceObj = new JSONObject(price);
                price = priceObj.getString("p");
            }
            TextView itemPrice = (TextView) itemView.findViewById(R.id.itemPrice);
            itemPrice.setText(context.getResources().getString(R.string.money_rmb) + price);

            int onShelf = Utils.toIntValue(obj.get("on_shelf"));
            String onShelfTxt = Utils.getItemTag(context, onShelf);

            TextView itemTag = itemView.findViewById(R.id.itemTag);
            itemTag.setText(onShelfTxt);

            int diff = Utils.toIntValue(obj.get("time_before_after"));
            int isLuckyDraw = Utils.toIntValue(obj.get("is_lottery"));
            String lastPicked = Utils.toStringValue(obj.get("lottery_picked"));
            String addTime = obj.getString("add_time");
            TextView postTime = (TextView) itemView.findViewById(R.id.postTime);
            postTime.setText(context.getString(R.string.add_time1) + ": " + addTime);

            ImageView itemOpt = (ImageView) itemView.findViewById(R.id.itemOpt);
            itemOpt.setTag(obj);
            itemOpt.setOnClickListener(activityListener);

            TextView drawLotteryBtn = (TextView) itemView.findViewById(R.id.drawLotteryBtn);
            drawLotteryBtn.setTag(obj);
            drawLotteryBtn.setOnClickListener(activityListener);

            TextView shelfBtn = (TextView) itemView.findViewById(R.id.shelfBtn);
            shelfBtn.setTag(obj);
            shelfBtn.setOnClickListener(activityListener);

            // "update_status" holds the status the shelf button requests next: ITEM_OFF and
            // ITEM_SUSPENDED request ITEM_ON, and ITEM_ON requests ITEM_SUSPENDED. Any other
            // status hides the button and writes nothing. The put changes the same JSONObject the
            // listeners receive as a tag.
            if (onShelf == LesConst.ITEM_OFF) {
                shelfBtn.setVisibility(View.VISIBLE);
                shelfBtn.setText(context.getResources().getString(R.string.put_back_shelf_task));
                obj.put("update_status", LesConst.ITEM_ON);
            } else if (onShelf == LesConst.ITEM_ON) {
                shelfBtn.setVisibility(View.VISIBLE);
                shelfBtn.setText(context.getResources().getString(R.string.terminate_task));
                obj.put("update_status", LesConst.ITEM_SUSPENDED);
            } else if (onShelf == LesConst.ITEM_SUSPENDED) {
                shelfBtn.setVisibility(View.VISIBLE);
                shelfBtn.setText(context.getResources().getString(R.string.continue_shelf_task));
                obj.put("update_status", LesConst.ITEM_ON);
            } else {
                shelfBtn.setVisibility(View.GONE);
            }

            // This block must come after the shelf switch, because when time_before_after is 2 and
            // is_lottery is 1 it hides the shelf button the switch may have shown. An empty
            // lottery_picked shows the start-draw text; any other value shows the view-result
            // text.
            if (2 == diff && 1 == isLuckyDraw) {
                shelfBtn.setVisibility(View.GONE);
                if (Utils.isNullOrEmpty(lastPicked)) {
                    drawLotteryBtn.setText(context.getResources().getString(R.string.start_draw_lottery));
                } else {
                    drawLotteryBtn.setText(context.getResources().getString(R.string.view_lottery_result));
                }
                drawLotteryBtn.setVisibility(View.VISIBLE);
            } else {
                drawLotteryBtn.setVisibility(View.GONE);
            }

            TextView orderBtn = (TextView) itemView.findViewById(R.id.manOrdersBtn);
            orderBtn.setTag(obj);
            orderBtn.setOnClickListener(activityListener);
            itemTitle.setText(obj.getString("title"));

            String photo = obj.getString("adder_photo");

            String imgUrl;
            // The image is the first cover photo's URL, else the first entry of photos, else
            // adder_photo. For example, empty cover_photos with photos [{"url":"a"}] loads "a".
            // Both fields are JSON strings and are parsed here.
            JSONArray coverPhotos = new JSONArray(obj.getString("cover_photos"));
            if (coverPhotos.length() > 0) {
                JSONObject img = coverPhotos.getJSONObject(0);
                imgUrl = img.getString("url");
            } else {
                imgUrl = photo;
            }
            JSONArray photos = new JSONArray(obj.getString("photos"));
            if (coverPhotos.length() == 0 && photos.length() > 0) {
                JSONObject img = photos.getJSONObject(0);
                imgUrl = img.getString("url");
            }

            try {
                Glide.with(context).load(imgUrl).into(imageView);
            } catch (Exception e) {
            }

            RelativeLayout itemBox = (RelativeLayout) itemView.findViewById(R.id.itemBox);
            itemBox.setTag(obj);
            itemBox.setOnClickListener(activityListener);

            TextView timeTag = (TextView) itemView.findViewById(R.id.timeTag);
            // orderStats is a JSON string of key/val entries. Each loop takes the val of the first
            // entry whose key matches, and a missing key leaves its count at 0.
            JSONArray stats = new JSONArray(obj.getString("orderStats"));
            if (stats.length() > 0) {
                int waitSubmitCnt = 0;
                for (int s = 0; s < stats.length(); s++) {
                    JSONObject stat = stats.getJSONObject(s);
                    int status = Utils.toIntValue(stat.get("key"));
                    if (LesConst.ORDER_PREPARING == status) {
                        waitSubmitCnt = Utils.toIntValue(stat.get("val"));
                        break;
                    }
                }
                int waitCheckCnt = 0;
                for (int s = 0; s < stats.length(); s++) {
                    JSONObject stat = stats.getJSONObject(s);

                    int status = Utils.toIntValue(stat.get("key"));
                    if (LesConst.ORDER_CHECKING == status) {
                        waitCheckCnt = Utils.toIntValue(stat.get("val"));
                        break;
                    }
                }
                // "#" is replaced by the count waiting for submission, "@" by the count waiting for checking
                String statCnt = context.getResources().getString(R.string.task_order_submit_check_format);
                // replace substitutes every occurrence. With entries {ORDER_PREPARING, 3} and
                // {ORDER_CHECKING, 1}, "#" becomes 3 and "@" becomes 1.
                statCnt = statCnt.replace("#", waitSubmitCnt + "").replace("@", waitCheckCnt + "");
                timeTag.setText(statCnt);
            } else {
                timeTag.setText(context.getResources().getString(R.string.no_orders_taken));
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Compares the proItem tag, which fillView sets to the record id. The loop does not stop at a
     * match, so the last matching view is removed, and only one view per call.
     */
    public void delView(String id) {
        int removeIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            // Compares the proItem view's tag, which fillView sets to the id; it stays null if
            // filling failed before that point.
            Object tmp = items.get(i).findViewById(R.id.proItem).getTag();
            if (tmp != null && tmp.toString().equals(id)) {
                removeIndex = i;
            }
        }
        if (removeIndex > -1) {
            items.remove(removeIndex);
        }
    }

    public void addViews() {
        // itemArr is never null here, and an empty array adds nothing.
        addViews(itemArr);
    }

    public void addViews(JSONArray proArr) {
        if (proArr != null && proArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<>();
            }

            // Each record gets a freshly inflated view with no recycling. The view is added even
            // when fillView stopped partway.
            int count = proArr.length();
            for (int i = 0; i < count; i++) {
                View convertView = inflater.inflate(resource, null);
                LinearLayout itemView = convertView.findViewById(R.id.proItem);

                try {
                    fillView(proArr.getJSONObject(i), itemView);
                } catch (Exception e) {

                }
                items.add(convertView);
            }

        }
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * Drops the built views; getItems returns null until addViews builds a new list.
     */
    public void removeAllViews() {
        items = null;
    }
}
