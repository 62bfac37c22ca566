package com.xyz.resourcehunter.tweet;

import com.xyz.resourcehunter.product.ProductPhotoGalleryActivity;

import java.util.List;

/**
 * Shows a community item's photos ("item_id") one at a time from "start", as the product's are shown.
 */
public class ItemPhotoGalleryActivity extends ProductPhotoGalleryActivity {
	@Override
	protected List<String> photos() throws Exception {
		// The item comes from /tweets/item by its "item_id" extra. Each photo gives its
		// "url_normal" link.
		return links(item("/tweets/item", "item_id").getString("photos"), "url_normal");
	}
}
