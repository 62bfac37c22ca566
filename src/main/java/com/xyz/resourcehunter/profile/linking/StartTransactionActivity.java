package com.xyz.resourcehunter.profile.linking;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class StartTransactionActivity extends PlainActivity {
}
