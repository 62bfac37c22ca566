package com.xyz.resourcehunter.profile.group;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class GroupSettingsActivity extends PlainActivity {
}
