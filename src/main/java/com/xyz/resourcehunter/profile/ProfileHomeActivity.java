/*
 * Shows the user's profile home screen and sends each tap on its entry boxes to another screen,
 * asking for a login first where that screen needs an account. When logged in, onCreate starts a
 * PullThread. The thread records the current time as the new last-login mark, requests the profile
 * web service and posts the wrapped reply to respHandler. respHandler then fills the header
 * through displayUserInfo or shows an error. onResume repeats the pull on later returns and skips
 * the first resume, whose pull onCreate already started, by way of pullStartedInCreate. When
 * opened with add_photo set to LesConst.YES while AddUserPhotoActivity.userPhotos holds paths,
 * PhotoUploadTask sends the files, FinishThread reports the returned ids, and photoHandler handles
 * that final reply.
 */
package com.xyz.resourcehunter.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.AboutDigitalActivity;
import com.xyz.resourcehunter.AboutShopActivity;
import com.xyz.resourcehunter.ContactUsActivity;
import com.xyz.resourcehunter.FeedbackActivity;
import com.xyz.resourcehunter.HelpActivity;
import com.xyz.resourcehunter.MoreAppsActivity;
import com.xyz.resourcehunter.NoticeCenterActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.product.SearchHintActivity;
import com.xyz.resourcehunter.profile.group.TabGroupSubscribesActivity;
import com.xyz.resourcehunter.profile.group.TabGroupsActivity;
import com.xyz.resourcehunter.profile.product.MyPostsActivity;
import com.xyz.resourcehunter.profile.tag.MyTagsActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.profile.UpdateUserPhotoInfoWS;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * 个人主页，继承自ActivityBase
 */
public class ProfileHomeActivity extends ActivityBase {
	/**
	 * The activity itself is kept as a Context, so the anonymous listener, handlers, threads and
	 * upload task can hand it to intents, toasts and web-service calls without writing
	 * ProfileHomeActivity.this.
	 */
	private final Context context = this;
	private LinearLayout dataLoadingBoxView;

	private ImageView backBtnView;

	private RelativeLayout searchBtnBoxView;

	private RelativeLayout optsBtnBoxView;

	private ProgressDialog mProgressDialog;
	private Handler respHandler;
	private Handler photoHandler;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private FrameLayout userProfileBoxView;

	private RelativeLayout loginSignUpBoxView;

	// 用户信息部分
	private ImageView userPhotoView;

	private ImageView userPhotoEditView;

	private ImageView noticeBtnView;
	private TextView myNewMsgStatsView;
	private TextView myNewSysMsgStatsView;
	private ImageView accountSettingsView;
	private TextView userLocView;
	private TextView userNameView;
	private TextView profileTipView;

	private LinearLayout viewProfileView;

	private ImageView membershipTagView;

	private TextView pointsView;
	private TextView levelView;

	private TextView userDescView;

	private LinearLayout editUserInfoView;

	private TextView circleJoinAppliesCountView;

	private LinearLayout memberNoticeBoxView;

	private PopupWindow settingsWindow;

	private TextView switchTabView;

	private TextView postBalancesTextView;

	private TextView revBalancesTextView;

	private RelativeLayout followsBoxView;

	private RelativeLayout followBoxView;

	private RelativeLayout fansBoxView;

	private RelativeLayout blackListBoxView;

	private RelativeLayout blockersBoxView;

	private RelativeLayout noticeBoxView;

	// 信誉保障部分
	private RelativeLayout goSetQualityBoxView;
	private RelativeLayout goSetGuranteeBoxView;

	private TextView bannerAdView;
	private LinearLayout myPostsBoxView;
	private LinearLayout myMsgsBoxView;
	private LinearLayout postBalancesBoxView;
	private LinearLayout revBalancesBoxView;
	private RelativeLayout myNoticesBoxView;
	private RelativeLayout walletBoxView;

	private RelativeLayout myInfoBoxView;

	private RelativeLayout myBrowseHistoryBoxView;
	private RelativeLayout myFavsBoxView;
	private RelativeLayout groupBoxView;
	private RelativeLayout subscribeBoxView;
	private RelativeLayout valueStuffBoxView;
	private RelativeLayout tweetBoxView;
	private RelativeLayout bizBoxView;

