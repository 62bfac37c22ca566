package com.xyz.resourcehunter.product;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class TaskPhotoUploadDirsActivity extends PlainActivity {
}
