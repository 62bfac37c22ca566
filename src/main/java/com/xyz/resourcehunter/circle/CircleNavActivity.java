package com.xyz.resourcehunter.circle;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class CircleNavActivity extends PlainActivity {
}
