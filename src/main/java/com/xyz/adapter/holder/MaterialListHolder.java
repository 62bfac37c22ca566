package com.xyz.adapter.holder;

import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Row tag of the material list.
 */
public class MaterialListHolder {
    public LinearLayout itemView;
    /**
     * Both fields start null until the adapter sets them on the row.
     */
    public JSONObject item;
}
