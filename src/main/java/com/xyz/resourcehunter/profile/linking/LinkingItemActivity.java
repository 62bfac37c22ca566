/*
 * Shows one distributed order: a background thread fetches the order record from the
 * "/profile/orders/item" endpoint, and the UI thread renders its feed entries, progress reports
 * and the first item copy (slides, photos, description and qualification web pages, tags, price,
 * time window). Each network call follows the same route: a worker thread builds a parameter map,
 * calls RequestWS.request, wraps the JSON reply into a Message with MsgWrapper, and sends it to a
 * dedicated Handler. That Handler compares msg.what with LesConst.YES and, on failure, tries in
 * turn a login prompt, the server's error text and a generic connection message. Payment runs in
 * two paths: Alipay gets a server-signed order string, runs PayTask, then polls the server for the
 * result every two seconds; WeChat opens a pay page in WebPageActivity and polls the same way.
 * orderInfoObj, reportRecordsArr, coverPhotosCount and pos are shared between the loading, editing
 * and swiping code.
 */
package com.xyz.resourcehunter.profile.linking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.JsonLinkListAdapter;
import com.xyz.adapter.JsonOrderItemAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.product.ItemVideoGalleryActivity;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.product.ProductPhotoGalleryActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.utils.JavascriptInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 项目分发订单 */

public class LinkingItemActivity extends ActivityBase {
	
	/**
	 * Holds the activity as a Context so anonymous listeners, handlers and worker threads can
	 * build toasts, dialogs and intents without writing LinkingItemActivity.this.
	 */
	private final Context context = this;
	
	/**
	 * Read from the "order_id" intent extra in onCreate, with null as the fallback, and sent as
	 * "order_id" by every order request in this class (load, cancel, update, report add/remove).
	 */
	private String orderId;
	
	/**
	 * Replaced by a new dialog each time cancelOrder, moreItems or manageOrder starts, and
	 * cancelled by the handler that receives that request's reply; respHandler checks it for null
	 * before cancelling.
	 */
	public Dialog loadingDialog;
	
	// 初始化
	private RelativeLayout backBtnBoxVIew;						// 顶上Tab框[返回]按钮框视图
	private ImageView itemOptView;
	private LinearLayout loadFailedBoxView;						// 载入失败框视图
	private TextView loadFailedTextView;						// 载入失败文本
	private ImageView refreshBtnView;							// 刷新按钮图标

	private ScrollView scrollBoxView;
	private TextView feedTabView;
	private TextView reportTabView;
	private TextView copyTabView;
	
	// 招募或订单动态框
	private LinearLayout feedListBoxView;
	
	// 招募或订单举报或进度汇报框
	private LinearLayout reportListBoxView;
	
	// 复制框
	private LinearLayout copyBoxView;
	
	// 创建【项目】信息面板视图
	private ImageView posterPhotoView;
	private ImageView memberIconView;
	private TextView proPosterView;
	private TextView pointsView;
	private TextView levelView;
	private TextView followBtnView;
	private TextView proTitleView;
	private TextView proGuaranteeTagView;
	private TextView proPostTimeView;
	private TextView inventoryCountView;
	private TextView partCountView;
	private TextView earnCountView;
	private TextView proLocHeaderView;
	private TextView proLocView;
	private TextView proNeighborView;
	private TextView proPricesView;
	private TextView proCatsView;
	private TextView proInventoryView;
	private TextView postTimeTraceView;
	private LinearLayout photosBigView;
	private GridView photosThumbView;  
	private TextView viewDescView;
	private TextView viewQualificationView;
	private WebView proTextView;
	private WebView qualificationTextView;
	private LinearLayout linkListView;
	private TextView beginsDateTextView;
	private TextView beginsTimeTextView;
	private TextView endsDateTextView;
	private TextView endsTimeTextView;
	private TextView stepPriceTextView;
	private LinearLayout proTimeBoxView;
	private TextView timeBeginsDateTextView;
	private TextView timeBeginsTimeTextView;
	private TextView timeEndsDateTextView;
	private TextView timeEndsTimeTextView;
	private LinearLayout proTagsBoxView;

	// 商品主图轮播框
	private FrameLayout proPhotosBoxView;
	private ViewFlipper itemPhotosFlipperView;
	private TextView photoCounterView;
	
	private ImageView videoItemView;
	private FrameLayout videoItemBoxView;
	
	// 【商品】操作菜单区视图
	private TextView viewDetailsBtnView;
	
	// 自定义对话框
	private CommonDialog cancelOrderDialogView;
	private CommonDialog manageOrderDeliveryDialogView;
	private CommonDialog copyDoneDialogView;
	private CommonDialog cancelComfirmDialogView;
	private CommonDialog manageOrderDialogView;
	private CommonDialog removeItemDialogView;
	private CommonDialog delComfirmDialogView;
	
	private JsonOrderItemAdapter adapter;
	
	/**
	 * With rescans spaced 2000 ms apart, 150 allowed rescans means polling gives up after about
	 * 150 × 2 s = 300 s, plus request time. The counters are static, so they are shared by every
	 * instance of this activity; each payment path resets its own counter before it starts.
	 */
	private static final int maxPayRespCheckTimes = 150;private static int alipayRespCheckedTimes;
	private static int wechatpayRespCheckedTimes;
	/**
	 * Runs only the payment-verification polls (scanAlipay and scanWechatpay); the sign request
	 * and PayTask.pay use their own plain threads.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);	
	/**
	 * Filled from R.string.order_item in onCreate and sent as "subject" in the Alipay order map.
	 */
	private String subject = "";		
	/**
	 * Message code that the PayTask thread uses to hand the raw pay result to alipayHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * alipayHandler answers this code by toasting msg.obj.
	 */
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Each handler receives the reply of one step of the payment flow: sign, SDK result, and the
	 * two verification polls.
	 */
	private Handler wechatpayRespHandler, alipayHandler, alipaySignHandler, alipayRespHandler;
	/**
	 * Set from "payment_id" in the sign reply; scanAlipay sends it to CheckoutAlipaySynNoticeWS to
	 * ask whether that payment is settled.
	 */
	public String paymentId = "";
	
	/**
	 * Parsed order record. It stays null until the first successful load, so updateOrderPayed,
	 * updateOrderStatus and updateOrderSet all test for null and compare its "id" before changing
	 * it locally.
	 */
	JSONObject orderInfoObj = null;
	
	/**
	 * Set from the order's product-type key in parseOrderInfo, then overwritten from
	 * "product_type" of the item copy in printProInfo.
	 */
	String productType = null;
	
	JSONObject adderInfoObj = null;
	private String itemType;
	
	/**
	 * Parsed from "biz_id" as the last step of parseOrderInfo, so it keeps its earlier value if
	 * any step before it throws.
	 */
	private long bizId;
	/**
	 * Integer form of the order's "status", refreshed by updateOrderInfo after every local status
	 * change.
	 */
	private int orderStatus;
	
	// 申领或合约的举报或进度集
	JSONArray reportRecordsArr = new JSONArray();
	
	// 窗口宽度，用于设定图片最大尺寸，避免过大而撑开版面
	private static int windowWidth;
	
	private Handler respHandler, cancelOrderHandler, moreItemsHandler, manageOrderHandler, updOrderHandler, reportHandler, delReportHandler;
	
	/**
	 * Paging offset sent as "s" by both pullData and pullOrderItems; moreItems advances it by
	 * pageSize before each request.
	 */
	private int start = 0;
	/**
	 * moreItems stops paging once start exceeds this count.
	 */
	private int orderItemCount = 0;
	/**
	 * Sent as the page length "l" with every order fetch.
	 */
	private int pageSize = LesConst.TOP_10;
	
	/**
	 * String field that starts empty.
	 */
	private String newStatusText = "";
	
	/**
	 * Escaped description HTML with its links reformatted and CSS added; passed both to the
	 * WebView and to the JavascriptInterface.
	 */
	private String proDetail;
	private String qualification;
	private int proFavCount;
	private int proLikeCount;
	private int proCommentCount;
	
