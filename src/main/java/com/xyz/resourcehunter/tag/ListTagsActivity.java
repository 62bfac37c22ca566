/*
 * Shows the signed-in user's own items from the myvaluestuff web service in a paged list, fetches
 * more pages as the user scrolls to the end, and drops an entry after a remove reply. Every
 * request runs on a worker thread, which posts a wrapped Message to one of three handlers built in
 * onCreate: respHandler for the first page, moreResultsHandler for later pages and removeHandler
 * for removals. parseResult creates the adapter that holds the items. The scroll callbacks,
 * itemCount, hasMore and the loading flag decide when loadMore asks for the next offset. When the
 * user is not logged in, nothing is fetched, so the adapter stays null and scrolling does nothing.
 */
package com.xyz.resourcehunter.tag;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProfileValueStuffAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListTagsActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {

	private final Context context = this;
	private LinearLayout loadFailedBoxView;
	private LinearLayout resultListBoxView;
	private ListView listViewView;
	private RelativeLayout backBtnBoxView;
	private TextView loadFailedTextView;
	private TextView postBtnView;
	private ImageView refreshBtnView;
	private View loadMoreView;
	/**
	 * The count of all the user's items, from the first page's reply; loadMore fetches while start
	 * is below it.
	 */
	private int itemCount = 0;
	/**
	 * Rows on screen at the last onScroll, footer included; used to place the selection after a
	 * page is appended.
	 */
	private int visibleItemCount;
	/**
	 * True from the moment a load is triggered until moreResultsHandler runs or loadMore finds
	 * nothing to fetch, so a second idle scroll cannot start a parallel request.
	 */
	private boolean loading = false;
	/**
	 * Cleared once a page comes back shorter than pageSize and never set again on this instance.
	 */
	private boolean hasMore = true;

	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler removeHandler;
	public Dialog loadingDialog;

	/**
	 * Null until the first page's reply is parsed with a non-empty list text.
	 */
	ProfileValueStuffAdapter adapter = null;

	private int visibleLastIndex = 0; // keep track of scrolling

	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.postBtn == v.getId()) {
				Intent intent = new Intent(context, AddTagMetaActivity.class);
				startActivity(intent);
			} else if (R.id.likeBtn == v.getId()) {
				try {
					JSONObject data = (JSONObject) v.getTag();
					String dataId = data.getString("id");

				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.favBtn == v.getId()) {
				try {
					JSONObject data = (JSONObject) v.getTag();
					String dataId = data.getString("id");

				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Starts a fresh copy of this screen, which loads the first page again in its own
				// onCreate.
				Intent intent = new Intent(context, ListTagsActivity.class);
				startActivity(intent);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_value_stuff_list);

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		postBtnView = (TextView) findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		listViewView = getListView();

		/* ------- load more ------ */

		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation circle_anim = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(circle_anim);

		// The footer is added before any adapter is set, since parseResult sets the adapter later;
		// on older Android versions addFooterView fails after setAdapter.
		listViewView.addFooterView(loadMoreView);

		listViewView.setOnScrollListener(this);

		/*
		 * ------------------------- responses
		 * ---------------------------------
		 */

		respHandler = new MessageHandler() {

			// Handles the first page. Checks run in a fixed order: login marker, then server 404
			// text, then 500 text. Only when none of these is present is the failure box shown
			// with the connection message. Any exception shows the box with DATA_UNLOADED instead.
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();
					if (msg.what == LesConst.YES) {
						parseResult(bundle);
					} else {
						String loginRedirect = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginRedirect)) {
							popupLoginWindow(null);
						} else {
							String txt404 = bundle
									.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(txt404)) {
								Toast.makeText(context, txt404,
										Toast.LENGTH_SHORT).show();
							} else {
								String txt500 = bundle
										.getString(LesConst.ERROR_500);
								if (!Utils.isNullOrEmpty(txt500)) {
									Toast.makeText(context, txt500,
											Toast.LENGTH_SHORT).show();
								} else {
									loadFailedTextView
											.setText(getResources()
													.getString(
															R.string.CONN_NOT_AVAILABLE));
									loadFailedBoxView
											.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading cleared before anything else, so a failed
					// or empty reply still lets the next idle scroll try again.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int action = msg.what;
					Bundle bundle = msg.getData();
					if (action == LesConst.YES) {
						readMoreResults(bundle);
					} else {
						String loginRedirect = bundle
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginRedirect)) {
							popupLoginWindow(null);
						} else {
							String txt500 = bundle
									.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(txt500)) {
								Toast.makeText(context, txt500,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										context,
										getResources().getString(
												R.string.CONN_NOT_AVAILABLE),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.data_unloaded),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// respHandler is assigned above, so the thread has a handler to post to. When logged out
		// nothing is requested and the list stays empty.
		if (AppConst.userState.isLoggedIn()) {
			PullThread pt = new PullThread();
			pt.start();
		}

		removeHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int action = msg.what;
					Bundle responseData = msg.getData();
					if (action == LesConst.YES) {

						Toast.makeText(
								context,
								getResources().getString(
										R.string.REMOVED),
								Toast.LENGTH_SHORT).show();

						// The id is taken from the reply's bundle, not from the id that was sent,
						// so the list only drops the item the reply names.
						String itemId = responseData.getString("item_id");
						updateRemoveData(itemId);
					} else {
						String loginRedirect = responseData
								.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginRedirect)) {

							// Unlike the other handlers, a login marker here opens LoginActivity
							// with a tip instead of the popup.
							Bundle bundle = new Bundle();
							bundle.putString("tip",
									getString(R.string.not_login_tip));
							Intent intent = new Intent(context,
									LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);

						} else {
							String txt404 = responseData
									.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(txt404)) {
								Toast.makeText(context, txt404,
										Toast.LENGTH_SHORT).show();
							} else {
								String txt500 = responseData
										.getString(LesConst.ERROR_500);
								if (!Utils.isNullOrEmpty(txt500)) {
									Toast.makeText(context, txt500,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(
											context,
											getResources().getString(
													R.string.CONN_NOT_AVAILABLE),
											Toast.LENGTH_SHORT).show();
								}
							}
						}

					}
				} catch (Exception e) {
					Toast.makeText(
							context,
							getResources().getString(
									R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	/*-------------------------------- listview --------------------------------*/

	class PullThread extends Thread {
		@Override
		public void run() {
			// Always asks for offset 0; later offsets come from loadMore.
			Message m = new Message();
			pullData(m, 0);
			respHandler.sendMessage(m);
		}
	}

	private void pullData(Message m, int start) {
		try {
			Map postData = new HashMap();
			// The offset travels as the string parameter "s"; 0 requests the first page.
			postData.put("s", start + "");
			RequestWS rws = new RequestWS();
			String jsonStr = rws.request(context, postData,
					LesConst.WEB_SERVICE_ROOT + "/profile/myvaluestuff");

			// Exceptions are only printed; the caller still sends m, so the handler gets a Message
			// with whatever was filled in.
			MsgWrapper.wrap(jsonStr, m);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseResult(Bundle bundle) {
		String result = bundle.getString(AppConst.RESULT_LIST);
		// itemCount is set even when the list text is empty, and it is the bound that loadMore
		// checks.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		if (!Utils.isNullOrEmpty(result)) {
			try {
				// JSON parse errors are swallowed, leaving the previous adapter and the failure
				// box as they were.
				JSONArray jsonArray = new JSONArray(result);
				// An empty array still gets an adapter, so the footer index and scroll logic work;
				// only the failure box text changes.
				if (jsonArray.length() > 0) {
					loadFailedBoxView.setVisibility(View.GONE);
				} else {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_EMPTY));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}

				/* ------ customized data model ----------- */

				adapter = new ProfileValueStuffAdapter(context,
						R.layout.value_stuff_item, jsonArray, activityListener);
				setListAdapter(adapter);

				adapter.notifyDataSetChanged();
				listViewView.scrollTo(0, 0);

			} catch (Exception e) {
			}

		}
	}

	private void readMoreResults(Bundle bundle) {
		String result = bundle.getString(AppConst.RESULT_LIST);
		// An empty list text adds nothing and leaves hasMore as it was, so the next idle scroll at
		// the end asks for the same offset again.
		if (!Utils.isNullOrEmpty(result)) {
			listMoreItems(result);
			adapter.notifyDataSetChanged();
			// Example: with rows 12 to 19 on screen, visibleLastIndex 19 and visibleItemCount 8
			// give 19 - 8 + 2 = 13, one row below the previous first visible row.
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // set
																				// at
																				// top
																				// in
																				// listview
		}
	}

	private void listMoreItems(String result) {
		try {
			JSONArray resultArray = new JSONArray(result);
			adapter.appendViews(resultArray);
			adapter.notifyDataSetChanged();
			// A short page marks the end, so loadMore stops even while start is still below
			// itemCount.
			if (resultArray.length() < pageSize) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	/*----------- remove item -----------------*/

	private void removeItem(final String itemId) {
		// The Message is only sent when the request and the wrapping succeed. An exception leaves
		// removeHandler without a reply and the list unchanged.
		new Thread() {

			@Override
			public void run() {

				try {
					Map params = new HashMap();
					// Prefixing "" turns a null id into the text "null" instead of storing null.
					params.put("item_id", "" + itemId);

					RequestWS rws = new RequestWS();
					String jsonStr = rws.request(context, params,
							LesConst.WEB_SERVICE_ROOT
									+ "/profile/removevaluestuff");
					Message m = new Message();
					MsgWrapper.wrap(jsonStr, m);
					removeHandler.sendMessage(m);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}.start();
	}

	private void updateRemoveData(String itemId) {
		try {

			// Builds a new array without the matching entries: every item whose "id" equals itemId
			// is dropped, and the rest keep their order. An item without "id" throws; the catch
			// then keeps the old array, and nothing is removed.
			JSONArray itemArr = new JSONArray();
			JSONArray oldItemArr = adapter.getItemArr();
			for (int i = 0; i < oldItemArr.length(); i++) {
				JSONObject item = oldItemArr.getJSONObject(i);
				if (!item.getString("id").equals(itemId)) {
					itemArr.put(item);
				}
			}
			adapter.setItemArr(itemArr);
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*------------------------ Scrolling done here -----------------------------*/

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Called repeatedly while scrolling; the counts include the footer row.
		this.visibleItemCount = visibleItemCount;
		// Example: first visible row 12 with 8 rows shown gives 12 + 8 - 1 = 19.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Before the first page is parsed there is no adapter and no footer position to compare
		// against.
		if (adapter == null) {
			return;
		}
		// The footer sits right after the adapter's rows, so its position equals getCount(). With
		// 20 items the footer is row 20; coming to rest with it as the last visible row calls
		// loadMore(20), which sends "s" = 20.
		int lastIndex = adapter.getCount() - 1 + 1; // add the more views'
													// footer
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			// loading is set before loadMore, which clears it when there is nothing to fetch.
			loading = true;
			loadMore(lastIndex); // continue loading
		}
	}

	public void loadMore(final int start) {
		// Example: itemCount 20 and start 20 fail the first test, so the footer is hidden, loading
		// is cleared and no request is sent.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);

			new Thread() {
				@Override
				public void run() {

					Message m = new Message();
					pullData(m, start);
					moreResultsHandler.sendMessage(m);

				}
			}.start();
		} else {
			loadMoreView.setVisibility(View.GONE);
			loading = false;
		}
	}

}
