package com.xyz.state;

import java.util.ArrayList;
import java.util.List;

/**
 * The value-stuff item or proof being edited.
 */
public class TagEditState {
	private List<String> itemPhotos = new ArrayList<String>();

	public List<String> getItemPhotos() {
		return itemPhotos;
	}
}
