/*
 * Shows one order's detail screen. It loads the order from the profile orders web service, renders
 * its feed entries, progress reports and the first item copy's product details, and lets the user
 * cancel the order, add, edit or delete reports, copy text and open related users, products,
 * photos and videos. Network calls run on background threads or a fixed pool, and each hands its
 * wrapped reply to its own Handler, which updates views, opens the login window or shows an error.
 * Payment runs as a chain: sign through the web service, run the Alipay PayTask, then check a
 * status endpoint again after a two-second delay, up to a shared limit, until the server reports
 * the payment; after that the cached order JSON is updated, and when orderUpd is plat_fee the
 * server order too. Cover photos and an optional video share a ViewFlipper, and dispatchTouchEvent
 * only diverts swipes to it inside a fixed vertical band.
 */
package com.xyz.resourcehunter.profile.recommend;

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
import android.widget.Button;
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

/**
 * Overrides alipayClicked, wechatpayClicked, updateOrderStatus and clickReportTab from
 * ActivityBase. Uses orderIdPaying, initialPayId, orderIdUpd, orderUpd and imageUrl, which drive
 * payment polling and the status updates applied on resume.
 */
public class RecommendItemActivity extends ActivityBase {
	
	/**
	 * Activity reference for the anonymous listeners, threads and handlers that need a Context,
	 * because inside them this refers to the inner object.
	 */
	private final Context context = this;

	/**
	 * View references bound once in onCreate; the tab views and the three list boxes are shown and
	 * hidden together so that only one section is visible at a time.
	 */
	private RelativeLayout backBtnBoxVIew;
	private ImageView itemOptView;
	private Button btnAllView;
	private Button btnMineView;
	private Button btnMailboxView;
	private LinearLayout switchBoxView;
	private TextView feedTabView;
	private TextView reportTabView;
	private TextView copyTabView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private LinearLayout feedListBoxView;
	private LinearLayout reportListBoxView;
	private LinearLayout copyBoxView;
	/**
	 * Replaced by a new loading dialog before each load, cancel, paging or status request. Several
	 * reply handlers cancel it without a null check, so it must already be set when their message
	 * arrives; postReport and delReport create none, and their handlers cancel whatever dialog is
	 * stored.
	 */
	public Dialog loadingDialog;
	
	/**
	 * One Handler per request type. Each treats what equal to LesConst.YES as success and
	 * otherwise looks in the Bundle for LesConst.LOGGED_IN first, then for error texts, before
	 * falling back to the connection-unavailable message.
	 */
	private Handler respHandler;
	private Handler cancelOrderHandler;
	private Handler moreItemsHandler;
	private Handler manageOrderHandler;
	private Handler updOrderHandler;
	private Handler reportHandler;
	private Handler delReportHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;
	
	/**
	 * Confirmation dialogs created on first use and then reused; each show call binds its texts
	 * and button listeners again.
	 */
	private CommonDialog copyDoneDialogView;
	private CommonDialog cancelComfirmDialogView;
	private CommonDialog manageOrderDialogView;
	private CommonDialog manageOrderDeliveryDialogView;
	private CommonDialog cancelOrderDialogView;
	private CommonDialog removeItemDialogView;
	private CommonDialog delComfirmDialogView;
	
	private TextView proTitleView;
	private TextView stepPriceTextView;
	private LinearLayout proTimeBoxView;

	private LinearLayout proTagsBoxView;
	private TextView timeBeginsDateTextView;
	private TextView timeBeginsTimeTextView;
	private TextView timeEndsDateTextView;
	private TextView timeEndsTimeTextView;
	
	private TextView proInventoryView;
	
	private WebView proTextView;
	private WebView qualificationTextView;
	
	/**
	 * Message codes for alipayHandler: SDK_PAY_FLAG follows a finished PayTask and starts status
	 * polling, while SDK_CHECK_FLAG only shows msg.obj in a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * Runs the payment status checks for both Alipay and WeChat Pay, at most ten at the same time.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	
	/**
	 * Static counters of delayed rechecks, reset when the user starts a payment. Each rescan adds
	 * one, and once a counter reaches maxPayRespCheckTimes no further rescan is scheduled. With
	 * the 2000 ms delay, 150 rechecks spend about 300 seconds waiting, on top of request time.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static final int maxPayRespCheckTimes = 150;
	private static int wechatpayRespCheckedTimes = 0;
	
	/**
	 * Static, so the screen width is measured once in printProInfo and reused by later instances
	 * to size both WebViews.
	 */
	private static int windowWidth;
	/**
	 * Alipay order subject, set from R.string.recommend_details in onCreate; paymentId is
	 * overwritten by each signing and is the id the Alipay status check asks about.
	 */
	private String subject = "";
	public String paymentId = "";
	/**
	 * Cached order JSON from the last load. updateOrderPayed, updateOrderStatus and updateOrderSet
	 * edit it in place, and each acts only when the id in it matches the order it was given.
	 */
	JSONObject orderInfoObj = null;
	String productType = null;
	JSONObject adderInfoObj = null;
	/**
	 * Report rows in the order received. A row's index, as a string, is the pos used to prefill
	 * the edit dialog and sent to the add and remove report endpoints; it keeps its previous
	 * content when a load has no usable report_set.
	 */
	JSONArray reportRecordsArr = new JSONArray();
	/**
	 * Tag of the filter button pressed last in switchBox.
	 */
	String switchVal = null;
	
	/**
	 * Paging offset and size sent as s and l with both the order item and order details requests;
	 * moreItems compares start with orderItemCount and advances it by pageSize.
	 */
	private int start = 0;
	private int orderItemCount = 0;
	private int pageSize = LesConst.TOP_10;
	private String orderId;
	private int orderStatus;
	private long bizId;
	private String itemType;
	private JsonOrderItemAdapter adapter;
	
	private String newStatusText = "";
	
