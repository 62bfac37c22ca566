package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * Row tag of the two-column product list: the left and right cells.
 */
public class ColsProductItemListHolder {
    public LinearLayout colItem0View;
    /**
     * Both cells start null until the adapter that tags the row sets them.
     */
    public LinearLayout colItem1View;
}
