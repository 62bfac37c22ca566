/*
 * Shows the AI settings menu, whose location, interest and skill rows open their settings screens
 * for a logged-in user and otherwise raise the base class's login popup. One click listener,
 * activityListener, handles every clickable view here and dispatches on the view id. The ad-close
 * button is the one exception and uses the base class's rootActivityListener instead.
 */
package com.xyz.resourcehunter.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.profile.skills.SkillSettingsActivity;

public class AISettingsActivity extends ActivityBase{

	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	
	private RelativeLayout locationBoxView;
	private RelativeLayout interestBoxView;
	private RelativeLayout skillBoxView;
	
	private ImageView refreshBtnView;
	private TextView loadFailedTextView;
	private LinearLayout loadFailedBoxView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ai_settings);

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		// bannerContainerBoxView, bannerContainerView and shutAdsBtnView are not declared in this
		// class, so they are inherited fields of ActivityBase, assigned here from this screen's
		// layout.
		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView)this.findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		// The load-failure box and text are looked up, but only the refresh button inside them is
		// given behaviour in this class.
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		locationBoxView = (RelativeLayout) findViewById(R.id.locationBox);
		locationBoxView.setOnClickListener(activityListener);
		interestBoxView = (RelativeLayout) findViewById(R.id.interestBox);
		interestBoxView.setOnClickListener(activityListener);
		skillBoxView = (RelativeLayout) findViewById(R.id.skillBox);
		skillBoxView.setOnClickListener(activityListener);
	}
	
	/**
	 * Login state is checked on each click, not once in onCreate, so a user who logs in through
	 * the popup can tap the same row again without reopening this screen.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(R.id.backBtnBox == v.getId()){
				back();
			}else if(R.id.locationBox == v.getId()){
				if(AppConst.userState.isLoggedIn()){
					Intent detailsIntent = new Intent(AISettingsActivity.this,LivingCitySetActivity.class);
					startActivity(detailsIntent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.interestBox == v.getId()){
				if(AppConst.userState.isLoggedIn()){
					Intent detailsIntent = new Intent(AISettingsActivity.this,InterestSettingsActivity.class);
					startActivity(detailsIntent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.skillBox == v.getId()){
				if(AppConst.userState.isLoggedIn()){
					Intent detailsIntent = new Intent(AISettingsActivity.this,SkillSettingsActivity.class);
					startActivity(detailsIntent);
				}else{
					popupLoginWindow(null);
				}
			}else if(R.id.refreshBtn == v.getId()){
				// Refresh starts a new copy of this activity on top of the current one; the
				// current one is not finished, so it stays on the back stack.
				Intent detailsIntent = new Intent(AISettingsActivity.this,AISettingsActivity.class);
				startActivity(detailsIntent);
			}
		}
	};

}
