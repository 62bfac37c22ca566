/*
 * Shows a paged list of job posts for the logged-in user, with a fixed first tab plus one tab per
 * subscribed tag, a category filter dialog and links to search, posting, profiles and favourites.
 * Each network load runs pullData on a worker thread, which fills a Message and posts it to one of
 * three handlers. respHandler takes the first load started in onCreate, tabRespHandler takes tab
 * or filter changes, and moreResultsHandler takes pages added when the list is scrolled to its
 * end. tabType, filterByCategory and searchByKeyword form the query, while itemCount, hasMore and
 * loading decide whether another page may be asked for. First-load results are cached in shared
 * preferences under the tab name and the current minute, so a tab click in that minute can reuse
 * them.
 */
package com.xyz.resourcehunter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.resourcehunter.product.SearchHintActivity;
import com.xyz.resourcehunter.tag.TagListActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐页
 */
public class JobRecommendsActivity extends ListActivityBase implements OnScrollListener {

	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
	/**
	 * The activity itself, kept so anonymous listeners and threads can pass it as a Context.
	 */
	private final Context context = this;

	private RelativeLayout mainPageView;
	private RelativeLayout searchBoxView;
	private EditText searchInpView;
	private ImageView iSubscribeView;
	private Button loginView;
	private ImageView refreshBtnView;

	private GridView categoriesGridView;

	/**
	 * Total result count read from RESULT_COUNT on a first or tab load. loadMore stops once its
	 * start index reaches it, and scrolling asks for more only when it exceeds LesConst.TOP_10.
	 */
	private int itemCount = 0;
	/**
	 * Cleared when a returned page has fewer than LesConst.TOP_10 rows. loadTabResults sets it
	 * back to true for a new query.
	 */
	private boolean hasMore = true;
	/**
	 * Set before a next-page request and cleared by moreResultsHandler, or by loadMore when
	 * nothing is fetched, so an idle scroll at the bottom cannot start a second request while one
	 * is running.
	 */
	private boolean loading = false;
	/**
	 * Position of the last visible list entry, counting the header view, updated on every
	 * onScroll.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private ProductListRowAdapter adapter;

	private LinearLayout tabsInnerBoxView;
	private TextView recommendTabView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout noLoginGuideBoxView;
	private LinearLayout noTagBoxView;
	private LinearLayout noResultBoxView;
	private Button exploreNowView;
	private Button subscribeNowView;

	private TransparentDialog filterDialogView;

	/**
	 * Sent as the tag parameter by pullData. A tab click replaces it with the clicked view's tag,
	 * and an empty value makes pullData send the user's whole tag set instead.
	 */
	private String tabType = "all";
	/**
	 * Category id applied by the filter dialog's confirm button, sent as filter_by_category when
	 * not empty.
	 */
	private String filterByCategory = "";
	/**
	 * Sent as filter_by_keyword when not empty.
	 */
	private String searchByKeyword = "";

	private View loadMoreView;
	private View headerView;

	/**
	 * Shown by loadTabResults and cancelled by tabRespHandler when the tab response arrives.
	 */
	public Dialog progressDialog;

	/**
	 * Each handler receives the Message that pullData filled on a worker thread and updates the
	 * views; which handler is used tells a first load, a tab or filter load and a next page apart.
	 */
	private Handler tabRespHandler;
	private Handler moreResultsHandler;
	private Handler respHandler;

	/**
	 * Category list from the user state, used by the filter dialog's pick button; the button does
	 * nothing while this is null.
	 */
	JSONArray catsJSONArray = null;

	/* list item OnClick */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		// Row views carry as their tag either a ProductItemListHolder whose item is the product,
		// or the product JSONObject itself. A view with no tag yields null and the click is
		// ignored.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			JSONObject item = null;

			if (v.getTag() instanceof ProductItemListHolder) {
				ProductItemListHolder indicator = (ProductItemListHolder) v.getTag();

				item = indicator.item;
			} else {
				item = (JSONObject) v.getTag();
			}

