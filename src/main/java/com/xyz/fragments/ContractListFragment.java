/*
 * Shows the signed-in user's contracts as a paged list, with status tabs and two apply-type
 * toggles that narrow what the server returns. Every network call runs on a worker thread:
 * pullData or an inline request posts the wrapped response as a Message to one of five handlers,
 * which then update views and the adapter. The filter fields applyType, filterBy and filterType
 * become request parameters, while itemCount, hasMore and loading decide whether scrolling to the
 * footer fetches another page. A status change goes from the confirm dialog to manageContract,
 * then manageContractHandler, then updateContractStatus, which edits the adapter's JSON rows in
 * place.
 */
package com.xyz.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.xyz.adapter.MyContractsAdapter;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.profile.contract.ContractActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the list's scroll listener, so that an idle scroll that has brought the footer row
 * into view can request the next page.
 */
public class ContractListFragment extends FragmentBase implements AbsListView.OnScrollListener {
	
	/**
	 * respHandler takes a first page, which replaces the list, and moreResultsHandler takes a
	 * later page, which is appended.
	 */
	private Handler respHandler;
	private Handler moreResultsHandler;
	
	private Handler manageContractHandler;
	private Handler updOrderHandler;
	private Handler delItemHandler;
	
	/**
	 * Makes sure the first pull runs once only, from onCreateView when already signed in or from
	 * onResume after a later sign-in.
	 */
	private boolean firstLoaded = false;
	
	private String subject = "";

	public String paymentId = "";
	
	/**
	 * These three fields are sent as apply_type, filter_by and status on every list request, so
	 * changing one and pulling again re-filters the list.
	 */
	private String applyType = "";
	private String filterBy = "";
	private String filterType = "";
	
	/**
	 * Total result count from the last first-page response; loadMore only asks for more while the
	 * next offset is below it.
	 */
	private int itemCount = 0;
	
	private String lastNewStatus = null;
	private String lastContractId = null;

	private String lastRecommendId = null;
	
	/**
	 * hasMore turns false once a page returns fewer than TOP_15 rows, and loading blocks a second
	 * load-more request while one is in flight.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	
	private LinearLayout switchBoxView;
	private TextView allTabView;
	private TextView btnFilter0View;
	private TextView btnFilter1View;
	private TextView btnFilter2View;
	private TextView btnFilter3View;
	private TextView btnFilter4View;
	private LinearLayout itemTypeBoxView;
	private LinearLayout itemTypeLinkingView;
	private ImageView itemTypeLinkingIconView;

	private LinearLayout itemTypeRecommendView;
	private ImageView itemTypeRecommendIconView;
	
	private FrameLayout noLoginGuideBoxView;
	private Button loginView;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout resultListBoxView;
	private FrameLayout noResultsFoundBoxView;
	private Button exploreBtnView;
	private ListView listViewView;
	
	/**
	 * Footer row with a spinning image, shown while a further page is loading and hidden by
	 * moreResultsHandler.
	 */
	private View loadMoreView;
	
	JSONArray orderStats = null;
	
	private int visibleItemCount; // Number of items displayed in listview
	private int visibleLastIndex = 0; // Index of the last visible item
	
	private CardView loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	/**
	 * Built on first use and reused afterwards; its buttons are rebound on each showing.
	 */
	private CommonDialog confirmManageContractDialogView;
	
	/**
	 * loadingDialog covers a status update and is cancelled by manageContractHandler;
	 * loadingTabDialog covers a tab or toggle change and is cancelled by respHandler.
	 */
	public Dialog loadingDialog;
	public Dialog loadingTabDialog;
	
	FragmentBase.TransparentDialog optDialogView = null;
	
	private CommonDialog delConfirmDialogView;
	
	/**
	 * Replaced on each first-page load; its item JSONArray is the shared row store that paging,
	 * status updates and deletion all edit.
	 */
	private MyContractsAdapter adapter;
	
