package com.xyz.resourcehunter.tweet;

/**
 * Plays the community item's video at the "video_url" extra, as the product's is played.
 */
public class ItemVideoGalleryActivity extends com.xyz.resourcehunter.product.ItemVideoGalleryActivity {
}
