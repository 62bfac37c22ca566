package com.xyz.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Bridge added to description WebViews as "imagelistener": the page's injected script calls
 * openImage(src) when an image is tapped, and the image is opened in an image viewer.
 */
public class JavascriptInterface {
    private Context context;

    /**
     * itemId and html identify the page the WebView shows; opening an image needs only its src.
     */
    public JavascriptInterface(Context context, String itemId, String html) {
        this.context = context;
    }

    @android.webkit.JavascriptInterface
    public void openImage(String img) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(img), "image/*");
        context.startActivity(intent);
    }
}