	/**
	 * Single click listener for the screen, dispatching on the view id. Many branches read their
	 * argument from the view's tag, which the code that built the view must have set to the type
	 * cast here: String for positions, ids and order numbers, JSONObject for products and photos.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.itemOpt == v.getId()) {
				// The itemOpt button only appears after parseOrderInfo, so the order JSON passed
				// here has been loaded and marked with order_type.
				showOptOutboundOrderDialogView(orderInfoObj);
			} else if (R.id.btnAll == v.getId() || R.id.btnMine == v.getId() 
					|| R.id.btnMailbox == v.getId()) {
				// Every child of switchBox is cast to Button below, so the box must hold only
				// buttons; the pressed one is highlighted and all the others reset to the grey
				// style.
				switchVal = (String) v.getTag();
				v.setBackgroundResource(R.drawable.border_app_color_radius);
				((Button) v).setTextColor(getResources().getColor(R.color.white));
				int childCount = switchBoxView.getChildCount();
				for (int i=0; i<childCount; i++) {
					Button otherBtnView = (Button) switchBoxView.getChildAt(i);
					if (otherBtnView.getId() != v.getId()) {
						otherBtnView.setBackgroundResource(R.drawable.border_light_grey_radius);
						otherBtnView.setTextColor(getResources().getColor(R.color.black));
					}
				}
			} else if (R.id.feedTab == v.getId()) {
				// Feed and copy tabs swap the on and off backgrounds and make their own box the
				// only visible one; the report tab does the same through clickReportTab.
				feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				feedListBoxView.setVisibility(View.VISIBLE);
				reportListBoxView.setVisibility(View.GONE);
				copyBoxView.setVisibility(View.GONE);
			} else if (R.id.reportTab == v.getId()) {
				// Passing 0 only switches to the report tab; a value of 1 would also open an empty
				// report dialog.
				clickReportTab(0);
				
			} else if (R.id.copyTab == v.getId()) {
				feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				feedListBoxView.setVisibility(View.GONE);
				reportListBoxView.setVisibility(View.GONE);
				copyBoxView.setVisibility(View.VISIBLE);
			} else if (R.id.cancelOrder == v.getId()) {
				// Cancelling needs a logged-in user; otherwise the login window opens and no
				// dialog is built.
				if (AppConst.userState.isLoggedIn()) {
					// The layout is inflated on each click but only used the first time, when the
					// dialog is created; later clicks reuse the dialog and just bind its title and
					// buttons again.
					View dialog = (View) LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
					if (cancelOrderDialogView == null) {
						cancelOrderDialogView = new CommonDialog(context, dialog);
					}
					TextView title = (TextView) cancelOrderDialogView.findViewById(R.id.pageTitle);
					title.setText(getString(R.string.cancel_order_confirm));
					TextView cancelView = (TextView) cancelOrderDialogView.findViewById(R.id.delCancel);
					cancelView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							cancelOrderDialogView.dismiss();
						}
			        });
					TextView comfirmView = (TextView) cancelOrderDialogView.findViewById(R.id.delConfirm);
					comfirmView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The confirm dialog closes first, then cancelOrder shows its own
							// saving dialog and posts the request.
							cancelOrderDialogView.dismiss();
							cancelOrder();
						}
			        });
					cancelOrderDialogView.show();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.moreOrderItems == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					moreItems();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.listOrderItemItem == v.getId()) {
				// Order item rows carry their product JSON as the tag, which goToProduct receives
				// unchanged.
				JSONObject productObj = (JSONObject) v.getTag();
				goToProduct(productObj);
			} else if (R.id.copyBtn == v.getId()) {
				// The copy button's tag holds the text to copy; the boolean result of copyText
				// chooses between the done dialog and a failure toast.
				String orderNo = (String) v.getTag();
				if (copyText(orderNo)) {
					popupTextCopyDoneDialog();
				} else {
					Toast.makeText(context, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
				}
			} else if (R.id.itemPhoto == v.getId()) {
				try{
					// Big photo tags are the JSON objects built in listProPhotos; if url_original
					// is missing, getString throws and the catch only prints the trace.
					JSONObject photoObj = (JSONObject) v.getTag();
					String imgSrc = photoObj.getString("url_original");
					popupScreenPhotoWindow(imgSrc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (R.id.adderBox == v.getId()) {
				// The concatenation turns the tag into a string, so a view without a tag sends the
				// text null as user_id.
				String userId = v.getTag()+"";
				Bundle detailInfo = new Bundle();
				detailInfo.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(detailInfo);
				startActivity(intent);
			} else if (R.id.viewDetailsBtn == v.getId()) {
				// The view details button is tagged with proId in printProInfo, which
				// ProductActivity receives as pro_id.
				String productIdVal = v.getTag()+"";
				Bundle detailInfo = new Bundle();
				detailInfo.putString("pro_id", productIdVal);
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(detailInfo);
				startActivity(intent);
			} else if (R.id.editApplierReport == v.getId()) {
				// The tag is the row index set in parseOrderInfo and is used as the pos into
				// reportRecordsArr.
				String pos = (String) v.getTag();
				showReportOrderDialogView(pos);
			} else if (R.id.removeApplierReport == v.getId()) {
				String pos = (String) v.getTag();
				try{
					popupComfirmDialog(pos);
				} catch (Exception e) {
				}
			} else if (R.id.delCancel == v.getId()) {
				// These two ids come from the confirm_del layout. Only popupComfirmDialog routes
				// them to this listener, so delComfirmDialogView exists whenever they fire here;
				// the other confirm_del dialogs attach their own listeners instead.
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				delComfirmDialogView.cancel();
				// The confirm button's tag is the report position that popupComfirmDialog put
				// there.
				String pos = (String) v.getTag();
				delReport(pos);
			} else if (R.id.viewDesc == v.getId()) {
				// Switches between the description and qualification WebViews that printProInfo
				// loaded.
				viewDescView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				viewQualificationView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				proTextView.setVisibility(View.VISIBLE);
				qualificationTextView.setVisibility(View.GONE);
			} else if (R.id.viewQualification == v.getId()) {
				viewDescView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
				viewQualificationView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
				proTextView.setVisibility(View.GONE);
				qualificationTextView.setVisibility(View.VISIBLE);
			} else if (R.id.refreshBtn == v.getId()) {
				// Retries by starting a new instance for the same order_id instead of reloading
				// this one.
				Bundle orderInfo = new Bundle();
				orderInfo.putString("order_id", orderId);
				Intent intent = new Intent(context, RecommendItemActivity.class);
				intent.putExtras(orderInfo);
				startActivity(intent);
			}
		}
	};

	/**
	 * Reads order_id, binds the views, creates every reply handler, then starts PullThread for the
	 * first load and shows the loading dialog. The handlers are created before the thread starts
	 * because its reply goes to respHandler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_item);
		
		subject = getString(R.string.recommend_details);
		Intent intent = getIntent(); 
		if (intent != null) {
			orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
		} 
		
		backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxVIew.setOnClickListener(activityListener);
		itemOptView = (ImageView) findViewById(R.id.itemOpt);
		itemOptView.setOnClickListener(activityListener);
		
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		switchBoxView = (LinearLayout) findViewById(R.id.switchBox);
		btnAllView = (Button) findViewById(R.id.btnAll);
		btnAllView.setOnClickListener(activityListener);
		btnMineView = (Button) findViewById(R.id.btnMine);
		btnMineView.setOnClickListener(activityListener);
		btnMailboxView = (Button) findViewById(R.id.btnMailbox);
		btnMailboxView.setOnClickListener(activityListener);
		
		feedTabView = (TextView) findViewById(R.id.feedTab);
		feedTabView.setOnClickListener(activityListener);
		reportTabView = (TextView) findViewById(R.id.reportTab);
		reportTabView.setOnClickListener(activityListener);
		copyTabView = (TextView) findViewById(R.id.copyTab);
		copyTabView.setOnClickListener(activityListener);
		
		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		feedListBoxView = (LinearLayout) findViewById(R.id.feedListBox);
		reportListBoxView = (LinearLayout) findViewById(R.id.reportListBox);
		copyBoxView = (LinearLayout) findViewById(R.id.copyBox);
		
		createProInfoViews();
		
		// Handles every full load, from onCreate and from reloadPageData. Success shows the scroll
		// content and rebuilds the page; a LOGGED_IN value opens login; a 404 or 500 message is
		// shown with the refresh button hidden; any other failure shows the connection message and
		// leaves the refresh button alone so the user can retry. An exception while handling shows
		// the data-unloaded text.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					if (loadingDialog != null) {
						loadingDialog.cancel();
					}
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (LesConst.YES == what) {
						scrollBoxView.setVisibility(View.VISIBLE);
						parseOrderInfo(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error404 = bundle.getString(LesConst.ERROR_404);
							if (!Utils.isNullOrEmpty(error404)) {
								loadFailedTextView.setText(error404);
								loadFailedBoxView.setVisibility(View.VISIBLE);
								refreshBtnView.setVisibility(View.GONE);
							} else {
								String error500 = bundle.getString(LesConst.ERROR_500);
								if (!Utils.isNullOrEmpty(error500)) {
									loadFailedTextView.setText(error500);
									loadFailedBoxView.setVisibility(View.VISIBLE);
									refreshBtnView.setVisibility(View.GONE);
								} else {
									loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
									loadFailedBoxView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
					refreshBtnView.setVisibility(View.GONE);
				}
			}
		};
		
		// Reply to cancelOrder. Success opens the notice dialog that links to the payment policy;
		// failures go through the usual order of login, 500 message, then connection message,
		// shown as toasts.
		cancelOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (LesConst.YES == what) {
						popupCancelComfirmDialog();
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(RecommendItemActivity.this, error500, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Reply to moreItems; nothing is drawn on success, only failures are reported.
		moreItemsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (LesConst.YES != what) {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(RecommendItemActivity.this, error500, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Reply to manageOrder, which like moreItems reports only failures; the loading dialog is
		// closed in both cases.
		manageOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (LesConst.YES != what) {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(RecommendItemActivity.this, error500, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Reply to the server update sent from updateOrderPayed; it cancels no dialog because that
		// request shows none.
		updOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (LesConst.YES != what) {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(RecommendItemActivity.this, error500, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Reply to postReport; success reloads the whole page so that the report list shows the
		// saved entry.
		reportHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (LesConst.YES == what) {
		                reloadPageData();
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(RecommendItemActivity.this, error500, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Reply to delReport; success reloads the page so the removed row disappears and the
		// remaining rows get new indexes.
		delReportHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (LesConst.YES == what) {
		                reloadPageData();
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
						} else {
							String error500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(RecommendItemActivity.this, error500, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(RecommendItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Receives the PayTask result. The SDK result text is not inspected; the server status
		// polling decides whether the payment went through.
		alipayHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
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
		
		// Reply to alipaySign; success passes the signed order to alipaySigned, and anything else
		// shows the signing failure toast.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					
					if (LesConst.YES == what) {
						alipaySigned(bundle);
					} else {
						Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};
		
		// Reply to each Alipay status check. An empty payment, a failed reply or an exception
		// schedules another check while the counter is below maxPayRespCheckTimes. A non-empty
		// payment is split on LesConst.VALUE_SP and its second and fourth fields are compared: if
		// they differ, a warning alert is shown whose button finishes the activity and the order
		// is not marked paid; if they match, updateOrderPayed runs.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					
					if (LesConst.YES == what) {
						String payment = bundle.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						} else {
							// A payment with fewer than four fields makes paySet[3] throw; the
							// catch then schedules another check, just as for an unpaid reply.
							String[] paySet = payment.split(LesConst.VALUE_SP);
							if (!paySet[1].equals(paySet[3])) {
								AlertDialog.Builder ad = new AlertDialog.Builder(RecommendItemActivity.this.context);
						        ad.setTitle("警告")
								        	.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								        	.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								        		public void onClick(DialogInterface dialog, int whichButton){
								        			finish();
								        		}
								        }).show();
						        return;
							}
							updateOrderPayed();
						}
					} else {
						if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch (Exception e) {
					if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};
		
		// Same handling as alipayRespHandler, but with its own counter and rescanWechatpay.
		wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					int what = msg.what;
					Bundle bundle = msg.getData();
					
					if (LesConst.YES == what) {
						String payment = bundle.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {
							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
							String[] paySet = payment.split(LesConst.VALUE_SP);
							if (!paySet[1].equals(paySet[3])) {
								AlertDialog.Builder ad = new AlertDialog.Builder(RecommendItemActivity.this.context);
						        ad.setTitle("警告")
								        	.setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
								        	.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								        		public void onClick(DialogInterface dialog, int whichButton){
								        			finish();
								        		}
								        }).show();
						        return;
							}
							updateOrderPayed();
						}
					} else {
						if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				} catch (Exception e) {
					if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
		
		// The first load runs off the main thread. The loading dialog is shown right after and
		// respHandler closes it.
		PullThread pThread = new PullThread();
		pThread.start();
		
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
	}
	
	/**
	 * Resets the retry counter so that a new payment gets the full polling budget, then starts
	 * signing.
	 */
	@Override
	public void alipayClicked() {
		alipayRespCheckedTimes = 0;
		alipay();
	}
	
