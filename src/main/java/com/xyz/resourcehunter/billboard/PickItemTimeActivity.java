package com.xyz.resourcehunter.billboard;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the shop picker with item_id, item_type and item_title; shows its title.
 */
public class PickItemTimeActivity extends PlainActivity {
}
