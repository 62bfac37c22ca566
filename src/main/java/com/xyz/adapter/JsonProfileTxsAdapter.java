/*
 * Shows a seller's own listings from a JSON array in two ways: through getView as a list adapter,
 * or as a list of pre-inflated views built by addViews. Both paths call fillView, which reads one
 * item object and fills in the title, price, shelf status, posting time, image and order count. It
 * binds every clickable part to the one activity listener, with the item as its tag. fillView also
 * writes an update_status key into the item, so the listener can read the target status from the
 * tag. delView and removeAllViews act only on the views list that addViews builds, never on
 * itemArr.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonProfileTxsAdapter extends ImageLoader {
	protected Context context;
	protected int resource;
	protected LayoutInflater inflater;

	private View.OnClickListener activityListener;
	/**
	 * A null argument is replaced by an empty array, both in the constructor and in setItemArr, so
	 * this holds an array after either one runs.
	 */
	private JSONArray itemArr;
	/**
	 * Null until addViews first runs with a non-empty array, and null again after removeAllViews,
	 * so getItems can return null.
	 */
	private List<View> items;

	public JsonProfileTxsAdapter(Context context,
								 int itemBoxResource,
								 JSONArray itemArr,
								 View.OnClickListener activityListener) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = itemBoxResource;
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}

		this.activityListener = activityListener;
	}
	
	public JSONArray getItemArr() {
		return itemArr;
	}

	/**
	 * Views already built by addViews keep their old content when the array is swapped.
	 */
	public void setItemArr(JSONArray itemArr) {
		if (itemArr == null) {
			this.itemArr = new JSONArray();
		} else {
			this.itemArr = itemArr;
		}
	}

	@Override
	public int getCount() {
		if (itemArr != null) {
			return itemArr.length();
		}
		return 0;
	}

	@Override
	public Object getItem(int pos) {
		// An index outside the array makes JSONArray.get throw, and that becomes a null return
		// here.
		try {
			return itemArr.get(pos);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		ObjectHolder viewHolder = null;

		// A recycled row keeps its ObjectHolder in its tag, so the proItem lookup runs once per
		// inflated row.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			viewHolder = new ObjectHolder();
			viewHolder.itemView = (LinearLayout) convertView.findViewById(R.id.proItem);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ObjectHolder) convertView.getTag();
		}

		// If the entry is not a JSON object, the holder keeps the item of the row it was recycled
		// from.
		try {
			viewHolder.itemObj = itemArr.getJSONObject(pos);
		} catch (Exception e) {
		}

		try {
			// fillView catches its own errors, so this catch only covers getJSONObject failing on
			// a non-object entry; the row then keeps its previous content.
			fillView(itemArr.getJSONObject(pos), viewHolder.itemView);
		} catch (Exception e) {

		}

		return convertView;

	}

	public void fillView(JSONObject item, View view) {
		try {
			String adderPhoto = "";
			String photoUrl = "";

			ImageView img = (ImageView) view.findViewById(R.id.itemPhoto);
			TextView ttl = (TextView) view.findViewById(R.id.itemTitle);

			// The container's tag becomes the item id string, which is the value delView matches
			// against.
			view.setTag(item.getString("id"));
			String pType = item.getString("pay_type");
			String p = item.getString("price");
			String pu = context.getResources().getString(R.string.money_rmb);
			String u = "";
			if (item.has("u")) {
				u = item.getString("u");
			}

			// price holds a nested JSON string with p and pu keys. When it is empty, p stays empty
			// and pu keeps the currency text from resources.
			if (!Utils.isNullOrEmpty(p)) {
				JSONObject price = new JSONObject(p);
				p = price.getString("p");
				pu = Utils.recoverFromEncode(price.getString("pu"));
			}

			TextView priceLabel = (TextView) view.findViewById(R.id.itemPriceLbl);
			priceLabel.setText(Utils.getPayTypeTextLbl(pType, context));
			TextView price = (TextView) view.findViewById(R.id.itemPrice);
			// For example, with p of 30, a non-empty unit u and pu as the currency prefix, the
			// label reads pu + "30/" + the unit name. When toIntValue gives 0, the bargain-price
			// text is shown instead.
			if (Utils.toIntValue(p) == 0) {
				price.setText(context.getResources().getString(R.string.bargin_price));
			} else {
				String itemPrice = pu + p;
				if (!"".equalsIgnoreCase(u)) {
					String unitName = Utils.getUnitName(u, context);
					itemPrice = itemPrice + "/" + unitName;
				}
				price.setText(itemPrice);
			}

			// on_shelf drives both the tag text and the shelf button below.
			int itemStatus = Utils.toIntValue(item.get("on_shelf"));
			String tag = Utils.getItemTag(context, itemStatus);
			TextView itemTagTV = (TextView) view.findViewById(R.id.itemTag);
			itemTagTV.setText(tag);

			String postTime = item.getString("add_time");
			TextView pTime = (TextView) view.findViewById(R.id.postTime);
			pTime.setText(context.getString(R.string.add_time1) + ": " + postTime);

			LinearLayout itemOpt = (LinearLayout) view.findViewById(R.id.itemOpt);
			itemOpt.setTag(item);
			itemOpt.setOnClickListener(activityListener);

			TextView shelfBtn = (TextView) view.findViewById(R.id.shelfBtn);
			shelfBtn.setTag(item);
			shelfBtn.setOnClickListener(activityListener);
			// Each known status sets the button text and stores the status the listener should
			// switch to: off goes to on, on goes to suspended, and suspended goes back to on. Any
			// other value hides the button and leaves update_status unset.
			if (itemStatus == LesConst.ITEM_OFF) {
				shelfBtn.setVisibility(View.VISIBLE);
				shelfBtn.setText(context.getResources().getString(R.string.put_back_shelf_tx));
				item.put("update_status", LesConst.ITEM_ON);
			} else if (itemStatus == LesConst.ITEM_ON) {
				shelfBtn.setVisibility(View.VISIBLE);
				shelfBtn.setText(context.getResources().getString(R.string.terminate_tx));
				item.put("update_status", LesConst.ITEM_SUSPENDED);
			} else if (itemStatus == LesConst.ITEM_SUSPENDED) {
				shelfBtn.setVisibility(View.VISIBLE);
				shelfBtn.setText(context.getResources().getString(R.string.continue_shelf_tx));
				item.put("update_status", LesConst.ITEM_ON);
			} else {
				shelfBtn.setVisibility(View.GONE);
			}

			TextView manOrdersBtn = (TextView) view.findViewById(R.id.manOrdersBtn);
			manOrdersBtn.setTag(item);
			manOrdersBtn.setOnClickListener(activityListener);

			String _title = item.getString("title");
			ttl.setText(_title);

			adderPhoto = item.getString("adder_photo");
			// Both photo lists arrive as JSON strings and are parsed here. A missing key or bad
			// JSON jumps to the outer catch, and the rest of the row is not filled.
			JSONArray coverPhotos = new JSONArray(item.getString("cover_photos"));
			JSONArray photoArr = new JSONArray(item.getString("photos"));
			// The image is picked in this order: the first cover photo, else the first entry of
			// photos, else the adder's photo. For example, an empty cover list with two photos
			// loads the first photo's url.
			if (coverPhotos.length() > 0) {
				photoUrl = coverPhotos.getJSONObject(0).getString("url");
			} else {
				photoUrl = adderPhoto;
			}
			if (coverPhotos.length() == 0) {
				if (photoArr.length() > 0) {
					photoUrl = photoArr.getJSONObject(0).getString("url");
				}
			}

			try {
				Glide.with(context).load(photoUrl).into(img);
			} catch (Exception e) {

			}

			RelativeLayout itemBox = (RelativeLayout) view.findViewById(R.id.itemBox);
			itemBox.setTag(item);
			itemBox.setOnClickListener(activityListener);

			TextView timeTagTV = (TextView) view.findViewById(R.id.timeTag);
			JSONArray orderStats = new JSONArray(item.getString("orderStats"));
			// Only the unaccepted order count is shown. It comes from the first entry whose key
			// matches ORDER_UNACCEPTED and stays 0 if no entry does.
			if (orderStats.length() > 0) {
				int unaccept = 0;
				int delivering = 0;
				for (int i = 0; i < orderStats.length(); i++) {
					JSONObject orderStat = orderStats.getJSONObject(i);
					if (LesConst.ORDER_UNACCEPTED == Utils.toIntValue(orderStat.get("key"))) {
						unaccept = Utils.toIntValue(orderStat.get("val"));
						break;
					}
				}
				for (int i = 0; i < orderStats.length(); i++) {
					JSONObject orderStat = orderStats.getJSONObject(i);
					if (LesConst.ORDER_DELIVERING == Utils.toIntValue(orderStat.get("key"))) {
						delivering = Utils.toIntValue(orderStat.get("val"));
						break;
					}
				}
				String acceptedTidings = unaccept + " " + context.getResources().getString(R.string.order_note1);
				timeTagTV.setText(acceptedTidings);
			} else {
				timeTagTV.setText(context.getResources().getString(R.string.no_orders_taken));
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Compares the tag of each pre-built view's proItem container with boxTag and removes the last match. It throws if
	 * addViews has never run, because items is still null.
	 */
	public void delView(String boxTag) {
		int pos = -1;
		for (int i = 0; i < items.size(); i++) {
			View box = items.get(i).findViewById(R.id.proItem);
			Object tag = box == null ? null : box.getTag();
			if (tag != null && tag.toString().equals(boxTag)) {
				pos = i;
			}
		}
		if (pos > -1) {
			items.remove(pos);
		}
	}

	public void addViews() {
		addViews(itemArr);
	}

	/**
	 * Each entry gets one inflated view, added even when fillView fails on it, so index i in the
	 * new views matches entry i of jsonArr. Repeated calls append rather than replace.
	 */
	public void addViews(JSONArray jsonArr) {
		if (jsonArr != null && jsonArr.length() > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			int len = jsonArr.length();
			for (int i = 0; i < len; i++) {
				View aView = inflater.inflate(resource, null);
				LinearLayout viewContainer = (LinearLayout) aView.findViewById(R.id.proItem);
				try {
					fillView(jsonArr.getJSONObject(i), viewContainer);
				} catch (Exception e) {

				}
				items.add(aView);
			}

		}
	}

	public List<View> getItems() {
		return this.items;
	}

	/**
	 * Drops the list instead of clearing it, so the next addViews starts a fresh list, and delView
	 * throws until then.
	 */
	public void removeAllViews() {
		items = null;
	}

}
