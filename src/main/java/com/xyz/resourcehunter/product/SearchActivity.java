/*
 * Shows a paged product search list whose filters come from the launching Intent's extras. A
 * background thread requests the first page, and respHandler turns the wrapped JSON into a
 * ProductListRowAdapter. Scrolling to the footer calls loadMore, which fetches the next page on a
 * new thread; moreResultsHandler appends those rows to the adapter's own JSON array. Filter
 * changes, category or tag links and refresh do not change the current screen: each builds a new
 * extras Bundle and starts another SearchActivity. The handlers and the scroll callbacks share the
 * loading, hasMore, hasHeader, itemCount and scroll-position fields.
 */
package com.xyz.resourcehunter.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;

import com.xyz.adapter.AdsProductListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.apply.ApplyActivity;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.ads.LoadAdsWS;
import com.xyz.resourcehunter.webservice.endpoint.product.ShowTopItemsWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	private final Context context = this;

	private CommonDialog filterDialogView;

	/**
	 * Holds LesConst.YES or LesConst.NO, parsed from a string extra; like top and rare, it is
	 * forwarded to follow-up searches only when YES.
	 */
	private int exchange = LesConst.NO;
	
	/**
	 * Copied from the Intent in onCreate, where a missing extra leaves null. Only sort, catId,
	 * keyword and price reach the search request; type, itemType and recommends are only forwarded
	 * into the Bundles of follow-up searches.
	 */
	private String
			proIdNew = null, keyword = null, sort = null, price = null, tag = null, type = null, 
			catId = null, catName = null, itemType = null, recommends = null;

    /**
     * itemCount is the total result count reported with the first page; more pages are requested
     * only while it exceeds LesConst.TOP_10.
     */
    private int
			top = LesConst.NO, rare = LesConst.NO,
			itemCount = 0;

	private CardView searchBoxView;
	private ImageView backBtnView, refreshBtnView, bannerAdView, tabEmptyIconView;
	private EditText searchInpView;
	private TextView pageTitleView, loadFailedTextView, tabEmptyView, topItemsTitleView;
	private LinearLayout dataLoadingBoxView, loadFailedBoxView, searchBtnBoxView,
			tabBoxEmptyView;

	private ProductListRowAdapter adapter;
	private View loadMoreView, headerView;
	private Button postNewItemView;

	/**
	 * Worker threads deliver wrapped responses through these; each handleMessage reads msg.what as
	 * the status and msg.getData() as the payload.
	 */
	private Handler respHandler, moreResultsHandler, resourcehunterAdsHandler, promotionsHandler;

	/**
	 * Turns false once a page returns fewer than TOP_10 rows, which ends paging for this screen.
	 */
	private boolean hasMore = true;

	/**
	 * Set before a page request starts and cleared when its result is handled, so one scroll stop
	 * cannot start two requests.
	 */
	private boolean loading = false;

	/**
	 * visibleLastIndex and visibleItemCount are refreshed by onScroll; hasHeader becomes 1 once
	 * the promotions header is added, shifting every list position by one.
	 */
	private int visibleLastIndex = 0, visibleItemCount, hasHeader = 0;

	private ViewFlipper resultsBox4TopView;

	public Dialog progressDialog;

	/**
	 * One listener serves the toolbar, the filter dialog and the row widgets, and it branches on
	 * the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.searchBtnBox == v.getId() || R.id.refreshBtn == v.getId()) {
				reloadPage();
			} else if(R.id.linkItem == v.getId()) {
				Bundle bundle = new Bundle();
				// Link tags have the form kind:id, and tag links must also carry a category id and
				// an encoded category name as the third and fourth fields. For example,
				// "tag:42:7:x" opens tag 42 inside category 7.
				String[] paramstr = v.getTag().toString().split(":");
				String
						category = paramstr[0], categoryId = paramstr[1],
						categoryName = ((TextView) v).getText().toString();
				if("cat".equals(category)) {
					bundle.putString("cat_id", categoryId);
					bundle.putString("cat_name", categoryName);
				} else if("tag".equals(category)) {
					bundle.putString("tag", categoryId);
					bundle.putString("k", categoryName);
					bundle.putString("cat_id", paramstr[2]);
					bundle.putString("cat_name", Utils.decodeUTF8(paramstr[3]));
				}
				if(sort != null) {
					bundle.putString("sort", sort);
				}
				if(exchange == LesConst.YES) {
					bundle.putString("exchange", "" + exchange);
				}
				// pageSize comes from the base class and is passed on as the l extra.
				bundle.putString("l", "" + pageSize);
				// Opens a new screen rather than reloading this one, so the current results stay
				// below it.
				Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.filterBtn == v.getId()) {
				LayoutInflater li = LayoutInflater.from(context);
				View filterView = li.inflate(R.layout.search_filter, null);
				if(filterDialogView == null) {
					filterDialogView = new CommonDialog(context, filterView);
				}
				// Each group's buttons share the display width minus 65 pixels. For example, 1080
				// pixels and 4 buttons gives 1015 / 4 = 253 pixels each after integer division.
				Display display = filterDialogView.getWindow().getWindowManager().getDefaultDisplay();
				int width = display.getWidth() - 65;
				RadioGroup buttonBox0 = filterView.findViewById(R.id.sortByBox);
				buttonBox0.setOnCheckedChangeListener(toggleListener);
				int childCount = buttonBox0.getChildCount();
				for(int i = 0; i < childCount; i++) {
					ToggleButton tb = (ToggleButton) buttonBox0.getChildAt(i);
					tb.setWidth(width / childCount);
					// A sort button starts checked only when its tag equals the current sort; with
					// no sort, best match is checked instead.
					if(tb.getTag().toString().equals(sort)) {
						tb.setChecked(true);
					} else {
						tb.setChecked(false);
					}
				}
				if(Utils.isNullOrEmpty(sort)) {
					((ToggleButton) filterView.findViewById(R.id.bestMatch)).setChecked(true);
				}
				RadioGroup buttonBox1 = filterView.findViewById(R.id.priceBox);
				buttonBox1.setOnCheckedChangeListener(toggleListener);
				childCount = buttonBox1.getChildCount();
				for(int i = 0; i < childCount; i++) {
					ToggleButton tb = (ToggleButton) buttonBox1.getChildAt(i);
					tb.setWidth(width / childCount);
					// Each price button is compared with the whole stored price string.
					if(tb.getTag().toString().equals(price)) {
						tb.setChecked(true);
					} else {
						tb.setChecked(false);
					}
				}
				// The confirm and cancel buttons are routed back into this same listener.
				Button button0 = (Button) filterDialogView.findViewById(R.id.confirmFilter);
				button0.setWidth(width / 2);
				button0.setOnClickListener(activityListener);
				Button button1 = (Button) filterDialogView.findViewById(R.id.cancelFilter);
				button1.setWidth(width / 2);
				button1.setOnClickListener(activityListener);
				filterDialogView.show();
			} else if(R.id.confirmFilter == v.getId()) {
				// The dialog is closed first, but its views are still read below to build the new
				// search.
				filterDialogView.cancel();
				Bundle bundle = new Bundle();
				RadioGroup buttonBox = filterDialogView.findViewById(R.id.sortByBox);
				int checkedId = buttonBox.getCheckedRadioButtonId();
				// getCheckedRadioButtonId returns -1 when nothing is checked, so the check against
				// 0 leaves sort null and no sort extra is added.
				String sort = checkedId > 0 ? ((ToggleButton) filterDialogView.findViewById(checkedId)).getTag().toString() : null;
				if(!Utils.isNullOrEmpty(sort)) {
					bundle.putString("sort", sort);
				}
				// Checked price tags are joined with "|". For example, checking the first and
				// third gives "a|" then "a|c|", and the trailing bar is removed; with nothing
				// checked the buffer stays empty and no price extra is sent.
				StringBuffer sb = new StringBuffer();
				LinearLayout priceBox = filterDialogView.findViewById(R.id.priceBox);
				ToggleButton tb1 = (ToggleButton) priceBox.findViewById(R.id.price1);
				if(tb1.isChecked()) {
					sb.append(tb1.getTag().toString()).append("|");
				}
				ToggleButton tb2 = (ToggleButton) priceBox.findViewById(R.id.price2);
				if(tb2.isChecked()) {
					sb.append(tb2.getTag().toString()).append("|");
				}
				ToggleButton tb3 = (ToggleButton) priceBox.findViewById(R.id.price3);
				if(tb3.isChecked()) {
					sb.append(tb3.getTag().toString()).append("|");
				}
				ToggleButton tb4 = (ToggleButton) priceBox.findViewById(R.id.price4);
				if(tb4.isChecked()) {
					sb.append(tb4.getTag().toString()).append("|");
				}
				if(sb.toString().endsWith("|")) {
					sb.deleteCharAt(sb.length() - 1);
					bundle.putString("price", sb.toString());
				}
				// This local shadows the field: it is the text now in the search box, not the
				// keyword this screen opened with.
				String keyword = searchInpView.getText().toString().trim();
				// With neither a typed keyword nor a category, confirming only closes the dialog.
				if(Utils.isNullOrEmpty(keyword) && Utils.isNullOrEmpty(catId)) {
					return;
				}
				if(!Utils.isNullOrEmpty(keyword)) {
					bundle.putString("k", keyword);
				}
				if(exchange == LesConst.YES) {
					bundle.putString("exchange", "" + exchange);
				}
				if(top == LesConst.YES) {
					bundle.putString("top", "" + top);
				}
				if(rare == LesConst.YES) {
					bundle.putString("rare", "" + rare);
				}
				if(!Utils.isNullOrEmpty(type)) {
					bundle.putString("type", type);
				}
				if(!Utils.isNullOrEmpty(itemType)) {
					bundle.putString("item_type", itemType);
				}
				if(!Utils.isNullOrEmpty(catId)) {
					bundle.putString("cat_id", catId);
				}
				if(!Utils.isNullOrEmpty(catName)) {
					bundle.putString("cat_name", catName);
				}
				if(!Utils.isNullOrEmpty(recommends)) {
					bundle.putString("recommends", recommends);
				}
				bundle.putString("l", "" + pageSize);
				Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.cancelFilter == v.getId()) {
				filterDialogView.cancel();
			} else if(R.id.recommendBox == v.getId()) {
				try {
					// The tag holds the recommended item's JSON. Its price field is itself a JSON
					// string whose "p" entry is read, and a missing inventory becomes "0". Any
					// JSON error is swallowed, so the tap then does nothing.
					JSONObject itemObj0 = (JSONObject) v.getTag();
					String recommendId = itemObj0.get("id") + "";
					String inventory = !itemObj0.has("inventory") ? "0" : itemObj0.get("inventory") + "";
					String propertiesJson = itemObj0.getString("price").trim();
					String price = Utils.isNullOrEmpty(propertiesJson) ? "" : new JSONObject(propertiesJson).getString("p");
					Bundle b = new Bundle();
					b.putString("pro_id", recommendId + "");
					b.putString("inventory", inventory + "");
					b.putString("quantity", "1");
					b.putString("price", price);
					b.putString("apply_type", AppConst.LINKING);
					Intent intent = new Intent(context, ApplyActivity.class);
					intent.putExtras(b);
					startActivity(intent);
				} catch(Exception e) {
				}
			} else if(R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() ||
					R.id.posterName == v.getId() || R.id.adderName == v.getId() ||
					R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId() ||
					R.id.posterName1 == v.getId()) {
				// Poster and adder views carry the user id as their tag.
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(SearchActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.likeBox == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// The tag is "on" or "off" followed by the product id. For example, "on123"
					// gives proId "123", decrements the shown count, switches to the off icon and
					// becomes "off123". The display changes before favPro is called.
					String tag = v.getTag().toString();
					String proId = tag.replace("on", "").replace("off", "");
					ImageView imageView = v.findViewById(R.id.likesIcon);
					TextView textView = v.findViewById(R.id.likesCount);
					int fav = Utils.toIntValue(textView.getText());
					if(tag.startsWith("on")) {
						fav--;
						textView.setText(fav + "");
						textView.setTextColor(context.getResources().getColor(R.color.black));
						imageView.setImageResource(R.drawable.ilike_off);
						v.setTag("off" + proId);
					} else {
						fav++;
						textView.setText(fav + "");
						textView.setTextColor(context.getResources().getColor(R.color.app_color));
						imageView.setImageResource(R.drawable.ilike_on);
						v.setTag("on" + proId);
					}
					favPro(proId);
				} else {
					// Guests get the login popup and the like state is left unchanged.
					popupLoginWindow(null);
				}
			} else if(R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				try {
					// Row views carry their item JSON as the tag; a tag that is not a JSONObject
					// makes the cast fail, and the catch drops the tap.
					JSONObject itemObj = (JSONObject) v.getTag();
					goToProduct(itemObj);
				} catch(Exception e) {
				}
			} else if(R.id.locBox == v.getId()) {
				pickCountries();
			}
		}
	};

	/**
	 * Checking the tapped button through its parent RadioGroup fires the group's checked-change
	 * listener; the parent must be a RadioGroup or the cast throws.
	 */
	public void onToggle1(View view) {
		RadioGroup radioGroup = (RadioGroup) view.getParent();
		radioGroup.check(view.getId());
	}

	public void onToggle2(View view) {
		RadioGroup radioGroup = (RadioGroup) view.getParent();
		radioGroup.check(view.getId());
	}

	/**
	 * ToggleButtons are not RadioButtons, so the group cannot uncheck them itself; this sets every
	 * child from checkedId, leaving only the chosen one on. Every child must be a ToggleButton.
	 */
	private RadioGroup.OnCheckedChangeListener
			toggleListener = (group, checkedId) -> {
                for(int i = 0; i < group.getChildCount(); i++) {
                    ToggleButton childbButton = (ToggleButton) group.getChildAt(i);
                    childbButton.setChecked(childbButton.getId() == checkedId);
                }
            };

	private AdapterView.OnItemClickListener itemClickListener = (arg0, v, arg2, arg3) -> {
        if(R.id.proItem == v.getId() || R.id.colItem0 == v.getId() ||
                R.id.colItem1 == v.getId()) {
            // Row tags are either a ProductItemListHolder, whose item field holds the JSON, or the
            // JSON object itself.
            final Object object = v.getTag();
            final JSONObject itemObj =
                    object instanceof ProductItemListHolder ?
                            ((ProductItemListHolder) object).item : (JSONObject) object;
            goToProduct(itemObj);
        } else if(R.id.adItem == v.getId()) {
            // Ad rows carry a URL string that is opened with ACTION_VIEW.
            String web = (String) v.getTag();
            Uri uri = Uri.parse(web);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            context.startActivity(intent);
        }
    };

	private void shareTo(Drawable thumb) {
		// The shared text is the download guidance string followed by the app package path under
		// LesConst.WEBSITE_ROOT, sent as subject, body and SMS body.
		String title = getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT + "apps/ResourceHunter.apk";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title);
		intent.putExtra("sms_body", title);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", title);
		intent.setType("text/plain");
		// A failure to show the chooser is printed and ignored.
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		Intent intent = getIntent();
		// A missing extra leaves its field null, and the numeric flags take LesConst.NO as the
		// default passed to Utils.toIntValue.
		if(intent != null) {
			proIdNew = intent.getStringExtra(LesConst.DATA_INSERTED);
			keyword = intent.getStringExtra("k");
			sort = intent.getStringExtra("sort");
			exchange = Utils.toIntValue(intent.getStringExtra("exchange"), LesConst.NO);
			price = intent.getStringExtra("price");
			tag = intent.getStringExtra("tag");
			type = intent.getStringExtra("type");
			catId = intent.getStringExtra("cat_id");
			catName = intent.getStringExtra("cat_name");
			recommends = intent.getStringExtra("recommends");
			itemType = intent.getStringExtra("item_type");
			top = Utils.toIntValue(intent.getStringExtra("top"), LesConst.NO);
			rare = Utils.toIntValue(intent.getStringExtra("rare"), LesConst.NO);
		}
		backBtnView = findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = findViewById(R.id.pageTitle);
		bannerAdView = findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		searchBoxView = findViewById(R.id.searchBoxCard);
		searchBtnBoxView = findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		findViewById(R.id.filterBtn).setOnClickListener(activityListener);
		searchInpView = findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		searchInpView.setFocusableInTouchMode(true);
		if(keyword != null) {
			searchInpView.setText(keyword);
		}
		dataLoadingBoxView = findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = findViewById(R.id.loadFailedBox);
		loadFailedTextView = findViewById(R.id.loadFailedText);
		refreshBtnView = findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = findViewById(R.id.resultListBox);
		listViewView = getListView();
		// The footer spinner is added before any adapter is set; onScrollStateChanged counts it as
		// the last list position.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation mRotateAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(mRotateAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		tabEmptyIconView = findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		tabBoxEmptyView = findViewById(R.id.tabBoxEmpty);
		tabEmptyView = findViewById(R.id.tabEmpty);
		postNewItemView = findViewById(R.id.postNewItem);
		postNewItemView.setOnClickListener(activityListener);

		// Hides the loading box and shows the search box for any outcome. A YES status is parsed,
		// any other status shows the connection message, and an exception while parsing shows the
		// data-unloaded message.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					searchBoxView.setVisibility(View.VISIBLE);
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES) {
						parseResults(bundle);
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Clears loading before parsing, so a failed page still allows a later request.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES) {
						String rList = bundle.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(rList)) {
							listMoreItems(rList);
							// After the append, the selection is moved near the rows that were on
							// screen. For example, a last visible index of 11 with 10 visible rows
							// selects position 11 - 10 + 2 = 3.
							adapter.notifyDataSetChanged();
							// 设置选中状态
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(SearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		resourcehunterAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES) {
						parseresourcehunterAds(bundle);
					} else {
						Toast.makeText(SearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Failures are ignored without a message because the promotions header is optional.
		promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if(status == LesConst.YES) {
						parseAppPromotionss(bundle);
					}
				} catch(Exception e) {
				}
			}
		};

		// Only the first page is requested here; paging starts from scroll events.
		new PullThread().start();
	}

	/**
	 * Runs the network request on the calling thread, so it must not be called on the main thread;
	 * the result goes to resourcehunterAdsHandler.
	 */
	protected void loadresourcehunterAds(int position) {
		try {
			String jsonData = new LoadAdsWS().request(context, position, 2);
			Message m = new Message();
			MsgWrapper.wrap(jsonData, m);
			resourcehunterAdsHandler.sendMessage(m);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void parseresourcehunterAds(Bundle bundle) {
		// The ad list is read from the rl key; JSON errors are printed and ignored.
		String rList = bundle.getString("rl");
		if(!Utils.isNullOrEmpty(rList)) {
			try {
				JSONArray itemArr = new JSONArray(rList);
				AdsProductListAdapter adapter = new AdsProductListAdapter(context, itemArr, null);
				adapter.addViews();
				List<View> itemList = adapter.getItems();
				if(itemList != null && itemList.size() > 0) {
					int index = 0;
					if(itemList.size() > 0) {
						View adItem = itemList.get(index);
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the search synchronously on the calling thread and fills msg for a handler. Only
	 * non-empty filters are sent, s is the number of rows to skip, and l is always
	 * LesConst.TOP_10. On an exception msg stays as created, with what 0 and empty data.
	 */
	private void pullData(Message msg, int skipNumber) {
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			if(!Utils.isNullOrEmpty(sort)) {
				paramMap.put("sort", "" + sort);
			}
			if(!Utils.isNullOrEmpty(catId)) {
				paramMap.put("filter_by_category", "" + catId);
			}
			if(!Utils.isNullOrEmpty(keyword)) {
				paramMap.put("filter_by_keyword", "" + keyword);
			}
			if(!Utils.isNullOrEmpty(price)) {
				paramMap.put("filter_by_price", "" + price);
			}
			paramMap.put("mode", AppConst.APP_ID);
			paramMap.put("product_type", AppConst.DIGITAL);
			paramMap.put("s", "" + skipNumber);
			paramMap.put("l", "" + LesConst.TOP_10);
			String jsonData = new RequestWS().request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/app/search");
			MsgWrapper.wrap(jsonData, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void parseResults(Bundle bundle) {
		// The total count is kept for the paging checks in onScrollStateChanged.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String rList = bundle.getString(AppConst.RESULT_LIST);// 当前页
		// An optional city object in the response replaces the page title with its city_name.
		String city = Utils.toStringValue(bundle.get("city"), "");
		if(!Utils.isNullOrEmpty(city)) {
			try {
				JSONObject cityobj = new JSONObject(city);
				pageTitleView.setText("同城产品：" + cityobj.getString("city_name"));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(rList == null) {
			showNoResults();
		} else {
			fillInitialResults(rList);
		}
	}

	private void showNoResults() {
		tabBoxEmptyView.setVisibility(View.VISIBLE);
	}

	private void hideNoResults() {
		tabBoxEmptyView.setVisibility(View.GONE);
	}

	/**
	 * A null list shows the empty state; other input goes to listResults.
	 */
	private void fillInitialResults(String rList) {
		if(rList != null) {
			listResults(rList);
		} else {
			showNoResults();
		}
	}

	/**
	 * Treats an empty string as no results too; otherwise it replaces the adapter and scrolls to
	 * the top.
	 */
	private void listResults(String rList) {
		loadFailedBoxView.setVisibility(View.GONE);
		if(Utils.isNullOrEmpty(rList)) {
			showNoResults();
		} else {
			initAdapter(rList);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}

	/**
	 * An empty JSON array still gets an adapter but shows the empty box. A parse error is printed
	 * and leaves the adapter field unchanged, so on the first page it stays null.
	 */
	private void initAdapter(String rList) {
		JSONArray itemArr = null;
		try {
			if(rList != null) {
				itemArr = new JSONArray(rList);
			}
			if(itemArr.length() == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}
			adapter = new ProductListRowAdapter(context, R.layout.product_item_row, itemArr, commonActivityListener);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * New rows are put into the adapter's own array so notifyDataSetChanged shows them. A short
	 * page ends paging; for example, 7 rows against a page of 10 sets hasMore to false.
	 */
	private void listMoreItems(String rList) {
		try {
			JSONArray newItems = new JSONArray(rList);
			JSONArray shownItems = adapter.getItemArr();
			for(int index = 0; index < newItems.length(); index++) {
				shownItems.put(newItems.getJSONObject(index));
			}
			if(newItems.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override// OnScrollListener有两个方法
	public void onScroll(AbsListView view, int firstVisibleItem, int allItemCount, int totalItemCount) {
		// Stores the absolute position of the last visible row, counting header and footer. For
		// example, a first visible position of 5 with 8 rows visible gives 12.
		visibleItemCount = allItemCount;
		visibleLastIndex = firstVisibleItem + allItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(adapter == null) {
			return;
		}
		// 列表最后一项的位置（含表头与底部加载项）
		int itemsLastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1) + 1;
		final int st = itemsLastIndex;
		// A page is fetched only when scrolling has stopped with the footer as the last visible
		// row.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (visibleLastIndex == st)) {
			// Paging is allowed only when the total exceeds one page and no request is pending.
			if((LesConst.TOP_10 < itemCount) && !loading) {
				loading = true;
				loadMore(st);
			}
		}
	}

	public void loadMore(final int start) {
		// Stops once the offset reaches the reported total or a short page has been seen; in that
		// case it clears loading so later scrolls are not blocked.
		if(start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			// The request runs on its own thread, and its reply goes to moreResultsHandler.
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	protected void loadAppPromotions() {
		try {
			// Requests up to TOP_5 top items for the current category and keyword on the calling
			// thread, then posts them to promotionsHandler.
			String jsonData = new ShowTopItemsWS().request(context, catId, keyword, LesConst.TOP_5);
			Message m = new Message();
			MsgWrapper.wrap(jsonData, m);
			promotionsHandler.sendMessage(m);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void parseAppPromotionss(Bundle bundle) {
		String rList = bundle.getString("rl");
		if(!Utils.isNullOrEmpty(rList)) {
			// The header is added only when the list is non-empty; hasHeader then shifts the
			// footer index used for paging.
			headerView = getLayoutInflater().inflate(R.layout.search_header_view, null);
			listViewView.addHeaderView(headerView);
			topItemsTitleView = headerView.findViewById(R.id.topItemsTitle);
			resultsBox4TopView = headerView.findViewById(R.id.resultsBox4Top);
			hasHeader = 1;
			try {
				JSONArray itemArr = new JSONArray(rList);
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, itemArr, false, true);
				adapter.addViews();
				List<View> itemList = adapter.getItems();
				if(itemList != null && itemList.size() > 0) {
					for(int index = 0; index < itemList.size(); index++) {
						View adItem = itemList.get(index);
						resultsBox4TopView.addView(adItem);
					}
				}
				// The flipper cycles through the promoted item views that were just added.
				resultsBox4TopView.startFlipping();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void reloadPage() {
		// Uses the search box text rather than the keyword field. Unlike the filter confirm, it
		// null-checks rather than empty-checks the filters, also forwards proIdNew, and carries
		// neither price nor tag.
		String keyword2 = searchInpView.getText().toString().trim();
		Bundle bundle = new Bundle();
		if(!Utils.isNullOrEmpty(keyword2)) {
			bundle.putString("k", keyword2);
		}
		if(proIdNew != null) {
			bundle.putString(LesConst.DATA_INSERTED, proIdNew);
		}
		if(sort != null) {
			bundle.putString("sort", sort);
		}
		if(exchange == LesConst.YES) {
			bundle.putString("exchange", "" + exchange);
		}
		if(top == LesConst.YES) {
			bundle.putString("top", "" + top);
		}
		if(rare == LesConst.YES) {
			bundle.putString("rare", "" + rare);
		}
		if(type != null) {
			bundle.putString("type", type);
		}
		if(itemType != null) {
			bundle.putString("item_type", itemType);
		}
		if(catId != null) {
			bundle.putString("cat_id", catId);
		}
		if(catName != null) {
			bundle.putString("cat_name", catName);
		}
		if(recommends != null) {
			bundle.putString("recommends", recommends);
		}
		bundle.putString("l", "" + pageSize);
		Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Runs the first page request off the main thread. The looper is quit before Looper.loop(), so
	 * this thread ends after the request.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			Message m = new Message();
			pullData(m, 0);
			// The message is posted whether or not pullData succeeded, so respHandler always hides
			// the loading box.
			respHandler.sendMessage(m);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

}
