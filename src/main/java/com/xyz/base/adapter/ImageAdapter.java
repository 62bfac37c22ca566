/*
 * Feeds a Gallery with 120-pixel square thumbnails built from photo entries, each an id and a path
 * joined by LesConst.PAIR_VALUE_SP. Images load through the inherited ImageLoader.loadImage. When
 * getView reaches the entry whose id matches photoId, it marks that view selected and records the
 * id and full URL in the caller's photoPicked list.
 */
package com.xyz.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.xyz.app.constant.LesConst;

import java.util.List;

/**
 * A simple adapter for loading product photo images
 */
public class ImageAdapter extends ImageLoader {
    private Context context;
    private String[] photoInfoArr = null;
    private String[] photoInfo = null;
    private long photoId;
    private List<String> photoPicked = null;

    public ImageAdapter(){}

    public ImageAdapter(Context context, String[] photoInfoArr, long photoId, List<String> photoPicked){
        this.context = context;
        this.photoInfoArr = photoInfoArr;
        this.photoId = photoId;
        this.photoPicked = photoPicked;
    }

    @Override
    public int getCount() {
        return photoInfoArr == null ? 0 : photoInfoArr.length;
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
        ImageView imageView = new ImageView(context);

        // Index 0 of the split entry is the id, and index 1 is the path appended to the photo base
        // URL; the pieces are kept in a field that each call overwrites.
        photoInfo = photoInfoArr[position].split(LesConst.PAIR_VALUE_SP);
        try {
            loadImage(imageView, LesConst.WEBSITE_ROOT + LesConst.BIZ_PHOTO_NORMAL_BASE + photoInfo[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageView.setTag(photoInfoArr[position]);
        imageView.setLayoutParams(new Gallery.LayoutParams(120, 120));
        imageView.setPadding(15, 15, 15, 15);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With photoId 0 only the first thumbnail is selected. Otherwise an entry is selected when
        // its id text equals photoId, so photoId 42 matches "42" and appends "42" and then its
        // URL.
        if (position == 0 && photoId == 0){
            imageView.setSelected(true);
        } else {
            if (photoInfo[0].equals("" + photoId)){
                imageView.setSelected(true);
                photoPicked.add("" + photoId);
                photoPicked.add(LesConst.WEBSITE_ROOT + LesConst.BIZ_PHOTO_NORMAL_BASE + photoInfo[1]);
            }
        }
        return imageView;
    }
}
