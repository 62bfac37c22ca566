package com.xyz.adapter.holder;

import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * Row tag of the offer list.
 */
public class RowOfferListHolder {
    public RelativeLayout rowOfferView;
    /**
     * Both fields start null until the adapter sets them on the row.
     */
    public JSONObject item;
}
