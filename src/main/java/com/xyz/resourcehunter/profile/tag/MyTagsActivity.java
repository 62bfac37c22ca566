package com.xyz.resourcehunter.profile.tag;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class MyTagsActivity extends PlainActivity {
}
