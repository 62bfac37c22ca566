package com.xyz.resourcehunter.profile.skills;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class SkillSettingsActivity extends PlainActivity {
}
