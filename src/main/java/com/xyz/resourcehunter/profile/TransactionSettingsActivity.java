/*
 * Settings hub that sets up the back button, the banner and the close-ads button from the base
 * class, and three tappable rows, each opening another settings screen. The guarantee row opens
 * DepositSettingsActivity with the extra "back" set to LesConst.YES as a string. The contact and
 * pay account rows start their screens with no extras.
 */
package com.xyz.resourcehunter.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;

/**
 * 
 * 设置管理页面
 * 
 */
public class TransactionSettingsActivity extends ActivityBase {

    /**
     * 初始化变量
     */

    // 交易保证容器
    private RelativeLayout guaranteeInfoWrapView;

    // 账户信息容器
    private RelativeLayout payAccountInfoWrapView;

    // 联系人容器
    private RelativeLayout contactInfoWrapView;

    // 返回按钮
    private ImageView backBtnView;

    /**
     * 界面点击监听器
     */
    View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // finish is never called here, so this page stays under whichever screen a row opens,
            // and back returns to it.
            if (R.id.backBtn == v.getId()) {
                // 返回前一页面
                back();
            } else if (R.id.guaranteeInfoWrap == v.getId()) {
                // 跳转至保证金设置页面
                Bundle bundle = new Bundle();
                // Appending an empty string turns the YES code into a String for the bundle.
                String BACK_TO_SETTINGS = LesConst.YES + "";
                bundle.putString("back", BACK_TO_SETTINGS);

                Intent intent = new Intent(TransactionSettingsActivity.this,
                        DepositSettingsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.contactInfoWrap == v.getId()) {
                // 跳转至联系人设置
                Intent intent = new Intent(TransactionSettingsActivity.this,
                        ProfileContactsSettingsActivity.class);
                startActivity(intent);

            } else if (R.id.payAccountInfoWrap == v.getId()) {
                // 跳转至账户设置
                Intent intent = new Intent(TransactionSettingsActivity.this,
                        PayAccountSettingsActivity.class);
                startActivity(intent);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置layout
        setContentView(R.layout.activity_transaction_settings);

        /**
         * 初始化变量
         */
        backBtnView = (ImageView) findViewById(R.id.backBtn);

        // 绑定返回按钮的监听器
        backBtnView.setOnClickListener(activityListener);

        /**
         * 初始化 bannerContainerBoxView 和 bannerContainerView
         */
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        // The base class banner fields are assigned before initBanner runs.
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

        // 初始化banner
        initBanner();

        /**
         * 初始化 shutAdsBtnView
         */
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        // The close-ads button uses rootActivityListener from the base class rather than this
        // page's listener.
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        /**
         * 初始化 账户信息容器
         */
        payAccountInfoWrapView = (RelativeLayout) findViewById(R.id.payAccountInfoWrap);
        payAccountInfoWrapView.setOnClickListener(activityListener);

        /**
         * 初始化 联系人容器
         */
        contactInfoWrapView = (RelativeLayout) findViewById(R.id.contactInfoWrap);
        contactInfoWrapView.setOnClickListener(activityListener);

        /**
         * 初始化 交易保证容器
         */
        guaranteeInfoWrapView = (RelativeLayout) findViewById(R.id.guaranteeInfoWrap);
        guaranteeInfoWrapView.setOnClickListener(activityListener);
    }
}
