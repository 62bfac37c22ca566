package com.xyz.resourcehunter.user;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class UserHomeActivity extends PlainActivity {
}
