package com.xyz.adapter.holder;

import android.widget.LinearLayout;

/**
 * Row tag of the system message list.
 */
public class SysMsgListHolder {
    /**
     * Only the row view is kept; this holder has no field for the item.
     */
    public LinearLayout itemView;
}