	@Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {
        
		context = this.getContext();
		act = this.getActivity();
		
		subject = getResources().getString(R.string.my_contracts);
		
		View  v = inflater.inflate(R.layout.activity_contract_list, container, false);
		
        noLoginGuideBoxView = (FrameLayout) v.findViewById(R.id.noLoginGuideBox);
        loginView = (Button) v.findViewById(R.id.login);
        loginView.setOnClickListener(activityListener);

        resultListLoadingBoxView = (LinearLayout) v.findViewById(R.id.resultListLoadingBox);
        resultListBoxView = (LinearLayout) v.findViewById(R.id.resultListBox);
        
        switchBoxView = (LinearLayout) v.findViewById(R.id.switchBox);
        
        allTabView = (TextView) v.findViewById(R.id.allTab);
        allTabView.setOnClickListener(activityListener);
        
        // Gives the All tab the same 18sp bold style that onClick gives a selected tab, so it
        // appears selected at start.
        allTabView.setTypeface(null, Typeface.BOLD);
        allTabView.setTextSize(18);
        
		btnFilter0View = (TextView) v.findViewById(R.id.btnFilter0);
		btnFilter0View.setOnClickListener(activityListener);
        
        btnFilter1View = (TextView) v.findViewById(R.id.btnFilter1);
        btnFilter1View.setOnClickListener(activityListener);
        
        btnFilter2View = (TextView) v.findViewById(R.id.btnFilter2);
        btnFilter2View.setOnClickListener(activityListener);
        
        btnFilter3View = (TextView) v.findViewById(R.id.btnFilter3);
        btnFilter3View.setOnClickListener(activityListener);
        
        btnFilter4View = (TextView) v.findViewById(R.id.btnFilter4);
        btnFilter4View.setOnClickListener(activityListener);
        
        itemTypeBoxView = (LinearLayout) v.findViewById(R.id.itemTypeBox);
        
        itemTypeLinkingView = (LinearLayout) v.findViewById(R.id.itemTypeLinking);
        itemTypeLinkingView.setOnClickListener(activityListener);
        itemTypeLinkingIconView = (ImageView) v.findViewById(R.id.itemTypeLinkingIcon);
        
        itemTypeRecommendView = (LinearLayout) v.findViewById(R.id.itemTypeRecommend);
        itemTypeRecommendView.setOnClickListener(activityListener);
        itemTypeRecommendIconView = (ImageView) v.findViewById(R.id.itemTypeRecommendIcon);
        
        noResultsFoundBoxView = (FrameLayout) v.findViewById(R.id.noResultsFoundBox);
        exploreBtnView = (Button) v.findViewById(R.id.exploreBtn);
        exploreBtnView.setOnClickListener(activityListener);
        
        
        listViewView = (ListView) v.findViewById(R.id.listView);
        
        // Inflated with no parent; the spinner animation is started once here and keeps running
        // whenever the footer is visible.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation animationCircular = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View imageView = loadMoreView.findViewById(R.id.loadingImg);
		imageView.startAnimation(animationCircular);
        
		// The footer adds one row after the adapter's rows, and onScrollStateChanged counts that
		// row when it finds the last position.
		listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        
        listViewView.setOnItemClickListener(itemClickListener);
        
        loadFailedBoxView = (CardView) v.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) v.findViewById(R.id.loadFailedText);
        