	/**
	 * Binds views, then creates every Handler, then starts PullThread. respHandler must exist
	 * before the thread sends its message, so the handler setup has to stay above the thread
	 * start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.activity_linking_item);
		
		// Title used as the Alipay "subject"; it must be read before any payment starts.
		subject = this.getString(R.string.order_item);

		Intent intent = getIntent(); 
		// A null intent leaves orderId null, and the request still goes out with a null
		// "order_id".
		if(intent != null) {
			orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);	
		}
		
		// 顶部导航栏初始化
		backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
		// Every click source on this page, including inflated rows and dialog buttons, goes to
		// activityListener, which chooses a branch by view id.
		backBtnBoxVIew.setOnClickListener(activityListener); 
		
		itemOptView = (ImageView) findViewById(R.id.itemOpt);
		itemOptView.setOnClickListener(activityListener);
		
		// 横幅广告 
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		// 关闭横幅广告视图
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        // The banner close button uses rootActivityListener instead of activityListener, so its
        // click is not handled by this class's dispatcher.
        shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		// 载入失败提示框
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		// refreshBtn restarts this activity for the same order (see the refreshBtn branch in
		// activityListener).
		refreshBtnView.setOnClickListener(activityListener); 
		
		feedTabView = (TextView) findViewById(R.id.feedTab); 
		feedTabView.setOnClickListener(activityListener); 
		reportTabView = (TextView) findViewById(R.id.reportTab); 
		reportTabView.setOnClickListener(activityListener); 
		copyTabView = (TextView) findViewById(R.id.copyTab); 
		copyTabView.setOnClickListener(activityListener);
		// The cancel-order button has no field; its click is identified by id alone.
		findViewById(R.id.cancelOrder).setOnClickListener(activityListener);
		
		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		feedListBoxView = (LinearLayout) findViewById(R.id.feedListBox);
		reportListBoxView = (LinearLayout) findViewById(R.id.reportListBox);
		copyBoxView = (LinearLayout) findViewById(R.id.copyBox);

		// Binds the item panel views and creates gDetector. This must run before any touch event,
		// because onTouchEvent calls gDetector unconditionally.
		createProInfoViews();
		
		// Handles the initial load and every reload. On success it reveals the scroll box and
		// renders the order. On failure it checks, in order: login required, 404 text, 500 text,
		// then a generic connection message. Any exception shows DATA_UNLOADED instead.
		respHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {  
				try {
					if(loadingDialog != null) {
						loadingDialog.cancel();
					}
					
					int errno = msg.what; 
					final Bundle bundle = msg.getData();
					
					// msg.what carries the status that MsgWrapper took from the JSON reply; only
					// LesConst.YES counts as success.
					if(errno == LesConst.YES) {
						scrollBoxView.setVisibility(View.VISIBLE);
						parseOrderInfo(bundle);
					} else {
						// 未登录或没有访问权时弹出登录窗口
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						// A non-empty LOGGED_IN entry means the server refused because of the
						// session, so the login window opens and no error box is shown.
						if(!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						
						String error_404 = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(error_404)) {
							loadFailedTextView.setText(error_404);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							// For 404 and 500 the refresh button is hidden, because retrying the
							// same order will not help.
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						String error_500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error_500)) {
							loadFailedTextView.setText(error_500);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						// In the fallback the refresh button keeps its current visibility, so the
						// user can retry after a connection failure.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e) {	
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
					refreshBtnView.setVisibility(View.GONE);
				}
			}
		};
		
		// On success it shows the post-cancel notice, which links to the payment policy; on
		// failure it uses the usual login/500/connection order with toasts instead of the error
		// box.
		cancelOrderHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int errno = msg.what; 
					final Bundle bundle = msg.getData();
					if(errno == LesConst.YES) {
						popupCancelComfirmDialog();
					} else {
						// 未登录或没有访问权时弹出登录窗口
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error_500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(context, error_500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {	
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Closes the loading dialog and reports a failed page fetch, using the same
		// login/500/connection order as the other handlers.
		moreItemsHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int errno = msg.what; 
					final Bundle bundle = msg.getData();
					if(errno != LesConst.YES) {
						// 未登录或没有访问权时弹出登录窗口
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error_500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(context, error_500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {	
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Receives the reply of manageOrder's "/profile/orders/update" call and reports failures
		// by toast.
		manageOrderHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int errno = msg.what; 
					final Bundle bundle = msg.getData();
					
					if(errno != LesConst.YES) {
						// 未登录或没有访问权时弹出登录窗口
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error_500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(context, error_500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {	
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Does not cancel loadingDialog, because updateOrderPayed starts its server update without
		// showing one.
		updOrderHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int errno = msg.what; 
					final Bundle bundle = msg.getData();
					
					if(errno != LesConst.YES) {
						// 未登录或没有访问权时弹出登录窗口
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error_500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(context, error_500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {	
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// After a report is saved, reloadPageData fetches the whole order again; parseOrderInfo
		// then rebuilds the report list, so the new entry appears without any local list editing.
		reportHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int errno = msg.what; 
					final Bundle bundle = msg.getData();
					
					if(errno == LesConst.YES) {
						reloadPageData();
					} else {
						// 未登录或没有访问权时弹出登录窗口
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error_500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(context, error_500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {	
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles deletion the same way: success reloads the page so the removed report row
		// disappears.
		delReportHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int errno = msg.what; 
					final Bundle bundle = msg.getData();
					
					if(errno == LesConst.YES) {
						reloadPageData();
					} else {
						// 未登录或没有访问权时弹出登录窗口
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String error_500 = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error_500)) {
							Toast.makeText(context, error_500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {	
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
				
		// The SDK result string is not parsed here. Whatever PayTask returns, the server is asked
		// for the real outcome via scanAlipay. The empty catch drops any failure silently.
		alipayHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case SDK_PAY_FLAG: { 								
	                    scanAlipay();     
						break;
					}
					case SDK_CHECK_FLAG: {
						Toast.makeText(context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					}
					default:
						break;
					}
				} catch (Exception e) {
					
				}
			}
		};
		
		// A successful sign reply carries "order_info" and "payment_id"; alipaySigned checks both
		// before it calls the SDK.
		alipaySignHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int errno = msg.what; 
					final Bundle bundle = msg.getData();
					if(errno == LesConst.YES) {	
						alipaySigned(bundle);
					} else {
						Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {	
					
				}
			}
		};
		
		// Polls the server's Alipay result. An empty "payment", a non-YES status or any exception
		// each schedule another check while the counter is below maxPayRespCheckTimes. A non-empty
		// value is split on LesConst.VALUE_SP, and fields 1 and 3 are compared as strings.
		alipayRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int errno = msg.what; 
					Bundle bundle = msg.getData();
					if(errno == LesConst.YES) {	
						String payment = bundle.getString("payment");
						if(Utils.isNullOrEmpty(payment)) {			
							if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						} else {
							// A reply with fewer than four fields throws
							// ArrayIndexOutOfBoundsException here; the catch treats that as "not
							// ready" and rescans.
							String[] payment_arr = payment.split(LesConst.VALUE_SP);
							String price = payment_arr[1];
							String payed = payment_arr[3];
							
							// Compared as exact strings, so "10.0" and "10.00" count as different.
							// On a mismatch, a warning alert is shown whose OK button finishes the
							// activity, and the order is not marked paid.
							if(!price.equals(payed)) {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {	
										finish();
									}
								}).show();
								
								return;
							}
							
							// Fields 1 and 3 are equal (for example both "9.90"), so the local
							// order is marked paid and, for a platform-fee payment, the server is
							// updated as well.
							updateOrderPayed();															
						}					
					} else {
						if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch(Exception e) {	
					if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};
		
		// Same polling rules as alipayRespHandler, but it uses wechatpayRespCheckedTimes and
		// rescanWechatpay.
		wechatpayRespHandler = new ActivityBase.MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int errno = msg.what; 
					Bundle bundle = msg.getData();
					if(errno == LesConst.YES) {	
						String payment = bundle.getString("payment");
						if(Utils.isNullOrEmpty(payment)) {			
							if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
							String[] payment_arr = payment.split(LesConst.VALUE_SP);
							String price = payment_arr[1];
							String payed = payment_arr[3];
							
							if(!price.equals(payed)) {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {	
										finish();
									}
								}).show();
								
								return;
							}
							
							updateOrderPayed();															
						}					
					} else {
						if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				} catch(Exception e) {	
					if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
		
		new PullThread().start();
		
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
	}
	
	/**
	 * Entry point for the Alipay button; all work is done in alipay().
	 */
	@Override
	public void alipayClicked() {
		alipay();
	}
	
	/**
	 * Resets the WeChat poll counter, opens the pay page in WebPageActivity and starts polling at
	 * once, so checks run while the user is still paying on that page.
	 */
	@Override
	public void wechatpayClicked() {
		wechatpayRespCheckedTimes = 0;
		// 打开微信支付页面
		String url = getResources().getString(R.string.wechat_pay_web_link) + 
		"?order_id=" + orderIdPaying + "&pay_type=order&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
		
		// The pay URL carries orderIdPaying, pay type "order", the current user id and
		// initialPayId as query parameters.
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtras(bundle); 
		startActivity(intent);
		
		// Starts polling with the same initialPayId that was put into the pay URL.
		scanWechatpay();
	}
	
