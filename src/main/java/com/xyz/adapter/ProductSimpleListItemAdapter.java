/*
 * Builds compact row views from the same kind of delimited records as the full product list. Each
 * row shows the poster name, post time, the tag text from field 8, a picture or a grey logo
 * placeholder, and a combined title line. getViews returns them as a list, and getView returns
 * null. Every row shares one click listener and is tagged with the record id.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;

public class ProductSimpleListItemAdapter extends ImageLoader {
    private Context context;
    private String[] resultArr;
    private View.OnClickListener activityListener;

    public ProductSimpleListItemAdapter(Context context,
            View.OnClickListener activityListener, String[] resultArr) {
        this.context = context;
        this.activityListener = activityListener;
        this.resultArr = resultArr;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (resultArr != null) {
            count = this.resultArr.length;
        }
        return count;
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

    public ArrayList<View> getViews() {

        // Returns null rather than an empty list when there are no records.
        if (this.resultArr != null && this.resultArr.length > 0) {
            ArrayList<View> vs = new ArrayList<View>();
            View view;
            for (int i = 0; i < this.resultArr.length; i++) {
                // The view is inflated fresh for each record, with no parent and no recycling.
                view = View.inflate(context, R.layout.simple_list_item, null);
                view.setOnClickListener(activityListener);
                TextView posterName = (TextView) view
                        .findViewById(R.id.posterName);
                TextView postTime = (TextView) view.findViewById(R.id.postTime);
                TextView postTag = (TextView) view.findViewById(R.id.postTag);
                ImageView photoView = (ImageView) view
                        .findViewById(R.id.postPhoto);
                TextView itemTitle = (TextView) view
                        .findViewById(R.id.itemTitle);
                // A limit of -1 keeps trailing empty fields, so positions up to 12 stay readable.
                // Each record must split into at least 13 fields.
                String[] pArr = this.resultArr[i].split(LesConst.VALUE_SP, -1);
                view.setTag(pArr[0]);
                posterName.setText(Utils.decodeUTF8(pArr[12]));
                postTime.setText(pArr[4]);
                postTag.setText(Utils.decodeUTF8(pArr[8]));
                String photoPath = pArr[3];
                photoPath = photoPath.trim();
                // A path that is blank after trimming shows the bundled logo_grey image instead of
                // loading a URL.
                if (Utils.isNullOrEmpty(photoPath)) {
                    photoView.setImageResource(R.drawable.logo_grey);
                } else {
                    // The field is trimmed again here, so surrounding spaces never reach the URL.
                    this.loadImage(photoView, LesConst.WEBSITE_ROOT
                            + pArr[3].trim());
                }

                String proTitle = Utils.decodeUTF8(pArr[1]).trim();
                String price = Utils.decodeUTF8(pArr[10]).trim();
                String bindTag = Utils.decodeUTF8(pArr[9]).trim();

                // The parts are joined with bullets, and empty parts are skipped. For example,
                // title "Desk" with an empty price and an empty bound tag shows just "Desk".
                StringBuffer tagSb = new StringBuffer(proTitle);
                if (!Utils.isNullOrEmpty(price)) {
                    String priceInfo = Utils.parsePrices(price);
                    tagSb.append(" \u2022 ").append(priceInfo);
                }
                if (!Utils.isNullOrEmpty(bindTag)) {
                    tagSb.append(" \u2022 ").append(bindTag);
                }
                itemTitle.setText(tagSb);
                vs.add(view);

            }
            return vs;
        }
        return null;
    }

}
