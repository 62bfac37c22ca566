package com.xyz.resourcehunter.profile;

import android.content.Intent;
import android.os.Bundle;

import com.xyz.resourcehunter.profile.contract.ContractPhotoUploadDirsActivity;

/**
 * Lists the device's image folders; a folder opens its photos for the user's pages, with the
 * extras this screen was given (profile, certification, pay_account, interaction_id, ...).
 */
public class UserPhotoUploadDirsActivity extends ContractPhotoUploadDirsActivity {
    @Override
    protected Intent photosPage(Bundle bundle) {
        // Every extra this screen got is passed on, so the photos page knows which user page it
        // picks for.
        return new Intent(this, UserPhotoUploadDirPhotosActivity.class).putExtras(getIntent());
    }
}
