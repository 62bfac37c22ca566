package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Row tag of the circle and value-stuff adapters.
 */
public class ItemHolder {
    public LinearLayout itemView;
    /**
     * Both fields start null until the adapter sets them on the row.
     */
    public JSONObject itemObj;
}
