/*
 * Hosts the app's four-page tab screen and the start-up work behind it. onCreate builds a tab
 * strip and a ViewPager2 whose pages are created by position, and keeps tab and page in step
 * through two listeners, while pickTab swaps each tab's icon between its off and on drawables.
 * Worker threads fetch the remote app config, the new-message counts and a silent login; each
 * wraps its response into a Message that a handler built in onCreate applies on the main thread to
 * the shared AppConst.userState or to the last tab's label. A config reply can open an update
 * dialog that starts UpdateService, and the later methods download a package, check its signer and
 * launch the installer.
 */
package com.xyz.resourcehunter;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.fragments.ContractListFragment;
import com.xyz.fragments.HomeFragment;
import com.xyz.fragments.ProfileHomeFragment;
import com.xyz.fragments.RecommendListFragment;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabMainActivity extends AppCompatActivity {
    /**
     * Kept as a field so the anonymous listeners, handlers and worker threads below can use the
     * activity as a Context without qualifying this.
     */
    private final Context context = this;

    /**
     * The three lists are filled in the same order in onCreate, so index i of each describes tab
     * i; pickTab, the tab loop and the pager's item count all rely on that alignment.
     */
    List<Integer> mIcons;
    List<Integer> mSelectedIcons;
    List<String> mTitle;

    TabLayout myTab;
    ViewPager2 mViewPager;
    /**
     * Start-up cover view that showPage hides two seconds after onCreate, when the pager and tab
     * strip become visible.
     */
    private FrameLayout guide0BoxView;

    /**
     * Gives the tab at position its on icon and every other tab its off icon, so one tab looks
     * selected; a position outside the tab range leaves all tabs showing their off icons.
     */
    private void pickTab(int position) {
        int cnt = myTab.getTabCount();
        for (int index=0; index<cnt; index++) {
            TabLayout.Tab tab = myTab.getTabAt(index);
            if (tab != null) {
                if (index == position) {
                    tab.setIcon(mSelectedIcons.get(index));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Drawable icon = tab.getIcon();
                        // The tint is applied after setIcon so it acts on the drawable the tab now
                        // holds rather than the previous one.
                        icon.setTint(context.getResources().getColor(R.color.app_color));
                    }
                } else {
                    tab.setIcon(mIcons.get(index));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_main);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The optional string extra tab is converted with a fallback of 0 and used, after all
        // setup, as the index of the first page shown.
        Intent intent = getIntent();
        String tab = null;
        int entryTabIndex = 0;
        if (intent != null) {
            tab = intent.getStringExtra("tab");
            entryTabIndex = Utils.toIntValue(tab, 0);
        }
        {
            guide0BoxView = (FrameLayout) findViewById(R.id.guide0Box);

            myTab = (TabLayout) findViewById(R.id.myTab);
            mTitle = new ArrayList<>();
            mTitle.add(getString(R.string.home));
            mTitle.add(getString(R.string.recommends));
            mTitle.add(getString(R.string.contract_header));
            mTitle.add(getString(R.string.me));

            mIcons = new ArrayList<>();
            mIcons.add(R.drawable.home_off);
            mIcons.add(R.drawable.apply_off);
            mIcons.add(R.drawable.contract_off);
            mIcons.add(R.drawable.mine_off);

            mSelectedIcons = new ArrayList<>();
            mSelectedIcons.add(R.drawable.home_on);
            mSelectedIcons.add(R.drawable.apply_on);
            mSelectedIcons.add(R.drawable.contract_on);
            mSelectedIcons.add(R.drawable.mine_on);

            // One tab per title, each starting with its off icon; the first addTab selects tab 0
            // before any selection listener exists, so no icon swap happens here.
            final int cnt = mTitle.size();
            for (int index=0; index<cnt; index++) {
                TabLayout.Tab tabX = myTab.newTab().setText(mTitle.get(index)).setIcon(mIcons.get(index));
                myTab.addTab(tabX);
            }

            mViewPager = (ViewPager2) findViewById(R.id.mViewPager);
            // Pages are built on demand by position, and getItemCount ties the page count to
            // mTitle, so a new tab needs a title, two icons and a case in createFragment together.
            FragmentStateAdapter pagerAdapter = new FragmentStateAdapter(TabMainActivity.this) {
                @NonNull
                @Override
                public Fragment createFragment(int position) {
                    Fragment frag = null;
                    // Any position other than 1 to 3 falls to the home page, so createFragment
                    // never returns null.
                    switch (position) {
                        case 0:
                        default:
                            frag = new HomeFragment();
                            break;
                        case 1:
                            frag = new RecommendListFragment();
                            break;
                        case 2:
                            frag = new ContractListFragment();
                            break;
                        case 3:
                            frag = new ProfileHomeFragment();
                            break;
                    }
                    return frag;
                }
                @Override
                public int getItemCount() {
                    return mTitle.size();
                }
            };
            mViewPager.setAdapter(pagerAdapter);
            // A swipe selects the matching tab, which fires onTabSelected below; that calls
            // setCurrentItem for the page already current, so the two listeners settle instead of
            // bouncing between each other.
            mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    TabLayout.Tab tabAt = myTab.getTabAt(position);
                    if (tabAt != null) {
                        tabAt.select();
                    }
                }
            });

            // Taps refresh the icons and move the pager; unselect and reselect need no work
            // because pickTab rewrites every tab's icon on each selection.
            myTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pickTab(tab.getPosition());
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(tab.getPosition());
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // Created on the main thread with the default Handler constructor, so it runs there;
            // it receives the Message filled by PullAppVersionThread, applies only a reply marked
            // LesConst.YES, and swallows any exception from applying it.
            respAppVersionHandler = new MessageHandler() {
                public void handleMessage(Message msg) {
                    try {
                        int what = msg.what;
                        Bundle data = msg.getData();
                        if (what == LesConst.YES) {
                            updateAppConfig(data);
                        }
                    } catch (Exception e) {
                    }
                };
            };
            // Receives the stats from MessageThread, stores the parsed object on userState so
            // onResume can reuse it, and labels the me tab with a red dot when the two counts add
            // up to more than zero, e.g. 0 personal plus 2 system shows the dot while 0 plus 0
            // shows the plain title.
            msgHandler = new MessageHandler() {
                public void handleMessage(Message msg) {
                    try {
                        int what = msg.what;
                        Bundle data = msg.getData();
                        if (what == LesConst.YES) {
                            String msgStatsMsg = data.getString("stats");
                            if (!Utils.isNullOrEmpty(msgStatsMsg)) {
                                try {
                                    JSONObject statsObj = new JSONObject(msgStatsMsg);
                                    AppConst.userState.setStatsObj(statsObj);
                                    int msgCnt = Utils.toIntValue(statsObj.getString("msg_count"));
                                    int sysMsgCnt = Utils.toIntValue(statsObj.getString("sys_msg_count"));
                                    // The me tab is taken as the last tab, so it has to stay last
                                    // in mTitle.
                                    TabLayout.Tab meTab = myTab.getTabAt(myTab.getTabCount() - 1);
                                    if (meTab != null) {
                                        if (msgCnt + sysMsgCnt > 0) {
                                            meTab.setText(Html.fromHtml(getResources().getString(R.string.me) + " <font color=\"#ff0000\">" + context.getResources().getString(R.string.big_dot) + "</font>"));
                                        } else {
                                            meTab.setText(Html.fromHtml(getResources().getString(R.string.me)));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                };
            };

            // Started only after respAppVersionHandler is assigned, because the thread sends to
            // that field once its request returns.
            new PullAppVersionThread().start();

            // Clears the logging-in flag first so a later silentLogin can run again whatever the
            // reply, then on a YES reply copies the user fields into userState.
            // JSONObject.getString throws for an absent key, so a reply missing a field stops the
            // copying at that field and the catch keeps the setters already applied.
            silentLoginHandler = new MessageHandler() {
                public void handleMessage(Message msg) {
                    try {
                        AppConst.userState.setIsLogining(false);
                        if (msg.what == LesConst.YES) {
                            Bundle data = msg.getData();
                            String userInfo = data.getString("user");
                            if (!Utils.isNullOrEmpty(userInfo)) {
                                JSONObject userObj = new JSONObject(userInfo);
                                final long uid = Utils.toLongValue(userObj.getString("uid"), 0L);
                                final String unm = userObj.getString("uname");
                                final String uph = userObj.getString("uphoto");
                                final int hasUph = Utils.toIntValue(userObj.getString("hasuphoto"));
                                final String uphone = userObj.getString("uphone");
                                final String tags = userObj.getString("tags");
                                AppConst.userState.setLoggedIn(true, uid, unm, uph, hasUph, uphone);
                                // Tags are parsed into a JSON array only when the string is
                                // non-empty; an empty value leaves the stored tag set untouched.
                                if (!Utils.isNullOrEmpty(tags)) {
                                    final JSONArray tagArr = new JSONArray(tags);
                                    AppConst.userState.setTagsSet(tagArr);
                                }

                                int isMbr = Utils.toIntValue(userObj.getString("is_member"));
                                String isMbrExpires = userObj.getString("membership_expire");
                                AppConst.userState.setIsMember(isMbr);
                                AppConst.userState.setMembershipExpires(isMbrExpires);

                                String blockerString = userObj.getString("blockers");
                                String blackListString = userObj.getString("black_list");
                                AppConst.userState.setBlockers(blockerString);
                                AppConst.userState.setBlackList(blackListString);

                                String tqString = userObj.getString("my_transaction_quality");
                                if (!Utils.isNullOrEmpty(tqString)) {
                                    AppConst.userState.setMyTransactionQuality(Utils.toIntValue(tqString));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                };
            };

            // The reveal of the pager and tab strip is deferred; see delayShowPage.
            delayShowPage();

            // The message-count request is made only for a user already logged in when the
            // activity is created; a silent login that finishes later does not start it.
            if (AppConst.userState.isLoggedIn())
                new MessageThread().start();
        }

        // Runs after the listeners are attached; for index 0 nothing changes selection, so this
        // explicit call is what gives the first tab its on icon, and for index 2 the pager opens
        // at the contract list.
        pickTab(entryTabIndex);
        mViewPager.setCurrentItem(entryTabIndex);
    }

    /**
     * Keeps the cover up for 2000 ms using a Handler on the main thread, then reveals the tabs; an
     * exception from showPage is printed instead of crashing the activity.
     */
    private void delayShowPage() {
        new Handler().postDelayed(new Runnable(){
            public void run() {
                try {
                    showPage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    private void showPage() {
        guide0BoxView.setVisibility(View.GONE);
        mViewPager.setVisibility(View.VISIBLE);
        myTab.setVisibility(View.VISIBLE);
    }

    /**
     * Blocking network call, so it has to run off the main thread as PullAppVersionThread does; it
     * posts the app id as the mode parameter to /app/pullconfig and lets MsgWrapper fill msg. On
     * an exception msg keeps its default fields, which the handler then compares with
     * LesConst.YES.
     */
    private void pullAppVersionData(Message msg, int mode) {
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("mode", AppConst.APP_ID);
            String response = new RequestWS().request(context, param, LesConst.WEB_SERVICE_ROOT+"/app/pullconfig");
            MsgWrapper.wrap(response, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each config section is applied in its own guarded block, so a bad payment, currency or unit
     * entry does not stop the ones after it. Version info and the two API key entries share one
     * try block, so a missing key there skips the remaining steps of that block only.
     */
    private void updateAppConfig(Bundle appConfigData) {
        String configString = appConfigData.getString("app_version_info");
        if (!Utils.isNullOrEmpty(configString)) {
            try {
                JSONObject configObj = new JSONObject(configString);
                String versionInfo = configObj.getString("versionUdpInfo");
                updateVersion(versionInfo);

                String weiboApiInfo = configObj.getString("weiboApiInfo");
                if (weiboApiInfo != null) {
                    storeWeiboApi(weiboApiInfo);
                }

                String weixinApiInfo = configObj.getString("weixinApiInfo");
                if (weixinApiInfo != null) {
                    storeWeixinApi(weixinApiInfo);
                }
            } catch (Exception e) {
            }
        }
        // Category, payment, currency and unit data are read straight from the Bundle, not from
        // the app_version_info object parsed above.
        String cats = appConfigData.getString("catsInfo");
        if (!Utils.isNullOrEmpty(cats))
            storeCatsInfo(cats);

        String pay_info = appConfigData.getString("pay_info");
        if (!Utils.isNullOrEmpty(pay_info)) {
            try {
                JSONObject payInfoObj = new JSONObject(pay_info);
                AppConst.userState.setPayInfoObj(payInfoObj);
            } catch (Exception e) {

            }
        }

        String currency_str = appConfigData.getString("currency");
        if (!Utils.isNullOrEmpty(currency_str)) {
            try {
                JSONArray currencyArr = new JSONArray(currency_str);
                AppConst.userState.setCurrencyInfo(currencyArr);
            } catch (Exception e) {

            }
        }
        String unit_set_str = appConfigData.getString("unit_set");
        if (!Utils.isNullOrEmpty(unit_set_str)) {
            try {
                JSONArray unitArr = new JSONArray(unit_set_str);
                AppConst.userState.setUnitInfo(unitArr);
            } catch (Exception e) {

            }
        }
    }

    public CommonDialog confirmDialogView;
    /**
     * Field 0 of versionInfo, split on LesConst.VALUE_SP, is the server's version name. A dialog
     * appears only when it differs from the installed versionName and either no snooze time is
     * stored or the current time in milliseconds is past it: a stored 1000 with now at 2000 shows
     * the dialog, a stored time later than now keeps it hidden.
     */
    public void updateVersion(String versionInfo) {
        if (Utils.isNullOrEmpty(versionInfo))
            return;

        try {
            String versionName = getVersionName();
            String[] infoItems = versionInfo.split(LesConst.VALUE_SP);

            // Snooze deadline written by the cancel button in mainActivityListener, as epoch
            // milliseconds in decimal text.
            String latestVersionCheck = Utils.readDataFromLocal(context, "appv.resourcehunter.ini", AppConst.LATEST_VERSION_CHECK);

            // If getVersionName returned null, equals is false for any server version, so the
            // dialog may still be shown.
            if (!infoItems[0].equals(versionName)) {
                if (Utils.isNullOrEmpty(latestVersionCheck) || new Date().getTime() > Utils.toLongValue(latestVersionCheck)) {
                    showUpdateDialog(versionInfo);
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Builds a two-button dialog whose agree button leads to RequestPermissionsActivity for
     * storage access. The CommonDialog is constructed from the first call's view only, and later
     * calls reuse that instance.
     */
    public void popupConfirmWindow(String tipString) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.confirm_dialog_cc, null);
        TextView tipText = (TextView) dialogView.findViewById(R.id.tipText);
        if (!Utils.isNullOrEmpty(tipString))
            tipText.setText(tipString);
        TextView actCancel = (TextView) dialogView.findViewById(R.id.actCancel);
        actCancel.setText(getString(R.string.disagree));
        actCancel.setOnClickListener(confirmListener);
        TextView actConfirm = (TextView) dialogView.findViewById(R.id.actConfirm);
        actConfirm.setText(getString(R.string.agree));
        actConfirm.setOnClickListener(confirmListener);

        if (confirmDialogView == null)
            confirmDialogView = new CommonDialog(context, dialogView);
        confirmDialogView.show();
    }
    /**
     * Both buttons close the dialog; agree also passes the write and read storage permissions as
     * requestPermissions and a hint text as requestTitle to RequestPermissionsActivity, which is
     * left to ask for them.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.actCancel == v.getId()) {
                confirmDialogView.dismiss();
            } else if (R.id.actConfirm == v.getId()) {
                confirmDialogView.dismiss();
                Bundle bundle = new Bundle();
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                bundle.putStringArray("requestPermissions", permissions);
                bundle.putString("requestTitle", context.getResources().getString(R.string.app_update_storage_hint));
                final Intent requestPermission = new Intent(context, RequestPermissionsActivity.class);
                requestPermission.putExtras(bundle);
                startActivity(requestPermission);
            }
        }
    };

    /**
     * Reads the installed package's versionName; on failure it prints the error and returns null.
     */
    public String getVersionName() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * The static fields hold the parsed update offer between showUpdateDialog and the button
     * clicks in mainActivityListener, and are shared by every instance of this activity.
     */
    protected CommonDialog versionUdpDialogView;
    private static String newAppVersion = null;
    private static String newAppVersionUrl = null;
    private static String newVersionDesc = null;
    private static int newAppVersionChkInterval = 0;
    /**
     * Expects at least four VALUE_SP-separated fields: version, package URL, HTML description and
     * snooze interval. Fewer fields throw from the indexing before any view is built, and
     * updateVersion catches that, so no dialog appears.
     */
    protected void showUpdateDialog(String versionInfo) {
        String[] infoItems = versionInfo.split(LesConst.VALUE_SP);
        newAppVersion = infoItems[0];
        newAppVersionUrl = infoItems[1];
        newVersionDesc = infoItems[2];
        newAppVersionChkInterval = Utils.toIntValue(infoItems[3]);

        LayoutInflater inflater = LayoutInflater.from(context);
        View infoView = inflater.inflate(R.layout.confirm_dialog_app_update, null);
        // Later calls look up the title and buttons on the cached dialog, so the freshly inflated
        // infoView is used only on the first call.
        if (versionUdpDialogView == null)
            versionUdpDialogView = new CommonDialog(context, infoView);

        TextView pageTitle = (TextView) versionUdpDialogView.findViewById(R.id.pageTitle);
        pageTitle.setText(getResources().getString(R.string.find_new_version));

        String newlines_common = newVersionDesc;
        TextView tipText = (TextView) versionUdpDialogView.findViewById(R.id.tipText);
        // The description is rendered as HTML, with AppTagHandler given the tags Html.fromHtml
        // does not handle itself.
        tipText.setText(Html.fromHtml(newlines_common, null, new AppTagHandler()));
        TextView actcancel = (TextView) versionUdpDialogView.findViewById(R.id.actCancel);
        actcancel.setText(getResources().getString(R.string.no_udp));
        actcancel.setOnClickListener(mainActivityListener);
        TextView actconfirm = (TextView) versionUdpDialogView.findViewById(R.id.actConfirm);
        actconfirm.setText(getResources().getString(R.string.udp));
        actconfirm.setOnClickListener(mainActivityListener);
        versionUdpDialogView.show();
    }
    /**
     * Cancel snoozes the offer by storing now advanced with Utils.dateAfter by
     * newAppVersionChkInterval; confirm asks for storage permissions where needed and hands the
     * package URL to UpdateService as the apk_url extra.
     */
    protected View.OnClickListener mainActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.actCancel == view.getId()) {
                versionUdpDialogView.cancel();
                Date latestVersionCheck = Utils.dateAfter(new Date(), newAppVersionChkInterval);
                // Saved as decimal milliseconds, the form updateVersion reads back with
                // toLongValue.
                Utils.saveDataToLocal(context, "appv.resourcehunter.ini", AppConst.LATEST_VERSION_CHECK, ""+latestVersionCheck.getTime());
            } else if (R.id.actConfirm == view.getId()) {
                // The permission request is asynchronous, so the service is started before the
                // user answers the prompt.
                requestStoragePermissionsIfNeeded();
                versionUdpDialogView.cancel();
                Intent updateIntent = new Intent(context, UpdateService.class);
                updateIntent.putExtra("apk_url", newAppVersionUrl);
                context.startService(updateIntent);
            }
        }
    };
    /**
     * Assigned in onCreate before any thread that sends to them is started; each is a
     * MessageHandler created on the main thread.
     */
    private Handler respAppVersionHandler;
    private Handler msgHandler;
    private Handler silentLoginHandler;

    //下载文件
    protected void downloadNewApp(String url) {
        ProgressDialog pd = new ProgressDialog(TabMainActivity.this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    File file = getFileFromServer(url, pd);
                    sleep(3000);
                    prepareInstall(file);
                    pd.dismiss(); //结束掉进度条对话框
                } catch (Exception e) {
                    Utils.saveFile("resourcehunter.udp.err.ini", e.getMessage());
                }
            }
        }.start();
    }
    //下载安装包到外部存储
    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        // The file name is the current milliseconds plus a fixed suffix, so each download gets a
        // new file, placed in the public Downloads folder from API 29 and in the external storage
        // root below that. From API 29 it returns null when external storage is not mounted.
        File file;
        if (Build.VERSION.SDK_INT >= 29) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    System.currentTimeMillis() + "resourcehunterudp.apk");
        } else {
            file = new File(Environment.getExternalStorageDirectory(),
                    System.currentTimeMillis() + "resourcehunterudp.apk");
        }
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if ( (Build.VERSION.SDK_INT >= 29) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        //获取到文件的大小
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connect and read timeouts are 30 seconds each.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        // getContentLength is -1 when the server sends no length, and the dialog's maximum takes
        // that value as given.
        pd.setMax(conn.getContentLength());
        InputStream is = conn.getInputStream();

        FileOutputStream fos = new FileOutputStream(file);
        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] buffer = new byte[1024];

        int len ;
        int total=0;
        // total counts the bytes written so far, e.g. three full reads of 1024 bytes report 3072
        // to the dialog.
        while((len =bis.read(buffer))!=-1){
            fos.write(buffer, 0, len);
            total+= len;
            //获取当前下载量
            pd.setProgress(total);
        }
        fos.close();
        bis.close();
        is.close();
        return file;

    }

    /**
     * From API 26 the result of canRequestPackageInstalls is recorded to a local file; when
     * installs are not allowed, the unknown-sources settings page for this package is opened in a
     * new task, and installApk is still called in every branch.
     */
    private void prepareInstall(File file) {
        if (Build.VERSION.SDK_INT >= 26) {
            boolean installAllowed = context.getPackageManager().canRequestPackageInstalls();
            Utils.saveFile("resourcehunter.udp.installAllowed.ini", ""+installAllowed);
            if (!installAllowed) {
                Uri packageUri = Uri.parse("package:" + context.getPackageName());
                Intent intent1 = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
                installApk(file);
            } else {
                installApk(file);
            }
        } else {
            installApk(file);
        }
    }

    /**
     * Starts the installer only when getInstallApkIntent accepts the file.
     */
    private void installApk(File file) {
        Intent intent = getInstallApkIntent(file);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns null unless the file exists and passes hasSameSigner. From API 24 the file is shared
     * through FileProvider with a read grant, because file URIs handed to other apps are refused
     * on those versions; below that a plain file URI is used.
     */
    private Intent getInstallApkIntent(File file) {
        if (!file.exists()) return null;
        if (!hasSameSigner(file)) return null;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String type = "application/vnd.android.package-archive";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {//高于6.0(23)版本的安装路径
            //如果SDK >= 24（android 7.0）使用FileProvider兼容安装apk
            Uri apkUri = FileProvider.getUriForFile(context, "com.xyz.resourcehunter.provider", file);
            intent.setDataAndType(apkUri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        return intent;
    }

    /**
     * Accepts the archive only when its package name equals this app's and its set of signatures
     * equals the installed app's set; both are compared as HashSets, so order and duplicates don't
     * matter. An unreadable archive, missing signatures or any exception give false.
     */
    private boolean hasSameSigner(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || self == null || self.signatures == null || self.signatures.length == 0) {
                return false;
            }
            if (!context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(self.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Parses the category JSON array onto userState; malformed text is printed and setCatsSet is
     * not called.
     */
    public void storeCatsInfo(String catsInfoString) {
        try {
            JSONArray tagCatsArr = new JSONArray(catsInfoString);
            AppConst.userState.setCatsSet(tagCatsArr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on VALUE_SP and stores fields 0, 1 and 2 in AppConst.KVS under the three keys named
     * below; a string with fewer than three fields throws after the earlier puts, the catch prints
     * it, and the keys already put remain.
     */
    public void storeWeiboApi(String apiInfo) {
        try {
            String[] infoItems = apiInfo.split(LesConst.VALUE_SP);
            if (infoItems.length > 0) {
                AppConst.KVS.put(AppConst.WEIBO_TOKEN_URL, infoItems[0]);
                AppConst.KVS.put(AppConst.WEIBO_AK, infoItems[1]);
                AppConst.KVS.put(AppConst.WEIBO_AS, infoItems[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as storeWeiboApi with two fields, stored under two keys; a single field keeps
     * only the first put.
     */
    public void storeWeixinApi(String apiInfo) {
        try {
            String[] infoItems = apiInfo.split(LesConst.VALUE_SP);
            if (infoItems.length > 0) {
                AppConst.KVS.put(AppConst.WEIXIN_AK, infoItems[0]);
                AppConst.KVS.put(AppConst.WEIXIN_AS, infoItems[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the blocking config request off the main thread and always sends msg to
     * respAppVersionHandler, since pullAppVersionData catches its own exceptions.
     */
    class PullAppVersionThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullAppVersionData(msg, 0);
            respAppVersionHandler.sendMessage(msg);
        }
    }
    /**
     * Reads the previous visit time from last_login.resourcehunter.ini and overwrites it with now
     * before asking /profile/my_new_msgs_stats for the counts; the first run sends no last_login
     * parameter. The file is updated before the request, so a failed request still moves the
     * stored time forward.
     */
    private void pullMsgData(Message msg) {
        try {
            String lastLogin = Utils.readFile("last_login.resourcehunter.ini");
            Utils.saveFile("last_login.resourcehunter.ini", Utils.getCurrentTime());

            Map<String, String> param = new HashMap<String, String>();
            if (!Utils.isNullOrEmpty(lastLogin))
                param.put("last_login", lastLogin);

            String response = new RequestWS().request(context, param, LesConst.WEB_SERVICE_ROOT+"/profile/my_new_msgs_stats");
            MsgWrapper.wrap(response, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as PullAppVersionThread, for the message stats, always sending msg to
     * msgHandler.
     */
    class MessageThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullMsgData(msg);
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * The isLogining flag on userState keeps a second request from starting while one is pending;
     * it is set here and cleared by silentLoginHandler after a reply, by the worker when no
     * credentials are stored, or here if starting the thread throws.
     */
    protected void silentLogin() {
        if (!AppConst.userState.getIsLogining()) {
            AppConst.userState.setIsLogining(true);
            try {
                new Thread() {
                    @Override
                    public void run() {
                        // Stored credentials are name and password joined by OBJECT_SP, each UTF-8
                        // decoded; a value with no separator yields a name and a null password.
                        String userNmPwd = Utils.readDataFromLocal(context, "log_ui.resourcehunter.ini", AppConst.USER_INFO);
                        String unm = null;
                        String upwd = null;
                        if (!Utils.isNullOrEmpty(userNmPwd)) {
                            String[] unmPwd = userNmPwd.split(LesConst.OBJECT_SP);
                            unm = Utils.decodeUTF8(unmPwd[0]);
                            upwd = ((unmPwd.length > 1) ? Utils.decodeUTF8(unmPwd[1]) : null);
                        }
                        String uid = Utils.readDataFromLocal(context, "log_uid.resourcehunter.ini", AppConst.USER_ID);
                        Map<String, String> param = new HashMap<String, String>();

                        RequestWS rws = new RequestWS();
                        // A request goes out when both name and password exist, or when a stored
                        // uid exists; a name alone with no password and no uid sends nothing and
                        // clears the flag.
                        if ((!Utils.isNullOrEmpty(unm) && !Utils.isNullOrEmpty(upwd)) || !Utils.isNullOrEmpty(uid)) {
                            if (!Utils.isNullOrEmpty(unm))
                                param.put("name", unm);
                            if (!Utils.isNullOrEmpty(upwd))
                                param.put("pass", upwd);
                            if (!Utils.isNullOrEmpty(uid))
                                param.put("puid", uid);

                            // Each request carries the current time as rseed.
                            String rseed = Utils.getCurrentTime();
                            param.put("rseed", rseed);

                            String response = rws.request(context, param, LesConst.WEB_SERVICE_ROOT + "/app/slientlogin");
                            Message msg = new Message();
                            MsgWrapper.wrap(response, msg);

                            silentLoginHandler.sendMessage(msg);
                        } else {
                            AppConst.userState.setIsLogining(false);
                        }
                    }
                }.start();
            } catch (Exception e) {
                AppConst.userState.setIsLogining(false);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Starts a silent login on every resume while logged out, then redraws the me tab from the
     * stats msgHandler saved: the dot stays only if a non-zero count is not marked as checked,
     * e.g. msg_count 3 with getMessageChecked() true and sys_msg_count 0 gives the plain title.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!AppConst.userState.isLoggedIn())
            new SilentLoginThread().start();
        try {
            JSONObject statsObj = AppConst.userState.getStatsObj();
            if (statsObj != null) {
                String msgCntStr = statsObj.getString("msg_count");
                int msgCnt = Utils.toIntValue(msgCntStr);
                String sysMsgCntStr = statsObj.getString("sys_msg_count");
                int sysMsgCnt = Utils.toIntValue(sysMsgCntStr);

                boolean allChecked = true;
                if (msgCnt > 0) {
                    if (!AppConst.userState.getMessageChecked()) {
                        allChecked = false;
                    }
                }
                if (sysMsgCnt > 0) {
                    if (!AppConst.userState.getSysMessageChecked()) {
                        allChecked = false;
                    }
                }

                TabLayout.Tab meTab = myTab.getTabAt(myTab.getTabCount() - 1);
                if (meTab != null) {
                    if (allChecked) {
                        meTab.setText(Html.fromHtml(getResources().getString(R.string.me)));
                    } else {
                        meTab.setText(Html.fromHtml(getResources().getString(R.string.me) + " <font color=\"#ff0000\">" + context.getResources().getString(R.string.big_dot) + "</font>"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * silentLogin starts its own worker thread, so this outer thread only makes that call and
     * ends.
     */
    class SilentLoginThread extends Thread {
        @Override
        public void run() {
            silentLogin();
        }
    }

    /**
     * Back sets the exit flag on userState and finishes the activity, consuming the key so the
     * default back handling does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AppConst.userState.setExit(true);
            finish();
            return (true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Nothing is requested from API 33; below that both storage permissions are requested when
     * either is missing, with code 1001 matched in onRequestPermissionsResult.
     */
    private void requestStoragePermissionsIfNeeded() {
        // Android 13 (API 33) 起不再请求存储权限
        if (Build.VERSION.SDK_INT >= 33) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1001);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // ok ends true only when every entry is granted; an empty result array leaves it true.
            boolean ok = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                // 此处不自动开始下载
            }
        }
    }

    /**
     * Handler subclass whose empty handleMessage the anonymous handlers in onCreate override; the
     * default constructor binds it to the creating thread's looper, the main thread here.
     */
    protected static class MessageHandler extends Handler {
        public void handleMessage(Message msg) {

        }
    }
}
