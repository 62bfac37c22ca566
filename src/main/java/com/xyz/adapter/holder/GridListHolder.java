package com.xyz.adapter.holder;

import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Cell tag of the uploaded photo grid.
 */
public class GridListHolder {
    public ImageView itemView;
    /**
     * itemObj starts null, so readers of the tag should allow for that.
     */
    public JSONObject itemObj;
}