	private RelativeLayout qqOfficialBoxView;

	private RelativeLayout myMembershipBoxView;

	private TextView aboutDigitalView;

	private LinearLayout shareAppBoxView;

	private LinearLayout moreAppsBoxView;

	private LinearLayout feedbackBoxView;

	private LinearLayout workFormBoxView;

	private RelativeLayout helpBoxView;

	private LinearLayout myWorkSheetsBoxView;

	private CommonDialog bizVerifiedDialogView;

	/**
	 * Read in onCreate from the add_photo string extra, with 0 as the fallback argument. The
	 * upload starts only when this equals LesConst.YES and AddUserPhotoActivity.userPhotos is not
	 * empty.
	 */
	private int addPhoto = LesConst.NO;

	/**
	 * Set to 1 by respHandler once a non-empty user_info payload has been passed to
	 * displayUserInfo.
	 */
	private int profileLoaded = 0;

	/**
	 * Avatar URL from the latest profile reply; it stays null until displayUserInfo parses one.
	 */
	String userPhoto = null;

	/**
	 * Certification fields copied from the profile reply by displayUserInfo; the verified flag
	 * keeps -1 until a reply has been parsed that far.
	 */
	int certificationVerified = -1;

	String certificationThumb = null;

	String certificationOriginal = null;

	/**
	 * Converted from the biz_id text of the profile reply each time displayUserInfo gets that far.
	 */
	private long bizId;

	/**
	 * Tells onResume that onCreate already started a PullThread. The onResume that follows
	 * onCreate then only clears the flag instead of starting a second pull, and later resumes pull
	 * normally.
	 */
	private boolean pullStartedInCreate = false;

