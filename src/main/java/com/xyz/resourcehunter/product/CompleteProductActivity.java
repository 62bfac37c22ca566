/*
 * Shows the completion screen for an existing product listing. It pulls the item from the web
 * service on a background thread, copies its fields into the shared ProductEditState and marks
 * each section as filled or unfilled, with photo, link and step counts. Each section box then
 * opens its own editor screen. Network work runs on plain threads, which hand their results to one
 * of three Handlers built in onCreate; the handlers must be assigned before any thread that uses
 * them starts. Changing the product type or paying the task fee also goes through a background
 * request and its handler, and the fee flow picks balance or channel payment by comparing the fee
 * with the posted balance.
 */
package com.xyz.resourcehunter.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.profile.contract.AddContractActivity;
import com.xyz.resourcehunter.profile.contract.ContractStepsSetActivity;
import com.xyz.resourcehunter.profile.linking.StartTransactionActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.state.ProductEditState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteProductActivity extends ActivityBase {
	/**
	 * Static, so the width is measured once and then shared by every later instance of this
	 * screen.
	 */
	private static int windowWidth;
	private final Context context = this;
	private Handler respHandler;
	private Handler updateProductTypeHandler;
	private Handler rechargeFromBalanceHandler;
	private String proId = null;
	public Dialog loadingDialog;
	/**
	 * Holds the object from AppConst, so every field written here lands in that one shared
	 * instance rather than in a copy owned by this screen.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	private String proIdNew;
	private String recharge;
	private TextView productTypeTagView;
	private ImageView backBtnView;
	private RelativeLayout productTypeBoxView;
	private RelativeLayout baseInfoBoxView;
	private RelativeLayout otherInfoBoxView;
	private RelativeLayout videosBoxView;
	private RelativeLayout coverPhotosBoxView;
	private RelativeLayout photosBoxView;
	private RelativeLayout linksBoxView;
	private RelativeLayout catBoxView;
	private RelativeLayout locBoxView;
	private RelativeLayout rechargeBoxView;
	private RelativeLayout taskBoxView;
	private RelativeLayout stepBoxView;
	private RelativeLayout moreBoxView;
	private RelativeLayout priceBoxView;
	private TextView optItemView;
	private TextView quitItemView;
	/**
	 * Last item parsed by displayResultInfo; it stays null until a load gets past its JSON parse.
	 */
	JSONObject item = null;
	/**
	 * Posted balance as text from the server; it stays null until a load sets it, and the recharge
	 * click compares it with recharge.
	 */
	private String myPostBalance;
	protected TransparentDialog payOptsDialogView;

	/**
	 * One listener serves the screen's boxes and the buttons inside both popup dialogs, choosing
	 * the action by view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){
				back();
			} else if(R.id.productTypeBox == v.getId()){
				popupProductTypeDialog();
			} else if(R.id.ptOpt0 == v.getId() || R.id.ptOpt1 == v.getId()){
				// Each product type option keeps its type string in its tag. Local state and the
				// label change at once; updateProductType then sends the change, and its handler
				// only shows a toast, so a failed update does not undo the local change.
				String productType = (String) v.getTag();
				proEditState.setProductType(productType);
				// Case-insensitive match, so a stored type that differs from AppConst.TASK only in
				// letter case still shows the task label.
				if(AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())){
					productTypeTagView.setText(getString(R.string.task));
				} else {
					productTypeTagView.setText(getString(R.string.buy_n_sell));
				}				
				hideProductTypeDialog();
				updateProductType(productType);
			} else if(R.id.baseInfoBox == v.getId()){
				Intent intent = new Intent(context, ProductBaseInfoSetActivity.class);
				startActivity(intent);
			} else if(R.id.otherInfoBox == v.getId()){
				Intent intent = new Intent(context, ProductOtherInfoSetActivity.class);
				startActivity(intent);
			} else if(R.id.videosBox == v.getId()){
				Intent intent = new Intent(context, EditProductVideosActivity.class);
				startActivity(intent);
			} else if(R.id.photosBox == v.getId() || R.id.coverPhotosBox == v.getId()){
				// The photo and cover boxes share one editor, and the tagged entry type passed as
				// "entry_type" tells it which set to edit.
				String entry = (String) v.getTag();
				Bundle bn = new Bundle();
				bn.putString("entry_type", entry);
				Intent intent = new Intent(context, EditProductPhotosActivity.class);				
				intent.putExtras(bn);
				startActivity(intent);
			} else if(R.id.linksBox == v.getId()){
				Intent intent = new Intent(context, ProductLinksSetActivity.class);
				startActivity(intent);
			} else if(R.id.catBox == v.getId()){
				Intent intent = new Intent(context, ProductCatSetActivity.class);
				startActivity(intent);
			} else if(R.id.locBox == v.getId()){
				Intent intent = new Intent(context, ProductLocSetActivity.class);
				startActivity(intent);
			} else if(R.id.priceBox == v.getId()){
				Intent intent = new Intent(context, ProductTradeSetActivity.class);
				startActivity(intent);
			} else if(R.id.taskBox == v.getId()){
				// Both contract screens receive target "complete".
				Bundle bn = new Bundle();
				bn.putString("target", "complete");				
				Intent intent = new Intent(context, AddContractActivity.class);
				intent.putExtras(bn);
				startActivity(intent);
			} else if(R.id.stepBox == v.getId()){
				Bundle bn = new Bundle();
				bn.putString("target", "complete");
				Intent intent = new Intent(context, ContractStepsSetActivity.class);
				intent.putExtras(bn);
				startActivity(intent);
			} else if(R.id.rechargeBox == v.getId()){
				// The tag is 0 or 1. displayResultInfo sets it from "recharge_payed", and a
				// successful balance payment sets it to 1; 1 stops here with an "already paid"
				// toast.
				int rechargePayed = Utils.toIntValue(v.getTag());
				if(rechargePayed == 1){
					Toast.makeText(context, getResources().getString(R.string.recharge_task_fee_payed_already), Toast.LENGTH_SHORT).show();
					return;
				}
				// Example: recharge "50" and balance "80" gives 50 <= 80, so the dialog offers
				// balance or channel payment. With recharge "100" and balance "80", the dialog is
				// skipped and channel payment opens directly.
				if(Utils.toDoubleValue(recharge) <= Utils.toDoubleValue(myPostBalance)){
					popupPayOptsDialog();
				} else {
					channelsPay();
				}
			} else if(R.id.moreBox == v.getId()){
				Intent intent = new Intent(context, AddProductActivity.class);
				startActivity(intent);
			} else if(R.id.closePopup == v.getId()){
				hidePayOptsDialog();
			} else if(R.id.balanceBtn == v.getId()) {
				// The options dialog closes before the balance request starts; the result is
				// reported later by rechargeFromBalanceHandler.
				hidePayOptsDialog();
				postRechargeFromBalanceData();
			} else if(R.id.channelsBtn == v.getId()) {
				hidePayOptsDialog();
				channelsPay();
			} else if(R.id.optItem == v.getId()){
				
			} else if(R.id.viewBtn == v.getId()){
				goToProduct(item);				
			} else if(R.id.deleteItem == v.getId()){
				
			} else if(R.id.quitItem == v.getId()){
				back();
			}
		}
	};

	
	/**
	 * Post recharge data from balance
	 */
	private void postRechargeFromBalanceData() {
		// With a null proId, "" + proId sends the text "null" as item_id.
		Map<String,String> paraMap = new HashMap<>();
		paraMap.put("item_id", ""+proId);
		// The request runs off the main thread. Its wrapped result goes through
		// rechargeFromBalanceHandler, which is where the toast and the box tag are updated.
		new Thread() {
			public void run() {
				RequestWS rws = new RequestWS();
				String responseText = rws.request(context, paraMap, LesConst.WEB_SERVICE_ROOT + "/profile/rechargefrombalance");
				Message msg = new Message();
				MsgWrapper.wrap(responseText, msg);
				rechargeFromBalanceHandler.sendMessage(msg);
			}
		}.start();
	}
	
	
	/**
	 * Opens the transaction screen for a "recharge" transaction on this product; the same path
	 * serves the direct route and the channels button.
	 */
	private void channelsPay(){
		Bundle bn = new Bundle();
		bn.putString("pro_id", ""+proId);
		bn.putString("transaction", "recharge");
		Intent intent = new Intent(context, StartTransactionActivity.class);
		intent.putExtras(bn);
		startActivity(intent);
	}
	
	
	/**
	 * Does nothing if the options dialog has not been built yet.
	 */
	protected void hidePayOptsDialog() {
		if (payOptsDialogView != null) {
			payOptsDialogView.dismiss();
		}
	}
	

	/**
	 * The dialog is inflated once and reused. Its listeners and balance label are set again on
	 * each popup, so the label always shows the current myPostBalance. The label reads
	 * pay_by_balance, then "(", the money_rmb string and the balance, then ")".
	 */
	protected void popupPayOptsDialog() {
		if (payOptsDialogView == null) {
			LayoutInflater factory = LayoutInflater.from(context);
			final View view = factory.inflate(R.layout.common_pay_opts_box, null);
			
			payOptsDialogView = new TransparentDialog(context, view);
		}		
		ImageView closePopupView = (ImageView)payOptsDialogView.findViewById(R.id.closePopup);
		closePopupView.setOnClickListener(activityListener);
		
		// pay with balance
		RelativeLayout optBtnView = (RelativeLayout)payOptsDialogView.findViewById(R.id.balanceBtn);
		optBtnView.setOnClickListener(activityListener);
		TextView balanceAmountView = (TextView)payOptsDialogView.findViewById(R.id.balanceBtnText);
		String balanceBtnText = getString(R.string.pay_by_balance) + "(" + getString(R.string.money_rmb) + myPostBalance + ")";
		balanceAmountView.setText(balanceBtnText);
		
		// pay by channel
		optBtnView = (RelativeLayout)payOptsDialogView.findViewById(R.id.channelsBtn);
		optBtnView.setOnClickListener(activityListener);
		
		// Calls show only when the dialog is not already visible.
		if (!payOptsDialogView.isShowing()) {
			payOptsDialogView.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_product);

		Intent intent = getIntent();
		if (intent != null) {
			// The id already in the shared edit state takes precedence; the "pro_id" extra is read
			// only when the state holds no id.
			proId = proEditState.getProId();
			if (null == proId) {
				proId = intent.getStringExtra("pro_id");
			}
			
		}
		
		// Zero means no earlier instance has measured the width yet.
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		// product type box
		productTypeBoxView = (RelativeLayout) findViewById(R.id.productTypeBox);
		productTypeBoxView.setOnClickListener(activityListener);
		productTypeTagView = (TextView) findViewById(R.id.productTypeTag);		
		
		baseInfoBoxView = (RelativeLayout) findViewById(R.id.baseInfoBox);
		baseInfoBoxView.setOnClickListener(activityListener);
		
		otherInfoBoxView = (RelativeLayout) findViewById(R.id.otherInfoBox);
		otherInfoBoxView.setOnClickListener(activityListener);
		
		videosBoxView = (RelativeLayout) findViewById(R.id.videosBox);
		videosBoxView.setOnClickListener(activityListener);
		
		coverPhotosBoxView = (RelativeLayout) findViewById(R.id.coverPhotosBox);
		coverPhotosBoxView.setOnClickListener(activityListener);
		
		photosBoxView = (RelativeLayout) findViewById(R.id.photosBox);
		photosBoxView.setOnClickListener(activityListener);
		
		linksBoxView = (RelativeLayout) findViewById(R.id.linksBox);
		linksBoxView.setOnClickListener(activityListener);
		
		catBoxView = (RelativeLayout) findViewById(R.id.catBox);
		catBoxView.setOnClickListener(activityListener);
		
		locBoxView = (RelativeLayout) findViewById(R.id.locBox);
		locBoxView.setOnClickListener(activityListener);
		
		priceBoxView = (RelativeLayout) findViewById(R.id.priceBox);
		priceBoxView.setOnClickListener(activityListener);
		
		taskBoxView = (RelativeLayout) findViewById(R.id.taskBox);
		taskBoxView.setOnClickListener(activityListener);
		
		stepBoxView = (RelativeLayout) findViewById(R.id.stepBox);
		stepBoxView.setOnClickListener(activityListener);
		
		rechargeBoxView = (RelativeLayout) findViewById(R.id.rechargeBox);
		rechargeBoxView.setOnClickListener(activityListener);
		
		moreBoxView = (RelativeLayout) findViewById(R.id.moreBox);
		moreBoxView.setOnClickListener(activityListener);
		
		optItemView = (TextView) findViewById(R.id.optItem);
		optItemView.setOnClickListener(activityListener);
		
		quitItemView = (TextView) findViewById(R.id.quitItem);
		quitItemView.setOnClickListener(activityListener);
		
		//respHandler
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					
					// loadingDialog is assigned after PullThread starts. If it were null here, the
					// call would throw, and the catch below would show the DATA_UNLOADED toast
					// instead.
					loadingDialog.dismiss();
					
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						
						displayResultInfo(data);
						
					} else {
						String isLoggedIn = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLoggedIn)) {
							Bundle bn = new Bundle();
							bn.putString("tip", getString(R.string.not_login_tip));
							
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bn);
							startActivity(intent);
							return;
						}
						String error404Msg = data.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404Msg)) {
							Toast.makeText(context, error404Msg, Toast.LENGTH_SHORT).show();
							return;
						}
						String error500Msg = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500Msg)) {
							Toast.makeText(context, error500Msg, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Only reports the outcome of updateProductType; state and label were already changed
		// before the request.
		updateProductTypeHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();						
					} else {						
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {					
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// On success the recharge box tag becomes 1, so a later tap shows the "already paid" toast
		// instead of offering payment again.
		rechargeFromBalanceHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				int status = msg.what;
				try {
					if (status == LesConst.YES) {
						Toast.makeText(context, getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
						rechargeBoxView.setTag(1);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Started only after respHandler is assigned, because PullThread posts to it.
		new PullThread().start();

		// The loading dialog shown here is dismissed by respHandler when the pull result arrives.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		loadingDialog.show();	
		
	}
	
	/**
	 * Parses "item_info" and copies its fields into proEditState, then updates box visibility,
	 * filled/unfilled tags and counts. An empty or missing "item_info" leaves the screen
	 * untouched.
	 */
	private void displayResultInfo(Bundle data) {
		String itemInfo = data.getString("item_info");
		if (!Utils.isNullOrEmpty(itemInfo)) {
			try {
				// Everything runs inside one try. getString and get throw when a key is missing,
				// so processing stops at the first absent key, keeping earlier writes and skipping
				// later ones without any message.
				item = new JSONObject(itemInfo);
				String id = item.getString("id");
				proEditState.setProId(id);
				String title = item.getString("title");
				proEditState.setTitle(title);
				String desc = item.getString("desc");
				proEditState.setDetail(desc);
				String qualification = item.getString("qualification");
				proEditState.setQualification(qualification);
				String tags = item.getString("tags");
				proEditState.setTags(tags);
				String itemType = item.getString("item_type");
				proEditState.setItemType(itemType);
				String payType = item.getString("pay_type");
				proEditState.setPayType(payType);
				String productType = item.getString("product_type");
				proEditState.setProductType(productType);
				
				Utils.toIntValue(item.get("sold_count"));
				myPostBalance = item.getString("my_post_balance");
				
				// Task items show the task, step and recharge boxes and hide the price and photo
				// boxes. Other types hide the three task boxes and leave price and photos at their
				// layout visibility.
				if(AppConst.TASK.equalsIgnoreCase(proEditState.getProductType())){
					productTypeTagView.setText(getString(R.string.task));
					taskBoxView.setVisibility(View.VISIBLE);
					stepBoxView.setVisibility(View.VISIBLE);
					rechargeBoxView.setVisibility(View.VISIBLE);
					priceBoxView.setVisibility(View.GONE);
					photosBoxView.setVisibility(View.GONE);
				} else {
					productTypeTagView.setText(getString(R.string.buy_n_sell));
					taskBoxView.setVisibility(View.GONE);
					stepBoxView.setVisibility(View.GONE);
					rechargeBoxView.setVisibility(View.GONE);
				}
				
				String supportOffer = item.getString("support_offer");
				proEditState.setSupportOffer(supportOffer);
				String supportCheck = item.getString("support_check");
				proEditState.setSupportCheck(supportCheck);
				String catIds = item.getString("cat_ids");
				proEditState.setCats(catIds);
				String countryId = item.getString("country_id");
				proEditState.setCountryId(countryId);
				String provId = item.getString("prov_id");
				proEditState.setProvinceId(provId);
				String cityId = item.getString("city_id");
				proEditState.setCityId(cityId);
				String countyId = item.getString("county_id");
				proEditState.setCountyId(countyId);
				String address = item.getString("address");
				proEditState.setAddress(address);
				String loc = item.getString("loc");
				proEditState.setLoc(loc);
				String neighborIds = item.getString("neighbor_ids");
				proEditState.setNeighbor(neighborIds);
				
				String price = item.getString("price");
				// Empty values are not written, so whatever the shared state already held for
				// price survives. bonus, cats, boundary price, the descriptions, video, inventory,
				// delivery fee, original price and new percentage follow the same rule.
				if (!Utils.isNullOrEmpty(price)) {
					proEditState.setPrices(price);
				}
				
				String bonus = item.getString("bonus");
				if(!Utils.isNullOrEmpty(bonus)){
					proEditState.setBonus(bonus);
				}
				
				int inventory = Utils.toIntValue(item.getString("inventory"));
				
				String deliveryFee = item.getString("deliveryFee");
				
				String catsName = item.getString("cats");
				if (!Utils.isNullOrEmpty(catsName)) {
					proEditState.setCatsName(catsName);
				}
				
				int itemNew = Utils.toIntValue(item.getString("item_new"));
				String recommendDesc = item.getString("recommend_desc");
				String videoUrl = item.getString("video_url");
				String priceOri = item.getString("price_ori");
				String newPercentage = item.getString("new_percentage");
				String auctionStepPrice = item.getString("auction_step_price");

				String auctionBeginsDate = item.getString("auction_begins_date");
				String auctionBeginsTime = item.getString("auction_begins_time");
				String auctionEndsTime = item.getString("auction_ends_time");
				String auctionEndsDate = item.getString("auction_ends_date");
				String tradeReasonDesc = item.getString("trade_reason_desc");
				
				String boundaryPrice = item.getString("boundary_price");
				String tradeType = item.getString("trade_type");
				proEditState.setTradeType(tradeType);
				String postTime = item.getString("post_time");
				proEditState.setPostTime(postTime);
				String checkTime = item.getString("check_time");
				proEditState.setCheckTime(checkTime);
				String maxCount = item.getString("max_count");
				proEditState.setMaxCount(maxCount);
				
				String supports = item.getString("supports");
				proEditState.setSupports(supports);
					
				//task fee
				recharge = item.getString("recharge");
				proEditState.setRecharge(recharge);
				// The recharge label is shown as the amount followed by the money_rmb1 string.
				if(!Utils.isNullOrEmpty(recharge)){ 
					((TextView)findViewById(R.id.rechargeTag)).setText(recharge+getString(R.string.money_rmb1));
				}
				
				// "recharge_payed" is optional; when it is absent the fee counts as unpaid (0).
				// The box tag set from it is what the click handler reads.
				int rechargePayed = 0;
				if(item.has("recharge_payed")){
					rechargePayed = Utils.toIntValue(item.get("recharge_payed"));
				}
				rechargeBoxView.setTag(rechargePayed);
								
				String timeBeginsDate = item.getString("time_begins_date");
				String timeBeginsTime = item.getString("time_begins_time");
				String timeEndsTime = item.getString("time_ends_time");
				String timeEndsDate = item.getString("time_ends_date");
					
				proEditState.setTimeBeginsDate(timeBeginsDate);
				proEditState.setTimeBeginsTime(timeBeginsTime);
				proEditState.setTimeEndsDate(timeEndsDate);
				proEditState.setTimeEndsTime(timeEndsTime);
				
				//valid steps count
				int isOld = Utils.toIntValue(item.get("hasOldStepData"));
				String stepCount = "0";
				// When old step data is flagged, the server's step_count is shown. Otherwise the
				// entries of the "steps" array are counted, so "[{},{},{}]" shows 3, and with no
				// "steps" key the count stays "0".
				if(isOld == 1){
					stepCount = item.getString("step_count");
				} else {
					if(item.has("steps")){
						JSONArray jstepsNew = new JSONArray(item.getString("steps"));
						stepCount = ""+jstepsNew.length();
					}
				}
				
				//base info tag
				TextView baseInfoTagView = (TextView)findViewById(R.id.baseInfoTag);
				if(Utils.isNullOrEmpty(title)){
					baseInfoTagView.setText(getResources().getString(R.string.unfilled));
				} else {
					baseInfoTagView.setText(getResources().getString(R.string.filled));
				}
				
				//other info tag
				TextView otherInfoTagView = (TextView)findViewById(R.id.otherInfoTag);
				if(Utils.isNullOrEmpty(newPercentage)){
					otherInfoTagView.setText(getResources().getString(R.string.unfilled));
				} else {
					otherInfoTagView.setText(getResources().getString(R.string.filled));
				}
				
				//cat tag
				TextView catTagView = (TextView)findViewById(R.id.catTag);
				if(Utils.isNullOrEmpty(catIds)){
					catTagView.setText(getResources().getString(R.string.unfilled));
				} else {
					catTagView.setText(getResources().getString(R.string.filled));
				}
				
				//loc tag
				TextView locTagView = (TextView)findViewById(R.id.locTag);
				if(Utils.isNullOrEmpty(provId)){
					locTagView.setText(getResources().getString(R.string.unfilled));
				} else {
					locTagView.setText(getResources().getString(R.string.filled));
				}
							
				//price tag
				TextView priceTagView = (TextView)findViewById(R.id.priceTag);
				if(Utils.isNullOrEmpty(price)){
					priceTagView.setText(getResources().getString(R.string.unfilled));
				} else {
					priceTagView.setText(getResources().getString(R.string.filled));
				}
				
				//task tag
				TextView taskTagView = (TextView)findViewById(R.id.taskTag);
				if(Utils.isNullOrEmpty(postTime)){
					taskTagView.setText(getResources().getString(R.string.unfilled));
				} else {
					taskTagView.setText(getResources().getString(R.string.filled));
				}
							
				//step tag
				((TextView)findViewById(R.id.stepTag)).setText(""+stepCount);
									
				proEditState.setItemNew(itemNew);
				if (!Utils.isNullOrEmpty(boundaryPrice)) {
					proEditState.setBoundaryPrices(boundaryPrice);
				}
				
				if (!Utils.isNullOrEmpty("")) {
					proEditState.setExchangeDesc("");
				}
				if (!Utils.isNullOrEmpty(recommendDesc)) {
					proEditState.setRecommendDesc(recommendDesc);
				}
				if (!Utils.isNullOrEmpty(tradeReasonDesc)) {
					proEditState.setTradeReasonDesc(tradeReasonDesc);
				}

				// A non-empty video URL sets the video count to 1; otherwise the count view keeps
				// its layout text.
				if (!Utils.isNullOrEmpty(videoUrl)) {
					proEditState.setVideoUrl(videoUrl);
					((TextView)findViewById(R.id.videoCount)).setText("1");
				}
				
				// Zero or negative inventory leaves the stored inventory unchanged.
				if (inventory > 0) {
					proEditState.setInventory("" + inventory);
				}
				if (!Utils.isNullOrEmpty(deliveryFee)) {
					proEditState.setDeliveryFee(deliveryFee);
				}
				if (!Utils.isNullOrEmpty(priceOri)) {
					proEditState.setPriceOri(priceOri);
				}
				if (!Utils.isNullOrEmpty(newPercentage)) {
					proEditState.setNewPercentage(newPercentage);
				}

				// Auction fields are copied only when item_type is exactly "auction", a
				// case-sensitive match, unlike the task check.
				if ("auction".equals(itemType)) {
					proEditState.setAuctionStepPrice(auctionStepPrice);
					proEditState.setAuctionBeginsDate(auctionBeginsDate);
					proEditState.setAuctionBeginsTime(auctionBeginsTime);
					proEditState.setAuctionEndsDate(auctionEndsDate);
					proEditState.setAuctionEndsTime(auctionEndsTime);
				}
				
				// cover photos
				String coverPhotos = item.getString("cover_photos");
				if (!Utils.isNullOrEmpty(coverPhotos)) {
					// A bad cover photo array is ignored here, so the photo and link steps below
					// still run.
					try {
						JSONArray covers = new JSONArray(coverPhotos);
						((TextView)findViewById(R.id.coverPhotoCount)).setText(""+covers.length());
					} catch (Exception e) {
						// ignore conversion exception
					}
				}
				
				// pro photos
				String photos = item.getString("photos");
				if (!Utils.isNullOrEmpty(photos)) {
					try {
						// The parsed photo array is kept in the shared state as well as counted.
						JSONArray photosUploaded = new JSONArray(photos);
						proEditState.setProPhotosUploaded(photosUploaded);
						((TextView)findViewById(R.id.photoCount)).setText(""+photosUploaded.length());
					} catch (Exception e) {
						// ignore conversion exception
					}
				}

				String links = "";
				// "links" is optional. A malformed links string is not caught locally and falls to
				// the outer catch, but as the last step it skips nothing else.
				if (item.has("links")) {
					links = item.getString("links");
				}
				if (!Utils.isNullOrEmpty(links)) {
					JSONArray linksJ = new JSONArray(links);
					proEditState.setLinks(linksJ);
					((TextView)findViewById(R.id.linkCount)).setText(""+linksJ.length());
				}
				
				
				
			} catch (Exception ex) {
				
			}
		}
	}
	
	

	/**
	 * Fills the caller's Message in place. If the request throws, the message is posted as
	 * created, without a result.
	 */
	private void pullData(Message msg) {
		try {
			Map<String, String> pairs = new HashMap<String, String>();
			pairs.put("item_id", proId);

			RequestWS rws = new RequestWS();
			String responseText = rws.request(context, pairs, LesConst.WEB_SERVICE_ROOT + "/app/item");
			MsgWrapper.wrap(responseText, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void reloadPage() {
		// Starts a new instance of this screen for the same product; this instance is not finished
		// here.
		Bundle bn = new Bundle();
		bn.putString("pro_id", proId);

		Intent intent = new Intent(context, CompleteProductActivity.class);
		intent.putExtras(bn);
		startActivity(intent);
	}

	/**
	 * Builds the message, fills it through pullData on this thread and posts it to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * hide product type dialog
	 */
	private void hideProductTypeDialog(){
		if (productTypeDialogView != null) {
			productTypeDialogView.dismiss();
		}
	}
	
	/**
	 * Built on first use by popupProductTypeDialog and reused after that.
	 */
	TransparentDialog productTypeDialogView = null;
	
	/**
	 * popup select product type content
	 */
	private void popupProductTypeDialog(){
		try {
			// A reused dialog is dismissed first, then set up and shown again, so its click
			// listeners are re-attached each time.
			if (productTypeDialogView == null) {
				LayoutInflater factory = LayoutInflater.from(context);
				final View view = factory.inflate(R.layout.common_product_type_opts_box, null);
				
				productTypeDialogView = new TransparentDialog(context, view);
			} else {
				productTypeDialogView.dismiss();
			}
			
			productTypeDialogView.getWindow().setWindowAnimations(R.style.share_animation);

			// click empty area to close this popup
			LinearLayout closePopupView = (LinearLayout) productTypeDialogView.findViewById(R.id.closePopupInnerWrapper);
			closePopupView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the empty area around the options cancels the dialog without
					// choosing a type.
					productTypeDialogView.cancel();
				}
			});
			
			RelativeLayout optBtnView = (RelativeLayout)productTypeDialogView.findViewById(R.id.ptOpt0);
			optBtnView.setOnClickListener(activityListener);
			// The option whose tagged type matches the current type, ignoring case, gets red text
			// and the other gets black. For example, if the state holds AppConst.TASK, the option
			// tagged with that value is shown red.
			String productType = Utils.toStringValue(optBtnView.getTag());
			if(productType.equalsIgnoreCase(proEditState.getProductType())){
				((TextView)optBtnView.getChildAt(0)).setTextColor(getResources().getColor(R.color.mred));
			} else {
				((TextView)optBtnView.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
			}
			
			optBtnView = (RelativeLayout)productTypeDialogView.findViewById(R.id.ptOpt1);
			optBtnView.setOnClickListener(activityListener);
			productType = Utils.toStringValue(optBtnView.getTag());
			if(productType.equalsIgnoreCase(proEditState.getProductType())){
				((TextView)optBtnView.getChildAt(0)).setTextColor(getResources().getColor(R.color.mred));
			} else {
				((TextView)optBtnView.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
			}
			
			productTypeDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends item_id and product_type to the server on a new thread and passes the wrapped reply to
	 * updateProductTypeHandler. As with the other requests, a null proId or productType is sent as
	 * the text "null".
	 */
	public void updateProductType(final String productType){
		new Thread() {
			public void run() {
				Map<String, String> pairs = new HashMap<String, String>();
				pairs.put("item_id", ""+proId);
				pairs.put("product_type", ""+productType);
				
				RequestWS rws = new RequestWS();
				String responseText = rws.request(context, pairs, LesConst.WEB_SERVICE_ROOT + "/profile/app/updateproducttype");
				Message msg = new Message();
				MsgWrapper.wrap(responseText, msg);
				updateProductTypeHandler.sendMessage(msg);
			}
		}.start();
	}

}
