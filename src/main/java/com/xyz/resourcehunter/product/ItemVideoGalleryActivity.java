/*
 * Builds on the title-and-back screen with a video layout, then plays the URL from the intent at
 * once, with the standard media controls attached.
 */
package com.xyz.resourcehunter.product;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Plays the video at the "video_url" extra, with the player's controls.
 */
public class ItemVideoGalleryActivity extends PlainActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate sets the content to layout(), so videoView already exists here.
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
		videoView.start();
	}

	@Override
	protected int layout() {
		return R.layout.activity_video_gallery;
	}
}
