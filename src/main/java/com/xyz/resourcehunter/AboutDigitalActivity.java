package com.xyz.resourcehunter;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Opened by the screens that name it; shows its title.
 */
public class AboutDigitalActivity extends PlainActivity {
}
