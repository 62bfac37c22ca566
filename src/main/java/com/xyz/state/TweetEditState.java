package com.xyz.state;

import java.util.List;

import org.json.JSONArray;

/**
 * The community item being posted or edited.
 */
public class TweetEditState extends ItemEditState {
	public static final int MAX_PHOTO_COUNT = 9;

	public String getItemId() {
		return values.get("itemId");
	}

	public void setItemId(String itemId) {
		values.put("itemId", itemId);
	}

	public List<String> getItemPhotos() {
		return photos;
	}

	public JSONArray getItemPhotosUploaded() {
		return photosUploaded;
	}

	public void setItemPhotosUploaded(JSONArray itemPhotosUploaded) {
		this.photosUploaded = itemPhotosUploaded;
	}
}
