package com.xyz.resourcehunter.profile;

import com.xyz.resourcehunter.base.PlainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opened with "add_photo" by the photo picker; holds the picked photos' paths until they are uploaded.
 */
public class CertificationPhotoActivity extends PlainActivity {
	/**
	 * Static and in pick order: the paths outlive this screen.
	 */
	public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();
}