	// 支付宝请求服务器验证支付结果
	private void scanAlipay() {
		// Runs the server check on the executor pool, not the UI thread, and returns the reply
		// through alipayRespHandler, which decides whether to poll again.
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutAlipaySynNoticeWS checkoutWS = new CheckoutAlipaySynNoticeWS();
					String json = checkoutWS.request(context, paymentId);
					
					Message msg = new Message();
					MsgWrapper.wrap(json, msg);
					alipayRespHandler.sendMessage(msg);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	// 延时后再次请求服务器验证支付宝支付结果
	private void rescanAlipay() {
		// Called from alipayRespHandler, so this Handler belongs to the calling thread's looper.
		// The delayed scanAlipay is therefore posted on that thread and then hands its network
		// work to the executor.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanAlipay();
			}
		}, 2000);

		// The counter goes up when a retry is scheduled, not when it runs. Starting from 0, the
		// first check plus 150 rescans gives at most 151 requests before the "< 150" test fails.
		alipayRespCheckedTimes ++;
	}
	
	private void alipay() {
		// Without a chosen order there is nothing to sign, so an alert is shown whose OK button
		// closes the activity.
		if(TextUtils.isEmpty(orderIdPaying)) {
			new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
			
			return;
		}
		
		// 订单
		Map<String, String> orderInfoMap = getAlipayOrderInfo();
		alipaySign(orderInfoMap);
	}
	
	/**
	 * 创建订单信息
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> orderInfoMap = new HashMap<String, String>();
		
		orderInfoMap.put("subject", subject);
		// The "order" prefix is prepended to the order id; no separator is added.
		orderInfoMap.put("pc", "order" + orderIdPaying);
		
		return orderInfoMap;
	}
	
	/**
	 * 获取签名串
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		// The sign request runs on its own thread and returns its result through
		// alipaySignHandler.
		new Thread() {
			public void run() {
				CheckoutAlipaySignWS checkoutWS = new CheckoutAlipaySignWS();
				String json = checkoutWS.request(context, orderInfoMap);
				
				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}
	
	
	/**
	 * 签名成功后调起支付宝支付
	 */
	private void alipaySigned(Bundle bundle) {
		final String orderInfo = bundle.getString("order_info");
		paymentId = bundle.getString("payment_id");
		alipayRespCheckedTimes = 0;
		
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(LinkingItemActivity.this);
				
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo, true);
				
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// The raw result goes back to the UI thread as SDK_PAY_FLAG, where alipayHandler
				// starts server verification.
				alipayHandler.sendMessage(msg);
			}
		};
		
		// 在新线程中调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/**
	 * Same pattern as scanAlipay, but it queries the WeChat notice service with initialPayId
	 * instead of paymentId.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutWechatpaySynNoticeWS checkoutWS = new CheckoutWechatpaySynNoticeWS();
					String json = checkoutWS.request(context, initialPayId);
					
					Message msg = new Message();
					MsgWrapper.wrap(json, msg);
					wechatpayRespHandler.sendMessage(msg);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	private void rescanWechatpay() {
		// Posts the next scanWechatpay two seconds later on the calling thread's looper and counts
		// the attempt at once, matching rescanAlipay.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanWechatpay();
			}
		}, 2000);

		wechatpayRespCheckedTimes ++;
	}
	
	// 获取【项目】数据
	private void pullData(Message msg) {
		RequestWS requestWS;
		try {
			requestWS = new RequestWS();
			Map<String, String> map = new HashMap<String, String>();
			map.put("order_id", orderId);
			map.put("s", "" + start);
			map.put("l", "" + pageSize);
			String json = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/orders/item");
			
			MsgWrapper.wrap(json, msg);
		} catch(Exception e) {
			e.printStackTrace();	
		}
	}
	
	/**
	 * Same parameters as pullData, but it calls the "/profile/orders/details" endpoint; moreItems
	 * uses it for paging.
	 */
	private void pullOrderItems(Message msg) {
		RequestWS requestWS;
		try {
			requestWS = new RequestWS();
			Map<String, String> map = new HashMap<String, String>();
			map.put("order_id", orderId);
			map.put("s", "" + start);
			map.put("l", "" + pageSize);
			String json = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/orders/details");
			
			MsgWrapper.wrap(json, msg);
		} catch(Exception e) {
			e.printStackTrace();	
		}
	}
		
	// 解析服务器回馈的购买订单记录对象
	private void parseOrderInfo(Bundle data) {
		try {   
			itemOptView.setVisibility(View.VISIBLE);
			
			String order_jsontext = data.getString("order");
			orderInfoObj = new JSONObject(order_jsontext);
			// "adder" holds a JSON object encoded as a string, so it is parsed a second time.
			String adderStr = orderInfoObj.getString("adder");
			adderInfoObj = new JSONObject(adderStr);

			// Tagged locally so that showOptOutboundOrderDialogView, which receives orderInfoObj
			// from the itemOpt button, sees the order type.
			orderInfoObj.put("order_type", LesConst.ORDER_BOUGHT);

			if(orderInfoObj.has(AppConst.PRODUCT_TYPE)) {
				productType = orderInfoObj.getString(AppConst.PRODUCT_TYPE);
			}
			
			if(orderInfoObj.has("guaranteePayed")) {
				int guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
				
				if(orderInfoObj.has("guaranteeAmount")) {
					String guaranteeAmount = orderInfoObj.get("guaranteeAmount") + "";
				}
				if(orderInfoObj.has("guaranteeType")) {
					String guaranteeType = orderInfoObj.get("guaranteeType") + "";
				}
				if(orderInfoObj.has("guaranteeStatus")) {
					String guaranteeStatus = orderInfoObj.get("guaranteeStatus") + "";
				}				
			}

			if(orderInfoObj.has("payed")) {
				int payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
			}
			
			String status = orderInfoObj.getString("status");
			String status_text = orderInfoObj.getString("status_text");
			
			// Starts empty, so a missing or blank "feed_set" leads to the no-results view instead
			// of an exception.
			JSONArray feedSetArr = new JSONArray();
			if(orderInfoObj.has("feed_set")) {
				String feed_set = orderInfoObj.getString("feed_set");
				if(!Utils.isNullOrEmpty(feed_set)) {
					feedSetArr = new JSONArray(feed_set);
				}
			}	
			
			// 插入招募动态
			feedListBoxView.removeAllViews();
			if(feedSetArr.length() > 0) {
				try {
					for(int i = 0; i < feedSetArr.length(); i ++) { 
						JSONObject feedObj = feedSetArr.getJSONObject(i);
						
						String adder_photo = feedObj.getString("adder_photo");
						String adder_name = feedObj.getString("adder_name");
						String adder_id = feedObj.getString("adder_id");
						String add_time = feedObj.getString("add_time");
						String feed_tag = feedObj.getString("feed_tag");
						
						// 初始化组件对象
						View view_applier_feed = View.inflate(context, R.layout.apply_feed, null);
						
						// 初始化数据
						ImageView adderPhotoView = (ImageView) view_applier_feed.findViewById(R.id.adderPhoto);
						// The user id tag is what the adderPhoto branch of activityListener reads
						// to open UserHomeActivity.
						adderPhotoView.setTag(adder_id);
						adderPhotoView.setOnClickListener(activityListener);
						try {
							Glide.with(context) 
							.load(adder_photo)
							.into(adderPhotoView);
						} catch(Exception e) {
							
						}
						
						TextView adderTagView = (TextView) view_applier_feed.findViewById(R.id.adderTag);
						adderTagView.setText(getString(R.string.applier_tag));
						
						TextView adderNameView = (TextView) view_applier_feed.findViewById(R.id.adderName);
						adderNameView.setText(adder_name);
						
						TextView feedTagView = (TextView) view_applier_feed.findViewById(R.id.feedTag);
						feedTagView.setText(Utils.parseFeedTagText(context, feed_tag));
						
						TextView updateTimeView = (TextView) view_applier_feed.findViewById(R.id.updateTime);
						updateTimeView.setText(add_time);
						
						feedListBoxView.addView(view_applier_feed);
					}
				} catch(Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}				
			} else {
				addNoResultsView(context, feedListBoxView);
			}	
			
			// reportRecordsArr is replaced only when "report_set" is present and non-empty.
			if(orderInfoObj.has("report_set")) {
				String report_set = orderInfoObj.getString("report_set");
				if(!Utils.isNullOrEmpty(report_set)) {
					reportRecordsArr = new JSONArray(report_set);
				}
			}	
			
			// 插入申领或合约汇报记录动态
			reportListBoxView.removeAllViews();
			if(reportRecordsArr.length() > 0) {
				try {
					for(int i = 0; i < reportRecordsArr.length(); i ++) { 
						final JSONObject recordObj = reportRecordsArr.getJSONObject(i);
						
						String applier_photo = recordObj.getString("applier_photo");
						String applier_name = recordObj.getString("applier_name");
						String applier_id = recordObj.getString("applier_id");
						String applier_add_time = recordObj.getString("applier_add_time");
						String progress_tag = recordObj.getString("progress_tag");
						String applier_report = recordObj.getString("applier_report");
						String progressApprove = recordObj.getString("approve");
						
						// 初始化组件对象
						final View view_applier_report = View.inflate(context, R.layout.apply_report, null);
						
						// 初始化数据
						ImageView applierPhotoView = (ImageView) view_applier_report.findViewById(R.id.applierPhoto);
						applierPhotoView.setTag(applier_id);
						applierPhotoView.setOnClickListener(activityListener);
						try {
							Glide.with(context) 
							.load(applier_photo)
							.into(applierPhotoView); 
						} catch(Exception e) {
							
						}
						
						TextView applierNameView = (TextView) view_applier_report.findViewById(R.id.applierName);
						applierNameView.setText(applier_name);
						
						TextView applierUpdateTimeView = (TextView) view_applier_report.findViewById(R.id.applierUpdateTime);
						applierUpdateTimeView.setText(applier_add_time);
						
						TextView editApplierReportView = (TextView) view_applier_report.findViewById(R.id.editApplierReport);
						editApplierReportView.setOnClickListener(activityListener);
						// The string index ties this row's buttons to reportRecordsArr; for
						// example, the third row carries "2".
						editApplierReportView.setTag(i + "");
						TextView removeApplierReportView = (TextView) view_applier_report.findViewById(R.id.removeApplierReport);
						removeApplierReportView.setOnClickListener(activityListener);
						removeApplierReportView.setTag(i + "");
						
						TextView applierReportView = (TextView) view_applier_report.findViewById(R.id.applierReport); 
						applierReportView.setText(applier_report);
						
						TextView progressReportView = (TextView) view_applier_report.findViewById(R.id.progressReport);
						progressReportView.setText(progress_tag + getString(R.string.percent_tag));
						
						ImageView progressApproveView = (ImageView) view_applier_report.findViewById(R.id.progressApprove);
						// An approve value of "1" shows the success icon, "0" shows the orange
						// close icon, and anything else hides the icon.
						if("1".equalsIgnoreCase(progressApprove)) {
							progressApproveView.setBackgroundResource(R.drawable.icon_success);
							progressApproveView.setVisibility(View.VISIBLE);
						} else if("0".equalsIgnoreCase(progressApprove)) {
							progressApproveView.setBackgroundResource(R.drawable.close_orange);
							progressApproveView.setVisibility(View.VISIBLE);
						} else {
							progressApproveView.setVisibility(View.GONE);
						}
						
						TextView addReplyView = (TextView) view_applier_report.findViewById(R.id.addReply); 
						addReplyView.setTag(i + "");
						// The reply button is tagged but always hidden here.
						addReplyView.setVisibility(View.GONE);
						
						// The poster's review block is shown only when the record has a
						// "poster_photo" key. Once that key is present, the other poster fields
						// are required, and a missing one throws into the list-level catch.
						if(recordObj.has("poster_photo")) {
							LinearLayout posterItemView = (LinearLayout) view_applier_report.findViewById(R.id.posterItem);
							posterItemView.setVisibility(View.VISIBLE);
							
							String poster_photo = recordObj.getString("poster_photo");
							String poster_name = recordObj.getString("poster_name");
							String poster_id = recordObj.getString("poster_id");
							String poster_add_time = recordObj.getString("poster_add_time");
							String poster_review = recordObj.getString("poster_review");
							
							ImageView posterPhotoView = (ImageView) view_applier_report.findViewById(R.id.posterPhoto);
							posterPhotoView.setTag(poster_id);
							posterPhotoView.setOnClickListener(activityListener);
							try {
								Glide.with(context) 
								.load(poster_photo)
								.into(posterPhotoView);
							} catch(Exception e) {
								
							}
							
							TextView posterNameView = (TextView) view_applier_report.findViewById(R.id.posterName);
							posterNameView.setText(poster_name);
							
							TextView posterUpdateTimeView = (TextView) view_applier_report.findViewById(R.id.posterUpdateTime);
							posterUpdateTimeView.setText(poster_add_time);
							
							TextView editPosterReportView = (TextView) view_applier_report.findViewById(R.id.editPosterReport); 
							editPosterReportView.setTag(i + "");
							editPosterReportView.setOnClickListener(activityListener);
							
							TextView removePosterReportView = (TextView) view_applier_report.findViewById(R.id.removePosterReport); 
							removePosterReportView.setTag(i + "");
							removePosterReportView.setOnClickListener(activityListener);
							
							TextView posterReportView = (TextView) view_applier_report.findViewById(R.id.posterReport);
							posterReportView.setText(poster_review);							
						} 
						
						reportListBoxView.addView(view_applier_report);
					}
				} catch(Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}				
			} else {
				addNoResultsView(context, reportListBoxView);
			}			
			
			// 初始化项目信息界面
			if(orderInfoObj.has("item_copies")) {
				String orderItemCopiesStr = orderInfoObj.getString("item_copies");
				JSONArray orderItemCopiesArr = new JSONArray(orderItemCopiesStr);
				if(orderItemCopiesArr.length() > 0) {
					JSONObject itemCopy = orderItemCopiesArr.getJSONObject(0);
					printProInfo(itemCopy);
				}
			}

			// Syncs orderStatus with the freshly parsed "status" before bizId is read.
			updateOrderInfo();
			
			bizId = Utils.toLongValue(orderInfoObj.getString("biz_id"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// 使用一个异步加载函数执行网络IO操作
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}	
	
	/**
	 * Shows a saving dialog and asks the server to cancel the order; cancelOrderHandler closes the
	 * dialog and handles the reply. Reached only from the confirm button of the cancel dialog.
	 */
	public void cancelOrder() {	
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("order_id", orderId);
				
				RequestWS requestWS = new RequestWS();
				String json = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/orders/cancel");
				
				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				cancelOrderHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Pages forward until start passes orderItemCount. Because start is advanced before the
	 * request, the first call asks for offset pageSize, not 0. For example, with a count of 25 and
	 * a page size of 10, offsets 10, 20 and 30 are requested, and the next call stops with 30 >
	 * 25.
	 */
	public void moreItems() {		
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
		
		if(start > orderItemCount) {
			loadingDialog.cancel();
		} else {
			start += pageSize;
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullOrderItems(msg);

					moreItemsHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	/**
	 * Posts the requested order_status to "/profile/orders/update"; the local orderInfoObj is not
	 * changed here, and manageOrderHandler only reports failures.
	 */
	public void manageOrder(final String status) {	
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("order_id", orderId);
				map.put("order_status", status);
				
				RequestWS requestWS = new RequestWS();
				String json = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
				
				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				manageOrderHandler.sendMessage(msg);
			}
		}.start();
	}
	
	
	/**
	 * The dialog is built once, from the first inflated view, and then reused; its title, button
	 * labels and listeners are set again on each call. The confirm button closes the dialog and
	 * opens the payment policy page in WebPageActivity.
	 */
	private void popupCancelComfirmDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);  
		if(cancelComfirmDialogView == null) {
			cancelComfirmDialogView = new CommonDialog(context, view);
		}
		((TextView) cancelComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.cancel_order_notice));
		
		TextView cancelBtn = (TextView) cancelComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setText(getResources().getString(R.string.iknow));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
			}
		});
		
		TextView confirmBtn = (TextView) cancelComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtn.setText(getResources().getString(R.string.payment_policy));
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
				
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.payment_policy));
				Intent intent = new Intent(context, WebPageActivity.class);
				intent.putExtras(bundle); 
				startActivity(intent);
			}
		});
		
		cancelComfirmDialogView.show();
	}
	
	private void popupTextCopyDoneDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);  
		if(copyDoneDialogView == null) {
			copyDoneDialogView = new CommonDialog(context, view);
		}
		
		((TextView) copyDoneDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.text_copy_done));
		TextView iknowBtnView = ((TextView) copyDoneDialogView.findViewById(R.id.confirmDialogBtn));
		iknowBtnView.setText(getResources().getString(R.string.iknow));
		iknowBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyDoneDialogView.cancel();
			}
		});
		
		copyDoneDialogView.show();
	}
	
	/**
	 * Turns the order's "status" into orderStatus. Every local status change (payment, status
	 * override, resume) calls this so the field stays in step with orderInfoObj. A parse failure
	 * is shown as a long toast.
	 */
	private void updateOrderInfo() {
		try {
			int status = Utils.toIntValue(orderInfoObj.getString("status"));
			orderStatus = status;
			
			if(orderInfoObj.has("guaranteePayed")) {
				int guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
				if(orderInfoObj.has("guaranteeAmount")) {
					String guaranteeAmount = orderInfoObj.get("guaranteeAmount") + "";
				}
				if(orderInfoObj.has("guaranteeType")) {
					String guaranteeType = orderInfoObj.get("guaranteeType") + "";
				}
				if(orderInfoObj.has("guaranteeStatus")) {
					String guaranteeStatus = orderInfoObj.get("guaranteeStatus") + "";
				}		
			}
		} catch(Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}	
	
	/*
	 * 支付完成后更新订单的支付状态
	 */
	private void updateOrderPayed() {	
		try {
			// The id check keeps a payment made for some other order from changing this page's
			// record.
			if(orderInfoObj != null && orderIdPaying.equals(orderInfoObj.getString("id"))) {
				orderInfoObj.put("payed", LesConst.YES + "");
				
				if("plat_fee".equalsIgnoreCase(orderUpd)) {
					orderInfoObj.put("status", LesConst.ORDER_UNPAY + "");
					orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
				}
				
				updateOrderInfo();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}	
		
		// 正式更新订单
		if("plat_fee".equalsIgnoreCase(orderUpd)) {
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("order_id", orderIdUpd);
					map.put("payed", LesConst.YES + "");
					map.put("order_status", LesConst.ORDER_UNPAY + "");
					
					RequestWS requestWS = new RequestWS();
					String json = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
					
					Message msg = new Message();
					MsgWrapper.wrap(json, msg);
					updOrderHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	/*
	 * 根据编号更新订单状态
	 */
	@Override
	public void updateOrderStatus(String orderId, String status, String statusText) {	
		try {
			if(orderInfoObj != null && orderId.equals(orderInfoObj.getString("id"))) {
				orderInfoObj.put("status", status);
				orderInfoObj.put("status_text", statusText);
				
				updateOrderInfo();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 恢复页面时根据已更新的订单数据刷新订单状态
	 */
	@Override
	protected void onResume() {	
		super.onResume();
		
		updateOrderSet();
	}
		
	/**
	 * 返回新建立的订单时，更新订单状态
	 */
	public void updateOrderSet() {	
		try{
			String orderId = orderIdUpd;
			String orderChecked = orderUpd;
			if(orderInfoObj == null || Utils.isNullOrEmpty(orderId) 
					|| Utils.isNullOrEmpty(orderChecked) 
					|| !orderId.equals(orderInfoObj.getString("id"))) {
				return;
			}			
			
			if("payed_certification".equalsIgnoreCase(orderChecked)) {
				orderInfoObj.put("status", LesConst.ORDER_PREPARING + "");
				orderInfoObj.put("status_text", getResources().getString(R.string.order_action_0));
			} else if("plat_fee".equalsIgnoreCase(orderChecked)) {
				orderInfoObj.put("status", LesConst.ORDER_UNPAY + "");
				orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
			} else if("transfered_certification".equalsIgnoreCase(orderChecked)) {
				orderInfoObj.put("status", LesConst.ORDER_DELIVERING + "");
				orderInfoObj.put("status_text", getResources().getString(R.string.delivering));
			} else if("guarantee".equalsIgnoreCase(orderChecked)) {
				orderInfoObj.put("status", LesConst.ORDER_UNPAY + "");
				orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
			}
			
			updateOrderInfo();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Single dispatcher for the page, its rows and its dialogs. The branch is chosen by view id,
	 * and the data travels in the view tag: a user or item id string, a photo JSONObject, copy
	 * text, or a report index string. It is also passed to JsonLinkListAdapter and
	 * GridImageAdapter, so their rows arrive here too.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {  
			if(R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.itemOpt == v.getId()) {
				showOptOutboundOrderDialogView(orderInfoObj);
			} else if(R.id.feedTab == v.getId()) {
				feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				feedListBoxView.setVisibility(View.VISIBLE);
				reportListBoxView.setVisibility(View.GONE);
				copyBoxView.setVisibility(View.GONE);
			} else if(R.id.reportTab == v.getId()) {     
				// Mode 0 only switches tabs; mode 1 would also open an empty report dialog.
				clickReportTab(0); 
			} else if(R.id.copyTab == v.getId()) {
				feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				feedListBoxView.setVisibility(View.GONE);
				reportListBoxView.setVisibility(View.GONE);
				copyBoxView.setVisibility(View.VISIBLE);
			} else if(R.id.cancelOrder == v.getId()) {
				// Cancelling needs a session, so a guest sees the login window and no confirm
				// dialog.
				if(!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}

				View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);  
				// Built once and reused; the listeners below are set again on every open.
				if(cancelOrderDialogView == null) {
					cancelOrderDialogView = new CommonDialog(context, view);
				}
				((TextView) cancelOrderDialogView.findViewById(R.id.pageTitle)).setText(getString(R.string.cancel_order_confirm));
				
				TextView cancelBtn = (TextView) cancelOrderDialogView.findViewById(R.id.delCancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						cancelOrderDialogView.dismiss();
					}
				});
				
				TextView confirmBtn = (TextView) cancelOrderDialogView.findViewById(R.id.delConfirm);
				confirmBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelOrderDialogView.dismiss();
						cancelOrder();
					}
				});
				
				cancelOrderDialogView.show();
			} else if(R.id.moreOrderItems == v.getId()) {
				if(!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				
				moreItems();
			} else if(R.id.listOrderItemItem == v.getId()) {
				// The tag is expected to be the row's JSONObject, which goes straight to
				// goToProduct.
				JSONObject orderItemObj = (JSONObject) v.getTag();
				goToProduct(orderItemObj);
			} else if(R.id.copyBtn == v.getId()) {    // 复制文本到系统剪贴板
				// The copy button carries the text to copy in its tag. The result of copyText
				// chooses between the success dialog and a failure toast.
				String text = (String) v.getTag();
				boolean done = copyText(text);
				if(done) {
					popupTextCopyDoneDialog();
				} else {
					Toast.makeText(context, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
				}
			} else if(R.id.itemPhoto == v.getId()) {   // 全屏显示图片
				try{
					// Only large photos built by listProPhotos carry a JSONObject tag with
					// "url_original"; a missing key is caught and only printed.
					JSONObject photoObj = (JSONObject) v.getTag();
					String photoUrl = photoObj.getString("url_original");			
					popupScreenPhotoWindow(photoUrl);
				} catch(Exception e) {  
					e.printStackTrace(); 
				}
			} else if(R.id.adderBox == v.getId() || R.id.adderPhoto == v.getId() || R.id.applierPhoto == v.getId()
					|| R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()) {   // 查看用户页的详细信息
				// All five sources carry the user id in their tag, set when the feed, report or
				// poster views are filled.
				String userId = v.getTag() + "";
				
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle); 
				startActivity(intent);
			} else if(R.id.viewDetailsBtn == v.getId()) {
				String proId = v.getTag() + "";
				
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.editApplierReport == v.getId()) {
				String pos = (String)v.getTag();
				showReportOrderDialogView(pos);
			} else if(R.id.removeApplierReport == v.getId()) {
				final String pos = (String)v.getTag();
				
				try{
					popupComfirmDialog(pos);
				} catch(Exception e) {
					
				}
			} else if(R.id.delCancel == v.getId()) {
				// The delete dialog's buttons are routed here by popupComfirmDialog; the confirm
				// button's tag holds the report index to delete.
				delComfirmDialogView.cancel();
			} else if(R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();
				final String pos = (String)v.getTag();
				
				delReport(pos);
			} else if(R.id.followBtn == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// Follows the item's poster, using posterId taken from the item copy's
					// "adder_id".
					followUser(posterId, followBtnView);
				} else {
					popupLoginWindow(null);
				}
			} else if(R.id.viewDesc == v.getId()) {
				// Toggles between the description and the qualification web views, mirroring the
				// tab styling used above.
				viewDescView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				viewQualificationView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				proTextView.setVisibility(View.VISIBLE);
				qualificationTextView.setVisibility(View.GONE);
			} else if(R.id.viewQualification == v.getId()) {
				viewDescView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				viewQualificationView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				proTextView.setVisibility(View.GONE);
				qualificationTextView.setVisibility(View.VISIBLE);
			} else if(R.id.refreshBtn == v.getId()) {
				// Opens a fresh instance of this activity for the same order instead of reloading
				// this one in place.
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orderId);
				Intent intent = new Intent(context, LinkingItemActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	private String priceLstSet = "";      // 存储【商品】的价格属性,格式如：{p:1, pu:'RMB', u:'ton'}
	private String priceLst = "";         // 价格
	private String priceUnit = "";        // 价格单位
	private String unit = "";      // 计量单位

	/**
	 * The item poster's user id, taken from "adder_id"; the follow button uses it.
	 */
	private String posterId = null;
	/**
	 * Parsed from "on_shelf" in printProInfo.
	 */
	int onShelf = 0;
	
	private int forbidden = 0;
	
	private int commentStart = 0;
	
	/**
	 * Raw JSON array strings from the item copy, kept after being rendered.
	 */
	private String proPhotos = null;
	private String coverPhotos = null;
	
	/**
	 * Non-empty when the item has a video. In that case the first slide is the video, and tap and
	 * counter indices must allow for it.
	 */
	String itemVideoUrl = null;
	/**
	 * Set once any slide exists; dispatchTouchEvent then sends touches in the slide band to the
	 * swipe detector.
	 */
	boolean hasTopSlide = false;
	
	/**
	 * Parsed from "links" and rendered through JsonLinkListAdapter.
	 */
	JSONArray linksArr = null;
	
	/**
	 * Kept as strings because they are put into format strings; both default to "0" when the item
	 * copy lacks the key.
	 */
	String partCount = Integer.valueOf(0).toString();
	String earnCount = Integer.valueOf(0).toString();
	
	String proId = "";
	/**
	 * 1 shows the member icon; no other value changes it.
	 */
	int isAdderMember = 0;
	private int proInventory;
	/**
	 * Parsed from "time_before_after" in printProInfo.
	 */
	int timeBeforeAfter = 0;
	String timeBeforeAfterText = "";

	// 创建【项目】信息面板视图
	private void createProInfoViews() {
		posterPhotoView = (ImageView) findViewById(R.id.posterPhoto); 
		posterPhotoView.setOnClickListener(activityListener); 
		
		memberIconView = (ImageView) findViewById(R.id.memberIcon);
		
		proPosterView = (TextView) findViewById(R.id.posterName);
		proPosterView.setOnClickListener(activityListener);
		
		pointsView = (TextView) findViewById(R.id.points);
		levelView = (TextView) findViewById(R.id.level);
		
		followBtnView = (TextView) findViewById(R.id.followBtn);
		followBtnView.setOnClickListener(activityListener);
		
		proTitleView = (TextView) findViewById(R.id.itemTitle);
		
		proGuaranteeTagView = (TextView) findViewById(R.id.itemGuaranteeTag);
		proGuaranteeTagView.setOnClickListener(activityListener);
		
		proPostTimeView = (TextView) findViewById(R.id.itemPostTime);
		inventoryCountView = (TextView) findViewById(R.id.inventoryCount);
		partCountView = (TextView) findViewById(R.id.partCount);
		earnCountView = (TextView) findViewById(R.id.earnCount);
		
		proLocHeaderView = (TextView) findViewById(R.id.itemLocHeader);
		proLocView = (TextView) findViewById(R.id.itemLoc);
		proNeighborView = (TextView) findViewById(R.id.itemNeighbor);
		proPricesView = (TextView) findViewById(R.id.proPrices);
		proCatsView = (TextView) findViewById(R.id.itemCats);
		proTagsBoxView = (LinearLayout) findViewById(R.id.itemTagsBox);
		proInventoryView = (TextView) findViewById(R.id.itemInventory);
		
		postTimeTraceView = (TextView) findViewById(R.id.postTimeTrace);
		
		photosBigView = (LinearLayout) findViewById(R.id.photosBig); 
		photosThumbView = (GridView) findViewById(R.id.photosThumb);  
		
		viewDescView = (TextView) findViewById(R.id.viewDesc);
		viewDescView.setOnClickListener(activityListener); 
		
		viewQualificationView = (TextView) findViewById(R.id.viewQualification);
		viewQualificationView.setOnClickListener(activityListener); 
		
		proTextView = (WebView) findViewById(R.id.proText);
		// The page background colour is set on both web views.
		proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
		
		qualificationTextView = (WebView) findViewById(R.id.qualificationText);
		qualificationTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
		
		linkListView = (LinearLayout) findViewById(R.id.linkList);
		
		beginsDateTextView = (TextView) findViewById(R.id.beginsDateText);
		beginsTimeTextView = (TextView) findViewById(R.id.beginsTimeText);
		endsDateTextView = (TextView) findViewById(R.id.endsDateText);
		endsTimeTextView = (TextView) findViewById(R.id.endsTimeText);
		stepPriceTextView = (TextView) findViewById(R.id.stepPriceText);
		
		proTimeBoxView = (LinearLayout) findViewById(R.id.proTimeBox);
		timeBeginsDateTextView = (TextView) findViewById(R.id.timeBeginsDateText);
		timeBeginsTimeTextView = (TextView) findViewById(R.id.timeBeginsTimeText);
		timeEndsDateTextView = (TextView) findViewById(R.id.timeEndsDateText);
		timeEndsTimeTextView = (TextView) findViewById(R.id.timeEndsTimeText);
		
		// 商品相册
		proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);
		itemPhotosFlipperView = (ViewFlipper) findViewById(R.id.itemPhotosFlipper);
		photoCounterView = (TextView) findViewById(R.id.photoCounter);
		
		// 初始化手势监听
		gDetector = new GestureDetector(this, new MyGestureDetector());
	}
	
	/**
	 * Fills the item panel from one item copy. Every getString on a missing key throws, which
	 * aborts the rest of the method and shows the JSON error as a toast; the fields already set
	 * stay on screen. setVideo runs before the cover list so that, when a video exists, it stays
	 * the first slide.
	 */
	private void printProInfo(JSONObject proObj) {
		try {
			proId = proObj.getString("id");
			
			setVideo(proObj);
			
			if(proObj.has("cover_photos")) {   // 【封面图集URL列表】
				coverPhotos = proObj.getString("cover_photos");
				listCoverPhotos(coverPhotos);
			}
			
			if(proObj.has("photos")) {   // 【商品图集URL列表】
				proPhotos = proObj.getString("photos");
				listProPhotos(proPhotos);
			}
			
			// The details button carries the item id in its tag, which the viewDetailsBtn branch
			// reads to open ProductActivity.
			viewDetailsBtnView = (TextView) findViewById(R.id.viewDetailsBtn);
			viewDetailsBtnView.setTag(proId);
			viewDetailsBtnView.setOnClickListener(activityListener);
			
			String title = proObj.getString("title");
			proTitleView.setText(title);
			
			String addTime = proObj.getString("add_time");
			proPostTimeView.setText(addTime + " 发布");
			
			posterId = proObj.getString("adder_id");  

			String adderName = proObj.getString("adder_name");
			String adderAvatar = proObj.getString("adder_avatar");
			
			proPosterView.setText(adderName);
			proPosterView.setTag(posterId);
			
			if(!Utils.isNullOrEmpty(adderAvatar)) {
				try {
					Glide.with(context)
					.load(adderAvatar)
					.into(posterPhotoView);
				} catch(Exception e) {
					
				}
			}
			
			posterPhotoView.setTag(posterId);
			
			// Defaults of "0" points and "Lv1" are shown when the item copy has no poster points
			// or level.
			String points = "0";
			if(proObj.has("adder_points")) {
				points = proObj.getString("adder_points");
			}
			pointsView.setText(points);
			
			String level = "Lv1";
			if(proObj.has("adder_level")) {
				level = proObj.getString("adder_level");
			}
			levelView.setText(level);
			
			if(windowWidth == 0) {
				// 获取窗口宽度
				windowWidth = Utils.getWindowWidth(LinkingItemActivity.this);
			} 
			
			// 修正商品详情内容里的链接，令其可读且可点击
			proDetail = Utils.escapeHtml(proObj.getString("desc")); 
			List<String> links = Utils.parseUrlLink(proDetail);
			if(links != null && links.size() > 0) {
				for (String link : links) {
					String formatLink = Utils.formatUrlLink(link);
					proDetail = proDetail.replace(link, formatLink);
				}
			}
			
			// 修正资质内容里的链接，令其可读且可点击
			qualification = Utils.escapeHtml(proObj.getString("qualification")); 
			List<String> links2 = Utils.parseUrlLink(qualification);
			if(links2 != null && links2.size() > 0) {
				for (String link2 : links2) {
					String formatLink2 = Utils.formatUrlLink(link2);
					qualification = qualification.replace(link2, formatLink2);
				}
			}
			
			if(proObj.has("adder_member")) {
				isAdderMember = Utils.toIntValue(proObj.getString("adder_member"));
			} 
			
			if(isAdderMember == 1) {  
				memberIconView.setVisibility(View.VISIBLE);
			} 
			
			// 加入商品细节
			proDetail = Utils.addCss(proDetail);
			initCommonWebView(proTextView, windowWidth);
			proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null); 
			proTextView.addJavascriptInterface(new JavascriptInterface(this, ""+proId, proDetail), "imagelistener"); 
			// A separate WebViewClientMonitor is used for each WebView, so each one records its
			// own view for the script injection.
			proTextView.setWebViewClient(new WebViewClientMonitor());
			
			// 加入资质细节
			qualification = Utils.addCss(qualification);
			initCommonWebView(qualificationTextView, windowWidth);
			qualificationTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, qualification, 
					LesConst.TEXT_HTML, LesConst.UTF_8, null); 
			qualificationTextView.addJavascriptInterface(new JavascriptInterface(this, ""+proId, qualification), "imagelistener"); 
			qualificationTextView.setWebViewClient(new WebViewClientMonitor());
			
			// The qualification view starts hidden; the viewQualification tab shows it.
			qualificationTextView.setVisibility(View.GONE);
			
			// Categories come first, then tags. Both are split on single spaces into tag chips
			// after the old chips are cleared.
			if(proTagsBoxView != null) proTagsBoxView.removeAllViews();
			String cats = proObj.getString("cats").trim();
			if(!Utils.isNullOrEmpty(cats)) {
				addItemTags(cats);
			}
			
			String tags = proObj.getString("tags");
			if(!Utils.isNullOrEmpty(tags)) {
				addItemTags(tags);
			}
			
			proFavCount = Utils.toIntValue(proObj.getString("favs_count"));
			
	        // For a value such as {p:1, pu:'RMB', u:'ton'}, the text becomes "RMB1/" followed by
	        // the unit name that getUnitName returns for "ton". Without "u" it is just "RMB1".
	        priceLstSet = proObj.getString("price").trim();
			if(!Utils.isNullOrEmpty(priceLstSet)) {
				JSONObject priceObj = new JSONObject(priceLstSet);
				priceLst = priceObj.getString("p");
				priceUnit = Utils.recoverFromEncode(priceObj.getString("pu"));
					
				if(priceObj.has("u")) {
					unit = priceObj.getString("u");
				}
				
				String priceText = priceUnit + priceLst;
				if(!"".equalsIgnoreCase(unit)) {
					priceText += "/" + Utils.getUnitName(unit, context);
				}
				proPricesView.setText(priceText);
				proPricesView.setVisibility(View.VISIBLE); 
			}
		
			onShelf = Utils.toIntValue(proObj.getString("on_shelf"));
			
			// These keys are read with getString, so an item copy without them throws and stops
			// the rest of the panel.
			String bidLst = proObj.getString("guaranteeAmount").trim();
			boolean showbidLst = !Utils.isNullOrEmpty(bidLst); 
			
			proInventory = Utils.toIntValue(proObj.getString("inventory"));
			
			String deliveryFee = proObj.getString("deliveryFee");
			
			if(proObj.has("part_count")) {
				partCount = proObj.get("part_count") + "";
			}
			
			if(proObj.has("earn_count")) {
				earnCount = proObj.get("earn_count") + "";
			}
			
			// The first count shows inventory plus participants: inventory 8 with part_count "2"
			// displays 10 in place of "#". Participants also replace "#", and earnings replace
			// "$".
			inventoryCountView.setText(context.getString(R.string.f_001).replace("#", Utils.toIntValue(proInventory) + Utils.toIntValue(partCount) + ""));
			partCountView.setText(context.getString(R.string.f_0022).replace("#", partCount));
			earnCountView.setText(context.getString(R.string.f_003).replace("$", earnCount));
			
			productType = proObj.getString("product_type");
			itemType = proObj.getString("item_type");
			
			// Link rows are shown only when "links" is non-empty; they are rebuilt from scratch
			// through the adapter, which routes their clicks to activityListener.
			String linksStr = proObj.getString("links");
			if(!Utils.isNullOrEmpty(linksStr)) {	
				linkListView.setVisibility(View.VISIBLE);
				
				linksArr = new JSONArray(linksStr);
				
				linkListView.removeAllViews();
				
				JsonLinkListAdapter adapter = new JsonLinkListAdapter(context, activityListener, linksArr, false);
				adapter.addViews();
				List<View> listItemViews = adapter.getItems();		
				if(listItemViews != null && listItemViews.size() > 0) {
					for(int i=0; i < listItemViews.size(); i++) {
						View listItemView = listItemViews.get(i);
						linkListView.addView(listItemView);
					}
				}
			}
			
			String timeBeginsDate = proObj.getString("time_begins_date").trim();
			String timeBeginsTime = proObj.getString("time_begins_time").trim();
			String timeEndsDate = proObj.getString("time_ends_date").trim();
			String timeEndsTime = proObj.getString("time_ends_time").trim();
			
			timeBeforeAfter = Utils.toIntValue(proObj.getString("time_before_after"));  // 有效期是否过期
			timeBeforeAfterText = proObj.getString("time_before_after_text").trim();  // 有效期是否过期
			
			// The time box is made visible here only when either date is non-empty; the four texts
			// are filled either way.
			if(!Utils.isNullOrEmpty(timeBeginsDate) || !Utils.isNullOrEmpty(timeEndsDate)) {
				proTimeBoxView.setVisibility(View.VISIBLE);
			}
			
			timeBeginsDateTextView.setText(timeBeginsDate);
			timeBeginsTimeTextView.setText(timeBeginsTime);
			timeEndsDateTextView.setText(timeEndsDate);
			timeEndsTimeTextView.setText(timeEndsTime);
			
			// A negative stock is shown as 0; for example, inventory -3 displays " 0" after the
			// label.
			if(proInventory <= 0) {
				proInventoryView.setText(getResources().getString(R.string.inventory) + " 0");
			} else {
				proInventoryView.setText(getResources().getString(R.string.inventory) + " " + proInventory);
			}
			
			// Only "adder_followed" equal to 1 switches the button to the followed label and grey
			// style; otherwise the button keeps its layout look.
			boolean adderFollowed = false;
			if(proObj.has("adder_followed")) {
				int followed = Utils.toIntValue(proObj.getString("adder_followed"));
				if(followed == 1) {
					adderFollowed = true;
				}
			}
			if(adderFollowed) {
				followBtnView.setText(getResources().getString(R.string.follow_added));
				followBtnView.setBackgroundResource(R.drawable.border_light_grey);
				followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
			}
		} catch(Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	// 在【项目】标签区插入标签
	private void addItemTags(String tagsStr) {
		if(proTagsBoxView != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			String[] tagsArr = tagsStr.split(" ");
			for(String tagName : tagsArr) {
				View itemView = inflater.inflate(R.layout.tag_item_on, null);
				TextView itemNameView = (TextView) itemView.findViewById(R.id.itemName);
				itemNameView.setText(tagName);
				
				proTagsBoxView.addView(itemView);
			}
		}
	}
	
	/**
	 * A non-empty "video_url" makes the video the first slide and counts it in coverPhotosCount. A
	 * missing key throws and is caught, so the item then has no video slide.
	 */
	private void setVideo(JSONObject proObj) {
		try {
			itemVideoUrl = proObj.getString("video_url").trim();
			
			if(!Utils.isNullOrEmpty(itemVideoUrl)) {   // 设置视频
				coverPhotosCount ++; 
				
				proPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
				
				setProVideo(itemVideoUrl);
			}
		} catch(Exception e) {
			return;
		}
	}

	// 设置【商品】主图切换支持
	private void listCoverPhotos(String thumbPhotosStr) {
		if(Utils.isNullOrEmpty(thumbPhotosStr)) {
			return;
		}
		
		try {
			if(Utils.isNullOrEmpty(itemVideoUrl)) {
				itemPhotosFlipperView.removeAllViews();
			}
			
			JSONArray photoArr = new JSONArray(thumbPhotosStr);
			
			if(photoArr.length() > 0) {
				proPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
			}
			
			coverPhotosCount = itemPhotosFlipperView.getChildCount() + photoArr.length();
			
			for(int i=0; i < photoArr.length(); i++) {
				View view = View.inflate(context, R.layout.slide_img_box, null); 
				ImageView itemPhotoView = (ImageView) view.findViewById(R.id.itemPhoto);   
				
				JSONObject photoObj = photoArr.getJSONObject(i);
				String url_preview = photoObj.getString("url");
				
				try {
					// Only URLs ending in lowercase "gif" or uppercase "GIF" go through loadImage;
					// every other URL, including a mixed-case "Gif", is loaded by Glide.
					if(url_preview.endsWith("gif") || url_preview.endsWith("GIF")) {
						loadImage(itemPhotoView, url_preview);
					} else {
						Glide.with(context)
						.load(url_preview)
						.into(itemPhotoView);
					}
				} catch(Exception e) {
					
				}
				
				// The first cover becomes imageUrl; listProPhotos runs later and overwrites it
				// when the item also has product photos.
				if(i == 0) {
					imageUrl = url_preview;
				}
				
				itemPhotosFlipperView.addView(view);
			}
		} catch(Exception e) {
			
		}
	}
	
	// 设置【商品】图集
	private void listProPhotos(String photosStr) {
		if(Utils.isNullOrEmpty(photosStr)) {
			return;
		}
		
		try {
			photosBigView.removeAllViews();
			
			JSONArray photoArr = new JSONArray(photosStr); 
			
			// 先渲染默认的大图
			if(photoArr.length() > 0) {
				photosBigView.setVisibility(View.VISIBLE);
				
				JSONArray proImgArr = new JSONArray();
				
				// 渲染默认的前top_5个大图
				for(int i=0; i < AppConst.TOP_5 && i < photoArr.length(); i++) {   
					proImgArr.put(photoArr.getJSONObject(i));
					
					JSONObject photoObj = photoArr.getJSONObject(i);
					// The first product photo becomes imageUrl, replacing any cover URL set
					// before.
					if(i == 0) {    // 首张图片地址
						imageUrl = photoObj.getString("url");
					}
					
					View view = View.inflate(context, R.layout.row_img_box, null); 
					photoObj.put("pos", i + "");
					
					ImageView itemPhotoView = (ImageView) view.findViewById(R.id.itemPhoto);   
					
					itemPhotoView.setTag(photoObj);
					itemPhotoView.setOnClickListener(activityListener);
	
					String url_medium = photoObj.getString("url");		
					try {
						if(url_medium.endsWith("gif") || url_medium.endsWith("GIF")) {
							loadImage(itemPhotoView, url_medium);
						} else {
							Glide.with(context)
							.load(url_medium)
							.into(itemPhotoView);
						}
					} catch(Exception e) {
						
					}
					
					photosBigView.addView(view); 
				}
			}
			
			photosThumbView.removeAllViews();
			
			// 渲染超过top_5个大图以外的小图集
			if(AppConst.TOP_5 < photoArr.length()) { 
				photosThumbView.setVisibility(View.VISIBLE);
				
				JSONArray thumbArr = new JSONArray();
				for(int i=AppConst.TOP_5; i < photoArr.length(); i++) {
					thumbArr.put(photoArr.getJSONObject(i));
				}
				
				GridImageAdapter gridAdapter = new GridImageAdapter(context, R.layout.grid_image_item, thumbArr, activityListener);
				photosThumbView.setAdapter(gridAdapter);
			}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Total slides in the flipper, the video included; it bounds swipes and is the denominator of
	 * the counter.
	 */
	int coverPhotosCount = 0;
	/**
	 * Shows a one-based position: displayed child 2 of 4 slides reads "3/4".
	 */
	private void setPhotoCounter() {
		int counter = itemPhotosFlipperView.getDisplayedChild();
		
		photoCounterView.setText((counter+1) + "/" + coverPhotosCount);
		photoCounterView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the flipper and adds one video slide, with Glide loading videoUrl into its ImageView.
	 * listCoverPhotos then appends the covers after it.
	 */
	private void setProVideo(String videoUrl) {
		if(itemPhotosFlipperView != null) {
			itemPhotosFlipperView.removeAllViews();
			
			View view = LayoutInflater.from(context).inflate(R.layout.slide_video_box, null);
			videoItemBoxView = (FrameLayout) view.findViewById(R.id.videoItemBox);
			videoItemView = (ImageView) view.findViewById(R.id.videoItem);
			
			Glide.with(this) 
			.load(videoUrl) 
			.into((ImageView) videoItemView);
			
			itemPhotosFlipperView.addView(view);
		}
	} 
	
	private GestureDetector gDetector = null;
	/**
	 * Index of the shown slide. Swipes change it together with setDisplayedChild, and taps use it
	 * to choose between the video and the gallery.
	 */
	private int pos = 0;
	
	// 设置【商品】主图采用滑动的方式切换
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float yAxis = ev.getRawY();
		
		if(hasTopSlide && (200 < yAxis && yAxis < 500) && gDetector.onTouchEvent(ev)) {
			return true;
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	// 控制【商品】主图切换
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 执行手势监听
		if(gDetector.onTouchEvent(event)) {
			return true; 
		}  
		return false;
	}
	
	// 捕获【商品】主图切换动作
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	    	// With one slide or none, a fling is not handled and the event passes on.
	    	if(coverPhotosCount <= 1) {
	    		return false;
	    	}
	    	
	        try {
	            // The finger moved right to left, so the next slide comes in. At the last index
	            // (for example pos 3 of 4) a toast is shown instead.
	            if (e1.getX() > e2.getX()) {// ＜＝
	            	if(pos >= (coverPhotosCount - 1)) {
	            		Toast.makeText(context, getResources().getString(R.string.LAST_PHOTO), Toast.LENGTH_SHORT).show();
	            		return false;
	            	}
	            	pos ++;
	            	itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
					itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
					itemPhotosFlipperView.setDisplayedChild(pos);
	            	setPhotoCounter();
	            } else if (e1.getX() < e2.getX()) {// ＞＝
	            	if(pos <= 0) {
	            		Toast.makeText(context, getResources().getString(R.string.FIRST_PHOTO), Toast.LENGTH_SHORT).show();
	            		return false;
	            	}
	            	pos --;
	            	itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
					itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out); 
					itemPhotosFlipperView.setDisplayedChild(pos);
					setPhotoCounter();
	            } else {
	            	return false;
	            }
	            return true;
	        } catch (Exception e) {
	        }
	        return false;
	    }

	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	    	if(coverPhotosCount <= 0) {
	    		return false;
	    	}
	    	
	    	if(pos == 0 && !Utils.isNullOrEmpty(itemVideoUrl)) {
	    		Bundle bundle = new Bundle();
	    		bundle.putString("video_url", itemVideoUrl);
	    		Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
	    		intent.putExtras(bundle);
	    		startActivity(intent);
	    	} else {
	    		int startPos = pos;
	    		// The gallery index leaves out the video slide: with a video, pos 2 opens the
	    		// gallery at 1.
	    		if(!Utils.isNullOrEmpty(itemVideoUrl) && startPos > 0) {
	    			startPos --;
	    		}
	    		
	    		Bundle bundle = new Bundle();
	    		bundle.putString("pro_id", proId + "");
	    		bundle.putString("start", startPos + "");
	    		bundle.putString("entry_type", AppConst.COVER);
	    		Intent intent = new Intent(context, ProductPhotoGalleryActivity.class);
	    		intent.putExtras(bundle);
	    		startActivity(intent);
	    	}
	    	
	    	return false;
	    }

	    @Override
	    public void onLongPress(MotionEvent e) {
	    }

		@Override
		public void onShowPress(MotionEvent e) {
		}
	    
	}
	
	// WebView显示超链接或图片支持辅助类，监听事件处理
	class WebViewClientMonitor extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// 转向自定义页面
			Bundle bundle = new Bundle();
			
			// 还原URL中被转义的字符
			String redirUrl = url;
			// Site redirect links are reduced to their target: the WEBSITE_ROOT + "redir?url="
			// prefix is removed and the rest is UTF-8 decoded. If the prefix does not match
			// exactly, replace does nothing and the whole URL is decoded.
			if(url.indexOf("/redir") != -1) {
				redirUrl = url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "");
				redirUrl = Utils.decodeUTF8(redirUrl);
			}
			
			redirUrl = Utils.filterHttp(redirUrl);
			
			bundle.putString("url", redirUrl);
			
			Intent intent = new Intent(context, WebPageActivity.class);
			intent.putExtras(bundle); 
			startActivity(intent);
			
			return true;
		}
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        addImageClickListner();
	    }
	    
		// 记录当前WebView并启用JavaScript
	    private WebView view;
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			this.view = view;
			
			// JavaScript is switched on before the page runs, which the injected click script
			// needs.
			view.getSettings().setJavaScriptEnabled(true);
			
			super.onPageStarted(view, url, favicon);
		}
		
		// 网页加载失败
		@Override
		public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	    // 注入js函数监听
	    private void addImageClickListner() {
	    	view.loadUrl("javascript:(function(){"+"var objs = document.getElementsByTagName(\"img\"); "
	                    +"for(var i=0;i<objs.length;i++)  "
	                    +"{"
	                    +"    objs[i].onclick=function()  "
	                    +"    {  "
	                    +"        window.imagelistener.openImage(this.src);  " //通过js代码找到标签为img的代码块，设置点击的监听方法与本地的openImage方法进行连接
	                    +"    }  "
	                    +"}"
	                    +"})()");
		}

		public void onSelectionStart(WebView view) {
	    	
	    }
	};
	
	@Override
	protected void clickReportTab(int mode) {
		feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
		reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
		copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
		feedListBoxView.setVisibility(View.GONE);
		reportListBoxView.setVisibility(View.VISIBLE);
		copyBoxView.setVisibility(View.GONE);
		
		if(mode == 1) {
			showReportOrderDialogView("");
		}
	}

	// -----@begin ContractItemReport check dialog---------------------------------------
	
	TransparentDialog reportOrderDialogView = null;

	/**
	 * Handles the report dialog's submit. The button tag holds the report index, or "" for a new
	 * report. Report text is checked first, then progress, and focus moves to the first empty
	 * field. The dialog closes right after posting, without waiting for the server.
	 */
	protected View.OnClickListener reportOrderActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {  
			if(R.id.allDone == view.getId()) {
				String updatePos = (String) view.getTag();
				
				EditText reportInput = (EditText) reportOrderDialogView.findViewById(R.id.reportInp);
				String reportText = reportInput.getText().toString(); 
				if(Utils.isNullOrEmpty(reportText)) {
					String reportHint = LinkingItemActivity.this.getString(R.string.report_hint);
					Toast.makeText(context, reportHint, Toast.LENGTH_SHORT).show();
					reportInput.requestFocus();
					return;
				}
				
				EditText progressInput = (EditText) reportOrderDialogView.findViewById(R.id.progressInp);
				String progressText = progressInput.getText().toString(); 
				if(Utils.isNullOrEmpty(progressText)) {
					String progressHint = LinkingItemActivity.this.getString(R.string.progress_hint);
					Toast.makeText(context, progressHint, Toast.LENGTH_SHORT).show();
					progressInput.requestFocus();
					return; 
				}
				
				postReport(updatePos, reportText, progressText);
				
				hideReportOrderDialogView();
			}
		}
	};
	
	protected void hideReportOrderDialogView() {
		if(reportOrderDialogView != null) {
			reportOrderDialogView.dismiss();
		}
	}
	
	/**
	 * Builds a new dialog on each call, replacing the field. The index goes on the submit button.
	 * A non-empty pos prefills the fields from reportRecordsArr: pos "2" loads the third record's
	 * report text and progress. Any failure, such as a bad index, is only printed.
	 */
	protected void showReportOrderDialogView(final String pos) {
		try {
			// 初始框信息
			View view = LayoutInflater.from(context).inflate(R.layout.popup_add_contract_report_box, null);
			
	        reportOrderDialogView = new TransparentDialog(context, view);  
			
			LinearLayout closeBtnView = (LinearLayout) reportOrderDialogView.findViewById(R.id.closePopupItemWrapper);
			closeBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {  
					if(reportOrderDialogView != null) {
						reportOrderDialogView.dismiss();
					}
				}
			});	
			
			TextView allDoneView = (TextView) reportOrderDialogView.findViewById(R.id.allDone); 
			allDoneView.setOnClickListener(reportOrderActivityListener);
			allDoneView.setTag(pos);
			
			if(!Utils.isNullOrEmpty(pos)) {
				JSONObject recordObj = reportRecordsArr.getJSONObject(Utils.toIntValue(pos));
				((EditText) reportOrderDialogView.findViewById(R.id.reportInp))
					.setText(recordObj.getString("applier_report"));
				((EditText) reportOrderDialogView.findViewById(R.id.progressInp))
					.setText(recordObj.getString("progress_tag"));
			}

			reportOrderDialogView.getWindow().setWindowAnimations(R.style.share_animation);
			reportOrderDialogView.show();
		} catch(Exception e) {
			e.printStackTrace();	
		}	
	}
	
	/**
	 * Saves a report: "pos" is sent only when editing an existing entry, so the server can tell an
	 * edit from a new report. reportHandler reloads the page on success.
	 */
	public void postReport(final String pos, final String report, final String progress) {		
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				if(!Utils.isNullOrEmpty(pos)) {
					map.put("pos", pos);
				}
				map.put("report", report);
				map.put("progress", progress);
				map.put("order_id", orderId);
				
				RequestWS requestWS = new RequestWS();
				String json = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/orders/addjobreport");
					
				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				reportHandler.sendMessage(msg);
			}
		}.start();
	}
	
	// 提交或删除汇报后重新载入页面数据
	private void reloadPageData() {
		// 使用一个异步加载函数执行网络IO操作
		new PullThread().start();
	}
	
	/**
	 * The confirm dialog is built once and reused. Its cancel and confirm buttons both go to
	 * activityListener, and the report index goes on the confirm button's tag for the delConfirm
	 * branch.
	 */
	private void popupComfirmDialog(String pos) {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);  
		
		if(delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, view);
		}

		delComfirmDialogView.findViewById(R.id.delCancel).setOnClickListener(activityListener);
		
		TextView delBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);	
		delBtn.setTag(pos);
		delBtn.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
	}
	
	// 删除订单的进度汇报
	public void delReport(final String pos) {	
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("order_id", orderId + "");
				map.put("pos", pos + "");
				
				RequestWS requestWS = new RequestWS();
				String json = requestWS.request(context, map, LesConst.WEB_SERVICE_ROOT + "/profile/orders/removejobreport");
				
				Message msg = new Message();
				MsgWrapper.wrap(json, msg);
				delReportHandler.sendMessage(msg);
			}
		}.start();
	}
}
