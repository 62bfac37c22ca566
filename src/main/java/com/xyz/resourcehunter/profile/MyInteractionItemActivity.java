package com.xyz.resourcehunter.profile;

import com.xyz.resourcehunter.base.PlainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opened by the screens that name it; shows its title. The photo picker puts the picked paths in userPhotos.
 */
public class MyInteractionItemActivity extends PlainActivity {
	/**
	 * Static and in pick order: the paths outlive this screen.
	 */
	public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();
}
