package com.xyz.resourcehunter.profile;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class MyBalanceActivity extends PlainActivity {
}
