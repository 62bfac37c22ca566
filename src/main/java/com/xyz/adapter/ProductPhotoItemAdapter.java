/*
 * Turns strings holding a photo id and relative path, split by LesConst.PAIR_VALUE_SP, into
 * clickable ImageViews. Each view is loaded through the inherited loadZoomedImage at a fixed size
 * and tagged with "id url". Like the other list-item adapters, it hands back a ready-made list
 * from getViews and returns null from getView.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xyz.app.constant.LesConst;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;

public class ProductPhotoItemAdapter extends ImageLoader {

    /**
     * Used as both the width and the height for every loaded image.
     */
    private final int PHOTO_WIDTH = 200;
    private Context context;
    private String[] proPhotoArr;
    private View.OnClickListener clickListener;
    private boolean lastItemNoBorderBottom;

    public ProductPhotoItemAdapter(Context context,
            View.OnClickListener clickListener, String[] proPhotoArr,
            boolean lastItemNoBorderBottom) {
        this.context = context;
        this.clickListener = clickListener;
        this.proPhotoArr = proPhotoArr;
        this.lastItemNoBorderBottom = lastItemNoBorderBottom;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (proPhotoArr != null) {
            count = proPhotoArr.length;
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
        // Returns null rather than an empty list when there are no photos.
        if (this.proPhotoArr != null && this.proPhotoArr.length > 0) {
            ArrayList<View> vs = new ArrayList<View>();
            for (int i = 0; i < this.proPhotoArr.length; i++) {

                ImageView view = (ImageView) View.inflate(context,
                        R.layout.biz_photo_item, null);
                if (clickListener != null) {
                    view.setOnClickListener(clickListener);
                }

                // With the flag set, the last photo loses its background drawable, and with it the
                // bottom border.
                if (lastItemNoBorderBottom && i == this.proPhotoArr.length - 1) {
                    view.setBackgroundDrawable(null);
                }

                // No limit is passed to split, so trailing empty parts are dropped. Each entry
                // must still yield at least two parts.
                String[] pArr = this.proPhotoArr[i]
                        .split(LesConst.PAIR_VALUE_SP);
                String id = pArr[0];
                String pUrl = pArr[1];
                pUrl = LesConst.WEBSITE_ROOT + pUrl;
                this.loadZoomedImage(view, pUrl, PHOTO_WIDTH, PHOTO_WIDTH);
                // The tag joins the id and the full URL with one space. For example, id "7" and
                // path "a.jpg" give "7 " followed by WEBSITE_ROOT and "a.jpg".
                view.setTag(id + " " + pUrl);
                vs.add(view);
            }
            return vs;
        }
        return null;
    }

}
