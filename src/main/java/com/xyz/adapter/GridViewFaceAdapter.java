package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.xyz.resourcehunter.R;

/**
 * Face picker grid (tweet_pub_faces). getItemId gives the face's drawable resource id and each
 * cell's tag is the face text, which the screen inserts into the input under an image of that
 * drawable.
 */
public class GridViewFaceAdapter extends BaseAdapter {

	/** Drawables of the faces; the app has no face set of its own, so these stand in. */
	private static final int[] FACE_IDS = {
			R.drawable.widget_bar_face,
			R.drawable.good_on,
			R.drawable.ilike_on,
			R.drawable.wish_on
	};

	/** Face texts, in the same order as FACE_IDS. */
	private static final String[] FACE_TEXTS = {
			"[微笑]",
			"[赞]",
			"[喜欢]",
			"[心愿]"
	};

	private Context context;

	public GridViewFaceAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes from FACE_IDS. FACE_TEXTS must be at least as long, or getItem and
		// getView throw for the last positions.
		return FACE_IDS.length;
	}

	@Override
	public Object getItem(int position) {
		return FACE_TEXTS[position];
	}

	/**
	 * The drawable resource id of the face, not the position.
	 */
	@Override
	public long getItemId(int position) {
		return FACE_IDS[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView faceView;
		// A null or non-ImageView convertView gets a new cell. A reused cell still has its size
		// and padding.
		if (convertView instanceof ImageView) {
			faceView = (ImageView) convertView;
		} else {
			// The cell is 40dp square with 6dp padding. At density 2.0 that is 80 px with 12 px on
			// each side.
			float density = context.getResources().getDisplayMetrics().density;
			faceView = new ImageView(context);
			faceView.setLayoutParams(new AbsListView.LayoutParams(
					(int) (40 * density), (int) (40 * density)));
			int padding = (int) (6 * density);
			faceView.setPadding(padding, padding, padding, padding);
			faceView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		faceView.setImageResource(FACE_IDS[position]);
		// The screen reads the face text from the clicked cell's tag.
		faceView.setTag(FACE_TEXTS[position]);
		return faceView;
	}

}
