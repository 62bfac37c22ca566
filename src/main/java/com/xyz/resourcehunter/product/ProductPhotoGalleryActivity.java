/*
 * A background thread fetches the item from the web service and parses its JSON array of photo
 * objects into links. The UI thread then adds the links and shows the photo at pos. A tap advances
 * pos and wraps from the last photo to the first, and the title shows the position as "n / total".
 * Subclasses can override photos() and reuse item() and links().
 */
package com.xyz.resourcehunter.product;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.PhotoActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a product's cover or detail photos ("pro_id", "entry_type" = AppConst.COVER or DETAILS)
 * one at a time from "start"; a tap on the photo shows the next one.
 */
public class ProductPhotoGalleryActivity extends PhotoActivity {
	/**
	 * Filled only on the UI thread, where the tap handler and show() also read it.
	 */
	private final List<String> urls = new ArrayList<String>();
	private int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An unparsable start becomes 0. An out-of-range start shows nothing at first; for
		// example, start 7 with 3 photos stays blank until a tap moves pos to (7 + 1) % 3 = 2.
		pos = Utils.toIntValue(getIntent().getStringExtra("start"), 0);
		findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!urls.isEmpty()) {
					// With 3 photos and pos 2, the next tap gives 0.
					pos = (pos + 1) % urls.size();
					show();
				}
			}
		});
		new Thread() {
			public void run() {
				try {
					// Any failure in the request or parsing is swallowed, so the list stays empty
					// and taps do nothing.
					final List<String> photos = photos();
					runOnUiThread(new Runnable() {
						public void run() {
							urls.addAll(photos);
							show();
						}
					});
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/** The photos' links, in order: the product's cover or detail photos. */
	protected List<String> photos() throws Exception {
		// COVER picks "cover_photos"; any other entry_type picks "photos".
		String field = AppConst.COVER.equals(getIntent().getStringExtra("entry_type")) ? "cover_photos" : "photos";
		return links(item("/app/item", "pro_id").getString(field), "url");
	}

	/** The "item_info" that path gives for the item the extra names. */
	protected JSONObject item(String path, String idExtra) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("item_id", getIntent().getStringExtra(idExtra));
		Message msg = new Message();
		MsgWrapper.wrap(new RequestWS().request(this, params, LesConst.WEB_SERVICE_ROOT + path), msg);
		return new JSONObject(msg.getData().getString("item_info"));
	}

	protected static List<String> links(String photos, String field) throws Exception {
		List<String> links = new ArrayList<String>();
		JSONArray arr = new JSONArray(photos);
		for (int i = 0; i < arr.length(); i++) {
			// Each element must be an object with the field; otherwise the whole fetch fails.
			links.add(arr.getJSONObject(i).getString(field));
		}
		return links;
	}

	private void show() {
		// Guards against an empty list and an out-of-range start.
		if (pos < 0 || pos >= urls.size()) {
			return;
		}
		((TextView) findViewById(R.id.pageTitle)).setText((pos + 1) + " / " + urls.size());
		loadImage((ImageView) findViewById(R.id.photo), urls.get(pos));
	}
}
