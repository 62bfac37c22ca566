package com.xyz.adapter.holder;

import android.view.View;

import org.json.JSONObject;

/**
 * Row tag of the JSON list adapters: the row's container view and the row's item.
 */
public class ObjectHolder {
    public View itemView;
    /**
     * Both fields start null until the adapter sets them on the row.
     */
    public JSONObject itemObj;
}