	// 此类是用来监听用户其他事件的
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.accountSettings == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent zoomDetailActivityIntent = new Intent(context,
							SettingsActivity.class);
					startActivity(zoomDetailActivityIntent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.memberNoticeBox == v.getId()) {
				// 会员权益
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context,
							OpenMembershipActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.bannerAd == v.getId()) {
				// 高级会员推广
				if (AppConst.userState.isLoggedIn()) {
					// 高级会员推广定向至资源猎手商铺
					Intent intent = new Intent(context, AboutShopActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.editUserInfo == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, EditAboutMeActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.aboutDigital == v.getId()) {
				Intent intent = new Intent(context, AboutDigitalActivity.class);
				startActivity(intent);
			}  else if (R.id.myPostsBox == v.getId()) {
				// 我的帖子
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, MyPostsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myMsgsBox == v.getId()) {
				// 我的消息
				if (AppConst.userState.isLoggedIn()) {
					// Marks messages as seen before leaving, so checkNewMsg hides the +N message
					// badge on the next resume even while msg_count in the stats stays above zero.
					AppConst.userState.setMessageChecked(true);
					Intent intent = new Intent(context,
							MyInteractionListActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.postBalancesBox == v.getId()) {
				// 收支明细
				if (AppConst.userState.isLoggedIn()) {
					// Both balance boxes pass type=AppConst.JOB to their target. The wallet box
					// further down opens MyWalletActivity without any extra.
					Bundle bundle = new Bundle();
					bundle.putString("type", AppConst.JOB);
					Intent intent = new Intent(context, MyBalanceActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.revBalancesBox == v.getId()) {
				// 我的钱包
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("type", AppConst.JOB);
					Intent intent = new Intent(context, MyWalletActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myNoticesBox == v.getId()) {
				// 我的通知
				if (AppConst.userState.isLoggedIn()) {
					// Same as the message box: marks system notices as seen, so checkNewMsg hides
					// the system badge on the next resume.
					AppConst.userState.setSysMessageChecked(true);
					Intent intent = new Intent(context,
							MyNoticesActivity.class);
					context.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.followsBox == v.getId()) {
				// 关注的人
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context,
							MyFollowsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.fansBox == v.getId()) {
				// 粉丝
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context,
							MyFollowersActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myBrowseHistoryBox == v.getId()) {
				// 浏览记录
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context,
							MyBrowseHistoryActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myFavsBox == v.getId()) {
				// 收藏
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context,
							MyProductFavsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.walletBox == v.getId()) {
				// 我的钱包
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context,
							MyWalletActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myInfoBox == v.getId()) {
				// 交易设置
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context,
							TransactionSettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.userPhoto == v.getId() || R.id.userPhotoEdit == v.getId()) {
				// 我的头像
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, MyPhotosActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.viewProfile == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, SettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.confirmDialogBtn == v.getId()) {
				bizVerifiedDialogView.cancel();
			} else if (R.id.paymentPolicyBox == v.getId()) {
				Bundle bundle = new Bundle();
				// The policy page's URL and title both come from string resources and reach the
				// generic WebPageActivity under the url and title keys.
				bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.money_policy));
				Intent intent = new Intent(context, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.membershipTag == v.getId() || R.id.myMembershipBox == v.getId()) {
				// 我的会员
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, MembershipActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myWorkSheetsBox == v.getId()) {
				// 我的服务表单
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, MyWorkSheetsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.loginSignUpBox == v.getId()) {

				// Shows the login popup whatever the current login state.
				popupLoginWindow(null);

			} else if (R.id.searchBtnBox == v.getId()) {
				// 跳转至搜索页面
				Intent intent = new Intent(context,
						SearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.helpBox == v.getId()) {
				// 跳转至帮助
				Intent intent = new Intent(context,
						HelpActivity.class);
				startActivity(intent);
			} else if (R.id.groupBox == v.getId()) {
				// 跳转至群组
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context,
							TabGroupsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.subscribeBox == v.getId()) {
				// 跳转至订阅的群组
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context,
							TabGroupSubscribesActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.valueStuffBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, MyTagsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.tweetBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, MyTweetsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.bizBox == v.getId()) {
				// 跳转至我的店铺
				if (AppConst.userState.isLoggedIn()) {
					// An empty Bundle is attached, so the target screen receives no extras from
					// here; the same holds for the two list boxes below.
					Bundle bundle = new Bundle();
					Intent intent = new Intent(context, MyShopsActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.blackListBox == v.getId()) {
				// 跳转至黑名单
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					Intent intent = new Intent(context, MyBlackListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.blockersBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					Intent intent = new Intent(context, MyBlockersActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.qqOfficialBox == v.getId() || R.id.followBox == v.getId()) {
				// 跳转至联系我们
				Intent intent = new Intent(context,
						ContactUsActivity.class);
				startActivity(intent);
			} else if (R.id.noticeBox == v.getId()) {
				// 跳转至通知中心
				Intent intent = new Intent(context,
						NoticeCenterActivity.class);
				startActivity(intent);
			} else if (R.id.workFormBox == v.getId()) {
				// 工作表单
				Intent intent = new Intent(context,
						AddWorkSheetActivity.class);
				startActivity(intent);
			} else if (R.id.moreAppsBox == v.getId()) {
				// 跳转至我们的其他软件
				Intent intent = new Intent(context,
						MoreAppsActivity.class);
				startActivity(intent);
			} else if (R.id.goSetQualityBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, TransactionQualitySettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.goSetGuranteeBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, DepositSettingsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// 刷新
				reloadPage();
			} else if (R.id.shareAppBox == v.getId()) {
				shareTo(null);
			} else if (R.id.feedbackBox == v.getId()) {
				startActivity(new Intent(context, FeedbackActivity.class));
			}
		}
	};

	// 分享应用下载链接
	private void shareTo(Drawable logo) {
		// The same fixed text, which ends with the APK link built from LesConst.WEBSITE_ROOT, is
		// put under subject, text, sms_body and Kdescription. A receiving app finds it under
		// whichever of those keys it reads.
		String shareText = "接发任务，交易数字产品，就上源狩！APP下载链接：" + LesConst.WEBSITE_ROOT + "apps/ResourceHunter.apk";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareText);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		intent.putExtra("sms_body", shareText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", shareText);
		intent.setType("text/plain");
		// The chooser lists the apps that accept text/plain. If starting it throws, the trace is
		// printed and the tap has no visible effect.
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 初始化页面视图、监听器和消息句柄
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设定该页面的布局
		setContentView(R.layout.activity_profile_home_page);

		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra gives null when the extra is absent, and toIntValue is given 0 as its
			// fallback for that case.
			addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0);
		}

		backBtnView = findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		searchBtnBoxView = findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);

		optsBtnBoxView = findViewById(R.id.optsBtnBox);
		optsBtnBoxView.setOnClickListener(activityListener);

		dataLoadingBoxView = findViewById(
				R.id.resultListLoadingBox);

		bannerContainerBoxView = findViewById(R.id.bannerContainerBox);
		bannerContainerView = findViewById(R.id.bannerContainer);
		shutAdsBtnView = findViewById(R.id.shutAdsBtn);
		// The ad close button is wired to rootActivityListener rather than to this activity's
		// listener, so its taps are not handled by the id dispatch above.
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		loadFailedBoxView = findViewById(
				R.id.loadFailedBox);
		loadFailedTextView = findViewById(R.id.loadFailedText);

		refreshBtnView = findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		scrollBoxView = findViewById(R.id.scrollBox);

		loginSignUpBoxView = findViewById(R.id.loginSignUpBox);
		loginSignUpBoxView.setOnClickListener(activityListener);

		userProfileBoxView = findViewById(R.id.userProfileBox);

		userPhotoView = findViewById(R.id.userPhoto);
		userPhotoView.setOnClickListener(activityListener);

		userPhotoEditView = findViewById(R.id.userPhotoEdit);
		userPhotoEditView.setOnClickListener(activityListener);

		noticeBtnView = findViewById(R.id.noticeBtn);
		noticeBtnView.setOnClickListener(activityListener);

		myNewMsgStatsView = findViewById(R.id.myNewMsgStats);
		myNewSysMsgStatsView = findViewById(R.id.myNewSysMsgStats);

		accountSettingsView = findViewById(R.id.accountSettings);
		accountSettingsView.setOnClickListener(activityListener);

		userLocView = findViewById(R.id.userLoc);
		userNameView = findViewById(R.id.userName);
		profileTipView = findViewById(R.id.profileTip);
		viewProfileView = findViewById(R.id.viewProfile);
		viewProfileView.setOnClickListener(activityListener);

		membershipTagView = findViewById(R.id.membershipTag);
		membershipTagView.setOnClickListener(activityListener);

		pointsView = findViewById(R.id.points);
		levelView = findViewById(R.id.level);

		userDescView = findViewById(R.id.userDesc);

		editUserInfoView = findViewById(R.id.editUserInfo);
		editUserInfoView.setOnClickListener(activityListener);

		circleJoinAppliesCountView = findViewById(R.id.circleJoinAppliesCount);

		memberNoticeBoxView = findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);

		switchTabView = findViewById(R.id.switchTab);

		postBalancesTextView = findViewById(R.id.postBalancesText);
		revBalancesTextView = findViewById(R.id.revBalancesText);

		followsBoxView = findViewById(R.id.followsBox);
		followsBoxView.setOnClickListener(activityListener);

		fansBoxView = findViewById(R.id.fansBox);
		fansBoxView.setOnClickListener(activityListener);

		blackListBoxView = findViewById(R.id.blackListBox);
		blackListBoxView.setOnClickListener(activityListener);

		blockersBoxView = findViewById(R.id.blockersBox);
		blockersBoxView.setOnClickListener(activityListener);

		bannerAdView = findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);

		goSetQualityBoxView = findViewById(R.id.goSetQualityBox);
		goSetQualityBoxView.setOnClickListener(activityListener);

		goSetGuranteeBoxView = findViewById(R.id.goSetGuranteeBox);
		goSetGuranteeBoxView.setOnClickListener(activityListener);

		myPostsBoxView = findViewById(R.id.myPostsBox);
		myPostsBoxView.setOnClickListener(activityListener);

		myMsgsBoxView = findViewById(R.id.myMsgsBox);
		myMsgsBoxView.setOnClickListener(activityListener);

		postBalancesBoxView = findViewById(R.id.postBalancesBox);
		postBalancesBoxView.setOnClickListener(activityListener);

		revBalancesBoxView = findViewById(R.id.revBalancesBox);
		revBalancesBoxView.setOnClickListener(activityListener);

		myNoticesBoxView = findViewById(R.id.myNoticesBox);
		myNoticesBoxView.setOnClickListener(activityListener);

		walletBoxView = findViewById(R.id.walletBox);
		walletBoxView.setOnClickListener(activityListener);

		myInfoBoxView = findViewById(R.id.myInfoBox);
		myInfoBoxView.setOnClickListener(activityListener);

		myBrowseHistoryBoxView = findViewById(R.id.myBrowseHistoryBox);
		myBrowseHistoryBoxView.setOnClickListener(activityListener);

		myFavsBoxView = findViewById(R.id.myFavsBox);
		myFavsBoxView.setOnClickListener(activityListener);

		groupBoxView = findViewById(R.id.groupBox);
		groupBoxView.setOnClickListener(activityListener);

		subscribeBoxView = findViewById(R.id.subscribeBox);
		subscribeBoxView.setOnClickListener(activityListener);

		valueStuffBoxView = findViewById(R.id.valueStuffBox);
		valueStuffBoxView.setOnClickListener(activityListener);

		tweetBoxView = findViewById(R.id.tweetBox);
		tweetBoxView.setOnClickListener(activityListener);

		bizBoxView = findViewById(R.id.bizBox);
		bizBoxView.setOnClickListener(activityListener);

		qqOfficialBoxView = findViewById(R.id.qqOfficialBox);
		qqOfficialBoxView.setOnClickListener(activityListener);

		myMembershipBoxView = findViewById(R.id.myMembershipBox);
		myMembershipBoxView.setOnClickListener(activityListener);

		aboutDigitalView = findViewById(R.id.aboutDigital);
		aboutDigitalView.setOnClickListener(activityListener);

		shareAppBoxView = findViewById(R.id.shareAppBox);
		shareAppBoxView.setOnClickListener(activityListener);

		moreAppsBoxView = findViewById(R.id.moreAppsBox);
		moreAppsBoxView.setOnClickListener(activityListener);

		feedbackBoxView = findViewById(R.id.feedbackBox);
		feedbackBoxView.setOnClickListener(activityListener);

		workFormBoxView = findViewById(R.id.workFormBox);
		workFormBoxView.setOnClickListener(activityListener);

		helpBoxView = findViewById(R.id.helpBox);
		helpBoxView.setOnClickListener(activityListener);

		followBoxView = findViewById(R.id.followBox);
		followBoxView.setOnClickListener(activityListener);

		noticeBoxView = findViewById(R.id.noticeBox);
		noticeBoxView.setOnClickListener(activityListener);

		myWorkSheetsBoxView = findViewById(R.id.myWorkSheetsBox);
		myWorkSheetsBoxView.setOnClickListener(activityListener);

		// 创建一个可处理外部消息的句柄，将下面实行的结果传回视图层
		respHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						// 让数据都显示出来
						scrollBoxView.setVisibility(View.VISIBLE);

						String info = bundle.getString("user_info");
						if(!Utils.isNullOrEmpty(info)) {
							profileLoaded = 1;
							displayUserInfo(info);
						} else {
							String e404 = bundle.getString(LesConst.ERROR_404);
							String e500 = bundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(e500)) {
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(e500);
							} else if(!Utils.isNullOrEmpty(e404)) {
								Toast.makeText(context, e404, Toast.LENGTH_SHORT).show();
							} else {
								loadFailedBoxView.setVisibility(View.VISIBLE);
								loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							}
						}
					}
				} catch(Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// 已登录时加载个人资料
		if(AppConst.userState.isLoggedIn()) {
			new PullThread().start();
			pullStartedInCreate = true;
			checkNewMsg();
		}

		// Uploads only when the launching intent asked for it and at least one path is pending.
		// The progress dialog is later dismissed either by PhotoUploadTask on failure or by
		// photoHandler when the final reply arrives.
		if (addPhoto == LesConst.YES && AddUserPhotoActivity.userPhotos.size() > 0) {
			uploadPhotosRunnable();
			mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.PIC_UPLOADING));
		}
		// 创建一个可处理外部消息的句柄，将下面实行的结果传回视图层
		photoHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					mProgressDialog.dismiss();
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						// The pending photo set and ids are static fields shared with
						// AddUserPhotoActivity, so they are cleared only after the server has
						// confirmed the photo info.
						AddUserPhotoActivity.userPhotos.clear();
						AddUserPhotoActivity.userPhotoIds = null;
						Intent upIntent = new Intent(context, ProfileHomeActivity.class);
						startActivity(upIntent);
					} else {
						String e401 = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(e401)) {
							popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	// 请求数据部分
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	private void pullData(Message msg) {
		try {
			RequestWS ws = null;
			String jsonStr = null;
			// The previous visit's time must be read before the next line overwrites the file. The
			// server thus receives the earlier time as last_login, while the file now holds this
			// visit's time, which checkNewMsg and checkNewOrder also read as a key prefix.
			String lastLogin = Utils.readFile("last_login.resourcehunter.ini");
			Utils.saveFile("last_login.resourcehunter.ini", Utils.getCurrentTime());
			Map<String, String> pParams = new HashMap<String, String>();
			// On the first run the file is empty, so last_login is left out of the request.
			if (!Utils.isNullOrEmpty(lastLogin)) {
				pParams.put("last_login", lastLogin);
			}
			ws = new RequestWS();
			jsonStr = ws.request(context, pParams, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
			// MsgWrapper.wrap fills msg from the JSON text. respHandler then reads user_info and
			// the error keys from its data bundle.
			MsgWrapper.wrap(jsonStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the user_info JSON and fills the header views. org.json's getString throws for a
	 * missing key, so city, name, daysPassed, avatar, story, is_member, the certification fields,
	 * circleJoinAppliesCount and biz_id must all be present. The first missing one jumps to the
	 * catch: views set before it keep their new values, and the rest stay unchanged. Only points
	 * and level are optional, with the defaults 0 and Lv1.
	 */
	private void displayUserInfo(String info) {
		try {
			JSONObject profileObj = new JSONObject(info);
			// The login box is swapped for the profile box before any field is read, so even a
			// reply that fails partway shows the profile box.
			loginSignUpBoxView.setVisibility(View.GONE);
			userProfileBoxView.setVisibility(View.VISIBLE);
			String value = null;
			value = profileObj.getString("city");
			// An empty city leaves whatever text the location view already had.
			if(!Utils.isNullOrEmpty(value)) {
				userLocView.setText(value);
			}
			value = profileObj.getString("name");
			userNameView.setText(value);
			if (profileObj.has("points")) {
				value = profileObj.getString("points");
			} else {
				value = "0";
			}
			pointsView.setText(value);
			if (profileObj.has("level")) {
				value = profileObj.getString("level");
			} else {
				value = "Lv1";
			}
			levelView.setText(value);
			value = profileObj.getString("daysPassed");
			// Every # in the days_tip string is replaced with daysPassed; for example, a value of
			// 12 puts 12 where the # was.
			profileTipView.setText(getResources().getString(R.string.days_tip).replace("#", value));
			userPhoto = profileObj.getString("avatar");
			// An empty avatar leaves the current image in place instead of loading nothing.
			if(!Utils.isNullOrEmpty(userPhoto)) {
				loadImage(userPhotoView, userPhoto);
			}

			value = profileObj.getString("story");
			// The description view is only ever made visible here, never hidden again, so a later
			// empty story keeps the old text shown.
			if(!Utils.isNullOrEmpty(value)) {
				userDescView.setText(value);
				userDescView.setVisibility(View.VISIBLE);
			}
			// 如果是资源猎手会员则进行标识，否则去除
			int isMember = Utils.toIntValue(profileObj.getString("is_member"));
			// Any value above 0, for example 1, shows the membership tag; 0 or below hides it.
			if(isMember > 0) {
				membershipTagView.setVisibility(View.VISIBLE);
			} else {
				membershipTagView.setVisibility(View.GONE);
			}

			// 获取证书信息
			certificationVerified = Utils.toIntValue(profileObj.getString("certification_verified"));
			certificationThumb = profileObj.getString("certification_thumb");
			certificationOriginal = profileObj.getString("certification_original");

			// my_digital is read with get rather than getString, converted to an int and saved as
			// its decimal text; for example, 3 is written as "3".
			Utils.saveFile("quality.resourcehunter.ini", "" + Utils.toIntValue(profileObj.get("my_digital")));

			value = profileObj.getString("circleJoinAppliesCount");
			// A positive count such as 2 replaces the # in the unprocessed_applies text and shows
			// the badge; 0 or below hides it.
			if (Utils.toIntValue(value) > 0) {
				circleJoinAppliesCountView.setText(getString(R.string.unprocessed_applies).replace("#", value));
				circleJoinAppliesCountView.setVisibility(View.VISIBLE);
			} else {
				circleJoinAppliesCountView.setVisibility(View.GONE);
			}
			bizId = Utils.toLongValue(profileObj.getString("biz_id"));
			if(profileObj.has("new_order_count")) {
				Utils.toIntValue(profileObj.getString("new_order_count"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the upload on a new background thread. Only the thread creation is inside this try,
	 * so exceptions thrown inside run() are not caught here.
	 */
	private void uploadPhotosRunnable() {
		try {
			new Thread() {
				@Override
				public void run() {
					// This worker thread gets its own Looper before uploadPhotos creates and
					// executes the AsyncTask there. The Looper is then quit, so loop() returns and
					// the thread ends after the task is started.
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the keys of AddUserPhotoActivity.userPhotos, which are file paths, into a list. It
	 * then starts PhotoUploadTask with those paths and a trailing "0", because doInBackground
	 * treats the last argument as a marker and not as a path. For example, two paths a and b
	 * become execute(a, b, "0"). Each count from 1 to 9 has its own branch. A larger count matches
	 * none, so no task starts.
	 */
	private void uploadPhotos() {
		try {
			PhotoUploadTask task = new PhotoUploadTask();

			List<String> photoList = new ArrayList<String>();
			for (String key : AddUserPhotoActivity.userPhotos.keySet()) {
				photoList.add(key);
			}

			int size = photoList.size();

			if(size == 1) {
				task.execute(photoList.get(0), "0");
			} else if (size == 2) {
				task.execute(photoList.get(0), photoList.get(1), "0");
			} else if (size == 3) {
				task.execute(photoList.get(0), photoList.get(1), photoList.get(2), "0");
			} else if (size == 4) {
				task.execute(photoList.get(0), photoList.get(1), photoList.get(2), photoList.get(3), "0");
			} else if (size == 5) {
				task.execute(photoList.get(0), photoList.get(1), photoList.get(2), photoList.get(3), photoList.get(4), "0");
			} else if (size == 6) {
				task.execute(photoList.get(0), photoList.get(1), photoList.get(2), photoList.get(3), photoList.get(4), photoList.get(5), "0");
			} else if (size == 7) {
				task.execute(photoList.get(0), photoList.get(1), photoList.get(2), photoList.get(3), photoList.get(4), photoList.get(5), photoList.get(6), "0");
			} else if (size == 8) {
				task.execute(photoList.get(0), photoList.get(1), photoList.get(2), photoList.get(3), photoList.get(4), photoList.get(5), photoList.get(6), photoList.get(7), "0");
			} else if (size == 9) {
				task.execute(photoList.get(0), photoList.get(1), photoList.get(2), photoList.get(3), photoList.get(4), photoList.get(5), photoList.get(6), photoList.get(7), photoList.get(8), "0");
			}

		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts the chosen files in the background and decides the outcome on the task's completion
	 * callback. resultSet is handed to sendParamsPosts and read afterwards: its first entry is
	 * taken as the uploaded photo ids.
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... fileParams) {
			List<File> files = new ArrayList<File>();
			int len = fileParams.length;
			// 最后一个参数不是文件路径
			for(int i = 0; i < len; i++) {
				if(i == (len - 1)) {
					break;
				}
				String filePath = fileParams[i];
				File file = new File(filePath);
				// A path that is not an existing regular file is dropped without notice, so the
				// request can carry fewer files than were chosen, or even none.
				if (file.isFile()) {
					files.add(file);
				}
			}
			HashMap<String, String> pParams = new HashMap<String, String>();
			addLoggedUser(pParams);
			MessageHelper messageHelper = new MessageHelper(context);
			String jsonStr = messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_user_photo", files, pParams, resultSet);
			return jsonStr;
		}

		@Override
		protected void onPostExecute(String result) {
			// Success needs both a "0" result and a first entry in resultSet. If either is
			// missing, the failure toast is shown and the dialog dismissed without starting
			// FinishThread.
			if("0".equals(result)) {
				String userPhotoIds = null;
				if (resultSet.size() > 0) {
					userPhotoIds = resultSet.get(0);
				}
				// Stored in the shared static field because finishData reads the ids from there
				// and not from this task.
				AddUserPhotoActivity.userPhotoIds = userPhotoIds;
				if (userPhotoIds == null) {
					Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
					return;
				}
				new FinishThread().start();
			} else {
				Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Sends the stored photo ids on a new thread and posts the reply to photoHandler. Like the
	 * upload thread, it prepares a Looper and quits it before loop(), so the thread ends once the
	 * message has been posted.
	 */
	class FinishThread extends Thread {

		public void run() {
			Looper.prepare();

			Message msg = new Message();
			finishData(msg);
			photoHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * A failed request is only printed; msg is still posted with whatever fields it holds, and
	 * photoHandler decides from those fields.
	 */
	private void finishData(Message msg) {
		try {
			UpdateUserPhotoInfoWS ws = new UpdateUserPhotoInfoWS();
			String jsonStr = ws.request(context, AddUserPhotoActivity.userPhotoIds);
			MsgWrapper.wrap(jsonStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the base reload: instead of requesting data here, it starts TabMainActivity with
	 * tab=tab4. This activity is not finished.
	 */
	@Override
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab4");
		Intent intent = new Intent(context, TabMainActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * On each resume while logged in, the badges are refreshed from the cached stats and the
	 * profile is pulled again. The first resume after onCreate only clears pullStartedInCreate.
	 * For example, opening the screen, leaving and coming back gives two pulls in all, not three.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppConst.userState.isLoggedIn()) {
			checkNewOrder();
			checkNewMsg();
			try {
				if (pullStartedInCreate) {
					pullStartedInCreate = false;
				} else {
					new PullThread().start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void checkNewOrder() {
		JSONObject loginStats = AppConst.userState.getStatsObj();
		if (loginStats != null) {
			try {
				String lastLogin = Utils.readFile("last_login.resourcehunter.ini");
				if (!Utils.isNullOrEmpty(lastLogin)) {
					loginStats.has(lastLogin + AppConst.ORDER_CHECK);
				}
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates the two badges from the stats object held by AppConst.userState, not from the
	 * server. If the stats hold a key made of the last-login time followed by AppConst.MSG_CHECK,
	 * the method returns and leaves both badges unchanged. Otherwise each count above zero shows
	 * as +N unless that list has already been opened; for example, msg_count 3 gives +3. A zero
	 * count, or a checked flag, clears and hides its badge.
	 */
	public void checkNewMsg() {
		JSONObject loginStats = AppConst.userState.getStatsObj();
		if (loginStats != null) {
			try {
				String lastLogin = Utils.readFile("last_login.resourcehunter.ini");
				if (!Utils.isNullOrEmpty(lastLogin) && loginStats.has(lastLogin + AppConst.MSG_CHECK)) {
					return;
				}
				// getString throws when msg_count is missing, and the catch then leaves both
				// badges as they were. A missing sys_msg_count stops only the second update.
				int presentMyNewMsgStats = Utils.toIntValue(loginStats.getString("msg_count"));

				if(presentMyNewMsgStats > 0 && !AppConst.userState.getMessageChecked()) {
					myNewMsgStatsView.setText("+" + presentMyNewMsgStats);
					myNewMsgStatsView.setVisibility(View.VISIBLE);
				} else {
					myNewMsgStatsView.setText("");
					myNewMsgStatsView.setVisibility(View.GONE);
				}
				int presentMyNewSysMsgStats = Utils.toIntValue(loginStats.getString("sys_msg_count"));

				if(presentMyNewSysMsgStats > 0 && !AppConst.userState.getSysMessageChecked()) {
					myNewSysMsgStatsView.setText("+" + presentMyNewSysMsgStats);
					myNewSysMsgStatsView.setVisibility(View.VISIBLE);
				} else {
					myNewSysMsgStatsView.setText("");
					myNewSysMsgStatsView.setVisibility(View.GONE);
				}

			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
