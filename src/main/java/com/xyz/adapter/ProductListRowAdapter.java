/*
 * Binds product records given as a JSONArray of JSONObjects to row views in two ways. getView
 * inflates once per recycled row and caches the container in a ProductItemListHolder. addViews
 * instead pre-builds one view per object into the items list, which getItems exposes and delView
 * trims. Both paths call fillView, which reads the object's fields, parses the price and bonus
 * JSON, loads images with Glide and sends every clickable view to one shared listener. The item
 * object or an id is stored in each view's tag so that listener can identify the row. keepLike
 * writes a tapped like back into that stored object, so later redraws show the new state.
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
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListRowAdapter extends ImageLoader {
    protected Context context;
    /**
     * Never null after construction or setItemArr, because a null argument is replaced with an
     * empty JSONArray.
     */
    private JSONArray itemArr;
    protected LayoutInflater inflater;
    protected int resource;
    private View.OnClickListener activityListener;
    /**
     * Stays null until addViews is given a non-empty array, and removeAllViews sets it back to
     * null.
     */
    private List<View> items;

    public ProductListRowAdapter(Context context, int resource,
            JSONArray results, View.OnClickListener activityListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = resource;
        // Replacing null with an empty array lets getCount and getItem work without extra null
        // checks.
        if (results == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = results;
        }
        this.activityListener = activityListener;
    }

    public JSONArray getItemArr() {
        return itemArr;
    }

    public void setItemArr(JSONArray itemArr) {
        if (itemArr == null) {
            this.itemArr = new JSONArray();
        } else {
            this.itemArr = itemArr;
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if (itemArr != null) {
            count = itemArr.length();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions make JSONArray.get throw, which is caught, so the method returns
        // null in that case.
        try {
            return itemArr.get(position);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup itemBox = null;
        ProductItemListHolder holder = null;
        // A new row is inflated and its productItem container is cached in the holder, which is
        // stored as the view's tag. A recycled row gets the container back from that tag, so
        // findViewById is not repeated.
        if (convertView == null) {
            convertView = this.inflater.inflate(resource, null);
            holder = new ProductItemListHolder();
            itemBox = (ViewGroup) convertView.findViewById(R.id.productItem);
            holder.itemBoxView = itemBox;
            convertView.setTag(holder);
        } else {
            holder = (ProductItemListHolder) convertView.getTag();
            itemBox = holder.itemBoxView;
        }

        JSONObject item = null;
        try {
            // 封装数据
            item = itemArr.getJSONObject(position);
            // The holder is pointed at the current position's object, so a recycled row never
            // keeps the previous row's item.
            holder.item = item;

            // fillView receives the productItem container, so every lookup it does is scoped to
            // that subtree.
            fillView(item, itemBox);

        } catch (Exception e) {
        }
        return convertView;
    }

    public void fillView(JSONObject item, View view) {
        // Each required key is read with getString, which throws if the key is missing. The outer
        // catch then stops binding, so views after the failing key keep whatever they held before.
        // That can be a recycled row's old values.
        try {
            // 封装数据
            String id = item.getString("id");
            String adderId = item.getString("adder_id");
            String adderName = item.getString("adder_name");
            String adderPhoto = item.getString("adder_photo");
            String addTimeStr = item.getString("add_time");
            String itemType = item.getString("item_type");
            String payType = item.getString("pay_type");

            // cover_photos holds a JSON array as a string, made of objects with a "url" key. If
            // the key is missing or not parseable, the array stays empty.
            JSONArray coverArr = new JSONArray();
            try {
                String coverPhotosStr = item.getString("cover_photos");
                coverArr = new JSONArray(coverPhotosStr);
            } catch (Exception e2) {
            }
            String coverPhotoPath = "";
            if (coverArr.length() > 0) {
                JSONObject matchObj = coverArr.getJSONObject(0);
                coverPhotoPath = matchObj.getString("url");
            }

            JSONArray photoArr = new JSONArray();
            try {
                String photosStr = item.getString("photos");
                photoArr = new JSONArray(photosStr);
            } catch (Exception e2) {
            }

            // The first entry of photos is used only when there is no cover. For example,
            // cover_photos "[]" and photos [{"url":"a.jpg"}] give "a.jpg". If both are empty, the
            // path stays "".
            if (coverArr.length() == 0 && photoArr.length() > 0) {
                JSONObject matchObj = photoArr.getJSONObject(0);
                coverPhotoPath = matchObj.getString("url");
            }

            String title = item.getString("title");
            String price = item.getString("price");
            // Both units default to the money_rmb string and are replaced only when the matching
            // JSON parses below.
            String priceUnit = this.context.getResources().getString(
                    R.string.money_rmb);
            String tags = item.getString("tags");
            String bonus = item.getString("bonus");
            String bonusUnit = this.context.getResources().getString(
                    R.string.money_rmb);
            String stock = "";
            if (item.has("inventory")) {
                stock = "" + item.get("inventory");
            }
            // Both counts default to "0" when their keys are absent. get is used instead of
            // getString, so numeric values are accepted and turned into text.
            String linkingOfferCount = "0";
            String recommendCountStr = "0";
            if (item.has("linking_count")) {
                linkingOfferCount = "" + item.get("linking_count");
            }
            if (item.has("recommend_count")) {
                recommendCountStr = "" + item.get("recommend_count");
            }
            // 解析价格
            String priceCellUnit = "";
            // A non-empty price is tried as JSON with keys "p" and "pu" and an optional "u". If it
            // is not JSON, the raw string stays as the price and the default unit is kept. If "p"
            // is read but "pu" is missing, the price is already replaced while the unit stays at
            // its default.
            if (!Utils.isNullOrEmpty(price)) {
                try {
                    JSONObject priceObj = new JSONObject(price);
                    price = priceObj.getString("p");
                    priceUnit = priceObj.getString("pu");
                    priceUnit = Utils.recoverFromEncode(priceUnit);
                    if (priceObj.has("u")) {
                        priceCellUnit = priceObj.getString("u");
                    }
                } catch (Exception e2) {
                }
            }

            // A bonus object without "p" clears both bonus and unit, which makes the bonus box
            // hide below. A bonus that is not JSON is shown as is with the default unit.
            if (!Utils.isNullOrEmpty(bonus)) {
                try {
                    JSONObject priceObj = new JSONObject(bonus);
                    if (priceObj.has("p")) {
                        bonus = priceObj.getString("p");
                        bonusUnit = priceObj.getString("pu");
                        bonusUnit = Utils.recoverFromEncode(bonusUnit);
                    } else {
                        bonus = "";
                        bonusUnit = "";
                    }
                } catch (Exception e2) {
                }
            }

            ImageView photo = (ImageView) view.findViewById(R.id.itemPhoto);
            try {
                Glide.with(context)
                        .load(coverPhotoPath)
                        .into(photo);
            } catch (Exception e1) {
            }
            // The photo, the post-similar link, the info wrapper and the recommend box carry the
            // whole JSON object as their tag. The adder views carry only adderId.
            photo.setTag(item);
            photo.setOnClickListener(activityListener);

            ImageView adderPhotoView = (ImageView) view
                    .findViewById(R.id.adderPhoto);
            adderPhotoView.setTag(adderId);
            adderPhotoView.setOnClickListener(activityListener);

            // adder's photo
            if (Utils.isNullOrEmpty(adderPhoto)) {
                adderPhotoView.setImageResource(R.drawable.default_user_icon);
            } else {
                try {
                    Glide.with(context)
                            .load(adderPhoto)
                            .into(adderPhotoView);
                } catch (Exception e1) {
                }
            }

            TextView adderNameView = (TextView) view
                    .findViewById(R.id.adderName);
            adderNameView.setText(adderName);
            adderNameView.setTag(adderId);
            adderNameView.setOnClickListener(activityListener);

            TextView postSimilarView = (TextView) view
                    .findViewById(R.id.postSimilar);// 近似发布
            postSimilarView.setTag(item);
            postSimilarView.setOnClickListener(activityListener);
            LinearLayout infoWrapper = (LinearLayout) view
                    .findViewById(R.id.itemInfoWrapper);
            infoWrapper.setTag(item);
            infoWrapper.setOnClickListener(activityListener);

            // set title
            TextView textView = (TextView) view.findViewById(R.id.itemTitle);
            textView.setText(title);

            TextView itemTypeView = (TextView) view.findViewById(R.id.itemType);
            // The comparison ignores case. Any other value, including an empty one, shows the
            // demand_0 text.
            if (AppConst.PROVIDE.equalsIgnoreCase(itemType)) {
                itemTypeView.setText(this.context.getResources().getString(
                        R.string.demand_1));// 供应
            } else {
                itemTypeView.setText(this.context.getResources().getString(
                        R.string.demand_0));// 需求
            }

            // set time
            textView = (TextView) view.findViewById(R.id.addTime);
            textView.setText(addTimeStr);

            // set price
            textView = (TextView) view.findViewById(R.id.itemPriceHeader);
            textView.setText(Utils.getPayTypeTextLbl(payType, this.context));

            textView = (TextView) view.findViewById(R.id.itemPrice);
            if (Utils.isNullOrEmpty(price)) {
                textView.setText(this.context.getString(R.string.unknown));
            } else if (Utils.toDoubleValue(price) == 0) {
                textView.setText(this.context.getResources().getString(
                        R.string.bargin_price));// 议价
            } else {
                price = priceUnit + price;
                if (!"".equalsIgnoreCase(priceCellUnit)) {
                    priceCellUnit = Utils.getUnitName(priceCellUnit,
                            this.context);
                    price += ("/" + priceCellUnit);
                }
                textView.setText(price);
            }

            // set bonus
            LinearLayout bonusBox = (LinearLayout) view
                    .findViewById(R.id.bonusBox);
            TextView bonusTextView = (TextView) view.findViewById(R.id.bonusVal);
            // The text is cleared as well as hidden, so a recycled row cannot briefly show an old
            // bonus.
            if (Utils.isNullOrEmpty(bonus)) {
                bonusBox.setVisibility(View.GONE);
                bonusTextView.setText("");
            } else {
                bonus = bonusUnit + bonus;
                bonusTextView.setText(bonus);
                bonusBox.setVisibility(View.VISIBLE);
            }

            // The shown recommend count is the sum of recommend_count and linking_count. For
            // example, 2 and 3 show "5".
            String recommendCount = ""
                    + (Utils.toIntValue(recommendCountStr) + Utils
                            .toIntValue(linkingOfferCount));
            // likes
            String likeCount = item.getString("likes_count");

            LinearLayout recommendBox = (LinearLayout) view
                    .findViewById(R.id.recommendBox);
            recommendBox.setTag(item);
            recommendBox.setOnClickListener(activityListener);
            TextView recommendTextView = (TextView) view
                    .findViewById(R.id.recommendCount);

            LinearLayout likeBox = (LinearLayout) view
                    .findViewById(R.id.likeBox);
            likeBox.setOnClickListener(activityListener);
            // likeBox carries two tags. The keyed tag R.id.likeBox holds the JSON object, and the
            // plain tag set below holds "on" or "off" plus the id. keepLike reads both.
            likeBox.setTag(R.id.likeBox, item);
            TextView likeTextView = (TextView) view
                    .findViewById(R.id.likesCount);

            recommendTextView.setText("" + recommendCount);

            likeTextView.setText("" + likeCount);
            likeTextView.setTag(id);

            ImageView likeImgView = (ImageView) view
                    .findViewById(R.id.likesIcon);

            // check my like state
            int liked = Utils.toIntValue(item.getString("liked"), 0);
            if (liked == 1) { // like
                likeImgView.setImageResource(R.drawable.ilike_on);
                likeTextView.setTextColor(this.context.getResources().getColor(
                        R.color.app_color));
                // For example, item id "42" that is liked gives the tag "on42".
                likeBox.setTag("on" + id);
            } else {
                likeImgView.setImageResource(R.drawable.ilike_off);
                likeTextView.setTextColor(this.context.getResources().getColor(
                        R.color.black));
                likeBox.setTag("off" + id);
            }

            // tags
            LinearLayout tagsGridLayout = (LinearLayout) view
                    .findViewById(R.id.tagsGrid);
            // The grid is emptied first because recycled rows would otherwise pile up tag views
            // from earlier items.
            tagsGridLayout.removeAllViews();
            if (Utils.isNullOrEmpty(tags)) {
                tagsGridLayout.setVisibility(View.GONE);
            } else {
                tagsGridLayout.setVisibility(View.VISIBLE);
                // Tags are separated by single spaces. Two spaces in a row produce an empty
                // string, which still gets its own tag view.
                String[] tagArr = tags.split(" ");
                for (String tag : tagArr) {
                    View tagView = inflater.inflate(R.layout.tag_item_on, null);
                    TextView tagTextView = (TextView) tagView
                            .findViewById(R.id.itemName);
                    tagTextView.setText(tag);
                    tagsGridLayout.addView(tagView);
                }
            }
        } catch (Exception e) {
        }
    }

    /** Keeps the row's JSON in step with a like just tapped on likeBox, which the redraws read. */
    public static void keepLike(View likeBox, int likesCount) {
        // The liked value comes from the plain tag's "on" prefix, so the caller must update that
        // tag before calling. Any failure, such as no JSON stored under R.id.likeBox, leaves the
        // object unchanged.
        try {
            ((JSONObject) likeBox.getTag(R.id.likeBox)).put("liked", likeBox.getTag().toString().startsWith("on") ? 1 : 0)
                    .put("likes_count", likesCount);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the last view whose tag equals idFlag; items must already be built, and views
     * without a tag are skipped.
     */
    public void delView(String idFlag) {
        // The loop does not stop at a match, so the last matching index wins. Only the items list
        // changes, and itemArr still holds the record.
        int count = items.size();
        int viewIdx = -1;

        for (int i = 0; i < count; i++) {
            Object vid = items.get(i).getTag();
            if (vid != null && vid.toString().equals(idFlag)) {
                viewIdx = i;
            }
        }

        if (viewIdx > -1) {
            items.remove(viewIdx);
        }

    }

    /**
     * Builds views for the whole current itemArr. Calling it again appends a second copy of every
     * row.
     */
    public void addViews() {
        addViews(this.itemArr);

    }

    public void addViews(JSONArray addItemArr) {

        // Null or empty input leaves items as it was, which may be null.
        if (addItemArr != null && addItemArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }

            int count = addItemArr.length();
            for (int i = 0; i < count; i++) {

                // Every row gets a new inflation without a holder. The view is added even when
                // fillView throws, so the list stays aligned with addItemArr positions.
                View convertView = this.inflater.inflate(resource, null);
                ViewGroup itemBox = (ViewGroup) convertView
                        .findViewById(R.id.productItem);

                JSONObject item = null;
                try {
                    // 封装数据
                    item = addItemArr.getJSONObject(i);
                    fillView(item, itemBox);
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
     * Drops the list instead of clearing it, so getItems returns null until the next addViews.
     */
    public void removeAllViews() {
        items = null;
    }

}
