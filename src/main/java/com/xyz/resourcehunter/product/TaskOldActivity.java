/*
 * Shows one task item in its older step-based form and lets the user join it, fill in its steps
 * and submit the resulting order. onCreate binds the views, builds one Handler per network action
 * and starts PullThread. PullThread fetches the item and its related items and posts both to
 * handlers. respHandler parses the item JSON into shared fields (item, order, orderId, stepCount,
 * photosArr) and then calls printProInfo, which fills the views and builds the step rows. Every
 * click goes through activityListener, which checks login, shelf state and order state before
 * acting. Joining runs joinIn, pushData and joinInHandler in turn. Submitting runs
 * calculateOrderSteps and then updateOrder, which reads the step data collected by
 * calculateOrderSteps.
 */
package com.xyz.resourcehunter.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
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

import com.bumptech.glide.Glide;
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.JsonLinkListAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.AboutShopActivity;
import com.xyz.resourcehunter.ContactUsActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.circle.CircleActivity;
import com.xyz.resourcehunter.circle.CircleListActivity;
import com.xyz.resourcehunter.profile.MyInteractionItemActivity;
import com.xyz.resourcehunter.profile.OpenMembershipActivity;
import com.xyz.resourcehunter.profile.TransactionQualitySettingsActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.product.ShowTopItemsWS;
import com.xyz.resourcehunter.webservice.endpoint.profile.SendMsgWS;
import com.xyz.resourcehunter.webservice.endpoint.profile.interaction.AddInteractionWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.JavascriptInterface;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below the view references hold the parsed item and order state. The network handlers,
 * the click listener and the step-building methods all read and write these same fields, so their
 * values depend on how far the load sequence has got.
 */
public class TaskOldActivity extends ActivityBase {
	private final Context context = this;
	private ImageView backBtnView;
	private TextView pageTitleView, bizTagView;
	private LinearLayout topBarRightView, loadFailedBoxView, writeReviewBoxView;
	private TextView loadFailedTextView;
	private RelativeLayout searchBtnBoxView, botBarBoxView, proDetailContainerView;
	private ScrollView scrollBoxView;
	private ImageView refreshBtnView, bannerAd1View, writeReviewIconView;
	private LinearLayout dataLoadingBoxView;
	private FrameLayout proPhotosBoxView, videoItemBoxView;
	private ImageView posterPhotoView, memberIconView, videoItemView;
	private LinearLayout groupNoticeBoxView, msgBoxView, favItemBoxView, shareItemBoxView,
			interactionBoxView, auctionInfoBoxView, buyBoxView, auctionBoxView;
	private TextView proPosterView, followBtnView, pointsView, levelView,
			proGuaranteeTagView, proContactsTagView, transactionNoticeView,
			proTitleView, proPostTimeView, inventoryCountView,
			partCountView, earnCountView, proLocHeaderView, shLocView,
			shNeighborView, itemPricesView, shCatsView, proDeliveryFeeView,
			proInventoryView, proReadsCountView, proLikeBtnView,
			proLikesCountView, proFlagView, commentsCountsVIew,
			beginsTimeTextView, beginsDateTextView, endsDateTextView,
			endsTimeTextView, postTimeTraceView, proPricesOriView;
	private TextView writeReviewTextView, favTextView, auctionInfoHeaderView,
			auctionInfoTextView, stepPriceTextView, photoCounterView, buyNowView, auctionNowView,
			bottomResultsBoxTitleView, topItemsTitleView;
	private TextView taskCopiesView;
	private LinearLayout proTimeBoxView, proContactsBoxView, proAuctionBoxView, proLotteryBoxView,
			proTaskBoxView, proTaskStepsBoxView, linkListView;
	private TextView proLotteryDrawTimeView, taskPostTimeView, taskCheckTimeView,
			taskMaxCountView, taskSupportsView, taskPriceView, taskRechargeView,
			taskRechargePayedView, timeBeginsDateTextView, timeBeginsTimeTextView,
			timeEndsDateTextView, timeEndsTimeTextView;
	private FrameLayout lotteryUserPhotoBoxView;
	private ImageView lotteryUserPhotoView, lotteryMemberIconView;
	private TextView lotteryUserNameView, lotteryPostTimeView, goCheckLotteryView;
	private LinearLayout recommendBoxView, tradeReasonBoxView;
	private TextView recommendDescView, tradeReasonDescView;
	private ViewFlipper itemPhotosFlipperView;
	private GestureDetector gDetector = null;
	private LinearLayout proTagsBoxView;
	private LinearLayout proFooterView, bottomResultsBoxView, middleAdResultsBoxView;
	private WebView proTextView;
	private ImageView proHotTagView;
	private LinearLayout bchainAdResultsBoxView, transactionNoticeBoxView;
	private ViewFlipper resultsBox4TopView;
	/**
	 * Read from the pro_id extra in onCreate and sent as item_id or pro_id in every item, like,
	 * favourite, report, review and checkout request.
	 */
	private long proId = 0L;
	/**
	 * orderId comes from the intent or, when absent, from target_order_id in the item response;
	 * joinInHandler also sets it after a successful join. A non-empty orderId switches the buy
	 * button from joining to updating the order and unlocks the step actions. When target equals
	 * AppConst.CHECK_ITEM, the screen is in checking mode.
	 */
	String orderId = null, target = null;
	private JSONObject item;
	JSONObject order = null;
	JSONArray orderPhotos = null;
	/**
	 * Index of the slider child currently shown. When a video exists, index 0 is the video slide
	 * and the cover photos follow it.
	 */
	private int pos = 0;
	/**
	 * Name of the review tab in use; it starts as "title". setReviewData only shows the review
	 * entry whose name equals this value, and submitReviewData sends it as review_field.
	 */
	private String reviewField = "title";
	/**
	 * Status string for updateOrder to send, set by the check buttons or to ORDER_CHECKING on a
	 * normal submit. updateOrderHandler compares it as text to choose the button label.
	 */
	String newOrderStatus = null;
	int certificationVerified = -1;
	String phone = "";
	String payType = "";
	/**
	 * Counts from the item response that enforce the max_count rules on joining. joinInHandler
	 * adds one to each after a successful join, so a second tap is checked against the new totals
	 * without a reload.
	 */
	int myOrdersCount = 0, todayOrdersCount = 0;
	private String commentToDel = null;
	/**
	 * Always 1 on this screen; sent as quantity with the checkout request.
	 */
	private int quantity = 1;
	/**
	 * priceLstSet holds the raw price JSON, and priceLst holds its "p" value, which is shown with
	 * the currency sign and used in share text.
	 */
	private String priceLstSet = "", priceLst = "";
	/**
	 * Taken from the "p" key of boundary_price. sendBarginMsg uses it as the upper limit for buy
	 * items and the lower limit for other non-auction items.
	 */
	private String boundaryPriceLstSet = "", boundaryPriceLst = "";
	private String posterId = null;
	private int forbidden = 0;
	private int commentStart = 0;
	private String productType = "";
	private String postTime = "";
	/**
	 * A value of 0 marks the task as expired. The buy button then shows the expired label, and a
	 * join attempt on a task product is refused.
	 */
	private int postTimeStatus = 0;
	private String checkTime = "";
	private int checkTimeStatus = 0;
	private String maxCount = "";
	private String supports = "";
	private String recharge = "";
	private int rechargePayed = 0;
	/**
	 * step_count is kept as text. Utils.toIntValue turns it into the number of step rows that
	 * fillSteps builds and calculateOrderSteps walks.
	 */
	private String stepCount = "";
	/**
	 * Recomputed from scratch by calculateOrderSteps. An existing order can only be submitted when
	 * this value is 0.
	 */
	private int orderStepCountLeft = 0; // 任务须提交的订单步骤余量
	private String proPhotos = null;
	/**
	 * Item photos parsed in respHandler before printProInfo runs. fillSteps finds each step's
	 * image by matching a photo id in this array.
	 */
	JSONArray photosArr = null;
	private String coverPhotos = null;
	String itemVideoUrl = null;
	/**
	 * Set when a video or at least one cover photo is added. dispatchTouchEvent only sends touches
	 * to the gesture detector while this is true.
	 */
	boolean hasTopSlide = false;
	JSONArray linksArr = null;
	String partCount = "0";
	String earnCount = "0";
	/**
	 * Row index of the step whose image is being saved. The click handler sets it before starting
	 * saveFileRunnable, which reads it on the worker thread.
	 */
	int stepPhotoPos = -1;
	
	/**
	 * proLikeCount and proFavCount hold the last counts received. The like and favourite handlers
	 * compare new server counts with them to decide which way the toggle went.
	 */
	private int proLikeCount, proFavCount, proInventory, proCommentCount;
	int isAdderMember = 0;
	protected boolean faved = false;
	protected boolean liked = false;
	private String proDetail;
	/**
	 * When showInfoBody is 1, respHandler reveals the scroll box and the bottom bar after
	 * rendering.
	 */
	int onShelf = 0, showInfoBody = 1;
	private LinearLayout likesBoxView;
	private String itemType;
	String itemCircles = null;
	/**
	 * Used as 0 = not started, 1 = running, 2 = both begin and end shown; joining is refused for 0
	 * and 2.
	 */
	int beforeAfter = 0; // 竞拍倒计时
	/**
	 * Uses the same 0 and 2 values to block the buy button while proTimeBoxView is visible.
	 */
	int timeBeforeAfter = 0; // 限时购倒计时
	String timeBeforeAfterText = "";

	private ImageView favIconView;

	ClipboardManager mClipboard = null;

	public boolean canJump = false;
	
	public String paymentId = "";
	public String subject = "源狩服务费";

	/**
	 * Builds a plain-text ACTION_SEND chooser. The text is the title plus the product page URL;
	 * for proId 42 the URL is WEBSITE_ROOT + "products/42". The sms_body and Kdescription extras
	 * repeat the same text for targets that read those keys, and any failure to start the chooser
	 * is only printed.
	 */
	private void shareTo(Drawable drawable) {
		String title = proTitleView.getText().toString();
		String contentUrl = LesConst.WEBSITE_ROOT + "products/" + proId;
		String shareContent = "「源狩任务推荐」" + title + " " + contentUrl;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);

		intent.putExtra("sms_body", shareContent);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", shareContent);
		intent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 通用布局窗口
	private CommonDialog weixinQqCopyDoneDialogView=null; 

	/**
	 * The dialog is built once from the first inflated view and then reused. Each call sets the
	 * tip text and the confirm listener again before showing it.
	 */
	private void popupTextCopyDoneDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		if(null==weixinQqCopyDoneDialogView){
			weixinQqCopyDoneDialogView = new CommonDialog(context, view);
		}

		((TextView) weixinQqCopyDoneDialogView.findViewById(R.id.tipText)).setText(getResources()
				.getString(R.string.weixin_qq_copy_done));
		
		TextView confirmBtnView=(TextView) weixinQqCopyDoneDialogView.findViewById(R.id.confirmDialogBtn);
		confirmBtnView.setText(getResources().getString(R.string.iknow));
		
