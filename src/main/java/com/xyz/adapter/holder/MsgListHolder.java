package com.xyz.adapter.holder;

import android.widget.TextView;

/**
 * Row tag of the notice list: the skip button and the message id.
 */
public class MsgListHolder {
    public TextView skipMsgBtn;
    /**
     * The message id is kept as text. It is null until the adapter sets it.
     */
    public String itemId;
}
