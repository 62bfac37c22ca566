/*
 * Loads one item from the "/app/buy" service, shows it, lets the user pick an apply type, write a
 * note and set a quantity, then submits the order to "/app/checkout". Each network call runs on a
 * background Thread that fills a Message through MsgWrapper.wrap and posts it to a handler built
 * in onCreate: respHandler for the item, calculateCartRespHandler for the cart total and
 * postHandler for the submission. The handlers write shared fields such as proObj, inventory,
 * totalAmount and the order counters, which the click listener later reads to decide whether
 * submission may go ahead.
 */
package com.xyz.resourcehunter.apply;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyActivity extends ActivityBase {
	private static final int SDK_CHECK_FLAG = 2;
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Holds this activity so anonymous listeners, handlers and background threads can pass it
	 * wherever a Context is needed.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private ImageView itemPhotoView;
	private ImageView itemTypeLinkingIconView;
	private ImageView itemTypeRecommendIconView;
	private ImageView videoItemView;
	private EditText applyNoteView;
	private EditText quantityView;
	/**
	 * Created in onCreate before any thread is started; they receive results on the main thread
	 * and are the only places that touch views after a request.
	 */
	private Handler respHandler;
	private Handler calculateCartRespHandler;
	private Handler postHandler;
	private String itemType = "";
	private String productType = "";
	private String auctionStepPrice = "";
	/**
	 * Sent unchanged with both the cart calculation and the checkout; nothing in this class
	 * changes it.
	 */
	private String pricePlus = "0";
	private String priceLst = "";
	private String totalAmount = "";
	/**
	 * Item JSON from the "/app/buy" response; stays null until respHandler succeeds, so a submit
	 * before then makes the max_count lookup throw inside its own try and leaves maxCount null,
	 * meaning no limit is applied.
	 */
	JSONObject proObj = null;
	private TextView itemNameView;
	private TextView itemPriceView;
	private TextView itemBonusView;
	private TextView submitOrderBtnView;
	private TextView recommendHeaderView;
	private TextView minusBtnView;
	private TextView plusBtnView;
	private LinearLayout itemTypeLinkingView;
	private LinearLayout itemTypeRecommendView;
	private LinearLayout itemTypeBoxView;
	private FrameLayout videoItemBoxView;
	private LinearLayout itemPriceBoxView;
	private LinearLayout itemBonusBoxView;
	/**
	 * Zero until the item loads; it caps the plus button and the focus-loss clamp.
	 */
	private int inventory = 0;
	private int quantity = 0;
	private String proId;
	private String applyType;
	private String payType = "";
	private String orderId = "";
	public String initialPayId = "";
	public String paymentId = "";
	private String subject = "申请";
	private LinearLayout calBoxView;
	private Bundle postData = null;
	public Dialog loadingDialog;
	public Dialog progressDialog;
	/**
	 * Filled from "my_orders_count" and "today_orders_count" in the load response and used only by
	 * the task limits on submit.
	 */
	int myOrdersCount = 0;
	int todayOrdersCount = 0;
	
	/**
	 * One listener serves the back button, both apply-type rows, submit, minus and plus, branching
	 * on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.itemTypeLinking == v.getId() || R.id.itemTypeRecommend == v.getId()) {
				// The row's tag becomes the apply type; the loop expects every child of
				// itemTypeBox to be a LinearLayout whose first child is the icon ImageView, and
				// marks only the row whose tag matches.
				applyType = (String)v.getTag();
				int itemTypeBoxChildCount = itemTypeBoxView.getChildCount();
				for(int i = 0; i < itemTypeBoxChildCount; i++) {
					LinearLayout lLView = (LinearLayout)itemTypeBoxView.getChildAt(i);
					ImageView iconView = (ImageView)lLView.getChildAt(0);
					if(applyType.equals(lLView.getTag())) {
						iconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					} else {
						iconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
				resetPage();
			} else if(R.id.submitOrderBtn == v.getId()) {
				try {
					// Task products carry an order limit in max_count: "1" blocks once
					// myOrdersCount reaches 1, and "1-1" blocks once todayOrdersCount is above 0;
					// any other value sets no limit.
					if(AppConst.TASK.equalsIgnoreCase(productType)) {
						String maxCount = null;
						try {
							maxCount = proObj.getString("max_count");
						} catch(Exception e) {
							e.printStackTrace();
						}
						// Example: max_count "1" and myOrdersCount 1 give 1 <= 1, so the tip is
						// shown and nothing is posted.
						if("1".equalsIgnoreCase(maxCount) && Utils.toIntValue(maxCount) <= myOrdersCount) { // you can only do once
							Toast.makeText(ApplyActivity.this, getResources().getString(R.string.max_count_exceed_tip), Toast.LENGTH_SHORT).show();
							return;
						} else if("1-1".equalsIgnoreCase(maxCount) && todayOrdersCount > 0) {// you can only do once a day
							Toast.makeText(ApplyActivity.this, getResources().getString(R.string.max_count_daily_exceed_tip), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// The quantity is read again from the field because the user may have typed
					// into it without losing focus; the note is checked before the quantity.
					quantity = Utils.toIntValue(quantityView.getText().toString().trim());
					if(Utils.isNullOrEmpty(applyNoteView.getText().toString().trim())) {
						String tip = getString(R.string.recommend_desc_empty_hint);
						Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
						applyNoteView.requestFocus();
						return;
					}
					if(quantity > 0) {
						postData();
					} else {
						Toast.makeText(context, getResources().getString(R.string.inventory_empty), Toast.LENGTH_SHORT).show();
						quantityView.requestFocus();
					}
				} catch(Exception e) {
				}
			} else if(R.id.minusBtn == v.getId()) {
				// Reads the quantity field inside the button's own parent box, shadowing the field
				// of the same name; the value never drops below 1, and the total is recalculated
				// even when it did not change.
				LinearLayout calBox = (LinearLayout)v.getParent();
				EditText quantityView = (EditText)calBox.findViewById(R.id.quantity);
				int quantity = Utils.toIntValue(quantityView.getText());
				if(quantity > 1) {
					quantity--;
					quantityView.setText("" + quantity);
				}
				ApplyActivity.this.quantity = quantity;
				new CalculateCartThread().start();
			} else if(R.id.plusBtn == v.getId()) {
				LinearLayout calBox = (LinearLayout)v.getParent();
				EditText quantityView = (EditText)calBox.findViewById(R.id.quantity);
				int quantity = Utils.toIntValue(quantityView.getText());
				// Capped at inventory: with inventory 3 and the field at 3, a tap shows the stock
				// tip and writes 3 back unchanged.
				if(quantity < inventory) {
					quantity++;
				} else {
					Toast.makeText(ApplyActivity.this, "库存不足", Toast.LENGTH_SHORT).show();
				}
				quantityView.setText("" + quantity);
				ApplyActivity.this.quantity = quantity;
				// The recalculation sends the new quantity; its reply only updates totalAmount.
				new CalculateCartThread().start();
			}
		}
	};
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);
        newOrderSaved = 0;
        Intent activity = getIntent();
        if(activity != null) {
        	// Defaults when extras are missing: apply type "", product id null, quantity 1, price
        	// "".
        	applyType = Utils.toStringValue(activity.getStringExtra("apply_type"), "");
        	proId = Utils.toStringValue(activity.getStringExtra("pro_id"),null);
        	quantity = Utils.toIntValue(activity.getStringExtra("quantity"), 1);
        	priceLst = Utils.toStringValue(activity.getStringExtra("price"), "");
        }
        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        recommendHeaderView = (TextView)findViewById(R.id.recommendHeader);
        itemPhotoView = (ImageView)findViewById(R.id.itemPhoto);
        videoItemBoxView = (FrameLayout)findViewById(R.id.videoItemBox);
        videoItemView = (ImageView)findViewById(R.id.videoItem);
        itemNameView = (TextView)findViewById(R.id.itemName);
        itemPriceView = (TextView)findViewById(R.id.itemPrice);
        itemBonusView = (TextView)findViewById(R.id.itemBonus);
        applyNoteView = (EditText)findViewById(R.id.applyNote);
        itemTypeBoxView = (LinearLayout)findViewById(R.id.itemTypeBox);
        itemTypeLinkingView = (LinearLayout)findViewById(R.id.itemTypeLinking);
        itemTypeLinkingView.setOnClickListener(activityListener);
        itemTypeLinkingIconView = (ImageView)findViewById(R.id.itemTypeLinkingIcon);
        itemTypeRecommendView = (LinearLayout)findViewById(R.id.itemTypeRecommend);
        itemTypeRecommendView.setOnClickListener(activityListener);
        itemTypeRecommendIconView = (ImageView)findViewById(R.id.itemTypeRecommendIcon);
        calBoxView = (LinearLayout)findViewById(R.id.calBox);
        minusBtnView = (TextView)findViewById(R.id.minusBtn);
        minusBtnView.setOnClickListener(activityListener);
        quantityView = (EditText)findViewById(R.id.quantity);
        // On losing focus the typed quantity is clamped down to inventory, for example 10 typed
        // with inventory 4 becomes 4 in both the field and the quantity field, and the cart total
        // is then recalculated.
        quantityView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean isFocused) {
        		if(!isFocused) {
        			EditText quantityView = (EditText)v;
	        		quantity = Utils.toIntValue(quantityView.getText().toString().trim());
	        		if(inventory < quantity) {
	        			quantityView.setText("" + inventory);
	        			quantity = inventory;
	        		}
	        		new CalculateCartThread().start();
        		}
        	}
        });
        plusBtnView = (TextView)findViewById(R.id.plusBtn);
        plusBtnView.setOnClickListener(activityListener);
        itemPriceBoxView = (LinearLayout)findViewById(R.id.itemPriceBox);
        itemBonusBoxView = (LinearLayout)findViewById(R.id.itemBonusBox);
        submitOrderBtnView = (TextView)findViewById(R.id.submitOrderBtn);
        submitOrderBtnView.setOnClickListener(activityListener);
        // First call marks the row matching the apply type from the intent and sets the header
        // text before any data arrives.
        resetPage();
        respHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
        			// Closes the loading dialog on every reply, success or failure.
        			loadingDialog.cancel();
        			int what = msg.what;
        			Bundle extras = msg.getData();
	        		if(LesConst.YES == what) {
	        			initialPayId = extras.getString("pay_id");
	        			totalAmount = extras.getString("t_a");
	        			myOrdersCount = Utils.toIntValue(extras.getString("my_orders_count"));
	        			todayOrdersCount = Utils.toIntValue(extras.getString("today_orders_count"));
	        			// A transaction quality of 0 hides submit and disables the note, so this
	        			// user can view the item but not apply.
	        			if(AppConst.userState.getMyTransactionQuality() == 0) {
	        				submitOrderBtnView.setVisibility(View.GONE);
	        				applyNoteView.setEnabled(false);
	        			} else {
	        				submitOrderBtnView.setVisibility(View.VISIBLE);
	        				applyNoteView.setEnabled(true);
	        			}
	        			// getString and getJSONArray throw on missing keys, which jumps to the
	        			// outer catch and shows the exception message as a toast, leaving later
	        			// fields unset.
	        			proObj = new JSONObject(extras.getString("item"));
	        			inventory = Utils.toIntValue(proObj.get("inventory"));
	        			itemType = proObj.getString("item_type");
	        			productType = proObj.getString("product_type");
	        			payType = proObj.getString("pay_type");
	        			String videoUrl = "";
	        			if(proObj.has("video_url")) {
	        				videoUrl = proObj.getString("video_url");
	        			}
	        			// With no video URL the first photo is shown, or the default picture when
	        			// the photos array is empty; otherwise the photo is hidden and Glide loads
	        			// the video URL into the video view.
	        			if(Utils.isNullOrEmpty(videoUrl)) {
		            		JSONArray photosArr = proObj.getJSONArray("photos");
		            		JSONObject photoObj;
		            		if(photosArr.length() > 0) {
			            		photoObj = photosArr.getJSONObject(0);
			            		String photoUrl = photoObj.getString("url");
			            		loadImage(itemPhotoView, photoUrl);
		            		} else {
		            			itemPhotoView.setImageResource(R.drawable.def_pic);
		            		}
	        			} else { // play video instead
	        				itemPhotoView.setVisibility(View.GONE);
	        				Glide.with((Context)context).load(videoUrl).into(videoItemView);
	        				videoItemBoxView.setVisibility(View.VISIBLE);
	        			}
	            		itemNameView.setText(proObj.getString("title"));
	            		// The recommend type shows the bonus instead of the price.
	            		if(AppConst.RECOMMMEND.equalsIgnoreCase(applyType)) {
	            			itemPriceBoxView.setVisibility(View.GONE);
		        			itemBonusBoxView.setVisibility(View.VISIBLE);
		        			String priceStr = proObj.getString("bonus");
		        			String priceUnit = getResources().getString(R.string.money_rmb);
		        			// A non-empty bonus is parsed as JSON: "p" gives the amount and "pu"
		        			// the unit after Utils.recoverFromEncode, and without "p" both become
		        			// empty.
		        			if(!Utils.isNullOrEmpty(priceStr)) {
		        				JSONObject bonusObj = new JSONObject(priceStr);
		        				if(bonusObj.has("p")) {
		        					priceStr = bonusObj.getString("p");
		        					priceUnit = Utils.recoverFromEncode(bonusObj.getString("pu"));
		        				} else {
		        					priceStr = "";
		        					priceUnit = "";
		        				}
		        			}
		            		// A zero amount shows the bargain-price text instead of unit and
		            		// amount.
		            		if(Utils.toFloatValue(priceStr) == 0) {
		            			itemBonusView.setText(context.getResources().getString(R.string.bargin_price)); //议价
		            		} else {
		            			itemBonusView.setText(priceUnit + priceStr);
		            		}
		            		if(proObj.has("recommenders")) {
			            		try {
			            			String recStr = proObj.getString("recommenders");
			            			JSONArray recArr = new JSONArray(recStr);
			            		} catch(Exception e) {
			            			
			            		}
		            		}
	            		} else if(AppConst.LINKING.equalsIgnoreCase(applyType) ) {
	            			itemPriceBoxView.setVisibility(View.VISIBLE);
		        			itemBonusBoxView.setVisibility(View.GONE);
		        			String priceStr = proObj.getString("price");
		        			String price = Utils.getPrice(priceStr);
		        			String priceUnit = Utils.getPriceUnit(priceStr);
		            		if(Utils.toFloatValue(price) == 0) {
		            			itemPriceView.setText(context.getResources().getString(R.string.bargin_price)); //议价
		            		} else {
		            			itemPriceView.setText(priceUnit + price);
		            		}
		            		if(proObj.has("part_count")) {
		            			proObj.get("part_count");
		            		}
	            		} 
	        			// Shows the quantity that came with the intent, which has not been checked
	        			// against inventory here.
	        			quantityView.setText("" + quantity);
	            		// No stock opens the shortage dialog; exactly one unit hides both stepping
	            		// buttons.
	            		if(inventory <= 0) {
	            			popupInventoryShortDialog();   
	            		} else if(inventory == 1) {
	            			minusBtnView.setVisibility(View.GONE);
	            			plusBtnView.setVisibility(View.GONE);
	            		}
	        		} else {
	        			// A non-empty LOGGED_IN entry means a login is needed; otherwise the
	        			// server's message is shown, or a generic not-loaded text if there is
	        			// none.
	        			if(!Utils.isNullOrEmpty(msg.getData().getString(LesConst.LOGGED_IN))) {
	        				popupLoginWindow(null);
	        			} else {
	            			String errMsg = msg.getData().getString(LesConst.ERROR_MSG);
		        			if(!Utils.isNullOrEmpty(errMsg)) {
		        				Toast.makeText(ApplyActivity.this, errMsg, Toast.LENGTH_SHORT).show();
		        			} else {
		        				Toast.makeText(ApplyActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
		        			}
	        			}
	        		}
        		} catch(Exception e) {
        			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        		}
        	}
        };
        // Started only after respHandler is assigned, so the thread always has a handler to post
        // to.
        new PullThread().start();
        // Failures are ignored here, so the last good total stays in totalAmount.
        calculateCartRespHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
        			int what = msg.what;
	        		Bundle extras = msg.getData();
	        		if(LesConst.YES == what) {
	        			totalAmount = extras.getString("t_a");
	        		}
        		} catch(Exception e) {
        			
        		}
        	}
        };
        postHandler = new MessageHandler() {
        	public void handleMessage(Message msg) {
        		try {
        			// save starts the posting thread before it creates progressDialog, so this
        			// check covers a reply that arrives early.
        			if(progressDialog != null && progressDialog.isShowing()) {
        				progressDialog.cancel();
        			}
        			Bundle extras = msg.getData();
	        		if(LesConst.YES == msg.what) {
	        			// On success the order id is kept, the orders list is flagged for reload
	        			// and the confirmation dialog is shown, whose button finishes this
	        			// activity.
	        			orderId = extras.getString("order_id");
	        			AppConst.userState.setShouldReloadOrders(1);
	        			popupSubmittedConfirmDialog();
	        		} else {
	        			// Failure order: a login prompt first, then the ERROR_500 message, then a
	        			// generic connection text.
	        			String err1 = extras.getString(LesConst.LOGGED_IN);
	        			if(!Utils.isNullOrEmpty(err1)) {
	        				popupLoginWindow(null);
	        			} else {
		        			String err = extras.getString(LesConst.ERROR_500);
		        			if(!Utils.isNullOrEmpty(err)) {
		        				Toast.makeText(ApplyActivity.this, err, Toast.LENGTH_SHORT).show();
		        			} else {
		        				Toast.makeText(ApplyActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		        			}
	        			}
	        		}
        		} catch(Exception e) {
        			Toast.makeText(ApplyActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
        		}
        	}
        };
        // Shown here and closed by respHandler when the load reply comes back.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    } 
    
    /**
     * Runs pullData off the main thread and always posts the message, even when the request threw
     * and the message was never filled.
     */
    class PullThread extends Thread {
    	public void run() {
	    	Message msg = new Message();
	    	pullData(msg);
	    	respHandler.sendMessage(msg);
    	}
    }
    
    /**
     * Started on every quantity change; several can run at once, and each reply overwrites
     * totalAmount in the order the replies arrive.
     */
    class CalculateCartThread extends Thread {
    	public void run() {
	    	Message msg = new Message();
	    	pullCalculateCartData(msg);
	    	calculateCartRespHandler.sendMessage(msg);
    	}
    }
    
    /**
     * Sends the product id, current quantity and price plus; with a null product id the string
     * concatenation sends the text "null".
     */
    private void pullCalculateCartData(Message msg) {
    	try {
        	Map<String, String> urlParams = new HashMap<String, String>();
        	urlParams.put("pro_id", "" + proId);
			urlParams.put("quantity", "" + quantity); //adjusted quantity 
			urlParams.put("price_plus", pricePlus);
			
			RequestWS requestWs = new RequestWS();
	        String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/app/calculatecart";
	        String response = requestWs.request(this.context, urlParams, serviceUrl);
			MsgWrapper.wrap(response, msg);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Asks for the item and the user's order counts; a failed request is printed and leaves the
     * message as it was created.
     */
    private void pullData(Message msg) {
        try {
        	Map<String, String> urlParams = new LinkedHashMap<String, String>();
    		urlParams.put("pro_id", proId);
    		RequestWS requestWs = new RequestWS();
	        String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/app/buy";
	        String response = requestWs.request(this.context, urlParams, serviceUrl);
			MsgWrapper.wrap(response, msg);
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * collect the note, quantity and price plus, then submit the order
     */
    private void postData() {
    	// Copies the inputs into a Bundle so the background post reads fixed values rather than
    	// the live views.
    	String note = applyNoteView.getText().toString().trim();
    	postData = new Bundle();
		postData.putString("note", note);
		postData.putString("quantity", "" + quantity);
		postData.putString("price_plus", pricePlus);
		save();
    }
    
    /**
     * send the order on a background thread and show the posting dialog
     */
    private void save() {
		// The request runs on its own thread, and the reply is handed to postHandler on the main
		// thread.
		new Thread() { 
			public void run() {
				Message msg = new Message();
    	    	pushData(msg);
    	    	postHandler.sendMessage(msg);
			}
		}.start();

		progressDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_POSTING1));
		progressDialog.show();
    }
    
    /**
     * Requires postData to have run first, since it reads the note, quantity and price plus from
     * that Bundle.
     */
    private void pushData(Message msg) {
		/* set up post parameters */
		Map<String, String> urlParams = new HashMap<String, String>();
		// The item type is always sent as AppConst.DIGITAL, not the item_type loaded with the
		// item; the apply type is the row selected at submit time.
		urlParams.put("item_type", AppConst.DIGITAL); 
		urlParams.put("apply_type", applyType);
		urlParams.put("pro_id", proId);
		urlParams.put("quantity", postData.getString("quantity"));
		urlParams.put("price_plus", postData.getString("price_plus"));
		urlParams.put("note", postData.getString("note"));
		try {
			RequestWS requestWs = new RequestWS();
	        String serviceUrl = LesConst.WEB_SERVICE_ROOT + "/app/checkout";
	        String response = requestWs.request(this.context, urlParams, serviceUrl);
			MsgWrapper.wrap(response, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Marks each row picked when its tag equals applyType, and sets the header only for the
     * recommend and linking types, leaving it unchanged otherwise.
     */
    private void resetPage() {
    	if(Utils.toStringValue(itemTypeLinkingView.getTag()).equals(applyType)) {
    		itemTypeLinkingIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
    	} else {
			itemTypeLinkingIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
    	}
    	if(Utils.toStringValue(itemTypeRecommendView.getTag()).equals(applyType)) {
    		itemTypeRecommendIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
    	} else {
    		itemTypeRecommendIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
    	}
    	if(AppConst.RECOMMMEND.equalsIgnoreCase(applyType)) {
    		recommendHeaderView.setText(getResources().getString(R.string.recommendNowTip));
    	} else if(AppConst.LINKING.equalsIgnoreCase(applyType)) {
    		recommendHeaderView.setText(getResources().getString(R.string.applyNowTip));
    	}
    }
    
    
    private CommonDialog cancelComfirmDialogView;
    private void popuCancelComfirmDialog() {
    	View dialogView =  LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
    	if(cancelComfirmDialogView == null) {
    		cancelComfirmDialogView = new CommonDialog(context, dialogView);
    	}
    	TextView tipTextView = (TextView)cancelComfirmDialogView.findViewById(R.id.tipText);
    	tipTextView.setText(getResources().getString(R.string.quit_order_notice));
    	TextView actCancelView = (TextView)cancelComfirmDialogView.findViewById(R.id.actCancel);
    	actCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
			}
		});
    	TextView actConfirmView = (TextView)cancelComfirmDialogView.findViewById(R.id.actConfirm);
    	actConfirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
				back();
			}
		});
    	cancelComfirmDialogView.show();
    }
    
    private CommonDialog inventoryShortDialogView;
    /**
     * The dialog is built once and reused; later calls inflate a view that is not used, and
     * lookups run against the first dialog's view.
     */
    private void popupInventoryShortDialog() {
    	View dialogView =  LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
    	if(inventoryShortDialogView == null) {
    		inventoryShortDialogView = new CommonDialog(context, dialogView);
    	}
    	TextView msgTextView = (TextView)inventoryShortDialogView.findViewById(R.id.tipText);
    	msgTextView.setText(getResources().getString(R.string.inventory_short_tip));
    	TextView dialogBtnView = (TextView)inventoryShortDialogView.findViewById(R.id.confirmDialogBtn);
    	dialogBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inventoryShortDialogView.cancel();
			}
		});
    	inventoryShortDialogView.show();
    }
    
    CommonDialog submittedConfirmDialogView = null;
    /**
     * Reuses one dialog the same way; its button closes the dialog and finishes the activity,
     * ending the apply flow after a successful order.
     */
    private void popupSubmittedConfirmDialog() {
    	View dialogView =  LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
    	if(submittedConfirmDialogView == null) {
    		submittedConfirmDialogView = new CommonDialog(context, dialogView);
    	}
    	TextView descTextView = (TextView)submittedConfirmDialogView.findViewById(R.id.tipText);
    	descTextView.setText(getResources().getString(R.string.orderSubmitted));
    	TextView ivKnowBtnView = (TextView)submittedConfirmDialogView.findViewById(R.id.confirmDialogBtn);
    	ivKnowBtnView.setText(getResources().getString(R.string.iknow));
    	ivKnowBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submittedConfirmDialogView.cancel();
				ApplyActivity.this.finish();
			}
		});
    	submittedConfirmDialogView.show();
    }

}
