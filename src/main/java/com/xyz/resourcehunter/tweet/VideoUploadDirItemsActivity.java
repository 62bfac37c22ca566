package com.xyz.resourcehunter.tweet;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class VideoUploadDirItemsActivity extends PlainActivity {
}
