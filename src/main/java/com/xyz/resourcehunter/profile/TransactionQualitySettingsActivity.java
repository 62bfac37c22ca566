/*
 * Shows a form for an email, an emergency contact and an emergency contact type, and submits it to
 * the server. When the user is logged in, onCreate and onResume start PullThread, which requests
 * "/profile/myprofile" off the main thread and sends the wrapped reply to respHandler; on success
 * readResults fills the inputs, shows the verified notice when transaction_quality is 1, and
 * redraws the type checkboxes. Tapping save runs validateData, then either popupLoginWindow or
 * postData, which posts the three values to "/profile/updatecert" on a worker thread and reports
 * to postHandler. The field emergencyType is shared: a type tap or readResults sets it, and
 * resetEmergencyType, validateData and postData read it.
 */
package com.xyz.resourcehunter.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * 交易质量设置页面
 *
 */
public class TransactionQualitySettingsActivity extends ActivityBase {

    /**
     * 初始化变量
     */
    // 本 Activity context
    private final Context context = this;

    // 邮箱input
    private EditText emailInpView;

    // 紧急联系人input
    private EditText emergencyInpView;

    // 紧急模式类型选择框
    private LinearLayout emergencyTypeBoxView;

    // 提示工具条, 已认证时显示提示
    private TextView noticeBarView;

    // 保存按钮
    private Button saveBtnView;

    // 紧急类型, 默认为空
    String emergencyType = null;

    // 返回按钮
    private ImageView backBtnView;

    // handler
    private Handler respHandler, postHandler;

