package com.xyz.resourcehunter;

import android.os.Bundle;
import android.widget.ImageView;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Shows the picture at the "path" extra: a file on the phone or a link.
 */
public class PhotoActivity extends PlainActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView photoView = (ImageView) findViewById(R.id.photo);
		String path = getIntent().getStringExtra("path");
		// Paths starting with "http" load as links and any other path as a file; with no path the
		// view stays empty.
		if (path != null && path.startsWith("http")) {
			loadImage(photoView, path);
		} else if (path != null) {
			photoView.setImageURI(android.net.Uri.fromFile(new java.io.File(path)));
		}
	}

	@Override
	protected int layout() {
		return R.layout.activity_photo;
	}
}
