package com.xyz.adapter.holder;

import org.json.JSONObject;

/**
 * Row tag of the recommendation interaction list.
 */
public class InteractionListHolder {
    /**
     * This is rewritten on every getView, and is null when the position holds no JSON object.
     */
    public JSONObject item;
}
