/*
 * Sets the title when one is given and loads the URL in a WebView with JavaScript turned on.
 */
package com.xyz.resourcehunter;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.xyz.resourcehunter.base.PlainActivity;

/**
 * Shows the web page at the "url" extra, under the "title" extra.
 */
public class WebPageActivity extends PlainActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			((TextView) findViewById(R.id.pageTitle)).setText(title);
		}
		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected int layout() {
		return R.layout.activity_web_page;
	}
}
