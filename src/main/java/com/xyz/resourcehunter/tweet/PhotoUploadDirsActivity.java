package com.xyz.resourcehunter.tweet;

import android.content.Intent;
import android.os.Bundle;

import com.xyz.app.constant.AppConst;

/**
 * Lists the device's image folders; a folder opens its photos, and the picked ones join the
 * community item's photos and its form is opened again.
 */
public class PhotoUploadDirsActivity extends com.xyz.resourcehunter.product.PhotoUploadDirsActivity {
    @Override
    protected Intent photosPage(Bundle bundle) {
        // The product's photos page, marked with "target" ITEM, so the picks join the community
        // item.
        return super.photosPage(bundle).putExtra("target", AppConst.ITEM);
    }
}
