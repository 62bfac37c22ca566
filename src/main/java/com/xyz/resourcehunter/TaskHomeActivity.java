/*
 * Shows a paged list of task-type items from the search web service, with top tabs, category tabs,
 * a keyword picker fed by top searches, and a filter dialog. Worker threads build request
 * parameters from the current tab, category and keyword fields, call RequestWS, and pack the
 * result into a Message with MsgWrapper. Each thread posts to its own Handler, which updates the
 * list, the category tabs or the dialogs on the main thread. Paging state (itemCount, hasMore,
 * loading) is shared between the scroll callbacks, loadMore and moreResultsHandler. onCreate must
 * create every handler before it starts the first threads, because those threads post to the
 * handlers.
 */
package com.xyz.resourcehunter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.TopSearchesAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.product.SearchHintActivity;
import com.xyz.resourcehunter.profile.contract.AddContractActivity;
import com.xyz.resourcehunter.shop.ShopActivity;
import com.xyz.resourcehunter.shop.ShopHomeActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskHomeActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	/**
	 * The activity itself, used for intents, toasts and dialogs, and passed to RequestWS from
	 * worker threads.
	 */
	private final Context context = this;
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;

	private ProductListRowAdapter adapter;
	public Dialog progressDialog;
	float startX;
	float endX;

	private TextView tabDiscoverView;
	private TextView tabFollowView;
	private TextView tabNearbyView;

	private TextView tabSellView;
	private TextView tabBuyView;

	private TextView tabShopView;

	private LinearLayout switchTabBoxView;
	private TextView switchTabView;

	/**
	 * Total result count from the last first-page response (RESULT_COUNT); loadMore stops once its
	 * offset reaches this number.
	 */
	private int itemCount = 0;
	/**
	 * Cleared when a page returns fewer than LesConst.TOP_10 items; loadTabResults sets it back to
	 * true for each fresh first page.
	 */
	private boolean hasMore = true;
	/**
	 * True while a load-more request is in flight, so that further idle scroll events do not start
	 * a second request; moreResultsHandler or an early return in loadMore clears it.
	 */
	private boolean loading = false;
	/**
	 * List position of the last visible row, counting the header view; onScroll updates it and
	 * onScrollStateChanged compares it with the footer position.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private View headerView;
	private View loadMoreView;

	/**
	 * Tag of the selected top tab. pullData sends it as trade_type for the sell and buy tabs and
	 * as filter_type otherwise.
	 */
	private String tabType = "all";
	/**
	 * An empty string means no category filter. Category tabs toggle it, and the filter dialog's
	 * confirm button sets it.
	 */
	private String filterByCategory = "";
	/**
	 * Set only when a top-search entry is tapped, after which pullData sends it with every later
	 * request.
	 */
	private String searchByKeyword = "";
	/**
	 * Category list from the last successful navcategories response. The filter dialog's pick
	 * button fetches it only while it is null.
	 */
	JSONArray catsJSONArray = null;

	/**
	 * A row's tag is either a ProductItemListHolder wrapping the item or the product JSON itself;
	 * either way it resolves to the product JSON handed to goToProduct.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			final Object oItem;
			if (view.getTag() instanceof ProductItemListHolder) {
				oItem = ((ProductItemListHolder) view.getTag()).item;
			} else {
				// A null tag passes this cast and is stopped by the null check below.
				oItem = ((JSONObject) view.getTag());
			}

			final JSONObject jProduct = (JSONObject) oItem;
			if (jProduct == null) {
				return;
			}

			goToProduct(jProduct);
		}

	};

	private GridView categoriesGridView;

	/**
	 * Both dialogs are built on their first popup and reused afterwards, so their listeners are
	 * attached only once.
	 */
	private ListActivityBase.TransparentDialog searchDialogView;
	private ListActivityBase.TransparentDialog filterDialogView;
	private FrameLayout guide0BoxView;
	private RelativeLayout mainPageView;

	private LinearLayout topTabsBoxView;
	private LinearLayout fixedTabsInnerBoxView;

	private TextView fixedDefaultTabView;

	private ImageView iSearchView;

	private FrameLayout fixedTabsBoxWrapperView;

	private ImageView iPostView;

	private LinearLayout dataLoadingBoxView;

	private LinearLayout loadFailedBoxView;

	private TextView loadFailedTextView;

	private ImageView refreshBtnView;

	/**
	 * Receives the first-page result from PullThread; like the other handlers here, it runs on the
	 * main thread.
	 */
	private Handler respHandler;

	/**
	 * Receives the first page after a tab, category or keyword change (PullTabThread) and closes
	 * the progress dialog.
	 */
	private Handler tabRespHandler;

	/**
	 * Receives the next page requested by loadMore.
	 */
	private Handler moreResultsHandler;

	private Handler topSearchesHandler;

	private Handler catRespHandler;

	/**
	 * A single listener serves most clickable views in the page, the list rows and the header, and
	 * dispatches on view id; many branches read their data from the clicked view's tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// Each top tab's tag holds the tab type string that becomes tabType.
			if (R.id.tabDiscover == view.getId() || R.id.tabFollow == view.getId() || R.id.tabNearby == view
					.getId() || R.id.tabSell == view.getId() || R.id.tabBuy == view.getId()) {
				tabType = (String) view.getTag();
				int childCount = topTabsBoxView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childView = topTabsBoxView.getChildAt(i);
					// Children with no tag are skipped, so only tagged children are cast to
					// TextView and restyled; the clicked tab gets the highlighted style.
					if (childView.getTag() == null) {
						continue;
					}
					TextView childTextView = (TextView) childView;
					if (childView.getId() == view.getId()) {
						childTextView.setBackgroundResource(R.drawable.border_app_color_radius);
						childTextView.setTextColor(getResources().getColor(R.color.white));
					} else {
						childTextView.setBackgroundResource(0);
						childTextView.setTextColor(getResources().getColor(R.color.light_black));
					}
				}
				// Refetches the first page for the new tabType; loadTabResults also resets the
				// paging flags.
				loadTabResults();
			} else if (R.id.tabShop == view.getId()) {
				Intent shopIntent = new Intent(context, ShopHomeActivity.class);
				startActivity(shopIntent);
			} else if (R.id.iSearch == view.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("search_type", AppConst.TASK);
				Intent searchIntent = new Intent(context, SearchHintActivity.class);
				searchIntent.putExtras(bundle);
				startActivity(searchIntent);
			} else if (R.id.iPost == view.getId()) {
				// Posting needs a logged-in user; otherwise the login popup is shown.
				if (AppConst.userState.isLoggedIn()) {

					// The shared edit state is cleared before the product type is set, so the
					// editor opens without data from an earlier edit.
					AppConst.proEditState.clear();

					// In task browse mode the contract editor opens; any other mode opens the
					// digital product editor.
					if (AppConst.TASK.equalsIgnoreCase(AppConst.userState.getBrowseMode())) {
						AppConst.proEditState.setProductType(AppConst.TASK);
						Intent postIntent = new Intent(context, AddContractActivity.class);
						startActivity(postIntent);
					} else {
						AppConst.proEditState.setProductType(AppConst.DIGITAL);
						Intent postIntent = new Intent(context, AddProductActivity.class);
						startActivity(postIntent);
					}

				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.filterBox == view.getId()) {
				popupFilterDialog();
			} else if (R.id.posterPhoto == view.getId() || R.id.adderPhoto == view.getId() || R.id.posterName == view
					.getId() || R.id.adderPhoto0 == view.getId() || R.id.posterName0 == view.getId() || R.id
					.adderPhoto1 == view.getId() || R.id.posterName1 == view.getId()) {

				// Avatar and name views carry the poster's user id in their tag.
				String userId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == view.getId() || R.id.favsIcon0 == view.getId() || R.id.favsIcon1 == view
					.getId()) {

				if (AppConst.userState.isLoggedIn()) {
					// The icon tag joins the current state and the product id, for example "on42":
					// the replace calls strip the prefix to get "42".
					final String productTag = view.getTag().toString();
					String proId = productTag.replace("on", "").replace("off", "");

					// The count label may carry any of three ids depending on the row layout, so
					// each id is tried in the icon's parent layout.
					TextView countText = (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.favsCount);
					if (null == countText) {
						countText = (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.favsCount0);
					}
					if (null == countText) {
						countText = (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.favsCount1);
					}
					int favsCount = Utils.toIntValue(countText.getText());

					// The label and icon change before favPro runs. With tag "on42" and count "5",
					// the label becomes 4, the icon wish_off and the tag "off42"; the opposite
					// path goes from "off42" to 6 and "on42".
					if (productTag.startsWith("on")) {
						favsCount = favsCount - 1;
						countText.setText("" + favsCount);
						ImageView imgView = (ImageView) view;
						imgView.setImageResource(R.drawable.wish_off);
						imgView.setTag("off" + proId);
						countText.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favsCount = favsCount + 1;
						countText.setText("" + favsCount);
						ImageView imgView = (ImageView) view;
						imgView.setImageResource(R.drawable.wish_on);
						imgView.setTag("on" + proId);
						countText.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					favPro(proId);
				} else {
					popupLoginWindow(null);
				}

			} else if (R.id.proItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()
					|| R.id.slideItemBox == view.getId()) {
				try {
					JSONObject jProduct = (JSONObject) view.getTag();
					if (jProduct == null) {
						return;
					}

					goToProduct(jProduct);
				} catch (Exception e) {
					// noop
				}
			} else if (R.id.slideBillboardBox == view.getId()) {

				// Billboard tags hold relative_item_type and relative_item_id. A product opens
				// ProductActivity with pro_id, a shop opens ShopActivity with biz_id, and other
				// types do nothing. A missing key throws JSONException, which is ignored.
				Object oViewTag = view.getTag();
				if (oViewTag instanceof JSONObject) {
					try {
						JSONObject viewTag = (JSONObject) oViewTag;
						String relativeItemType = viewTag.getString("relative_item_type");
						String relativeItemId = viewTag.getString("relative_item_id");

						if (AppConst.INTERACTION_PRODUCT.equals(relativeItemType)) {
							Bundle bundle = new Bundle();
							bundle.putString("pro_id", relativeItemId);
							Intent productIntent = new Intent(context, ProductActivity.class);
							productIntent.putExtras(bundle);
							startActivity(productIntent);
						} else if (AppConst.INTERACTION_SHOP.equals(relativeItemType)) {
							Bundle bundle = new Bundle();
							bundle.putString("biz_id", relativeItemId);
							Intent shopIntent = new Intent(context, ShopActivity.class);
							shopIntent.putExtras(bundle);
							startActivity(shopIntent);
						}
					} catch (Exception e) {
						// noop when error
					}
				}
			} else if (R.id.adItem == view.getId()) {
				// An ad's tag is a URL string, which is opened with ACTION_VIEW.
				String url = (String) view.getTag();
				Uri uri = Uri.parse(url);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				context.startActivity(intent);
			} else if (R.id.closePopup == view.getId()) {
				searchDialogView.dismiss();
			} else if (R.id.fixedDefaultTab == view.getId() || R.id.tabInnerItem == view.getId()) {
				// The fixed default tab carries a plain id string, while category items carry
				// their category JSON. Tapping the active category clears the filter: with the
				// filter at "12", tapping 12 gives "", and tapping 7 gives "7".
				String catId = "";
				if (R.id.fixedDefaultTab == view.getId()) {
					catId = Utils.toStringValue(view.getTag());
				} else if (R.id.tabInnerItem == view.getId()) {
					try {
						JSONObject jCatItem = (JSONObject) view.getTag();
						catId = jCatItem.getString("id");
					} catch (Exception e) {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				}
				if (catId.equalsIgnoreCase(filterByCategory)) {
					filterByCategory = "";
				} else {
					filterByCategory = catId;
				}
				tabLevel = "fixed";

				// Both tab groups are restyled against the new filterByCategory before the reload.
				resetFixedTabGroup(fixedTabsInnerBoxView);
				resetTabGroup(categoriesGridView);
				loadTabResults();
			} else if (R.id.refreshBtn == view.getId()) {
				reloadPage();
			}
		}

	};

	/**
	 * Gives the light grey border to the grid child whose tag id equals filterByCategory and the
	 * white border to the rest. A tag may be category JSON or a plain id string; any other tag, or
	 * JSON without an id, counts as "".
	 */
	private void resetTabGroup(View view) {

		GridView tabGroupView = (GridView) view;
		int childCount = tabGroupView.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View tabChild = tabGroupView.getChildAt(i);
			Object oTabItem = tabChild.getTag();
			if (null == oTabItem) {
				continue;
			}

			String catId = "";
			if (oTabItem instanceof JSONObject) {
				try {
					JSONObject jCatItem = (JSONObject) oTabItem;
					catId = jCatItem.getString("id");
				} catch (Exception e) {
					catId = "";
				}
			} else if (oTabItem instanceof String) {
				catId = (String) oTabItem;
			} else {
				catId = "";
			}

			if (catId.equals(filterByCategory)) {
				tabChild.setBackgroundResource(R.drawable.border_light_grey);
			} else {
				tabChild.setBackgroundResource(R.drawable.border_white);
			}
		}
	}

	/**
	 * Untagged children are category wrappers inflated by fillCatsArr: the TextView at child index
	 * 1 is read, and the active one is colored and drawn bold. Children with a string tag get the
	 * color change only, without bold.
	 */
	private void resetFixedTabGroup(View view) {
		LinearLayout tabGroupView = (LinearLayout) view;
		int childCount = tabGroupView.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View tabChild = tabGroupView.getChildAt(i);
			Object oTabItem = tabChild.getTag();
			if (null == oTabItem) {
				TextView tabFirstChild = (TextView) ((LinearLayout) tabChild).getChildAt(1);
				Object oTabItem2 = tabFirstChild.getTag();
				String catId = "";
				if (oTabItem2 instanceof JSONObject) {
					try {
						JSONObject jCatItem = (JSONObject) oTabItem2;
						catId = jCatItem.getString("id");
					} catch (Exception e) {
						catId = "";
					}
				}

				if (catId.equals(filterByCategory)) {
					TextView childView = (TextView) tabFirstChild;
					childView.setTextColor(getResources().getColor(R.color.app_color));
					childView.getPaint().setFakeBoldText(true);
				} else {
					TextView childView = (TextView) tabFirstChild;
					childView.setTextColor(getResources().getColor(R.color.light_black));
					childView.getPaint().setFakeBoldText(false);
				}

				continue;
			}

			if (oTabItem instanceof String) {
				if (((String) oTabItem).equals(filterByCategory)) {
					((TextView) tabChild).setTextColor(getResources().getColor(R.color.app_color));
				} else {
					((TextView) tabChild).setTextColor(getResources().getColor(R.color.light_black));
				}
			}
		}
	}

	private String tabLevel = "";
	/**
	 * Cached after the first successful fetch, so each later popup shows the list without a new
	 * request.
	 */
	JSONArray topSearchesList = null;
	boolean pageLoaded = false;

	/**
	 * The dialog is inflated and wired only on its first call. Each call fills in the current
	 * keyword, shows the top searches from cache or starts a fetch, and shows the dialog if it is
	 * hidden.
	 */
	private void popupSearchDialog() {
		if (null == searchDialogView) {
			LayoutInflater factory = LayoutInflater.from(context);
			View theView = factory.inflate(R.layout.common_search_view, null);
			searchDialogView = new ListActivityBase.TransparentDialog(context, theView);

			theView.findViewById(R.id.searchBtnBox).setOnClickListener(activityListener);
			((TextView) theView.findViewById(R.id.searchTextBtn)).setOnClickListener(activityListener);
			((TextView) theView.findViewById(R.id.closePopup)).setOnClickListener(activityListener);
		}

		EditText searchByKeyInp = (EditText) searchDialogView.findViewById(R.id.searchInp);
		if (!Utils.isNullOrEmpty(searchByKeyword)) {
			searchByKeyInp.setText(searchByKeyword);
		}

		if (null == topSearchesList) {
			// The result returns through topSearchesHandler and parseTopSearchesItems, which fill
			// the grid after the dialog is already on screen.
			PullTopSearchesThread pullTopSearchesThread = new PullTopSearchesThread();
			pullTopSearchesThread.start();
		} else {
			showTopSearches();
		}

		if (!searchDialogView.isShowing()) {
			searchDialogView.show();
		}
	}

	class PullTopSearchesThread extends Thread {
		@Override
		public void run() {
			loadTopSearches();
		}
	}

	/**
	 * Runs on a worker thread and asks /app/topsearch for AppConst.TOP_9 entries. If anything
	 * throws, no message is sent and the grid stays empty.
	 */
	private void loadTopSearches() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("l", "" + AppConst.TOP_9); // top 9

			// Make web service connection
			RequestWS req = new RequestWS();
			String result = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/topsearch");

			Message msg = new Message();
			MsgWrapper.wrap(result, msg);

			topSearchesHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Invalid JSON leaves topSearchesList unchanged and shows nothing.
	 */
	private void parseTopSearchesItems(Bundle bundle) {
		String dataList = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(dataList)) {
			try {
				topSearchesList = new JSONArray(dataList);
				showTopSearches();
			} catch (Exception jsonE) {
			}
		}
	}

	/**
	 * Returns at once if the dialog was never built. Each entry becomes a map with its id and
	 * keyword for TopSearchesAdapter.
	 */
	private void showTopSearches() {
		if (searchDialogView == null) {
			return;
		}

		LinearLayout topSearchesBox = (LinearLayout) searchDialogView.findViewById(R.id.topSearches);
		GridView topSearchesGrid = (GridView) searchDialogView.findViewById(R.id.topSearchesBox);

		try {
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < topSearchesList.length(); i++) {

				JSONObject jProduct = (JSONObject) topSearchesList.get(i);

				Map<String, Object> item = new HashMap<String, Object>();
				item.put("id", jProduct.get("id"));
				item.put("keyword", jProduct.get("keyword"));
				items.add(item);
			}

			topSearchesGrid.setAdapter(new TopSearchesAdapter(context, items));
			topSearchesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The value stored is the tapped entry's keyword; it becomes the search filter
					// for a fresh first-page load.
					String proId = "" + items.get(position).get("keyword");
					searchByKeyword = proId;
					searchDialogView.cancel();
					loadTabResults();
				}

			});

			// The box is only made visible here; an empty list leaves it as the layout sets it.
			if (topSearchesList.length() > 0) {
				topSearchesBox.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the filter dialog on its first call. The two check rows flip their tag between "on"
	 * and "" and swap the check icon. The category row picks or clears the category shown in
	 * categoryPickedText.
	 */
	private void popupFilterDialog() {
		if (null == filterDialogView) {
			LayoutInflater factory = LayoutInflater.from(context);
			View theView = factory.inflate(R.layout.common_search_filter, null);
			filterDialogView = new ListActivityBase.TransparentDialog(context, theView);

			// by offer
			theView.findViewById(R.id.filterByOfferBox).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tagStatus = (String) v.getTag();

					ImageView imageView = (ImageView) v.findViewById(R.id.filterByOfferCheck);
					if (Utils.isNullOrEmpty(tagStatus)) {
						v.setTag("on");
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else {
						v.setTag("");
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}

			});

			// browse by check
			theView.findViewById(R.id.filterByCheckBox).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tagStatus = (String) v.getTag();

					ImageView imageView = (ImageView) v.findViewById(R.id.filterByCheckBoxCheck);
					if (Utils.isNullOrEmpty(tagStatus)) {
						v.setTag("on");
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else {
						v.setTag("");
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}

			});

			// browse by category
			final TextView categoryPickedText = (TextView) theView.findViewById(R.id.categoryPicked);
			// Shows a category name left in radioCatName when the dialog is first built.
			if (!Utils.isNullOrEmpty(radioCatName)) {
				categoryPickedText.setText(radioCatName);
			}

			final ImageView pickCategoryImage = (ImageView) theView.findViewById(R.id.pickCategory);
			pickCategoryImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without cached categories, only a fetch starts; catRespHandler then fills
					// catsJSONArray and the fixed tabs, so a later tap goes straight to
					// pickRadioCatsData.
					if (null == catsJSONArray) {
						PullCatThread pullCatThread = new PullCatThread();
						pullCatThread.start();
					} else {
						pickRadioCatsData(catsJSONArray);
					}
				}
			});

			final ImageView unpickCategoryImage = (ImageView) theView.findViewById(R.id.unpickCategory);
			unpickCategoryImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the pick restores the default label, removes the tag that confirm
					// reads, and resets radioCatId and radioCatName.
					pickCategoryImage.setVisibility(View.VISIBLE);
					unpickCategoryImage.setVisibility(View.GONE);
					categoryPickedText.setText(getResources().getString(R.string.browse_by_category));
					categoryPickedText.setTag(null);

					radioCatId = null;
					radioCatName = null;
				}
			});

			Button confirmBtn = (Button) theView.findViewById(R.id.confirmFilter);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// get category picked
					String categorySelId = (String) categoryPickedText.getTag();
					// The category chosen in the dialog is read from the label's tag, which
					// setRadioCatData sets and clearing the pick resets.
					if (Utils.isNullOrEmpty(categorySelId)) {
						filterByCategory = "";
					} else {
						filterByCategory = categorySelId;
					}

					// The dialog closes before the reload starts, so the progress dialog from
					// loadTabResults is not hidden behind it.
					filterDialogView.cancel();
					loadTabResults();
				}
			});

			((TextView) theView.findViewById(R.id.closePopup)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filterDialogView.dismiss();
				}
			});
		}

		if (!filterDialogView.isShowing()) {
			filterDialogView.show();
		}
	}

	/**
	 * Copies radioCatName and radioCatId into the dialog's label text and tag, where the confirm
	 * button reads the id, and swaps the pick icon for the unpick icon. filterDialogView must
	 * already exist, which means popupFilterDialog must have run first.
	 */
	@Override
	protected void setRadioCatData() {
		TextView categoryPickedText = (TextView) filterDialogView.findViewById(R.id.categoryPicked);
		if (!Utils.isNullOrEmpty(radioCatName)) {
			categoryPickedText.setText(radioCatName);
			categoryPickedText.setTag(radioCatId);
		}

		ImageView pickCategoryImage = (ImageView) filterDialogView.findViewById(R.id.pickCategory);
		pickCategoryImage.setVisibility(View.GONE);

		ImageView unpickCategoryImage = (ImageView) filterDialogView.findViewById(R.id.unpickCategory);
		unpickCategoryImage.setVisibility(View.VISIBLE);
	}

	private void shareTo(Drawable imageDrawable) {
		// Builds plain-text share content from the guidance string, the website root and the APK
		// path. The same text goes into the subject, text, sms_body and Kdescription extras.
		String downloadLink = getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT +
				"apps/ResourceHunter.apk";

		String shareString = downloadLink;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareString);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
		shareIntent.putExtra("sms_body", shareString);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra("Kdescription", shareString);
		shareIntent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(shareIntent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getDrawable starts a background fetch and returns null at once. Html therefore renders no
	 * inline image, and a successfully fetched drawable is passed to shareTo instead.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		public URLImageGetter(Context ctx, TextView textView) {
			context = ctx;
			this.textView = textView;
		}

		public Drawable getDrawable(String source) {

			ImageGetterAsyncTask imageGetterAsyncTask = new ImageGetterAsyncTask();
			imageGetterAsyncTask.execute(source);

			return null;
		}

		// 取得默认显示图片的大小
		public Rect getDefaultImageBounds(Context context) {
			// The default area is the full display width with a 3:4 height; a 1080-pixel-wide
			// screen gives 1080 by 810.
			int defaultWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			int defaultHeight = defaultWidth * 3 / 4;
			Rect bounds = new Rect(0, 0, defaultWidth, defaultHeight);
			return bounds;
		}

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
			@Override
			protected void onPostExecute(Drawable result) {
				// A failed fetch returns null, so nothing is shared.
				if (result != null) {
					shareTo(result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}

			/**
			 * Downloads the stream, decodes it, turns it into a Bitmap, applies maxZoom and wraps
			 * the result in a BitmapDrawable. Any failure along the way returns null.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				try {
					URL url = new URL(urlString);

					Bitmap bitmap2 = ImageUtil.drawableToBitmap(
							Drawable.createFromResourceStream(context.getResources(), null, url.openStream(), "", null));
					maxZoom(bitmap2);

					drawable = new BitmapDrawable(getResources(), bitmap2);
				} catch (Exception e) {
					return null;
				}

				// 取得默认显示的空间，左上右下
				Rect defaultBounds = getDefaultImageBounds(context);

				// 默认显示的宽高
				int defaultWidth = defaultBounds.width();
				int defaultHeight = defaultBounds.height();

				double zoomRateWidth = 0;
				// 若图片宽度超出，设定缩放比例
				if (drawable.getIntrinsicWidth() > defaultWidth) {
					zoomRateWidth = drawable.getIntrinsicWidth() / (double) defaultWidth;
				}

				// 若图片高度超出，重新设定缩放比例
				double zoomRateHeight = 0;
				if (drawable.getIntrinsicHeight() > defaultHeight) {
					zoomRateHeight = drawable.getIntrinsicHeight() / (double) defaultHeight;
				}

				// 取得缩放比例最大值，
				double zoomRate = Math.max(zoomRateWidth, zoomRateHeight);

				// 若图片未超出默认显示控件，用原图显示
				if (zoomRate < 1) {
					zoomRate = 1;
				}

				// 设定显示Bounds为缩放后的大小，并显示在控件的左上角
				drawable.setBounds(0, 0, (int) ((double) (drawable.getIntrinsicWidth()) / zoomRate), (int) ((double)
						(drawable.getIntrinsicHeight()) / zoomRate));

				return drawable;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up first, then the header and footer are attached to the list, then the
		// handlers are created; the fetch threads start last because they post to those handlers.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_home);

		guide0BoxView = (FrameLayout) findViewById(R.id.guide0Box);
		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);

		topTabsBoxView = (LinearLayout) findViewById(R.id.topTabsBox);
		tabDiscoverView = (TextView) findViewById(R.id.tabDiscover);
		tabDiscoverView.setOnClickListener(activityListener);
		tabFollowView = (TextView) findViewById(R.id.tabFollow);
		tabFollowView.setOnClickListener(activityListener);
		tabNearbyView = (TextView) findViewById(R.id.tabNearby);
		tabNearbyView.setOnClickListener(activityListener);
		tabShopView = (TextView) findViewById(R.id.tabShop);
		tabShopView.setOnClickListener(activityListener);
		tabSellView = (TextView) findViewById(R.id.tabSell);
		tabSellView.setOnClickListener(activityListener);
		tabBuyView = (TextView) findViewById(R.id.tabBuy);
		tabBuyView.setOnClickListener(activityListener);
		switchTabBoxView = (LinearLayout) findViewById(R.id.switchTabBox);
		switchTabBoxView.setOnClickListener(activityListener);
		switchTabView = (TextView) findViewById(R.id.switchTab);

		iSearchView = (ImageView) findViewById(R.id.iSearch);
		iSearchView.setOnClickListener(activityListener);
		iPostView = (ImageView) findViewById(R.id.iPost);
		iPostView.setOnClickListener(activityListener);
		findViewById(R.id.filterBox).setOnClickListener(activityListener);

		fixedTabsBoxWrapperView = (FrameLayout) findViewById(R.id.fixedTabsBoxWrapper);

		fixedTabsInnerBoxView = (LinearLayout) findViewById(R.id.fixedTabsInnerBox);
		fixedDefaultTabView = (TextView) findViewById(R.id.fixedDefaultTab);
		fixedDefaultTabView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		listViewView = getListView();

		LayoutInflater inflater = getLayoutInflater();
		headerView = inflater.inflate(R.layout.home_header_view, null);
		// The header takes list position 0 and shifts every data row down by one, which
		// onScrollStateChanged allows for.
		listViewView.addHeaderView(headerView);

		categoriesGridView = (GridView) headerView.findViewById(R.id.categoriesGrid);

		// 得到加载更多的view和进度条
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The footer's loading image starts animating once here; the footer is hidden and shown
		// later, not re-added.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(animation);
		listViewView.addFooterView(loadMoreView); // 设置列表底部视图
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		// Handles the first page. On success, readInitialResults fills the list and reveals the
		// page after a delay. On failure, the page is still revealed, with the connection message
		// in the failure box.
		respHandler = new ListActivityBase.MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int httpCode = msg.what;
					Bundle bundle = msg.getData();
					if (httpCode == LesConst.YES) {
						readInitialResults(bundle);
					} else {

						// The page is revealed even on failure, so the guide screen never stays
						// up.
						delayShowPage();

						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					delayShowPage();
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		// Closes the progress dialog shown by loadTabResults and then replaces the list contents
		// with the new first page.
		tabRespHandler = new ListActivityBase.MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (null != progressDialog) {
						progressDialog.cancel();
					}

					int httpCode = msg.what;
					Bundle bundle = msg.getData();
					if (httpCode == LesConst.YES) {
						readTabResults(bundle);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		// Hides the footer and clears loading before checking the response, so a failed page still
		// allows a later retry.
		moreResultsHandler = new ListActivityBase.MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int httpCode = msg.what;
					Bundle bundle = msg.getData();
					if (httpCode == LesConst.YES) {
						String dataList = bundle.getString(AppConst.RESULT_LIST);
						// An empty page appends nothing and leaves hasMore unchanged.
						if (!Utils.isNullOrEmpty(dataList)) {
							listMoreItems(dataList);

							adapter.notifyDataSetChanged();
							// Scrolls to one row past the previous first visible row. With
							// visibleLastIndex 11 and visibleItemCount 8, the position is 11 - 8 +
							// 1 + 1 = 5.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 1 + 1);
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		topSearchesHandler = new ListActivityBase.MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int httpCode = msg.what;
					Bundle bundle = msg.getData();
					if (httpCode == LesConst.YES) {
						parseTopSearchesItems(bundle);
					}
				} catch (Exception e) {

				}
			}
		};

		// Saves the raw category list to the cache file when it is non-empty, then parses it into
		// catsJSONArray and rebuilds the fixed tabs. A parse failure shows DATA_UNLOADED.
		catRespHandler = new ListActivityBase.MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int httpCode = msg.what;
					Bundle bundle = msg.getData();
					if (httpCode == LesConst.YES) {
						String dataList = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(dataList)) {
							Utils.saveFile("cats_cache.resourcehunter.ini", dataList);
						}
						try {
							catsJSONArray = new JSONArray(dataList);
							fillCats(dataList);
						} catch (Exception e) {
							Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast
									.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast
								.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT)
							.show();
				}

			}
		};

		// load data asynchronously
		PullThread pullThread = new PullThread();
		pullThread.start();

		PullCatThread pullFixedTabThread = new PullCatThread();
		pullFixedTabThread.start();
	}

	/**
	 * A null array is treated as empty. Utils.filterModeCats keeps the task-mode categories in
	 * filteredArray. Every tab except fixedDefaultTab is removed, then one item per category is
	 * inflated with its JSON as the tag and activityListener attached. Errors show the exception
	 * message in a long toast.
	 */
	private void fillCatsArr(JSONArray array) {
		try {
			if (null == array) {
				array = new JSONArray();
			}

			JSONArray filteredArray = new JSONArray();
			Utils.filterModeCats(array, filteredArray, AppConst.TASK);
			int length = filteredArray.length();

			LayoutInflater layoutInflater = LayoutInflater.from(context);

			// The removable children are collected first and removed afterwards, because removing
			// views inside the index loop would shift later children and skip some of them.
			List<View> removableViews = new ArrayList<View>();
			int childCount = fixedTabsInnerBoxView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (null == fixedTabsInnerBoxView.getChildAt(i)) {
					continue;
				}
				if (fixedTabsInnerBoxView.getChildAt(i).getId() == R.id.fixedDefaultTab) {
					// exclude fixed tab
				} else {
					removableViews.add(fixedTabsInnerBoxView.getChildAt(i));
				}
			}
			int removableViewsSize = removableViews.size();
			if (removableViewsSize > 0) {
				for (int i = 0; i < removableViewsSize; i++) {
					fixedTabsInnerBoxView.removeView(removableViews.get(i));
				}
			}

			for (int i = 0; i < length; i++) {

				JSONObject jCategory = filteredArray.getJSONObject(i);

				View catView = layoutInflater.inflate(R.layout.home_fixed_tab_item, null);

				TextView titleView = (TextView) catView.findViewById(R.id.tabInnerItem);
				titleView.setText(jCategory.getString("name"));
				titleView.setTag(jCategory);

				titleView.setOnClickListener(activityListener);

				fixedTabsInnerBoxView.addView(catView);
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * An empty or null string falls back to the cached category file. Parse errors are ignored,
	 * which leaves the current tabs in place.
	 */
	private void fillCats(String categoriesString) {
		if (Utils.isNullOrEmpty(categoriesString)) {
			categoriesString = Utils.readFile("cats_cache.resourcehunter.ini");
		}

		try {
			JSONArray categoriesArray = new JSONArray(categoriesString);

			fillCatsArr(categoriesArray);
		} catch (Exception e) {

		}
	}

	private void updateCatsCache() {
		// Writes the time thirty minutes from now, in yyyy-MM-dd HH:mm:ss format, to the
		// next-update file.
		Date reloadDate = Utils.minuteAfter(new Date(), 30);
		String reloadDateString = Utils.formatDate(reloadDate, "yyyy-MM-dd HH:mm:ss");
		Utils.saveFile("next_cats_update.resourcehunter.ini", reloadDateString);
	}

	/**
	 * PullThread and PullTabThread both fetch from offset 0; they differ only in which handler
	 * receives the result.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}

	class PullTabThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			tabRespHandler.sendMessage(msg);
		}
	}

	class PullCatThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullCatData(msg);
			catRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on worker threads and reads tabType, filterByCategory and searchByKeyword at the moment
	 * of the call. For example, tab "sell", category "7" and no keyword give filter_by_category=7
	 * and trade_type=sell, plus the fixed product_type, mode, s and l. If the request throws, msg
	 * is sent without being filled by MsgWrapper.
	 */
	private void pullData(Message msg, int s) {
		try {
			Map<String, String> params = new HashMap<String, String>();

			if (!Utils.isNullOrEmpty(filterByCategory)) {
				params.put("filter_by_category", "" + filterByCategory);
			}
			if (!Utils.isNullOrEmpty(searchByKeyword)) {
				params.put("filter_by_keyword", "" + searchByKeyword);
			}
			if (AppConst.SELL.equalsIgnoreCase(tabType) || AppConst.BUY.equalsIgnoreCase(tabType)) {
				params.put("trade_type", "" + tabType);
			} else {
				if (!Utils.isNullOrEmpty(tabType)) {
					params.put("filter_type", "" + tabType);
				}
			}

			// read quality
			String quality = Utils.readFile("quality.resourcehunter.ini");
			if (!Utils.isNullOrEmpty(quality)) {
				params.put("is_digital", "" + quality);
			}

			params.put("product_type", AppConst.TASK);
			params.put("mode", AppConst.APP_ID);

			// s is the start offset, 0 for a first page or the listed item count for load-more; l
			// is the page size.
			params.put("s", "" + s);
			params.put("l", "" + LesConst.TOP_10);

			// Make web service connection
			RequestWS req = new RequestWS();
			String result = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/search");

			MsgWrapper.wrap(result, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The paging flags reset before the fetch starts. The progress dialog is created after the
	 * thread starts, but tabRespHandler runs on the main thread only after this method returns, so
	 * progressDialog is set before the handler cancels it.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;

		PullTabThread pullThread = new PullTabThread();
		pullThread.start();

		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	/**
	 * Waits 1500 ms before swapping the guide screen for the main page. It is called from
	 * handlers, so the new Handler is bound to the main thread.
	 */
	private void delayShowPage() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					showPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1500);
	}

	private void showPage() {
		mainPageView.setVisibility(View.VISIBLE);

		guide0BoxView.setVisibility(View.GONE);
	}

	/**
	 * Asks /navcategories for up to AppConst.TOP_100 categories for this app mode.
	 */
	private void pullCatData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();

			// read quality
			String quality = Utils.readFile("quality.resourcehunter.ini");
			if (!Utils.isNullOrEmpty(quality)) {
				params.put("is_digital", "" + quality);
			}

			params.put("mode", AppConst.APP_ID);

			params.put("l", "" + AppConst.TOP_100);

			// Make web service connection
			RequestWS req = new RequestWS();
			String result = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/navcategories");

			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reload opens TabMainActivity on tab "tab1" instead of refetching in place.
	 */
	@Override
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab1");
		Intent tabsIntent = new Intent(context, TabMainActivity.class);
		tabsIntent.putExtras(bundle);
		startActivity(tabsIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back-key press is consumed here, so back does not close this activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores the server total for loadMore, fills the list and then reveals the page after the
	 * delay.
	 */
	private void readInitialResults(Bundle bundle) {
		String itemCountString = bundle.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(itemCountString);

		String dataList = bundle.getString(AppConst.RESULT_LIST);

		fillListResults(dataList, true);

		delayShowPage();
	}

	private void readTabResults(Bundle bundle) {
		String itemCountString = bundle.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(itemCountString);

		String dataList = bundle.getString(AppConst.RESULT_LIST);

		fillListResults(dataList, false);
	}

	/**
	 * Clears the old adapter data first. A null list shows the no-results box instead of a list.
	 * Only the first page is saved in the tabs_results preferences, under a key made of tabType
	 * followed by the current minute stamp, such as "all" plus the yyyy-MM-dd HH:mm text.
	 */
	private void fillListResults(String dataList, boolean isFirstPage) {
		if (adapter != null) {
			// clear the old data
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}

		if (dataList != null) {
			listResults(dataList);
		} else {
			showNoResults();
		}

		if (isFirstPage) {
			String minuteStamp = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");

			SharedPreferences preferences = getSharedPreferences("tabs_results", Context.MODE_PRIVATE);
			preferences.edit().putString(tabType + minuteStamp, dataList).commit();
		}
	}

	/**
	 * Each call builds a new adapter from the JSON text and sets it on the list, rather than
	 * refilling the old one.
	 */
	private void listResults(String dataList) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		if (adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}

		initAdapter(dataList);
		setListAdapter(adapter);

		adapter.notifyDataSetChanged();
	}

	private void initAdapter(String dataList) {
		try {

			JSONArray priceListArray = null;
			if (dataList != null) {
				priceListArray = new JSONArray(dataList);
			}

			// An empty array shows the no-results box, and because its length is under TOP_10, it
			// also clears hasMore.
			if (priceListArray == null || priceListArray.length() == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}

			// Rows use commonActivityListener for their click handling.
			adapter = new ProductListRowAdapter(context, R.layout.product_item_row, priceListArray, commonActivityListener);

			// A first page shorter than LesConst.TOP_10 means the server has no further pages, so
			// load-more is disabled.
			if (priceListArray.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The refresh icon becomes a non-clickable warning icon beside the no-data text; hideNoResults
	 * makes it clickable again.
	 */
	private void showNoResults() {
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
		refreshBtnView.setClickable(false);
		loadFailedTextView.setText(getResources().getString(R.string.noData));
		loadFailedBoxView.setVisibility(View.VISIBLE);
	}

	private void hideNoResults() {
		refreshBtnView.setClickable(true);
		loadFailedBoxView.setVisibility(View.GONE);
	}

	/**
	 * Puts each new object into the array returned by adapter.getItemArr(); moreResultsHandler
	 * then calls notifyDataSetChanged. A page shorter than LesConst.TOP_10 clears hasMore.
	 */
	private void listMoreItems(String dataList) {
		try {
			JSONArray moreDataList = new JSONArray(dataList);
			JSONArray listDataArray = adapter.getItemArr();
			for (int i = 0; i < moreDataList.length(); i++) {
				listDataArray.put(moreDataList.getJSONObject(i));
			}
			if (moreDataList.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For firstVisibleItem 3 and 5 visible rows, the last visible index is 7, which is past 6,
		// so the header is hidden.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

		if (6 < visibleLastIndex) {
			headerView.setVisibility(View.INVISIBLE);
		} else if (visibleLastIndex <= 6) {
			headerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null) {
			return;
		}
		// With 10 data items, the header is at position 0, the items at 1 to 10 and the footer at
		// 11; lastIndex is 10 - 1 + 1 + 1 = 11.
		int itemsLastIndex = adapter.getCount() - 1; // index of the last data item
		itemsLastIndex += 1; // account for the header view
		itemsLastIndex += 1; // account for the load more view
		final int lastIndex = itemsLastIndex;
		// Load-more starts only when scrolling stops with the footer as the last visible row and
		// no request is in flight. The offset is the number of items already listed.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loading = true;
			loadMore(adapter.getCount());
		}
	}

	/**
	 * Loads the next page of results starting at the given offset.
	 */
	public void loadMore(final int start) {
		// The start offset is the count of items already listed. The request is skipped once that
		// offset reaches the server-reported total or a short page has cleared hasMore. The loading flag is reset so
		// a later scroll can try again.
		if (start >= itemCount || !hasMore) {
			loading = false;
			return;
		}

		loadMoreView.setVisibility(View.VISIBLE);

		// With 10 items listed and itemCount 25, this fetches from offset 10. With 20 listed and
		// itemCount 20, the check above has already returned.
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}

}
