/*
 * Turns a JSON array of product records into a list of inflated row views, one per record. The
 * rows come from getViews rather than through getView. For each record, getViews reads the listing
 * fields and parses the nested price JSON. It then inflates common_1_photo, shows either a video
 * thumbnail or the first gallery photo, and wires the row box, title and option icon to the two
 * listeners passed in. Each record is handled in its own try block, so a record that fails to
 * parse is skipped and the others are still built.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonProfileProductListItemAdapter extends ImageLoader {
    private Context context;
    /**
     * activityListener gets clicks on the row box and title, whose tag is the whole record
     * JSONObject; rootActivityListener gets clicks on the option icon, whose tag is the record id
     * string.
     */
    private View.OnClickListener activityListener, rootActivityListener;
    private JSONArray resultArr;
    private boolean editable;
    
    public JsonProfileProductListItemAdapter(Context context,
                                             View.OnClickListener activityListener, View.OnClickListener rootActivityListener,
                                             JSONArray resultArr, boolean editable) {
        this.context = context;
        this.activityListener = activityListener;
        this.rootActivityListener = rootActivityListener;
        this.resultArr = resultArr;
        this.editable = editable;
    }
    @Override
    public int getCount() {
        // Counts raw JSON records, including any that getViews would drop for failing to parse.
        if (resultArr != null) {
            return resultArr.length();
        }
        return 0;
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
        return null;
    }
    
    /**
     * Returns null, not an empty list, when resultArr is null or empty. Otherwise the list can be
     * shorter than the array, because records that throw are left out. The views are inflated with
     * no parent, so the caller attaches them.
     */
    public ArrayList<View> getViews() {
        String id, title, price, priceUnit = "", units = "", adderId = "", adderName = "", addTime = "",
                videoUrl = "";
        int topflag = 0;
        View view = null;
        ArrayList<View> items = null;
        if (resultArr != null && resultArr.length() > 0) {
            items = new ArrayList<>();
            for (int i = 0; i < resultArr.length(); i++) {
                try {
                    JSONObject obj = resultArr.getJSONObject(i);
                    id = obj.getString("id");
                    adderId = obj.getString("adder_id");
                    adderName = obj.getString("adder_name");
                    addTime = obj.getString("add_time");
                    title = obj.getString("title");
                    price = obj.getString("price");
                    
                    // The unit and currency are reset on every record, so a record with no "u" key
                    // or an empty price does not carry the previous record's values; money_rmb is
                    // the default currency.
                    units = "";
                    priceUnit = context.getResources().getString(R.string.money_rmb);
                    // price is a JSON object: p = amount, pu = encoded currency, u = optional unit
                    if (!Utils.isNullOrEmpty(price)) {
                        // The price field is itself a JSON string in which "p" and "pu" must be
                        // present and "u" is optional. If it does not parse, or either required
                        // key is missing, the outer catch drops the whole record.
                        JSONObject priceObj = new JSONObject(price);
                        price = priceObj.getString("p");
                        String p1 = priceObj.getString("pu");
                        priceUnit = Utils.recoverFromEncode(p1);
                        if (priceObj.has("u"))
                            units = priceObj.getString("u");
                    }
                    obj.getString("city");
                    topflag = Utils.toIntValue(obj.getString("is_top"));
                    Utils.toIntValue(obj.getString("is_hot"));
                    // If "photos" is not a JSON array, the cast throws and the outer catch skips
                    // the record.
                    JSONArray galleryPhotos = (JSONArray) obj.get("photos");
                    // The URL is trimmed before the emptiness check, so surrounding whitespace is
                    // not treated as a URL.
                    videoUrl = obj.getString("video_url").trim();
                    
                    view = View.inflate(context, R.layout.common_1_photo, null);
                    LinearLayout postBox = view.findViewById(R.id.postBox);
                    postBox.setTag(obj);
                    postBox.setOnClickListener(activityListener);
                    
                    ImageView postPhoto = view.findViewById(R.id.postPhoto);
                    // The placeholder is set before any load, so it stays visible if Glide fails
                    // or is still loading.
                    postPhoto.setImageResource(R.drawable.img_bg_hor);
                    FrameLayout videoItemBox = view.findViewById(R.id.videoItemBox);
                    ImageView videoItem = view.findViewById(R.id.videoItem);
                    videoItem.setImageResource(R.drawable.img_bg_hor);
                    // A video takes precedence over photos: when video_url is non-empty, the photo
                    // view is hidden and only the video thumbnail is loaded.
                    if (!Utils.isNullOrEmpty(videoUrl)) {
                        postPhoto.setVisibility(View.GONE);
                        videoItemBox.setVisibility(View.VISIBLE);
                        try {
                            Glide.with(context).load(videoUrl).into(videoItem);
                        } catch (Exception e) {
                        }
                    } else {
                        videoItemBox.setVisibility(View.GONE);
                        postPhoto.setVisibility(View.VISIBLE);
                        // A record with an empty photos array shows the no_pic_vertical drawable
                        // instead of a load.
                        if (galleryPhotos.length() == 0) {
                            postPhoto.setImageResource(R.drawable.no_pic_vertical);
                        } else {
                            try {
                                String photoUrl = ((JSONObject) galleryPhotos.get(0)).getString("url");
                                // Only an exact "gif" or "GIF" ending goes to the inherited
                                // loadImage, and a mixed-case "Gif" goes to Glide. Load errors are
                                // swallowed and the placeholder stays.
                                if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
                                    loadImage(postPhoto, photoUrl);
                                } else {
                                    Glide.with(context).load(photoUrl).into(postPhoto);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    
                    view.setTag(id);
                    TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                    
                    itemTitle.setTag(obj);
                    itemTitle.setOnClickListener(activityListener);
                    TextView itemPrice = (TextView) view.findViewById(R.id.itemPrice);
                    // A price that toIntValue turns into 0 shows the bargain text. Otherwise the
                    // currency is prefixed and the unit name appended. For example, with price
                    // "25" and units "kg", the text is priceUnit + "25/" + getUnitName("kg").
                    if (Utils.toIntValue(price) == 0) {
                        itemPrice.setText(context.getResources().getString(R.string.bargin_price));
                    } else {
                        String tmpPriceUnit = priceUnit + price;
                        if (!"".equalsIgnoreCase(units)) {
                            tmpPriceUnit += "/" + Utils.getUnitName(units, context);
                        }
                        itemPrice.setText(tmpPriceUnit);
                    }
                    TextView itemTag = (TextView) view.findViewById(R.id.itemTag);
                    
                    // The topped tag shows only when is_top parses to exactly 1.
                    if (topflag == 1) {
                        itemTag.setVisibility(View.VISIBLE);
                        itemTag.setText(context.getString(R.string.item_topped));
                    } else {
                        itemTag.setVisibility(View.GONE);
                    }
                    
                    TextView postName = (TextView) view.findViewById(R.id.posterName);
                    TextView views = (TextView) view.findViewById(R.id.views);
                    TextView postTime = (TextView) view.findViewById(R.id.postTime);
                    ImageView itemOpt = (ImageView) view.findViewById(R.id.itemOpt);
                    itemOpt.setTag(id);
                    itemOpt.setOnClickListener(rootActivityListener);
                    itemTitle.setText(title);
                    postName.setText(adderName);
                    postName.setTag(adderId);
                    // The poster name is filled and tagged with the adder id, but it is hidden,
                    // while the option icon is always shown.
                    postName.setVisibility(View.GONE);
                    itemOpt.setVisibility(View.VISIBLE);
                    // views_count is read only after the view is inflated, but if it is missing
                    // the exception still drops the record, because the add below is never
                    // reached.
                    views.setText(obj.getString("views_count") + context.getString(R.string.views));
                    views.setTag(id);
                    views.setVisibility(View.VISIBLE);
                    postTime.setText(addTime);
                    
                    // A view is added only after every step for its record has succeeded.
                    items.add(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return items;
    }
}
