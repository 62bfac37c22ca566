package com.xyz.resourcehunter.shop;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class ShopAccountActivity extends PlainActivity {
}
