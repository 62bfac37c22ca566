package com.xyz.adapter.holder;

import org.json.JSONObject;

/**
 * Row tag of the shop picker list.
 */
public class PickItemListHolder {
    /**
     * This is set on every getView, and is null when the position holds no JSON object.
     */
    public JSONObject itemObj;
}
