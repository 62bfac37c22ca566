package com.xyz.resourcehunter.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xyz.resourcehunter.R;

/**
 * A screen that the app opens and that shows no more than its title (the app's name: no activity has a label of
 * its own), with a way back.
 */
public class PlainActivity extends ActivityBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// layout() runs inside onCreate, so an override cannot rely on fields a subclass sets
		// later; its layout must hold pageTitle and backBtn.
		setContentView(layout());
		((TextView) findViewById(R.id.pageTitle)).setText(getTitle());
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	/** The screen's layout; it has a pageTitle and a backBtn. */
	protected int layout() {
		return R.layout.activity_blank;
	}
}
