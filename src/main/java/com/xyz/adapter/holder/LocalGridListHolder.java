package com.xyz.adapter.holder;

import android.widget.ImageView;

/**
 * Cell tag of the local photo grid: the image and the cell's position as text.
 */
public class LocalGridListHolder {
    public ImageView itemView;
    /**
     * The position is kept as text and must be parsed before use as an index.
     */
    public String itemObj;
}
