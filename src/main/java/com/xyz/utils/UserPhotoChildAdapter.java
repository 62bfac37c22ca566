/*
 * Backs a photo-picking grid in which each cell shows a local image by path and a pick/unpick
 * toggle. Pictures are decoded through NativeImageLoader at the size the cells measure to. The
 * loader's main-thread callback finds its cell again by the path set as the image view's tag.
 * Picks are kept in a shared insertion-ordered map keyed by grid position, which getSelectItems
 * turns into a list, and the toggle refuses new picks once maxCount is reached.
 */
package com.xyz.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Photo picker grid for the user's own photos (album, certification, pay account and the
 * interaction pages). Selection is kept by grid position. A pay account takes a single photo;
 * the other targets take up to MAX_PHOTO_COUNT.
 */
public class UserPhotoChildAdapter extends BaseAdapter {
    private static final int MAX_PHOTO_COUNT = 9;

    private Context context;
    private List<String> list;
    private GridView mGridView;
    protected LayoutInflater mInflater;
    /**
     * One point shared by every cell: each cell's measure overwrites it, and the loader copies its
     * x and y at the moment of each load request. Before any cell is measured it is 0,0, which the
     * loader decodes at full size.
     */
    private Point mPoint = new Point(0, 0);
    /**
     * Insertion order is what lets getSelectItems report picks in the order they were made;
     * unpicking removes the key, so a re-pick goes to the end.
     */
    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();
    private int maxCount;

    public UserPhotoChildAdapter(Context context, List<String> list, GridView mGridView, int profile,
                                 int certification, int payAccount) {
        this.context = context;
        this.list = list;
        this.mGridView = mGridView;
        this.mInflater = LayoutInflater.from(context);
        // A payAccount of 1 allows one pick; any other value allows MAX_PHOTO_COUNT, so 0 gives 9.
        this.maxCount = (payAccount == 1) ? 1 : MAX_PHOTO_COUNT;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String path = list.get(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_child_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_image);
            viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
            viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
            viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // A recycled cell still shows the previous path's picture; the placeholder covers it
            // until the new one loads.
            viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
        }
        // The loader callback looks the cell up by this tag; once the cell is reused for another
        // path the old lookup misses and a late bitmap is dropped.
        viewHolder.mImageView.setTag(path);

        // A recycled cell shows the pick state of its new position.
        boolean picked = mSelectMap.containsKey(position);
        viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
        viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
        viewHolder.pickedBtnView.setText(picked ? "✓" : "");

        // Listeners are rebound on every call because a recycled cell must act on its new position
        // and holder.
        viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the put, so with maxCount 9 the ninth pick is accepted and the
                // tenth shows the toast.
                if (getSelectItems().size() >= maxCount) {
                    Toast.makeText(context, context.getString(R.string.photo_n_max).replace("n", "" + maxCount), Toast.LENGTH_SHORT).show();
                    return;
                }
                mSelectMap.put(position, true);
                viewHolder.unpickedBtnView.setVisibility(View.GONE);
                viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
                viewHolder.pickedBtnView.setText("✓");
            }
        });
        viewHolder.pickedBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectMap.remove(position);
                viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
                viewHolder.pickedBtnView.setText("");
                viewHolder.pickedBtnView.setVisibility(View.GONE);
            }
        });

        // Returns a cached bitmap at once; on a miss it returns null and the decoded bitmap
        // arrives later through the callback on the main thread.
        Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, mPoint, new NativeImageLoader.NativeImageCallBack() {
            @Override
            public void onImageLoader(Bitmap bitmap, String path) {
                ImageView mImageView = (ImageView) mGridView.findViewWithTag(path);
                if (bitmap != null && mImageView != null) {
                    mImageView.setImageBitmap(bitmap);
                }
            }
        });
        if (bitmap != null) {
            viewHolder.mImageView.setImageBitmap(bitmap);
        } else {
            viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
        }
        return convertView;
    }

    /**
     * Positions of the picked photos, in the order they were picked.
     */
    public List<Integer> getSelectItems() {
        List<Integer> selected = new ArrayList<Integer>();
        for (Map.Entry<Integer, Boolean> entry : mSelectMap.entrySet()) {
            // Every value put into the map is true, so each entry is kept.
            if (entry.getValue()) {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }

    public static class ViewHolder {
        public MyImageView mImageView;
        public TextView unpickedBtnView, pickedBtnView;
    }
}
