package com.xyz.resourcehunter.product;

import android.content.Intent;

import com.xyz.app.constant.AppConst;

/**
 * Lists the folders of the device's videos; the video picked in one becomes the product's video
 * and its form is opened again.
 */
public class VideoUploadDirsActivity extends com.xyz.resourcehunter.tweet.VideoUploadDirsActivity {
    @Override
    protected Intent itemsPage() {
        // Keeps the parent's page and adds only the target AppConst.PRODUCT.
        return super.itemsPage().putExtra("target", AppConst.PRODUCT);
    }
}
