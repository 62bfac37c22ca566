/*
 * Shows the signed-in user's posted items for one status tab and lets them filter, page through
 * and manage those items against a remote web service. Loading starts in onCreate: a PullThread
 * fetches offset 0 and passes the reply to respHandler, which fills the per-tab counts and builds
 * the adapter. Scrolling to the footer calls loadMore, which fetches the next offset on a worker
 * thread; moreResultsHandler appends those rows to the adapter's array. The per-item option dialog
 * and the confirm dialogs send shelf-status changes and deletes through manageProductHandler,
 * which calls reloadData on success. One activityListener serves the header, the tabs, the adapter
 * rows and every dialog, and the data each button needs is read from its view tag.
 */
package com.xyz.resourcehunter.profile.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProfilePostsAdapter;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.resourcehunter.product.CompleteProductActivity;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.profile.MyProductInteractionsActivity;
import com.xyz.resourcehunter.profile.TransactionQualitySettingsActivity;
import com.xyz.resourcehunter.profile.linking.LinkingsInboundActivity;
import com.xyz.resourcehunter.profile.linking.TaskOrdersInboundActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPostsActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {
	/**
	 * Kept as a field so anonymous listeners and worker threads can reach the activity where a
	 * bare this would refer to the inner class.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private ImageView postBtnView;
	
	/**
	 * Status value sent as the "status" request parameter and compared with the tab tags; it comes
	 * from the "filter_type" extra and is replaced by the tag of a clicked tab.
	 */
	private String filterType = "1";
	
	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler manageProductHandler;
	private View loadMoreView;
	
	private LinearLayout dataLoadingBoxView;
	private LinearLayout noResultsFoundBoxView;
	private Button postFirstBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	/**
	 * Array of {"key","val"} objects used only for the tab counts. It is assigned only when a
	 * reply carries non-empty itemStats, so an earlier array stays in place otherwise.
	 */
	JSONArray itemStats = null;
	/**
	 * Total from RESULT_COUNT. Paging starts only when it exceeds TOP_10, and loadMore stops once
	 * the start offset reaches it.
	 */
	private int itemCount = 0;
	
	/**
	 * Set in onScroll and used to choose the row to restore after a page is appended.
	 */
	private int visibleItemCount;
	/**
	 * Cleared when an appended page holds fewer than TOP_10 rows, and set again by reloadData.
	 */
	private boolean hasMore = true;
	/**
	 * Set before a page request so a second idle scroll does not start an overlapping load;
	 * moreResultsHandler clears it.
	 */
	private boolean loading = false;
	private int visibleLastIndex = 0;
	
	private TextView doingTabView;
	private TextView suspendingTabView;
	private TextView endedTabView;
	
	private ProfilePostsAdapter adapter;
	
	private CommonDialog finishConfirmDialogView;
	private CommonDialog delConfirmDialogView;
	
	public Dialog loadingTabDialog;
	public Dialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_post_list);
		
		Intent preIntent = this.getIntent();
		if(preIntent != null){
			filterType = Utils.toStringValue(preIntent.getStringExtra("filter_type"), "1");
		}
		
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		postBtnView = (ImageView) this.findViewById(R.id.postBtn);
		postBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);
		noResultsFoundBoxView = (LinearLayout) this.findViewById(R.id.noResultsFoundBox);
		postFirstBtnView = (Button) this.findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);
		
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		doingTabView = (TextView) this.findViewById(R.id.doingTab);
		doingTabView.setOnClickListener(activityListener);
		
		// Each tab's tag holds the status value it filters on, so the tab whose tag equals
		// filterType is drawn as selected.
		if(Utils.toStringValue(doingTabView.getTag()).equals(filterType)){
			doingTabView.setTypeface(doingTabView.getTypeface(), Typeface.BOLD);
			doingTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			doingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		
		suspendingTabView = (TextView) this.findViewById(R.id.suspendingTab);
		suspendingTabView.setOnClickListener(activityListener);
		
		if(Utils.toStringValue(suspendingTabView.getTag()).equals(filterType)){
			suspendingTabView.setTypeface(suspendingTabView.getTypeface(), Typeface.BOLD);
			suspendingTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			suspendingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		
		endedTabView = (TextView) this.findViewById(R.id.endedTab);
		endedTabView.setOnClickListener(activityListener);
		
		if(Utils.toStringValue(endedTabView.getTag()).equals(filterType)){
			endedTabView.setTypeface(endedTabView.getTypeface(), Typeface.BOLD);
			endedTabView.setTextColor(this.getResources().getColor(R.color.app_color));
			endedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
		
		resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
		listViewView = this.getListView();
		
		// The footer spinner is added before any list adapter is set, because older Android
		// versions accept addFooterView only before setListAdapter.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(anim);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		
		//数据刷新
		respHandler = new MessageHandler(){
			public void handleMessage(Message msg){
				try{
					dataLoadingBoxView.setVisibility(View.GONE);
					
					// Cancels the dialog that reloadData shows; it is null on the very first load.
					if(loadingTabDialog != null){
						loadingTabDialog.cancel();
					}
					
					int what = msg.what;
					Bundle bundle = msg.getData();
					
					if(what == LesConst.YES){
						fillInitialResults(bundle);
					}else{
						//跳转登录
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						
						if(!Utils.isNullOrEmpty(loggedIn)){
							Bundle data = new Bundle();
							data.putString("tip", getString(R.string.not_login_tip));
							
							Intent dIntent = new Intent(MyPostsActivity.this, LoginActivity.class);
							dIntent.putExtras(data);
							MyPostsActivity.this.startActivity(dIntent);
							return;
						}
						
						//404
						String error404 = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(error404)){
							Toast.makeText(MyPostsActivity.this, error404, Toast.LENGTH_SHORT).show();
							return;
						}
						
						//500
						String error500 = bundle.getString(LesConst.ERROR_500);
						
						if(!Utils.isNullOrEmpty(error500)){
							Toast.makeText(MyPostsActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}catch(Exception ex){
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		//加载更多
		moreResultsHandler = new MessageHandler(){
			public void handleMessage(Message msg){
				try{
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int what = msg.what;
					Bundle bundle = msg.getData();
					
					if(what == LesConst.YES){
						String listJson = bundle.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(listJson)){
							listMoreItems(listJson);
							adapter.notifyDataSetChanged();
							// Keeps the view near where it was. Example: rows 5 to 10 were visible
							// (visibleLastIndex 10, visibleItemCount 6), so the selection moves to
							// 10 - 6 + 2 = 6, one row past the old first visible row.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					}else{
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception ex){
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//first loading
		new PullThread().start();
		
		// Handles replies from manageProduct and delPro, both of which set loadingDialog before
		// their request, so this handler cancels it without a null check.
		manageProductHandler = new MessageHandler(){
        	public void handleMessage(Message msg){
				loadingDialog.cancel();
				
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					
					if(what == LesConst.YES){
						reloadData();
					}else{
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						
						//未登录，转入登录提示
						if(!Utils.isNullOrEmpty(loggedIn)){
							popupLoginWindow(null);
							return;
						}
						
						//通信错误提示
						String error500 = bundle.getString(LesConst.ERROR_500);
						
						if(!Utils.isNullOrEmpty(error500)){
							Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception ex){
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
        	}
        };
	}
	
	/**
	 * 初次加载结果集
	 * @param bundle
	 */
	private void fillInitialResults(Bundle bundle){
		//总数
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		
		//状态统计
		String itemStatsJson = bundle.getString("itemStats");
		// An itemStats string that fails to parse is ignored and the previous itemStats is kept.
		if(!Utils.isNullOrEmpty(itemStatsJson)){
			try{
				itemStats = new JSONArray(itemStatsJson);
			}catch(Exception ex){}
		}
		
		List<TextView> tabViewList = new ArrayList<TextView>();
		tabViewList.add(doingTabView);
		tabViewList.add(suspendingTabView);
		tabViewList.add(endedTabView);
		
		for(TextView textView : tabViewList){
			// Every tab first gets "(0)", so a tab with no matching stat shows zero.
			textView.setText(Utils.getTabRawText(textView) + "(0)");
		}
		
		if(itemStats != null && itemStats.length() > 0){
			for(TextView textView : tabViewList){
				String tagVal = (String) textView.getTag();
						
				// Keys are compared with the tab tag ignoring case, and the first match wins.
				// Example: [{"key":"1","val":"5"}] gives the tab tagged "1" its raw text followed
				// by "(5)".
				for (int i = 0; i < itemStats.length(); i++) {
					try{
						JSONObject itemStat = itemStats.getJSONObject(i);
						
						String key = itemStat.getString("key");
						if(key.equalsIgnoreCase(tagVal)){
							textView.setText(Utils.getTabRawText(textView) 
									+ "(" + itemStat.getString("val")
									+ ")");
							break;
						}
					}catch(Exception ex){
						Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		String listJson = bundle.getString(AppConst.RESULT_LIST);
		// A missing or empty list string only shows the no-results box, and the current adapter
		// stays as it is.
		if(Utils.isNullOrEmpty(listJson)){
			showNoResults();
		}else{
			listResults(listJson);
		}
	}
	
	/**
	 * 重新加载内容
	 */
	private void reloadData(){
		// Starts again from offset 0 with paging allowed; respHandler resets itemCount and the tab
		// counts and cancels the dialog shown below.
		hasMore = true;
		new PullThread().start();

		loadingTabDialog = this.createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingTabDialog.show();
	}
	
	/**
	 * Builds the request from the filter status, the offset s and the page size l (pageSize from
	 * the base class), and lets MsgWrapper turn the JSON reply into msg. On an exception the stack
	 * trace is printed and the caller still sends msg as it stands.
	 */
	private void pullData(Message msg, int start){
		try {
			Map<String, String> postParameters = new HashMap<String, String>();
			
			if(!Utils.isNullOrEmpty(filterType)){
				postParameters.put("status", filterType);
			}
			
			postParameters.put("s", start + "");
			postParameters.put("l", pageSize + "");
			
			RequestWS reqWS = new RequestWS();
			String json = reqWS.request(context, postParameters, LesConst.WEB_SERVICE_ROOT + "/profile/app/myitems");
			//数据封装
			MsgWrapper.wrap(json, msg);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A row's tag is either an ObjectHolder wrapping the item JSON or the JSON itself; a row whose
	 * tag is null is ignored.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			JSONObject itemObj = null;
			
			Object dataObject = view.getTag();
			
			if(dataObject instanceof ObjectHolder){
				dataObject = ((ObjectHolder) view.getTag()).itemObj;
				itemObj = (JSONObject) dataObject;
			}else{
				itemObj = (JSONObject) dataObject;
			}
			
			if(itemObj == null){
				return;
			}
			
			goToProduct(itemObj);
		}
    };
	
	/**
	 * Dispatches by view id. The adapter, the option dialog and the delete dialog register this
	 * same listener and put the item JSON or item id in each button's tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			}else if(R.id.doingTab == view.getId()
					|| R.id.suspendingTab == view.getId()
					|| R.id.refundTab == view.getId()
					|| R.id.endedTab == view.getId()){
				List<TextView> tabViewList = new ArrayList<TextView>();
				tabViewList.add(doingTabView);
				tabViewList.add(suspendingTabView);
				tabViewList.add(endedTabView);
				
				// Clears the selected style from every tab before highlighting the clicked one, so
				// exactly one tab looks selected.
				for(TextView textView : tabViewList){
					textView.setBackgroundResource(0);
					textView.setTypeface(null, Typeface.NORMAL);
					textView.setTextColor(getResources().getColor(R.color.light_black));
				}
				
				view.setBackgroundResource(R.drawable.border_bottom_app_color);
				((TextView) view).setTypeface(null, Typeface.BOLD);
				((TextView) view).setTextColor(getResources().getColor(R.color.app_color));
				
				// The clicked tab's tag becomes the new status filter, and the list reloads from
				// offset 0.
				filterType = (String) view.getTag();
				
				reloadData();
			}else if(R.id.postBtn == view.getId() || R.id.postFirstBtn == view.getId()){
				if(AppConst.userState.isLoggedIn()){//已登录
					Intent nextIntent = null;
					// A user whose transaction quality is still 0 is sent to its settings screen
					// first; otherwise the shared edit state is cleared and set to a digital
					// product before the add screen opens.
					if(AppConst.userState.getMyTransactionQuality() == 0){//交易品质设置
						nextIntent = new Intent(context, TransactionQualitySettingsActivity.class);
					}else{
						AppConst.proEditState.clear();
						AppConst.proEditState.setProductType(AppConst.DIGITAL);
						
						nextIntent = new Intent(context, AddProductActivity.class);
					}
					
					MyPostsActivity.this.startActivity(nextIntent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.interactionsBtn == view.getId()){
				// The interactions button's tag holds the item id, not the JSON.
				String itemId = view.getTag().toString();
				
				Bundle data = new Bundle();
				data.putString("item_id", itemId);
				
				Intent dIntent = new Intent(MyPostsActivity.this, MyProductInteractionsActivity.class);
				dIntent.putExtras(data);
				MyPostsActivity.this.startActivity(dIntent);
			}else if(R.id.itemOpt == view.getId()){
				JSONObject itemObj = (JSONObject) view.getTag();
				
				showOptDialog(itemObj);
			}else if(R.id.closePopup == view.getId()){
				hideOptDialog();
			}else if(R.id.modBtn == view.getId()){
				hideOptDialog();
				
				// Clears the shared edit state so fields from an earlier edit do not carry into
				// this product.
				AppConst.proEditState.clear();
				
				try {
					JSONObject itemJSONObj = (JSONObject) view.getTag();
					
					Bundle postValues = new Bundle();
					postValues.putString("pro_id", "" + itemJSONObj.get("id"));
					
					Intent validSpecs = new Intent(context, CompleteProductActivity.class);
					validSpecs.putExtras(postValues);
					
					MyPostsActivity.this.startActivity(validSpecs);
				} catch (Exception ex) {}
			}else if(R.id.updateBtn == view.getId()){
				hideOptDialog();
				
				try {
					JSONObject itemJSONObj = (JSONObject) view.getTag();
					
					String itemId = itemJSONObj.getString("id");
					// update_status is written into this JSON by showOptDialog. If on_shelf was
					// neither on nor suspended, the key is absent, getString throws, and no
					// request is sent.
					String updateStatus = itemJSONObj.getString("update_status");
					
					manageProduct(itemId, updateStatus);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}else if(R.id.delBtn == view.getId()){
				hideOptDialog();
				
				try {
					JSONObject itemJSONObj = (JSONObject) view.getTag();
					
					//校验是否允许删除
					JSONArray orderStats = new JSONArray(itemJSONObj.getString("orderStats"));
					if(orderStats.length() > 0){
						Toast.makeText(context, getString(R.string.part_can_not_del), Toast.LENGTH_SHORT).show();
						return;
					}
					
					String itemId = "" + itemJSONObj.get("id");
					
					//确认弹框
					popupDelConfirmDialog(itemId);
				} catch (Exception ex) {}
			}else if(R.id.delCancel == view.getId()){
				delConfirmDialogView.cancel();
			}else if(R.id.delConfirm == view.getId()){
				delConfirmDialogView.cancel();
				// The tag was set to the item id in popupDelConfirmDialog.
				String itemId = view.getTag().toString();
				
				delPro(itemId);
			}else if (R.id.postBox == view.getId()
					|| R.id.itemTitle == view.getId()) {
				JSONObject clickItemObj = (JSONObject) view.getTag();
				goToProduct(clickItemObj);
			}else if (R.id.manOrdersBtn == view.getId()) {
				try {
					JSONObject clickedBtn = (JSONObject) view.getTag();
					
					String productId = clickedBtn.getString("id");
					String productType = clickedBtn.getString("product_type");
					
					Bundle extras = new Bundle();
					extras.putString("pro_id", productId);
					
					Intent ordersIntent = null;
					
					// Task products open the task orders screen; every other type opens the
					// linkings screen.
					if (AppConst.TASK.equalsIgnoreCase(productType)) {// 任务
						ordersIntent = new Intent(context, TaskOrdersInboundActivity.class);
					} else {
						ordersIntent = new Intent(context, LinkingsInboundActivity.class);
					}

					ordersIntent.putExtras(extras);
					MyPostsActivity.this.startActivity(ordersIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (R.id.itemBox == view.getId()) {
				try {
					JSONObject clickedBtn = (JSONObject) view.getTag();
					String productId = clickedBtn.getString("id");
					
					Bundle extras = new Bundle();
					extras.putString("pro_id", productId);
					
					Intent dIntent = new Intent(context, ProductActivity.class);
					dIntent.putExtras(extras);
					
					MyPostsActivity.this.startActivity(dIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (R.id.finishBtn == view.getId()) {
				try {
					JSONObject clickedBtn = (JSONObject) view.getTag();
					popupFinishConfirmDialog(clickedBtn);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(R.id.refreshBtn == view.getId()){
				// Starts a new instance of this activity with no filter_type extra, stacked on top
				// of this one.
				Intent refresh = new Intent(context, MyPostsActivity.class);
				MyPostsActivity.this.startActivity(refresh);
			}
		}
    };
    
    /**
     * Created on first use and reused; showOptDialog rebinds the tags and listeners each time it
     * is shown.
     */
    TransparentDialog optDialogView = null;
    
    private void hideOptDialog(){
    	if(optDialogView != null){
    		optDialogView.cancel();
    	}
    }
    
	/**
	 * Fills the reused option dialog for one item. The update button's label and the target status
	 * depend on on_shelf: on becomes suspended, suspended becomes on, and off hides the button.
	 * The chosen target is stored in the item JSON as update_status for the updateBtn handler.
	 */
	private void showOptDialog(JSONObject itemObj){
		if(optDialogView == null){
			View view = LayoutInflater.from(context).inflate(R.layout.common_item_opts_box, null);
			optDialogView = new TransparentDialog(context, view);
		}
		optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		
		TextView titleView = (TextView) optDialogView.findViewById(R.id.popupTitle);
		titleView.setText(getString(R.string.my_posts));
		
		ImageView closePopupView = (ImageView) optDialogView.findViewById(R.id.closePopup);
		closePopupView.setOnClickListener(activityListener);
		
		RelativeLayout modBtnView = (RelativeLayout) optDialogView.findViewById(R.id.modBtn);
		modBtnView.setTag(itemObj);
		modBtnView.setOnClickListener(activityListener);
		
		// Stays -1 if reading on_shelf throws, which matches none of the branches below, so the
		// update button stays visible with no update_status written.
		int onShelf = -1;
		try {
			onShelf = Utils.toIntValue(itemObj.get("on_shelf"));
		} catch (Exception ex) {}
		
		RelativeLayout updateBtnView = (RelativeLayout) optDialogView.findViewById(R.id.updateBtn);
		
		if(onShelf == LesConst.ITEM_OFF){// off-shelf
			updateBtnView.setVisibility(View.GONE);
		}else{
			updateBtnView.setVisibility(View.VISIBLE);
			
			if(onShelf == LesConst.ITEM_ON){// on-shelf
				// The label is the second child of the button's layout.
				TextView updateContentView= (TextView) updateBtnView.getChildAt(1);
				updateContentView.setText(getString(R.string.terminate_tx));
				try {
					itemObj.put("update_status", LesConst.ITEM_SUSPENDED);
				} catch (Exception ex) {}
			}else if(onShelf == LesConst.ITEM_SUSPENDED){// suspended
				TextView updateContentView= (TextView) updateBtnView.getChildAt(1);
				updateContentView.setText(getString(R.string.continue_shelf_tx));
				try {
					itemObj.put("update_status", LesConst.ITEM_ON);
				} catch (Exception ex) {}
			}
		}
		
		updateBtnView.setTag(itemObj);
		updateBtnView.setOnClickListener(activityListener);
		
		RelativeLayout delBtnView = (RelativeLayout) optDialogView.findViewById(R.id.delBtn);
		delBtnView.setTag(itemObj);
		delBtnView.setOnClickListener(activityListener);
		
		optDialogView.show();
	}
	
	/**
	 * 更新商品上下架状态
	 * @param proId
	 * @param status
	 */
	public void manageProduct(final String proId, final String status){
		// Shows the saving dialog on the UI thread, then posts item_id and item_status to the
		// on/off-shelf endpoint on a worker thread. The reply goes to manageProductHandler, which
		// cancels the dialog and reloads on success.
		loadingDialog = this.createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		//manage loading
		new Thread() {
			public void run() {
		    	Map<String, String> postParameters = new HashMap<String, String>();
		    	postParameters.put("item_id", proId);
		    	postParameters.put("item_status", status);
				
				RequestWS reqWS = new RequestWS();
				String json = reqWS.request(context, postParameters, LesConst.WEB_SERVICE_ROOT + "/profile/app/onoffshelfitem");

				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				
				manageProductHandler.sendMessage(msg);
		    }
		}.start();
	}
	
	/**
	 * Deletes the product; the reply goes to manageProductHandler, which reloads the list.
	 */
	private void delPro(final String proId){
		loadingDialog = this.createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		postItem("/profile/app/removeitem", proId, manageProductHandler);
	}

	/**
	 * 删除商品提示窗口
	 */
	private void popupDelConfirmDialog(String proId){
		// A layout is inflated on every call, but it is used only when the dialog is first
		// created; later calls reuse the dialog and rebind the confirm tag to the new id.
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		
		if(delConfirmDialogView == null){
			delConfirmDialogView = new CommonDialog(context, view);
		}
		
		TextView delCancelView = (TextView) delConfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(activityListener);
		
		TextView delConfirmView = (TextView) delConfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setTag(proId);
		delConfirmView.setOnClickListener(activityListener);
		
		delConfirmDialogView.show();
	}
	
	/**
	 * 完成并关闭
	 */
	private void popupFinishConfirmDialog(final JSONObject item){
		// The dialog is reused, but both listeners are set again on each call, so the confirm
		// button acts on the item passed in this time.
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		
		if(finishConfirmDialogView == null){
			finishConfirmDialogView = new CommonDialog(context, view);
		}
		
		TextView tipTextView = (TextView) finishConfirmDialogView.findViewById(R.id.tipText);
		tipTextView.setText(getString(R.string.finish_recommend_confirm));
		
		TextView actCancelView = (TextView) finishConfirmDialogView.findViewById(R.id.actCancel);
		actCancelView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finishConfirmDialogView.cancel();
			}
		});
		
		TextView actConfirmView = (TextView) finishConfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setTag(item);
		actConfirmView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finishConfirmDialogView.cancel();
				
				try {
					String productId = item.getString("id");
					// Finishing an item sends the off-shelf status, the same value for which
					// showOptDialog hides the update button.
					String status = LesConst.ITEM_OFF + "";

					manageProduct(productId, status);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		finishConfirmDialogView.show();
	}
	
	/**
	 * 显示无结果信息
	 */
	private void showNoResults(){
		noResultsFoundBoxView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏无结果信息
	 */
	private void hideNoResults(){
		noResultsFoundBoxView.setVisibility(View.GONE);
	}
	
	/**
	 * 展示结果集
	 * @param listJson
	 */
	private void listResults(String listJson){
		// Replaces the whole list with a new adapter built from this JSON, hides the failure box
		// and scrolls back to the top; a parse error is shown as a toast.
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		
		try{
			JSONArray resultArr = new JSONArray(listJson);
			if(resultArr.length() == 0){
				showNoResults();
			}else{
				hideNoResults();
			}
			
			initAdapter(listJson);
			this.setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}catch(Exception ex){
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A null listJson leaves list null, so length() throws; the exception is printed and the
	 * previous adapter stays.
	 */
	private void initAdapter(String listJson){
		JSONArray list = null;
		
		try {
			if(listJson != null){
				list = new JSONArray(listJson);	
			}
			
			if(list.length() == 0){
				showNoResults();
			}else{
				hideNoResults();
			}
			
			adapter = new ProfilePostsAdapter(context, R.layout.product_item_man, list, activityListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Appends the new rows in place to the adapter's own array, so the caller's
	 * notifyDataSetChanged is enough to show them. Example: with TOP_10 at 10, a page of 7 rows
	 * stops further paging.
	 */
	private void listMoreItems(String listJson){
		try{
			JSONArray resultArr = new JSONArray(listJson);
			
			JSONArray itemArr = adapter.getItemArr();
			
			for(int i = 0; i < resultArr.length(); i ++){
				itemArr.put(resultArr.getJSONObject(i));
			}
			
			if(resultArr.length() < LesConst.TOP_10){
				hasMore = false;
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The footer counts as a visible item. Example: first visible 5 with 6 visible gives
	 * visibleLastIndex 10.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null) {
			return;
		}
		// adapter.getCount() does not include the footer, so lastIndex is the footer's position
		// and also the number of rows loaded, which becomes the next request offset. Example: 10
		// rows put the footer at 10, and loadMore(10) runs when the list stops with the footer as
		// its last visible item.
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex
				&& LesConst.TOP_10 < itemCount
				&& !loading) {
			loading = true;
			loadMore(lastIndex);
		}
	}
	
	/**
	 * load more
	 * @param start
	 */
	public void loadMore(final int start) {
		// Clears loading on the early return, because onScrollStateChanged set it before calling.
		if (start >= itemCount || !hasMore) {// 加载完毕
			loading = false;
			return;
		}
		
		loadMoreView.setVisibility(View.VISIBLE);
		
		// The request runs on a worker thread and the reply goes to moreResultsHandler, which
		// hides the footer and clears loading.
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg, start);
				
				moreResultsHandler.sendMessage(msg);
			}
		}.start();
	}	
	
	private void save(){
	}
	
	//当前页数据加载
	class PullThread extends Thread{
		/**
		 * Gives this worker thread a Looper so a Handler can be created on it. After the result is
		 * sent, the looper is quit so loop() returns and the thread ends.
		 */
		public void run(){
			Looper.prepare();
			
			Message msg = new Message();
			// The first page always starts at offset 0.
			pullData(msg, 0);
			
			respHandler.sendMessage(msg);
			
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
