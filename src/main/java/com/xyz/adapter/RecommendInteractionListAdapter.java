package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.adapter.holder.InteractionListHolder;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of a recommendation's interactions, newest first: index 0 of the item array is always the
 * newest item, because the screen polls with its id. Older pages are appended, new items
 * prepended. Each row (recommend_interaction_list_item) shows the sender's avatar and name, the
 * text, the time and the photos of the interaction.
 */
public class RecommendInteractionListAdapter extends ImageLoader {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * prependViews replaces this array. A reference taken earlier from getItemArr does not see
	 * later prepends.
	 */
	private JSONArray itemArr;
	/**
	 * Photos of all loaded interactions. The screen keeps putting new photos into this same
	 * array, so rows built later see them.
	 */
	private JSONArray photosSet;
	private View.OnClickListener activityListener;
	/** The kind of source the interactions belong to, such as AppConst.ITEM. */
	private String type;

	public RecommendInteractionListAdapter(Context context,
			JSONArray itemArr,
			JSONArray photosSet,
			View.OnClickListener activityListener,
			String type) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// A null array becomes empty so getCount, getItemArr and the appends always have one.
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
		// This may be null. Then rows show only the photos an item carries itself.
		this.photosSet = photosSet;
		this.activityListener = activityListener;
		this.type = type;
	}

	public JSONArray getItemArr() {
		return itemArr;
	}

	@Override
	public int getCount() {
		return itemArr.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			// Returns null for a position outside the array or one that holds no JSON object.
			return itemArr.getJSONObject(position);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Adds an older page after the existing items. The caller then calls notifyDataSetChanged.
	 */
	public void appendViews(JSONArray newArr) {
		if (newArr == null) {
			return;
		}
		for (int i = 0; i < newArr.length(); i++) {
			try {
				// The page is appended without sorting or removing duplicates. It must really be
				// older than what is shown.
				itemArr.put(newArr.get(i));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Puts newer items on top. The new items are ordered newest first by their numeric id (items
	 * without one go after them, in the order they came), so index 0 stays the newest item.
	 */
	public void prependViews(JSONArray newArr) {
		if (newArr == null || newArr.length() == 0) {
			return;
		}
		List<JSONObject> newItems = new ArrayList<JSONObject>();
		for (int i = 0; i < newArr.length(); i++) {
			try {
				// Entries that are not JSON objects are dropped.
				newItems.add(newArr.getJSONObject(i));
			} catch (Exception e) {
			}
		}
		// A stable sort, so equal ids keep the order they came in.
		Collections.sort(newItems, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				long idA = idOf(a);
				long idB = idOf(b);
				// The ids are compared rather than subtracted, since idA - idB can overflow a
				// long. Ids 12, 15 and none sort as 15, 12, none, because a missing id counts as
				// -1.
				return idA == idB ? 0 : (idA > idB ? -1 : 1);
			}
		});

		JSONArray merged = new JSONArray();
		for (JSONObject item : newItems) {
			merged.put(item);
		}
		// Existing items are not checked against the new ones. An item in both shows twice.
		for (int i = 0; i < itemArr.length(); i++) {
			try {
				merged.put(itemArr.get(i));
			} catch (Exception e) {
			}
		}
		// This is a new array, so getItemArr must be called again after a prepend.
		itemArr = merged;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		InteractionListHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recommend_interaction_list_item, null);
			holder = new InteractionListHolder();
			// The row root is interactionItem; the screen reads the item from this holder.
			convertView.setTag(holder);
			// The whole row is clickable. The listener reads the item from the holder tag.
			convertView.setOnClickListener(activityListener);
		} else {
			holder = (InteractionListHolder) convertView.getTag();
		}

		JSONObject item = null;
		try {
			item = itemArr.getJSONObject(position);
		} catch (Exception e) {
		}
		// This is set before the null check, so a recycled row never keeps the previous item.
		holder.item = item;
		if (item == null) {
			return convertView;
		}

		ImageView posterPhoto = (ImageView) convertView.findViewById(R.id.posterPhoto);
		TextView posterName = (TextView) convertView.findViewById(R.id.posterName);
		TextView postTime = (TextView) convertView.findViewById(R.id.postTime);
		TextView commentText = (TextView) convertView.findViewById(R.id.commentText);
		LinearLayout itemPhotosBox = (LinearLayout) convertView.findViewById(R.id.itemPhotosBox);

		// Every field is reset, since a recycled row still shows the values of its last item.
		String avatar = firstString(item, "adder_avatar", "adder_photo");
		// The default icon goes in first, so a recycled row doesn't show the last avatar while the
		// new one loads.
		posterPhoto.setImageResource(R.drawable.default_user_icon);
		if (!Utils.isNullOrEmpty(avatar)) {
			loadImage(posterPhoto, avatar);
		}
		posterName.setText(firstString(item, "adder_name"));
		postTime.setText(firstString(item, "add_time"));

		String detail = firstString(item, "detail");
		commentText.setText(detail);
		// The text is hidden when empty, so a row without text takes no space for it.
		commentText.setVisibility(Utils.isNullOrEmpty(detail) ? View.GONE : View.VISIBLE);

		fillPhotos(item, itemPhotosBox);

		return convertView;
	}

	/**
	 * One thumbnail per photo of the item, three to a line, each an itemPhoto tagged with the photo URL, which the
	 * screen opens full screen. The photos are the item's own "photos" array when it has one (a
	 * just-posted item does), otherwise the entries of photosSet whose "interaction_id" is the
	 * item id.
	 */
	private void fillPhotos(JSONObject item, LinearLayout itemPhotosBox) {
		// Thumbnails from the row's previous item are removed first.
		itemPhotosBox.removeAllViews();

		List<JSONObject> photos = new ArrayList<JSONObject>();
		JSONArray ownPhotos = item.optJSONArray("photos");
		// An empty own "photos" array counts as none and falls back to photosSet.
		if (ownPhotos != null && ownPhotos.length() > 0) {
			for (int i = 0; i < ownPhotos.length(); i++) {
				JSONObject photo = ownPhotos.optJSONObject(i);
				if (photo != null) {
					photos.add(photo);
				}
			}
		} else if (photosSet != null) {
			String itemId = firstString(item, "id");
			for (int i = 0; i < photosSet.length(); i++) {
				JSONObject photo = photosSet.optJSONObject(i);
				// An item without an id matches no photo.
				if (photo != null && !Utils.isNullOrEmpty(itemId)
						&& itemId.equals(firstString(photo, "interaction_id"))) {
					photos.add(photo);
				}
			}
		}

		// Thumbnails are 80dp with 5dp gaps. At density 3.0 that is 240 px and 15 px.
		int size = (int) (80 * context.getResources().getDisplayMetrics().density);
		int gap = (int) (5 * context.getResources().getDisplayMetrics().density);
		// Three thumbnails per line.
		LinearLayout line = null;
		// Counts only photos with a URL, so skipped ones leave no hole in a line.
		int shown = 0;
		for (JSONObject photo : photos) {
			String url = firstString(photo, "url");
			if (Utils.isNullOrEmpty(url)) {
				continue;
			}
			// The full-screen view gets the original when there is one.
			String bigUrl = firstString(photo, "url_original");
			if (Utils.isNullOrEmpty(bigUrl)) {
				bigUrl = url;
			}
			ImageView photoView = new ImageView(context);
			photoView.setId(R.id.itemPhoto);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.rightMargin = gap;
			params.bottomMargin = gap;
			photoView.setLayoutParams(params);
			photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photoView.setImageResource(R.drawable.def_pic);
			loadImage(photoView, url);
			photoView.setTag(bigUrl);
			photoView.setOnClickListener(activityListener);
			// A new line starts at 0, 3, 6 and so on. Seven photos give lines of 3, 3 and 1.
			if (shown % 3 == 0) {
				line = new LinearLayout(context);
				line.setOrientation(LinearLayout.HORIZONTAL);
				itemPhotosBox.addView(line);
			}
			line.addView(photoView);
			shown++;
		}
		// The box is hidden when no photo had a URL.
		itemPhotosBox.setVisibility(itemPhotosBox.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/** The first non-empty value among the keys, or "". */
	private static String firstString(JSONObject obj, String... keys) {
		for (String key : keys) {
			// A JSON null is skipped like a missing key, so it never shows as text.
			if (obj.has(key) && !obj.isNull(key)) {
				// A value of only spaces counts as empty, and the next key is tried.
				String value = obj.optString(key, "").trim();
				if (value.length() > 0) {
					return value;
				}
			}
		}
		return "";
	}

	/** The numeric id of an item, or -1 when it has none. */
	private static long idOf(JSONObject obj) {
		try {
			// "42" gives 42. An empty or non-numeric id gives -1.
			return Long.parseLong(firstString(obj, "id"));
		} catch (Exception e) {
			return -1;
		}
	}

}