	/**
	 * Opens the WeChat Pay web page for orderIdPaying, with the payer id and initialPayId as query
	 * parameters, then starts polling at once. startActivity returns immediately, so polling does
	 * not wait for the page to close.
	 */
	@Override
	public void wechatpayClicked() {
		String wechatpayUrl = getResources().getString(R.string.wechat_pay_web_link)+"?order_id="+orderIdPaying+"&pay_type=order"
										+"&payer_id="+AppConst.userState.getUserId()+"&pay_id="+initialPayId;
		Bundle data = new Bundle();
		data.putString("url", wechatpayUrl);
		data.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(context, WebPageActivity.class);
		intent.putExtras(data);
		startActivity(intent);
		wechatpayRespCheckedTimes = 0;
		scanWechatpay();
	}
	
	/**
	 * One status check on the pool: asks CheckoutAlipaySynNoticeWS about paymentId and posts the
	 * wrapped reply to alipayRespHandler. A RuntimeException thrown here stays inside the Future
	 * returned by submit, so no reply is posted and that round schedules no further check.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() { 
            public void run() {
            	// 该函数用于检查用户在支付宝中的支付状态
            	try{
            		String returnMsg = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
		        	
		        	Message msg = new Message();
		        	MsgWrapper.wrap(returnMsg, msg);
		        	alipayRespHandler.sendMessage(msg);
            	}catch(Exception e){
            		throw new RuntimeException(e) ;
            	}
            }    
    	});
	}
	
	/**
	 * Schedules scanAlipay two seconds later through a Handler bound to the calling thread's
	 * Looper, so it must run on a thread that has one, as the reply handlers do. The counter grows
	 * at once: at 149 one more check is scheduled and the counter becomes 150, after which failed
	 * replies schedule none.
	 */
	private void rescanAlipay() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanAlipay();
			}
		}, 2000);
		alipayRespCheckedTimes++;
	}
	
	/**
	 * Without an orderIdPaying there is nothing to pay, so a warning alert is shown and its button
	 * finishes the activity; otherwise the order fields are built and sent for signing.
	 */
	private void alipay() {
		if (TextUtils.isEmpty(orderIdPaying)) {
    		AlertDialog.Builder ad = new AlertDialog.Builder(this);
	        ad.setTitle("警告")
	        	.setMessage("需要选择商品")
	        	.setPositiveButton("确定",new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton){
	        			finish();
	        		}
        }).show();
	        return;
		}
		
		Map<String, String> orderInfoMap = getAlipayOrderInfo();
		alipaySign(orderInfoMap);
	}
	
	/**
	 * Builds the fields sent for signing: the subject, and pc, which is the word order followed by
	 * the paying order id, for example order42 for id 42.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> orderInfoMap = new HashMap<String, String>();
		orderInfoMap.put("subject", subject);
		orderInfoMap.put("pc", "order"+orderIdPaying);
		
		return orderInfoMap;
	}
	
	/**
	 * Signs on a plain thread and posts the wrapped reply to alipaySignHandler; orderInfoMap is
	 * final so that the thread can read it.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread() {
			public void run() {
				String returnMsg = new CheckoutAlipaySignWS().request(context, orderInfoMap);
				
				Message msg = new Message();
	        	MsgWrapper.wrap(returnMsg, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Needs both order_info and payment_id and shows the failure toast if either is empty.
	 * paymentId is stored before that check, so later status polling uses the id from this
	 * signing.
	 */
	private void alipaySigned(Bundle bundle) {
		String orderInfo = bundle.getString("order_info");
		paymentId = bundle.getString("payment_id");
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		final String payInfo = orderInfo;
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(RecommendItemActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);
				// PayTask.pay blocks until the Alipay flow ends; its result goes to alipayHandler
				// as msg.obj under SDK_PAY_FLAG, which starts the server status checks.
				Message msg = new Message();
	        	msg.what = SDK_PAY_FLAG;
	        	msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};
	    
		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/**
	 * WeChat Pay counterpart of scanAlipay: it checks initialPayId and posts the reply to
	 * wechatpayRespHandler.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() { 
            public void run() {
            	// 该函数用于检查用户在微信支付中的支付状态
            	try{
            		String returnMsg = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
		        	
		        	Message msg = new Message();
		        	MsgWrapper.wrap(returnMsg, msg);
		        	wechatpayRespHandler.sendMessage(msg);
            	}catch(Exception e){
            		throw new RuntimeException(e) ;
            	}
            }    
    	});
	}

	/**
	 * Same two-second delay and counting as rescanAlipay, using wechatpayRespCheckedTimes.
	 */
	private void rescanWechatpay() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanWechatpay();
			}
		}, 2000);
		wechatpayRespCheckedTimes++;
	}
	
	/**
	 * Posts its message even when pullData caught an exception and left the message unfilled, so
	 * respHandler still runs and closes the loading dialog after a failed attempt.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
    		pullData(msg);
    		respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Shows the report list and hides the feed and copy boxes. A criticalValue of 1 also opens the
	 * report dialog with an empty pos, which means a new report.
	 */
	@Override
	protected void clickReportTab(int criticalValue) {
		feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
		reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
		copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
		feedListBoxView.setVisibility(View.GONE);
		reportListBoxView.setVisibility(View.VISIBLE);
		copyBoxView.setVisibility(View.GONE);
		
		if (criticalValue == 1) {
			showReportOrderDialogView("");
		}
	}
	
	/**
	 * Requests the order item page for orderId with the current start and pageSize and wraps the
	 * reply into msg; on an exception msg is left as it was.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> arg = new HashMap<String, String>();
			arg.put("order_id", orderId);
			arg.put("s", start+"");
			arg.put("l", pageSize+"");
			String json = new RequestWS().request(context, arg, LesConst.WEB_SERVICE_ROOT+"/profile/orders/item");
				
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same request shape sent to the order details endpoint; moreItems uses it for the next page.
	 */
	private void pullOrderItems(Message msg) {
		try {
			Map<String, String> arg = new HashMap<String, String>();
			arg.put("order_id", orderId);
			arg.put("s", start+"");
			arg.put("l", pageSize+"");
			String json = new RequestWS().request(context, arg, LesConst.WEB_SERVICE_ROOT+"/profile/orders/details");
				
			MsgWrapper.wrap(json, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the page from a successful load. It caches the order and adder JSON, marks the
	 * order as bought, records productType, rebuilds the feed and report lists, prints the first
	 * item copy, refreshes orderStatus and reads biz_id. A missing required key such as adder or
	 * status throws and skips everything after it, leaving earlier sections drawn.
	 */
	private void parseOrderInfo(Bundle bundle) {
		try {
			itemOptView.setVisibility(View.VISIBLE);
			String order = bundle.getString("order");
			orderInfoObj = new JSONObject(order);
			String adderInfo = orderInfoObj.getString("adder");
			adderInfoObj = new JSONObject(adderInfo);
			// order_type is stored in the cached JSON, which the itemOpt button passes to
			// showOptOutboundOrderDialogView.
			orderInfoObj.put("order_type", LesConst.ORDER_BOUGHT);
			
			if (orderInfoObj.has(AppConst.PRODUCT_TYPE)) {
				productType = orderInfoObj.getString(AppConst.PRODUCT_TYPE);
			}
			
			if (orderInfoObj.has("guaranteePayed")) {
				int guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
				
				if (orderInfoObj.has("guaranteeAmount")) {
					String guaranteeAmount = orderInfoObj.get("guaranteeAmount")+"";
				}
				
				if (orderInfoObj.has("guaranteeType")) {
					String guaranteeType = orderInfoObj.get("guaranteeType")+"";
				}
				
				if (orderInfoObj.has("guaranteeStatus")) {
					String guaranteeStatus = orderInfoObj.get("guaranteeStatus")+"";
				}
			}
			
			if (orderInfoObj.has("payed")) {
				int isOrderPayed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
			}
			
			String status = orderInfoObj.getString("status");
			String statusText = orderInfoObj.getString("status_text");
			
			JSONArray feedArr = new JSONArray();
			if (orderInfoObj.has("feed_set")) {
				String feedSet = orderInfoObj.getString("feed_set");
				if (!Utils.isNullOrEmpty(feedSet)) {
					feedArr = new JSONArray(feedSet);
				}
			}
			// Cleared first so a reload replaces the rows instead of adding to them. A row missing
			// any of its five keys throws, which ends the loop with a toast; rows added before it
			// stay.
			feedListBoxView.removeAllViews();
			if (feedArr != null && feedArr.length() > 0) {
				try{
					for (int i=0; i<feedArr.length(); i++) {
						JSONObject feed = feedArr.getJSONObject(i);
						String applierPhoto = feed.getString("adder_photo");
						String applierName = feed.getString("adder_name");
						String applierId = feed.getString("adder_id");
						String applierAddTime = feed.getString("add_time");
						String applierReport = feed.getString("feed_tag");
						View feedView = View.inflate(context, R.layout.apply_feed, null);
						
						ImageView itemPhotoView = (ImageView) feedView.findViewById(R.id.adderPhoto);
						itemPhotoView.setTag(applierId);
						itemPhotoView.setOnClickListener(activityListener);
						try{
							Glide.with(context).load(applierPhoto).into(itemPhotoView);
						} catch (Exception e) {}
						
						TextView adderTagView = (TextView)feedView.findViewById(R.id.adderTag);
						adderTagView.setText(getString(R.string.applier_tag));
						TextView adderNameView = (TextView)feedView.findViewById(R.id.adderName);
						adderNameView.setText(applierName);
						TextView reportView = (TextView)feedView.findViewById(R.id.feedTag);
						reportView.setText(Utils.parseFeedTagText(context, applierReport));
						TextView adderUpdateTimeView = (TextView)feedView.findViewById(R.id.updateTime);
						adderUpdateTimeView.setText(applierAddTime);
						
						feedListBoxView.addView(feedView);
					}
				}catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				addNoResultsView(context, feedListBoxView);
			}
			
			// The indexes set as tags below are positions in reportRecordsArr, so the edit dialog
			// and the server calls refer to rows in this same order.
			if (orderInfoObj.has("report_set")) {
				String reportSet = orderInfoObj.getString("report_set");
				if (!Utils.isNullOrEmpty(reportSet)) {
					reportRecordsArr = new JSONArray(reportSet);
				}
			}
			reportListBoxView.removeAllViews();
			if (reportRecordsArr != null && reportRecordsArr.length() > 0) {
				try{
					for (int i=0; i<reportRecordsArr.length(); i++) {
						JSONObject applierReport = reportRecordsArr.getJSONObject(i);
						String applierPhoto = applierReport.getString("applier_photo");
						String applierName = applierReport.getString("applier_name");
						String applierId = applierReport.getString("applier_id");
						String applierAddTime = applierReport.getString("applier_add_time");
						String progressTag = applierReport.getString("progress_tag");
						String progressReport = applierReport.getString("applier_report");
						String progressApprove = applierReport.getString("approve");
						View reportView = View.inflate(context, R.layout.apply_report, null);
						
						ImageView itemPhotoView = (ImageView) reportView.findViewById(R.id.applierPhoto);
						itemPhotoView.setTag(applierId);
						itemPhotoView.setOnClickListener(activityListener);
						try{
							Glide.with(context).load(applierPhoto).into(itemPhotoView);
						} catch (Exception e) {}
						
						TextView adderNameView = (TextView)reportView.findViewById(R.id.applierName);
						adderNameView.setText(applierName);
						TextView adderUpdateTimeView = (TextView)reportView.findViewById(R.id.applierUpdateTime);
						adderUpdateTimeView.setText(applierAddTime);
						TextView editReportButtonView = (TextView)reportView.findViewById(R.id.editApplierReport);
						editReportButtonView.setOnClickListener(activityListener);
						// The same index string tags the edit, remove and reply controls of this
						// row.
						editReportButtonView.setTag(""+i);
						TextView removeReportButtonView = (TextView)reportView.findViewById(R.id.removeApplierReport);
						removeReportButtonView.setOnClickListener(activityListener);
						removeReportButtonView.setTag(""+i);
						
						TextView reportView_2 = (TextView)reportView.findViewById(R.id.applierReport);
						reportView_2.setText(progressReport);
						TextView reportProgressView = (TextView)reportView.findViewById(R.id.progressReport);
						reportProgressView.setText(progressTag+getString(R.string.percent_tag));
						ImageView reportApproveView = (ImageView)reportView.findViewById(R.id.progressApprove);
						// approve 1 shows the success icon, 0 the orange close icon, and any other
						// value hides the icon.
						if ("1".equalsIgnoreCase(progressApprove)) {
							reportApproveView.setBackgroundResource(R.drawable.icon_success);
							reportApproveView.setVisibility(View.VISIBLE);
						} else if ("0".equalsIgnoreCase(progressApprove)) {
							reportApproveView.setBackgroundResource(R.drawable.close_orange);
							reportApproveView.setVisibility(View.VISIBLE);
						} else {
							reportApproveView.setVisibility(View.GONE);
						}
						
						TextView addReplyButtonView = (TextView)reportView.findViewById(R.id.addReply);
						addReplyButtonView.setTag(""+i);
						// The reply control is tagged like the others but always hidden here.
						addReplyButtonView.setVisibility(View.GONE);
						View posterItem = reportView.findViewById(R.id.posterItem);
						TextView posterReportView = (TextView)reportView.findViewById(R.id.posterReport);
						
						// The poster's reply block is filled only when the row has poster_photo;
						// in that case poster_name, poster_id, poster_add_time and poster_review
						// must also be present.
						if (applierReport.has("poster_photo")) {
							posterItem.setVisibility(View.VISIBLE);
							String posterPhoto = applierReport.getString("poster_photo");
							String posterName = applierReport.getString("poster_name");
							String posterId = applierReport.getString("poster_id");
							String posterAddTime = applierReport.getString("poster_add_time");
							String posterReview = applierReport.getString("poster_review");
							
							ImageView posterPhotoView = (ImageView) reportView.findViewById(R.id.posterPhoto);
							posterPhotoView.setTag(posterId);
							posterPhotoView.setOnClickListener(activityListener);
							try{
								Glide.with(context).load(posterPhoto).into(posterPhotoView);
							} catch (Exception e) {}
							
							TextView posterNameView = (TextView)reportView.findViewById(R.id.posterName);
							posterNameView.setText(posterName);
							TextView posterUpdateTimeView = (TextView)reportView.findViewById(R.id.posterUpdateTime);
							posterUpdateTimeView.setText(posterAddTime);
							TextView editPosterReportButtonView = (TextView)reportView.findViewById(R.id.editPosterReport);
							editPosterReportButtonView.setTag(""+i);
							editPosterReportButtonView.setOnClickListener(activityListener);
							TextView removePosterReportButtonView = (TextView)reportView.findViewById(R.id.removePosterReport);
							removePosterReportButtonView.setTag(""+i);
							removePosterReportButtonView.setOnClickListener(activityListener);
							posterReportView.setText(posterReview);
						}
						reportListBoxView.addView(reportView);
					}
				}catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				addNoResultsView(context, reportListBoxView);
			}
			
			// Only the first item copy is shown; an empty array leaves the product views
			// unchanged.
			JSONArray orderItems = new JSONArray();
			if (orderInfoObj.has("item_copies")) {
				String orderItemAttr = orderInfoObj.getString("item_copies");
				orderItems = new JSONArray(orderItemAttr);
				if (orderItems.length() > 0) {
					JSONObject product = orderItems.getJSONObject(0);
					printProInfo(product);
				}
			}
			
			updateOrderInfo();
			
			// Read last, so a missing biz_id throws only after every section has been drawn.
			bizId = Utils.toLongValue(orderInfoObj.getString("biz_id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a saving dialog and posts the cancel request for orderId on a new thread;
	 * cancelOrderHandler closes the dialog and reports the outcome.
	 */
	public void cancelOrder() {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		new Thread() {
			public void run() {
				Map<String, String> arg = new HashMap<String, String>();
				arg.put("order_id", orderId);
				String returnMsg = new RequestWS().request(context, arg, LesConst.WEB_SERVICE_ROOT+"/profile/orders/cancel");
				
				Message msg = new Message();
	        	MsgWrapper.wrap(returnMsg, msg);
				cancelOrderHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Loads only while start is at most orderItemCount, and start is raised by pageSize before the
	 * request. Example: with start 0 and orderItemCount 0 the first call runs and start becomes
	 * pageSize; later calls are ignored while orderItemCount stays below that.
	 */
	public void moreItems() {
		if (start <= orderItemCount) {
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
			loadingDialog.show();
			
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
	 * Sends newStatus as order_status for orderId; the reply goes to manageOrderHandler.
	 */
	public void manageOrder(final String newStatus) {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		new Thread() {
			public void run() {
				Map<String, String> arg = new HashMap<String, String>();
				arg.put("order_id", orderId);
				arg.put("order_status", newStatus);
				
				String returnMsg = new RequestWS().request(context, arg, LesConst.WEB_SERVICE_ROOT+"/profile/orders/update");
				
				Message msg = new Message();
	        	MsgWrapper.wrap(returnMsg, msg);
				manageOrderHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * After a successful cancel, reuses the confirm_del layout as a notice. The left button shows
	 * the iknow text and closes the dialog; the right one opens the payment policy page in
	 * WebPageActivity.
	 */
	private void popupCancelComfirmDialog() {
		View dialog = (View) LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (cancelComfirmDialogView == null) {
			cancelComfirmDialogView = new CommonDialog(context, dialog);
		}
		TextView title = (TextView) cancelComfirmDialogView.findViewById(R.id.pageTitle);
		title.setText(getResources().getString(R.string.cancel_order_notice));
		TextView cancelView = (TextView) cancelComfirmDialogView.findViewById(R.id.delCancel);
		cancelView.setText(getResources().getString(R.string.iknow));
		cancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
			}
        });
		TextView comfirmView = (TextView) cancelComfirmDialogView.findViewById(R.id.delConfirm);
		comfirmView.setText(getResources().getString(R.string.payment_policy));
		comfirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
				Bundle data = new Bundle();
				data.putString("url", getResources().getString(R.string.payment_policy_web_link));
				data.putString("title", getResources().getString(R.string.payment_policy));
				Intent intent = new Intent(context, WebPageActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			}
        });
		
		cancelComfirmDialogView.show();
	}
	
	/**
	 * Built once and reused; each call binds the text and the single button again, and that button
	 * only closes the dialog.
	 */
	private void popupTextCopyDoneDialog() {
		View dialog = (View) LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		if (copyDoneDialogView == null) {
			copyDoneDialogView = new CommonDialog(context, dialog);
		}
		TextView title = (TextView) copyDoneDialogView.findViewById(R.id.tipText);
		title.setText(getResources().getString(R.string.text_copy_done));
		TextView confirmView = (TextView) copyDoneDialogView.findViewById(R.id.confirmDialogBtn);
		confirmView.setText(getResources().getString(R.string.iknow));
		confirmView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				copyDoneDialogView.cancel();
			}
        });
		copyDoneDialogView.show();
	}
	
	/**
	 * Re-derives orderStatus from the cached status string. It is called after each change to
	 * orderInfoObj so that the int matches the JSON.
	 */
	private void updateOrderInfo () {
		try{
			String status = orderInfoObj.getString("status");
			orderStatus = Utils.toIntValue(status);
			
			if (orderInfoObj.has("guaranteePayed")) {
				int guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
				
				if (orderInfoObj.has("guaranteeAmount")) {
					String guaranteeAmount = orderInfoObj.get("guaranteeAmount")+"";
				}
				
				if (orderInfoObj.has("guaranteeType")) {
					String guaranteeType = orderInfoObj.get("guaranteeType")+"";
				}
				
				if (orderInfoObj.has("guaranteeStatus")) {
					String guaranteeStatus = orderInfoObj.get("guaranteeStatus")+"";
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Called once a status check confirms payment. If the cached order is the one being paid, it
	 * is marked payed and, when orderUpd is plat_fee, moved to the unpaid status locally. For
	 * plat_fee it also posts payed and the unpaid status for orderIdUpd to the update endpoint,
	 * whether or not the cached order matched.
	 */
	private void updateOrderPayed () {
		try{
			// A null orderIdPaying makes equals throw; the catch skips the local update, but the
			// plat_fee request below still runs.
			if (orderInfoObj != null && orderIdPaying.equals(orderInfoObj.getString("id"))) {
				orderInfoObj.put("payed", LesConst.YES+"");
				
				if ("plat_fee".equalsIgnoreCase(orderUpd)) {
					orderInfoObj.put("status", LesConst.ORDER_UNPAY+"");
					orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
				}
				
				updateOrderInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ("plat_fee".equalsIgnoreCase(orderUpd)) {
			new Thread() {
				public void run() {
					Map<String, String> arg = new HashMap<String, String>();
					arg.put("order_id", orderIdUpd);
					arg.put("payed", LesConst.YES+"");
					arg.put("order_status", LesConst.ORDER_UNPAY+"");
					
					String returnMsg = new RequestWS().request(context, arg, LesConst.WEB_SERVICE_ROOT+"/profile/orders/update");
					
					Message msg = new Message();
		        	MsgWrapper.wrap(returnMsg, msg);
					updOrderHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	/**
	 * 刷新订单信息
	 */
	@Override
	public void updateOrderStatus(String orderId, String status, String statusText) {
		// Applies a status given from outside only when orderId matches the cached order, then
		// refreshes orderStatus; otherwise it does nothing.
		try{
			if (orderInfoObj != null && orderId.equals(orderInfoObj.getString("id"))) {
				orderInfoObj.put("status", status);
				orderInfoObj.put("status_text", statusText);
				
				updateOrderInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs updateOrderSet on each resume. On the first resume orderInfoObj may still be null, and
	 * then nothing changes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateOrderSet();
	}
	
	/**
	 * Maps the pending orderUpd kind for orderIdUpd onto the cached order's status:
	 * payed_certification to preparing, plat_fee and guarantee to unpaid, transfered_certification
	 * to delivering. It acts only when both values are non-empty and orderIdUpd matches the cached
	 * id; any other kind only refreshes orderStatus.
	 */
	public void updateOrderSet() {
		try{
			String updatedOrderId = orderIdUpd;
			String updatedOrder = orderUpd;
			
			if (orderInfoObj != null && (Utils.isNullOrEmpty(updatedOrderId) == false) && (Utils.isNullOrEmpty(updatedOrder) == false) && updatedOrderId.equals(orderInfoObj.getString("id"))) {
				if ("payed_certification".equalsIgnoreCase(orderUpd)) {
					orderInfoObj.put("status", LesConst.ORDER_PREPARING+"");
					orderInfoObj.put("status_text", getResources().getString(R.string.order_action_0));
				} else if ("plat_fee".equalsIgnoreCase(orderUpd)) {
					orderInfoObj.put("status", LesConst.ORDER_UNPAY+"");
					orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
				} else if ("transfered_certification".equalsIgnoreCase(orderUpd)) {
					orderInfoObj.put("status", LesConst.ORDER_DELIVERING+"");
					orderInfoObj.put("status_text", getResources().getString(R.string.delivering));
				} else if ("guarantee".equalsIgnoreCase(orderUpd)) {
					orderInfoObj.put("status", LesConst.ORDER_UNPAY+"");
					orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
				}
				
				updateOrderInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Product section views that createProInfoViews looks up once and printProInfo fills for the
	 * first item copy.
	 */
	private TextView viewDescView;
	private TextView viewQualificationView;
	
	private TextView viewDetailsBtnView;
	private ImageView posterPhotoView;
	private ImageView memberIconView;
	private TextView proPosterView;
	private TextView pointsView;
	private TextView levelView;
	private TextView followBtnView;
	
	private TextView proGuaranteeTagView;
	private TextView proPricesView;
	private TextView inventoryCountView;
	private TextView partCountView;
	private TextView earnCountView;
	private TextView proLocHeaderView;
	private TextView proLocView;
	private TextView proNeighborView;
	private TextView proCatsView;
	
	private TextView proPostTimeView;
	private TextView postTimeTraceView;
	
	private LinearLayout linkListView;
	
	private TextView photoCounterView;
	private FrameLayout proPhotosBoxView;
	private ViewFlipper itemPhotosFlipperView;
	private FrameLayout videoItemBoxView;
	private ImageView videoItemView;
	
	private TextView beginsDateTextView;
	private TextView beginsTimeTextView;
	private TextView endsDateTextView;
	private TextView endsTimeTextView;
	
	private LinearLayout photosBigView;
	private GridView photosThumbView;
	
	/**
	 * Product values cached by printProInfo; proId also goes to the photo gallery, the details
	 * button and both JavaScript interfaces.
	 */
	private String proDetail;
	private String qualification;
	private int proFavCount;
	private int proInventory;
	private int proCommentCount;
	private int proLikeCount;
	private String priceLstSet = "";
	private String priceLst = "";
	private String priceUnit = "";
	private String unit = "";
	private String posterId = null;
	private int forbidden = 0;
	private int commentStart = 0;
	private String proPhotos = null;
	private String coverPhotos = null;
	/**
	 * A non-empty itemVideoUrl means slide 0 of the flipper is the video, which shifts photo
	 * indexes in onSingleTapUp; hasTopSlide becomes true once a video or cover photo exists and
	 * enables swipe interception.
	 */
	String itemVideoUrl = null;
	boolean hasTopSlide = false;
	JSONArray linksArr = null;
	/**
	 * Kept as text because they are substituted into the count strings; both start at 0 and keep
	 * their last value when a product lacks the key.
	 */
	String partCount = "0";
	String earnCount = "0";
	String proId = "";
	int isAdderMember = 0;
	int onShelf = 0;
	int timeBeforeAfter = 0;
	String timeBeforeAfterText = "";
	
	/**
	 * Looks up the product section views once and creates the gesture detector. onCreate calls it
	 * before the first load starts, so printProInfo and the touch handlers find everything set.
	 */
	private void createProInfoViews() {
		/*detail info*/
		viewDescView = (TextView) findViewById(R.id.viewDesc);
		viewDescView.setOnClickListener(activityListener);
		viewQualificationView = (TextView) findViewById(R.id.viewQualification);
		viewQualificationView.setOnClickListener(activityListener);
		proTextView = (WebView) findViewById(R.id.proText);
		proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
		qualificationTextView = (WebView) findViewById(R.id.qualificationText);
		qualificationTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
		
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
		proInventoryView = (TextView) findViewById(R.id.itemInventory);
		
		postTimeTraceView = (TextView) findViewById(R.id.postTimeTrace);
		
		photosBigView = (LinearLayout) findViewById(R.id.photosBig);
		photosThumbView = (GridView) findViewById(R.id.photosThumb);
		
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
		
		proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);
		itemPhotosFlipperView = (ViewFlipper) findViewById(R.id.itemPhotosFlipper);
		photoCounterView = (TextView) findViewById(R.id.photoCounter);
		
		gDetector =new GestureDetector(this, new MyGestureDetector());
	}
	
	/**
	 * Fills the product section from one item JSON: slides, photos, poster, description and
	 * qualification pages, tags, price, counts, links, time window, inventory and follow state.
	 * Most values are read with getString, so a missing key throws, shows its message in a toast
	 * and leaves the later sections as they were.
	 */
	private void printProInfo(JSONObject product) {
		try{
			proId = product.getString("id");
			
			/*top slides*/
			setVideo(product);
			
			if (product.has("cover_photos")) {
				coverPhotos = product.getString("cover_photos");
				listCoverPhotos(coverPhotos);
			}
			
			if (product.has("photos")) {
				proPhotos = product.getString("photos");
				listProPhotos(proPhotos);
			}
			
			viewDetailsBtnView = (TextView) findViewById(R.id.viewDetailsBtn);
			// The button's tag carries proId to the viewDetailsBtn branch, which opens
			// ProductActivity with it.
			viewDetailsBtnView.setTag(proId);
			viewDetailsBtnView.setOnClickListener(activityListener);
			
			/*adder info*/
			String proIntro = product.getString("title");
			proTitleView.setText(proIntro);
			String proTime = product.getString("add_time");
			proPostTimeView.setText(proTime+" 发布");
			
			posterId = product.getString("adder_id");
			String proPoster = product.getString("adder_name");
			String proPhoto = product.getString("adder_avatar");
			proPosterView.setText(proPoster);
			proPosterView.setTag(posterId);
			if (Utils.isNullOrEmpty(proPhoto) == false) {
				try{
					Glide.with(context).load(proPhoto).into(posterPhotoView);
				} catch (Exception e) {}
			}
			posterPhotoView.setTag(posterId);
			// Points default to 0 and level to Lv1 when the product does not include them.
			String pointsValue = "0";
			if (product.has("adder_points")) {
				pointsValue = product.getString("adder_points");
			}
			pointsView.setText(pointsValue);
			
			String levelValue = "Lv1";
			if (product.has("adder_level")) {
				levelValue = product.getString("adder_level");
			}
			levelView.setText(levelValue);
			
			// Measured only while the static width is still 0, so the first product shown sets it
			// for every later one.
			if (windowWidth == 0) {
				windowWidth = Utils.getWindowWidth(this);
			}
			
			// HTML is escaped first and links are formatted afterwards, so the link markup that
			// formatUrlLink inserts is not escaped again.
			proDetail = Utils.escapeHtml(product.getString("desc"));
			List<String> proDescLinks = Utils.parseUrlLink(proDetail);
			if (proDescLinks != null && proDescLinks.size() > 0) {
				for (String eachLink : proDescLinks) {
					proDetail = proDetail.replace(eachLink, Utils.formatUrlLink(eachLink));
				}
			}
			
			qualification = Utils.escapeHtml(product.getString("qualification"));
			List<String> qualificationLinks = Utils.parseUrlLink(qualification);
			if (qualificationLinks != null && qualificationLinks.size() > 0) {
				for (String eachLink : qualificationLinks) {
					qualification = qualification.replace(eachLink, Utils.formatUrlLink(eachLink));
				}
			}
			
			if (product.has("adder_member")) {
				isAdderMember = Utils.toIntValue(product.getString("adder_member"));
			}
			if (isAdderMember == 1) {
				memberIconView.setVisibility(View.VISIBLE);
			}
			
			proDetail = Utils.addCss(proDetail);
			initCommonWebView(proTextView, windowWidth);
			proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
			// The interface name imagelistener must match the name the injected script in
			// WebViewClientMonitor calls; renaming one needs the other renamed.
			proTextView.addJavascriptInterface(new JavascriptInterface(RecommendItemActivity.this, proId+"", proDetail), "imagelistener");
	        proTextView.setWebViewClient(new WebViewClientMonitor());
			qualification = Utils.addCss(qualification);
			initCommonWebView(qualificationTextView, windowWidth);
			qualificationTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, qualification, LesConst.TEXT_HTML, LesConst.UTF_8, null);
			qualificationTextView.addJavascriptInterface(new JavascriptInterface(RecommendItemActivity.this, proId+"", qualification), "imagelistener");
			qualificationTextView.setWebViewClient(new WebViewClientMonitor());
			// The qualification page starts hidden; the viewDesc and viewQualification buttons
			// switch between the two pages.
			qualificationTextView.setVisibility(View.GONE);
			
			if (proTagsBoxView != null) proTagsBoxView.removeAllViews();
			String proCat = product.getString("cats").trim();
			if (!Utils.isNullOrEmpty(proCat)) {
				addItemTags(proCat);
			}
			String proTag = product.getString("tags");
			if (!Utils.isNullOrEmpty(proTag)) {
				addItemTags(proTag);
			}
			
			proFavCount = Utils.toIntValue(product.getString("favs_count"));
			
			// price is JSON with p printed after the decoded pu, plus an optional u that adds a
			// slash and the unit's name. For example, pu X and p 20 give X20, or X20/name when u
			// is set; an empty price string leaves the price view untouched.
			priceLstSet = product.getString("price").trim();
			if (!Utils.isNullOrEmpty(priceLstSet)) {
				JSONObject priceInfo = new JSONObject(priceLstSet);
				priceLst = priceInfo.getString("p");
				priceUnit = priceInfo.getString("pu");
				priceUnit = Utils.recoverFromEncode(priceUnit);
				if (priceInfo.has("u")) {
					unit = priceInfo.getString("u");
				}
				
				String proPrice = priceUnit+priceLst;
				if (!"".equalsIgnoreCase(unit)) {
					proPrice = proPrice + "/" + Utils.getUnitName(unit, context);
				}
				proPricesView.setText(proPrice);
				proPricesView.setVisibility(View.VISIBLE);
			}
			onShelf = Utils.toIntValue(product.getString("on_shelf"));
			
			String guaranteeAmount = product.getString("guaranteeAmount").trim();
			
			proInventory = Utils.toIntValue(product.getString("inventory"));
			
			String deliveryFee = product.getString("deliveryFee");
			if (product.has("part_count")) {
				partCount = product.get("part_count")+"";
			}
			if (product.has("earn_count")) {
				earnCount = product.get("earn_count")+"";
			}
			
			// The inventory line shows stock plus participants: inventory 8 and part_count 2 put
			// 10 in place of # in R.string.f_001.
			inventoryCountView.setText(context.getString(R.string.f_001).
					replace("#", ""+(Utils.toIntValue(proInventory)+Utils.toIntValue(partCount))));
			partCountView.setText(context.getString(R.string.f_0022).replace("#", ""+partCount));
			// The earn count text uses $ as its placeholder rather than #.
			earnCountView.setText(context.getString(R.string.f_003).replace("$", earnCount));
			
			productType = product.getString("product_type");
			itemType = product.getString("item_type");
			String links = product.getString("links");
			if (!Utils.isNullOrEmpty(links)) {
				linkListView.setVisibility(View.VISIBLE);
				linksArr = new JSONArray(links);
				linkListView.removeAllViews();

				// Link views are built by JsonLinkListAdapter with this activity's click listener
				// and added in order after the list is cleared.
				JsonLinkListAdapter linkItemAdapter = new JsonLinkListAdapter(context, activityListener, linksArr, false);
				linkItemAdapter.addViews();
		        List<View> viewItems = linkItemAdapter.getItems();
				if (viewItems != null && viewItems.size() > 0) {
					for (int i=0; i<viewItems.size(); i++) {
		    			View view = viewItems.get(i);
		    			linkListView.addView(view);
		    		}
				}
			}
			
			String timeBeginsDate = product.getString("time_begins_date").trim();
			String timeBeginsTime = product.getString("time_begins_time").trim();
			String timeEndsDate = product.getString("time_ends_date").trim();
			String timeEndsTime = product.getString("time_ends_time").trim();
			timeBeforeAfter = Utils.toIntValue(product.getString("time_before_after"));
			timeBeforeAfterText = product.getString("time_before_after_text").trim();
			// The time box appears when either date is present; the four texts are set in any
			// case.
			if ((!Utils.isNullOrEmpty(timeBeginsDate)) || (!Utils.isNullOrEmpty(timeEndsDate))) {
				proTimeBoxView.setVisibility(View.VISIBLE);
			}
			timeBeginsDateTextView.setText(timeBeginsDate);
			timeBeginsTimeTextView.setText(timeBeginsTime);
			timeEndsDateTextView.setText(timeEndsDate);
			timeEndsTimeTextView.setText(timeEndsTime);
			
			// A zero or negative inventory is shown as 0.
			if (proInventory <= 0) {
				proInventoryView.setText(getResources().getString(R.string.inventory)+" 0");
			} else {
				proInventoryView.setText(getResources().getString(R.string.inventory)+" "+proInventory);
			}
			
			int isAdderFollowed = 0;
			if (product.has("adder_followed")) {
				isAdderFollowed = Utils.toIntValue(product.getString("adder_followed"));
			}
			// Only a followed poster changes the follow button; otherwise the layout's default
			// look stays.
			if (isAdderFollowed == 1) {
				followBtnView.setText(getResources().getString(R.string.follow_added));
				followBtnView.setBackgroundResource(R.drawable.border_light_grey);
				followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Adds one tag view for each space-separated word. Splitting on a single space means two
	 * spaces in a row produce an empty tag. Nothing happens while proTagsBoxView is null.
	 */
	private void addItemTags(String proTag) {
		if (proTagsBoxView != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			String[] tagSet = proTag.split(" ");
			for (String tag : tagSet) {
				View selectedItemView = inflater.inflate(R.layout.tag_item_on, null);
				
				TextView selectedItemNameView = (TextView)selectedItemView.findViewById(R.id.itemName);
				selectedItemNameView.setText(tag);
				
				proTagsBoxView.addView(selectedItemView);
			}
		}
	}
	
	/**
	 * A non-empty video_url makes the video the flipper's only slide so far, counts it as one
	 * slide and marks the top slider as present; exceptions are ignored.
	 */
	private void setVideo(JSONObject product) {
		try {
			if (product.has("video_url")) {
				itemVideoUrl = product.getString("video_url").trim();
				if (Utils.isNullOrEmpty(itemVideoUrl) == false) {
					this.coverPhotosCount += 1;
					
					proPhotosBoxView.setVisibility(View.VISIBLE);
					hasTopSlide = true;
					
					setProVideo(itemVideoUrl);
				}
			}
		} catch (Exception exception) {
		}
	}
	
	/**
	 * 设置封面图片
	 */
	private void listCoverPhotos(String photoLst) {
		// The flipper is cleared only when there is no video, so the video slide stays at index 0
		// ahead of the cover photos. The total becomes the existing child count plus the photo
		// count: a video plus 3 photos gives 4, and 3 photos alone give 3. The first photo's url
		// becomes imageUrl, and GIF urls go through loadImage instead of Glide.
		if (Utils.isNullOrEmpty(photoLst)) {
			return;
		}
		
		try {
			if (Utils.isNullOrEmpty(itemVideoUrl)) {
				itemPhotosFlipperView.removeAllViews();
			}
			
			JSONArray images = new JSONArray(photoLst);
			
			if (images.length() > 0) {
				proPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
			}
			this.coverPhotosCount = itemPhotosFlipperView.getChildCount()+images.length();
			
			for (int i=0;i < images.length(); i++) {
				View slideView = View.inflate(context, R.layout.slide_img_box, null);
		        
		        ImageView itemPhotoView = (ImageView)slideView.findViewById(R.id.itemPhoto);
		        String imgSrc = images.getJSONObject(i).getString("url");
		        
		        try{
		        	if (imgSrc.endsWith("gif") || imgSrc.endsWith("GIF")) {
		        		loadImage(itemPhotoView, imgSrc);
					} else {
						Glide.with(context).load(imgSrc).into(itemPhotoView);
					}
		        } catch (Exception e) {}
		        if (i == 0) {
		        	imageUrl = imgSrc;
		        }
		        itemPhotosFlipperView.addView(slideView);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 设置商品图片：前几张大图显示，其余放入缩略图网格
	 */
	private void listProPhotos(String photoLst) {
		// The first AppConst.TOP_5 images become tappable rows, each tagged with its JSON object
		// plus a pos entry, and the first url overwrites the imageUrl set by listCoverPhotos.
		// Images from index TOP_5 onward go into the grid, which is only made visible when there
		// are more than TOP_5.
		if (Utils.isNullOrEmpty(photoLst)) {
			return;
		}
		
		try{
			photosBigView.removeAllViews();
			
			JSONArray images = new JSONArray(photoLst);
			if (images.length() > 0) {
				photosBigView.setVisibility(View.VISIBLE);
				
				JSONArray photoArr = new JSONArray();
				JSONObject imgObj = null;
				for (int i = 0; (i < AppConst.TOP_5) && (i < images.length()); i++) {
					photoArr.put(images.getJSONObject(i));
					
					imgObj = images.getJSONObject(i);
					if (i == 0) {
						imageUrl = imgObj.getString("url");
					}
					View slideView = View.inflate(context, R.layout.row_img_box, null);
					
					imgObj.put("pos", i+"");
					
					ImageView itemPhotoView = (ImageView)slideView.findViewById(R.id.itemPhoto);
					itemPhotoView.setTag(imgObj);
					itemPhotoView.setOnClickListener(activityListener);
					String imgSrc = imgObj.getString("url");
					try{
						if (imgSrc.endsWith("gif") || imgSrc.endsWith("GIF")) {
							loadImage(itemPhotoView, imgSrc);
						} else {
							Glide.with(context).load(imgSrc).into(itemPhotoView);
						}
		            } catch (Exception e) {}
					
					photosBigView.addView(slideView);
				}
			}
			
			// AdapterView does not support removeAllViews(); clear by dropping the adapter
			photosThumbView.setAdapter(null);
			if (AppConst.TOP_5<images.length()) {
				photosThumbView.setVisibility(View.VISIBLE);
				JSONArray photoArr = new JSONArray();
				for (int i = AppConst.TOP_5; i < images.length(); i++) {
					photoArr.put(images.getJSONObject(i));
				}
				
				GridImageAdapter gridImageAda = new GridImageAdapter(context, R.layout.grid_image_item, photoArr, activityListener);
				photosThumbView.setAdapter(gridImageAda);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 设置图片数量
	 */
	private void setPhotoCounter() {
		// Shows the displayed slide one-based over coverPhotosCount: child index 1 of 4 slides
		// reads 2/4.
		int currentCount = itemPhotosFlipperView.getDisplayedChild();
		int totalCount = coverPhotosCount;
		
		photoCounterView.setText((currentCount+1)+"/"+totalCount);
		photoCounterView.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the flipper's content with a single video slide and loads the url into its image
	 * view through Glide.
	 */
	private void setProVideo(String url) {
		if (itemPhotosFlipperView != null) {
			itemPhotosFlipperView.removeAllViews();
			
			View slideView = (View) LayoutInflater.from(context).inflate(R.layout.slide_video_box, null);
			videoItemBoxView = (FrameLayout)slideView.findViewById(R.id.videoItemBox);
			videoItemView = (ImageView)slideView.findViewById(R.id.videoItem);
			
			Glide.with(RecommendItemActivity.this).load(url).into(videoItemView);
			
			itemPhotosFlipperView.addView(slideView);
		}
	}
	
	/**
	 * Feeds the gesture detector only when there is a top slider and the raw y lies strictly
	 * between 200 and 500 pixels; if the detector consumes the event, it is not dispatched
	 * further. Because of short-circuiting, touches outside that band never reach the detector
	 * here. Example: a fling at y 350 over the slider changes the slide, while one at y 600
	 * scrolls the page as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float capY = ev.getRawY();
		// 只在顶部轮播图所在的纵向区域内交给手势识别处理
		if (hasTopSlide == false || 200 >= capY || capY >= 500 || !gDetector.onTouchEvent(ev)) {
			return super.dispatchTouchEvent (ev);
		}
		return true;
	}

	/**
	 * Touches that no view consumed still reach the gesture detector, and its result decides
	 * whether the activity reports them as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if (gDetector.onTouchEvent(event))
	        return true;
	    else
	        return false;
	}

	/**
	 * pos is the index of the displayed flipper child, kept in step by onFling; coverPhotosCount
	 * is the slide total, including a video.
	 */
	private GestureDetector gDetector = null;
	private int pos = 0;
	int coverPhotosCount = 0;
	/**
	 * Turns horizontal flings into slide changes and single taps into opening the video or the
	 * photo gallery.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	// With one slide or none there is nothing to swipe to, so the fling is not consumed.
	    	if (coverPhotosCount <= 1) {
	    		return false;
	    	}
	    	
	        try {
	            // right to left swipe
	            if (e1.getX() > e2.getX()) {
	            	// Stops at the last slide with a toast, so pos never goes past
	            	// coverPhotosCount minus one.
	            	if (pos >= (coverPhotosCount - 1)) {
	            		Toast.makeText(context, getResources().getString(R.string.LAST_PHOTO), Toast.LENGTH_SHORT).show();
	            		return false;
					}
	            	pos++;
	                itemPhotosFlipperView.setInAnimation(getApplicationContext(),R.anim.push_right_in);
	                //设置View切换时的动画效果  
	                itemPhotosFlipperView.setOutAnimation(getApplicationContext(),R.anim.push_right_out); 
	                //跳转到下一个View  
	                itemPhotosFlipperView.setDisplayedChild(pos);
	                
	                setPhotoCounter();
	            } else if (e1.getX() < e2.getX()) {
	            	// Stops at the first slide with a toast, so pos never goes below 0.
	            	if (pos <= 0) {
						Toast.makeText(context, getResources().getString(R.string.FIRST_PHOTO), Toast.LENGTH_SHORT).show();
						return false;
					}
	            	pos--;
	            	itemPhotosFlipperView.setInAnimation(getApplicationContext(),R.anim.push_left_in);
	                itemPhotosFlipperView.setOutAnimation(getApplicationContext(),R.anim.push_left_out); 
	                itemPhotosFlipperView.setDisplayedChild(pos);
	                
	                setPhotoCounter();
	            } else {
	                // A fling with no horizontal change is not handled.
	                return false;
	            }
	            return true;
	        } catch (Exception e) {
	        }
	        return false;
	    }

		@Override
		public void onLongPress(MotionEvent e) {

		}

		/**
		 * With a video, slide 0 opens the video gallery and later slides map to photo index pos
		 * minus one; without a video pos is used as it is. Example: with a video, pos 2 opens the
		 * cover gallery at start 1. It returns false, so the tap is not reported as consumed.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (coverPhotosCount <= 0) {
				return false;
			}
			int orderPhotoPos = -1;
			if (pos == 0 && (Utils.isNullOrEmpty(itemVideoUrl) == false)) {
				Bundle videoBundle = new Bundle();
				videoBundle.putString("video_url", itemVideoUrl);
				
				Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
				intent.putExtras(videoBundle);
				startActivity(intent);
			} else {
				if ((Utils.isNullOrEmpty(itemVideoUrl) == false) && (pos > 0)) {
					orderPhotoPos = pos - 1;
				} else {
					orderPhotoPos = pos;
				}
				
				Bundle photoBundle = new Bundle();
				photoBundle.putString("pro_id", proId + "");
				photoBundle.putString("start", orderPhotoPos + "");
				photoBundle.putString("entry_type", AppConst.COVER);
				
				Intent intent = new Intent(context, ProductPhotoGalleryActivity.class);
				intent.putExtras(photoBundle);
				startActivity(intent);
			}
		    
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}
	}
	
	/**
	 * Dialog for adding or editing a report, created again on each showReportOrderDialogView call.
	 */
	ActivityBase.TransparentDialog reportOrderDialogView = null;
	/**
	 * Save button handler. The report text and the progress must both be non-empty; otherwise a
	 * hint toast appears and the empty field gets focus. Then postReport runs with the tag's pos
	 * and the dialog closes without waiting for the reply.
	 */
	protected View.OnClickListener reportOrderActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (R.id.allDone == v.getId()) {
				String pos = (String) v.getTag();
				
				EditText reportInpView = (EditText) reportOrderDialogView.findViewById(R.id.reportInp);
				String report = reportInpView.getText().toString();
				if (Utils.isNullOrEmpty(report)) {
					Toast.makeText(context, getString(R.string.report_hint), 
							Toast.LENGTH_SHORT).show();
					reportInpView.requestFocus();
					return;
				}
				
				EditText progressInpView = (EditText) reportOrderDialogView.findViewById(R.id.progressInp);
				String progress = progressInpView.getText().toString();
				if (Utils.isNullOrEmpty(progress)) {
					Toast.makeText(context, getString(R.string.progress_hint), 
							Toast.LENGTH_SHORT).show();
					progressInpView.requestFocus();
					return;
				}
				
				RecommendItemActivity.this.postReport(pos, report, progress);
				
				hideReportOrderDialogView();
			}
		}
	};
	
	
	/**
	 * Safe to call before any dialog exists; it only dismisses the current one.
	 */
	protected void hideReportOrderDialogView() {
		if (reportOrderDialogView != null) {
			reportOrderDialogView.dismiss();
		}
	}
	
	/**
	 * An empty pos opens a blank dialog for a new report. A non-empty pos is an index into
	 * reportRecordsArr, and that row's applier_report and progress_tag fill the fields. The pos
	 * travels on the save button's tag to reportOrderActivityListener.
	 */
	protected void showReportOrderDialogView(String pos) {
		try{
			LayoutInflater inflater = LayoutInflater.from(context);
			final View dialogView = inflater.inflate(R.layout.popup_add_contract_report_box, null);
			reportOrderDialogView = new TransparentDialog(context, dialogView);
			((LinearLayout) reportOrderDialogView.findViewById(R.id.closePopupItemWrapper))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (reportOrderDialogView != null) {
								reportOrderDialogView.dismiss();
							}
						}
					});
			
			TextView proDoneView = (TextView)reportOrderDialogView.findViewById(R.id.allDone);
			proDoneView.setOnClickListener(reportOrderActivityListener);
			proDoneView.setTag(pos);
			
			if (Utils.isNullOrEmpty(pos) == false) {
				// The index must still be valid in reportRecordsArr; otherwise getJSONObject
				// throws and the catch skips showing the dialog.
				JSONObject reportItem = reportRecordsArr.getJSONObject(Utils.toIntValue(pos));
				EditText reportInpView = (EditText) reportOrderDialogView.findViewById(R.id.reportInp);
				reportInpView.setText(reportItem.getString("applier_report"));
				EditText progressInpView = (EditText) reportOrderDialogView.findViewById(R.id.progressInp);
				progressInpView.setText(reportItem.getString("progress_tag"));
			}
			
			reportOrderDialogView.getWindow().setWindowAnimations(R.style.share_animation);
			reportOrderDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * pos is sent only when non-empty, which is what tells an edit apart from a new report in the
	 * request. No loading dialog is created here, and reportHandler reloads the page on success.
	 */
	public void postReport(final String pos, final String report, final String progress) {
		new Thread() {
			public void run() {
				Map<String, String> arg = new HashMap<String, String>();
				if (Utils.isNullOrEmpty(pos) == false) {
					arg.put("pos", pos);
				}
				arg.put("report", report);
				arg.put("progress", progress);
				arg.put("order_id", orderId);
				String returnMsg = new RequestWS().request(context, arg, LesConst.WEB_SERVICE_ROOT+"/profile/orders/addjobreport");
				
				Message msg = new Message();
	        	MsgWrapper.wrap(returnMsg, msg);
				reportHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Runs the same full load as onCreate without showing a new loading dialog; respHandler
	 * rebuilds every section.
	 */
	private void reloadPageData() {
		PullThread pThread = new PullThread();
		pThread.start();
	}
	
	/**
	 * Reuses one dialog and routes both buttons to activityListener, carrying pos on the confirm
	 * button's tag for delReport.
	 */
	private void popupComfirmDialog(String pos) {
		View dialogView = (View) LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, dialogView);
		}
		
		TextView cancelBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtnView.setOnClickListener(activityListener);
		TextView confirmBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtnView.setTag(pos);
		confirmBtnView.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
	}
	
	/**
	 * Requests removal of report pos for orderId; the concatenation turns a null pos into the text
	 * null.
	 */
	public void delReport(final String pos) {
		new Thread() {
			public void run() {
				Map<String, String> arg = new HashMap<String, String>();
                arg.put("order_id", ""+orderId);
                arg.put("pos", ""+pos);
				String returnMsg = new RequestWS().request(context, arg, LesConst.WEB_SERVICE_ROOT+"/profile/orders/removejobreport");
				
				Message msg = new Message();
	        	MsgWrapper.wrap(returnMsg, msg);
				delReportHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Client for the description and qualification WebViews: it opens links in WebPageActivity and
	 * injects the image click script once a page has loaded.
	 */
	class WebViewClientMonitor extends WebViewClient {
		/**
		 * Set in onPageStarted and used by addImageClickListner, which depends on a page start
		 * coming before the page finishes.
		 */
		private WebView view;
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Bundle data = new Bundle();
			// A url containing /redir has the WEBSITE_ROOT plus redir?url= prefix removed and the
			// rest UTF-8 decoded, so the real target opens; returning true stops the WebView from
			// navigating itself.
			String newLink = (url.indexOf("/redir") != -1) ? Utils.decodeUTF8(url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "")) : url;
			newLink = Utils.filterHttp(newLink);
			data.putString("url", newLink);
			Intent intent = new Intent(context, WebPageActivity.class);
			intent.putExtras(data);
			startActivity(intent);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// html加载完成之后，添加监听图片的点击js函数
			super.onPageFinished(view, url);
			// addImageClickListner gives each img an onclick that calls
			// window.imagelistener.openImage with its src, the interface added in printProInfo. It
			// runs on each finished page, so images in reloaded content get handlers too.
			addImageClickListner();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// JavaScript is turned on here so that the page and the javascript: url injected in
			// onPageFinished can both run.
			this.view = view;
			// 页面开始加载时启用JavaScript
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
		    super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		public void onSelectionStart(WebView view) {
		}
		
		// 注入js函数监听
		private void addImageClickListner() {
			// 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，在还是执行的时候调用本地接口传递url过去
			view.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); "
					+ "for(var i=0;i<objs.length;i++)  " + "{" + "    objs[i].onclick=function()"
					+ "      {" + "          window.imagelistener.openImage(this.src);"
					+ "      }" + "  }" + "})()");
		}
	}
}
