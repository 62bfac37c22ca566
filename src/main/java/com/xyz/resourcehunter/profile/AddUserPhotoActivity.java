package com.xyz.resourcehunter.profile;

import com.xyz.resourcehunter.base.PlainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the photos picked for the profile until they are uploaded: their paths, and the ids the
 * server gave them.
 */
public class AddUserPhotoActivity extends PlainActivity {
	public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();
	public static String userPhotoIds;
}
