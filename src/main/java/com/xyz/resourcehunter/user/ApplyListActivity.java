/*
 * Shows a user's applied-for items as a paged list, fetched from the web service's /users/applies
 * endpoint using the user_id passed in the intent. onCreate builds the views and starts
 * PullThread, which requests the first page from offset 0 and posts the reply to respHandler.
 * respHandler fills the adapter or shows a no-results or failure box. Scrolling idle onto the
 * load-more footer calls loadMore, which fetches the next page on a new thread and hands it to
 * moreResultsHandler, which appends it to the adapter's array. The loading, hasMore and itemCount
 * fields, shared by these steps, stop duplicate or needless page requests.
 */
package com.xyz.resourcehunter.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyListActivity extends ListActivityBase implements
		AbsListView.OnScrollListener{

	/**
	 * Kept so the anonymous listeners and handlers can reach the activity as a Context.
	 */
	private final Context context = this;
	/**
	 * Total result count reported by the server on the first page; loadMore asks for more only
	 * while the next start offset is below it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared once a page returns fewer than LesConst.TOP_10 items, which ends paging.
	 */
	private boolean hasMore = true;
	/**
	 * Set before a page request and cleared when it finishes or is refused, so one idle scroll at
	 * the footer can't start a second request.
	 */
	private boolean loading = false;
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Zero means the list has no header row, so onScrollStateChanged adds no extra index for one.
	 */
	private int hasHeader = 0;
	
	/**
	 * Footer row with a spinning image, shown while a further page loads.
	 */
	private View loadMoreView;
	private ProductListRowAdapter adapter;
	private Handler respHandler;
	private Handler moreResultsHandler;
	
	public Dialog progressDialog;

	//Tags parameters
	private ImageView backBtnView;
	private TextView pageTitleView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout noResultsFoundBoxView;
	private ImageView refreshBtnView;

    //Bundle Parameters
    private String userId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_apply_list);
		
		//Intent extras
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			userId = bundle.getString("user_id");
		}
		
		//Tags
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

	    resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
    	listViewView = getListView();
    	LayoutInflater inflater = getLayoutInflater();
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		View loadingImgView = loadMoreView.findViewById(R.id.loadingImg);
		loadingImgView.startAnimation(animation);
        listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener); 
        
        noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);

        //Handles threads message
        respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					// A what of LesConst.YES marks a successful request; any other value is shown
					// as a connection failure.
					int cstatus = msg.what;
					Bundle bundle = msg.getData();
					if (cstatus == LesConst.YES) {
						parseResults(bundle);
					} else {
						//CONN_NOT_AVAILABLE
						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					//DATA_UNLOADED
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		//more data handler
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The footer is hidden and loading cleared before parsing, so a failed or
					// empty page still allows the next scroll to retry.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					int cstatus = msg.what;
					Bundle bundle = msg.getData();
					if (cstatus == LesConst.YES) {
						String results = bundle.getString(AppConst.RESULT_LIST);
						
						if (!Utils.isNullOrEmpty(results)) {
							listMoreItems(results);
							adapter.notifyDataSetChanged();
							// visibleLastIndex minus visibleItemCount plus one is the old first
							// visible row, so this selects the row below it; for example, rows 5
							// to 10 visible gives 10 - 6 + 2 = 6.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 2);
						}
					} else {
						//CONN_NOT_AVAILABLE
						Toast.makeText(context, getResources().getString(
								R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e1) {
					//DATA_UNLOADED
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		//Run the thread
        new PullThread().start();
	}
	
	@Override
	protected void reloadPage(){
		Bundle bundle = new Bundle();
		bundle.putString("user_id", userId);
		// pageSize comes from ListActivityBase and is passed on as the l extra; the current screen
		// is not finished, so the new one opens on top of it.
		bundle.putString("l", pageSize + "");
		Intent newIntent = new Intent(context, ApplyListActivity.class);
		newIntent.putExtras(bundle);
		startActivity(newIntent);
	}
	
	/**
	 * Fills msg from the server reply for offset s; if the request throws, msg is sent on
	 * unwrapped, and the handler's status check then decides what is shown.
	 */
	private void pullData(Message msg, int s){
    	try {
    	    Map<String, String> mappedArgs = new HashMap<String, String>();
    	    mappedArgs.put("uid", "" + userId);
    	    mappedArgs.put("s", "" + s);
    	    // Each request asks for LesConst.TOP_10 items, the same number listMoreItems compares
    	    // against to detect the last page.
    	    mappedArgs.put("l", "" + LesConst.TOP_10);
    	    String respMsg = new RequestWS().request(context, 
    				mappedArgs, LesConst.WEB_SERVICE_ROOT
    			+ "/users/applies");
    	    MsgWrapper.wrap(respMsg, msg);
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    }
    
    private void parseResults(Bundle bundle){
    	// Stored for loadMore's start < itemCount check.
    	itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String results = bundle.getString(AppConst.RESULT_LIST);
		// A null list shows the no-results box; an empty string is caught later in listResults.
		if(results == null){
			showNoResults();
		}else{
	        fillInitialResults(results);
		}
    }
    
    private void showNoResults(){
    	resultListBoxView.setVisibility(View.GONE);
    	noResultsFoundBoxView.setVisibility(View.VISIBLE);
    }

    private void hideNoResults(){
    	resultListBoxView.setVisibility(View.VISIBLE);
    	noResultsFoundBoxView.setVisibility(View.GONE);
    }
    
    private void fillInitialResults(String results){
    	if(results != null){
    		listResults(results);
    	}else{
    		showNoResults();
    	}
    }
    
    private void listResults(String results){
    	loadFailedBoxView.setVisibility(View.GONE);
		if (Utils.isNullOrEmpty(results)) {
			showNoResults();
		} else {
			initAdapter(results);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Resets the view to the top after the first page is bound.
            listViewView.scrollTo(0, 0);	
		}
    }
    
	private void initAdapter(String results) {
		JSONArray items = null;
		try {
			if (results != null) {
				items = new JSONArray(results);
			}
			// An empty JSON array still builds an adapter, but the no-results box is shown in
			// place of the list.
			if (items.length() == 0) {
				showNoResults();
			} else {
				hideNoResults();
			}
			adapter = new ProductListRowAdapter(context,
					R.layout.product_item_row, items,
					commonActivityListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// add more list data
	private void listMoreItems(String results) {
		try {
			// New items go into the adapter's own array, so notifyDataSetChanged in the handler is
			// what makes them appear.
			JSONArray items = new JSONArray(results);
			JSONArray itemArr = adapter.getItemArr();
			for (int i = 0; i < items.length(); i++) {
				itemArr.put(items.getJSONObject(i));
			}
			// A short page is taken as the last one; for example, 7 items against a page of 10
			// sets hasMore to false.
			if (items.length() < LesConst.TOP_10) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Index of the lowest visible row, counting header and footer; rows 5 to 10 visible gives
		// 5 + 6 - 1 = 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null) {
			return;
		}
		int itemsLastIndex = adapter.getCount() - 1;
		// last index includes the optional header and the load-more footer
		int lastIndex = itemsLastIndex + (hasHeader == 0 ? 0 : 1) + 1;
		// State 0 is the idle scroll state, so a page loads only once scrolling stops with the
		// footer in view.
		if (scrollState == 0 && visibleLastIndex == lastIndex && !loading) {
			loading = true;
			loadMore(lastIndex);
		}
	}
	
	public void loadMore(final int start) {
		// When no request is made, loading must be reset here, since no handler runs to clear it.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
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

	class PullThread extends Thread {
		@Override
		public void run() {
			// Prepares a Looper on this worker thread before the request runs. It is quit before
			// Looper.loop(), so this thread ends after sending its message.
			Looper.prepare();
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Photo and name views carry a user id in their tag; favourite icons carry on or off
			// followed by an item id.
			if (R.id.backBtn == v.getId()) {
				back();
			}else if (R.id.posterPhoto == v.getId()
					|| R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()) {
				String targetUserId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", targetUserId);
				Intent newIntent = new Intent(context, UserHomeActivity.class);
				newIntent.putExtras(bundle);
				startActivity(newIntent);
			} else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String selector = v.getTag().toString();
					// For a tag of on42, itemId becomes 42; the count drops by one and the tag
					// flips to off42, and an off tag does the reverse.
					String itemId = selector.replace("on", "").replace("off", "");
					LinearLayout panel = (LinearLayout) v.getParent();
					TextView counter = (TextView) panel.findViewById(R.id.favsCount);
					// The favourite counter may have any of three ids depending on the row layout,
					// so each is tried in turn.
					if(counter == null)counter = (TextView) panel.findViewById(R.id.favsCount0);
					if(counter == null)counter = (TextView) panel.findViewById(R.id.favsCount1);
					
					int count = Utils.toIntValue(counter.getText());
					if (selector.startsWith("on")) {
						count--;
						counter.setText(count + "");
						ImageView favIcon = (ImageView) v;
						favIcon.setImageResource(R.drawable.wish_off);
						favIcon.setTag("off" + itemId);
						counter.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						count++;
						counter.setText(count + "");
						ImageView favIcon = (ImageView) v;
						favIcon.setImageResource(R.drawable.wish_on);
						favIcon.setTag("on" + itemId);
						counter.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					
					// The icon, count and colour change before favPro(itemId) is called with the
					// item's id.
					favPro(itemId);
					
				} else {
					// Not logged in: the icon is left unchanged and the login popup opens.
					popupLoginWindow(null);
				}
				
			} else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				try {
					JSONObject obj = (JSONObject) v.getTag();
					goToProduct(obj);
				} catch (Exception e) {
					
				}
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View v,
				int position, long id) {
			
			if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				JSONObject itemObj = null;
				Object obj = v.getTag();
				// Row tags may be a ProductItemListHolder wrapping the item or the item's
				// JSONObject itself.
				if (obj instanceof ProductItemListHolder) {
					itemObj = ((ProductItemListHolder) obj).item;
				} else {
					itemObj = (JSONObject) v.getTag();
				}
				goToProduct(itemObj);

			} else if (R.id.adItem == v.getId()) {
				// Ad rows carry their link as a String tag, which is opened with ACTION_VIEW.
				String url = (String) v.getTag();
				// open the ad link
				Uri uri = Uri.parse(url);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				context.startActivity(intent);
			}
			
		}
	};

}