        refreshBtnView = (ImageView) v.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        String lastLoginFile = "last_login.resourcehunter.ini";
        String username = Utils.readFile(lastLoginFile);
        // When a last-login name is stored, puts YES into the shared stats object under that name
        // plus ORDER_CHECK; a failure is only logged.
        if (!Utils.isNullOrEmpty(username)) {
        	JSONObject stats = AppConst.userState.getStatsObj();
			if (stats != null) {
				try {
					stats.put(username + AppConst.ORDER_CHECK, LesConst.YES);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
        
        // Signed-in users see the loading box until respHandler hides it; others see the login
        // guide instead.
        if (AppConst.userState.isLoggedIn()) {
        	noLoginGuideBoxView.setVisibility(View.GONE);
            resultListLoadingBoxView.setVisibility(View.VISIBLE);
        } else {
        	noLoginGuideBoxView.setVisibility(View.VISIBLE);
            resultListLoadingBoxView.setVisibility(View.GONE);
        }
        
        // Hides the loading box and any tab dialog first, whatever the outcome. On YES it rebuilds
        // the list. Otherwise, a LOGGED_IN entry makes it return quietly, and without one it shows
        // the connection-error card; an exception shows the data-unloaded text on the same card.
        respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				resultListLoadingBoxView.setVisibility(View.GONE);
				
				if (loadingTabDialog != null) {
					loadingTabDialog.cancel();
				}
				
				try {
					int resp = msg.what;

					Bundle bundle= msg.getData();
					
					if (resp == LesConst.YES) {
						readInitialResults(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							return;
						} else {
							String err = getResources().getString(R.string.CONN_NOT_AVAILABLE);
							loadFailedTextView.setText(err);
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}
					
				} catch (Exception e) {
					String err = getResources().getString(R.string.DATA_UNLOADED);
					loadFailedTextView.setText(err);
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Clears loading and hides the footer before anything else, so a failed page can be
		// requested again on the next idle scroll. A LOGGED_IN entry opens the login popup;
		// otherwise the ERROR_500 text is shown when present, or else a generic connection
		// message.
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					int resp = msg.what;
					
					Bundle bundle= msg.getData();
					
					if (resp == LesConst.YES) {
						listMoreResults(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context
								, getResources().getString(R.string.CONN_NOT_AVAILABLE)
								, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					
					Toast.makeText(context
							, getResources().getString(R.string.DATA_UNLOADED)
							, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
        // Must come after respHandler is assigned, because PullThread posts to it.
        if (AppConst.userState.isLoggedIn()) { 
        	PullThread pulling1 = new PullThread();
        	pulling1.start();
        	
        	firstLoaded = true;
        }
		    
        // Cancels loadingDialog, which manageContract always sets before it starts its request
        // thread. On YES it reads order_id, new_status and an optional new_status_text, which
        // defaults to empty, and patches the matching rows.
        manageContractHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				
				try {
					int resp = msg.what;
					
					Bundle bundle = msg.getData();
					
					if (resp == LesConst.YES) {
						String orderId = bundle.getString("order_id");
						String newStatus = bundle.getString("new_status");
						
						String newStatusText = "";
						if (bundle.containsKey("new_status_text")) {
							newStatusText = bundle.getString("new_status_text");
						}
						
						updateContractStatus(orderId, newStatus, newStatusText);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context
								, getResources().getString(R.string.CONN_NOT_AVAILABLE)
								, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(context
							, getResources().getString(R.string.DATA_UNLOADED)
							, Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Success needs no UI change here; failures get the same login, server-error or connection
		// feedback as the other handlers.
		updOrderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int resp = msg.what;
					
					Bundle bundle = msg.getData();
					
					if (resp == LesConst.YES) {
						// Do nothing
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context
								, getResources().getString(R.string.CONN_NOT_AVAILABLE)
								, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(context
							, getResources().getString(R.string.DATA_UNLOADED)
							, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// On YES it drops the row whose id is order_id in the response. Any other result shows the
		// connection message without checking for a LOGGED_IN entry.
		delItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int resp = msg.what;
					
					Bundle bundle = msg.getData();
					
					if (resp == LesConst.YES) {
						Toast.makeText(context
								, getResources().getString(R.string.REMOVED)
								, Toast.LENGTH_SHORT).show();
						
						String orderId = bundle.getString("order_id");
						
						updateContractSetDeleted(orderId);
					} else {
						Toast.makeText(context
							, getResources().getString(R.string.CONN_NOT_AVAILABLE)
							, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context
							, getResources().getString(R.string.DATA_UNLOADED)
							, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
        return v;
    }
	
	/**
	 * Blocking request, so callers run it on a worker thread. s is the row offset and l the page
	 * size; for example, loadMore(15) sends s=15. If the request throws, the exception is only
	 * logged and msg is posted unfilled.
	 */
	private void pullData(Message msg, int start) {
		try {
			Map<String, String> entity = new HashMap<String, String>();
			entity.put("apply_type", applyType);
			entity.put("filter_by", filterBy);
			entity.put("status", filterType);
			entity.put("s", start+"");
			entity.put("l", LesConst.TOP_15+"");
			String resp = new RequestWS().request(context, entity
					, LesConst.WEB_SERVICE_ROOT+"/contracts/mine");
			
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Resets the shared reload flag and empties the current adapter before reading the count. If
	 * the list string is empty, no new adapter is made, and the no-results box depends only on a
	 * count of zero.
	 */
	private void readInitialResults(Bundle bundle) {
		AppConst.userState.setShouldReloadOrders(0);
    	loadFailedBoxView.setVisibility(View.GONE);
    	resultListBoxView.setVisibility(View.VISIBLE);
    	
    	if (this.adapter != null) {
    		this.adapter.removeAllViews();
			this.adapter.notifyDataSetChanged();
    	}
    	
    	itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		
		if (itemCount == 0) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			noResultsFoundBoxView.setVisibility(View.GONE);
		}
		
		String list = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(list)) {
			resultListBoxView.setVisibility(View.VISIBLE);
			
			initAdapter(list);
	        
			listViewView.setAdapter(adapter);
			
			adapter.notifyDataSetChanged();
			
		}
	}
	
	/**
	 * A full first page, meaning at least TOP_15 rows, leaves hasMore true. If parsing fails, the
	 * previous adapter stays in the field.
	 */
	private void initAdapter(String list) {
    	try {
    		if (!Utils.isNullOrEmpty(list)) {
    			JSONArray jResults = new JSONArray(list);
    	
    			hasMore = jResults.length() >= LesConst.TOP_15;
    	
    			this.adapter = new MyContractsAdapter(context, R.layout.contract_item, jResults, activityListener);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Appends the new rows directly into the adapter's own array, so they follow the existing rows
	 * in order; a short page ends paging.
	 */
	private void listMoreResults(Bundle bundle) {
		String list = bundle.getString(AppConst.RESULT_LIST);
		
		if (!Utils.isNullOrEmpty(list)) {
			try {
				JSONArray jResults = new JSONArray(list);
				
				JSONArray itemArr = adapter.getItemArr();
				for (int i = 0 ; i < jResults.length() ; i ++) {
					itemArr.put(jResults.getJSONObject(i));
				}
				
				if (jResults.length() < LesConst.TOP_15) { hasMore = false; }
				
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tracks the last visible position, footer included; for example, first 10 with 6 visible
	 * gives 15.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount; 
	      
	    visibleLastIndex = firstVisibleItem + visibleItemCount - 1;	
	}

	/**
	 * The adapter's count is the footer's position because the footer follows every adapter row.
	 * For example, 15 rows put the footer at 15, and an idle stop with visibleLastIndex 15 calls
	 * loadMore(15), which is also the next offset.
	 */
	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		if (adapter == null) {
			return;
		}
		
		int itemsLastIndex = adapter.getCount() - 1;

		int lastIndex = itemsLastIndex + 1;//plus one footer view
		
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& visibleLastIndex == lastIndex 
				&& !loading) {
			loading = true;
			
			loadMore(lastIndex);
		}
	}
	
	/**
	 * When nothing more can be fetched, loading is reset here, because moreResultsHandler, which
	 * normally clears it, will not run.
	 */
	public void loadMore(final int start) {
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
	 * Shared by the tabs, toggles, login and explore buttons, the refresh icon and, through the
	 * adapter, the row action buttons.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.allTab == v.getId() 
					|| R.id.btnFilter0 == v.getId() 
					|| R.id.btnFilter1 == v.getId() 
					|| R.id.btnFilter2 == v.getId() 
					|| R.id.btnFilter3 == v.getId() 
					|| R.id.btnFilter4 == v.getId()
					) {
				// Each tab's tag is the status value sent to the server.
				filterType = (String) v.getTag();
				
				TextView selectTab = (TextView) v;
				selectTab.setTextSize(18);
				selectTab.setTextColor(getResources().getColor(R.color.app_header_color));
				selectTab.setTypeface(null, Typeface.BOLD);
				
				// Every child of the tab box is cast to TextView and un-highlighted unless it is
				// the clicked tab, so the box must hold only TextViews.
				int childCount = switchBoxView.getChildCount();
				for (int i = 0 ; i < childCount ; i ++) {
					TextView tab = (TextView) switchBoxView.getChildAt(i);
					if (tab.getId() != v.getId()) {
						tab.setTextSize(16);
						tab.setTextColor(getResources().getColor(R.color.light_black));
						tab.setTypeface(null, Typeface.NORMAL);
					}
				}
				
				// Refetches from offset 0 with the new status; respHandler replaces the list and
				// cancels the dialog created just below.
				PullThread pulling = new PullThread();
            	pulling.start();
            	
            	loadingTabDialog = createLoadingDialog(context
            			, getResources().getString(R.string.DATA_LOADING));
        		loadingTabDialog.show();
			} else if (R.id.itemTypeLinking == v.getId() 
					|| R.id.itemTypeRecommend == v.getId()) {
				// Clicking the active type clears it, and clicking the other type switches to that
				// one; the comparison ignores case.
				String applyType = (String) v.getTag();
				
				if (applyType.equalsIgnoreCase(ContractListFragment.this.applyType)) {
					ContractListFragment.this.applyType = "";
				} else {
					ContractListFragment.this.applyType = applyType;
				}
				// Only refreshes the two picked icons; the data comes from the pull that follows.
				resetPage();
				
				PullThread pulling = new PullThread();
            	pulling.start();
            	
            	loadingTabDialog = createLoadingDialog(context
            			, getResources().getString(R.string.DATA_LOADING));
        		loadingTabDialog.show();
			} else if (R.id.orderReceivedBtn == v.getId() 
					|| R.id.cancelOrderBtn == v.getId()) {
				// The row buttons carry the contract id as their tag, and the button's own text
				// becomes the prompt in the confirm dialog.
				String orderId = (String) v.getTag();
				
				String newStatus = "";
				if (R.id.orderReceivedBtn == v.getId()) {
					newStatus = LesConst.ORDER_FINISHED+"";
				} else if (R.id.cancelOrderBtn == v.getId()) {
					newStatus = LesConst.ORDER_CANCELED+"";
				}

				TextView btn = (TextView) v;
				String actionText = btn.getText().toString();
				
				confirmManageContract(orderId, newStatus, actionText);
			} else if (R.id.login == v.getId()) {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			} else if (R.id.exploreBtn == v.getId()) {
				// Explore opens the main tab screen on tab "0", and refresh opens it on tab "2".
				Bundle bundle = new Bundle();
				bundle.putString("tab", "0");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("tab", "2");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			}
		}
		
	};
	
	/**
	 * Each toggle icon shows as picked when that view's tag, read as a string, equals applyType,
	 * and as not picked otherwise.
	 */
	private void resetPage() {
		if (Utils.toStringValue(itemTypeLinkingView.getTag()).equals(applyType)) {
			itemTypeLinkingIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		} else {
			itemTypeLinkingIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
		}
		if (Utils.toStringValue(itemTypeRecommendView.getTag()).equals(applyType)) {
			itemTypeRecommendIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		} else {
			itemTypeRecommendIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
		}
	}
	
	/**
	 * Rows carry an ObjectHolder tag holding their JSON item; its id is passed on to the contract
	 * detail screen. Any failure is logged and nothing opens.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			try {
				ObjectHolder holder = (ObjectHolder) view.getTag();

				JSONObject itemObj = holder.itemObj;
				
				String contractId = "" + itemObj.get("id");
				
				Bundle bundle = new Bundle();
				bundle.putString("contract_id", contractId);
				Intent intent = new Intent(context, ContractActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The dialog keeps the view inflated on the first call, and later inflations are discarded.
	 * The listeners are set again on every call so that Confirm uses the current id and status.
	 */
	private void confirmManageContract(final String contractId, final String newStatus, String actionText) {
		View v = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		
		if (confirmManageContractDialogView == null) {
			confirmManageContractDialogView = new CommonDialog(context, v);
		}
		
		TextView tipTextView = (TextView) confirmManageContractDialogView.findViewById(R.id.tipText);
		tipTextView.setText(actionText);
		
		TextView actConfirm = (TextView) confirmManageContractDialogView.findViewById(R.id.actConfirm);
		actConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmManageContractDialogView.dismiss();
				
				manageContract(contractId, newStatus);
			}
		});
		
		TextView actCancel = (TextView) confirmManageContractDialogView.findViewById(R.id.actCancel);
		actCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmManageContractDialogView.dismiss();
			}
		});
		
		confirmManageContractDialogView.show();
	}
	
	/**
	 * loadingDialog is assigned and shown before the thread starts, because manageContractHandler
	 * cancels it without a null check.
	 */
	public void manageContract(final String contractId, final String newStatus) {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		new Thread() {
    		public void run() {
    			Map<String, String> entity = new HashMap<String, String>();
            	entity.put("contract_id", contractId);
            	entity.put("contract_status", newStatus);
                String resp = new RequestWS().request(context, entity
                		, LesConst.WEB_SERVICE_ROOT+"/profile/orders/update");
                
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                manageContractHandler.sendMessage(msg);
    		}
    	}.start();
    }
	
	/**
	 * Patches every row whose id string equals contractId, then redraws; when no row matches, only
	 * the redraw happens.
	 */
	public void updateContractStatus(String contractId, String newStatus, String newStatusText) {
		try {
			JSONArray itemArr = adapter.getItemArr();
			
			if (itemArr != null) {
				for (int i = 0 ; i < itemArr.length() ; i ++) {
					JSONObject jinfo = itemArr.getJSONObject(i);
					if (contractId.equals(jinfo.getString("id"))) {
						jinfo.put("status", newStatus);
						jinfo.put("status_text", newStatusText);
					}
				}
			}
			
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Covers a user who signs in after the fragment was created: the first pull runs here once
		// the user is signed in.
		if (AppConst.userState.isLoggedIn()) {
        	noLoginGuideBoxView.setVisibility(View.GONE);
        	resultListBoxView.setVisibility(View.VISIBLE);
        	
        	if (!firstLoaded) {
        		PullThread pulling1 = new PullThread();
            	pulling1.start();
            	
            	firstLoaded = true;
        	}
        } else {
        	noLoginGuideBoxView.setVisibility(View.VISIBLE);
        	resultListBoxView.setVisibility(View.GONE);
        }
		
		// Applies any pending order change every time the fragment resumes.
		updateContractSet();
	}
	
	/**
	 * Reads the pending order id and order kind, and sets the matching row's status and text by
	 * kind: payed_certification gives ORDER_PREPARING, plat_fee and guarantee give ORDER_UNPAY,
	 * and transfered_certification gives ORDER_DELIVERING. Other kinds leave the row unchanged.
	 * Without an adapter yet, the lookup throws and the catch leaves the list as it is.
	 */
	public void updateContractSet() {
		try {
			String orderId = orderIdUpd;
			String order = orderUpd;
			JSONArray itemArr = adapter.getItemArr();
			
			if (itemArr != null 
					&& !Utils.isNullOrEmpty(orderId) 
					&& !Utils.isNullOrEmpty(order)) {
				for (int i = 0 ; i < itemArr.length() ; i ++) {
					JSONObject jinfo = itemArr.getJSONObject(i);
					if (orderId.equals(jinfo.getString("id"))) {
						
						if ("payed_certification".equalsIgnoreCase(order)) {
		    	            jinfo.put("status", LesConst.ORDER_PREPARING+"");
		    	            jinfo.put("status_text", getResources().getString(R.string.order_action_0));
		    	    	} else if ("plat_fee".equalsIgnoreCase(order)) {
		    	    		jinfo.put("status", LesConst.ORDER_UNPAY+"");
		    	    		jinfo.put("status_text", getResources().getString(R.string.unpay));
		    	    	} else if ("transfered_certification".equalsIgnoreCase(order)) {
		    	    		jinfo.put("status", LesConst.ORDER_DELIVERING+"");
		    	    		jinfo.put("status_text", getResources().getString(R.string.delivering));
		    	    	} else if ("guarantee".equalsIgnoreCase(order)) {
		    	    		jinfo.put("status", LesConst.ORDER_UNPAY+"");
		    	    		jinfo.put("status_text", getResources().getString(R.string.unpay));
		    	    	}
					}
				}
			}
			
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Copies every row except those whose id equals delId into a new array and hands it to the
	 * adapter, so each duplicate of that id is removed too.
	 */
	public void updateContractSetDeleted(String delId) {
		try {
			JSONArray newItemArr = new JSONArray();
			
			JSONArray itemArr = adapter.getItemArr();
			
			if (itemArr != null) {
				for (int i = 0 ; i < itemArr.length() ; i ++) {
					JSONObject jinfo = itemArr.getJSONObject(i);
					if (!delId.equals(jinfo.getString("id"))) {
						newItemArr.put(jinfo);
					}
				}
			}
			
			adapter.setItemArr(newItemArr);
			
			adapter.notifyDataSetChanged();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Safe to call before the options dialog exists.
	 */
	private void hideOptDialog() {
		if (optDialogView != null) {
			optDialogView.cancel();
		}
	}
	
	/**
	 * Creates the dialog once. On each showing it tags all four action buttons with the chosen
	 * item and routes them to activityListener.
	 */
	private void showOptDialog(JSONObject itemObj) {
		if (optDialogView == null) {
			View v = LayoutInflater.from(context).inflate(R.layout.contract_item_opts_box, null);
            optDialogView = new FragmentBase.TransparentDialog(context, v);
		}
		
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		ImageView closeBtn = (ImageView) optDialogView.findViewById(R.id.closePopup);
		closeBtn.setOnClickListener(activityListener);
		
		RelativeLayout viewBtnLayout = (RelativeLayout) optDialogView.findViewById(R.id.viewBtn);
		viewBtnLayout.setTag(itemObj);
		viewBtnLayout.setOnClickListener(activityListener);
		
		RelativeLayout talkBtnLayout = (RelativeLayout) optDialogView.findViewById(R.id.talkBtn);
		talkBtnLayout.setTag(itemObj);
		talkBtnLayout.setOnClickListener(activityListener);
		
		RelativeLayout updateBtnLayout = (RelativeLayout) optDialogView.findViewById(R.id.updateBtn);
		updateBtnLayout.setTag(itemObj);
		updateBtnLayout.setOnClickListener(activityListener);
		
		RelativeLayout closeBtnLayout = (RelativeLayout) optDialogView.findViewById(R.id.closeBtn);
		closeBtnLayout.setTag(itemObj);
		closeBtnLayout.setOnClickListener(activityListener);
		
		optDialogView.show();
	}
	
	/**
	 * Reuses one delete dialog; the confirm button carries the contract id as its tag.
	 */
	private void popupConfirmDialog(String contractId) {
		View v = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
        
        if (delConfirmDialogView == null) {
        	delConfirmDialogView = new CommonDialog(context, v);
        }
        
        TextView confirmView = (TextView) delConfirmDialogView.findViewById(R.id.delCancel);
        confirmView.setOnClickListener(activityListener);
        
        confirmView = (TextView) delConfirmDialogView.findViewById(R.id.delConfirm);
        confirmView.setTag(contractId);
        confirmView.setOnClickListener(activityListener);
        
		delConfirmDialogView.show();
	}
	
	/**
	 * The handler removes the row named by order_id in the server's response, not the contractId
	 * passed in here.
	 */
	public void delItem(final String contractId) {
    	new Thread() {
    		public void run() {
    			Map<String, String> entity = new HashMap<String, String>();
    			entity.put("contract_id", ""+contractId);
                String resp = new RequestWS().request(context, entity
                		, LesConst.WEB_SERVICE_ROOT+"/profile/removeorder");
                
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                delItemHandler.sendMessage(msg);
    		}
    	}.start();
    }
	
	/**
	 * Always fetches from offset 0 with the current filters, and respHandler then replaces the
	 * whole list.
	 */
	class PullThread extends Thread {

	    public void run() {
	    	Message msg = new Message();
	    	pullData(msg, 0);
			respHandler.sendMessage(msg);
	    }
	}
	
}
