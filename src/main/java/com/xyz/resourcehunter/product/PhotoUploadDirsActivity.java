package com.xyz.resourcehunter.product;

import android.content.Intent;
import android.os.Bundle;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.profile.contract.ContractPhotoUploadDirsActivity;
import com.xyz.resourcehunter.tag.PhotoUploadDirPhotosActivity;

/**
 * Lists the device's image folders; a folder opens its photos, and the picked ones join the
 * product's photos and its form is opened again.
 */
public class PhotoUploadDirsActivity extends ContractPhotoUploadDirsActivity {
    @Override
    protected Intent photosPage(Bundle bundle) {
        // The bundle goes unused and the parent's page is not called; only the target
        // AppConst.PRODUCT is set.
        return new Intent(this, PhotoUploadDirPhotosActivity.class).putExtra("target", AppConst.PRODUCT);
    }
}
