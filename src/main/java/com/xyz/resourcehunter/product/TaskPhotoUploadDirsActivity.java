package com.xyz.resourcehunter.product;

import android.content.Intent;
import android.os.Bundle;

import com.xyz.resourcehunter.profile.contract.ContractPhotoUploadDirsActivity;

/**
 * Lists the device's image folders for a task step's photo (TaskOldActivity: "order_id", "pro_id",
 * "pos", "target" = AppConst.TASK); the photo picked is uploaded as the order's "step<pos>_image"
 * and the task is opened again.
 */
public class TaskPhotoUploadDirsActivity extends ContractPhotoUploadDirsActivity {
    @Override
    protected Intent photosPage(Bundle bundle) {
        // itype goes into the bundle before the parent builds the page; the order and product ids
        // are copied from this screen's intent.
        bundle.putString("itype", "image");
        return super.photosPage(bundle).putExtra("order_id", getIntent().getStringExtra("order_id"))
                .putExtra("pro_id", getIntent().getStringExtra("pro_id"));
    }
}
