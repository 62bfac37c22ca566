/*
 * Shows shops returned by MyShopsWS as a pickable list, loaded one page at a time. onCreate wires
 * the views and starts PullThread, which fetches the first page with top 0 and posts it to
 * respHandler. That handler builds the adapter, or shows the login screen, an error toast or a
 * failure box. When a scroll stops with the footer visible, loadMore starts a worker thread that
 * posts the next page to moreResultsHandler, which appends it. The loading and hasMore flags are
 * shared by the scroll callbacks and that handler: they stop a second page request while one is
 * pending, and stop paging after a short page. Tapping an active shop opens PickItemTimeActivity
 * with its id and name.
 */
package com.xyz.resourcehunter.profile.billboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.JsonPickBizListAdapter;
import com.xyz.adapter.holder.PickItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.billboard.PickItemTimeActivity;
import com.xyz.resourcehunter.shop.ShopAccountActivity;
import com.xyz.resourcehunter.webservice.endpoint.profile.MyShopsWS;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickShopsActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	private final Context context = this;
	public Dialog loadingDialog;
	private LinearLayout dataLoadingBoxView;
	private ImageView backBtnView, refreshBtnView;
	private TextView postBtnView, loadFailedTextView;
	private LinearLayout noResultsFoundBoxView, loadFailedBoxView;
	private Button postFirstBtnView;
	private JsonPickBizListAdapter adapter;
	/**
	 * Sent as the business type on every MyShopsWS request, since both the first page and later
	 * pages go through pullData.
	 */
	private String bizType = "shop";
	/**
	 * Total taken from the first reply; loadMore asks for another page only while the number of
	 * loaded items is below it.
	 */
	private int resultCount = 0;
	private View loadMoreView;
	/**
	 * hasMore turns false once a page returns fewer than LesConst.TOP_20 items. loading is set
	 * when a page request starts, and cleared by moreResultsHandler or by loadMore when there is
	 * nothing to fetch.
	 */
	private boolean hasMore = true, loading = false;
	private int visibleLastIndex = 0;// Visible last index.
	private int visibleItemCount;// Visible item count.
	private Handler moreResultsHandler, respHandler;
	/**
	 * Never assigned in this class, so it stays 0 and the index arithmetic in onScrollStateChanged
	 * adds no header offset.
	 */
	private int hasHeader = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_shop_list);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		postBtnView = (TextView) findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		listViewView = getListView();
		// The footer's loading image spins while a page is fetched; moreResultsHandler hides the
		// footer when the page arrives.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// set animation
		Animation operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		View loadingImgView = loadMoreView
				.findViewById(R.id.loadingImg);
		loadingImgView.startAnimation(operatingAnim);
		listViewView.addFooterView(loadMoreView); // Set footer view first, then
													// set adapter.

		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		// Handles the reply to the first-page request: success fills the list, while a failure
		// either opens the login screen, shows an error toast or shows the failure box. Any
		// exception while reading the reply shows the data-not-loaded box.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					if (resultCode == LesConst.YES) {
						readResults(bundle);
					} else {
						String notLoggedIn = bundle
								.getString(LesConst.LOGGED_IN);
						// The checks run in order and each returns early, so only the first
						// non-empty value acts; if none is set, the connection failure box is
						// shown.
						if (!Utils.isNullOrEmpty(notLoggedIn)) {
							Bundle extras = new Bundle();
							extras.putString("tip", getString(R.string.not_login_tip));
							Intent it = new Intent(PickShopsActivity.this, LoginActivity.class);
							it.putExtras(extras);
							startActivity(it);
							return;
						}
						String err404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(PickShopsActivity.this, err404,
									Toast.LENGTH_SHORT).show();
							return;
						}
						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(PickShopsActivity.this, err500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Handles a later page. The footer is hidden and loading is cleared before the reply is
		// read, so even a failed page lets the next idle scroll try again.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					// Allow the next page to be requested.
					loading = false;
					int resultCode = msg.what;
					Bundle bundle = msg.getData();
					if (resultCode == LesConst.YES) {
						String resultList = bundle
								.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							// Keeps the list near where the user was: with visibleLastIndex 20 and
							// 8 rows visible, the first visible row was 13, and the selection goes
							// to 20 - 8 + 1 + 1 = 14.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 1 + 1); // set last
																	// show
																	// position
																	// :
																	// visibleLastIndex
																	// -
																	// visibleItemCount
																	// + 1
						}
					} else {
						String notLoggedIn = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(notLoggedIn)) {
							Bundle extras = new Bundle();
							extras.putString("tip", getString(R.string.not_login_tip));
							Intent it = new Intent(PickShopsActivity.this, LoginActivity.class);
							it.putExtras(extras);
							startActivity(it);
							return;
						}
						String err404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(PickShopsActivity.this, err404,
									Toast.LENGTH_SHORT).show();
							return;
						}
						String err500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err500)) {
							Toast.makeText(PickShopsActivity.this, err500,
									Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// The first page is fetched off the main thread, and respHandler receives the reply.
		new PullThread().start();
	}
	
	/**
	 * Fills msg from a MyShopsWS request for up to LesConst.TOP_20 shops, passing top as given. If
	 * the request throws, the trace is printed and msg is sent as it stands.
	 */
	private void pullData(Message msg, int top) {
		try {
			MsgWrapper.wrap(new MyShopsWS().request(context, bizType, null,
					top, LesConst.TOP_20), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * resultCount is set from this first reply and bounds all later paging. An empty list string
	 * shows the no-results box and leaves adapter null, so onScrollStateChanged never starts
	 * paging.
	 */
	private void readResults(Bundle bundle) {
		resultCount = Utils
				.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultList)) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			listResults(resultList);
			setListAdapter(adapter);
			if (adapter != null) { // none for an empty list, which shows the no-results box
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hides any earlier failure box, then builds the adapter only for a non-empty array. A JSON
	 * parse error is printed and leaves adapter as it was.
	 */
	private void listResults(String resultList) {
		loadFailedBoxView.setVisibility(View.GONE);
		try {
			JSONArray resultArray = new JSONArray(resultList);
			if (resultArray.length() == 0) {
				noResultsFoundBoxView.setVisibility(View.VISIBLE);
			} else {
				adapter = new JsonPickBizListAdapter(context,
						R.layout.pick_biz_list_item, resultArray,
						activityListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Appends a later page to the existing adapter. A page shorter than LesConst.TOP_20, such as 7
	 * items, is taken as the last one and sets hasMore false. A parse error is ignored and leaves
	 * hasMore unchanged.
	 */
	private void listMoreItems(String listStr) {
		try {
			JSONArray resultArray = new JSONArray(listStr);

			adapter.addViews(resultArray);
			adapter.notifyDataSetChanged();

			int resultNum = resultArray.length();
			if (resultNum < LesConst.TOP_20) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only recorded here; the load decision waits until the scroll goes idle in
		// onScrollStateChanged.
		this.visibleItemCount = visibleItemCount;
		 visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// No list loaded yet.
		if (adapter == null) {
			return;
		}
		// With 20 items and no header, the rows are 0 to 19 and the footer sits at 20, so
		// loadMore(20) passes 20 as top.
		int itemsLastIndex = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1); // Dataset
																		// last
																		// index
		int lastIndex = itemsLastIndex + 1; // Load More View is the last.
		// A load starts only when the scroll is idle, the footer is the last visible row and no
		// request is pending.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			// It's time to loading more items.
			loading = true;
			loadMore(lastIndex);
		}
	}

	public void loadMore(int top) {
		// With resultCount 20 and 20 items loaded, top equals resultCount, so no request is made.
		if (top < resultCount && hasMore) {
			// Show loading box.
			loadMoreView.setVisibility(View.VISIBLE);
			final int start = top;
			// The request runs on a worker thread, and its reply goes to moreResultsHandler.
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			// Nothing to fetch, so the flag is released at once.
			loading = false;
		}
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.postBtn == v.getId()
					|| R.id.postFirstBtn == v.getId()) {
				Intent it = new Intent(PickShopsActivity.this,
						ShopAccountActivity.class);
				startActivity(it);
			} else if (R.id.refreshBtn == v.getId()) {
				// Starts this activity again, which runs onCreate and loads the list from the
				// first page.
				Intent it = new Intent(PickShopsActivity.this,
						PickShopsActivity.class);
				startActivity(it);
			}
		};
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			JSONObject itemObject = null;
			try {
				// Rows are recognised by a PickItemListHolder tag. Any other view, or a row with
				// no item object, is ignored.
				Object obj = view.getTag();
				if (obj instanceof PickItemListHolder) {
					PickItemListHolder holder = (PickItemListHolder) obj;
					itemObject = holder.itemObj;
				}

				if (itemObject == null) {
					return;
				}

				// Only a shop with status 1 can be picked. A missing status, id or name throws a
				// JSONException, which the empty catch swallows, so the tap does nothing.
				int itemState = itemObject.getInt("status");
				if (itemState != 1) {
					Toast.makeText(PickShopsActivity.this,
							getResources().getString(R.string.DATA_INVALID),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Pass the picked shop on to the next screen
				Bundle bundle = new Bundle();
				bundle.putString("item_id", itemObject.getString("id"));
				bundle.putString("item_type", AppConst.INTERACTION_SHOP);
				bundle.putString("item_title", itemObject.getString("name"));

				Intent it = new Intent(PickShopsActivity.this, PickItemTimeActivity.class);
				it.putExtras(bundle);
				startActivity(it);
			} catch (Exception e) {
			}
		}
	};
	
	class PullThread extends Thread {
		public void run() {
			// The looper is prepared before pullData runs, which lets the request code make
			// handlers or toasts on this thread. It is quit before Looper.loop(), so the thread
			// ends after the reply is sent.
			Looper.prepare();
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