		confirmBtnView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				weixinQqCopyDoneDialogView.cancel();
			}
			
		});
		
		weixinQqCopyDoneDialogView.show();
	}

	/**
	 * Each handler is created in onCreate, and worker threads post their finished requests to it.
	 * Each handler reads msg.what against LesConst.YES and the payload from msg.getData(), as
	 * filled in by MsgWrapper.wrap.
	 */
	private Handler respHandler, followHandler, joinInHandler, updateOrderHandler,
			promotionsHandler, relItemsHandler, likeItemHandler, singlePostInteractionHandler,
			favItemHandler, msgHandler;
	private Handler postReportDataHandler, postReviewDataHandler,
			downloadPhotoHandler;

	private CommonDialog flagDialogView = null;

	/**
	 * All five report options share one listener. Each option's view tag is the report text that
	 * becomes the detail field in submitReportData, and the dialog closes before the request
	 * starts.
	 */
	private void popupFlagDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
		if (null == flagDialogView) {
			flagDialogView = new CommonDialog(context, view);
		}

		View.OnClickListener reportListener = new View.OnClickListener() {
			public void onClick(View v) {
				flagDialogView.dismiss();
				String data = (String) v.getTag();
				submitReportData(data);
			}
		};
		((RelativeLayout) flagDialogView.findViewById(R.id.opt1)).setOnClickListener(reportListener);
		((RelativeLayout) flagDialogView.findViewById(R.id.opt2)).setOnClickListener(reportListener);
		((RelativeLayout) flagDialogView.findViewById(R.id.opt3)).setOnClickListener(reportListener);
		((RelativeLayout) flagDialogView.findViewById(R.id.opt4)).setOnClickListener(reportListener);
		((RelativeLayout) flagDialogView.findViewById(R.id.opt5)).setOnClickListener(reportListener);
		
		((LinearLayout) flagDialogView.findViewById(R.id.closePopupInnerWrapper))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						flagDialogView.dismiss();
					}
				});
		flagDialogView.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);

		// 初始参数
		Intent intent = getIntent();
		if (intent != null) {
			// The ids arrive as string extras; pro_id is parsed into a long. order_id and target
			// stay null when they are not supplied.
			proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0L);
			orderId = intent.getStringExtra("order_id");
			target = intent.getStringExtra("target");
		}
		// mShareType is an inherited share setting; it falls back to 1 when the extra is missing.
		mShareType = this.getIntent().getIntExtra("key_share_type", 1);
		// 取UI参数
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setOnClickListener(activityListener);
		this.topBarRightView = ((LinearLayout) findViewById(R.id.topBarRight));
		
		searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);

		proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);

		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);

		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);

		bannerAd1View = (ImageView) findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		proDetailContainerView = (RelativeLayout) findViewById(R.id.itemDetailContainer);

		posterPhotoView = (ImageView) findViewById(R.id.posterPhoto);
		posterPhotoView.setOnClickListener(activityListener);
		memberIconView = (ImageView) findViewById(R.id.memberIcon);
		proPosterView = (TextView) findViewById(R.id.posterName);
		proPosterView.setOnClickListener(activityListener);
		pointsView = (TextView) findViewById(R.id.points);
		levelView = (TextView) findViewById(R.id.level);
		followBtnView = (TextView) findViewById(R.id.followBtn);
		followBtnView.setOnClickListener(activityListener);
		proHotTagView = (ImageView) findViewById(R.id.itemHotTag);
		transactionNoticeBoxView = (LinearLayout) findViewById(R.id.transactionNoticeBox);
		transactionNoticeView = (TextView) findViewById(R.id.transactionNotice);
		proContactsTagView = (TextView) findViewById(R.id.proContactsTag);
		proContactsTagView.setOnClickListener(activityListener);
		
		proTitleView = (TextView) findViewById(R.id.itemTitle);
		proGuaranteeTagView = (TextView) findViewById(R.id.itemGuaranteeTag);
		proGuaranteeTagView.setOnClickListener(activityListener);

		groupNoticeBoxView=(LinearLayout) findViewById(R.id.groupNoticeBox);
		groupNoticeBoxView.setOnClickListener(activityListener);
		
		proPostTimeView = (TextView) findViewById(R.id.itemPostTime);
		inventoryCountView = (TextView) findViewById(R.id.inventoryCount);
		partCountView = (TextView) findViewById(R.id.partCount);
		earnCountView = (TextView) findViewById(R.id.earnCount);
		proLocHeaderView = (TextView) findViewById(R.id.itemLocHeader);
		shLocView = (TextView) findViewById(R.id.itemLoc);
		shNeighborView = (TextView) findViewById(R.id.itemNeighbor);
		itemPricesView = (TextView) findViewById(R.id.proPrices);
		proPricesOriView = (TextView) findViewById(R.id.proPricesOri);
		// Strike-through shows that the original price has been replaced by the current price.
		proPricesOriView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		shCatsView = (TextView) findViewById(R.id.itemCats);
		proDeliveryFeeView = (TextView) findViewById(R.id.proDeliveryFee);
		proInventoryView = (TextView) findViewById(R.id.itemInventory);
		bizTagView = (TextView) findViewById(R.id.bizTag);
		postTimeTraceView = (TextView) findViewById(R.id.postTimeTrace);

		this.proTextView = (WebView) findViewById(R.id.proText);
		this.proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));

		this.proTaskBoxView = (LinearLayout) findViewById(R.id.proTaskBox);
		this.proTaskStepsBoxView = (LinearLayout) findViewById(R.id.proTaskStepsBox);
		this.taskPostTimeView = (TextView) findViewById(R.id.taskPostTime);
		this.taskCheckTimeView = (TextView) findViewById(R.id.taskCheckTime);
		this.taskMaxCountView = (TextView) findViewById(R.id.taskMaxCount);
		this.taskSupportsView = (TextView) findViewById(R.id.taskSupports);
		this.taskPriceView = (TextView) findViewById(R.id.taskPrice);
		this.taskCopiesView = (TextView) findViewById(R.id.taskCopies);
		this.taskRechargeView = (TextView) findViewById(R.id.taskRecharge);
		this.taskRechargePayedView = (TextView) findViewById(R.id.taskRechargePayed);
		this.linkListView = (LinearLayout) findViewById(R.id.linkList);
		
		
		proAuctionBoxView = (LinearLayout) findViewById(R.id.itemAuctionBox);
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

		this.proLotteryBoxView = (LinearLayout) findViewById(R.id.proLotteryBox);
		this.proLotteryDrawTimeView = (TextView) findViewById(R.id.proLotteryDrawTime);
		lotteryUserPhotoBoxView = (FrameLayout) findViewById(R.id.lotteryUserPhotoBox);
		lotteryUserPhotoBoxView.setOnClickListener(activityListener);
		this.lotteryUserPhotoView = (ImageView) findViewById(R.id.lotteryUserPhoto);
		this.lotteryMemberIconView = (ImageView) findViewById(R.id.lotteryMemberIcon);
		this.lotteryUserNameView = (TextView) findViewById(R.id.lotteryUserName);
		this.lotteryPostTimeView = (TextView) findViewById(R.id.lotteryPostTime);
		this.goCheckLotteryView = (TextView) findViewById(R.id.goCheckLottery);
		this.goCheckLotteryView.setOnClickListener(activityListener);
		
		recommendBoxView = (LinearLayout) findViewById(R.id.recommendBox);
		tradeReasonBoxView=(LinearLayout) findViewById(R.id.tradeReasonBox);
		tradeReasonDescView=(TextView) findViewById(R.id.tradeReasonDesc);
		recommendDescView = (TextView) findViewById(R.id.recommendDesc);

		this.proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);
		this.itemPhotosFlipperView = (ViewFlipper) findViewById(R.id.itemPhotosFlipper);

		this.photoCounterView = (TextView) findViewById(R.id.photoCounter);

		// One detector serves both dispatchTouchEvent and onTouchEvent. It turns taps and flings
		// on the photo slider into gallery launches and slide changes.
		gDetector = new GestureDetector(TaskOldActivity.this, new MyGestureDetector());

		proContactsBoxView = (LinearLayout) findViewById(R.id.itemContactsBox);
		proFooterView = (LinearLayout) findViewById(R.id.itemFooter);
		bottomResultsBoxView = (LinearLayout) findViewById(R.id.resultListBox);

		proTagsBoxView = (LinearLayout) findViewById(R.id.itemTagsBox);
		proReadsCountView = (TextView) findViewById(R.id.itemReadsCount);

		likesBoxView = (LinearLayout) findViewById(R.id.likesBox);
		likesBoxView.setOnClickListener(activityListener);
		proLikeBtnView = (TextView) findViewById(R.id.proLikeBtn);
		proLikesCountView = (TextView) findViewById(R.id.itemLikesCount);
		proFlagView = (TextView) findViewById(R.id.itemFlag);
		proFlagView.setOnClickListener(activityListener);

		botBarBoxView = (RelativeLayout) findViewById(R.id.botBarBox);
		writeReviewBoxView = (LinearLayout) findViewById(R.id.writeReviewBox);
		writeReviewBoxView.setOnClickListener(activityListener);
		writeReviewIconView = (ImageView) findViewById(R.id.writeReviewIcon);
		writeReviewTextView = (TextView) findViewById(R.id.writeReviewText);
		favItemBoxView = (LinearLayout) findViewById(R.id.favItemBox);
		favItemBoxView.setOnClickListener(activityListener);
		
		shareItemBoxView = (LinearLayout) findViewById(R.id.shareItemBox);
		shareItemBoxView.setOnClickListener(activityListener);
		msgBoxView = (LinearLayout) findViewById(R.id.msgBox);
		msgBoxView.setOnClickListener(activityListener);
		favIconView = (ImageView) findViewById(R.id.favIcon);
		favTextView = (TextView) findViewById(R.id.favText);
		interactionBoxView = (LinearLayout) findViewById(R.id.interactionBox);
		interactionBoxView.setOnClickListener(activityListener);
		buyBoxView = (LinearLayout) findViewById(R.id.buyBox);
		buyBoxView.setOnClickListener(activityListener);
		buyNowView = (TextView) findViewById(R.id.buyNow);
		
		auctionInfoBoxView = (LinearLayout) findViewById(R.id.auctionInfoBox);
		auctionInfoBoxView.setOnClickListener(activityListener);
		auctionInfoHeaderView = (TextView) findViewById(R.id.auctionInfoHeader);
		auctionInfoTextView = (TextView) findViewById(R.id.auctionInfoText);
		

		auctionBoxView = (LinearLayout) findViewById(R.id.auctionBox);
		auctionBoxView.setOnClickListener(activityListener);
		auctionNowView = (TextView) findViewById(R.id.auctionNow);
		middleAdResultsBoxView = (LinearLayout) findViewById(R.id.middleAdResultsBox);
		bottomResultsBoxTitleView = (TextView) findViewById(R.id.bottomResultsBoxTitle);

		// The followed flag in the reply decides the style. A value of 1 shows the grey "added"
		// state, and any other value shows the primary "follow" button again.
		this.followHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						int isFollowed = Utils.toIntValue(data.getString("followed"), 0);
						if (isFollowed == 1) {
							followBtnView.setText(getResources().getString(R.string.follow_added));
							followBtnView.setBackgroundResource(R.drawable.border_light_grey);
							followBtnView.setTextColor(getResources()
									.getColor(R.color.dark_grey));
						} else {
							followBtnView.setText(getResources().getString(R.string.add_follow));
							followBtnView.setBackgroundResource(R.drawable.border_primary_btn);
							followBtnView.setTextColor(getResources().getColor(R.color.white));
						}
					} else {
						Toast.makeText(
								context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		// Handles the item-detail reply, which drives everything else on the screen. The photo
		// fields must be parsed before printProInfo because fillSteps reads them, and the order
		// must be parsed before printProInfo because the button text and step rows depend on it.
		this.respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden on every reply, whether it succeeded or failed.
					dataLoadingBoxView.setVisibility(View.GONE);
					topBarRightView.setVisibility(View.VISIBLE);
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						forbidden = Utils.toIntValue(data.getString("forbidden"), 0);
						String proInfo = data.getString("item_info");
						// A success reply with no item_info is treated as a connection failure,
						// and nothing else is rendered.
						if (Utils.isNullOrEmpty(proInfo)) {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(getResources().getString(
									R.string.CONN_NOT_AVAILABLE));
							return;
						}
						try {
							item = new JSONObject(proInfo);
							// 旧版任务无旧步骤数据时跳转到新版任务页
							if(Utils.toIntValue(item.get("hasOldStepData"))==0){ 
								Bundle bundle = new Bundle(); 
								bundle.putString("pro_id", proId+""); 
								Intent intent = new Intent(context, TaskActivity.class); 
								intent.putExtras(bundle); 
								startActivity(intent);
								finish();
							}
							
							// The video is added before the covers so that it becomes slider child
							// 0. onSingleTapUp relies on that when pos is 0, and coverPhotosCount
							// counts it.
							setVideo(); // 显示视频

							if (item.has("photos")) {
								proPhotos = item.getString("photos");
								if (!Utils.isNullOrEmpty(proPhotos)) {
									try {
										photosArr = new JSONArray(proPhotos);
									} catch (Exception e) {
									}
								}
							}

							// listCoverPhotos sets the slide total from the slider's child count.
							// Running it after setVideo therefore gives the right total; for
							// example, a video plus 3 covers gives 1 + 3 = 4.
							if (item.has("cover_photos")) {
								coverPhotos = item.getString("cover_photos");
								listCoverPhotos(coverPhotos); // 显示封面轮播图
							}

							certificationVerified = Utils.toIntValue(data
									.getString("certification_verified"));
							phone = data.getString("phone");
							payType = data.getString("pay_type");
							myOrdersCount = Utils.toIntValue(data.getString("my_orders_count"));
							todayOrdersCount = Utils.toIntValue(data.getString("today_orders_count"));
							// An order id from the intent takes priority; the server's
							// target_order_id is used only when none was passed in.
							if (orderId == null) {
								orderId = data.getString("target_order_id");
							}
							// orderPhotos is used by fillSteps to show the photo already uploaded
							// for a step4 row.
							String orderStr = data.getString("target_order");
							if (!Utils.isNullOrEmpty(orderStr)) {
								order = new JSONObject(orderStr);
								if (order != null) {
									if (order.has("photos")) {
										orderPhotos = new JSONArray(order.getString("photos"));
									}
								}
							}
							printProInfo();

							setPhotoCounter(); // 在完成轮播图加载后再显示轮播图计数器

							if (Utils.toIntValue(item.getString("faved"), 0) == 1) {
								faved = true;
							}
							if (Utils.toIntValue(item.getString("liked"), 0) == 1) {
								liked = true;
							}

							if (Utils.isNullOrEmpty(item.getString("post_date_passed"))) {

							}

							// Scrolls back to the top after the content height has changed, so the
							// page opens at the title.
							if (showInfoBody == 1) {

								scrollBoxView.setVisibility(View.VISIBLE);
								scrollBoxView.smoothScrollTo(0, 0); // 滚动至顶部
								scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
								botBarBoxView.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
						}
					} else {
						// A MEMBER_ONLY message opens the circle-join dialog instead of the error
						// box. Other messages are shown in the failed box. error404 is shown as a
						// toast, and anything else falls back to the connection message.
						String error404 = data.getString(LesConst.ERROR_404);
						String errorMsg = data.getString(LesConst.ERROR_MSG);
						if (!Utils.isNullOrEmpty(errorMsg)) {
							if (LesConst.MEMBER_ONLY.equals(errorMsg)) {
								popupJoinCircleComfirmDialog();
							} else {
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(errorMsg);
							}
						} else {
							if (!Utils.isNullOrEmpty(error404)) {
								Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
							} else {
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(getResources().getString(
										R.string.CONN_NOT_AVAILABLE));
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		// The item request starts only after respHandler is assigned, because PullThread posts to
		// it.
		new PullThread().start();

		// On success it records the new order id, updates the local order counts and rebuilds the
		// step rows. The rebuild lets checkDataInputs enable the data inputs now that an order
		// exists. On failure, a LOGGED_IN value opens the login window, and an ERROR_500 text is
		// shown as a toast.
		joinInHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					Bundle data = msg.getData();
					int status = msg.what;

					if (status == LesConst.YES) {
						Toast.makeText(
								context, getString(R.string.part_in_done), Toast.LENGTH_SHORT)
								.show();
						buyNowView.setText(getString(R.string.submit));
						orderId = data.getString("order_id");
						myOrdersCount += 1;
						todayOrdersCount += 1;
						fillSteps();
					} else {
						String loginTag = data.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loginTag)) {
							popupLoginWindow(null);
							return;
						}

						String submitErr = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(submitErr)) {
							Toast.makeText(context, submitErr, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									context,
									getResources().getString(R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_POSTING_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// On success the button label follows the status just sent. Finished, approved and
		// not-approved each have their own label, and any other status reads "waiting for check".
		// The button is then made unclickable.
		this.updateOrderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						Toast.makeText(
								context, 
								getResources().getString(R.string.ACTION_SUCCEED), 
								Toast.LENGTH_SHORT
							).show();
						if((LesConst.ORDER_FINISHED+"").equalsIgnoreCase(newOrderStatus)){
							buyNowView.setText(getString(R.string.finished));
						}else if((LesConst.ORDER_APPROVED+"").equalsIgnoreCase(newOrderStatus)){
							buyNowView.setText(getString(R.string.task_check_0));
						}else if((LesConst.ORDER_NOT_APPROVED+"").equalsIgnoreCase(newOrderStatus)){
							buyNowView.setText(getString(R.string.task_check_11));
						}else{
							buyNowView.setText(getString(R.string.waiting_for_check));
						}
						buyNowView.setClickable(false);
					} else {
						Toast.makeText(
								context, 
								getResources().getString(R.string.service_unavailable), 
								Toast.LENGTH_SHORT
								).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							context, 
							getResources().getString(R.string.service_unavailable), 
							Toast.LENGTH_SHORT
							).show();
				}
			}
		};

		// Only success replies are parsed. Failures and parse errors leave the promotion flipper
		// as it was.
		this.promotionsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						parseAppPromotions(data);
					}
				} catch (Exception e) {

				}
			}
		};

		// Failures leave the related-items list empty and its title hidden.
		this.relItemsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						parseRelItems(data);
					}
				} catch (Exception e) {

				}
			}
		};

		// The toggle direction comes from the new fav_count. A count at or above the stored one
		// counts as favourited; for example, stored 5 with reply 6 shows favourited, and reply 4
		// shows not favourited. The new count is then stored for the next comparison.
		this.favItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						int favCount = Utils.toIntValue(data.getString("fav_count"));
						if (favCount >= proFavCount) {
							faved = true;
							favIconView.setImageResource(R.drawable.wish_on);
							favTextView.setText(getResources().getString(R.string.faved));
							favTextView.setTextColor(getResources()
									.getColor(R.color.app_color));
						} else {
							faved = false;
							favIconView.setImageResource(R.drawable.wish);
							favTextView.setText(getResources().getString(R.string.wish));
							favTextView.setTextColor(getResources().getColor(
									R.color.dark_grey));
						}
						proFavCount = Utils.toIntValue(favCount);
					} else {
						Toast.makeText(
								context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
		
		// A successful post closes the interaction dialog; on failure the dialog stays open, so
		// the text can be sent again.
		this.singlePostInteractionHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						Toast.makeText(
								context,
								getResources().getString(R.string.sended),
								Toast.LENGTH_SHORT
							).show();
						if(null!=singleItemInteractionsDialogView){
							singleItemInteractionsDialogView.cancel();
						}
					} else {
						Toast.makeText(
								context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, 
							getResources().getString(R.string.data_unloaded), 
							Toast.LENGTH_SHORT
							).show();
				}
			}
		};
		
		// A like_count above the stored count means the item is now liked; for example, 10 to 11
		// shows "liked" and 11 to 10 shows "like". The new count is stored afterwards.
		this.likeItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						int like_count = Utils.toIntValue(data.getString("like_count"));
						proLikesCountView.setText(""+like_count);
						if (like_count <= proLikeCount) {
							proLikeBtnView.setText(getResources().getString(R.string.like));
						} else {
							proLikeBtnView.setText(getResources().getString(R.string.liked));
						}
						proLikeCount = Utils.toIntValue(like_count);
					} else {
						Toast.makeText(
								context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
		
		// Shared by sendMsg and sendBarginMsg; both only need a posted or failed toast.
		this.msgHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					if (status == LesConst.YES) {
						Toast.makeText(context,
								getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(
								context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}

		};

		this.postReportDataHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					if (status == LesConst.YES) {
						Toast.makeText(
								context,
								getResources().getString(R.string.flag_posted),
								Toast.LENGTH_SHORT).show();
					} else {
						// On failure the server's SUBMIT text is shown as it is.
						Bundle data = msg.getData();
						String submitErr = data.getString(LesConst.SUBMIT);
						Toast.makeText(context, submitErr, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		// The returned reviews replace item's reviews, so later tab switches show the new counts.
		// The open review dialog is then refreshed through setReviewData.
		this.postReviewDataHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						try {
							String arr = data.getString("reviews");
							JSONArray reviewsArr = new JSONArray(arr);
							if (item != null) {
								item.put("reviews", reviewsArr);
							}
							setReviewData(reviewsArr);
						} catch (Exception e) {

						}
					} else {
						Toast.makeText(
								context,
								getResources().getString(R.string.POST_FAILED),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(
							context,
							getResources().getString(R.string.POST_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		this.downloadPhotoHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				int status = msg.what;
				Bundle data = msg.getData();
				// res_msg is read before the try block, so the catch can still show the message
				// that saveFileRunnable supplied.
				String resMsg = data.getString("res_msg");
				try {
					if (status == LesConst.YES) {
						Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Runs on PullThread. It sends item_id, plus order_id when one is known, to /app/item and
	 * fills msg with the reply. When the request throws, msg is posted unchanged.
	 */
	private void pullData(Message msg) {
		try {
			// 组装参数
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("item_id", proId + "");
			if (!Utils.isNullOrEmpty(orderId)) {
				paramMap.put("order_id", orderId + "");
			}
			String endPoint = LesConst.WEB_SERVICE_ROOT + "/app/item";
			String resultJson = new RequestWS().request(context, paramMap, endPoint);
			MsgWrapper.wrap(resultJson, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ShowTopItemsWS returns its reply as a string inside this call. Callers therefore run this
	 * method off the main thread and let promotionsHandler render the result.
	 */
	protected void loadAppPromotions() {
		try {
			ShowTopItemsWS getter = new ShowTopItemsWS();
			String resMsg = getter.request(context, null, null, LesConst.TOP_5);

			Message msg = new Message();
			MsgWrapper.wrap(resMsg, msg);

			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from PullThread after the item reply has been posted. The related-items request
	 * therefore runs on the same worker thread, after the item request.
	 */
	protected void loadRelItems() {
		try {
			// 组装参数
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("item_id", proId + "");
			String endPoint = LesConst.WEB_SERVICE_ROOT + "/app/item/relatives";
			RequestWS getter = new RequestWS();
			String resMsg = getter.request(context, paramMap, endPoint);

			Message msg = new Message();
			MsgWrapper.wrap(resMsg, msg);
			relItemsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the rrl array and appends one row view per entry built by ProductListRowAdapter. The
	 * title is shown only when at least one entry exists, and rows are added without clearing
	 * earlier ones.
	 */
	private void parseRelItems(Bundle data) {
		String arr = data.getString("rrl");
		if (!Utils.isNullOrEmpty(arr)) {
			try {
				JSONArray relItemsArr = new JSONArray(arr);
				if (relItemsArr.length() > 0) {
					bottomResultsBoxTitleView.setVisibility(View.VISIBLE);
				}
				
				ProductListRowAdapter adapter = new ProductListRowAdapter(context,
						R.layout.product_item_row, relItemsArr, commonActivityListener);
				adapter.addViews();
				List<View> items = adapter.getItems();

				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						View item = items.get(i);
						bottomResultsBoxView.addView(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits on single spaces and inflates one tag chip per piece. Categories and tags both go
	 * into the same box, so "a b" from cats and "c" from tags give three chips.
	 */
	private void addItemTags(String tags) {
		LayoutInflater inflater = LayoutInflater.from(context);
		String[] tagsArr = tags.split(" ");
		for (String itemTag : tagsArr) {
			View tagItem = inflater.inflate(R.layout.tag_item_on, null);
			((TextView) tagItem.findViewById(R.id.itemName)).setText(itemTag);
			proTagsBoxView.addView(tagItem);
		}
	}

	/**
	 * Copies item fields into the views in a fixed order. JSONObject.getString throws when a key
	 * is missing, so one absent key stops everything after it, and the exception text is shown as
	 * a long toast. Steps are built near the end, after price, copies and type fields are set,
	 * because fillSteps and calculateOrderSteps read them.
	 */
	private void printProInfo() {
		try {
			String title = item.getString("title");
			proTitleView.setText(title);

			// 评分
			try {
				JSONArray reviewsArr = item.getJSONArray("reviews");
				if (reviewsArr != null) {
					for (int i = 0; i < reviewsArr.length(); i++) {
						JSONObject objJson = reviewsArr.getJSONObject(i);
						if (objJson.has("stats_review")) {
							Utils.toIntValue(objJson.getString("stats_review"));
						}
					}
				}
			} catch (Exception e) {
			}

			String addTime = item.getString("add_time");
			proPostTimeView.setText(addTime + " 发布");
			
			posterId = item.getString("adder_id");

			String posterName = item.getString("adder_name");
			String posterPhotoUrl = item.getString("adder_avatar");
			proPosterView.setText(posterName);
			proPosterView.setTag(posterId);
	
			if (!Utils.isNullOrEmpty(posterPhotoUrl)) {
				try {
					// GIF avatars go through loadImage, and all other images go through Glide;
					// load errors are ignored, so the view keeps its placeholder.
					if (posterPhotoUrl.endsWith("gif") || posterPhotoUrl.endsWith("GIF")) {
						loadImage(posterPhotoView, posterPhotoUrl);
					} else {
						Glide.with(context).load(posterPhotoUrl).into(posterPhotoView);
					}
				} catch (Exception e) {
				}
			}
			posterPhotoView.setTag(posterId);
			// Used when the item has no adder_points or adder_level.
			String points = "0",level="Lv1";
			if (item.has("adder_points")) {
				points = item.getString("adder_points");
			}
			pointsView.setText(points);
			
			if (item.has("adder_level")) {
				level = item.getString("adder_level");
			}
			levelView.setText(level);

			// windowWidth is static, so it is measured once and shared by later instances of this
			// activity.
			if (windowWidth == 0) {
				windowWidth = Utils.getWindowWidth(this);
			}
			// The description is escaped first. Each URL found is then replaced by its formatted
			// link form, and String.replace swaps every occurrence of that URL.
			proDetail = Utils.escapeHtml(item.getString("desc"));
			// 在这里把链接变蓝、可点击
			List<String> obj = Utils.parseUrlLink(proDetail);
			if (obj != null && obj.size() > 0) {
				for (String urlLink : obj) {
					proDetail = proDetail.replace(urlLink, Utils.formatUrlLink(urlLink));
				}
			}

			
		    if(item.has("adder_member")){
				isAdderMember=Utils.toIntValue(item.getString("adder_member"));
		    }
		    
			if(isAdderMember == 1){
				memberIconView.setVisibility(View.VISIBLE);
			}

			// An empty description hides the WebView. Otherwise CSS is added and the HTML is
			// loaded with WEBSITE_ROOT as the base, so relative links resolve against the site.
			// The imagelistener object is the target of the script that WebViewClientMonitor
			// injects.
			if (Utils.isNullOrEmpty(proDetail)) {
				proTextView.setVisibility(View.GONE);
			} else {
				proDetail = Utils.addCss(proDetail);
				initCommonWebView(this.proTextView, windowWidth);
				proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
				proTextView.addJavascriptInterface(new JavascriptInterface(this, proId+"", proDetail), "imagelistener");
				proTextView.setWebViewClient(new WebViewClientMonitor());
			}

			String cats = item.getString("cats").trim();
			if (!Utils.isNullOrEmpty(cats)) {
				addItemTags(cats);
			}

			String tags = item.getString("tags");
			if (!Utils.isNullOrEmpty(tags)) {
				addItemTags(tags);
			}

			String readsCount = item.getString("views_count");
			proReadsCountView.setText(readsCount);

			if (liked) {
				proLikeBtnView.setText(getString(R.string.liked));
			}
			proLikeCount = Utils.toIntValue(item.getString("likes_count"));
			proLikesCountView.setText(proLikeCount + "");

			if (faved) {
				favIconView.setImageResource(R.drawable.wish_on);
				favTextView.setText(getResources().getString(R.string.faved));
				favTextView.setTextColor(getResources().getColor(
						R.color.app_color));
			}
			proFavCount = Utils.toIntValue(item.getString("favs_count"));

			proFooterView.setVisibility(View.VISIBLE);

			priceLstSet = item.getString("price").trim();
			if (!Utils.isNullOrEmpty(priceLstSet)) {
				// The price field is a JSON object whose "p" key holds the amount that is shown
				// and shared.
				JSONObject jItem = new JSONObject(priceLstSet);
				priceLst = jItem.getString("p");
				itemPricesView.setText(context.getResources().getString(R.string.money_rmb) + priceLst);
				itemPricesView.setVisibility(View.VISIBLE);
			}

			String recommendDesc = item.getString("recommend_desc").trim();
			if (!Utils.isNullOrEmpty(recommendDesc)) {
				recommendBoxView.setVisibility(View.VISIBLE);
				recommendDescView.setText(Utils.decodeUTF8(recommendDesc));
			}
			
			String tradeReasonDesc = item.getString("trade_reason_desc").trim();
			if (!Utils.isNullOrEmpty(tradeReasonDesc)) {
				tradeReasonBoxView.setVisibility(View.VISIBLE);
				tradeReasonDescView.setText(Utils.decodeUTF8(tradeReasonDesc));
			}

			onShelf = Utils.toIntValue(item.getString("on_shelf"));
			String guaranteeAmount = item.getString("guaranteeAmount").trim();
			// guaranteeAmount is read here, so a missing key still aborts the rest of
			// printProInfo.
			if (!Utils.isNullOrEmpty(guaranteeAmount)) {
			}

			String priceOri = item.getString("price_ori").trim();
			if (!Utils.isNullOrEmpty(priceOri)) {
				proPricesOriView.setText(getResources().getString(R.string.money_rmb) + priceOri);
				proPricesOriView.setVisibility(View.VISIBLE);
			}

			proInventory = Utils.toIntValue(item.getString("inventory"));

			String deliveryFee = item.getString("deliveryFee");
			if(item.has("part_count")){
				// get(...) + "" accepts both numeric and string JSON values.
				partCount = item.get("part_count")+"";
			}
			if(item.has("earn_count")){
				earnCount = item.get("earn_count")+"";
			}

			// The total copies are the remaining inventory plus those already taken. For example,
			// inventory 8 and part_count 2 put 10 in place of "#". The earnings template uses "$"
			// as its placeholder instead.
			inventoryCountView.setText(context.getString(R.string.f_001).replace("#", (Utils.toIntValue(proInventory)+Utils.toIntValue(partCount))+""));
			partCountView.setText(context.getString(R.string.f_002).replace("#", partCount+""));
			earnCountView.setText(context.getString(R.string.f_003).replace("$", earnCount+""));

			productType = item.getString("product_type");
			postTime = item.getString("post_time");
			postTimeStatus = item.getInt("post_time_status");
			checkTime = item.getString("check_time");
			checkTimeStatus = item.getInt("check_time_status");
			maxCount = item.getString("max_count");	
			supports = item.getString("supports");
			recharge = item.getString("recharge");
			// A missing recharge amount is shown as 0.
			if (Utils.isNullOrEmpty(recharge)) {
				recharge = "0";
			}
			if(item.has("recharge_payed")){
				rechargePayed = Utils.toIntValue(item.get("recharge_payed"));
			}
			stepCount = item.get("step_count")+"";
			
			itemType = item.getString("item_type");
			
			// Non-empty links JSON replaces any previous link rows with one view per entry built
			// by JsonLinkListAdapter.
			String linksJson = item.getString("links");
			if (!Utils.isNullOrEmpty(linksJson)) {
				linkListView.setVisibility(View.VISIBLE);
				linksArr = new JSONArray(linksJson);
				linkListView.removeAllViews();
				JsonLinkListAdapter adapter = new JsonLinkListAdapter(context, activityListener, linksArr, false);
				adapter.addViews();
				List<View> items = adapter.getItems();
				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						View item = items.get(i);
						linkListView.addView(item);
					}
				}
			}

			// The button label is chosen in priority order: off shelf, suspended, refund checking,
			// expired, and then an existing non-canceled order's status text. Only when none of
			// these apply does it invite the user to join.
			if(onShelf == LesConst.ITEM_OFF){
				buyNowView.setText(getString(R.string.info_offshelf));
				buyNowView.setTextColor(getResources().getColor(R.color.light_black));
				buyNowView.setClickable(false);
				buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
			}else if(onShelf == LesConst.ITEM_SUSPENDED){
				buyNowView.setText(getString(R.string.on_shelf2));
				buyNowView.setTextColor(getResources().getColor(R.color.mred));
				buyNowView.setClickable(false);
				buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
			}else if(onShelf == LesConst.ITEM_REFUND_CHECKING){
				buyNowView.setText(getString(R.string.info_refunding));
				buyNowView.setTextColor(getResources().getColor(R.color.light_black));
				buyNowView.setClickable(false);
				buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
			}else if(postTimeStatus==0){
				buyNowView.setText(getString(R.string.info_expired));
				buyNowView.setTextColor(getResources().getColor(R.color.light_black));
				buyNowView.setClickable(false);
				buyBoxView.setBackgroundResource(R.drawable.border_light_grey);
			}else{
				if(null!=order&&Utils.toIntValue(order.get("status"))!=LesConst.ORDER_CANCELED){
					buyNowView.setText(order.getString("status_text"));
				}else{
					buyNowView.setText(getString(R.string.part_now));
				}
			}
			
			taskPostTimeView.setText(Utils.getTimeText(context, postTime));
			taskCheckTimeView.setText(Utils.getTimeText(context, checkTime));
			taskMaxCountView.setText(Utils.getMaxCountText(maxCount, context));
			taskSupportsView.setText(Utils.getSupportsText(supports));
			taskPriceView.setText(context.getResources().getString(R.string.money_rmb) + priceLst);
			// Uses the same inventory plus participants sum as the copies line above.
			taskCopiesView.setText( (Utils.toIntValue(proInventory)+Utils.toIntValue(partCount))+"");
			taskRechargeView.setText(recharge + getString(R.string.money_rmb1));
			if(rechargePayed == 1){
				taskRechargePayedView.setVisibility(View.VISIBLE);
			}
			// calculateOrderSteps reads the EditText in each row, so fillSteps must build the rows
			// first.
			fillSteps();
			calculateOrderSteps();
			
			// Auction items get the auction panel and auction button. Every other type gets the
			// interaction and buy boxes.
			if ("auction".equals(this.itemType)) {
				String beginsDate = item.getString("auction_begins_date").trim();
				String beginsTime = item.getString("auction_begins_time").trim();
				String endsDate = item.getString("auction_ends_date").trim();
				String endsTime = item.getString("auction_ends_time").trim();
				String stepPrice = item.getString("auction_step_price").trim();
				beforeAfter = Utils.toIntValue(item.getString("before_after"));
				String beforeAfterText = item.getString("before_after_text").trim();
				String nextPrice = item.getString("auction_next_price").trim();
				int firstAuction = Utils.toIntValue(item.getString("first_auction"));
				if (firstAuction == 0) {
					auctionNowView.setText(getResources().getString(R.string.auction_now));
				}

				this.proAuctionBoxView.setVisibility(View.VISIBLE);

				beginsDateTextView.setText(beginsDate);
				beginsTimeTextView.setText(beginsTime);
				endsDateTextView.setText(endsDate);
				endsTimeTextView.setText(endsTime);
				stepPriceTextView.setText(getResources().getString(R.string.money_rmb) + stepPrice);

				auctionBoxView.setVisibility(View.VISIBLE);
				auctionInfoBoxView.setVisibility(View.VISIBLE);

				// 0 shows the time until the start, 1 the time until the end, and 2 the
				// begin-to-end text alone.
				if (beforeAfter == 0) {
					auctionInfoHeaderView.setText(getResources().getString(R.string.begins_to_now));
					auctionInfoTextView.setText(beforeAfterText
							+ getResources().getString(R.string.after_header));
				} else if (beforeAfter == 1) {
					auctionInfoHeaderView.setText(getResources().getString(R.string.ends_from_now));
					auctionInfoTextView.setText(beforeAfterText
							+ getResources().getString(R.string.after_header));
				} else if (beforeAfter == 2) {
					auctionInfoHeaderView.setText(getResources().getString(R.string.begins_ends_header));
					auctionInfoTextView.setText(beforeAfterText);
				}
			} else {
				interactionBoxView.setVisibility(View.VISIBLE);
				buyBoxView.setVisibility(View.VISIBLE);
			}
			
			String timeBeginsDate = item.getString("time_begins_date").trim();
			String timeBeginsTime = item.getString("time_begins_time").trim();
			String timeEndsDate = item.getString("time_ends_date").trim();
			String timeEndsTime = item.getString("time_ends_time").trim();
			timeBeforeAfter = Utils.toIntValue(item.getString("time_before_after"));
			timeBeforeAfterText = item.getString("time_before_after_text").trim();
			
			// The time box appears when either date is present. Its visibility later decides
			// whether the buy click checks timeBeforeAfter.
			if(!Utils.isNullOrEmpty(timeBeginsDate) || !Utils.isNullOrEmpty(timeEndsDate)){
				this.proTimeBoxView.setVisibility(View.VISIBLE);
			}
			timeBeginsDateTextView.setText(timeBeginsDate);
			timeBeginsTimeTextView.setText(timeBeginsTime);
			timeEndsDateTextView.setText(timeEndsDate);
			timeEndsTimeTextView.setText(timeEndsTime);

			// 抽奖结果
			int isLottery = Utils.toIntValue(item.getString("is_lottery"));
			String lotteryResult = item.getString("lottery_result");
			// Shown only for lottery items that have a result. The winner's user id goes into the
			// photo box tag, which the click listener uses to open that user's home page.
			if (isLottery == 1 && !Utils.isNullOrEmpty(lotteryResult)) {
				this.proLotteryBoxView.setVisibility(View.VISIBLE);
				try {
					JSONObject lotteryResultObj = new JSONObject(lotteryResult);
					proLotteryDrawTimeView.setText(getString(R.string.lottery_result_draw_time)
							+ getString(R.string.coma)
							+ lotteryResultObj.getString("draw_time"));
					lotteryUserPhotoBoxView.setTag(lotteryResultObj.getString("lottery_user_id"));
					String lotteryUserPhotoUrl = lotteryResultObj.getString("lottery_user_avatar");
					if (!Utils.isNullOrEmpty(lotteryUserPhotoUrl)) {
						try {
							Glide.with(context).load(lotteryUserPhotoUrl).into(lotteryUserPhotoView);
						} catch (Exception e) {
						}
					}
					
					int lotteryUserIsMember = Utils.toIntValue(lotteryResultObj.getString("lottery_user_member"));
					if (lotteryUserIsMember == 1) {
						lotteryMemberIconView.setVisibility(View.VISIBLE);
					}
					String lotteryUserName = lotteryResultObj.getString("lottery_user_name");
					lotteryUserNameView.setText(lotteryUserName);
					String partTime = lotteryResultObj.getString("post_time");
					lotteryPostTimeView.setText(getString(R.string.part_time) + getString(R.string.coma) + partTime);
				} catch (Exception e) {
				}
			}
			
			
			if (Utils.toDoubleValue(deliveryFee) == 0) {
				proDeliveryFeeView.setText(getResources().getString(R.string.dfee_free));
			} else {
				proDeliveryFeeView.setText(getResources().getString(R.string.dfee_header)+" "+deliveryFee);
			}

			// Any inventory at or below 0 is shown as 0.
			if (proInventory <= 0) {
				proInventoryView.setText(getResources().getString(R.string.inventory) + " 0");
			} else {
				proInventoryView
						.setText(getResources().getString(R.string.inventory) + " " + proInventory);
			}
			
			if(1 == Utils.toIntValue(item.getString("adder_followed"))){
				followBtnView.setText(getResources().getString(R.string.follow_added));
				followBtnView.setBackgroundResource(R.drawable.border_light_grey);
				followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
			}
			
			boundaryPriceLstSet = item.getString("boundary_price").trim();
			if (!Utils.isNullOrEmpty(boundaryPriceLstSet)) {
				JSONObject jItem = new JSONObject(boundaryPriceLstSet);
				boundaryPriceLst = jItem.getString("p");
			}
			
		} catch (Exception e) {
			Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Works only after reviewDialogView has been built, because it updates that dialog's three
	 * rating buttons. It uses the reviews entry whose name equals reviewField, puts each button's
	 * count in its label, and highlights the button whose tag equals the user's own review when
	 * reviewed is 1.
	 */
	private void setReviewData(JSONArray reviewsArr) {
		if (reviewsArr == null || reviewsArr.length() == 0) {
			return;
		}
		int reviewArrLen = reviewsArr.length();
		for (int m = 0; m < reviewArrLen; m++) {
			try {
				JSONObject reviewJson = reviewsArr.getJSONObject(m);
				String name = reviewJson.getString("name");
				if (!name.equals(reviewField)) {
					continue;
				}

				int reviewed = Utils.toIntValue(reviewJson.getString("reviewed"));
				String review = reviewJson.getString("review");
				String goodCount = reviewJson.getString("good_review");
				String normalCount = reviewJson.getString("normal_review");
				String badCount = reviewJson.getString("bad_review");
				TextView goodOneView = ((TextView) this.reviewDialogView.findViewById(R.id.goodOne));
				goodOneView.setText(getResources().getString(R.string.review_text_1) + "・"
						+ goodCount);
				if (reviewed == 1 && goodOneView.getTag().equals(review)) {
					goodOneView.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
					goodOneView.setTextColor(getResources().getColor(R.color.white));
				} else {
					goodOneView.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
					goodOneView.setTextColor(getResources().getColor(R.color.black));
				}
				TextView normalOneView = ((TextView) this.reviewDialogView.findViewById(R.id.normalOne));
				normalOneView.setText(getResources().getString(R.string.review_text_2) + "・"
						+ normalCount);
				if (reviewed == 1 && normalOneView.getTag().equals(review)) {
					normalOneView.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
					normalOneView.setTextColor(getResources().getColor(R.color.white));
				} else {
					normalOneView.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
					normalOneView.setTextColor(getResources().getColor(R.color.black));
				}
				TextView badOneView = ((TextView) this.reviewDialogView.findViewById(R.id.badOne));
				badOneView.setText(getResources().getString(R.string.review_text_3) + "・"
						+ badCount);
				if (reviewed == 1 && badOneView.getTag().equals(review)) {
					badOneView.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
					badOneView.setTextColor(getResources().getColor(R.color.white));
				} else {
					badOneView.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
					badOneView.setTextColor(getResources().getColor(R.color.black));
				}

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Back closes this screen directly instead of leaving it to the default key handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Total slider slides, with the video included when there is one. The counter and both gesture
	 * callbacks rely on this value.
	 */
	int coverPhotosCount = 0;
	JSONArray coverPhotosArr = null;

	/**
	 * A non-empty video_url adds the video slide first and counts it as one slide.
	 */
	private void setVideo() {
		try {
			itemVideoUrl = item.getString("video_url").trim();
			if (!Utils.isNullOrEmpty(itemVideoUrl)) {
				coverPhotosCount++;
				this.proPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
				setProVideo(itemVideoUrl);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The total is computed before the covers are added, as existing children plus new covers.
	 * Each cover gets a slide_img_box view loaded with Glide, and load errors are ignored.
	 */
	private void listCoverPhotos(String coverPhotos) {
		if(Utils.isNullOrEmpty(coverPhotos)){
			return;
		}
		try {
			coverPhotosArr = new JSONArray(coverPhotos);
			if (coverPhotosArr.length() > 0) {
				this.proPhotosBoxView.setVisibility(View.VISIBLE);
				hasTopSlide = true;
			}
			coverPhotosCount = itemPhotosFlipperView.getChildCount() + this.coverPhotosArr.length();
			for (int i = 0; i < this.coverPhotosArr.length(); i++) {
				View view = View.inflate(context, R.layout.slide_img_box, null);
				ImageView itemPhotoView = (ImageView) view.findViewById(R.id.itemPhoto);
				String itemPhotoUrl = this.coverPhotosArr.getJSONObject(i).getString("url");
				
				try{
					Glide.with(context).load(itemPhotoUrl).into(itemPhotoView);
				}catch(Exception e){}

				if (i == 0) {
					this.imageUrl = itemPhotoUrl; // 用于分享图标获取
				}

				itemPhotosFlipperView.addView(view);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Shows the 1-based position; for example, displayed child 2 of 4 slides gives "3/4".
	 */
	private void setPhotoCounter() {
		// 设置内容
		int index = itemPhotosFlipperView.getDisplayedChild();
		photoCounterView.setText((index + 1) + "/" + coverPhotosCount);
		// 设置出现方式
		photoCounterView.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the video slide as a slide_video_box view whose image is loaded from the video URL with
	 * Glide; the slide's views are kept in videoItemBoxView and videoItemView.
	 */
	private void setProVideo(String itemVideoUrl) {
		LayoutInflater inflater = LayoutInflater.from(TaskOldActivity.this);
		View view = inflater.inflate(R.layout.slide_video_box, null);
		videoItemBoxView = (FrameLayout) view.findViewById(R.id.videoItemBox);
		videoItemView = (ImageView) view.findViewById(R.id.videoItem);
		Glide.with(this).load(itemVideoUrl).into(videoItemView);
		itemPhotosFlipperView.addView(view);
	}

	/**
	 * Posts to /app/addfavorite on a worker thread; favItemHandler works out the new state from
	 * the returned count.
	 */
	private void favItem() {
		new Thread() {
			public void run() {
				// 组装参数
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("item_id", proId + "");
				String endPoint = LesConst.WEB_SERVICE_ROOT + "/app/addfavorite";
				RequestWS getter = new RequestWS();
				String resMsg = getter.request(context, paramMap, endPoint);

				Message msg = new Message();
				MsgWrapper.wrap(resMsg, msg);
				favItemHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Posts to /app/like on a worker thread; likeItemHandler works out the new state from the
	 * returned count.
	 */
	private void likeItem() {
		new Thread() {
			public void run() {
				// 组装参数
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("item_id", proId + "");
				String endPoint = LesConst.WEB_SERVICE_ROOT + "/app/like";
				RequestWS getter = new RequestWS();
				String resMsg = getter.request(context, paramMap, endPoint);

				Message msg = new Message();
				MsgWrapper.wrap(resMsg, msg);
				likeItemHandler.sendMessage(msg);
			}
		}.start();
	}
	private CommonDialog joinCircleComfirmDialogView=null; 

	/**
	 * Shown when the item is for members only. Both buttons finish this screen because the item
	 * cannot be viewed. Confirm routes by itemCircles: empty opens the membership page, "12" opens
	 * that circle, and "12,15" opens the circle list.
	 */
	private void popupJoinCircleComfirmDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if(null==joinCircleComfirmDialogView){
			joinCircleComfirmDialogView = new CommonDialog(context, view);
		}

		((TextView) joinCircleComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.item_circle_join_notice));
		
		TextView closeCmfDlgBtn=(TextView) joinCircleComfirmDialogView.findViewById(R.id.actCancel);
		closeCmfDlgBtn.setText(getResources().getString(R.string.forget_it));
		closeCmfDlgBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				joinCircleComfirmDialogView.cancel();
				finish();
			}
		});
		
		TextView comfirmDlgBtn=(TextView) joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
		comfirmDlgBtn.setText(getResources().getString(R.string.join_us_now));
		comfirmDlgBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				joinCircleComfirmDialogView.cancel();
				
				if (Utils.isNullOrEmpty(itemCircles)) { // 没有圈子时跳转到开通会员
					Intent intent = new Intent(context, OpenMembershipActivity.class);
					startActivity(intent);
				} else if (itemCircles.indexOf(",")==-1) {
					Bundle bundle = new Bundle();
					bundle.putString("circle_id", itemCircles);
					Intent intent = new Intent(context, CircleActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("item_list", itemCircles);
					Intent intent = new Intent(context, CircleListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				finish();
			}
		});
		
		joinCircleComfirmDialogView.show();
	}
	
	private CommonDialog sendMsgDialogView=null; // 通用布局窗口
	/**
	 * The input's tag stores msgType, OBJECT_SP and receiverId, and sendMsg splits it back apart.
	 * The hint template has "#" replaced by "@" and "T" by the receiver's name.
	 */
	private void popupSendMsgDialog(int msgType, String receiverId, String receiverName) {
		View view = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
		if(null==sendMsgDialogView){
			sendMsgDialogView = new CommonDialog(context, view);
		}

		((TextView) sendMsgDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.msg_seller_now));
		
		commonInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);		
		commonInpView.setText("");
		commonInpView.setTag(msgType + LesConst.OBJECT_SP + receiverId);
		commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").replace("T",receiverName));

		Button cancelBtn = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(activityListener);

		TextView finishBtn = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
		finishBtn.setTag(receiverId);
		finishBtn.setOnClickListener(activityListener);
	
		sendMsgDialogView.show();
	}

	TransparentDialog stepPhotoPickWindow = null;
	private void hideStepPhotoComfirmDialog() {
		if (this.stepPhotoPickWindow != null) {
			this.stepPhotoPickWindow.dismiss();
		}
	}
	/**
	 * The option listeners are attached only when the dialog is first created, because the same
	 * view is reused afterwards.
	 */
	private void popupStepPhotoComfirmDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.popup_step_photo_pick_box, null);
		if (null == this.stepPhotoPickWindow) {
			this.stepPhotoPickWindow = new TransparentDialog(context, view);

			LinearLayout opt1 = (LinearLayout) view.findViewById(R.id.step_pic_opt1);
			opt1.setOnClickListener(activityListener);
			LinearLayout opt2 = (LinearLayout) view.findViewById(R.id.step_pic_opt2);
			opt2.setOnClickListener(activityListener);
			
			((LinearLayout) view.findViewById(R.id.closePopupItemWrapper))
			.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				    stepPhotoPickWindow.dismiss();
				}
			});
		} else {
			stepPhotoPickWindow.dismiss();
		}
		this.stepPhotoPickWindow.getWindow().setWindowAnimations(R.style.share_animation);
		this.stepPhotoPickWindow.show();
	}
	
	private CommonDialog guaranteeComfirmDialogView=null;
	/**
	 * Shows a fixed guarantee notice; confirm only closes it.
	 */
	private void popupGuaranteeComfirmDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		if(null==guaranteeComfirmDialogView){
			guaranteeComfirmDialogView = new CommonDialog(context, view);
		}

		((TextView) guaranteeComfirmDialogView.findViewById(R.id.tipText)).setText(getResources()
				.getString(R.string.guarantee_notice));
		((TextView) guaranteeComfirmDialogView.findViewById(R.id.confirmDialogBtn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						guaranteeComfirmDialogView.cancel();
					}
				});
		guaranteeComfirmDialogView.show();
	}

	/**
	 * The poster tag is set to posterId in printProInfo, and only the part before OBJECT_SP is
	 * used as the receiver. Logged-out users get the login window instead.
	 */
	public void msgSeller() {
		int msgType = LesConst.USER_TO_USER;
		String receiverIdStr = proPosterView.getTag().toString();
		String[] receiverIdStrArr = receiverIdStr.split(LesConst.OBJECT_SP);
		String receiverId = receiverIdStrArr[0];
		String receiverName = proPosterView.getText().toString();
		if (AppConst.userState.isLoggedIn()) {
			popupSendMsgDialog(msgType, receiverId, receiverName);
		} else {
			popupLoginWindow(null);
		}
	}

	/**
	 * Reads the message type and receiver id from the input tag written by popupSendMsgDialog. It
	 * refuses empty text, sends on a worker thread and closes the dialog without waiting for the
	 * reply.
	 */
	public void sendMsg() {
		EditText commonInp = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		String receiverStr = commonInp.getTag().toString();
		String[] receiverStrArr = receiverStr.split(LesConst.OBJECT_SP);
		String msgType = receiverStrArr[0];
		String receiverId = receiverStrArr[1];
		String answerInp = commonInp.getText().toString();
		if (Utils.isNullOrEmpty(answerInp)) {
			Toast.makeText(context, "请输入私信内容", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			new Thread() {
				public void run() {
					String resMsg = new SendMsgWS().request(context, null, msgType, receiverId,
							answerInp);
					Message msg = new Message();
					MsgWrapper.wrap(resMsg, msg);
					msgHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendMsgDialogView.cancel();
	}

	/**
	 * Checks the offered price against boundaryPriceLst before sending. For example, with a
	 * boundary of 50, a "buy" item offer of 60 is refused and any other non-auction offer of 40 is
	 * refused. The message is sent as proId#amount#reason, such as "42#30#reason".
	 */
	public void sendBarginMsg() {
		String msgType = "" + LesConst.USER_TO_USER_BARGIN;
		String receiverIdStr = proPosterView.getTag().toString();
		String[] receiverIdStrArr = receiverIdStr.split(LesConst.OBJECT_SP);
		String receiverId = receiverIdStrArr[0];
		EditText barginInp = (EditText) barginDialogView.findViewById(R.id.barginInp);
		String barginMoney = barginInp.getText().toString().trim();
		
		if (Utils.toFloatValue(barginMoney) <= 0) {
			Toast.makeText(context, "价格必须大于0", Toast.LENGTH_SHORT).show();
			barginInp.requestFocus();
			
			return;
		}
		
		if("auction".equals(itemType)){
			
		} else if("buy".equals(itemType)){
			if(Utils.toFloatValue(boundaryPriceLst)<Utils.toFloatValue(barginMoney)){
				Toast.makeText(context, "超过最高价", Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			if(Utils.toFloatValue(barginMoney)<Utils.toFloatValue(boundaryPriceLst)){
				Toast.makeText(context, "低于最低价", Toast.LENGTH_LONG).show();
				return;
			}
		}

		EditText barginMsgInp = (EditText) barginDialogView.findViewById(R.id.msgInp);
		String barginMsg = barginMsgInp.getText().toString();

		if (Utils.isNullOrEmpty(barginMsg)) {
			Toast.makeText(context, getResources().getString(R.string.tell_reason), Toast.LENGTH_SHORT).show();
			barginMsgInp.requestFocus();
			return;
		}

		final String answerInp = proId+"#"+barginMoney+"#"+barginMsg;
		try {
			new Thread() {
				public void run() {
					String resMsg = new SendMsgWS().request(context, null, msgType, receiverId, answerInp);
					Message msg = new Message();
					MsgWrapper.wrap(resMsg, msg);
					msgHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		barginDialogView.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reads the rl array, adds one row per promotion to the top flipper and starts it flipping.
	 */
	private void parseAppPromotions(Bundle data) {
		String arr = data.getString("rl");
		if (!Utils.isNullOrEmpty(arr)) {
			resultsBox4TopView.setVisibility(View.VISIBLE);
			try {
				JSONArray promotionsArr = new JSONArray(arr);
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context,
						rootActivityListener, promotionsArr, false, true);
				adapter.addViews();
				List<View> items = adapter.getItems();
				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						View item = items.get(i);
						resultsBox4TopView.addView(item);
					}
				}
				resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on its own thread with type "product" and the chosen report text as detail;
	 * postReportDataHandler shows the outcome.
	 */
	private void submitReportData(final String desc) {
		new Thread() {
			public void run() {
				Looper.prepare();
				// 组装参数
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("item_id", proId + "");
				paramMap.put("type", "product");
				paramMap.put("detail", desc + "");
				String endPoint = LesConst.WEB_SERVICE_ROOT + "/profile/addflag";
				String resMsg = new RequestWS().request(context, paramMap, endPoint);

				Message msg = new Message();
				MsgWrapper.wrap(resMsg, msg);
				postReportDataHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * reviewField is read when the thread runs, so it carries the tab that is active at that
	 * moment.
	 */
	private void submitReviewData(final String review) {
		new Thread() {
			public void run() {
				Looper.prepare();
				// 组装参数
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("item_id", proId + "");
				paramMap.put("review_field", reviewField);
				paramMap.put("review", review);
				String endPoint = LesConst.WEB_SERVICE_ROOT + "/app/addreview";
				String resMsg = new RequestWS().request(context, paramMap, endPoint);

				Message msg = new Message();
				MsgWrapper.wrap(resMsg, msg);
				postReviewDataHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Uses posterId from printProInfo; followHandler updates the button from the followed flag in
	 * the reply.
	 */
	public void followUser() {
		new Thread() {
			public void run() {
				// 组装参数
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("user_id", posterId + "");
				String endPoint = LesConst.WEB_SERVICE_ROOT + "/users/item/follow";
				String resMsg = new RequestWS().request(context, paramMap, endPoint);

				Message msg = new Message();
				MsgWrapper.wrap(resMsg, msg);
				followHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Built once and rebound on every show. Offer and check counts come from item and fall back to
	 * 0 when the key is missing.
	 */
	protected void showSingleJsonItemOpts() {
		if (null == this.singleItemOptsDialogView) {
			View view = LayoutInflater.from(context).inflate(R.layout.single_product_opts_box, null);
			this.singleItemOptsDialogView = new TransparentDialog(context, view);
		} else {
			this.singleItemOptsDialogView.dismiss();
		}
		this.singleItemOptsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		try {
			int offerCount = item != null && item.has("offer_count")
					? Utils.toIntValue(item.getString("offer_count"), 0) : 0;
			int checkCount = item != null && item.has("check_count")
					? Utils.toIntValue(item.getString("check_count"), 0) : 0;

			((RelativeLayout) this.singleItemOptsDialogView.findViewById(R.id.optOfferBox))
					.setOnClickListener(activityListener);
			((TextView) this.singleItemOptsDialogView.findViewById(R.id.optOfferCount))
					.setText(offerCount + context.getResources().getString(R.string.times));
			((RelativeLayout) this.singleItemOptsDialogView.findViewById(R.id.optCheckBox))
					.setOnClickListener(activityListener);
			((TextView) this.singleItemOptsDialogView.findViewById(R.id.optCheckCount))
					.setText(checkCount + context.getResources().getString(R.string.times));
			((RelativeLayout) this.singleItemOptsDialogView.findViewById(R.id.msgBox))
					.setOnClickListener(activityListener);
			((RelativeLayout) this.singleItemOptsDialogView.findViewById(R.id.postSimilarBox))
					.setOnClickListener(activityListener);
			((RelativeLayout) this.singleItemOptsDialogView.findViewById(R.id.reportBox))
					.setOnClickListener(activityListener);

			((ImageView) this.singleItemOptsDialogView.findViewById(R.id.closePopup))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							singleItemOptsDialogView.dismiss();
						}
					});
			this.singleItemOptsDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the options dialog first so that only one bottom dialog is open at a time.
	 */
	protected void showSingleJsonItemInteractions() {
		if (null != this.singleItemOptsDialogView) {
			this.singleItemOptsDialogView.cancel();
		}
		if (null == this.singleItemInteractionsDialogView) {
			View view = LayoutInflater.from(context).inflate(R.layout.interaction_box, null);
			this.singleItemInteractionsDialogView = new TransparentDialog(context, view);
		} else {
			this.singleItemInteractionsDialogView.dismiss();
		}
		this.singleItemInteractionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
		try {
			((TextView) this.singleItemInteractionsDialogView.findViewById(R.id.submitInteractionBtn))
					.setOnClickListener(activityListener);

			((TextView) this.singleItemInteractionsDialogView.findViewById(R.id.closePopup))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							singleItemInteractionsDialogView.cancel();
						}
					});
			this.singleItemInteractionsDialogView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * AddInteractionWS takes the whole parameter map built in the submitInteractionBtn branch of
	 * the click listener.
	 */
	private void postSingleInteractionData(final Map<String, String> paramsMap) {
		new Thread() {
			public void run() {
				String resMsg = new AddInteractionWS().request(context, paramsMap);
				Message msg = new Message();
				MsgWrapper.wrap(resMsg, msg);
				singlePostInteractionHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Tap and fling logic for the cover slider, using pos and coverPhotosCount.
	 */
	public class MyGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(coverPhotosCount <= 0){
				return false;
			}
			
			// With a video, slide 0 opens the video player, and photo slides shift down by one.
			// For example, a video plus 3 photos at pos 2 opens the gallery at photo 1.
			if(pos == 0 && !Utils.isNullOrEmpty(itemVideoUrl)){ // 第0张图，且有视频
				Bundle bundle = new Bundle();
				bundle.putString("video_url", itemVideoUrl);
				Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				// 若有视频，则图片下标前移1
				int start = !Utils.isNullOrEmpty(itemVideoUrl) && pos > 0 ? pos - 1 : pos;
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId + "");
				bundle.putString("start", start + "");
				bundle.putString("entry_type", AppConst.COVER);
				Intent intent = new Intent(context, ProductPhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			return false;
		}

		/**
		 * A swipe to the left (start x greater than end x) moves forward, and a swipe to the right
		 * moves back; pos is kept between 0 and coverPhotosCount - 1. The method returns true only
		 * when the slide actually changed.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(coverPhotosCount <= 1){
				return false; // 无轮播或只有一张图则返回
			}
			
			try {
				if (e1.getX() > e2.getX()) {
					if (pos >= coverPhotosCount-1) {
						return false;
					}
					pos++;
					itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
					itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);

					itemPhotosFlipperView.setDisplayedChild(pos);
					setPhotoCounter();
				} else if (e1.getX() < e2.getX()) {
					if (pos <= 0) {
						return false;
					}
					pos--;
					itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
					itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);

					itemPhotosFlipperView.setDisplayedChild(pos);
					setPhotoCounter();
				} else {
					return false;
				}
				return true;
			} catch (Exception e) {
				// ignore
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}
	}

	/**
	 * Loads the item first and hands it to respHandler, then loads related items on the same
	 * thread.
	 */
	class PullThread extends Thread {
		public void run() {
			Looper.prepare();
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
			loadRelItems();
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * One listener for the page, its dialogs and the adapter rows, chosen by view id. Most actions
	 * check login first and open the login window when it fails.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {// 返回上级
				back();
			} else if (R.id.seeAllPosts == view.getId()
					|| R.id.lotteryUserPhotoBox == view.getId()) {
				// Both ids carry a user id in their tag.
				String userId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else if (R.id.goCheckLottery == view.getId()) {
                Intent intent = new Intent(context, ContactUsActivity.class);
				startActivity(intent);
			} else if (R.id.followBtn == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					followUser();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.contactItemPoster == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("user_id", posterId);
					Intent intent = new Intent(context, MyInteractionItemActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.cancelBtn == view.getId()) {
				if(null!=sendMsgDialogView){
					sendMsgDialogView.dismiss();
				}
			} else if (R.id.finishBtn == view.getId()) {
				sendMsg();
			
			}else if (R.id.groupNoticeBox == view.getId()) {
				Intent intent = new Intent(context, ContactUsActivity.class);
				startActivity(intent);
				
			}else if (R.id.searchBtnBox == view.getId()) {
				Intent intent = new Intent(context, SearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.shareItemBox == view.getId()) {
				// Sets the inherited share fields and calls shareProduct. The share image is
				// WEBSITE_ROOT plus the first OBJECT_SP-separated piece of proPhotos, when there
				// is one.
				itemId = proId + "";
				title = proTitleView.getText().toString();
				itemTypeShare = AppConst.TASK;
				String contentUrl = LesConst.WEBSITE_ROOT + "products/" + proId;

				description = title + " " + getString(R.string.bonus_title)
						+ context.getResources().getString(R.string.money_rmb) + priceLst + " - "
						+ getString(R.string.app_name) + " - " + contentUrl;
				if (!Utils.isNullOrEmpty(proPhotos)) {
					String[] photosArr = proPhotos.split(LesConst.OBJECT_SP);
					imageUrl = LesConst.WEBSITE_ROOT + photosArr[0];
				}
				shareProduct();
			
			} else if (R.id.shareBtn == view.getId()) {
				itemId = proId + "";
				title = proTitleView.getText().toString();
				itemTypeShare = AppConst.TASK;
				String contentUrl = LesConst.WEBSITE_ROOT + "products/" + proId;

				description = title + " " + getString(R.string.bonus_title)
						+ context.getResources().getString(R.string.money_rmb) + priceLst + " - "
						+ getString(R.string.app_name) + " - " + contentUrl;
				if (!Utils.isNullOrEmpty(proPhotos)) {
					String[] photosArr = proPhotos.split(LesConst.OBJECT_SP);
					imageUrl = LesConst.WEBSITE_ROOT + photosArr[0];
				}
				shareProduct();
			
				
			} else if (R.id.writeReviewBox == view.getId()) {
				// Builds the review dialog once. Tabs and notice panels are hidden for item fields
				// that are empty, and the title tab starts highlighted to match the initial
				// reviewField.
				if (AppConst.userState.isLoggedIn()) {
					if (reviewDialogView == null) {
						LayoutInflater inflater = LayoutInflater.from(context);
						View view2 = inflater.inflate(R.layout.review_window, null);
						reviewDialogView = new TransparentDialog(context, view2);

						TextView tab1View = (TextView) reviewDialogView.findViewById(R.id.titleTab);
						tab1View.setOnClickListener(activityListener);
						tab1View.setBackground(getResources().getDrawable(R.drawable.border_bottom_white_bg_nav_on));
						tab1View.setTextColor(getResources().getColor(R.color.black));
						tab1View.getPaint().setFakeBoldText(true);
						TextView descTab = (TextView) reviewDialogView.findViewById(R.id.descTab);
						descTab.setOnClickListener(activityListener);
						TextView picTab = (TextView) reviewDialogView.findViewById(R.id.picTab);
						picTab.setOnClickListener(activityListener);
						TextView videoTab = (TextView) reviewDialogView.findViewById(R.id.videoTab);
						videoTab.setOnClickListener(activityListener);
						TextView priceTab = (TextView) reviewDialogView.findViewById(R.id.priceTab);
						priceTab.setOnClickListener(activityListener);

						TextView titleNoticeView = (TextView) reviewDialogView.findViewById(R.id.titleNotice);
						TextView descNoticeView = (TextView) reviewDialogView.findViewById(R.id.descNotice);
						GridView photosGridNotice = (GridView) reviewDialogView.findViewById(R.id.photosGridNotice);
						FrameLayout videoItemBoxNotice = (FrameLayout) reviewDialogView.findViewById(R.id.videoItemBoxNotice);
						ImageView videoItemNoticeView = (ImageView) reviewDialogView.findViewById(R.id.videoItemNotice);
						TextView priceNoticeView = (TextView) reviewDialogView.findViewById(R.id.priceNotice);
						
						if (item != null) {
							try {
								String title = item.getString("title");
								if(Utils.isNullOrEmpty(title)){
									tab1View.setVisibility(View.GONE);
									titleNoticeView.setVisibility(View.GONE);
								}else{
									titleNoticeView.setText(title);
								}
								
								String desc = item.getString("desc");
								if(Utils.isNullOrEmpty(desc)){
									descTab.setVisibility(View.GONE);
									descNoticeView.setVisibility(View.GONE);
								}else{
									descNoticeView.setText(desc);
								}

								String price = item.getString("price");
								if(Utils.isNullOrEmpty(price)){
									priceTab.setVisibility(View.GONE);
									priceNoticeView.setVisibility(View.GONE);
								}else{
									priceNoticeView.setText(Utils.parsePrices(price));
								}

								String videoUrl = item.getString("video_url");
								if(Utils.isNullOrEmpty(videoUrl)){
									videoTab.setVisibility(View.GONE);
									videoItemBoxNotice.setVisibility(View.GONE);
								}else {
									try {
										Glide.with(context).load(videoUrl).into(videoItemNoticeView);
									} catch (Exception e) {
									}
								}
								
								String photos = item.getString("photos");
								if(Utils.isNullOrEmpty(photos)){
									picTab.setVisibility(View.GONE);
									photosGridNotice.setVisibility(View.GONE);
								}else{
									JSONArray photosArr = new JSONArray(photos);
									if(photosArr.length() == 0){
										picTab.setVisibility(View.GONE);
										photosGridNotice.setVisibility(View.GONE);
									}else{
										GridImageAdapter adapter = new GridImageAdapter(context,
												R.layout.grid_image_item, photosArr, activityListener);
										photosGridNotice.setAdapter(adapter);
									}
								}
								
							} catch (Exception e) {
							}
						}

						TextView goodOne = ((TextView) reviewDialogView.findViewById(R.id.goodOne));
						goodOne.setOnClickListener(activityListener);
						TextView normalOne = ((TextView) reviewDialogView.findViewById(R.id.normalOne));
						normalOne.setOnClickListener(activityListener);
						TextView badOne = ((TextView) reviewDialogView.findViewById(R.id.badOne));
						badOne.setOnClickListener(activityListener);

						((ImageView) reviewDialogView.findViewById(R.id.closePopup))
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										reviewDialogView.cancel();
									}
								});
					}

					JSONArray reviewsArr = null;
					if (item != null) {
						try {
							reviewsArr = item.getJSONArray("reviews");
						} catch (Exception e) {
						}
					}
					setReviewData(reviewsArr);

					reviewDialogView.getWindow().setWindowAnimations(R.style.share_animation);
					reviewDialogView.show();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.titleTab == view.getId()//
					|| R.id.descTab == view.getId()//
					|| R.id.picTab == view.getId()//
					|| R.id.videoTab == view.getId() //
					|| R.id.priceTab == view.getId()) {
				// Each tab's tag is its review field name. Tabs and notice panels are styled or
				// shown by comparing their tags with it, and the counts are then redrawn for that
				// field.
				reviewField = (String) view.getTag();

				LinearLayout reviewTabs = (LinearLayout) reviewDialogView
						.findViewById(R.id.reviewTabs);
				int tabLen = reviewTabs.getChildCount();

				for (int i = 0; i < tabLen; i++) {
					TextView tabView = (TextView) reviewTabs.getChildAt(i);
					if (reviewField.equals(tabView.getTag())) {
						tabView.setBackground(getResources().getDrawable(R.drawable.border_bottom_white_bg_nav_on));
						tabView.setTextColor(getResources().getColor(R.color.black));
						tabView.getPaint().setFakeBoldText(true);
					} else {
						tabView.setBackground(getResources().getDrawable(R.drawable.border_bottom_white_bg_nav_off));
						tabView.setTextColor(getResources().getColor(R.color.middle_grey));
						tabView.getPaint().setFakeBoldText(false);
					}
				}
				
				LinearLayout noticeBox = (LinearLayout) reviewDialogView.findViewById(R.id.noticeBox);
				int childCount = noticeBox.getChildCount();
				for(int j=0; j< childCount; j++){
					View v = noticeBox.getChildAt(j);
					if(reviewField.equals(v.getTag())){
						v.setVisibility(View.VISIBLE);
					}else{
						v.setVisibility(View.GONE);
					}
				}

				JSONArray reviewsArr = null;
				if (item != null) {
					try {
						reviewsArr = item.getJSONArray("reviews");
					} catch (Exception e) {
					}
				}
				setReviewData(reviewsArr);

			} else if (R.id.goodOne == view.getId()//
					|| R.id.normalOne == view.getId()//
					|| R.id.badOne == view.getId()) {
				// The tapped rating button's tag is the review value sent to the server.
				String reviewData = (String) view.getTag();
				submitReviewData(reviewData);
			} else if (R.id.favItemBox == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					favItem(); // 发送网络数据
				} else {
					popupLoginWindow(null);
				}
			} else if(R.id.likesBox == view.getId()){
				if (AppConst.userState.isLoggedIn()) {
					likeItem(); // 发送网络数据
				} else {
					popupLoginWindow(null);
				}

			} else if(R.id.bannerAd1 == view.getId()){
				Intent intent = new Intent(context, AboutShopActivity.class);
				startActivity(intent);
				
			} else if(R.id.contactSeller == view.getId()){
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("user_id", posterId);
					Intent intent = new Intent(context, MyInteractionItemActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}else if (R.id.interactionBox == view.getId()) {
				showSingleJsonItemOpts();
			}else if (R.id.optOfferBox == view.getId()) {
				if(AppConst.userState.isLoggedIn()){
					if(null!=singleItemOptsDialogView){
						singleItemOptsDialogView.cancel();
					}
					if (item != null) {
						TaskOldActivity.this.popupItemOfferDialog(item);
					}
				} else {
					popupLoginWindow(null);
				}
			}else if (R.id.optCheckBox == view.getId()) {
				if(AppConst.userState.isLoggedIn()){
					if(null!=singleItemOptsDialogView){
						singleItemOptsDialogView.cancel();
					}
					if (item != null) {
						TaskOldActivity.this.popupItemCheckDialog(item);
					}
				} else {
					popupLoginWindow(null);
				}
			}else if (R.id.msgBox == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("user_id", posterId);
					Intent intent = new Intent(context, MyInteractionItemActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}else if (R.id.postSimilarBox == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					if(null==item){
						Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
						return;
					}
					try{
						AppConst.proEditState.clear();
						//同类型任务预置
						AppConst.proEditState.setProductType(AppConst.TASK);
						String cat_ids = item.getString("cat_ids");
						String cats = item.getString("cats");
						String tags = item.getString("tags");
						AppConst.proEditState.setCats(cat_ids);
						AppConst.proEditState.setCatsName(cats);
						AppConst.proEditState.setTags(tags);
						goToProductCreate(item);
					}catch(Exception e){
						Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
					}
				} else {
					popupLoginWindow(null);
				}
			}else if (R.id.reportBox == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					popupFlagDialog();
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.submitInteractionBtn == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					try {
						EditText msgInpView = (EditText) singleItemInteractionsDialogView.findViewById(R.id.msgInp); 
						String inpText = msgInpView.getText().toString().trim();
						if (Utils.isNullOrEmpty(inpText)) {
							Toast.makeText(context, getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT).show();
						} else {
							String itemId = proId+""; 
							String itemType = AppConst.INTERACTION_PRODUCT;
							String notificationUserId = posterId;
							Map<String, String> paramsMap = new HashMap<>();
							paramsMap.put("item_id", itemId);
							paramsMap.put("item_type", itemType);
							paramsMap.put("detail", inpText);
							paramsMap.put("msg_type", AppConst.INTERACTION_MESSAGE_MSG);
							paramsMap.put("notification_user_id", notificationUserId);
							postSingleInteractionData(paramsMap);
							msgInpView.setText("");
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				} else {
					popupLoginWindow(null);
				}
			}else if (R.id.buyBox == view.getId() || R.id.auctionBox == view.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					if (onShelf == LesConst.ITEM_OFF) {
						Toast.makeText(context, getString(R.string.info_off_shelf), Toast.LENGTH_LONG)
								.show();
						return;
					} else if (onShelf == LesConst.ITEM_SUSPENDED) {
						Toast.makeText(context, getString(R.string.info_suspended_shelf), Toast.LENGTH_LONG)
								.show();
						return;
					} else if (onShelf == LesConst.ITEM_REFUND_CHECKING) {
						Toast.makeText(context, getString(R.string.info_refund_shelf), Toast.LENGTH_LONG)
								.show();
						return;
					}else if (AppConst.TASK.equalsIgnoreCase(productType) && postTimeStatus == 0) {
						Toast.makeText(context, getString(R.string.info_expired), Toast.LENGTH_LONG)
								.show();
						return;
					} else if ((AppConst.userState.getUserId() == Utils.toLongValue(posterId))) {
						popupConfirmWindow(getResources().getString(R.string.cannot_buy_self));
						return;
					}
					
					// 验证用户相关信息
					if (certificationVerified!=1 && AppConst.userState.getMyTransactionQuality() == 0) {
						popupVerifyComfirmDialog();
						return;
					}
					
					if(proTimeBoxView.getVisibility()==View.VISIBLE){
						if(timeBeforeAfter==0){
							Toast.makeText(context, getString(R.string.not_start), Toast.LENGTH_LONG).show();
							return;
						}else if(timeBeforeAfter==2){
							Toast.makeText(context, getString(R.string.ended), Toast.LENGTH_LONG).show();
							return;
						}
					}
				
					// For an existing order the button shows the order's status unless it is
					// canceled, and finished orders are refused. The step counts are recomputed at
					// this point so that step5 text typed since loading counts as filled in.
					if(!Utils.isNullOrEmpty(orderId) ){ 
						String statusText = "";
						int status = -1;
						if(null!=order){
							try {
								status = Utils.toIntValue(order.getString("status"));
								statusText = order.getString("status_text");
							} catch (Exception e) {
							}
							if (status != LesConst.ORDER_CANCELED) {
								buyNowView.setText(statusText);
							}
							// 已完成的订单不可再操作
							if (status == LesConst.ORDER_FINISHED) {
								Toast.makeText(context, getResources()
										.getString(R.string.task_order_invalid), Toast.LENGTH_SHORT)
										.show();
								return;
							}
						}
						
						//更新订单
						if(Utils.toIntValue(stepCount) <=0 ){
							Toast.makeText(context, getResources()
									.getString(R.string.step_data_emprty_notice), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						calculateOrderSteps();
						if(orderStepCountLeft>0){
							Toast.makeText(context, getResources()
									.getString(R.string.step_data_emprty), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						
						// In checking mode the reviewer picks a result in the check dialog;
						// otherwise the order goes to ORDER_CHECKING.
						if(AppConst.CHECK_ITEM.equalsIgnoreCase(target)){
							popupCheckDialog();
						}else{
							newOrderStatus = LesConst.ORDER_CHECKING+"";
							updateOrder();
						}
					} else {
						// 发布/购买检测
						String myOrdersCountLimit=null;
						try{
							myOrdersCountLimit = item.getString("max_count");
						}catch(Exception e){
							e.printStackTrace();
						}
						if("1".equalsIgnoreCase(myOrdersCountLimit)&&Utils.toIntValue(myOrdersCountLimit)<=myOrdersCount){
							Toast.makeText(context, getResources().getString(R.string.max_count_exceed_tip), Toast.LENGTH_SHORT).show();
							return;
						}
						if("1-1".equalsIgnoreCase(myOrdersCountLimit)&&todayOrdersCount>0){
							Toast.makeText(context, getResources().getString(R.string.max_count_daily_exceed_tip), Toast.LENGTH_SHORT).show();
							return;
						}
						
						if (proInventory <= 0) {
							Toast.makeText(context, getString(R.string.inventory_tag0), Toast.LENGTH_LONG)
									.show();
							return;
						}

						if ("auction".equals(itemType)) {
							if(beforeAfter == 0){
								Toast.makeText(context, getString(R.string.not_start), Toast.LENGTH_LONG)
								.show();
								return;
							}else if(beforeAfter == 2){
								Toast.makeText(context, getString(R.string.ended), Toast.LENGTH_LONG)
								.show();
								return;
							}
						}
						if(Utils.toIntValue(stepCount) <=0 ){
							Toast.makeText(context, getResources()
									.getString(R.string.step_data_emprty_notice), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						joinIn();
					}
				} else {
					popupLoginWindow(null);
				}
			} else if(R.id.check0 == view.getId() || R.id.check1 == view.getId() ){
				newOrderStatus = (String)view.getTag();
				hideCheckDialog();
				updateOrder();
				
			} else if (R.id.posterPhoto == view.getId()
					|| R.id.posterName == view.getId()
					|| R.id.adderPhoto == view.getId()
					|| R.id.adderPhoto0 == view.getId()
					|| R.id.posterName0 == view.getId()
					|| R.id.adderPhoto1 == view.getId()
					|| R.id.posterName1 == view.getId()
					) {
				String posterId = view.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", posterId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == view.getId() || R.id.favsIcon0 == view.getId() || R.id.favsIcon1 == view.getId() ) {
				if (AppConst.userState.isLoggedIn()) {
					// The tag is "on" or "off" followed by the item id. The count and icon are
					// flipped locally before favPro sends the change; for example, "on7" with
					// count 3 becomes "off7" with count 2. The count view is looked up under each
					// of its three possible ids.
					String favSw = view.getTag().toString();
					String itemId = favSw.replace("on", "").replace("off", "");
					LinearLayout itemBox = (LinearLayout) view.getParent();
					TextView favsCountView = (TextView) itemBox.findViewById(R.id.favsCount);
					if(favsCountView == null){
						favsCountView = (TextView) itemBox.findViewById(R.id.favsCount0);
					}
					if(favsCountView == null){
						favsCountView = (TextView) itemBox.findViewById(R.id.favsCount1);
					}
					int tempCount = Utils.toIntValue(favsCountView.getText());
					if (favSw.startsWith("on")) {
						favsCountView.setText((tempCount - 1) + "");
						ImageView favIcon = (ImageView) view;
						favIcon.setImageResource(R.drawable.wish_off);
						favIcon.setTag("off" + itemId);
						favsCountView.setTextColor(context.getResources().getColor(
								R.color.middle_grey));
					} else {
						favsCountView.setText((tempCount + 1) + "");
						ImageView favIcon = (ImageView) view;
						favIcon.setImageResource(R.drawable.wish_on);
						favIcon.setTag("on" + itemId);
						favsCountView.setTextColor(context.getResources().getColor(
								R.color.red_letter));
					}
					favPro(itemId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.proItem == view.getId()//
					|| R.id.colItem0 == view.getId() //
					|| R.id.colItem1 == view.getId()) {
				// Adapter rows keep the item JSON in their tag; untagged rows are ignored.
				JSONObject itemObj = (JSONObject) view.getTag();
				if (itemObj == null) {
					return;
				}
				goToProduct(itemObj);
				
			} else if (R.id.adItem == view.getId()) {
                final String dialString = (String) view.getTag();
				if (Utils.isNullOrEmpty(dialString)) {
					return;
				}
				
                Uri uri = Uri.parse(dialString);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
				
			} else if (R.id.itemText == view.getId()) {// 文本
                // When no app can open the tag as a URI, it is copied to the clipboard instead and
                // the user is told.
                final String dialString = (String) view.getTag();
				if (Utils.isNullOrEmpty(dialString)) {
					return;
				}
				
				try{
	                Uri uri = Uri.parse(dialString);
	                Intent intent = new Intent();
	                intent.setAction(Intent.ACTION_VIEW);
	                intent.setData(uri);
	                startActivity(intent);
				}catch(Exception e){
					ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
					cmb.setPrimaryClip(ClipData.newPlainText("Label", dialString)); 
					
					popupConfirmWindow(getString(R.string.link_copied));
				}

			}  else if (R.id.refreshBtn == view.getId()) {// 刷新
				// Starts a fresh instance of this activity for the same item; this instance stays
				// in the back stack.
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId + "");
				Intent intent = new Intent(context, TaskOldActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.itemGuaranteeTag == view.getId()) {
				popupGuaranteeComfirmDialog(); // 显示确认弹窗
				
			} else if (R.id.picCover == view.getId()) { // 图片
				// The tag is "stepTag url" from fillSteps. Step2 images can only be enlarged once
				// the user has joined, and otherwise the device vibrates for 500 ms.
				String picPathTag = (String)view.getTag();
				String[] picPathTagArr = picPathTag.split(" ");
			    String step = picPathTagArr[0];
			    String path = picPathTagArr[1];
			    if("step2".equalsIgnoreCase(step)&&Utils.isNullOrEmpty(orderId)){
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
					virate(context, 500L);
					return ;
			    }
				popupScreenPhotoWindow(path); // 显示图片
			} else if (R.id.saveToPhone == view.getId()) { // 下载图片
				if (Utils.isNullOrEmpty(orderId) ) {
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
					virate(context, 500L);
					return ;
				}
				stepPhotoPos = (Integer) view.getTag();
				try {
					new Thread(saveFileRunnable).start();
				} catch (Exception e) {
				}
				
			} else if (R.id.openLink == view.getId()) { // 打开链接
				if (Utils.isNullOrEmpty(orderId) ) {
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
					virate(context, 500L);
					return ;
				}
				try{
					String url = (String) view.getTag();
					Uri uri = Uri.parse(url);
	                Intent intent = new Intent();
	                intent.setAction(Intent.ACTION_VIEW);
	                intent.setData(uri);
	                startActivity(intent);
				}catch(Exception e){
					Toast.makeText(context, getString(R.string.invalid_link_adress), Toast.LENGTH_LONG).show();
					return ;
				}
				
			} else if (R.id.copyData == view.getId()) { // 复制数据
				// Copying needs an order; the tag holds the step's data text.
				if (Utils.isNullOrEmpty(orderId) ) {
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG).show();
					virate(context, 500L);
					return ;
				}
				String data = (String) view.getTag();
				
				if(copyText(data)) {
					popupConfirmWindow(getResources().getString(R.string.data_copy_done));					
				}else{
					Toast.makeText(context, 
							getResources().getString(R.string.text_copy_not_done), 
							Toast.LENGTH_LONG).show();
				}
									
			} else if (R.id.orderCover == view.getId()) { // 订单图片
				String photoUrl = (String) view.getTag();
				popupScreenPhotoWindow(photoUrl); // 显示图片
				
			} else if (R.id.photoInsertsBox == view.getId()
					|| R.id.editOrderCover == view.getId()) { // 上传或修改订单图片
				// The tag is the step row index, passed on as pos. Uploads need an order that is
				// neither canceled nor finished.
				int step = (Integer) view.getTag();

				if (Utils.isNullOrEmpty(orderId)) {
					Toast.makeText(context, getString(R.string.part_in_first), Toast.LENGTH_LONG)
							.show();
					virate(context, 500L);
					return;
				}
				
				int orderStatus = -1;
				if(null!=order){
					try {
						orderStatus = Utils.toIntValue(order.getString("status"));
					} catch (Exception e) {
					}
					
					if(orderStatus==LesConst.ORDER_CANCELED || orderStatus==LesConst.ORDER_FINISHED){
						Toast.makeText(context, getResources().getString(R.string.task_order_invalid), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orderId + "");
				bundle.putString("pro_id", proId + "");
				bundle.putString("pos", step + "");
				bundle.putString("target", AppConst.TASK);

				Intent intent = new Intent(context, TaskPhotoUploadDirsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} 
		}
	};

	/**
	 * Static, so the width measured in printProInfo is shared by every instance of this activity.
	 */
	private static int windowWidth;

	// 通用布局窗口
	TransparentDialog singleItemOptsDialogView=null;
	TransparentDialog singleItemInteractionsDialogView=null;
	String interactionMessageType = "";

	/**
	 * An Html.ImageGetter that returns null right away and fetches the image in the background.
	 * When the fetch succeeds, shareTo runs.
	 */
	@SuppressWarnings("deprecation")
	protected class URLImageGetter implements Html.ImageGetter {
		Context c;
		TextView container;

		public URLImageGetter(Context ctx, TextView textView) {
			this.c = ctx;
			this.container = textView;
		}

		public Drawable getDrawable(String source) {
			// 异步加载图片，加载完成后分享
			new ImageGetterAsyncTask().execute(source);
			return null;
		}

		/**
		 * 默认图片区域
		 */
		@SuppressWarnings("deprecation")
		public Rect getDefaultImageBounds(Context context) {
			// The default area is the screen width by three quarters of it; for example, a width
			// of 1080 gives 1080 by 810.
			int w = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			int h = w * 3 / 4;
			
			Rect rect = new Rect(0, 0, w, h);
			return rect;
		}

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			@Override
			protected void onPostExecute(Drawable result) {
				if (null == result)
					return;
				shareTo(result);

			}

			@Override
			protected Drawable doInBackground(String... args) {
				return fetchDrawable(args[0]);
			}

			/**
			 * Get the Drawable from URL
			 */
			public Drawable fetchDrawable(String urlString) {
				// Scales the image to fit inside the default area without enlarging it. The larger
				// of the width and height ratios is used, with a floor of 1. For example,
				// 2160x1000 in a 1080x810 area gives ratios 2 and about 1.23, so s is 2 and the
				// bounds are 1080x500. Any fetch or decode error returns null, and no share
				// follows.
				Drawable drawable;
				try {
					InputStream is = fetch(urlString);

					Bitmap bm = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(c.getResources(), null, is, "", null));
					maxZoom(bm);
				
					drawable = new BitmapDrawable(getResources(), bm);
				} catch (Exception e) {
					return null;
				}
				Rect bounds = getDefaultImageBounds(c);
				int w = bounds.width();
				int h = bounds.height();
				
				double scala1 = (double) drawable.getIntrinsicWidth()/w;
				double scala2 = (double) drawable.getIntrinsicHeight()/h;
				double s = scala1 > scala2 ? scala1 : scala2;
				s = s<1?1:s;
				
				drawable.setBounds(0, 0,
						(int)(drawable.getIntrinsicWidth()/s),
						(int)(drawable.getIntrinsicHeight()/s));
				return drawable;
			}

			private InputStream fetch(String urlString) throws MalformedURLException, IOException {
				URL url = new URL(urlString);
				return url.openStream();
			}

		}
	}

	public Dialog progressDialog;
	private CommonDialog dialComfirmDialogView;
	private CommonDialog delComfirmDialogView;
	private CommonDialog contactsComfirmDialogView;
	private TransparentDialog reviewDialogView;
	private TransparentDialog barginDialogView;

	/**
	 * Touches whose raw y lies strictly between 200 and 500 pixels go to the gesture detector
	 * first while a slider exists. When the detector consumes one, it is not passed to child
	 * views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getRawY();
		if (hasTopSlide && 200 < y && y < 500 && gDetector.onTouchEvent(ev)) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gDetector.onTouchEvent(event)) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds one task_step_record row per step. Row i reads the keys step{i}_tag, _note, _image
	 * and _data, so i names the keys while the tag value names the kind of step. step2 shows a
	 * saveable image, step4 takes an order photo, step5 takes text, and step0 and step3 offer the
	 * data as a link to open and copy (step3 offers copy only).
	 */
	private void fillSteps(){
		try {
			proTaskStepsBoxView.removeAllViews();
			int totalsteps = Utils.toIntValue(stepCount);
			
			LayoutInflater inflater = LayoutInflater.from(TaskOldActivity.this);
			for (int i = 0; i < totalsteps; i++) { 
				View view = inflater.inflate(R.layout.task_step_record, null);
				TextView itemNo = (TextView) view.findViewById(R.id.itemNo);
				itemNo.setText(""+(i+1));
				TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);
				TextView itemNote = (TextView) view.findViewById(R.id.itemNote);
				EditText itemData = (EditText) view.findViewById(R.id.itemData);
				FrameLayout picCoverBox = (FrameLayout) view.findViewById(R.id.picCoverBox);
				FrameLayout picCoverMask = (FrameLayout) view.findViewById(R.id.picCoverMask);
				ImageView picCover = (ImageView) view.findViewById(R.id.picCover);
				picCover.setOnClickListener(activityListener);
				LinearLayout linkBox = (LinearLayout)view.findViewById(R.id.linkBox);
				TextView openLink = (TextView)view.findViewById(R.id.openLink);
				TextView copyData = (TextView)view.findViewById(R.id.copyData);
				TextView saveToPhone = (TextView)view.findViewById(R.id.saveToPhone);
				saveToPhone.setTag(i);
				saveToPhone.setOnClickListener(activityListener);
				ImageView orderCover = (ImageView) view.findViewById(R.id.orderCover);
				orderCover.setOnClickListener(activityListener);
				
				TextView editOrderCover = (TextView) view.findViewById(R.id.editOrderCover);
				editOrderCover.setTag(i);
				editOrderCover.setOnClickListener(activityListener);
				RelativeLayout photoInsertsBox = (RelativeLayout) view.findViewById(R.id.photoInsertsBox);
				photoInsertsBox.setTag(i);
				photoInsertsBox.setOnClickListener(activityListener);
				
				String stepTag = null;
				String stepTagKey = "step"+i+"_tag";
				if(this.item.has(stepTagKey)){
					stepTag = (String)this.item.get(stepTagKey);
					itemTitle.setText(Utils.getStepTag(stepTag,context));
				}
				String stepNoteKey = "step"+i+"_note";
				if(this.item.has(stepNoteKey)){
					itemNote.setText((String)this.item.get(stepNoteKey));
				}
				
				String stepImageKey = "step"+i+"_image";
				if(this.item.has(stepImageKey)){
					// The step image is the photo whose id equals step{i}_image; only the first
					// match is used.
					if(photosArr!=null && photosArr.length()>0){
						for (int j = 0; j < photosArr.length(); j++) {
							JSONObject photoJson = photosArr.getJSONObject(j);
							String photoId = ""+photoJson.get("id");
							if(photoId.equalsIgnoreCase(this.item.getString(stepImageKey))){
								picCoverBox.setVisibility(View.VISIBLE);
								picCover.setVisibility(View.VISIBLE);
								picCover.setTag(stepTag+" "+photoJson.getString("url_original"));
								
				    			if("step2".equalsIgnoreCase(stepTag)){
				    				saveToPhone.setVisibility(View.VISIBLE);
				    				
				    				// step2 images stay masked until the user has an order.
				    				if(Utils.isNullOrEmpty(orderId)){
				    					picCoverMask.setVisibility(View.VISIBLE);
				    				}
								}
				    			if("step4".equalsIgnoreCase(stepTag) && !AppConst.CHECK_ITEM.equalsIgnoreCase(target)){
				    				photoInsertsBox.setVisibility(View.VISIBLE);
				    			}
				    			try{
									Glide.with(context).load(photoJson.getString("url")).into(picCover);
								}catch(Exception e){}
								break;
							}
						}
					}
				}
				
				// When the order already has a photo for this step, it replaces the upload box.
				// The edit option is offered only outside checking mode.
				if("step4".equalsIgnoreCase(stepTag)){
					if(this.order!=null && orderPhotos!=null && orderPhotos.length()>0){
						String orderPhotoId = this.order.has(stepImageKey)?this.order.getString(stepImageKey):null;
						for (int j = 0; j < orderPhotos.length(); j++) {
							JSONObject photoJson = orderPhotos.getJSONObject(j);
							String photoId = photoJson.getString("id");
							if(photoId.equalsIgnoreCase(orderPhotoId)){
								orderCover.setVisibility(View.VISIBLE);
								orderCover.setTag(photoJson.getString("url_original"));
								try{
									Glide.with(context).load(photoJson.getString("url")).into(orderCover);
								}catch(Exception e){}
				    			photoInsertsBox.setVisibility(View.GONE);
				    			if(!AppConst.CHECK_ITEM.equalsIgnoreCase(target)){
					    			editOrderCover.setVisibility(View.VISIBLE);
				    			}
							}
						}
					}
				}
				
				String stepDataKey = "step"+i+"_data";
				if("step5".equalsIgnoreCase(stepTag)){
					String itemDataStr = null;
					if(this.order!=null && this.order.has(stepDataKey)){
						itemDataStr=(String)this.order.get(stepDataKey);
					}
					
					if(!Utils.isNullOrEmpty(itemDataStr)){
						itemData.setText(itemDataStr);
					}
					
					// Step data cannot be edited before joining; checkDataInputs enables it again
					// once an order exists.
					if(Utils.isNullOrEmpty(orderId)){
						itemData.setEnabled(false);
					}
					
					itemData.setVisibility(View.VISIBLE);
				}
				
				if("step0".equalsIgnoreCase(stepTag) || "step3".equalsIgnoreCase(stepTag)){
					String itemDataStr = null;
					if(this.item!=null && this.item.has(stepDataKey)){
						itemDataStr=(String)this.item.get(stepDataKey);
					}
					if(!Utils.isNullOrEmpty(itemDataStr)){
						linkBox.setVisibility(View.VISIBLE);
						openLink.setOnClickListener(activityListener);
						openLink.setTag(itemDataStr);
						copyData.setOnClickListener(activityListener);
						copyData.setTag(itemDataStr);
						if("step3".equalsIgnoreCase(stepTag)){
							openLink.setVisibility(View.GONE);
						}
					}
				}
				
				proTaskStepsBoxView.addView(view);
			}
			
			// Runs after all rows exist, because it goes through them by child index.
			checkDataInputs();
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Does nothing without an order. Otherwise it enables every row's data input, except in
	 * checking mode, where inputs stay as fillSteps left them.
	 */
	private void checkDataInputs(){
		if(Utils.isNullOrEmpty(orderId)){
			return;
		}
		int c=  proTaskStepsBoxView.getChildCount();
		
		for (int i = 0; i < c; i++) {
			View step = proTaskStepsBoxView.getChildAt(i);
			EditText itemData = (EditText) step.findViewById(R.id.itemData);
			if(itemData != null && !AppConst.CHECK_ITEM.equalsIgnoreCase(target)){
				itemData.setEnabled(true);
			}
		}
	}

	Map<String, String> orderDataMap = null;
	/**
	 * Counts the steps that still need input and collects the typed data for updateOrder. A step4
	 * counts when the order has no image for it, and a step5 counts when the order has no data for
	 * it and its field is empty. For example, one such step4 plus one empty step5 gives 2. Every
	 * non-empty field is stored under step{i}_data, and an error shows a toast and stops the loop.
	 */
	private void calculateOrderSteps(){
		orderStepCountLeft = 0;
		orderDataMap = new HashMap<String, String>();
		int totalsteps = Utils.toIntValue(stepCount);
		
		for (int i = 0; i < totalsteps; i++) {
			try{
				String stepTag = null;
				String stepTagKey = "step"+i+"_tag";
				if(this.item.has(stepTagKey)){
					stepTag = this.item.getString(stepTagKey);
				}
				
				String stepImageKey = "step"+i+"_image";
				if("step4".equalsIgnoreCase(stepTag)){
					if(this.order==null || !this.order.has(stepImageKey)){
						orderStepCountLeft++;
					}
				}
				
				String stepDataKey = "step"+i+"_data";
				View step = proTaskStepsBoxView.getChildAt(i);
				EditText itemData = (EditText) step.findViewById(R.id.itemData);
				String dataValue = itemData.getText().toString();
				if("step5".equalsIgnoreCase(stepTag)){
					if(this.order==null || !this.order.has(stepDataKey)){
						if(Utils.isNullOrEmpty(dataValue)){
							orderStepCountLeft = orderStepCountLeft + 1;
						}
					}
				}
				
				if(!Utils.isNullOrEmpty(dataValue)){
					orderDataMap.put(stepDataKey, dataValue);
				}
			}catch(Exception e){
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	CommonDialog verifyComfirmDialogView=null; 

	/**
	 * Confirm opens the transaction quality settings; cancel only closes the dialog.
	 */
	private void popupVerifyComfirmDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if(null==verifyComfirmDialogView){
			verifyComfirmDialogView = new CommonDialog(context, view);
		}

		((TextView) verifyComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.transaction_not_validate_guide));
		
		TextView closeCmfDlgBtn=(TextView) verifyComfirmDialogView.findViewById(R.id.actCancel);
		closeCmfDlgBtn.setText(getResources().getString(R.string.quit));
		closeCmfDlgBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				verifyComfirmDialogView.cancel();
			}
		});
		
		TextView comfirmDlgBtn=(TextView) verifyComfirmDialogView.findViewById(R.id.actConfirm);
		comfirmDlgBtn.setText(getResources().getString(R.string.go_verify));
		comfirmDlgBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				verifyComfirmDialogView.cancel();
				Intent intent = new Intent(context, TransactionQualitySettingsActivity.class);
				startActivity(intent);
			}
		});

		verifyComfirmDialogView.show();
	}
	
	private Bundle postData = null;
	private String pricePlus = "0";
	/**
	 * The join request always sends an empty note, quantity 1 and price_plus "0".
	 */
	private void joinIn() {
		postData = new Bundle();
		postData.putString("note", "");
		postData.putString("quantity", quantity + "");
		postData.putString("price_plus", pricePlus + "");
		saveJoinInData();
	}

	/**
	 * The progress dialog is shown on the calling thread right after the worker starts;
	 * joinInHandler closes it when the reply arrives.
	 */
	private void saveJoinInData() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				pushData(msg);
				joinInHandler.sendMessage(msg);
			}
		}.start();
		// 进度条提示
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_POSTING1));
		progressDialog.show();
	}
	
	/**
	 * Takes the bitmap currently shown in row stepPhotoPos and writes it to the album. A drawable
	 * that is not a BitmapDrawable, or any other error, is reported as a failed download with
	 * LesConst.NO.
	 */
	private Runnable saveFileRunnable = new Runnable(){
	   @Override
	   public void run(){ 
	    try {
			ImageView picCover = (ImageView) proTaskStepsBoxView.getChildAt(stepPhotoPos).findViewById(R.id.picCover);
			BitmapDrawable d =  (BitmapDrawable) picCover.getDrawable();
	        Bitmap bitmap = d.getBitmap();
			String fileName = PictureUtil.createImageFile();
			saveFile(bitmap, fileName);
	        Message msg = new Message();
	        Bundle data = msg.getData();
	        data.putString("res_msg", "图片已保存到"+ALBUM_PATH);
	        msg.what = LesConst.YES;
	        TaskOldActivity.this.downloadPhotoHandler.sendMessage(msg);
	      } catch (Exception e) {
		        Message msg = new Message();
		        Bundle data = msg.getData();
		        data.putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
				msg.what = LesConst.NO;
		        TaskOldActivity.this.downloadPhotoHandler.sendMessage(msg);
	    }
	   }
	    
	};

	/**
	 * Posts the join data from postData to /app/checkout, so joinIn must fill postData first.
	 */
	private void pushData(Message msg) {
		// 组装参数
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("pro_id", proId + "");
		paramMap.put("quantity", postData.getString("quantity"));
		paramMap.put("price_plus", postData.getString("price_plus"));
		paramMap.put("note", postData.getString("note"));

		try {
			String endPoint = LesConst.WEB_SERVICE_ROOT + "/app/checkout";
			RequestWS getter = new RequestWS();
			String resMsg = getter.request(context, paramMap, endPoint);
			MsgWrapper.wrap(resMsg, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Creates ALBUM_PATH when needed and writes the bitmap there as a JPEG at quality 80.
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException {  
        File dirFile = new File(ALBUM_PATH);  
        if(!dirFile.exists()){  
            dirFile.mkdirs();  
        }  
        File myCaptureFile = new File(ALBUM_PATH + fileName);  
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));  
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
        bos.flush();  
        bos.close();  
    }   
	
	/**
	 * In checking mode a status is required, and without one the check dialog opens again. Each
	 * collected step value is sent under its own key, and upd_keys lists those keys joined by "#",
	 * for example "step2_data#step5_data"; the key order follows HashMap iteration.
	 */
	public void updateOrder() {
		if (AppConst.CHECK_ITEM.equalsIgnoreCase(target) && Utils.isNullOrEmpty(newOrderStatus)) {
			Toast.makeText(this, getString(R.string.task_check_empty), Toast.LENGTH_SHORT)
					.show();
			popupCheckDialog();
			return;
		}
		
		new Thread() {
			public void run() {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("order_id", orderId + "");
				if (!Utils.isNullOrEmpty(newOrderStatus)) {
					paramMap.put("order_status", newOrderStatus + "");
				}
				
				if(orderDataMap!=null && orderDataMap.size()>0){
					Iterator<String> it = orderDataMap.keySet().iterator();
					StringBuffer upd_keys = new StringBuffer();
					for (String key; it.hasNext();) {
						key = it.next();
						paramMap.put(key, orderDataMap.get(key));
						upd_keys.append("#" + key);
					}
					
					if (upd_keys.length() > 0) {
						// Removes the leading "#" added before the first key.
						upd_keys.deleteCharAt(0);
					}
					
					paramMap.put("upd_keys", upd_keys.toString());
				}

				String endPoint = LesConst.WEB_SERVICE_ROOT + "/profile/orders/updordervalueset";
				RequestWS getter = new RequestWS();
				String resMsg = getter.request(context, paramMap, endPoint);
				Message msg = new Message();
				MsgWrapper.wrap(resMsg, msg);
				updateOrderHandler.sendMessage(msg);
			}
		}.start();
	}
	
	TransparentDialog checkDialogView=null;
	private void hideCheckDialog() {
		if (this.checkDialogView != null) {
			this.checkDialogView.dismiss();
		}
	}
	
	/**
	 * Built once; the close listener and both check buttons are bound again on each show.
	 */
	private void popupCheckDialog() {
		try {
			if (null == this.checkDialogView) {
				View view1 = LayoutInflater.from(context).inflate(R.layout.common_task_check_opts_box, null);
				this.checkDialogView = new TransparentDialog(context, view1);
			} else {
				this.checkDialogView.dismiss();
			}
			this.checkDialogView.getWindow().setWindowAnimations(R.style.share_animation);
			
			((LinearLayout) this.checkDialogView.findViewById(R.id.closePopupInnerWrapper))
			.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					checkDialogView.cancel();
				}
			});
			
			((RelativeLayout) checkDialogView.findViewById(R.id.check0)).setOnClickListener(activityListener);
			((RelativeLayout) checkDialogView.findViewById(R.id.check1)).setOnClickListener(activityListener);
			
			checkDialogView.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void next() {
	}
	
	/**
	 * Every link inside the description opens in WebPageActivity instead of inside the WebView.
	 * Returning true stops the WebView from navigating itself.
	 */
	class WebViewClientMonitor extends WebViewClient {
	    private WebView view;
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
			Bundle bundle = new Bundle();
			
			// Redirect links are unwrapped by removing the WEBSITE_ROOT redir?url= prefix and
			// decoding the rest.
			if(url.indexOf("/redir")!=-1){
				url = url.replace(LesConst.WEBSITE_ROOT+"redir?url=", "");
				url = Utils.decodeUTF8(url);
			}
			url = Utils.filterHttp(url);
			bundle.putString("url", url);
			
			Intent intent = new Intent(context, WebPageActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			return true;
        }
	    
	    /**
	     * Adds image click handling after each page load, once the img nodes exist.
	     */
	    @Override  
	    public void onPageFinished(WebView view, String url) {  
	        super.onPageFinished(view, url);  
	    
	        addImageClickListner();  
	    } 
	    
	    @Override  
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {  
	        // Stores the WebView for addImageClickListner and enables JavaScript so that the
	        // injected script can run.
	        this.view = view; 
	        WebSettings webSettings = view.getSettings(); 
	        webSettings.setJavaScriptEnabled(true); 
	        super.onPageStarted(view, url, favicon);  
	    } 
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
	    	super.onReceivedError(view, errorCode, description, failingUrl);  
	    }
	    
	    // 注入js函数监听  
	    private void addImageClickListner() {
	        // 遍历所有的img节点，添加onclick函数，点击时调用window.imagelistener.openImage(this.src)
	        view.loadUrl("javascript:(function(){"  
	                + "var objs = document.getElementsByTagName(\"img\"); "  
	                + "for(var i=0;i<objs.length;i++)  " + "{"  
	                + "    objs[i].onclick=function()  " + "      {  "  
	                + "          window.imagelistener.openImage(this.src);" + "      }" + "  }" + "})()");
	    }  
	    
	    public void onSelectionStart(WebView view) {
	    }
	    
	}
	
}