			if (item == null) {
				return;
			}

			goToProduct(item);
		}
	};

	private OnClickListener activityListener = new OnClickListener() {
		// Dispatches clicks by the clicked view's id; each branch below handles one group of ids.
		public void onClick(View v) {
			if (R.id.recommendTab == v.getId() || R.id.homeBrowseTab == v.getId()) {
				// The tab's tag holds its query value, which is a tag title for tabs added by
				// fillTagsNav. It becomes tabType before the tab is highlighted.
				tabType = (String) v.getTag();

				TextView selectedTabView = (TextView) v;

				selectedTabView.setTextColor(getResources().getColor(R.color.app_color));
				selectedTabView.getPaint().setFakeBoldText(true);
				LinearLayout parentNavsBoxView = (LinearLayout) v.getParent();

				// Every other tab in the same row is reset to the normal colour. The cast and the
				// tag read need each child to be a TextView with a String tag, which the tabs
				// added by fillTagsNav have.
				int nNavs = parentNavsBoxView.getChildCount();

				for (int i = 0; i < nNavs; i++) {
					TextView navView = (TextView) parentNavsBoxView.getChildAt(i);

					if (!((String) navView.getTag()).equals(tabType)) {
						navView.setTextColor(getResources().getColor(R.color.dark_grey));
						navView.getPaint().setFakeBoldText(false);
					}
				}

				// The cache key is tabType followed by the current time formatted to the minute,
				// the same key fillListResults writes after a first load. Saved results are reused
				// only within the minute they were stored; otherwise a fresh request is made.
				String dateDesc = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");

				String resultsStr = getSharedPreferences("tabs_results", Activity.MODE_PRIVATE).getString(tabType + dateDesc, "");

				if (Utils.isNullOrEmpty(resultsStr)) {
					loadTabResults();
				} else {
					// Passing false keeps this cached copy from being written back.
					fillListResults(resultsStr, false);
				}
			} else if (R.id.iSubscribe == v.getId() || R.id.subscribeNow == v.getId()) {
				Intent intentObj = new Intent(context, TagListActivity.class);

				startActivity(intentObj);
			} else if (R.id.exploreNow == v.getId()) {
				Intent intentObj = new Intent(context, TabMainActivity.class);

				startActivity(intentObj);
			} else if (R.id.searchBtnBox == v.getId() || R.id.searchInp == v.getId() || R.id.searchBox == v.getId()) {
				Intent intentObj = new Intent(context, SearchHintActivity.class);

				startActivity(intentObj);
			} else if (R.id.iPost == v.getId()) {
				// Posting needs a logged-in user. The shared edit state is cleared and set to the
				// job type before AddProductActivity opens, and anyone else gets the login popup.
				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();
					AppConst.proEditState.setProductType(AppConst.JOB);

					Intent intentObj = new Intent(context, AddProductActivity.class);

					startActivity(intentObj);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.filterBox == v.getId()) {
				popupFilterDialog();
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId() || R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				// These views carry the poster's user id as their tag, which is passed to the
				// profile page as user_id.
				String userId = v.getTag().toString();

				Bundle bundle = new Bundle();

				bundle.putString("user_id", userId);

				Intent intentObj = new Intent(context, UserHomeActivity.class);

				intentObj.putExtras(bundle);

				startActivity(intentObj);

			} else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The icon tag is "on" or "off" followed by the product id: stripping both
					// words gives the id, and the prefix gives the current state. Example: tag
					// "on42" yields id "42", the count drops by one, the icon switches to off and
					// the tag becomes "off42".
					String sTag = v.getTag().toString();
					String proId = sTag.replace("on", "").replace("off", "");
					LinearLayout iconParent = (LinearLayout) v.getParent();

					// The count view sits next to the icon under one of three ids matching the
					// three icon ids, tried in turn.
					TextView favsCntView = (TextView) iconParent.findViewById(R.id.favsCount);

					if (favsCntView == null) {
						favsCntView = (TextView) iconParent.findViewById(R.id.favsCount0);
					}

					if (favsCntView == null) {
						favsCntView = (TextView) iconParent.findViewById(R.id.favsCount1);
					}

					int favsCnt = Utils.toIntValue(favsCntView.getText());

					if (sTag.startsWith("on")) {
						favsCnt--;

						favsCntView.setText("" + favsCnt);

						ImageView favsIconView = (ImageView) v;

						favsIconView.setImageResource(R.drawable.wish_off);

						favsIconView.setTag("off" + proId);

						favsCntView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favsCnt++;

						favsCntView.setText("" + favsCnt);

						ImageView favsIconView = (ImageView) v;

						favsIconView.setImageResource(R.drawable.wish_on);

						favsIconView.setTag("on" + proId);

						favsCntView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}

					// The screen is updated before favPro is called, so the count shown does not
					// wait for the request.
					favPro(proId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId() || R.id.slideItemBox == v.getId()) {
				// Any exception here, such as a tag that is not a JSONObject, is swallowed and the
				// click does nothing.
				try {

					JSONObject item = (JSONObject) v.getTag();
					if (item == null) {
						return;
					}
					goToProduct(item);
				} catch (Exception e) {

				}

			} else if (R.id.adItem == v.getId()) {
				// Ad views carry the target URL as their tag, opened with ACTION_VIEW by whatever
				// app handles it.
				String url = (String) v.getTag();

				Uri uri = null;

				uri = Uri.parse(url);

				Intent intent = new Intent();

				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);

				context.startActivity(intent);
			} else if (R.id.login == v.getId()) {
				popupLoginWindow(null);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};

	@SuppressLint("InflateParams")
	private void popupFilterDialog() {
		// The dialog and its listeners are built once and reused. Later calls only show it again,
		// so the controls keep their last state.
		if (null == filterDialogView) {
			View popupViewMain = LayoutInflater.from(context).inflate(R.layout.common_search_filter, null);

			filterDialogView = new TransparentDialog(context, popupViewMain);

			RelativeLayout filterByOfferBoxView = (RelativeLayout) popupViewMain.findViewById(R.id.filterByOfferBox);

			// Each of the two check boxes keeps its state in its own view tag, "on" or empty, and
			// swaps the check icon to match.
			filterByOfferBoxView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String value = (String) v.getTag();
					ImageView iconView = (ImageView) v.findViewById(R.id.filterByOfferCheck);

					if (Utils.isNullOrEmpty(value)) {
						v.setTag("on");
						iconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else {
						v.setTag("");
						iconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			});

			RelativeLayout filterByCanAskQBoxView = (RelativeLayout) popupViewMain.findViewById(R.id.filterByCheckBox);

			filterByCanAskQBoxView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String value = (String) v.getTag();
					ImageView iconView = (ImageView) v.findViewById(R.id.filterByCheckBoxCheck);

					if (Utils.isNullOrEmpty(value)) {
						v.setTag("on");
						iconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else {
						v.setTag("");
						iconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			});

			final TextView categoryView = (TextView) popupViewMain.findViewById(R.id.categoryPicked);

			// A category picked earlier is shown when the dialog is first built.
			if (!Utils.isNullOrEmpty(radioCatName)) {
				categoryView.setText(radioCatName);
			}

			final ImageView pickCategoryView = (ImageView) popupViewMain.findViewById(R.id.pickCategory);

			pickCategoryView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// pickRadioCatsData comes from the base class. setRadioCatData below is the
					// hook that writes radioCatName and radioCatId into this dialog.
					if (null != catsJSONArray) {
						pickRadioCatsData(catsJSONArray);
					}
				}
			});

			final ImageView unpickCategoryView = (ImageView) popupViewMain.findViewById(R.id.unpickCategory);

			unpickCategoryView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Unpicking clears the shown label, its tag and the shared radioCatId and
					// radioCatName, so confirm then removes the category filter.
					pickCategoryView.setVisibility(View.VISIBLE);
					unpickCategoryView.setVisibility(View.GONE);

					categoryView.setText(getResources().getString(R.string.browse_by_category));
					categoryView.setTag(null);

					radioCatId = null;
					radioCatName = null;
				}
			});

			Button confirmViewBtn = (Button) popupViewMain.findViewById(R.id.confirmFilter);

			confirmViewBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String tag = (String) categoryView.getTag();

					// An empty tag clears the category filter. The tag is set by
					// setRadioCatData and cleared by the unpick button.
					if (Utils.isNullOrEmpty(tag)) {
						filterByCategory = "";
					} else {
						filterByCategory = tag;
					}

					// The new filter takes effect through a fresh first-page request for the
					// current tab.
					filterDialogView.cancel();

					loadTabResults();
				}
			});

			TextView closePopup = (TextView) popupViewMain.findViewById(R.id.closePopup);

			closePopup.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					filterDialogView.dismiss();
				}
			});
		}

		if (!filterDialogView.isShowing()) {
			filterDialogView.show();
		}
	}

	/**
	 * Copies radioCatName and radioCatId into the filter dialog's label and tag, where confirm
	 * reads the id, and swaps the pick icon for the unpick icon. It looks up views in
	 * filterDialogView, so popupFilterDialog must have built the dialog first. With no name, the
	 * label and tag stay as they were, but the icons still swap.
	 */
	@Override
	protected void setRadioCatData() {
		TextView categoryView = (TextView) filterDialogView.findViewById(R.id.categoryPicked);

		if (!Utils.isNullOrEmpty(radioCatName)) {
			categoryView.setText(radioCatName);
			categoryView.setTag(radioCatId);
		}

		ImageView pickCategoryView = (ImageView) filterDialogView.findViewById(R.id.pickCategory);

		pickCategoryView.setVisibility(View.GONE);

		ImageView unpickCategoryView = (ImageView) filterDialogView.findViewById(R.id.unpickCategory);

		unpickCategoryView.setVisibility(View.VISIBLE);
	}

	// 分享
	@SuppressLint("InlinedApi")
	private void shareTo(Drawable pictureDrawable) {
		String msg = getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT + "apps/ResourceHunter.apk";

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_SUBJECT, msg);
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		intent.putExtra("sms_body", msg);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.putExtra("Kdescription", msg);
		intent.setType("text/plain");

		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds every view and listener and adds to the list a header with the category grid and an
	 * animated load-more footer. It then sets the first visible state and creates the three
	 * handlers before PullThread starts, so the first response always has a handler to reach.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_job_recommends);

		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);

		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
		searchBoxView.setOnClickListener(activityListener);

		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);

		iSubscribeView = (ImageView) findViewById(R.id.iSubscribe);
		iSubscribeView.setOnClickListener(activityListener);
		findViewById(R.id.filterBox).setOnClickListener(activityListener);
		catsJSONArray = AppConst.userState.getCatsSet(); // the categories of the app's config, for the filter

		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);

		recommendTabView = (TextView) findViewById(R.id.recommendTab);
		recommendTabView.getPaint().setFakeBoldText(true);

		tabsInnerBoxView = (LinearLayout) findViewById(R.id.tabsInnerBox);

		recommendTabView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		listViewView = getListView();

		/* 头部 */
		headerView = getLayoutInflater().inflate(R.layout.home_header_view, null);

		// The header takes list position 0 and the footer the last position; onScrollStateChanged
		// counts both when it checks for the bottom.
		listViewView.addHeaderView(headerView);

		/* 分类 */
		categoriesGridView = (GridView) headerView.findViewById(R.id.categoriesGrid);

		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);

		View loadingImgView = loadMoreView.findViewById(R.id.loadingImg);

		loadingImgView.startAnimation(anim);

		listViewView.addFooterView(loadMoreView);

		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);

		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		noLoginGuideBoxView = (LinearLayout) findViewById(R.id.noLoginGuideBox);
		loginView = (Button) findViewById(R.id.login);
		loginView.setOnClickListener(activityListener);

		noResultBoxView = (LinearLayout) findViewById(R.id.noResultBox);
		exploreNowView = (Button) findViewById(R.id.exploreNow);
		exploreNowView.setOnClickListener(activityListener);

		noTagBoxView = (LinearLayout) findViewById(R.id.noTagBox);
		subscribeNowView = (Button) findViewById(R.id.subscribeNow);
		subscribeNowView.setOnClickListener(activityListener);

		// Chooses the login guide, the no-tag prompt or the list before any data arrives.
		updatePageViews();

		// 加载列表数据
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden whatever the outcome. A result other than YES
					// shows the failure box with a connection message instead of the list.
					dataLoadingBoxView.setVisibility(View.GONE);

					int tag = msg.what;
					Bundle bundle = msg.getData();

					if (tag == LesConst.YES) {
						readInitialResults(bundle);
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};

		// 分类点击后加载列表数据
		tabRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The dialog opened by loadTabResults is closed before the result is read, on
					// success or failure.
					if (progressDialog != null) {
						progressDialog.cancel();
					}

					int tag = msg.what;
					Bundle bundle = msg.getData();

					if (tag == LesConst.YES) {
						readTabResults(bundle);
					} else {
						Toast toast = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};

		// 列表页向下拉加载的数据
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading is cleared first, so another page can be
					// asked for even if reading this one fails.
					loadMoreView.setVisibility(View.GONE);

					loading = false;

					int tag = msg.what;
					Bundle bundle = msg.getData();

					if (tag == LesConst.YES) {
						String resultList = bundle.getString(AppConst.RESULT_LIST);

						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);

							adapter.notifyDataSetChanged();

							// visibleLastIndex - visibleItemCount + 1 is the first visible
							// position, so the selection lands one entry below it. Example: first
							// visible 5 with 7 visible gives last 11 and a selection of 11 - 7 + 2
							// = 6.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中项
						}
					} else {
						Toast toast = Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};

		// Runs the first-page request off the main thread; its result reaches respHandler.
		new PullThread().start();
	}

	/**
	 * Builds the search query from the current filter fields and the page start, calls the app's
	 * search endpoint, and lets MsgWrapper fill msg from the JSON reply. It runs on worker threads
	 * and reads tabType, filterByCategory and searchByKeyword without locking. On any exception
	 * the trace is printed and msg is left as it was; the caller still sends it, and the handler
	 * reads whatever it holds.
	 */
	private void pullData(Message msg, int startIndx) {
		try {
			Map params = new HashMap();

			if (!Utils.isNullOrEmpty(filterByCategory)) {
				params.put("filter_by_category", "" + filterByCategory);
			}

			if (!Utils.isNullOrEmpty(searchByKeyword)) {
				params.put("filter_by_keyword", "" + searchByKeyword);
			}

			// With no tab chosen, the user's whole subscribed tag set, joined by
			// Utils.parseTagSetText, is sent as the tag.
			if (Utils.isNullOrEmpty(tabType)) {
				JSONArray arr = AppConst.userState.getTagsSet();

				String tagsNames = Utils.parseTagSetText(arr);

				params.put("tag", tagsNames);
			} else {
				params.put("tag", "" + tabType);
			}

			params.put("product_type", AppConst.JOB);

			// s is the start offset and l the page size. First and tab loads start at 0, and
			// loadMore starts at the number of entries already held.
			params.put("s", "" + startIndx);
			params.put("l", "" + LesConst.TOP_10);

			String responseJson = (new RequestWS()).request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/search");

			MsgWrapper.wrap(responseJson, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a first-page request for the current tab and filter and shows a loading dialog. The
	 * flags are reset because a new query may have more pages even if the last one ran out.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;

		new PullTabThread().start();

		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));

		progressDialog.show();
	}

	/**
	 * Restarts the main tab activity on its first tab. Called by the refresh button, and by
	 * updatePageViews when the user state asks for recommendations to be reloaded.
	 */
	protected void reloadPage() {
		Bundle bundle = new Bundle();

		bundle.putString("tab", "tab1");

		Intent intent = new Intent(context, TabMainActivity.class);

		intent.putExtras(bundle);

		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		updatePageViews();
	}

	/**
	 * Swallows the back key's press so this screen is not closed by it; other keys get the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the total count and result list of the first load. Passing true makes fillListResults
	 * cache the list.
	 */
	private void readInitialResults(Bundle bundle) {
		String g_count = bundle.getString(AppConst.RESULT_COUNT);

		itemCount = Utils.toIntValue(g_count);

		String resultList = bundle.getString(AppConst.RESULT_LIST);

		fillListResults(resultList, true);
	}

	/**
	 * Same as readInitialResults, but for tab and filter loads, and the list is not cached.
	 */
	private void readTabResults(Bundle bundle) {

		String g_count = bundle.getString(AppConst.RESULT_COUNT);

		itemCount = Utils.toIntValue(g_count);

		String resultList = bundle.getString(AppConst.RESULT_LIST);

		fillListResults(resultList, false);
	}

	/**
	 * Empties the current adapter, then shows the new list, or the no-result box when resultList
	 * is null. notTab is true only for the first load, which then stores the list under tabType
	 * plus the current minute for the cache check on tab clicks.
	 */
	private void fillListResults(String resultList, boolean notTab) {
		if (adapter != null) {
			adapter.setItemArr(null);

			adapter.notifyDataSetChanged();

			listViewView.invalidate();
		}

		if (resultList != null) {
			listResults(resultList);
		} else {
			showNoResults();
		}

		if (notTab) {
			String dateDesc = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");

			getSharedPreferences("tabs_results", Activity.MODE_PRIVATE).edit().putString(tabType + dateDesc, resultList).commit();
		}
	}

	/**
	 * Shows the list and hides the failure box, replaces the adapter with one built from the JSON
	 * array text, and attaches it to the list.
	 */
	private void listResults(String jsonArrayStr) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		if (adapter != null) {
			adapter.removeAllViews();

			adapter.notifyDataSetChanged();

			listViewView.invalidate();
		}

		initAdapter(jsonArrayStr);

		setListAdapter(adapter);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Parses the result array, shows or hides the no-result box depending on whether it holds any
	 * entry, and builds a new ProductListRowAdapter over it, with commonActivityListener for
	 * clicks inside rows. Errors are printed, and when parsing fails the adapter field is not
	 * replaced.
	 */
	private void initAdapter(String jsonArrayStr) {
		JSONArray categoryArr = null;

		try {
			if (null != jsonArrayStr) {
				categoryArr = new JSONArray(jsonArrayStr);
			}

			if (categoryArr == null || categoryArr.length() == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}

			adapter = new ProductListRowAdapter(context, R.layout.product_item_row, categoryArr, commonActivityListener);

			// A page shorter than LesConst.TOP_10 must be the last one, so no more pages are asked
			// for.
			if (categoryArr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNoResults() {
		noResultBoxView.setVisibility(View.VISIBLE);
	}

	private void hideNoResults() {
		noResultBoxView.setVisibility(View.GONE);
	}

	/**
	 * Appends each object of the new page, in order, to the adapter's own item array, so the
	 * caller only needs notifyDataSetChanged. A short page ends paging the same way as in
	 * initAdapter.
	 */
	private void listMoreItems(String jsonArrayStr) {
		try {
			JSONArray categoryArr = new JSONArray(jsonArrayStr);

			JSONArray itemArr = adapter.getItemArr();

			for (int i = 0; i < categoryArr.length(); i++) {
				itemArr.put(categoryArr.getJSONObject(i));
			}

			if (categoryArr.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 监听listview滚动 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

		if (6 < visibleLastIndex) {
			headerView.setVisibility(View.INVISIBLE);
		} else if (visibleLastIndex <= 6) {
			headerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When scrolling stops with the footer as the last visible entry, asks for the next page if
	 * the total exceeds one page and no request is running. Only members may load it; others get a
	 * join prompt.
	 */
	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		if (adapter == null) {
			return;
		}
		int headerItemOffset = 1; /* add extra 1 for listView headerView */
		int footerItemOffset = 1; /* add extra 1 for loadMoreView */

		// Example: with 10 adapter entries the header sits at 0, the entries at 1 to 10 and the
		// footer at 11, so itemsLastIndex is 10 - 1 + 1 + 1 = 11.
		int itemsLastIndex = adapter.getCount() - 1 + headerItemOffset + footerItemOffset;

		// 检测拖动到底部
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex) {
			if (LesConst.TOP_10 < itemCount && !loading) {
				if (AppConst.userState.getIsMember() == 1) {
					loading = true;
					// The start index is the number of rows already held.
					loadMore(adapter.getCount());
				} else {
					popupJoinMemberComfirmDialog(getString(R.string.join_member_4_more_results));
				}
			}
		}
	}

	/* 加载更多 */
	public void loadMore(final int start) {
		// A request is made only while start is below the server's total and the last page was
		// full; otherwise loading is cleared so a later scroll can try again. The worker thread
		// fills a Message through pullData and hands it to moreResultsHandler.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);

			new Thread() {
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

	/**
	 * Chooses one of three states from the shared user state: the login guide when logged out, the
	 * no-tag prompt when logged in without tags, or otherwise the list with a rebuilt row of tag
	 * tabs. In the last case, a reload flag of 1 restarts the main tab activity through
	 * reloadPage.
	 */
	private void updatePageViews() {
		JSONArray tagsSet = AppConst.userState.getTagsSet();

		if (!AppConst.userState.isLoggedIn()) {
			dataLoadingBoxView.setVisibility(View.GONE);

			noLoginGuideBoxView.setVisibility(View.VISIBLE);
			noResultBoxView.setVisibility(View.GONE);
			noTagBoxView.setVisibility(View.GONE);
			resultListBoxView.setVisibility(View.GONE);
			tabsInnerBoxView.setVisibility(View.GONE);
		} else if (tagsSet == null || tagsSet.length() == 0) {
			dataLoadingBoxView.setVisibility(View.GONE);

			noLoginGuideBoxView.setVisibility(View.GONE);
			noResultBoxView.setVisibility(View.GONE);
			noTagBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.setVisibility(View.GONE);
			tabsInnerBoxView.setVisibility(View.GONE);
		} else {
			resultListBoxView.setVisibility(View.VISIBLE);
			tabsInnerBoxView.setVisibility(View.VISIBLE);

			fillTagsNav();

			if (AppConst.userState.getShouldReloadRecommends() == 1) {
				reloadPage();
			}
		}
	}

	/**
	 * Rebuilds the tab row from the user's tag set. The first child, the fixed tab from the
	 * layout, is kept, and one TextView per tag title is appended after it with the title as its
	 * tag, so each click sets tabType to that title. A tag whose JSON lacks a title is skipped
	 * after its trace is printed.
	 */
	@SuppressLint("InflateParams")
	private void fillTagsNav() {
		JSONArray tagsSet = AppConst.userState.getTagsSet();

		View firstTab = tabsInnerBoxView.getChildAt(0);

		tabsInnerBoxView.removeAllViews();

		tabsInnerBoxView.addView(firstTab);

		if (tagsSet != null && tagsSet.length() > 0) {
			for (int i = 0; i < tagsSet.length(); i++) {
				try {
					JSONObject tagObj = (JSONObject) tagsSet.get(i);

					String label = tagObj.getString("title");

					label = Utils.toStringValue(label, null);

					LayoutInflater inflater = LayoutInflater.from(context);

					TextView labelView = (TextView) inflater.inflate(R.layout.home_tab_item, null);

					labelView.setText(label);
					labelView.setTag(label); // 储存值
					labelView.setOnClickListener(activityListener);

					tabsInnerBoxView.addView(labelView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/* 分类点击后加载列表数据 */
	class PullTabThread extends Thread {
		/**
		 * Loads the first page for a tab or filter change and hands the result to tabRespHandler.
		 */
		public void run() {

			Message msg = new Message();

			pullData(msg, 0);

			tabRespHandler.sendMessage(msg);
		}
	}

	/* 推荐页列表数据加载 */
	class PullThread extends Thread {
		/**
		 * Loads the first page when the activity is created and hands the result to respHandler.
		 */
		public void run() {

			Message msg = new Message();

			pullData(msg, 0);

			respHandler.sendMessage(msg);
		}
	}

	/* 加载网络图片后分享 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;

		TextView textView;

		public URLImageGetter(Context context, TextView textView) {
			this.context = context;
			this.textView = textView;
		}

		/**
		 * Starts an async download of the image at source and returns null at once, so Html shows
		 * no image. When the download succeeds, the drawable goes to shareTo rather than to the
		 * text view.
		 */
		public Drawable getDrawable(String source) {
			ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask();

			asyncTask.execute(source);

			return null;
		}

		/**
		 * The bounds are the full display width, with three quarters of it as height. Example: a
		 * 1080-wide display gives a 1080 by 810 box. The cast needs the context to be an Activity.
		 */
		public Rect getDefaultImageBounds(Context ctx) {
			Display disp = ((Activity) ctx).getWindowManager().getDefaultDisplay();
			int width = disp.getWidth();
			int height = width * 3 / 4;

			Rect r = new Rect(0, 0, width, height);

			return r;
		}

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			@Override
			protected void onPostExecute(Drawable result) {
				// A failed fetch returns null, and nothing is shared.
				if (result != null) {
					shareTo(result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				String source = params[0];

				return fetchDrawable(source);
			}

			/**
			 * Downloads and decodes the image, converts it to a bitmap and wraps it again,
			 * returning null on any error. The bounds are then set to fit inside
			 * getDefaultImageBounds without enlarging the image.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;

				try {
					URL url = new URL(urlString);
					InputStream in = url.openStream();
					Drawable dr = Drawable.createFromResourceStream(context.getResources(), null, in, "", null);
					Bitmap mBitmap = ImageUtil.drawableToBitmap(dr);

					maxZoom(mBitmap);

					drawable = new BitmapDrawable(getResources(), mBitmap);
				} catch (Exception e) {
					return null;
				}

				// 手动设置大小
				Rect rect = getDefaultImageBounds(context);

				int scaleWidth = rect.width();
				int scaleHeight = rect.height();

				double scale1 = (double) drawable.getIntrinsicWidth() / (double) scaleWidth;
				double scale2 = (double) drawable.getIntrinsicHeight() / (double) scaleHeight;

				// The larger ratio decides, so both sides fit, and a ratio below 1 is raised to 1
				// so small images keep their size. Example: a 2160 by 1000 image in a 1080 by 810
				// box gives ratios 2 and about 1.23, so the bounds become 1080 by 500.
				double maxZoomScale = scale1 > scale2 ? scale1 : scale2;

				if (maxZoomScale < 1) {
					maxZoomScale = 1;
				}

				drawable.setBounds(0, 0, (int) ((double) drawable.getIntrinsicWidth() / maxZoomScale), (int) ((double) drawable.getIntrinsicHeight() / maxZoomScale));

				return drawable;
			}
		};
	}
}
