/*
 * Builds one inflated task_item_man row view per task record in a JSON array;
 * JsonProfileTaskListAdapter calls getViews and keeps the list. For each record, getViews reads
 * the listing fields and takes the amount from the nested price JSON. It then shows a video
 * thumbnail or the first gallery photo and wires the row box, title and option icon to the two
 * listeners. Each record is parsed in its own try block, so a record that throws is left out and
 * the rest are still returned.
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

public class JsonProfileTaskListItemAdapter extends ImageLoader {

    private Context context;
    /**
     * activityListener gets row box and title clicks tagged with the record JSONObject;
     * rootActivityListener gets option icon clicks tagged with the record id.
     */
    private View.OnClickListener activityListener, rootActivityListener;
    private JSONArray resultArr;
    private boolean editable;

    public JsonProfileTaskListItemAdapter(Context context,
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
        // Counts raw JSON records, not the views getViews manages to build.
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
     * Returns null when resultArr is null or empty, which is why the caller checks the array
     * length first. Otherwise the list may be shorter than the array.
     */
    public ArrayList<View> getViews() {
        String id, title, price, adderId = "", adderName = "", addTime = "";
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
                    // Only the "p" amount of the nested price JSON is used here. A price string
                    // that does not parse, or that lacks "p", drops the record.
                    if (!Utils.isNullOrEmpty(price)) {
                        JSONObject priceObj = new JSONObject(price);
                        price = priceObj.getString("p");

                    }
                    obj.getString("city");
                    topflag = Utils.toIntValue(obj.getString("is_top"));
                    Utils.toIntValue(obj.getString("is_hot"));
                    // A non-array "photos" value makes the cast throw, so the record is skipped.
                    JSONArray galleryPhotos = (JSONArray) obj.get("photos");
                    String videoUrl = obj.getString("video_url").trim();

                    view = View.inflate(context, R.layout.task_item_man, null);
                    LinearLayout postBox = view.findViewById(R.id.postBox);
                    // The row box tag is the whole record, so its listener can read any field.
                    postBox.setTag(obj);
                    postBox.setOnClickListener(activityListener);

                    ImageView postPhoto = view.findViewById(R.id.postPhoto);
                    // The placeholder stays if Glide fails or has not finished loading.
                    postPhoto.setImageResource(R.drawable.img_bg_hor);
                    FrameLayout videoItemBox = view.findViewById(R.id.videoItemBox);
                    ImageView videoItem = view.findViewById(R.id.videoItem);
                    videoItem.setImageResource(R.drawable.img_bg_hor);
                    // A non-empty trimmed video_url wins over photos: the photo view is hidden and
                    // the video thumbnail is loaded instead.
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
                        // An empty photos array shows no_pic_vertical; otherwise the first photo's
                        // "url" is loaded.
                        if (galleryPhotos.length() == 0) {
                            postPhoto.setImageResource(R.drawable.no_pic_vertical);
                        } else {
                            try {
                                String photoUrl = ((JSONObject) galleryPhotos.get(0)).getString("url");
                                // Only URLs ending exactly in "gif" or "GIF" use the inherited
                                // loadImage, and all others use Glide. Errors are swallowed,
                                // leaving the placeholder.
                                if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
                                    loadImage(postPhoto, photoUrl);
                                } else {
                                    Glide.with(context).load(photoUrl).into(postPhoto);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The root view tag holds the id string that
                    // JsonProfileTaskListAdapter.delView compares against.
                    view.setTag(id);
                    TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);

                    itemTitle.setTag(obj);
                    itemTitle.setOnClickListener(activityListener);
                    TextView itemPrice = (TextView) view.findViewById(R.id.itemPrice);
                    // The price always gets the money_rmb prefix, with no unit suffix and no
                    // bargain text. For example, "p":"30" shows that currency string followed by
                    // 30.
                    itemPrice.setText(context.getResources().getString(R.string.money_rmb) + price);
                    TextView itemTag = (TextView) view.findViewById(R.id.itemTag);

                    // The topped tag appears only when is_top parses to 1.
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
                    // The poster name carries the adder id as its tag but is hidden; the option
                    // icon is always visible.
                    postName.setVisibility(View.GONE);
                    itemOpt.setVisibility(View.VISIBLE);
                    // A missing views_count throws here, after inflation, and the record is still
                    // dropped.
                    views.setText(obj.getString("views_count") + context.getString(R.string.views));
                    views.setTag(id);
                    views.setVisibility(View.VISIBLE);
                    postTime.setText(addTime);

                    // A view reaches the list only if every step for its record succeeded.
                    items.add(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }
}
