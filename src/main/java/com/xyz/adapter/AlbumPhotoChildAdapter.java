/*
 * Binds a list of image paths to a grid of photo cells, reusing each recycled cell through a
 * ViewHolder stored as its tag. Every cell gets the same click listener from the constructor, and
 * its image view is tagged with the cell's path. The size reported by each cell image's measure
 * callback is stored in mPoint. Both the image and the path are set again on every bind, whether
 * or not the cell is new.
 */
package com.xyz.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;
import com.xyz.utils.MyImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class AlbumPhotoChildAdapter extends ImageLoader {
    private Context context = null;
    private View.OnClickListener onClickListener = null;

    /**
     * One object is shared by all cells and overwritten by every measure callback, so it holds the
     * size of whichever cell was measured last.
     */
    private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象
    protected LayoutInflater mInflater;
    private GridView mGridView;
    private List<String> list;                   // 图片路径

    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

    public AlbumPhotoChildAdapter(Context context, List<String> list, GridView mGridView,
                                  View.OnClickListener listener) {
        this.context = context;
        this.list = list;
        this.mGridView = mGridView;
        this.onClickListener = listener;
        mInflater = LayoutInflater.from(context);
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
    public View getView(int position, View convertView, ViewGroup parent) {

        // getCount reports zero for a null list, so the grid does not call this when there are no
        // paths.
        String uri = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_photo_item, null);
            holder = new ViewHolder();
            // pos is set only when the cell is first inflated and keeps that position when the
            // cell is later recycled, while the image tag below always carries the current path.
            holder.pos = position;
            holder.mImageView = (MyImageView) convertView.findViewById(R.id.child_image);
            holder.mActBox = (ImageView) convertView.findViewById(R.id.child_actBox);
            holder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {

                @Override
                public void onMeasureSize(int width, int height) {

                    mPoint.set(width, height);
                }
            });
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset on every bind, so a cell recycled from position 0 to position 12 now carries
        // list.get(12).
        holder.mImageView.setTag(uri);
        convertView.setOnClickListener(onClickListener);
        loadImage(holder.mImageView, uri);
        return convertView;
    }


    public static class ViewHolder {
        public MyImageView mImageView;
        public ImageView mActBox;
        private int pos;
        public int getPos() {
            return pos;
        }
    }

    /**
     * Scales the view on both axes from half size up to 1.3 times and back down to normal size
     * within 150 ms, giving a short bounce.
     */
    private void addAnimation(View view) {
        float[] values = new float[] { 0.5F, 0.6F, 0.7F, 0.8F, 0.9F, 1.0F, 1.1F, 1.2F, 1.3F, 1.25F, 1.2F, 1.15F, 1.1F, 1F };
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", values), ObjectAnimator.ofFloat(view, "scaleY", values));
        set.setDuration(150);
        set.start();
    }

}
