package com.xyz.resourcehunter.tag;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class TagListActivity extends PlainActivity {
}