    /**
     * 界面点击监听器
     */
    View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatches by view id; a tap on any of the ten emergency type views stores that
            // view's tag as emergencyType, so each of those views needs a String tag or the cast
            // fails, and resetEmergencyType then marks the matching child.
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.emergencyType0 == v.getId() || R.id.emergencyType1 == v.getId()
                    || R.id.emergencyType2 == v.getId() || R.id.emergencyType3 == v.getId()
                    || R.id.emergencyType4 == v.getId() || R.id.emergencyType5 == v.getId()
                    || R.id.emergencyType6 == v.getId() || R.id.emergencyType7 == v.getId()
                    || R.id.emergencyType8 == v.getId() || R.id.emergencyType9 == v.getId()) {
                // 设置紧急联系人类型
                emergencyType = (String) v.getTag();

                // 重置所有的类型选择
                resetEmergencyType();

            } else if (R.id.saveBtn == v.getId()) {

                // 数据验证
                if (validateData()) {
                    // 如果还没有登陆, 弹出登陆窗口
                    if (AppConst.userState.isLoggedIn() != true) {
                        // Valid input but no login: nothing is sent, and the login popup gets no
                        // custom message, unlike the SESSION_INVALID text postHandler passes when
                        // the server rejects the session.
                        popupLoginWindow(null);
                    } else {
                        // postData reads the inputs again itself, so the values sent are the ones
                        // validateData just checked.
                        postData();
                    }
                }
            } else if (R.id.confirmDialogBtn == v.getId()) {
                // This button is only wired inside popupConfirmWindow, which runs after a
                // successful save, so tapping it closes the dialog and leaves the page.
                if (null != confirmDialogView) {
                    confirmDialogView.cancel();
                }
                // 返回
                back();
            }
        }

    };

    /**
     * 重置函数
     * 
     * */
    private void resetEmergencyType() {

        // 循环所有的类型
        int checkBoxNum = emergencyTypeBoxView.getChildCount();
        // Each child of emergencyTypeBox is treated as a LinearLayout whose first child is the
        // check icon; the child whose tag equals emergencyType gets yespicked and every other
        // child gets nopicked. emergencyType must be set before this runs, since equals is called
        // on it.
        for (int i = 0; i < checkBoxNum; i++) {

            LinearLayout ltContainer = (LinearLayout) emergencyTypeBoxView.getChildAt(i);
            ImageView checkView = (ImageView) ltContainer.getChildAt(0);

            if (emergencyType.equals(ltContainer.getTag())) {
                // 设置为选择状态
                checkView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
            } else {
                // 设置为未选择状态
                checkView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置layout
        setContentView(R.layout.activity_transaction_quality_settings);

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
        // The banner views are fields of the base class and are assigned here so the base class
        // can use them.
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

        /**
         * 初始化 shutAdsBtnView
         */
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        // The close-ads button uses the base class listener rootActivityListener, not this page's
        // activityListener.
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        /**
         * 初始化 noticeBarView
         */
        noticeBarView = (TextView) findViewById(R.id.noticeBar);

        /**
         * 初始化 邮箱输入框
         */
        emailInpView = (EditText) findViewById(R.id.emailInp);

        /**
         * 紧急联系人输入框
         */
        emergencyInpView = (EditText) findViewById(R.id.emergencyInp);

        /**
         * 紧急联系人子项绑定监听器
         */
        emergencyTypeBoxView = (LinearLayout) findViewById(R.id.emergencyTypeBox);

        // 循环所有的类型
        int checkBoxNum = emergencyTypeBoxView.getChildCount();
        // Every type view gets the page listener, which is what lets the emergency type branch in
        // onClick fire.
        for (int i = 0; i < checkBoxNum; i++) {
            View ltContainer = emergencyTypeBoxView.getChildAt(i);
            ltContainer.setOnClickListener(activityListener);
        }

        /**
         * 保存按钮, 绑定监听器
         */
        saveBtnView = (Button) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        /**
         * 读取数据的监听器
         */
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // The loading dialog is closed first, whatever the outcome; the result code comes
                // from msg.what and the data from the message bundle filled by MsgWrapper.wrap.
                try {

                    // 关闭提示
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }

                    // 获取参数
                    int respCode = msg.what;
                    // On failure, a non-empty LOGGED_IN value in the bundle is taken as a lost
                    // session and opens LoginActivity with the not_login_tip text under the key
                    // "tip"; an empty value leaves the page as it is. Exceptions here are caught
                    // and ignored.
                    Bundle bundle = msg.getData();

                    // 设置值
                    if (respCode == LesConst.YES) {
                        // 读取数据
                        readResults(bundle);
                    } else {
                        // 获取登录状态
                        String sessionStatus = bundle.getString(LesConst.LOGGED_IN);

                        // 如果当前用户没有登录
                        if (Utils.isNullOrEmpty(sessionStatus) != true) {
                            // 构建跳转参数
                            Bundle toBundle = new Bundle();

                            // 添加提示文字
                            String BACK_FROM_BASIC_LOGIN = getString(R.string.not_login_tip);
                            toBundle.putString("tip", BACK_FROM_BASIC_LOGIN);

                            // 跳转至登录页面
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(toBundle);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        /**
         * 提交数据的监听器
         */
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // On success, AppConst.userState's transaction quality is set to 1, the same value
                // readResults treats as verified, and the confirm dialog is shown. On failure, a
                // non-empty LOGGED_IN value opens the login popup with SESSION_INVALID; otherwise
                // a POST_FAILED toast appears.
                try {

                    // 关闭提示
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }

                    // 获取参数
                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    // 设置值
                    if (respCode == LesConst.YES) {
                        // 更新状态
                        AppConst.userState.setMyTransactionQuality(1);

                        // 弹出确认窗口
                        popupConfirmWindow(getString(R.string.digital_quality_unlocked));
                    } else {

                        // 获取登录状态
                        String sessionStatus = bundle.getString(LesConst.LOGGED_IN);

                        // 如果当前用户没有登录
                        if (Utils.isNullOrEmpty(sessionStatus) != true) {
                            // 跳转登录
                            popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
                        } else {
                            // 显示提示信息
                            Toast.makeText(context,
                                    getResources().getString(R.string.POST_FAILED),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // An exception while handling the reply also ends in the POST_FAILED toast, so
                    // the user is told the save did not complete.
                    Toast.makeText(context, getResources().getString(R.string.POST_FAILED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 从服务器端拉取数据
        if (AppConst.userState.isLoggedIn() == true) {
            // 初始化数据
            PullThread pullThread = new PullThread();
            // The pull only starts when logged in; the loading dialog shown next stays up until
            // respHandler cancels it on the reply.
            pullThread.start();

            // 开启 loading...
            loadingDialog = createLoadingDialog(context,
                    getResources().getString(R.string.loading));
            loadingDialog.show();
        }
    }

    /**
     * 拉取数据的线程类
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            // The message is sent even when pullData caught an exception and left it unwrapped, so
            // respHandler still runs and closes the loading dialog.
            Message msg = new Message();

            // 抓取数据(json 字符串)
            pullData(msg);

            // 将msg发送回handler
            respHandler.sendMessage(msg);
        }
    }

    /**
     * 抓取数据(从服务器端)
     */
    private void pullData(Message msg) {
        // Sends an empty parameter map to "/profile/myprofile" under WEB_SERVICE_ROOT; a failure
        // is printed and msg is left as it was created.
        try {
            // 参数
            Map<String, String> param = new HashMap<String, String>();

            // 发送请求
            String resp = new RequestWS().request(context, param, LesConst.WEB_SERVICE_ROOT
                    + "/profile/myprofile");

            // 封装到msg
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取数据
     * 
     * */
    private void readResults(Bundle bundle) {

        // 获取用户信息
        String msg = bundle.getString(AppConst.USER_INFO);
        // Without a USER_INFO string in the bundle, the form is left untouched.
        if (msg == null) {
            return;
        }

        // JSONObject.getString throws when a key is missing; the catch below prints it, and fields
        // after that key are not applied. emergencyType may already hold the new value by then,
        // because it is read third.
        try {
            // json 解析
            JSONObject j = new JSONObject(msg);

            // 读取各字段
            String email = j.getString("email");
            String userName = j.getString("user_name");
            emergencyType = j.getString("emergency_contact_type");
            String emergencyInp = j.getString("emergency_contact");
            // Only the value 1 shows the verified notice; Utils.toIntValue is given 0 for a string
            // it cannot convert.
            int transactionQuality = Utils.toIntValue(j.getString("transaction_quality"), 0);

            // 设置值
            if (Utils.isNullOrEmpty(email) != true) {
                // The email box prefers the profile email; when that is empty it uses user_name,
                // but only if Utils.validateEmail accepts it.
                emailInpView.setText(email);
            } else if (Utils.validateEmail(userName) == true) {
                emailInpView.setText(userName);
            }

            if (Utils.isNullOrEmpty(emergencyInp) != true) {
                emergencyInpView.setText(emergencyInp);
            }

            // 如果已经认证了...
            if (transactionQuality == 1) {
                noticeBarView.setText(getResources().getString(R.string.digital_quality_verified_note));
                noticeBarView.setVisibility(TextView.VISIBLE);
            }

            // 重置所有的类型选择
            resetEmergencyType();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 数据验证
     * 
     * */
    private boolean validateData() {

        // 邮箱
        String email = emailInpView.getText().toString().trim();
        // Checks run in the order email, type, contact and stop at the first empty one with its
        // own toast, so one tap shows at most one message. Input is trimmed, so a value of only
        // spaces counts as empty.
        if (Utils.isNullOrEmpty(email)) {
            Toast.makeText(context, getResources().getString(R.string.usual_email_nedded),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // 紧急联系人类型
        if (Utils.isNullOrEmpty(emergencyType)) {
            Toast.makeText(context, getResources().getString(R.string.emergency_type_nedded),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // 紧急联系人
        String emergencyInp = emergencyInpView.getText().toString().trim();
        if (Utils.isNullOrEmpty(emergencyInp)) {
            Toast.makeText(context, getResources().getString(R.string.emergency_inp_nedded),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * 提交数据
     * 
     * */
    private void postData() {

        // 邮箱
        String email = emailInpView.getText().toString().trim();

        // 紧急联系人
        String emergencyInp = emergencyInpView.getText().toString().trim();

        /**
         * 参数
         */
        final Map<String, String> param = new HashMap<String, String>();
        // emergencyType comes from the last type tap or from the pulled profile.
        param.put("email", email);
        param.put("emergency_contact_type", emergencyType);
        param.put("emergency_contact", emergencyInp);

        try {
            new Thread() {
                // Looper.prepare gives the worker thread a Looper, and it is quit once the reply
                // has been handed to postHandler.
                public void run() {
                    // 为当前线程准备 Looper
                    Looper.prepare();

                    // 发送请求
                    String ret = new RequestWS().request(context, param, LesConst.WEB_SERVICE_ROOT
                            + "/profile/updatecert");

                    Message msg = new Message();
                    MsgWrapper.wrap(ret, msg);

                    // 将msg发送回handler
                    postHandler.sendMessage(msg);

                    // 退出 Looper, 结束线程
                    Looper.myLooper().quit();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 开启 loading...
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        // The saving dialog appears after the worker starts; postHandler cancels it when the reply
        // arrives.
        loadingDialog.show();

    }

    @Override
    public void popupConfirmWindow(String popMessage) {

        // 获取 LayoutInflater 实例
        LayoutInflater inflater = LayoutInflater.from(context);
        // 由layout文件创建一个View对象
        View layout = inflater.inflate(R.layout.confirm_dialog, null);

        /**
         * 提示文字
         */
        TextView popMessageView = (TextView) layout.findViewById(R.id.tipText);
        // With an empty message, tipText keeps its text from the layout.
        if (Utils.isNullOrEmpty(popMessage) != true) {
            popMessageView.setText(popMessage);
        }

        /**
         * 确认按钮, 绑定监听器
         */
        TextView confirmDialogBtnView = (TextView) layout.findViewById(R.id.confirmDialogBtn);
        confirmDialogBtnView.setOnClickListener(activityListener);

        /**
         * 创建弹出窗口
         */
        if (confirmDialogView == null) {
            // Only the first call builds the CommonDialog; later calls reuse that instance and
            // show it.
            confirmDialogView = new CommonDialog(context, layout);
        }

        // 显示弹出框
        confirmDialogView.show();
    }

    /**
     * OnResume: 从服务器端拉取数据
     * 
     * */
    @Override
    protected void onResume() {
        // Pulls the profile again on each resume while logged in, this time with no loading
        // dialog. Because onResume follows onCreate, the first display starts two pulls, and
        // respHandler handles both replies.
        super.onResume();

        // 从服务器端拉取数据
        if (AppConst.userState.isLoggedIn() == true) {
            // 初始化数据
            PullThread pullThread = new PullThread();
            pullThread.start();
        }
    }
}
