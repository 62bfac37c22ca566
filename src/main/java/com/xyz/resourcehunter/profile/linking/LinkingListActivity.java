/*
 * Shows the signed-in user's linking orders as a paged list with status tabs and filter buttons,
 * and runs order actions and payments for them. Each network call runs on a worker thread and
 * hands a wrapped Message to one of the Handlers built in onCreate, and that Handler updates the
 * views. The list rows live in the adapter's JSONArray. The update methods edit that array in
 * place and then notify the adapter, while tab counts come from the orderStats array. A payment
 * goes through signing, paying, then polls of a server notice every two seconds until a payment
 * record arrives or the poll limit is reached.
 */
package com.xyz.resourcehunter.profile.linking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.MyLinkingsAdapter;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the orders through the list activity base, and listens to scrolling to page in more rows.
 * Reads the fields orderIdPaying, initialPayId, orderIdUpd and orderUpd, which carry the order
 * being paid and a pending order change.
 */
public class LinkingListActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	
    /**
     * Values of msg.what on alipayHandler messages: SDK_PAY_FLAG carries the PayTask result string
     * in obj, and SDK_CHECK_FLAG shows msg.obj in a toast.
     */
    private static final int SDK_PAY_FLAG       = 1;
    private static final int SDK_CHECK_FLAG     = 2;
    
    /**
     * Cap on rescans for each channel. The check is "below 150" and the counter rises per rescan,
     * so counts 0 to 149 each allow one rescan. That is 150 rescans and 151 polls in all, about
     * 150 × 2 s = 300 s of delays.
     */
    private static final int maxPayRespCheckTimes = 150;
    /**
     * Static, so the count survives across instances of this activity; it is reset when a new
     * payment of its channel starts.
     */
    private static int alipayRespCheckedTimes = 0;
    /**
     * Counterpart of alipayRespCheckedTimes for the WeChat pay polls, reset in wechatpayClicked.
     */
    private static int wechatpayRespCheckedTimes = 0;

	/**
	 * Held so the anonymous handlers, threads and listeners can pass the activity as a Context.
	 */
	private final Context context = this;
	/**
	 * Runs only the payment-notice polls from scanAlipay and scanWechatpay, with up to ten in
	 * flight at once.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	
	/**
	 * Filled from R.string.my_linkings in onCreate and sent as the Alipay order subject.
	 */
	private String subject = "";
	/**
	 * Payment id from the Alipay sign reply. Set in alipaySigned and read by each scanAlipay pool
	 * task, so every poll asks about the latest signed payment.
	 */
	public String paymentId = "";


    /**
     * Each Handler below is assigned in onCreate and receives a Message that a worker thread
     * filled with MsgWrapper.wrap. A what of LesConst.YES marks success, and the bundle holds the
     * reply fields.
     */
    private Handler   respHandler;
    private Handler   statsHandler;
    private Handler   moreResultsHandler;
    private Handler   manageOrderHandler;
    private Handler   updOrderHandler;
    private Handler   delItemHandler;
    /**
     * alipayHandler receives the raw PayTask result, and alipaySignHandler receives the
     * server-signed order info.
     */
    private Handler   alipayHandler;
    private Handler   alipaySignHandler;

    /**
     * Receive each payment-notice poll for their channel and decide between marking the order paid
     * and rescanning.
     */
    private Handler   alipayRespHandler;
    private Handler   wechatpayRespHandler;
    
	/**
	 * Sent as filter_by on every list and stats request. Set from the tag of the pressed switch
	 * button, and empty until one is pressed.
	 */
	private String filterBy   = "";
	/**
	 * Sent as status with list requests and compared with tab tags. Starting at "2" highlights and
	 * loads the tab whose tag is "2".
	 */
	private String filterType = "2";
	/**
	 * Total row count from the last first-page reply. loadMore requests a page only while its
	 * start row is below this number.
	 */
	private int    itemCount  = 0;
	/**
	 * Cleared when a page returns fewer than LesConst.TOP_15 rows. A switch or tab click sets it
	 * back to true.
	 */
	private boolean hasMore   = true;
	/**
	 * True while a next-page request runs, so repeated idle scroll events at the footer start only
	 * one request. moreResultsHandler or loadMore clears it.
	 */
	private boolean loading   = false;
	/**
	 * Per-status counts as objects with key and val. The array is kept between replies, because
	 * readStatsResults replaces it only when a new non-empty string parses.
	 */
	JSONArray orderStats = null;

	/**
	 * Last visible list position, footer included, refreshed on every onScroll.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Footer with a spinning image, shown while a next page loads.
	 */
	private View loadMoreView;
	
	/**
	 * Null until the first non-empty result list arrives. The row-editing methods read and change
	 * its item array directly.
	 */
	private MyLinkingsAdapter adapter;

	// Controls
	private RelativeLayout bannerBoxView;
	private ImageView      backBtnView;
 	
	private LinearLayout loadFailedBoxView;
	private TextView     loadFailedTextView;
	
	private FrameLayout noLoginGuideBoxView;
	private Button      loginView;
	
	private LinearLayout resultListLoadingBoxView;
	
	private LinearLayout resultListBoxView;
 	
 	private LinearLayout switchBoxView;
 	private Button       btnAllView;
 	private Button       btnMineView;
 	private Button       btnMailboxView;
 	
	private LinearLayout noResultsFoundBoxView;
	private Button       exploreBtnView;

	private ListView     listViewView;
	private ImageView    refreshBtnView;
	
	private LinearLayout unacceptedTabBoxView;	
    private TextView unacceptedTabView;
    private TextView doingTabView;
    private TextView checkingTabView;
    private TextView approvedTabView;
    private TextView notApprovedTabView;
	
    private LinearLayout cancelTabBoxView;
    private TextView cancelTabView;

    /**
     * These dialogs are built on first use and then reused; their listeners are set again each
     * time they are shown.
     */
    private CommonDialog cancelComfirmDialogView;
    private CommonDialog confirmManageOrderDialogView;
    private CommonDialog delComfirmDialogView;
    
    /**
     * Shown by manageOrder and cancelled first thing in manageOrderHandler.
     */
    public Dialog loadingDialog;
    /**
     * Shown on switch or tab clicks and cancelled by respHandler when the list reply arrives.
     */
    public Dialog loadingTabDialog;
    
    /**
     * Binds the views, highlights the tab whose tag equals filterType, and adds the paging footer.
     * Then builds every Handler and starts the first list pull if the user is logged in.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The default layout
		this.setContentView(R.layout.activity_linking_list);

		this.getIntent();
		subject  = getResources().getString(R.string.my_linkings);
		bannerBoxView      = (RelativeLayout) findViewById(R.id.bannerBox);
		bannerBoxView.setVisibility(View.GONE);
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(this.activityListener);
		noLoginGuideBoxView = (FrameLayout) findViewById(R.id.noLoginGuideBox);
		loginView = (Button) findViewById(R.id.login);
		loginView.setOnClickListener(this.activityListener);
		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		switchBoxView = (LinearLayout) findViewById(R.id.switchBox);
		// 全部
		btnAllView = (Button) findViewById(R.id.btnAll);
		btnAllView.setOnClickListener(this.activityListener);
		btnMineView = (Button) findViewById(R.id.btnMine);
		btnMineView.setOnClickListener(this.activityListener);
		btnMailboxView = (Button) findViewById(R.id.btnMailbox);
		btnMailboxView.setOnClickListener(this.activityListener);
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		exploreBtnView = (Button) findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(this.activityListener);
		unacceptedTabBoxView = (LinearLayout) findViewById(R.id.unacceptedTabBox);
		unacceptedTabBoxView.setVisibility(View.VISIBLE);
		
		unacceptedTabView = (TextView) findViewById(R.id.unacceptedTab);
		unacceptedTabView.setOnClickListener(this.activityListener);
		// A tab is highlighted only when its tag text equals the starting filterType. The same
		// test repeats for each of the six tabs.
		if(Utils.toStringValue(unacceptedTabView.getTag()).equals(this.filterType)) {
			
			unacceptedTabView.setTypeface(unacceptedTabView.getTypeface(), Typeface.BOLD);
			unacceptedTabView.setTextColor(getResources().getColor(R.color.app_color));
			unacceptedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}
        doingTabView = (TextView) findViewById(R.id.doingTab);
        doingTabView.setOnClickListener(this.activityListener);
		if(Utils.toStringValue(doingTabView.getTag()).equals(this.filterType)) {
			
			doingTabView.setTypeface(doingTabView.getTypeface(), Typeface.BOLD);
			doingTabView.setTextColor(getResources().getColor(R.color.app_color));
			doingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}				        
        checkingTabView = (TextView) findViewById(R.id.checkingTab);
        checkingTabView.setOnClickListener(this.activityListener);
		if(Utils.toStringValue(checkingTabView.getTag()).equals(this.filterType)) {
			
			checkingTabView.setTypeface(checkingTabView.getTypeface(), Typeface.BOLD);
			checkingTabView.setTextColor(getResources().getColor(R.color.app_color));
			checkingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}				        
        approvedTabView = (TextView) findViewById(R.id.approvedTab);
        approvedTabView.setOnClickListener(this.activityListener);
		if(Utils.toStringValue(approvedTabView.getTag()).equals(this.filterType)) {
			
			approvedTabView.setTypeface(approvedTabView.getTypeface(), Typeface.BOLD);
			approvedTabView.setTextColor(getResources().getColor(R.color.app_color));
			approvedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}				        
        notApprovedTabView = (TextView) findViewById(R.id.notApprovedTab);
        notApprovedTabView.setOnClickListener(this.activityListener);
		if(Utils.toStringValue(notApprovedTabView.getTag()).equals(this.filterType)) {
			
			notApprovedTabView.setTypeface(notApprovedTabView.getTypeface(), Typeface.BOLD);
			notApprovedTabView.setTextColor(getResources().getColor(R.color.app_color));
			notApprovedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}				        

		
		cancelTabBoxView = (LinearLayout) findViewById(R.id.cancelTabBox);
		cancelTabBoxView.setVisibility(View.VISIBLE);
        cancelTabView = (TextView) findViewById(R.id.cancelTab);
        cancelTabView.setOnClickListener(this.activityListener);
		if(Utils.toStringValue(cancelTabView.getTag()).equals(this.filterType)) {
			
			cancelTabView.setTypeface(cancelTabView.getTypeface(), Typeface.BOLD);
			cancelTabView.setTextColor(getResources().getColor(R.color.app_color));
			cancelTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
		}				        

		listViewView = this.getListView();
		// Inflated with no parent so it can be added as the list footer, and its loading image
		// starts rotating at once.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);		
		Animation rotate = AnimationUtils.loadAnimation(this.context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(rotate);
		// Added before setListAdapter is first called. The footer takes the position after the
		// last row, which onScrollStateChanged uses to detect the end of the list.
		this.listViewView.addFooterView(loadMoreView);
		this.listViewView.setOnScrollListener(this);
		this.listViewView.setOnItemClickListener(itemClickListener);
 		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
 		refreshBtnView.setOnClickListener(this.activityListener);

 		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
 		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);


		// Mark the order check state for the last logged-in user
		String lastLoginedUname = Utils.readFile("last_login.resourcehunter.ini");
		// The key is the stored user name followed by AppConst.ORDER_CHECK. The put is skipped
		// when no name is stored or there is no stats object, and a JSON error is only printed.
		if (!Utils.isNullOrEmpty(lastLoginedUname)){
			JSONObject statsObj = AppConst.userState.getStatsObj();
			if (statsObj!=null){
				try{
					statsObj.put(lastLoginedUname + AppConst.ORDER_CHECK, LesConst.YES);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}

		
        // Login
		if(AppConst.userState.isLoggedIn()) {
            
        	// User has already logged in
        	noLoginGuideBoxView.setVisibility(View.GONE);
        } else {

        	// User hasn't logged in yet
        	noLoginGuideBoxView.setVisibility(View.VISIBLE);
        }
        // Handles the first-page reply. The loading box and any tab loading dialog are hidden
        // before the result is read, so a failure does not leave them showing. An expired login
        // returns without the failure box, other failures show the connection text, and an
        // exception while reading the data shows the data-unloaded text.
        this.respHandler = new MessageHandler() {
            
            @Override
            public void handleMessage(Message msg) {
                
            	resultListLoadingBoxView.setVisibility(View.GONE);
            	
            	if(loadingTabDialog != null) {
                	
                	loadingTabDialog.cancel();
            	}
                
                try {
                    
                	if(msg.what == LesConst.YES) {

                		// readInitialResults also refreshes the tab counts from this same bundle.
                		readInitialResults(msg.getData());
                	} else {

                		Bundle data = msg.getData(); 

                		// If the cause for the failure was login expire                    
                		if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {

                			return;
                        }
                			
                		// Other causes
                		loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                		loadFailedBoxView.setVisibility(View.VISIBLE);
                	} 
                } catch (Exception e) {
                    
                	// If the cause for the failure was parsing json
   				 	loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
   				 	loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Handles the counts-only reply from PullStatsThread. Success rewrites the tab labels,
        // while failures and exceptions leave the screen unchanged.
        this.statsHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                try {

                	if(msg.what == LesConst.YES) {

                		readStatsResults(msg.getData());
                	} else {

                		Bundle data = msg.getData();

                		// If the cause for the failure was login expire
                		if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
                		}
                	}
                } catch (Exception e) {

                }
            }
        };
        
        // Handles a next-page reply. The footer is hidden and loading cleared before anything
        // else, so a later idle scroll at the footer can request again even after a failure.
        this.moreResultsHandler = new MessageHandler() {
            
            @Override
            public void handleMessage(Message msg) {
                
            	try {
            		
                	// Hide the more button
            		loadMoreView.setVisibility(View.GONE);
            		loading   = false;
            		
                	if(msg.what == LesConst.YES) {

                		listMoreResults(msg.getData());
                	} else {

                		Bundle msgData = msg.getData();

                		// If the cause for the failure was login expire
                		if(!Utils.isNullOrEmpty(msgData.getString(LesConst.LOGGED_IN))) { 

                			// popup login window
                    	    popupLoginWindow(null);
                    	    return;
                        }
                			
                		// A server error text takes priority over the generic connection message.
                		String error500Msg = msgData.getString(LesConst.ERROR_500);
                		if(!Utils.isNullOrEmpty(error500Msg)) {
                				
                			Toast.makeText(context, error500Msg, Toast.LENGTH_SHORT).show();
                			return;
                		} 
                			
                		Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                	} 
            	} catch(Exception e) {
            	    
                	Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            	}
            }
        };
            
        // Runs after respHandler, statsHandler and moreResultsHandler are assigned, so the thread
        // can send to respHandler. The handlers assigned below are first needed by later user
        // actions.
        if(AppConst.userState.isLoggedIn()) {

        	(new PullThread()).start();
        }
        
        // Handles the reply to manageOrder, and cancels its saving dialog first on every path. On
        // success the row gets the new status and text, and the text is empty when the reply lacks
        // new_status_text. The tab counts are then pulled again.
        this.manageOrderHandler = new MessageHandler() {
            
            @Override
            public void handleMessage(Message msg) {
                
            	loadingDialog.cancel();
            	
                try {
                	
                	if(msg.what == LesConst.YES) {
                	
                    	Bundle  msgData = msg.getData(); 
                    	String  orderId   = msgData.getString("order_id");
                    	String  status    = msgData.getString("new_status");
                    	String  statusTxt = msgData.containsKey("new_status_text") ? msgData.getString("new_status_text") : "";
                    		
                    	updateOrderStatus(orderId, status, statusTxt);
                    		
                    	// Update the statistics
                    	(new PullStatsThread()).start();
                	} else {
                    	    
                    	Bundle data = msg.getData(); 

                		// If the cause for the failure was login expire
                		if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) { 

                			// popup login window
                    	    popupLoginWindow(null);
                    	    return;
                        }
                			
                		String error500Msg = data.getString(LesConst.ERROR_500);
                		if(!Utils.isNullOrEmpty(error500Msg)) {
                				
                			Toast.makeText(context, error500Msg, Toast.LENGTH_SHORT).show();
                			return;
                		} 
                			
                		Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception e) {
                	
                	Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        // Handles the server update that updateOrderPayed sends when orderUpd is plat_fee. The row
        // was already changed locally, so success only refreshes the tab counts.
        this.updOrderHandler = new MessageHandler() {
            
            @Override
            public void handleMessage(Message msg) {
        	
            	try {
            		
                	if(msg.what == LesConst.YES) {
	            	
	                	// Update the statistics
                		(new PullStatsThread()).start();
                	} else {
	                	    
	                	Bundle msgData = msg.getData();
	
	                	// If the cause for the failure was login expire
	                	if(!Utils.isNullOrEmpty(msgData.getString(LesConst.LOGGED_IN))) {
	
	                		// popup login window
	                		popupLoginWindow(null);
	                		return;
	                    }
	                			
	                	String error500Msg = msgData.getString(LesConst.ERROR_500);
	                	if(!Utils.isNullOrEmpty(error500Msg)) {
	                				
	                		Toast.makeText(context, error500Msg, Toast.LENGTH_SHORT).show();
	                		return;
	                	}
	                			
	                	Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
            		}
                } catch(Exception e) {
                	
                	Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        // Handles delItem's reply. On success the row is removed locally, the current tab's count
        // drops, and the stats are pulled fresh. Any failure shows only the connection text,
        // without the login or server-error branches.
        this.delItemHandler = new MessageHandler() {
            
            @Override
            public void handleMessage(Message msg) {
                
            	try {
            		
            		Bundle msgData = null;
            		
                	if(msg.what == LesConst.YES) {
                	
                		Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
                			
                		msgData = msg.getData(); 
                    	String orderId = msgData.getString("order_id");
                    	    
                		updateOrderSetDeleted(orderId);
                    		
                    	// Update the statistics
                    	(new PullStatsThread()).start();
                	} else {
                    	    
                    	Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                	}
            	} catch(Exception e) {
            	    
                	Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            	}
            }
        };

        // Receives the PayTask result. For SDK_PAY_FLAG the result string is not read; the server
        // notice poll started by scanAlipay decides whether payment happened.
        this.alipayHandler = new MessageHandler() {
            
            @Override
            public void handleMessage(Message msg) {
                
            	try {
            		
                	switch(msg.what) {
                    
                		case SDK_PAY_FLAG:
                			
                			scanAlipay();
                			break;
                		case SDK_CHECK_FLAG:
                			
                			Toast.makeText(context, "检查结果为：" + msg.obj,
                			        Toast.LENGTH_SHORT).show();
                	} 
            	} catch(Exception e) {
            	}
            }
        };
        
        // Handles the sign reply. On success alipaySigned starts the SDK payment, otherwise a
        // toast appears.
        this.alipaySignHandler = new MessageHandler() {
            
            @Override
            public void handleMessage(Message msg) {
                
            	try {
            		
                	if(msg.what == LesConst.YES) {

                		// Obtain the sign result
                		Bundle data = msg.getData(); 

                		alipaySigned(data);
                	} else {
                    	    
                    	Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
                	}
            	} catch(Exception e) {
            	}
            }
        };

        // Processes one Alipay notice poll. An empty payment field, a failed reply or an exception
        // each schedule another poll while alipayRespCheckedTimes is below 150. Past that limit,
        // polling stops without any message.
        this.alipayRespHandler = new MessageHandler() {
            
            @Override
            public void handleMessage(Message msg) {
                
            	try {
            		
                	if(msg.what == LesConst.YES) {

                		// Obtain the payment return object
                		Bundle data = msg.getData(); 
                			
                		String payment = data.getString("payment");
                		if(Utils.isNullOrEmpty(payment)) {
                				
                			if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
                					
                				// rescan
                				rescanAlipay();
                			} 

                			return;
                		}
                			
                		// The payment record is a string of fields joined by LesConst.VALUE_SP,
                		// and fields 1 and 3 must match. For fields a, b, c, b the row is marked
                		// paid. For a, b, c, d a warning dialog appears, its button finishes the
                		// activity, and the row is left unpaid. A record with fewer than four
                		// fields throws, and the catch schedules another poll.
                		String[] arr = payment.split(LesConst.VALUE_SP);
						if(!arr[1].equals(arr[3])) {
		 					//以对话框的形式提示用户
							new AlertDialog.Builder(context)    
							                .setTitle("警告")  
							                .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！") 
							                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
							                    @Override  
							                    public void onClick(DialogInterface dialog, int which) {  
							                        
							                    	finish();
							                    }})  
							                .show();
							return;
						}
                			
                		// Update the paying status
						updateOrderPayed();
                	} else {

                    	if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
            					
            				// rescan
            				rescanAlipay();
            			} 
                    	return;
                	}
            	} catch(Exception e) {

            		if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
    					
    					// rescan
    					rescanAlipay();
    				} 
            	}
            }
        };
        
        // Same poll handling as alipayRespHandler, for the WeChat pay notice service and its own
        // counter.
        this.wechatpayRespHandler = new MessageHandler() {
            
            @Override
            public void handleMessage(Message msg) {
                
            	try {
            		
                	if(msg.what == LesConst.YES) {

                		// Obtain the payment return object
                		Bundle data = msg.getData(); 
                			
                		String payment = data.getString("payment");
                		if(Utils.isNullOrEmpty(payment)) {
                				
                			if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                					
                				// rescan
                				rescanWechatpay();
                			} 

                			return;
                		}
                			
                		// Same check of field 1 against field 3 as on the Alipay path, with the
                		// same warning dialog.
                		String[] arr = payment.split(LesConst.VALUE_SP);
						if(!arr[1].equals(arr[3])) {
		 					//以对话框的形式提示用户
							new AlertDialog.Builder(context)    
							                .setTitle("警告")  
							                .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！") 
							                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
							                    @Override  
							                    public void onClick(DialogInterface dialog, int which) {  
							                        
							                    	finish();
							                    }})  
							                .show();
							return;
						}
                			
                		// Update the paying status
						updateOrderPayed();
                	} else {
                    		
                    	if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
        					
        					// rescan
        					rescanWechatpay();
        				} 
                    	return;
                	}
            	} catch(Exception e) {
            		if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
    					
    					// rescan
    					rescanWechatpay();
    				} 
            	}
            }
        };
	}
	
	/**
	 * Resets the poll counter so a new Alipay payment gets the full 150 rescans, then starts the
	 * chain of signing, paying and polling.
	 */
	@Override
	public void alipayClicked() {

		alipayRespCheckedTimes = 0;
		this.alipay();
	}
	
	/**
	 * Opens the WeChat pay web page in WebPageActivity, resets the counter and starts polling the
	 * notice service with initialPayId. Example: order 12, user 34 and pay id 56 give the resource
	 * link followed by ?order_id=12&pay_type=order&payer_id=34&pay_id=56.
	 */
	@Override
	public void wechatpayClicked() {

		String URL = getResources().getString(R.string.wechat_pay_web_link);
		URL += "?order_id=" + orderIdPaying + "&pay_type=order&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
		
		Bundle bundle = new Bundle();
		bundle.putString("url", URL);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		
		final Intent intent = new Intent(this.context, WebPageActivity.class);
		intent.putExtras(bundle);
		this.startActivity(intent);
		
		wechatpayRespCheckedTimes = 0;
		this.scanWechatpay();
	}
	
	/**
	 * Submits one poll of the Alipay notice service for paymentId to the pool and posts the
	 * wrapped reply to alipayRespHandler. It never retries by itself; rescanAlipay does that.
	 */
	private void scanAlipay() {

		Runnable taskRunnable = new Runnable() {

			@Override
			public void run() {

				try {

					CheckoutAlipaySynNoticeWS checkoutAlipaySynNoticeWS = new CheckoutAlipaySynNoticeWS();
					
					String response = checkoutAlipaySynNoticeWS.request(context, paymentId);

					Message msg = new Message();
					
					MsgWrapper.wrap(response, msg);
					alipayRespHandler.sendMessage(msg);
				} catch(Exception e) {

					throw new RuntimeException(e);
				}
			}
		};
		
        this.payTaskExecutorService.submit(taskRunnable);
	}
	
	/**
	 * Schedules scanAlipay 2000 ms later through a new Handler on the calling thread's Looper. The
	 * counter is raised as soon as the delay is posted, not when the poll runs.
	 */
	private void rescanAlipay() {
		
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
	        @Override 
	        public void run() { 
	        	
	        	scanAlipay();
        	} 
	   }, 2000
	);
		
	   alipayRespCheckedTimes++;
	}
	
	/**
	 * Needs orderIdPaying. When it is empty, a warning dialog appears and its button finishes the
	 * activity. Otherwise the order info is built and sent for signing.
	 */
	private void alipay() {
		
	    if (TextUtils.isEmpty(orderIdPaying)) {

	        new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品")
	                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialoginterface, int i) {

	                    	finish();
	                    }
	                }).show();
	        return;
	    }

		Map<String, String> orderInfoMap = this.getAlipayOrderInfo();
		
		this.alipaySign(orderInfoMap);
	}
	
	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	private Map<String, String> getAlipayOrderInfo() {
		
		// The map carries subject and pc. pc is the order id with "order" in front, so order 42
		// becomes "order42".
		Map<String, String> orderInfoMap = new HashMap<String, String>();

		orderInfoMap.put(
		    "subject"
		  , this.subject
		  );

		// 订单ID
		orderInfoMap.put(
		    "pc"
		  , "order" + orderIdPaying
		  );

		return orderInfoMap;
	}
	
	/**
	 * Request the signature for the order info
	 * 
	 * @param orderInfoMap
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
        
		// The sign request runs on a new plain thread, not the pay pool. Its reply goes to
		// alipaySignHandler whether it succeeds or not.
		Thread thread = new Thread() {
            
	        @Override
	        public void run() {
	                 
	            CheckoutAlipaySignWS checkoutAlipaySignWS = new CheckoutAlipaySignWS();
	            String response = checkoutAlipaySignWS.request(context, orderInfoMap);
	            
	            Message msg = new Message();
				MsgWrapper.wrap(response, msg);
				alipaySignHandler.sendMessage(msg);
			} 
        };
        
        // start thread
        thread.start();
	}

	/**
	 * Start the Alipay payment with the signed order info
	 * 
	 * @param bundle
	 */
	private void alipaySigned(Bundle bundle) {
		
		// Both order_info and payment_id must be present. paymentId is stored before this check,
		// so after a failed sign it holds whatever the reply carried.
		final String orderInfo = bundle.getString("order_info");
		paymentId = bundle.getString("payment_id");
		
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			

			Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

        // PayTask.pay blocks until the SDK payment ends, so it runs on its own thread and its
        // result string reaches alipayHandler as SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {
            
        	@Override
            public void run() {
                        
                // 构造PayTask 对象
                PayTask alipay = new PayTask(LinkingListActivity.this);
                        
                // 调用支付接口，获取支付结果
                String result = alipay.pay(orderInfo, true);
                        
                // Send the pay results
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };
                
        // 异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
	}
	
	/**
	 * Polls the WeChat pay notice service with initialPayId, the same id sent as pay_id in the
	 * page URL, and posts the reply to wechatpayRespHandler.
	 */
	private void scanWechatpay() {

		Runnable taskRunnable = new Runnable() {

			@Override
			public void run() {

				try {

					CheckoutWechatpaySynNoticeWS checkoutWechatpaySynNoticeWS = new CheckoutWechatpaySynNoticeWS();
					
					String response = checkoutWechatpaySynNoticeWS.request(context, initialPayId);

					Message msg = new Message();
					
					MsgWrapper.wrap(response, msg);
					wechatpayRespHandler.sendMessage(msg);
				} catch(Exception e) {

					throw new RuntimeException(e);
				}
			}
		};
		
        this.payTaskExecutorService.submit(taskRunnable);
	}
	
	/**
	 * Same 2000 ms delayed rescan as rescanAlipay, counted on wechatpayRespCheckedTimes.
	 */
	private void rescanWechatpay() {
		
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
	        @Override 
	        public void run() { 
	        	
	        	scanWechatpay();
        	} 
	   }, 2000
	);
		
	   wechatpayRespCheckedTimes++;
	}
	
	/**
	 * Fetches one page of the user's linking orders into msg, starting at row start, with
	 * LesConst.TOP_15 rows per page. filter_by, status and pro_id come from the current fields and
	 * the launching intent, so a tab or switch change applies on the next call. If the request or
	 * wrapping throws, the error is only printed and msg is sent with its default what.
	 */
	private void pullData(Message msg, int start) {
		
		try {
			
			Map<String, String> hmap = new HashMap<String, String>();

			hmap.put("item_type", AppConst.JOB);
			hmap.put("apply_type", AppConst.LINKING);
			// 过滤类型
			hmap.put("filter_by", filterBy);
			// 产品 (only the lists opened from my posts name one)
			hmap.put("pro_id", Utils.toStringValue(getIntent().getStringExtra("pro_id"), ""));
			// status is the current tab's filterType. s, the zero-based start row, is 0 for
			// PullThread and the footer index for loadMore.
			hmap.put("status", filterType);
			// 获取数据的开始结果集行数
			hmap.put("s", "" + start);
			// 获取数据的条数
			hmap.put("l", "" + LesConst.TOP_15);

			RequestWS requestWS = new RequestWS();	    
			String response = requestWS.request(
			    this.context
			  , (Map) hmap
			  , LesConst.WEB_SERVICE_ROOT + "/profile/orders/mine"
			  );
		    
			// 包装
			MsgWrapper.wrap(response, msg);
		} catch(Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the same endpoint for counts only: there is no status or start row, and the limit is
	 * LesConst.TOP_0. statsHandler then reads orderStats from the reply.
	 */
	private void pullStatsData(Message msg) {
		
		try {
			
			Map<String, String> hmap = new HashMap<String, String>();

			hmap.put("item_type", AppConst.JOB);
			hmap.put("apply_type", AppConst.LINKING);
			// 过滤类型
			hmap.put("filter_by", filterBy);
			hmap.put("pro_id", Utils.toStringValue(getIntent().getStringExtra("pro_id"), ""));
			// 获取数据的条数
			hmap.put("l", "" + LesConst.TOP_0);

			RequestWS requestWS = new RequestWS();	    
			String response = requestWS.request(
			    this.context
			  , (Map) hmap
			  , LesConst.WEB_SERVICE_ROOT + "/profile/orders/mine"
			  );
		    
			// 包装
			MsgWrapper.wrap(response, msg);
		} catch(Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites all six tab labels from orderStats. Each label is first reset to its raw text plus
	 * (0), so a status missing from the stats shows zero. Then the first entry whose key equals
	 * the tab's tag, ignoring case, supplies the count. Example: key 4 with val 7 makes the tab
	 * tagged 4 read its raw text followed by (7).
	 */
	private void readStatsResults(Bundle msgData) {
		
        String orderStatsStr = msgData.getString("orderStats");
        if(!Utils.isNullOrEmpty(orderStatsStr)) {

        	// 获取订单集合
        	try {
 
        		orderStats = new JSONArray(orderStatsStr);
        	} catch(Exception e) {
        		
        	}
        }

        // Control for the tab state
		List<TextView> tabs = new ArrayList<>();
		tabs.add(unacceptedTabView);
		tabs.add(doingTabView);
		tabs.add(checkingTabView);
		tabs.add(approvedTabView);
		tabs.add(notApprovedTabView);
		tabs.add(cancelTabView);

		for(TextView tabView : tabs) {
			
			tabView.setText(Utils.getTabRawText(tabView) + "(0)");
		}
		
		// All counts stay at zero when the stats array is empty.
		if(!(orderStats.length() > 0)) return;
		
		for(TextView tabView : tabs) {

			String filterType = (String)tabView.getTag();
			
			// The inner loop stops at the first matching entry, and entries that fail to read are
			// skipped.
			for(int i = 0; i < orderStats.length(); i++) {
				
				try {
					
					JSONObject json = orderStats.getJSONObject(i);	
					
					if(json.getString("key").equalsIgnoreCase(filterType)) {
						
						// 更新
						tabView.setText(Utils.getTabRawText(tabView) + "(" + json.getString("val") + ")");
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Replaces the list with a first page. It clears the reload flag that onResume checks, empties
	 * the old adapter and records the total count. A new adapter is built only when the page has
	 * rows, and then the tab counts are refreshed from the same bundle.
	 */
	private void readInitialResults(Bundle msgData) {
		
		// Clear the reload flag
		AppConst.userState.setShouldReloadOrders(0);

		// Hide the failure notice
		loadFailedBoxView.setVisibility(View.GONE);
		resultListBoxView.setVisibility(View.VISIBLE);
		
		if(adapter != null) { 
			
			adapter.removeAllViews(); 
			adapter.notifyDataSetChanged();
		}
		
        // RESULT_COUNT is the total number of matching rows, not the page size, and zero shows the
        // no-results box.
        itemCount = Utils.toIntValue(msgData.getString(AppConst.RESULT_COUNT));
        if(itemCount == 0) {

        	noResultsFoundBoxView.setVisibility(View.VISIBLE);
        } else {
			
			noResultsFoundBoxView.setVisibility(View.GONE);
        }
		
        // This is for pagination
        String resultList = msgData.getString(AppConst.RESULT_LIST);
        if(!Utils.isNullOrEmpty(resultList)) {

        	resultListBoxView.setVisibility(View.VISIBLE);

            // initAdapter may clear hasMore, and setListAdapter puts the newly built adapter in
            // place each time.
            initAdapter(resultList);
        	setListAdapter(this.adapter);
        	adapter.notifyDataSetChanged();
        }
		
        this.readStatsResults(msgData);
	}
	
    /**
     * Builds a fresh MyLinkingsAdapter over the parsed rows, giving it activityListener for its
     * clicks. On a JSON error only the trace is printed, and the adapter field keeps its earlier
     * value.
     */
    private void initAdapter(String resultList) {
        
        try {
            
        	if(!Utils.isNullOrEmpty(resultList)) {
        		
        		JSONArray resultListArr = new JSONArray(resultList);
        		// For example, with TOP_15 = 15 a first page of 9 rows sets hasMore to false.
        		// hasMore is never set back to true here; a tab change sets it again.
        		if(resultListArr.length() < LesConst.TOP_15) {
        			
        			hasMore = false;
        		}
        		
        		adapter = new MyLinkingsAdapter(
                     this.context
                   , R.layout.linking_item
                   , resultListArr
                   , this.activityListener
                   );
        	}
        } catch(Exception e) {

            e.printStackTrace();
        }
    }
    
	/**
	 * Handles a next page. A JSON error leaves both the shown rows and hasMore as they were.
	 */
	private void listMoreResults(Bundle msgData) {
		
        String resultList = msgData.getString(AppConst.RESULT_LIST);
        if(!Utils.isNullOrEmpty(resultList)) {
            
            try {
            	
            	JSONArray arr      = new JSONArray(resultList);
            	// Rows are added to the adapter's own array, then the adapter is notified.
            	JSONArray dataSrc  = adapter.getItemArr();
            	
                for (int i = 0; i < arr.length(); i++)  {
                	
                    dataSrc.put(arr.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();

        		// A short page ends paging: with 15 rows per page, a reply of 6 rows clears
        		// hasMore.
        		if(arr.length() < LesConst.TOP_15) {
        			
        			hasMore = false;
        		}
            } catch(Exception e) {
            	
                e.printStackTrace();
            }
        }
    }

	/**
	 * Keeps the last visible position: first visible 10 with 6 visible gives 10 + 6 − 1 = 15.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		this.visibleItemCount = visibleItemCount;
		this.visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Requests the next page when scrolling stops with the footer as the last visible position and
	 * no load running. Example: 15 rows sit at 0 to 14 and the footer at 15. When visibleLastIndex
	 * is 15 and the list is idle, loadMore(15) asks for rows from 15 on.
	 */
	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		
		// Nothing to page while no adapter has been set yet, such as before the first load finishes.
		if(this.adapter == null) return;
		int itemsLastIndex = this.adapter.getCount() - 1;
		// Index of the footer view
		int lastIndex = itemsLastIndex + 1;
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
		   && this.visibleLastIndex == lastIndex
		   && !loading) {

			loading = true;
			loadMore(lastIndex);
		}
	}
	
	/**
	 * Starts a worker that pulls rows from start and passes them to moreResultsHandler, only while
	 * start is below itemCount and hasMore holds. Otherwise loading is cleared here, since no
	 * reply will clear it. Example: itemCount 15 and start 15 make no request.
	 */
	public void loadMore(final int start) {
		
		if(start < itemCount && hasMore) {
			
			loadMoreView.setVisibility(View.VISIBLE);
			
			Thread thread = new Thread() {
	            
	            @Override 
	            public void run() {
	                 
	            	Message msg = new Message();
	                
	        	    pullData(msg, start);
	        	    moreResultsHandler.sendMessage(msg);
	            } 
			};
	        
	        thread.start();
		} else
		    loading = false;
	}

	/**
	 * Asks for confirmation with tipTxt, and calls manageOrder with this id and status once
	 * confirmed. The dialog is built once, from the view inflated on the first call.
	 */
	private void confirmManageOrder(final String orderId, final String status, String tipTxt) {

		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		
		// Create the dialog
	    if(confirmManageOrderDialogView == null)
	    	confirmManageOrderDialogView = new CommonDialog(context, view);

		((TextView) confirmManageOrderDialogView.findViewById(R.id.tipText)).setText(tipTxt);
		
		// Listeners are set again on every call because the dialog is reused. Each new confirm
		// listener captures this call's orderId and status, not those of an earlier call.
		TextView confirmView = (TextView) confirmManageOrderDialogView.findViewById(R.id.actConfirm);
		confirmView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {

	        	confirmManageOrderDialogView.dismiss();
	            	
	        	manageOrder(orderId, status);
			}       
		});

		TextView cancelView = (TextView) confirmManageOrderDialogView.findViewById(R.id.actCancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		        	
		    	confirmManageOrderDialogView.dismiss();
		    }       
		});

		// show dialog
		confirmManageOrderDialogView.show();
	}
	
	/**
	 * Shows the saving dialog, then posts order_id and order_status to the orders update endpoint
	 * on a worker. manageOrderHandler cancels loadingDialog without a null check, so the dialog
	 * must exist before the thread starts.
	 */
	public void manageOrder(final String orderId, final String status) {

		// Show the loading dialog
		loadingDialog = this.createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING)); 
		loadingDialog.show();
	    
		Thread thread = new Thread() {
            
            @Override 
            public void run() {
                 
                Map<String, String> hmap = new HashMap<String, String>();

        		hmap.put("order_id", orderId);
                // 状态
        		hmap.put("order_status", status);
            	
                RequestWS requestWS = new RequestWS();	    
                String response = requestWS.request(
                    context
                  , (Map) hmap
                  , LesConst.WEB_SERVICE_ROOT + "/profile/orders/update"
                  );
                
                Message msg = new Message();
				MsgWrapper.wrap(response, msg);
				manageOrderHandler.sendMessage(msg);
            } 
        };
        
        thread.start();
	}
	
	/**
	 * Marks the row whose id equals orderIdPaying as payed and redraws. When orderUpd is plat_fee,
	 * that row also moves to LesConst.ORDER_UNPAY with the unpay text. The same payed flag and
	 * status are then sent to the update endpoint for orderIdUpd, with the reply going to
	 * updOrderHandler.
	 */
	private void updateOrderPayed() {
		
    	/* 更新数据源开始 */
    	try {
    		
    		JSONArray arr = adapter.getItemArr();
        	if(arr != null) {
        		
        		for(int i = 0; i < arr.length(); i++) {
            		
        			JSONObject obj = arr.getJSONObject(i);	
        			// The loop goes on past the first match, so every row with this id is changed.
        			if(orderIdPaying.equals(obj.getString("id"))) {

        				obj.put("payed", "" + LesConst.YES);
        				
        				// 若补交平台费
        				if("plat_fee".equalsIgnoreCase(orderUpd)) {
        					

            				obj.put("status", "" + LesConst.ORDER_UNPAY);
            				obj.put("status_text", getResources().getString(R.string.unpay));
        				}
        			}
        		}
        	}
       	 	// 刷新
            adapter.notifyDataSetChanged();
		} catch(Exception e) {

			e.printStackTrace();
		} 
		/* 更新数据源结束 */
    	
		// 若补交平台费
		if("plat_fee".equalsIgnoreCase(orderUpd)) {
			
			Thread thread = new Thread() {

				@Override
				public void run() {
					
					Map<String, String> hmap = new HashMap<String, String>();
	
	        		hmap.put("order_id", orderIdUpd);
	        		hmap.put("payed", "" + LesConst.YES);
	        		// 状态
	        		hmap.put("order_status", "" + LesConst.ORDER_UNPAY);
	
	        		RequestWS requestWS = new RequestWS();	    
	                String response = requestWS.request(
	                    context
	                  , (Map) hmap
	                  , LesConst.WEB_SERVICE_ROOT + "/profile/orders/update"
	                  );
	    		    
					Message msg = new Message();
					
					MsgWrapper.wrap(response, msg);
					updOrderHandler.sendMessage(msg);
				} 
			};
	        
	        thread.start();
		}
	}
	
	/**
	 * Sets status and status_text on each row whose id equals orderId, then redraws. If no adapter
	 * has been built yet, the exception is only printed.
	 */
	@Override
	public void updateOrderStatus(String orderId, String status, String statusTxt) {
		
    	/* 更新数据源开始 */
    	try {
    		
    		JSONArray arr = adapter.getItemArr();
        	if(arr != null) {
        		
        		for(int i = 0; i < arr.length(); i++) {
            		
        			JSONObject obj = arr.getJSONObject(i);	
        			
        			if(orderId.equals(obj.getString("id"))) {
        				
        				obj.put("status", status);
        				obj.put("status_text", statusTxt);
        			}
        		}
        	}
       	 	// 刷新
            adapter.notifyDataSetChanged();
		} catch(Exception e) {

			e.printStackTrace();
		} 
		/* 更新数据源结束 */
	}

	/**
	 * Runs on each return to this screen. It toggles the login guide and the list, and reloads the
	 * first page when shouldReloadOrders is 1. Then it applies any pending change named by
	 * orderIdUpd and orderUpd to the loaded rows.
	 */
	@Override
	protected void onResume() {
		super.onResume();

	    // Login
		if(AppConst.userState.isLoggedIn()) {
            
        	// User has already logged in
        	noLoginGuideBoxView.setVisibility(View.GONE);
        	resultListBoxView.setVisibility(View.VISIBLE);
        	
        	// readInitialResults sets this flag back to 0 once a reload succeeds.
        	if(AppConst.userState.getShouldReloadOrders() == 1) {
        		
        		new PullThread().start();
        	}
        } else {

        	// User hasn't logged in yet
        	noLoginGuideBoxView.setVisibility(View.VISIBLE);
        	resultListBoxView.setVisibility(View.GONE);
        }
    	
		this.updateOrderSet();
	}
	
	/**
	 * Applies the change kind in orderUpd to the row whose id is orderIdUpd. payed_certification
	 * gives ORDER_PREPARING, plat_fee and guarantee give ORDER_UNPAY, and transfered_certification
	 * gives ORDER_DELIVERING, each with its status text. Kinds are matched ignoring case. An
	 * unknown kind, an empty id or kind, or no adapter yet leaves the rows unchanged.
	 */
	public void updateOrderSet() {
	    
		try {
			
			String orderId  = orderIdUpd;
			String orderUpd = LinkingListActivity.orderUpd;
	    	
			JSONArray arr = adapter.getItemArr();
	        if(arr != null && !Utils.isNullOrEmpty(orderId) && !Utils.isNullOrEmpty(orderUpd)) {
	            
	            for(int i = 0; i < arr.length(); i++) {
	            	
	                JSONObject obj = arr.getJSONObject(i);	
	                if(orderId.equals(obj.getString("id"))) {
	                    
	                	// 上传成品交付金证明
	                	if("payed_certification".equalsIgnoreCase(orderUpd)) {
	                		
	        				obj.put("status", "" + LesConst.ORDER_PREPARING);
	        				obj.put("status_text", getResources().getString(R.string.order_action_0));
	                	}
	                	// 若补交平台费
	                	else if("plat_fee".equalsIgnoreCase(orderUpd)) {
	            			
	        				obj.put("status", "" + LesConst.ORDER_UNPAY);
	        				obj.put("status_text", getResources().getString(R.string.unpay));
	                	}
	                	// 若上传转账证明
	                	else if("transfered_certification".equalsIgnoreCase(orderUpd)) {
	                		
	        				obj.put("status", "" + LesConst.ORDER_DELIVERING);
	        				obj.put("status_text", getResources().getString(R.string.delivering));
	                	}
	                	// 若补交保证金
	                	else if("guarantee".equalsIgnoreCase(orderUpd)) {
	                		
	        				obj.put("status", "" + LesConst.ORDER_UNPAY);
	        				obj.put("status_text", getResources().getString(R.string.unpay));
	                	}
	                }
	            }
	        }
	      	// 刷新
	      	adapter.notifyDataSetChanged();
	    } catch(Exception e) {
	      e.printStackTrace();
	    } 
	}
	
	/**
	 * Removes the row with orderId by copying every other row into a new array and handing that
	 * array to the adapter. delItemHandler then pulls the stats, which rewrite all counts.
	 */
	public void updateOrderSetDeleted(String orderId) {
    	
		/* 更新数据源开始 */
    	try {
    		
    		JSONArray arrNew = new JSONArray();
    		JSONArray arr = adapter.getItemArr();
        	if(arr != null) {
        		
        		for(int i = 0; i < arr.length(); i++) {
            		
        			JSONObject obj = arr.getJSONObject(i);	
        			
        			if(!orderId.equals(obj.getString("id"))) {
        				
        				arrNew.put(obj);
        			}
        		}
        	}
        	adapter.setItemArr(arrNew);
     	 	// 刷新
            adapter.notifyDataSetChanged();
            
            // Only the doing, checking, approved and not-approved tabs are checked, and only the
            // one matching the current filterType drops by one. Example: (5) becomes (4).
            List<TextView> ltabs = new ArrayList<>();
    		ltabs.add(doingTabView);
    		ltabs.add(checkingTabView);
    		ltabs.add(approvedTabView);
    		ltabs.add(notApprovedTabView);
    		
    		for(TextView tabView : ltabs) {
    			
    			String filterType = (String)tabView.getTag();
    			if(filterType.equalsIgnoreCase(this.filterType)) {

    				tabView.setText(Utils.getTabRawText(tabView) + "(" + (Utils.getTabStatsCount(tabView) - 1) + ")");
    			}
    		}				        
		} catch(Exception e) {

			e.printStackTrace();
		} 
		/* 更新数据源结束 */
    }

    /**
     * Does nothing if the options dialog was never built.
     */
    private void hideOptDialog() {
    	
        if (this.optDialogView != null) this.optDialogView.cancel();
    }
    
    /**
     * Built once in showOptDialog and reused for every item.
     */
    TransparentDialog optDialogView = null;
    /**
     * Tags the modify, update and delete buttons with the chosen row's JSON so activityListener
     * can find the item. Modify and update are hidden, and the dialog opens with the share
     * animation. Tags are set on every call because the dialog is reused across items.
     */
    private void showOptDialog(JSONObject jsonObject) {
     	
    	if (this.optDialogView == null) {
        	
    		View view = LayoutInflater.from(context).inflate(R.layout.common_item_opts_box, null);
    		this.optDialogView = new TransparentDialog(context, view);
        }

    	this.optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        
        ImageView closeBtnView = (ImageView) this.optDialogView.findViewById(R.id.closePopup);
        closeBtnView.setOnClickListener(this.activityListener);
        
        // Modify button
        RelativeLayout modBtnLayout = (RelativeLayout) this.optDialogView.findViewById(R.id.modBtn);
        modBtnLayout.setTag(jsonObject);
        modBtnLayout.setOnClickListener(this.activityListener);
        modBtnLayout.setVisibility(View.GONE);
        // Update button
        RelativeLayout updateBtnLayout = (RelativeLayout) this.optDialogView.findViewById(R.id.updateBtn);
        updateBtnLayout.setTag(jsonObject);
        updateBtnLayout.setOnClickListener(this.activityListener);
        updateBtnLayout.setVisibility(View.GONE);
        // Delete button
        RelativeLayout delBtnLayout = (RelativeLayout) this.optDialogView.findViewById(R.id.delBtn);
        delBtnLayout.setTag(jsonObject);
        delBtnLayout.setOnClickListener(this.activityListener);
        
        // Show the options dialog
        this.optDialogView.show();
    }
	
	/**
	 * Shows the delete confirmation. The item id is stored on the confirm button's tag, and
	 * activityListener reads it under delConfirm to call delItem.
	 */
	private void popupComfirmDialog(String itemId) {

		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		// Create the dialog
	    if(delComfirmDialogView == null) {
	    	
	    	delComfirmDialogView = new CommonDialog(context, view);
	    }
		
	    // Cancel button
		TextView cancelView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		cancelView.setOnClickListener(this.activityListener);
	    // Confirm button
		TextView confirmView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmView.setTag(itemId);
		confirmView.setOnClickListener(this.activityListener);

	    // show dialog
		delComfirmDialogView.show();
	}

	/**
	 * Posts order_id to the remove-order endpoint on a worker and passes the wrapped reply to
	 * delItemHandler.
	 */
	public void delItem(final String itemId) {
	    Thread thread = new Thread() {
	        
	        @Override 
	        public void run() {
	                 
	        	Map<String, String> hmap = new HashMap<String, String>();
	
	    		hmap.put("order_id", "" + itemId);

	            RequestWS requestWS = new RequestWS();	    
	            String response = requestWS.request(
	                context
	              , (Map) hmap
	              , LesConst.WEB_SERVICE_ROOT + "/profile/removeorder"
	              );
	            
	            Message msg = new Message();
				MsgWrapper.wrap(response, msg);
				delItemHandler.sendMessage(msg);
	        } 
		};
	    
	    thread.start();
	}
	
	/**
	 * Loads the first page at start row 0 and hands it to respHandler. Started from onCreate, from
	 * onResume on reload, and on switch and tab clicks.
	 */
	class PullThread extends Thread {
        
        public void run() {
             
            Message msg = new Message();
            
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        } 
    }
	
	/**
	 * Refreshes the tab counts after an order change, through pullStatsData and statsHandler.
	 */
	class PullStatsThread extends Thread {
        
        public void run() {
             
            Message msg = new Message();
            
            pullStatsData(msg);
            statsHandler.sendMessage(msg);
        } 
    }
	
	/**
	 * Opens LinkingItemActivity for the tapped row, passing its id as order_id and its product_id
	 * as pro_id from the row holder's JSON. A row without that holder ends in the catch and opens
	 * nothing.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			try {
				
				// 订单集合数据
				ObjectHolder           mHolder = (ObjectHolder) view.getTag();  
				JSONObject             obj     = mHolder.itemObj;
				// Adding an empty string first turns numeric ids into text.
				String                 orderId = "" + obj.get("id");  
				String                 proId   = "" + obj.get("product_id");  
			
				Bundle bundle = new Bundle();
				
				bundle.putString("order_id", orderId);
				bundle.putString("pro_id", proId);
				
			    final Intent intent = new Intent(context, LinkingItemActivity.class);
			    intent.putExtras(bundle);
			    startActivity(intent);
			    
			} catch(Exception e) {
             
				e.printStackTrace();
			}
		}
	};
	
    /**
     * One click listener shared by this screen's views, the adapter and the dialogs. It branches
     * on the view id and reads what it needs from the view's tag.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        
        public void onClick(View view) {
            
        	if (R.id.backBtn == view.getId()) {
        		
        		back();
        	} else if(R.id.btnAll == view.getId()
        			 || R.id.btnMine == view.getId()
        			 || R.id.btnMailbox == view.getId()) {
        		
        		// The switch button's tag is the filter value. hasMore is set again because the
        		// new list starts from the first page.
        		filterBy = (String) view.getTag();
        		hasMore = true;
        		view.setBackgroundResource(R.drawable.border_app_color_radius);
        		((Button) view).setTextColor(getResources().getColor(R.color.white));
        		
        		// 设置别的按钮的状态
    			int size = switchBoxView.getChildCount();
    			// Every child of the switch box is cast to Button, so the box must hold only
    			// buttons.
    			for(int i = 0; i < size; i++) {
    	    		
    				Button switchBtnView = (Button) switchBoxView.getChildAt(i);
    	    		if(switchBtnView.getId() != view.getId()) {
    	    		
    	    			switchBtnView.setBackgroundResource(R.drawable.border_light_grey_radius);
    	    			switchBtnView.setTextColor(getResources().getColor(R.color.black));
    	    		}
    			}
    			
        		// Pull the new data
        		(new PullThread()).start();
                
    			// Init the loading dialog
    			loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING)); 
    			// Show the loading dialog
    			loadingTabDialog.show();
        	} else if (R.id.unacceptedTab == view.getId()
                      || R.id.doingTab == view.getId()
                      || R.id.checkingTab == view.getId()
                      || R.id.approvedTab == view.getId() 
                      || R.id.notApprovedTab == view.getId()
                      || R.id.cancelTab == view.getId()) {
            
                // Every tab loses its highlight first, and then the pressed one gets bold text,
                // the app color and the bottom border.
                List<TextView> ltabs = new ArrayList<>();
                ltabs.add(unacceptedTabView);
                ltabs.add(doingTabView);
                ltabs.add(checkingTabView);
                ltabs.add(approvedTabView);
                ltabs.add(notApprovedTabView);
                ltabs.add(cancelTabView);
                for(TextView tab : ltabs) {
                    
                    tab.setBackgroundResource(0);
                    tab.setTypeface(null, Typeface.NORMAL);
                    tab.setTextColor(getResources().getColor(R.color.light_black));
                }
                view.setBackgroundResource(R.drawable.border_bottom_app_color);
                ((TextView) view).setTypeface(null, Typeface.BOLD);
                ((TextView) view).setTextColor(getResources().getColor(R.color.app_color));
                
                // pullData sends the current filter as the status; updateOrderSetDeleted uses it
                // for the tab count.
                filterType = (String) view.getTag();
                hasMore = true;
                
                // Pull the new data
                (new PullThread()).start();
                
                // Init the loading dialog
                loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING)); 
                // Show the loading dialog
                loadingTabDialog.show();
            } else if(R.id.orderReceivedBtn == view.getId()
                    || R.id.cancelOrderBtn == view.getId()) {
          
        		// These buttons carry the order id as a String tag, and the confirmation text is
        		// the button's own label.
        		String orderId = (String) view.getTag();
        		String status = "";
        		if(R.id.orderReceivedBtn == view.getId()) 
        			status = "" + LesConst.ORDER_FINISHED;
        		else if(R.id.cancelOrderBtn == view.getId()) 
        			status = "" + LesConst.ORDER_CANCELED;

            	confirmManageOrder(orderId, status, ((TextView) view).getText().toString());
        	} else if (R.id.login == view.getId()) {
                
            	final Intent intent = new Intent(context, LoginActivity.class);
            	startActivity(intent);
            } else if (R.id.exploreBtn == view.getId()) {
            	
        		Bundle bundle = new Bundle();
        		bundle.putString("tab", "tab0");

    	    	final Intent intent = new Intent(context, TabMainActivity.class);
    	    	intent.putExtras(bundle);
    			
    	    	startActivity(intent);
            } else if(R.id.itemOpt == view.getId()) {

            	// The options button is tagged with the row's JSON object.
            	JSONObject item = (JSONObject) view.getTag();
            	
                // Popup opt dialog
                showOptDialog(item);
            } else if(R.id.closePopup == view.getId()) {

            	hideOptDialog();
            } else if(R.id.delBtn == view.getId()) {
            	
            	// 隐藏操作对话框
            	hideOptDialog();
            	
            	try {
            		
            		// The delete button was tagged with the row JSON in showOptDialog.
            		JSONObject itemObj = (JSONObject) view.getTag();
            		String itemId = "" + itemObj.get("id");
    	        	
                	popupComfirmDialog(itemId);
            	} catch(Exception e) {
            	}
            } else if(R.id.delCancel == view.getId()) {
			        
			    delComfirmDialogView.cancel();
			} else if(R.id.delConfirm == view.getId()) {
			    
            	delComfirmDialogView.cancel();

        		// The id comes from the tag set in popupComfirmDialog.
        		final String orderId = (String) view.getTag();
        		
        		// 删除
	        	delItem(orderId);
			} else if(R.id.cancelBtn == view.getId()) {
	            
            	try {
            		
            		// Here the cancel button is tagged with the row JSON, and the status sent is
            		// LesConst.ORDER_CANCELED.
            		JSONObject itemObj = (JSONObject) view.getTag();
            		String         itemId = "" + itemObj.get("id");
            		String         status = "" + LesConst.ORDER_CANCELED;
            		
            		confirmManageOrder(itemId, status, getString(R.string.linking_cancel_confirm));
            	} catch(Exception e) {

            		Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
            	}
			} else if(R.id.disagreeBtn == view.getId() || R.id.agreeBtn == view.getId() 
					 || R.id.startBtn == view.getId() 
					 || R.id.failBtn == view.getId() || R.id.endBtn == view.getId()) {
            	
            	try {
            		
            		// For these buttons the row JSON is on the parent view's tag and the target
            		// status is on the button's own tag. Only the confirmation text depends on
            		// which button was pressed.
            		ViewGroup v = (ViewGroup) view.getParent();
            		JSONObject itemObj = (JSONObject) v.getTag();
            		String         itemId = "" + itemObj.get("id");
            		String         status = (String) view.getTag();
            		
            		String         tipTxt = "";
                	if(R.id.disagreeBtn == view.getId()) 
                		tipTxt = getString(R.string.linking_disagree_confirm);
                	else if(R.id.agreeBtn == view.getId()) 
                		tipTxt = getString(R.string.linking_agree_confirm);
                	else if(R.id.startBtn == view.getId()) 
                		tipTxt = getString(R.string.linking_start_confirm);
                	else if(R.id.failBtn == view.getId()) 
                		tipTxt = getString(R.string.linking_fail_confirm);
                	else if(R.id.endBtn == view.getId()) 
                		tipTxt = getString(R.string.linking_end_confirm);
                	
            		confirmManageOrder(itemId, status, tipTxt);
            	} catch(Exception e) {

            		Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
            	}
			} else if(R.id.posterPhoto == view.getId() || R.id.posterName == view.getId()) {

            	// User ID
        		final String user_id = (String) view.getTag();
        		// The poster photo and name carry the user id as their tag.
        		Bundle bundle = new Bundle();
        		bundle.putString("user_id", user_id);

    	    	final Intent intent = new Intent(context, UserHomeActivity.class);
    	    	intent.putExtras(bundle);
    			
    	    	startActivity(intent);
			} else if(R.id.itemBox == view.getId()) {

            	// Product ID
        		final String pro_id = (String) view.getTag();
        		// The item box carries the product id as its tag.
        		Bundle bundle = new Bundle();
        		bundle.putString("pro_id", pro_id);

    	    	final Intent intent = new Intent(context, ProductActivity.class);
    	    	intent.putExtras(bundle);
    			
    	    	startActivity(intent);
			} else if(R.id.copyLinkingCode == view.getId()) {

            	// Linking code
        		final String linkingCode = (String) view.getTag();
        		
        		//获取剪贴板管理器：
        		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
        		// 创建普通字符型ClipData
        		ClipData mClipData = ClipData.newPlainText("Label", linkingCode); 
        		// 将ClipData内容放到系统剪贴板里。
        		cm.setPrimaryClip(mClipData); 
        		Toast.makeText(context, getString(R.string.data_copy_done), Toast.LENGTH_SHORT).show();
			} else if(R.id.refreshBtn == view.getId()) {
				
	    		// Opens TabMainActivity on tab1, while the explore button opens it on tab0.
	    		Bundle bundle = new Bundle();
	    		bundle.putString("tab", "tab1");

	        	final Intent intent = new Intent(context, TabMainActivity.class);
	        	intent.putExtras(bundle);
	        	startActivity(intent);	        	
			}
        }
    };
}
