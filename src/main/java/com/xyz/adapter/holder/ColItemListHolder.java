package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * Row tag of the two-column tag list: the left and right cells.
 */
public class ColItemListHolder {
    public LinearLayout colItem0View;
    /**
     * Both cells start null until the adapter that tags the row sets them.
     */
    public LinearLayout colItem1View;
}
