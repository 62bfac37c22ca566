/*
 * Wraps a given content view in a dialog with no title bar and a transparent background.
 */
package com.xyz.box;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 *  Dialog without a title and with a transparent background
 */
public class ReplyDialog extends Dialog {
    public ReplyDialog(Context context, View contentView) {
        super(context);
        // Requesting this feature after setContentView would throw.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(contentView);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
    }
}
