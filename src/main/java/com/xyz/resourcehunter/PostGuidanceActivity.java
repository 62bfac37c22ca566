/*
 * Hub screen that sends each tapped tile to the screen that creates that kind of content. Most
 * tiles first need a logged-in user and open the login popup otherwise. Before opening an editor,
 * the shared edit state objects in AppConst are cleared and seeded, so the editor starts from a
 * known type instead of leftover data. The contact-us button and the postValueStuff tile open
 * their screens without a login check.
 */
package com.xyz.resourcehunter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.resourcehunter.profile.TransactionQualitySettingsActivity;
import com.xyz.resourcehunter.profile.contract.AddContractActivity;
import com.xyz.resourcehunter.profile.group.GroupSettingsActivity;
import com.xyz.resourcehunter.profile.tag.MyItemsActivity;
import com.xyz.resourcehunter.tag.TagListActivity;
import com.xyz.resourcehunter.tweet.AddItemActivity;
import com.xyz.state.ProductEditState;
import com.xyz.state.TweetEditState;

public class PostGuidanceActivity extends ActivityBase {
	private final Context context = this;

	/**
	 * Both edit state fields are read from AppConst when the activity is built. The editors opened
	 * from here are expected to read the same state.
	 */
	private ProductEditState proEditState = AppConst.proEditState;

	private TweetEditState tweetEditState = AppConst.tweetEditState;

	//
	private ImageView backBtnView;
	private LinearLayout postValueStuffView;
	private LinearLayout postExchangeSkillView;
	private LinearLayout postExchangeResourceView;
	private LinearLayout postMatchPrimaryView;
	private RelativeLayout postTaskView;
	private RelativeLayout postJobView;
	private LinearLayout createGroupView;
	private LinearLayout subscribeNowView;
	private Button askForHelpView;

	private RelativeLayout goSetQualityBoxView;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.subscribeNow == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent addTagIntent = new Intent(context,
							TagListActivity.class);
					PostGuidanceActivity.this.startActivity(addTagIntent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.postExchangeSkill == v.getId()
					|| R.id.postExchangeResource == v.getId()
					|| R.id.postMatchPrimary == v.getId()) {
				// ***********************************************
				if (AppConst.userState.isLoggedIn()) {
					// 第一个menu类型
					String currenTypeId = (String) v.getTag();
					// 第一个最小类型
					View firstTabInputGroupView = ((LinearLayout) v)
							.getChildAt(0);
					String currentTypeValue = (String) firstTabInputGroupView
							.getTag();

					// ***********************************************
					tweetEditState.clear();
					tweetEditState
							.setCats(currenTypeId);
					tweetEditState
							.setCatsName(currentTypeValue);

					// ***********************************************
					Intent newMsgIntent = new Intent(
							PostGuidanceActivity.this.context,
							AddItemActivity.class);
					PostGuidanceActivity.this.startActivity(newMsgIntent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.postTask == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// ***********************************************
					proEditState.clear();
					AppConst.proEditState
							.setProductType(AppConst.TASK);

					// ***********************************************
					Intent addTaskIntent = new Intent(
							PostGuidanceActivity.this.context,
							AddContractActivity.class);
					PostGuidanceActivity.this.startActivity(addTaskIntent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.postJob == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// ***********************************************
					proEditState.clear();
					AppConst.proEditState
							.setProductType(AppConst.DIGITAL);

					Intent newMsgIntent = new Intent(
							PostGuidanceActivity.this.context,
							AddProductActivity.class);
					PostGuidanceActivity.this.startActivity(newMsgIntent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.createGroup == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent newGroupIntent = new Intent(context,
							GroupSettingsActivity.class);
					PostGuidanceActivity.this.startActivity(newGroupIntent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.askForHelp == v.getId()) {
				// 问题求助不需要登录
				Intent newGroupIntent = new Intent(context,
						ContactUsActivity.class);
				PostGuidanceActivity.this.startActivity(newGroupIntent);
			} else if (R.id.postValueStuff == v.getId()) {
				Intent intent = new Intent(context, MyItemsActivity.class);
				PostGuidanceActivity.this.startActivity(intent);
			} else if (R.id.goSetQualityBox == v.getId()) {
				// *****************************
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(context, TransactionQualitySettingsActivity.class);
					PostGuidanceActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			}
		}
	};

	//
	private ViewFlipper resultsBox4TopView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_guidance);

		//
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		// *****************************
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

		//
		postValueStuffView = (LinearLayout) findViewById(R.id.postValueStuff);
		postValueStuffView.setOnClickListener(activityListener);

		// *****************************
		this.postExchangeSkillView = (LinearLayout) findViewById(R.id.postExchangeSkill);
		this.postExchangeSkillView.setOnClickListener(activityListener);
		this.postExchangeResourceView = (LinearLayout) findViewById(R.id.postExchangeResource);
		this.postExchangeResourceView.setOnClickListener(activityListener);
		this.postMatchPrimaryView = (LinearLayout) findViewById(R.id.postMatchPrimary);
		this.postMatchPrimaryView.setOnClickListener(activityListener);

		this.postTaskView = (RelativeLayout) findViewById(R.id.postTask);
		this.postTaskView.setOnClickListener(activityListener);
		this.postJobView = (RelativeLayout) findViewById(R.id.postJob);
		this.postJobView.setOnClickListener(activityListener);

		this.createGroupView = (LinearLayout) findViewById(R.id.createGroup);
		this.createGroupView.setOnClickListener(activityListener);
		subscribeNowView = (LinearLayout) findViewById(R.id.subscribeNow);
		subscribeNowView.setOnClickListener(activityListener);
		askForHelpView = (Button) findViewById(R.id.askForHelp);
		askForHelpView.setOnClickListener(activityListener);
		
		// 好评
		goSetQualityBoxView = (RelativeLayout) findViewById(R.id.goSetQualityBox);
		goSetQualityBoxView.setOnClickListener(activityListener);

		// *****************************
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
