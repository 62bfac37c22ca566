package com.xyz.adapter.holder;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Row tag of the product list adapters.
 */
public class ProductItemListHolder {
    public ViewGroup itemBoxView;
    public LinearLayout favsBoxView;
    /**
     * pos starts at 0 until set, since int fields default to zero.
     */
    public int pos;
    public JSONObject item;
}
