/*
 * Displays one order with its buyer-side details and lets the user act on it. onCreate binds the
 * views and starts PullThread; its pullData response goes to respHandler, which fills the header
 * through parseOrderInfo and updateOrderInfo and adds the first page of item rows through
 * parseOrderItems. Cancel, remove-item, status change, delivery save and load-more each show a new
 * loadingDialog, run a request on a worker thread, and post a Message to their own handler, where
 * the views are updated. These paths share orderInfoObj, orderStatus, the carrier and waybill
 * fields, and the start/pageSize paging offset. onResume and updateOrderStatus edit orderInfoObj
 * in place and then redraw the status label.
 */
package com.xyz.resourcehunter.profile.linking;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.JsonOrderItemAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.profile.RemoveMyOrderItemWS;
import com.xyz.resourcehunter.webservice.endpoint.v2profile.AddOrderDeliveryInfoWS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInboundActivity extends ActivityBase{
	/**
	 * Holds the activity itself, so anonymous listeners, handlers and worker threads can pass it
	 * to inflaters, Glide and the web-service calls without qualifying this.
	 */
	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private ImageView itemOptView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;

	private LinearLayout orderItemListBoxView;
	private LinearLayout adderBoxView;
	private ImageView adderAvatarView;
	private TextView adderNameView;
	private TextView orderNoView;
	private TextView deliveryCompanyView;
	private TextView deliveryNoView;
	private TextView copyBtnView;
	private TextView cancelOrderView;
	private TextView manageOrderView;
	private TextView groupBuyNoView;
	private TextView orderStatusView;
	private TextView orderTimeView;
	private TextView totalAmountView;
	private TextView platFeeView;
	private TextView guaranteeAmountView;
	private LinearLayout receiverBoxView;
	private TextView receiverNameView;
	private TextView receiverPhoneView;
	private TextView deliveryAddrView;
	private TextView deliveryAddrDetailView;
	private TextView orderNoteView;
	private TextView payWayView;
	private Button moreOrderItemsView;

	/**
	 * Each handler pairs with one background request: the worker fills a Message through
	 * MsgWrapper.wrap and sends it here, and only the handlers touch views. Each handler first
	 * cancels loadingDialog and compares msg.what with LesConst.YES. On failure it tries, in
	 * order, the LOGGED_IN case, then the server error text, then the connection-unavailable text.
	 */
	private Handler respHandler;
	private Handler cancelOrderHandler;
	private Handler moreItemsHandler;
	private Handler removeOrderItemHandler;
	private Handler manageOrderHandler;
	private Handler addOrderDeliveryHandler;

	/**
	 * A new adapter is created for each page of items; only the row views it builds are kept, by
	 * adding them to orderItemListBoxView.
	 */
	private JsonOrderItemAdapter adapter;

	private LinearLayout payedCertsBoxView;
	private LinearLayout platFeePayedCertsBoxView;
	private LinearLayout transferedCertsBoxView;

	/**
	 * Taken from the "order_id" intent extra and stays null when there is no intent. It is sent
	 * unchanged in the load, cancel, status and delivery requests.
	 */
	private String orderId;
	private long bizId;
	/**
	 * Parsed order JSON, which is null until the first successful load. updateOrderStatus and
	 * updateOrderSet edit its status fields in place and rely on updateOrderInfo to redraw from
	 * it.
	 */
	JSONObject orderInfoObj = null;
	/**
	 * Numeric order status, set only by updateOrderInfo. It hides options for ORDER_UNPAY in the
	 * manage dialog and is handed to each JsonOrderItemAdapter, so it must be set before item rows
	 * are built.
	 */
	private int orderStatus;
	String productType = null;

	JSONObject adderInfoObj = null;

	/**
	 * Offset of the next item page. moreItems advances it by pageSize before requesting, and
	 * parseOrderItems compares start + pageSize with orderItemCount to decide whether the more
	 * button stays visible.
	 */
	private int start = 0;
	private int orderItemCount = 0;
	private int pageSize = LesConst.TOP_10;

	private String deliveryInfo = "";
	/**
	 * Carrier and waybill number currently known for the order. They are filled from the order's
	 * delivery_no JSON and overwritten by the save buttons before the delivery request is sent.
	 */
	private String orderDeliveryCompany = "";
	private String orderDeliveryNo = "";

	/**
	 * Label of the status row last tapped in the manage dialog; manageOrderHandler writes it into
	 * orderStatusView only after the server confirms.
	 */
	private String newStatusText = "";
	/**
	 * Carrier name chosen in the picker dialog; when non-empty it replaces orderDeliveryCompany on
	 * save.
	 */
	private String orderDeliveryCompanyPicked = "";

	/**
	 * These dialogs are built on first use and then reused, so later calls only rebind text and
	 * listeners on the same dialog object.
	 */
	private TransparentDialog manageOrderDeliveryDialogView;
	private EditText deliveryCompanyInpView;
	private TransparentDialog deliveryCompaniesBoxDialogView;

	private CommonDialog cancelOrderDialogView;
	private CommonDialog removeItemDialogView;
	private CommonDialog manageOrderDialogView;
	private CommonDialog cancelComfirmDialogView;
	private CommonDialog copyDoneDialogView;

	// 加载数据提示层
	public Dialog loadingDialog;//自定义dialog

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		
		Intent intent = getIntent();
		// Without an intent, orderId stays null; a missing extra also falls back to null through
		// the default passed to Utils.toStringValue.
		if(intent != null){
			orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
		}

		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		pageTitleView = (TextView)findViewById(R.id.pageTitle);
		pageTitleView.setText(getString(R.string.man_orders));
		itemOptView = (ImageView)findViewById(R.id.itemOpt);
		itemOptView.setOnClickListener(activityListener);
		// The banner and close-ads views are fields not declared in this class. The close button
		// reports to rootActivityListener instead of this screen's activityListener.
		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		scrollBoxView = (ScrollView)findViewById(R.id.scrollBox);

		orderItemListBoxView = (LinearLayout)findViewById(R.id.orderItemListBox);
		adderBoxView = (LinearLayout)findViewById(R.id.adderBox);
		adderAvatarView = (ImageView)findViewById(R.id.adderAvatar);
		adderNameView = (TextView)findViewById(R.id.adderName);
		orderNoView = (TextView)findViewById(R.id.orderNo);
		cancelOrderView = (TextView)findViewById(R.id.cancelOrder);
		cancelOrderView.setOnClickListener(activityListener);
		manageOrderView = (TextView)findViewById(R.id.manageOrder);
		manageOrderView.setOnClickListener(activityListener);
		// Starts hidden; the cancel success path hides it again along with the cancel button.
		manageOrderView.setVisibility(View.GONE);
		deliveryCompanyView = (TextView)findViewById(R.id.deliveryCompany);
		deliveryNoView = (TextView)findViewById(R.id.deliveryNo);
		// The copy button gets its listener, tag and visibility only when parseOrderInfo finds a
		// delivery number.
		copyBtnView = (TextView)findViewById(R.id.copyBtn);
		groupBuyNoView = (TextView)findViewById(R.id.groupBuyNo);
		orderStatusView = (TextView)findViewById(R.id.orderStatus);
		orderTimeView = (TextView)findViewById(R.id.orderTime);
		totalAmountView = (TextView)findViewById(R.id.totalAmount);
		platFeeView = (TextView)findViewById(R.id.platFee);
		guaranteeAmountView = (TextView)findViewById(R.id.guaranteeAmount);
		receiverBoxView = (LinearLayout)findViewById(R.id.receiverBox);
		receiverNameView = (TextView)findViewById(R.id.receiverName);
		receiverPhoneView = (TextView)findViewById(R.id.receiverPhone);
		deliveryAddrView = (TextView)findViewById(R.id.deliveryAddr);
		deliveryAddrDetailView = (TextView)findViewById(R.id.deliveryAddrDetail);
		orderNoteView = (TextView)findViewById(R.id.orderNote);
		payWayView = (TextView)findViewById(R.id.payWay);
		moreOrderItemsView = (Button)findViewById(R.id.moreOrderItems);
		moreOrderItemsView.setOnClickListener(activityListener);

		// parseOrderInfo fills these certificate boxes and makes each one visible only when its
		// JSON array has at least one entry.
		payedCertsBoxView = (LinearLayout)findViewById(R.id.payedCertsBox);
		platFeePayedCertsBoxView = (LinearLayout)findViewById(R.id.platFeePayedCertsBox);
		transferedCertsBoxView = (LinearLayout)findViewById(R.id.transferedCertsBox);

		/*********************加载层相关:开始************************/
		respHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				try{

					// The loading dialog is cancelled first, so it closes even when parsing below
					// throws; if the cancel call itself throws, the catch shows DATA_UNLOADED.
					loadingDialog.cancel();
					int status = msg.what;
					Bundle data = msg.getData();
					// parseOrderInfo must run first. It calls updateOrderInfo, which sets
					// orderStatus, and parseOrderItems passes that field to the adapter that
					// builds the item rows.
					if(status == LesConst.YES){
						scrollBoxView.setVisibility(View.VISIBLE);
						parseOrderInfo(data);
						parseOrderItems(data);
					}else{
						// A non-empty LOGGED_IN entry opens the login window and skips the error
						// box entirely.
						if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
							return;
						}
						// The 404 and 500 messages are shown as received and hide the refresh
						// button. Only the final connection-unavailable case leaves refresh as it
						// was, so the user can retry.
						String errorMsg = data.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(errorMsg)){
							loadFailedTextView.setText(errorMsg);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						errorMsg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)){
							loadFailedTextView.setText(errorMsg);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){
					// Any exception in this handler ends in the generic DATA_UNLOADED text with
					// refresh hidden.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
					refreshBtnView.setVisibility(View.GONE);
				}
			}
		};
		// The worker starts before loadingDialog is created below. respHandler cancels
		// loadingDialog, so the field must be assigned by the time this message is handled.
		new PullThread().start();

		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
		/*********************加载层相关:结束************************/

		/*********************取消交易*******************************/
		cancelOrderHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				//do hide the loader box here
				loadingDialog.cancel();
				String errorMsg;
				try{
					int status = msg.what;
					Bundle data = msg.getData();
					if(status == LesConst.YES){
						// On success the order is shown as cancelled and both action buttons are
						// hidden, but orderInfoObj and orderStatus keep their old values.
						// popupCancelComfirmDialog then shows the outcome and offers the payment
						// policy page.
						cancelOrderView.setVisibility(View.GONE);
						manageOrderView.setVisibility(View.GONE);
						orderStatusView.setText(getResources().getString(R.string.cancelled));
						popupCancelComfirmDialog();
					}else{
						if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
							return;
						}
						// Failures of an action on an order already on screen are reported as
						// toasts, not through the load-failed box.
						errorMsg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)){
							Toast.makeText(OrderInboundActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		/*********************加载更多*****************************/
		moreItemsHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				//do hide the loader box here
				loadingDialog.cancel();
				String errorMsg;
				try{
					int status = msg.what;
					Bundle data = msg.getData();
					if(status == LesConst.YES){
						// A successful page is added below the rows already shown; moreItems
						// advanced start before the request.
						parseOrderItems(data);
					}else{
						if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
							return;
						}
						errorMsg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)){
							Toast.makeText(OrderInboundActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		/*********************加载更多:结束************************/

		/*********************删除子交易***************************/
		removeOrderItemHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				//do hide the loader box here
				loadingDialog.cancel();
				String errorMsg;
				try{
					int status = msg.what;
					Bundle data = msg.getData();
					if(status == LesConst.YES){
						String moneyUnit = getResources().getString(R.string.money_rmb);
						String itemId = data.getString("item_id");
						// The total is rebuilt from amount_lbl instead of being appended to the
						// current text, which already holds a label and an amount. Example with
						// label "Total: ", unit "¥" and total_amount "30": the text is "Total:
						// ¥30", offset is 7, and the red span covers "¥30". indexOf finds the
						// first unit, so a label containing the unit would start the span earlier.
						String totalAmount = moneyUnit + data.getString("total_amount");
						String totalAmountTxt = getResources().getString(R.string.amount_lbl) + totalAmount;
						int offset = totalAmountTxt.indexOf(moneyUnit);

						SpannableStringBuilder style=new SpannableStringBuilder(totalAmountTxt);
						style.setSpan(new ForegroundColorSpan(Color.RED), offset, totalAmountTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						totalAmountView.setText(style);

						// Rows are matched by equals between item_id and each child's tag, so a
						// tag of another type or value never matches, and with no match the list
						// is left as is. A null item_id throws on equals and ends in the
						// DATA_UNLOADED toast.
						int childCount = orderItemListBoxView.getChildCount();
						View child = null;
						int myOrderItemIdx = -1;
						for(int i = 0; i < childCount; i ++){
							child = orderItemListBoxView.getChildAt(i);
							if(itemId.equals(child.getTag())){
								myOrderItemIdx = i;
								break;
							}
						}
						if(myOrderItemIdx >= 0){
							orderItemListBoxView.removeViewAt(myOrderItemIdx);
						}
					}else{
						if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
							return;
						}
						errorMsg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)){
							Toast.makeText(OrderInboundActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		/*********************删除子交易:结束************************/

		manageOrderHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				//do hide the loader box here
				loadingDialog.cancel();
				String errorMsg;
				try{
					int status = msg.what;
					Bundle data = msg.getData();
					if(status == LesConst.YES){
						// The tapped row set newStatusText before manageOrder ran; orderInfoObj
						// and the orderStatus field are not changed here.
						orderStatusView.setText(newStatusText);
					}else{
						if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
							return;
						}
						errorMsg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)){
							Toast.makeText(OrderInboundActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		addOrderDeliveryHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg){
				//do hide the loader box here
				loadingDialog.cancel();
				String errorMsg;
				try{
					int status = msg.what;
					Bundle data = msg.getData();
					if(status == LesConst.YES){
						// Closes the delivery editor and shows the carrier and number saved by the
						// save button, each prefixed with its label. parseOrderInfo, by contrast,
						// sets the bare values.
						manageOrderDeliveryDialogView.cancel();
						deliveryCompanyView.setText(getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
						deliveryCompanyView.setVisibility(View.VISIBLE);
						deliveryNoView.setText(getResources().getString(R.string.delivery_no_lbl) + orderDeliveryNo);
						deliveryNoView.setVisibility(View.VISIBLE);
					}else{
						if(!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
							return;
						}
						errorMsg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)){
							Toast.makeText(OrderInboundActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					// Failures while handling a delivery save use DATA_POSTING_FAILED instead of
					// DATA_UNLOADED.
					Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	class PullThread extends Thread{
		public void run(){
			// Runs off the UI thread. The message is sent even when pullData caught an exception,
			// and then it carries only what MsgWrapper.wrap set before the failure, if anything.
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	private void pullData(final Message msg){
		try{
			Map<String, String> postParams = new HashMap<String, String>();
			// s is the paging offset and l is the page size; for the first load start is 0.
			postParams.put("order_id", orderId);
			postParams.put("s", start + "");
			postParams.put("l", pageSize + "");
			// The response text and the message go to MsgWrapper.wrap; respHandler then reads
			// msg.what and the data bundle.
			String ret = new RequestWS().request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/orders/item");
			MsgWrapper.wrap(ret, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void pullOrderItems(final Message msg){
		try{
			Map<String, String> postParams = new HashMap<String, String>();
			// Same parameters as pullData but sent to the details endpoint. start already points
			// at the next page because moreItems advanced it.
			postParams.put("order_id", orderId);
			postParams.put("s", start + "");
			postParams.put("l", pageSize + "");
			String ret = new RequestWS().request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/orders/details");
			MsgWrapper.wrap(ret, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*********************************************数据处理 == 开始 ============================= */
	private void parseOrderInfo(Bundle data){
		try{

			// The options icon becomes visible as soon as a successful response is handled, before
			// any field is parsed.
			itemOptView.setVisibility(View.VISIBLE);

			String orderStr = data.getString("order");
			orderInfoObj = new JSONObject(orderStr);
			// The adder is a JSON string nested inside the order JSON, so it is parsed a second
			// time.
			String adderStr = orderInfoObj.getString("adder");
			adderInfoObj = new JSONObject(adderStr);
			// Avatar load failures are ignored so the rest of the order still renders.
			try{
				Glide.with(context)
						.load(adderInfoObj.getString("avatar"))
						.into(adderAvatarView);
			}catch(Exception e){

			}
			adderNameView.setText(adderInfoObj.getString("name"));

			// Marks this order object as ORDER_SOLD; the options icon later hands the object to
			// showOptOrderDialogView.
			orderInfoObj.put("order_type", LesConst.ORDER_SOLD);

			orderNoView.setText(orderInfoObj.getString("order_no"));

			int payed = 0;
			String guaranteeAmount = "";
			String guaranteeType = "";
			String guaranteeStatus = "";
			if(orderInfoObj.has(AppConst.PRODUCT_TYPE)){
				productType = orderInfoObj.getString(AppConst.PRODUCT_TYPE);
			}

			int guaranteePayed = 0;
			// Amount, type and status are read only when guaranteePayed is present; otherwise they
			// stay empty and no_guarantee is shown.
			if(orderInfoObj.has("guaranteePayed")){
				guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
				guaranteeAmount = orderInfoObj.has("guaranteeAmount")?("" + orderInfoObj.get("guaranteeAmount")):"";
				guaranteeType = orderInfoObj.has("guaranteeType")?("" + orderInfoObj.get("guaranteeType")):"";
				guaranteeStatus = orderInfoObj.has("guaranteeStatus")?("" + orderInfoObj.get("guaranteeStatus")):"";
			}

			// The guarantee text is built as unit + amount, then the payment way, then the state.
			// With BALANCE, MINUS_TAG reads as guaranteed and PLUS_TAG as returned; with CHANNELS
			// the two tags mean the opposite. Example: amount 50, type CHANNELS, status PLUS_TAG
			// gives unit + "50/" + pay_by_channels + "/" + yes_guarantee. Any other type leaves
			// only unit + amount.
			if(guaranteePayed == 1){
				guaranteeAmount = getString(R.string.money_rmb) + guaranteeAmount;
				if(AppConst.BALANCE.equalsIgnoreCase(guaranteeType)){
					guaranteeAmount = guaranteeAmount + "/" + getString(R.string.pay_by_balance);
					if(AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)){
						guaranteeAmount = guaranteeAmount + "/" + getString(R.string.yes_guarantee);
					}else if(AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)){
						guaranteeAmount = guaranteeAmount + "/" + getString(R.string.do_returned);
					}
				}else if(AppConst.CHANNELS.equalsIgnoreCase(guaranteeType)){
					guaranteeAmount = guaranteeAmount + "/" + getString(R.string.pay_by_channels);
					if(AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)){
						guaranteeAmount = guaranteeAmount + "/" + getString(R.string.yes_guarantee);
					}else if(AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)){
						guaranteeAmount = guaranteeAmount + "/" + getString(R.string.do_returned);
					}
				}
				guaranteeAmountView.setText(guaranteeAmount);
			}else{
				guaranteeAmountView.setText(getString(R.string.no_guarantee));
			}

			if(orderInfoObj.has("payed")){
				// When the key is absent, payed stays 0 and wait_for_pay is shown instead of the
				// platform fee.
				payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
			}
			if(payed == 1){
				String platFee = orderInfoObj.getString("plat_fee");
				platFeeView.setText(getString(R.string.money_rmb) + platFee);
			}else{
				platFeeView.setText(getString(R.string.wait_for_pay));
			}

			// This local string shadows the orderStatus field. The text chosen here is shown at
			// once, but updateOrderInfo recomputes it further down and skips the override for
			// finished, cancelled and refunded orders.
			String orderStatus = orderInfoObj.getString("status");
			String orderStatusText = orderInfoObj.getString("status_text");
			if(guaranteePayed == 1 && payed == 0){
				orderStatusText = context.getResources().getString(R.string.plat_fee_needed);
			}else if(guaranteePayed == 0 && (LesConst.ORDER_ACCEPTED + "").equals(orderStatus)){
				orderStatusText = context.getResources().getString(R.string.guarantee_needed);
			}
			orderStatusView.setText(orderStatusText);

			// Each certificate field holds a JSON array string of objects with a url. An absent or
			// empty field leaves the array empty and its box untouched. The platform-fee and
			// transfer certificates below repeat the same steps.
			JSONArray payedCerts = new JSONArray();
			if(orderInfoObj.has("payed_certification")){
				String payedCertsJson = orderInfoObj.getString("payed_certification");
				if(!Utils.isNullOrEmpty(payedCertsJson)){
					payedCerts = new JSONArray(payedCertsJson);
				}
			}
			if(payedCerts.length() > 0){
				payedCertsBoxView.setVisibility(View.VISIBLE);
				// A failure on one entry stops this loop but keeps the thumbnails already added,
				// and the following certificate sections still run.
				try{
					String certImgUrl = null;
					JSONObject certObj = null;
					for(int i = 0; i < payedCerts.length(); i++){
						certObj = payedCerts.getJSONObject(i);
						certImgUrl = certObj.getString("url");

						// Each thumbnail's tag is its certificate object, so the itemPhoto branch
						// of activityListener can open its url_original full-screen.
						View actionImgView = View.inflate(context, R.layout.row_img_box, null);
						ImageView actionPhotoView = (ImageView)actionImgView.findViewById(R.id.itemPhoto);
						actionPhotoView.setTag(certObj);
						actionPhotoView.setOnClickListener(activityListener);
						// Only a URL ending in exactly "gif" or "GIF" goes to loadImage; other
						// URLs, including mixed-case suffixes, go through Glide.
						if(certImgUrl.endsWith("gif") || certImgUrl.endsWith("GIF")){
							try{
								loadImage(actionPhotoView, certImgUrl);
							}catch(Exception e){

							}
						}else{
							try{
								Glide.with(context)
										.load(certImgUrl)
										.into(actionPhotoView);
							}catch(Exception e){

							}
						}

						payedCertsBoxView.addView(actionImgView);
					}
				}catch(Exception e){

				}
			}

			// Platform-fee certificates are handled exactly like the payment certificates above,
			// in their own box.
			JSONArray platFeeCerts = new JSONArray();
			if(orderInfoObj.has("plat_fee_payed_certification")){
				String platFeeCertsJson = orderInfoObj.getString("plat_fee_payed_certification");
				if(!Utils.isNullOrEmpty(platFeeCertsJson)){
					platFeeCerts = new JSONArray(platFeeCertsJson);
				}
			}
			if(platFeeCerts.length() > 0){
				platFeePayedCertsBoxView.setVisibility(View.VISIBLE);
				try{
					String certImgUrl = null;
					JSONObject certObj = null;
					for(int i = 0; i < platFeeCerts.length(); i++){
						certObj = platFeeCerts.getJSONObject(i);
						certImgUrl = certObj.getString("url");

						View actionImgView = View.inflate(context, R.layout.row_img_box, null);
						ImageView actionPhotoView = (ImageView)actionImgView.findViewById(R.id.itemPhoto);
						actionPhotoView.setTag(certObj);
						actionPhotoView.setOnClickListener(activityListener);
						if(certImgUrl.endsWith("gif") || certImgUrl.endsWith("GIF")){
							try{
								loadImage(actionPhotoView, certImgUrl);
							}catch(Exception e){

							}
						}else{
							try{
								Glide.with(context)
										.load(certImgUrl)
										.into(actionPhotoView);
							}catch(Exception e){

							}
						}

						platFeePayedCertsBoxView.addView(actionImgView);
					}
				}catch(Exception e){

				}
			}

			// Transfer certificates are handled the same way and fill transferedCertsBoxView.
			JSONArray transferedCerts = new JSONArray();
			if(orderInfoObj.has("transfered_certification")){
				String transferedCertsJson = orderInfoObj.getString("transfered_certification");
				if(!Utils.isNullOrEmpty(transferedCertsJson)){
					transferedCerts = new JSONArray(transferedCertsJson);
				}
			}
			if(transferedCerts.length() > 0){
				transferedCertsBoxView.setVisibility(View.VISIBLE);
				try{
					String certImgUrl = null;
					JSONObject certObj = null;
					for(int i = 0; i < transferedCerts.length(); i++){
						certObj = transferedCerts.getJSONObject(i);
						certImgUrl = certObj.getString("url");

						View actionImgView = View.inflate(context, R.layout.row_img_box, null);
						ImageView actionPhotoView = (ImageView)actionImgView.findViewById(R.id.itemPhoto);
						actionPhotoView.setTag(certObj);
						actionPhotoView.setOnClickListener(activityListener);
						if(certImgUrl.endsWith("gif") || certImgUrl.endsWith("GIF")){
							try{
								loadImage(actionPhotoView, certImgUrl);
							}catch(Exception e){

							}
						}else{
							try{
								Glide.with(context)
										.load(certImgUrl)
										.into(actionPhotoView);
							}catch(Exception e){

							}
						}

						transferedCertsBoxView.addView(actionImgView);
					}
				}catch(Exception e){

				}
			}

			// delivery_no must be present, because getString throws when the key is absent. The
			// outer catch then skips everything after this point, including updateOrderInfo, the
			// adder tag and the total. The value is decoded with Utils.decodeUTF8 into a JSON
			// object mapping carrier to number, the same shape the save buttons send through
			// encodeUTF8.
			deliveryInfo = orderInfoObj.getString("delivery_no");
			if(!Utils.isNullOrEmpty(deliveryInfo)){
				try{
					JSONObject deliveryInfoObj = new JSONObject(Utils.decodeUTF8(deliveryInfo));
					Iterator<String> itt = deliveryInfoObj.keys();
					// Only the first key is used. Example: {"X":"123"} shows carrier X and number
					// 123, and 123 becomes the copy button's tag.
					if(itt.hasNext()){
						orderDeliveryCompany = itt.next();
						deliveryCompanyView.setText(orderDeliveryCompany);
						deliveryCompanyView.setVisibility(View.VISIBLE);
						orderDeliveryNo = deliveryInfoObj.getString(orderDeliveryCompany);
						deliveryNoView.setText(orderDeliveryNo);
						deliveryNoView.setVisibility(View.VISIBLE);
						copyBtnView.setTag(orderDeliveryNo);
						copyBtnView.setVisibility(View.VISIBLE);
						copyBtnView.setOnClickListener(activityListener);
					}

				}catch(JSONException e){
					e.printStackTrace();
				}
			}

			// Recomputes the status text from orderInfoObj and sets the orderStatus field that
			// parseOrderItems needs next.
			updateOrderInfo();

			// The adder id is stored as a Long tag; the adderBox branch turns it back into a
			// string user_id for UserHomeActivity.
			long adderUserId = Utils.toLongValue(orderInfoObj.getString("adder_id"));
			adderBoxView.setTag(adderUserId);
			adderBoxView.setOnClickListener(activityListener);

			bizId = Utils.toLongValue(orderInfoObj.getString("biz_id"));
			String groupBuyNo = "";
			if(!Utils.isNullOrEmpty(groupBuyNo)){
				groupBuyNoView.setText(groupBuyNo);
				groupBuyNoView.setVisibility(View.VISIBLE);
			}

			orderTimeView.setText(orderInfoObj.getString("add_time"));
			// Appends a fullwidth yuan sign and the amount to whatever label the view already
			// shows, then colours from that sign to the end. Example: label "Total:" and
			// total_amount "12" give the label followed by the sign and 12, with the span covering
			// the last three characters.
			String totalAmount = "\uFFE5" + orderInfoObj.getString("total_amount");
			String totalAmountTxt = totalAmountView.getText() + totalAmount;
			int offset = totalAmountTxt.indexOf("\uFFE5");
			SpannableStringBuilder style=new SpannableStringBuilder(totalAmountTxt);
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), offset, totalAmountTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			totalAmountView.setText(style);
			payWayView.setText(orderInfoObj.getString("pay_way_text"));
			// The display text and the raw pay_way code are kept apart: the text is shown and the
			// code is stored as the tag.
			payWayView.setTag(orderInfoObj.getString("pay_way"));
			orderNoteView.setText(orderInfoObj.getString("note"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 更新交易的状态机
	 */
	private void updateOrderInfo(){
		// Runs after the first parse and after local status changes from updateOrderStatus and
		// updateOrderSet, so those paths redraw the label from orderInfoObj.
		try{
			int guaranteePayed = 0;
			if(orderInfoObj.has("guaranteePayed")){
				guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
			}

			// status is stored as a string and converted here. If anything in this block throws,
			// the empty catch leaves the label unchanged and, when the throw comes before this
			// step, orderStatus keeps its previous value.
			orderStatus = Utils.toIntValue(orderInfoObj.getString("status"));
			int payed = 0;
			if(orderInfoObj.has("payed")){
				payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
			}

			String orderStatusText = orderInfoObj.getString("status_text");
			// The overrides apply only to open orders. Example: status ORDER_ACCEPTED with
			// guaranteePayed 0 shows guarantee_needed. guaranteePayed 1 with payed 0 shows
			// plat_fee_needed for any open status. A finished order keeps its server status_text.
			if(!(LesConst.ORDER_FINISHED + "").equals(orderStatus + "")
					&& !(LesConst.ORDER_CANCELED + "").equals(orderStatus + "")
					&& !(LesConst.ORDER_REFUND + "").equals(orderStatus + "")){
				if(guaranteePayed == 1 && payed == 0){
					orderStatusText = context.getResources().getString(R.string.plat_fee_needed);
				}else if(guaranteePayed == 0 && LesConst.ORDER_ACCEPTED == orderStatus){
					orderStatusText = context.getResources().getString(R.string.guarantee_needed);
				}
			}
			orderStatusView.setText(orderStatusText);
			// The tag keeps the numeric status as a string next to the displayed text.
			orderStatusView.setTag(orderStatus + "");
		}catch(Exception e){
		}
	}

	/**
	 * 解析交易item列表
	 *
	 * @param data
	 */
	private void parseOrderItems(Bundle data){


		// Each page carries the total item count, so the more button state is refreshed on every
		// response.
		orderItemCount = Utils.toIntValue(data.getString("order_item_count"));
		if(orderItemCount > 0){
			orderItemListBoxView.setVisibility(View.VISIBLE);
		}

		// Example with pageSize 10 and 25 items: start 0 gives 10 < 25 and shows the button, and
		// start 10 gives 20 < 25. At start 20, 30 < 25 is false, so the button is hidden.
		if((start + pageSize) < orderItemCount){
			moreOrderItemsView.setVisibility(View.VISIBLE);
		}else{
			moreOrderItemsView.setVisibility(View.GONE);
		}

		String orderItemsStr = data.getString("order_items");
		if(!Utils.isNullOrEmpty(orderItemsStr)){
			try{
				// A malformed order_items string is logged and adds no rows, while the count and
				// button state above are already applied.
				JSONArray orderItemObjs = new JSONArray(orderItemsStr);
				// activityListener is passed in; its removeItem and listOrderItemItem branches
				// expect a string item id and a product JSONObject as view tags.
				adapter = new JsonOrderItemAdapter(context, activityListener, orderItemObjs, orderStatus, true);
				adapter.addViews();
				int childCount = 0;
				int i = 0;
				List<View> items = adapter.getItems();
				if(items != null && items.size() > 0){
					childCount = items.size();
					for(i = 0; i < childCount; i ++){
						View itemView = items.get(i);
						// Each view is appended, so a later page lands after the rows already in
						// the list.
						orderItemListBoxView.addView(itemView);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解析交易item的物流信息
	 *
	 * @param data
	 */
	private void parseDeliveryInfo(Bundle data){


		String deliInfoStr = data.getString("del_addr");
		if(deliInfoStr == null){
			return;
		}
		try{
			JSONObject deliInfoObj = new JSONObject(deliInfoStr);
			receiverNameView.setText(receiverNameView.getText() + deliInfoObj.getString("consignee"));
			receiverPhoneView.setText(receiverPhoneView.getText() + deliInfoObj.getString("phone"));
			String provName = deliInfoObj.getString("prov_name");
			String cityName = deliInfoObj.getString("city_name");
			String countyName = deliInfoObj.getString("city_name");
			StringBuffer addr = new StringBuffer();
			addr.append(provName);
			if(!cityName.equals(provName)){
				addr.append(cityName);
			}
			addr.append(countyName);
			deliveryAddrView.setText(deliveryAddrView.getText() + addr.toString());
			deliveryAddrDetailView.setText(deliveryAddrDetailView.getText() + deliInfoObj.getString("address"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/*********************************************数据处理 == 结束 ============================= */


	//********************** 子交易删除  开始********************/
	public void removeOrderItem(final String itemId){
		// Each action replaces loadingDialog with a new saving dialog; the matching handler
		// cancels whichever dialog the field holds when its message arrives.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		new Thread(){
			public void run(){
				// Runs off the UI thread; removeOrderItemHandler expects item_id and total_amount
				// in the data bundle.
				String ret = new RemoveMyOrderItemWS().request(context, itemId);
				Message msg = new Message();
				MsgWrapper.wrap(ret, msg);
				removeOrderItemHandler.sendMessage(msg);
			}
		}.start();
	}
	//********************** 子交易删除 结束********************/



	//********************** 交易取消  开始********************/
	public void cancelOrder(){
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		new Thread(){
			public void run(){
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("order_id", orderId);
				// Only order_id is sent; cancelOrderHandler handles the result.
				String ret = new RequestWS().request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/orders/cancel");
				Message msg = new Message();
				MsgWrapper.wrap(ret, msg);
				cancelOrderHandler.sendMessage(msg);
			}
		}.start();
	}
	//********************** 交易取消 结束********************/

	//************************加载更多 开始************************/
	public void moreItems(){
		// Stops requesting once start passes the known count. start is advanced before the request
		// so pullOrderItems sends the next offset, and it stays advanced if the request fails.
		// Example: start 0 with pageSize 10 requests offset 10.
		if(start <= orderItemCount){
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
			loadingDialog.show();
			start += pageSize;
			new Thread(){
				public void run(){
					Message msg = new Message();
					pullOrderItems(msg);
					moreItemsHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	//************************加载更多 结束*****************************/

	//******************* 订单状态更新 开始 *********************************/
	public void manageOrder(final String orderStatus){
		// The parameter shadows the orderStatus field. It holds the tapped manage row's tag and is
		// sent as order_status.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		new Thread(){
			public void run(){
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("order_id", orderId);
				postParams.put("order_status", orderStatus);
				String ret = new RequestWS().request(context, postParams, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
				Message msg = new Message();
				MsgWrapper.wrap(ret, msg);
				manageOrderHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Saves delivery info for this screen's orderId. The two-argument overload below sends a given
	 * order id instead; both report to addOrderDeliveryHandler.
	 */
	public void updateOrderDelivery(final String newDeliveryInfo){
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		new Thread(){
			public void run(){
				String ret = new AddOrderDeliveryInfoWS().request(context, orderId, newDeliveryInfo);
				Message msg = new Message();
				MsgWrapper.wrap(ret, msg);
				addOrderDeliveryHandler.sendMessage(msg);
			}
		}.start();
	}

	private View.OnClickListener deliveryActivityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){

			// The carrier input and its picker icon both open the carrier list from
			// R.array.delivery_companies.
			if(R.id.deliveryCompanyInp == v.getId() || R.id.deliveryCompanyInpPicker == v.getId()){
				String[] deliveries = getResources().getStringArray(R.array.delivery_companies);
				popupDeliveryCompaniesDialog(deliveries);
			}else if(R.id.optItem == v.getId()){ // 选中快递公司
				// A picked row's tag is the carrier name. It is stored in
				// orderDeliveryCompanyPicked and written into the delivery dialog's input, and
				// then the picker closes.
				String pickedDelComp = (String)v.getTag();
				orderDeliveryCompanyPicked = pickedDelComp;
				deliveryCompanyInpView = (EditText)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
				deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);
				deliveryCompaniesBoxDialogView.cancel();
			}

		}
	};
	//******************* 订单状态更新 结束 *********************************/

	private View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){

			// Dispatches on the tapped view's id. The cancel, manage, load-more and remove actions
			// first check the login state and open the login window when it fails.
			if(R.id.backBtnBox == v.getId()){
				back();
			}else if(R.id.itemOpt == v.getId()){
				// Hands the parsed order, tagged ORDER_SOLD in parseOrderInfo, to the options
				// dialog.
				showOptOrderDialogView(orderInfoObj);
			}else if(R.id.cancelOrder == v.getId()){ // 交易取消
				if(AppConst.userState.isLoggedIn()){
					final View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
					// Built once; the title and both button listeners are set again on each tap,
					// replacing the previous ones.
					if(cancelOrderDialogView == null){
						cancelOrderDialogView = new CommonDialog(context, dialogView);
					}
					// 标题内容
					final TextView titleView = (TextView)cancelOrderDialogView.findViewById(R.id.pageTitle);
					titleView.setText("你确认要取消这个交易吗？");
					// 确认按钮
					final TextView confirmDialogView = (TextView)cancelOrderDialogView.findViewById(R.id.delConfirm);
					confirmDialogView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							// The confirm dialog closes before the request, so only the loading
							// dialog stays on screen.
							cancelOrderDialogView.dismiss();
							cancelOrder();
						}
					});
					// 取消按钮
					final TextView cancelDialogView = (TextView)cancelOrderDialogView.findViewById(R.id.delCancel);
					cancelDialogView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							cancelOrderDialogView.dismiss();
						}
					});

					cancelOrderDialogView.show();
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.manageOrder == v.getId()){ // 订单管理
				if(AppConst.userState.isLoggedIn()){
					final LayoutInflater inflater = LayoutInflater.from(context);
					final View dialogView = inflater.inflate(R.layout.popup_manage_order_box, null);
					if(manageOrderDialogView == null){
						manageOrderDialogView = new CommonDialog(context, dialogView);
					}

					// Each status row must be a LinearLayout whose tag is the status code to send
					// and whose second child is its TextView label. The label becomes
					// newStatusText, shown after the server confirms.
					View.OnClickListener statusSetterActivityListener = new View.OnClickListener(){
						@Override
						public void onClick(View v){
							manageOrderDialogView.dismiss();
							String opt = (String)v.getTag();
							LinearLayout row = (LinearLayout)v;
							TextView optView = (TextView)row.getChildAt(1);
							newStatusText = optView.getText().toString();
							manageOrder(opt);
						}
					};

					final LinearLayout opt1View = (LinearLayout)manageOrderDialogView.findViewById(R.id.opt1);
					opt1View.setOnClickListener(statusSetterActivityListener);
					// For ORDER_UNPAY the first two status rows are hidden.
					if(orderStatus == LesConst.ORDER_UNPAY){
						opt1View.setVisibility(View.GONE);
					}

					final LinearLayout opt2View = (LinearLayout)manageOrderDialogView.findViewById(R.id.opt2);
					opt2View.setOnClickListener(statusSetterActivityListener);
					if(orderStatus == LesConst.ORDER_UNPAY){
						opt2View.setVisibility(View.GONE);
					}

					final Button addDeliveryBtn = (Button)manageOrderDialogView.findViewById(R.id.addDeliveryBtn);
					addDeliveryBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							// The manage dialog closes before the delivery editor opens, so only
							// one popup shows at a time.
							manageOrderDialogView.dismiss();

							final View dialogView = inflater.inflate(R.layout.popup_edit_delivery_info_box, null);
							if(manageOrderDeliveryDialogView == null){
								manageOrderDeliveryDialogView = new TransparentDialog(context, dialogView);
							}
							manageOrderDeliveryDialogView.getWindow().setWindowAnimations(R.style.share_animation);

							final EditText deliveryCompanyInpView = (EditText)dialogView.findViewById(R.id.deliveryCompanyInp);
							// Prefills the carrier only when one is already known; the number
							// field is set even when empty.
							if(!Utils.isNullOrEmpty(orderDeliveryCompany))
								deliveryCompanyInpView.setText(orderDeliveryCompany);
							deliveryCompanyInpView.setOnClickListener(deliveryActivityListener);
							ImageView deliveryCompanyInpPickerView = (ImageView)dialogView.findViewById(R.id.deliveryCompanyInpPicker);
							deliveryCompanyInpPickerView.setOnClickListener(deliveryActivityListener);
							final EditText deliveryNoView = (EditText)dialogView.findViewById(R.id.value0);
							deliveryNoView.setText(orderDeliveryNo);
							TextView cancelBtnView = (TextView)dialogView.findViewById(R.id.closePopup);
							cancelBtnView.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v){
									manageOrderDeliveryDialogView.dismiss();
								}
							});
							TextView saveBtnView = (TextView)dialogView.findViewById(R.id.saveBtn);
							saveBtnView.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v){
									// A trimmed waybill number is required. A carrier must be
									// known either from the order or from the picker, and the
									// picked carrier wins when both exist.
									String newOrderDeliveryNo = deliveryNoView.getText().toString().trim();
									if(Utils.isNullOrEmpty(newOrderDeliveryNo)){
										Toast.makeText(OrderInboundActivity.this, "请填写运单号", Toast.LENGTH_SHORT).show();
										return;
									}
									if(Utils.isNullOrEmpty(orderDeliveryCompany)
											&& Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
										Toast.makeText(OrderInboundActivity.this, "请选择快递公司", Toast.LENGTH_SHORT).show();
										deliveryCompanyInpView.requestFocus();
										return;
									}
									// The fields change before the request.
									// addOrderDeliveryHandler shows them on success; on failure
									// they keep the new values and prefill the editor next time.
									orderDeliveryNo = newOrderDeliveryNo;
									if(!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
										orderDeliveryCompany = orderDeliveryCompanyPicked;
									}

									try{
										// Example: picked carrier A and number 123 give
										// {"A":"123"}, which is encoded with Utils.encodeUTF8 and
										// sent; parseOrderInfo decodes the same shape.
										JSONObject deliveryInfoObj = new JSONObject();
										deliveryInfoObj.put(orderDeliveryCompany, orderDeliveryNo);
										updateOrderDelivery(Utils.encodeUTF8(deliveryInfoObj.toString()));
									}catch(JSONException e){
										e.printStackTrace();
									}
								}
							});
							manageOrderDeliveryDialogView.show();
						}
					});

					// Reset to visible before the status check because the dialog object is reused
					// across taps.
					addDeliveryBtn.setVisibility(View.VISIBLE);
					if(orderStatus == LesConst.ORDER_UNPAY){
						addDeliveryBtn.setVisibility(View.GONE);
					}

					final LinearLayout opt3View = (LinearLayout)manageOrderDialogView.findViewById(R.id.opt3);
					// The third status row is hidden every time this dialog opens from this
					// screen.
					opt3View.setVisibility(View.GONE);
					opt3View.setOnClickListener(statusSetterActivityListener);

					final LinearLayout opt4View = (LinearLayout)manageOrderDialogView.findViewById(R.id.opt4);
					opt4View.setOnClickListener(statusSetterActivityListener);

					final LinearLayout closeOrderManBtn = (LinearLayout)manageOrderDialogView.findViewById(R.id.closePopupInnerWrapper);
					closeOrderManBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							manageOrderDialogView.dismiss();
						}
					});
					manageOrderDialogView.show();
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.moreOrderItems == v.getId()){ // 载入更多
				//分页，加载后续数据
				if(AppConst.userState.isLoggedIn()){
					moreItems();
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.removeItem == v.getId()){ // 子交易删除
				if(AppConst.userState.isLoggedIn()){
					// The row's tag is the item id; it is captured now because the confirm
					// listener runs later.
					final String itemId = v.getTag().toString();
					final View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
					if(removeItemDialogView == null){
						removeItemDialogView = new CommonDialog(context, dialogView);
					}

					// 标题内容
					final TextView titleView = (TextView)removeItemDialogView.findViewById(R.id.pageTitle);
					titleView.setText("你确认要删除这个子交易吗？");

					// 确认按钮
					final TextView confirmDialogView = (TextView)removeItemDialogView.findViewById(R.id.delConfirm);
					confirmDialogView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							removeItemDialogView.dismiss();
							removeOrderItem(itemId);
						}
					});
					// 取消按钮
					final TextView cancelDialogView = (TextView)removeItemDialogView.findViewById(R.id.delCancel);
					cancelDialogView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							removeItemDialogView.dismiss();
						}
					});

					removeItemDialogView.show();
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.listOrderItemItem == v.getId()){ // 查看交易商品
				// The tag holds the product JSON set on the row, which goToProduct receives.
				JSONObject productObj = (JSONObject)v.getTag();
				goToProduct(productObj);
			}else if(R.id.copyBtn == v.getId()){
				// parseOrderInfo set the tag to the delivery number; copyText reports whether the
				// copy succeeded.
				String deliveryId = (String)v.getTag();
				boolean isdone = copyText(deliveryId);
				if(isdone){
					popupTextCopyDoneDialog();
				}else{
					Toast.makeText(OrderInboundActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
				}
			}else if(R.id.itemPhoto == v.getId()){
				try{
					JSONObject photoInfo = (JSONObject)v.getTag();
					// url_original is the full-size image. An absent key or a non-JSON tag is
					// logged and ignored.
					String imgUrl = photoInfo.getString("url_original");
					popupScreenPhotoWindow(imgUrl);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(R.id.refreshBtn == v.getId()){
				// Refresh opens a new instance of this activity for the same order; this instance
				// is not finished here.
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orderId);
				Intent intent = new Intent(OrderInboundActivity.this, OrderInboundActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else if(R.id.adderBox == v.getId()){
				// Converts the Long tag set in parseOrderInfo into the string user_id extra.
				String userId = "" + v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(OrderInboundActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}
	};

	//*************************POPUP窗口：开始******************-----------/
	private void popupDeliveryCompaniesDialog(String[] deliveries){
		// Builds one row per carrier name. The rows box is cleared first because the dialog object
		// is reused. A null or empty array shows the dialog with whatever rows it already had.
		LayoutInflater inflater = LayoutInflater.from(context);
		// 引入窗口配置文件
		View dialogView = inflater.inflate(R.layout.rows_popup_box, null);
		// 创建弹出对话框
		if(deliveryCompaniesBoxDialogView == null){
			deliveryCompaniesBoxDialogView = new TransparentDialog(context, dialogView);
		}
		deliveryCompaniesBoxDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		TextView titleView = (TextView)deliveryCompaniesBoxDialogView.findViewById(R.id.popupTitle);
		titleView.setText("选择快递公司");

		// 关闭按钮
		LinearLayout cancelBtnView = (LinearLayout)deliveryCompaniesBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
		cancelBtnView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				deliveryCompaniesBoxDialogView.cancel();
			}
		});

		/****************************选项－开始*********************************************/
		if(deliveries != null && deliveries.length > 0){
			LinearLayout itemBox = (LinearLayout)deliveryCompaniesBoxDialogView.findViewById(R.id.rowsBox);
			itemBox.removeAllViews();
			for(int i = 0; i < deliveries.length; i++){
				String option = deliveries[i];
				LinearLayout optItemBox = (LinearLayout)inflater.inflate(R.layout.opts_item, null);
				optItemBox.setOnClickListener(deliveryActivityListener);
				// The carrier name is stored as the tag, which the optItem branch of
				// deliveryActivityListener reads.
				optItemBox.setTag(option);
				TextView optLblView = (TextView)optItemBox.findViewById(R.id.optTxt);
				optLblView.setText(option);
				itemBox.addView(optItemBox, i);
			}
		}
		/****************************选项－结束*********************************************/

		deliveryCompaniesBoxDialogView.show();
	}

	/**
	 * 弹出窗口，提示确认
	 */
	private void popupCancelComfirmDialog(){
		// Reuses the delete-confirm layout with its buttons relabelled: delCancel becomes an
		// acknowledgement, and delConfirm opens the payment policy page in WebPageActivity.
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if(cancelComfirmDialogView == null){
			cancelComfirmDialogView = new CommonDialog(context, dialogView);
		}

		// 标题内容
		final TextView titleView = (TextView)cancelComfirmDialogView.findViewById(R.id.pageTitle);
		titleView.setText(getResources().getString(R.string.cancel_order_notice));

		// 确认按钮
		final TextView confirmDialogView = (TextView)cancelComfirmDialogView.findViewById(R.id.delCancel);
		confirmDialogView.setText(getResources().getString(R.string.iknow));
		confirmDialogView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				cancelComfirmDialogView.cancel();
			}
		});

		// 支付政策按钮
		final TextView cancelDialogView = (TextView)cancelComfirmDialogView.findViewById(R.id.delConfirm);
		cancelDialogView.setText(getResources().getString(R.string.payment_policy));
		cancelDialogView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				cancelComfirmDialogView.cancel();
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.payment_policy));
				Intent intent = new Intent(OrderInboundActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		cancelComfirmDialogView.show();
	}

	/**
	 * 弹出窗口，提示确认
	 */
	private void popupTextCopyDoneDialog(){
		// One-button notice shown after copyText succeeds.
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		if(copyDoneDialogView == null){
			copyDoneDialogView = new CommonDialog(context, dialogView);
		}
		// 标题内容
		final TextView titleView = (TextView)copyDoneDialogView.findViewById(R.id.tipText);
		titleView.setText(getResources().getString(R.string.text_copy_done));
		// 确认按钮
		final TextView confirmDialogView = (TextView)copyDoneDialogView.findViewById(R.id.confirmDialogBtn);
		confirmDialogView.setText(getResources().getString(R.string.iknow));
		confirmDialogView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				copyDoneDialogView.cancel();
			}
		});
		copyDoneDialogView.show();
	}


	/**
	 * Takes an order id from the caller. It repeats the addDeliveryBtn editor flow but saves
	 * through the two-argument updateOrderDelivery, still using this screen's carrier and number
	 * fields.
	 */
	@Override
	public void popupUpdateOrderDeliveryDialogView(final String orderId){
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.popup_edit_delivery_info_box, null);
		if(manageOrderDeliveryDialogView == null){
			manageOrderDeliveryDialogView = new TransparentDialog(context, dialogView);
		}
		manageOrderDeliveryDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		final EditText deliveryCompanyInpView = (EditText)dialogView.findViewById(R.id.deliveryCompanyInp);
		if(!Utils.isNullOrEmpty(orderDeliveryCompany))
			deliveryCompanyInpView.setText(orderDeliveryCompany);
		deliveryCompanyInpView.setOnClickListener(deliveryActivityListener);
		ImageView deliveryCompanyInpPickerView = (ImageView)dialogView.findViewById(R.id.deliveryCompanyInpPicker);
		deliveryCompanyInpPickerView.setOnClickListener(deliveryActivityListener);
		final EditText deliveryNoView = (EditText)dialogView.findViewById(R.id.value0);
		deliveryNoView.setText(orderDeliveryNo);
		TextView cancelBtnView = (TextView)dialogView.findViewById(R.id.closePopup);
		cancelBtnView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				manageOrderDeliveryDialogView.dismiss();
			}
		});
		TextView saveBtnView = (TextView)dialogView.findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				String newOrderDeliveryNo = deliveryNoView.getText().toString().trim();
				if(Utils.isNullOrEmpty(newOrderDeliveryNo)){
					Toast.makeText(OrderInboundActivity.this, "请填写运单号", Toast.LENGTH_SHORT).show();
					return;
				}
				if(Utils.isNullOrEmpty(orderDeliveryCompany)
						&& Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
					Toast.makeText(OrderInboundActivity.this, "请选择快递公司", Toast.LENGTH_SHORT).show();
					deliveryCompanyInpView.requestFocus();
					return;
				}
				orderDeliveryNo = newOrderDeliveryNo;
				if(!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
					orderDeliveryCompany = orderDeliveryCompanyPicked;
				}

				try{
					JSONObject deliveryInfoObj = new JSONObject();
					deliveryInfoObj.put(orderDeliveryCompany, orderDeliveryNo);
					updateOrderDelivery(orderId, Utils.encodeUTF8(deliveryInfoObj.toString()));
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
		manageOrderDeliveryDialogView.show();
	}

	/**
	 * Unlike the one-argument version, it sends the given orderId rather than the field. The
	 * result still goes to addOrderDeliveryHandler, which shows the carrier and number on this
	 * screen.
	 */
	public void updateOrderDelivery(final String orderId, final String newDeliveryInfo){
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		new Thread(){
			public void run(){
				String ret = new AddOrderDeliveryInfoWS().request(context, orderId, newDeliveryInfo);
				Message msg = new Message();
				MsgWrapper.wrap(ret, msg);
				addOrderDeliveryHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Applies a status change only when the given id equals the loaded order's id. A null orderId
	 * or an order without an id throws and is logged by the catch. The label is then recomputed by
	 * updateOrderInfo.
	 */
	@Override
	public void updateOrderStatus(String orderId, String newStatus, String newStatusTxt){
		try{
			if(orderInfoObj != null && orderId.equals(orderInfoObj.getString("id"))){
				orderInfoObj.put("status", newStatus);
				orderInfoObj.put("status_text", newStatusTxt);
				updateOrderInfo();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Pending order updates are applied on each resume. On the resume right after onCreate the
	 * load has usually not finished, so orderInfoObj is null and nothing changes.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		updateOrderSet();
	}

	/**
	 * orderIdUpd and orderUpd are fields not declared in this class. The first is compared with
	 * the loaded order's id, and the second selects which local status change to apply.
	 */
	public void updateOrderSet(){
		try{
			String updateOrderId = orderIdUpd;
			String orderItem = orderUpd;
			if(orderInfoObj == null || Utils.isNullOrEmpty(updateOrderId) || Utils.isNullOrEmpty(orderItem)){
				return;
			}

			if(updateOrderId.equals(orderInfoObj.getString("id"))){

				// Maps the changed item to a new local status: the transfer certificate gives
				// delivering, the guarantee gives unpaid, and the payment certificate gives
				// preparing with order_action_0 text. The platform fee gives payed 1 plus unpaid.
				// Any other value leaves the status untouched but still redraws.
				if("transfered_certification".equalsIgnoreCase(orderItem)){
					orderInfoObj.put("status", LesConst.ORDER_DELIVERING + "");
					orderInfoObj.put("status_text", getResources().getString(R.string.delivering));
				}else if("guarantee".equalsIgnoreCase(orderItem)){
					orderInfoObj.put("status", LesConst.ORDER_UNPAY + "");
					orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
				}else if("payed_certification".equalsIgnoreCase(orderItem)){
					orderInfoObj.put("status", LesConst.ORDER_PREPARING + "");
					orderInfoObj.put("status_text", getResources().getString(R.string.order_action_0));
				}else if("plat_fee".equalsIgnoreCase(orderItem)){
					orderInfoObj.put("payed", 1);
					orderInfoObj.put("status", LesConst.ORDER_UNPAY + "");
					orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
				}
				updateOrderInfo();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*********************************************POPUP窗口：结束*****/
}
