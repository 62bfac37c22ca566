/*
 * Keeps a growing list of ready-made row views and serves them straight to the list through
 * getView, so the count follows that list rather than the raw records. addViews with only records
 * appends views built by ProductSimpleListItemAdapter. The overload with an index inserts views
 * built by ProductGalleryListItemAdapter at that spot. delView, getViewTitle and getViewId read
 * the root view tags and titles of those stored views.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

public class ProductSimpleListAdapter extends ImageLoader {
    private Context context;
    private String[] resultArr;
    private View.OnClickListener activityListener;
    private List<View> items;

    public ProductSimpleListAdapter(Context context,
            View.OnClickListener activityListener, String[] resultArr) {
        this.context = context;
        this.activityListener = activityListener;
        this.resultArr = resultArr;
    }

    @Override
    public int getCount() {
        // The count is zero until an addViews call creates the list, even if records were passed
        // to the constructor.
        int count = 0;
        if (items != null) {
            count = items.size();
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
        // convertView is ignored, and the stored view for the position is returned every time.
        return items.get(position);
    }

    public String getViewTitle(int position) {
        String title = "";
        View view = items.get(position);
        if (view != null) {
            // The root view must be a FrameLayout that holds an itemTitle TextView, or the cast or
            // the getText call throws.
            FrameLayout cv = (FrameLayout) view;
            TextView itemTitle = (TextView) cv.findViewById(R.id.itemTitle);
            title = itemTitle.getText().toString();
        }
        return title;
    }
   
    public String getViewId(int position) {
        String id = "";
        View view = items.get(position);
        if (view != null) {
            // The root tag must be non-null. For simple-list rows it is the record id set by
            // ProductSimpleListItemAdapter.
            id = view.getTag().toString();
        }
        return id;
    }

    public void delView(String idFlag) {
        int count = items.size();
        int viewIdx = -1;

        for (int i = 0; i < count; i++) {
            // Every stored view must have a tag, or toString throws. When ids repeat, only the
            // last match is removed.
            String vid = items.get(i).getTag().toString();
            if (vid.equals(idFlag)) {
                viewIdx = i;
            }
        }

        if (viewIdx > -1) {
            items.remove(viewIdx);
        }

    }

    public void addViews() {

        if (this.resultArr != null && this.resultArr.length > 0) {
            // The records given to the constructor are used here. Calling this twice appends them
            // twice.
            this.addViews(resultArr);
        }
    }

    public void addViews(String[] addResultArr) {
        if (addResultArr != null && addResultArr.length > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }
            ProductSimpleListItemAdapter cadapter = new ProductSimpleListItemAdapter(
                    context, activityListener, addResultArr);

            // getViews returns null only for an empty array, and the length check above rules that
            // out.
            ArrayList<View> cviews = cadapter.getViews();
            items.addAll(cviews);
        }
    }

    public void addViews(String[] addResultArr, int index) {
        if (addResultArr != null && addResultArr.length > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }
            ProductGalleryListItemAdapter cadapter = new ProductGalleryListItemAdapter(
                    context, activityListener, addResultArr);

            ArrayList<View> cviews = cadapter.getViews();
            // The index must be between 0 and the current size. Otherwise addAll throws
            // IndexOutOfBoundsException.
            items.addAll(index, cviews);
        }
    }

    public List<View> getItems() {
        return items;
    }

}
