/*
 * Shows the user's outbound orders as a paged list split into six status tabs. It lets the user
 * finish, cancel, restore or delete an order, and runs Alipay and WeChat Pay checkouts that poll
 * the server for the payment outcome. Network calls run off the main thread, on plain threads, the
 * PullThread and PullStatsThread classes, or a fixed pool for payment polls. Each call packs its
 * reply into a Message with MsgWrapper.wrap and sends it to one of the Handler fields built in
 * onCreate. A handler treats msg.what equal to LesConst.YES as success, and on failure checks the
 * bundle for LesConst.LOGGED_IN and LesConst.ERROR_500 texts. List rows live in the adapter's
 * JSONArray, which the update methods edit in place before calling notifyDataSetChanged.
 */
package com.xyz.resourcehunter.profile.linking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.adapter.MyOrdersOutboundAdapter;
import com.xyz.adapter.holder.ObjectHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkingsOutboundActivity extends ListActivityBase implements AbsListView.OnScrollListener {
    /**
     * Message codes for alipayHandler: SDK_PAY_FLAG is sent when PayTask.pay returns, and
     * SDK_CHECK_FLAG makes the handler toast msg.obj.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Upper bound on rescans for one payment; each rescan waits 2000 ms, so 150 rescans add at
     * least 300 seconds of delay before polling stops.
     */
    private static final int maxPayRespCheckTimes = 150;

    /**
     * Static, so every instance of this activity shares these counters; alipayClicked and
     * wechatpayClicked reset them to 0 and the rescan methods increment them.
     */
    private static int alipayRespCheckedTimes = 0;
    private static int wechatpayRespCheckedTimes = 0;

    /**
     * Same object as this, kept in a field so inner listeners, handlers and background threads can
     * pass a Context.
     */
    private final Context context = this;

    /**
     * Ten threads that run the payment status polls from scanAlipay and scanWechatpay; the 2000 ms
     * waits between polls are scheduled on a Handler, not here.
     */
    private ExecutorService payTaskExecutorService= Executors.newFixedThreadPool(10);

    /**
     * Filled from R.string.order_header in onCreate and sent as "subject" when asking the server
     * to sign an Alipay order.
     */
    private String subject = "";
    /**
     * Set from the sign reply's "payment_id" in alipaySigned and passed to
     * CheckoutAlipaySynNoticeWS on every Alipay poll; empty until a sign reply arrives.
     */
    public String paymentId = "";

    // 请求参数
    private String filterType = "2";

    // 分页信息
    private int itemCount = 0;
    /**
     * hasMore turns false once a page shorter than LesConst.TOP_15 arrives, and only initAdapter
     * sets it back to true. itemCount holds the RESULT_COUNT total from the first page and caps
     * the offset loadMore will request.
     */
    private boolean hasMore = true;
    /**
     * True from the moment a bottom scroll calls loadMore until moreResultsHandler runs or
     * loadMore declines, so further idle scrolls at the bottom do not start duplicate page
     * requests.
     */
    private boolean loading = false;

    /**
     * Last parsed array of objects with "key" and "val" entries; a reply without an "orderStats"
     * string leaves the previous array in place.
     */
    JSONArray orderStats = null;

    // 导航条
    private RelativeLayout bannerBoxView;
    private ImageView backBtnView;

    // 未登录
    private FrameLayout noLoginGuideBoxView;
    private Button loginView;

    // 加载提示
    private LinearLayout resultListLoadingBoxView;
    // 搜索结果
    private LinearLayout resultListBoxView;
    // 没有搜索结果
    private LinearLayout noResultsFoundBoxView;
    private Button exploreBtnView;

    // 选项卡
    private LinearLayout unacceptedTabBoxView;
    private TextView unacceptedTabView;
    private TextView doingTabView;
    private TextView checkingTabView;
    private TextView approvedTabView;
    private TextView notApprovedTabView;
    private LinearLayout cancelTabBoxView;
    private TextView cancelTabView;

    // 搜索结果
    private ListView listViewView;
    private View loadMoreView;
    private MyOrdersOutboundAdapter adapter;

    // 刷新
    private ImageView refreshBtnView;
    // 加载失败
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;

    /**
     * Created by manageOrder just before its request starts, and cancelled by manageOrderHandler
     * when the reply arrives.
     */
    public Dialog loadingDialog;
    /**
     * Shown after a tab click and cancelled by respHandler; stays null until the first tab click.
     */
    public Dialog loadingTabDialog;

    /**
     * Each of these dialogs is created on first use and reused afterwards; its buttons are rebound
     * every time it is shown.
     */
    private CommonDialog confirmManageOrderDialogView;
    private CommonDialog delConfirmDialogView;
    private CommonDialog cancelComfirmDialogView;

    /**
     * Each handler receives the reply of one kind of background work: sign, pay, poll, list page,
     * stats, order update or delete.
     */
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;
    private Handler statsHandler;
    private Handler moreResultsHandler;
    private Handler respHandler;
    private Handler manageOrderHandler;
    private Handler updOrderHandler;
    private Handler delItemHandler;

    private int visibleItemCount;

    /**
     * Binds the views, highlights the tab matching filterType, and builds the handlers. The first
     * page is requested only when logged in, and respHandler, statsHandler and moreResultsHandler
     * are created before that request starts. The order, delete and payment handlers are created
     * after it, and are used only by actions the user takes later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linking_list);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing or empty "filter_type" extra falls through to the next check, so a plain
            // launch shows the tab tagged with LesConst.ORDER_PREPARING; this filterType is sent
            // as "status" in pullData.
            filterType = Utils.toStringValue(intent.getStringExtra("filter_type"), null);
        }
        if (Utils.isNullOrEmpty(filterType)) {
            filterType = "" + LesConst.ORDER_PREPARING;
        }

        subject = getResources().getString(R.string.order_header);

        bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
        bannerBoxView.setVisibility(View.GONE);
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        noLoginGuideBoxView = (FrameLayout) findViewById(R.id.noLoginGuideBox);
        loginView = (Button) findViewById(R.id.login);
        loginView.setOnClickListener(activityListener);

        resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
        exploreBtnView = (Button) findViewById(R.id.exploreBtn);
        exploreBtnView.setOnClickListener(activityListener);

        unacceptedTabBoxView = (LinearLayout) findViewById(R.id.unacceptedTabBox);
        unacceptedTabBoxView.setVisibility(View.VISIBLE);

        unacceptedTabView = (TextView) findViewById(R.id.unacceptedTab);
        unacceptedTabView.setOnClickListener(activityListener);
        // A tab is highlighted when its tag text equals filterType; activityListener applies the
        // same bold text, app colour and bottom border on tab clicks. The same check repeats for
        // each of the six tabs below.
        boolean selected = Utils.toStringValue(unacceptedTabView.getTag()).equals(filterType);
        if (selected) {
            unacceptedTabView.setTypeface(unacceptedTabView.getTypeface(), Typeface.BOLD);
            unacceptedTabView.setTextColor(getResources().getColor(R.color.app_color));
            unacceptedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        doingTabView = (TextView) findViewById(R.id.doingTab);
        doingTabView.setOnClickListener(activityListener);
        selected = Utils.toStringValue(doingTabView.getTag()).equals(filterType);
        if (selected) {
            doingTabView.setTypeface(doingTabView.getTypeface(), Typeface.BOLD);
            doingTabView.setTextColor(getResources().getColor(R.color.app_color));
            doingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        checkingTabView = (TextView) findViewById(R.id.checkingTab);
        checkingTabView.setOnClickListener(activityListener);
        selected = Utils.toStringValue(checkingTabView.getTag()).equals(filterType);
        if (selected) {
            checkingTabView.setTypeface(checkingTabView.getTypeface(), Typeface.BOLD);
            checkingTabView.setTextColor(getResources().getColor(R.color.app_color));
            checkingTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        approvedTabView = (TextView) findViewById(R.id.approvedTab);
        approvedTabView.setOnClickListener(activityListener);
        selected = Utils.toStringValue(approvedTabView.getTag()).equals(filterType);
        if (selected) {
            approvedTabView.setTypeface(approvedTabView.getTypeface(), Typeface.BOLD);
            approvedTabView.setTextColor(getResources().getColor(R.color.app_color));
            approvedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        notApprovedTabView = (TextView) findViewById(R.id.notApprovedTab);
        notApprovedTabView.setOnClickListener(activityListener);
        selected = Utils.toStringValue(notApprovedTabView.getTag()).equals(filterType);
        if (selected) {
            notApprovedTabView.setTypeface(notApprovedTabView.getTypeface(), Typeface.BOLD);
            notApprovedTabView.setTextColor(getResources().getColor(R.color.app_color));
            notApprovedTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }
        cancelTabBoxView = (LinearLayout) findViewById(R.id.cancelTabBox);
        cancelTabBoxView.setVisibility(View.VISIBLE);
        cancelTabView = (TextView) findViewById(R.id.cancelTab);
        cancelTabView.setOnClickListener(activityListener);
        selected = Utils.toStringValue(cancelTabView.getTag()).equals(filterType);
        if (selected) {
            cancelTabView.setTypeface(cancelTabView.getTypeface(), Typeface.BOLD);
            cancelTabView.setTextColor(getResources().getColor(R.color.app_color));
            cancelTabView.setBackgroundResource(R.drawable.border_bottom_app_color);
        }

        listViewView = (ListView) getListView();
        // The footer is added before any adapter exists, so it sits at position
        // adapter.getCount(), which onScrollStateChanged compares against to detect that the user
        // reached the bottom.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation operatingAnim
                = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(operatingAnim);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);

        // 刷新
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        // 加载失败
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

        // When the last-login file has content, a key made of that content plus
        // AppConst.ORDER_CHECK is set to LesConst.YES in the shared stats object; a put failure is
        // only printed.
        String lastLogin = Utils.readFile("last_login.resourcehunter.ini");
        if (!Utils.isNullOrEmpty(lastLogin)) {
            JSONObject statsObj = AppConst.userState.getStatsObj();
            if (statsObj != null) {
                try {
                    statsObj.put(lastLogin + AppConst.ORDER_CHECK, LesConst.YES);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The login guide overlays the list when signed out; onResume repeats this check so it
        // updates after returning from LoginActivity.
        if (AppConst.userState.isLoggedIn()) {
            noLoginGuideBoxView.setVisibility(View.GONE);
        } else {
            noLoginGuideBoxView.setVisibility(View.VISIBLE);
        }

        // Handles first-page replies from every PullThread: from onCreate, from tab clicks and
        // from onResume reloads. The loading box and any tab dialog are hidden before the reply is
        // read, so they close even on failure.
        respHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                resultListLoadingBoxView.setVisibility(View.GONE);
                if (LinkingsOutboundActivity.this.loadingTabDialog != null) {
                    LinkingsOutboundActivity.this.loadingTabDialog.cancel();
                }
                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if (status == LesConst.YES) {
                        readInitialResults(bundle);
                    } else {
                        // A LOGGED_IN failure returns without showing the failure box. Other
                        // failures show CONN_NOT_AVAILABLE, and an exception while reading a
                        // successful reply shows DATA_UNLOADED.
                        String message = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(message)) {
                            return;
                        }
                        message = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                        loadFailedTextView.setText(message);
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ee) {
                    String message = getResources().getString(R.string.DATA_UNLOADED);
                    loadFailedTextView.setText(message);
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Only refreshes tab counts; a failed or unreadable reply leaves the counts as they were,
        // with no message to the user.
        statsHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if (status == LesConst.YES) {
                        readStatsResults(bundle);
                    } else {
                        String message = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(message)) {
                            return;
                        }
                        // ignore
                    }
                } catch (Exception ee) {
                    // ignore
                }
            }
        };

        // Handles pages appended by loadMore.
        moreResultsHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The footer is hidden and loading cleared before the reply is read, so a
                    // later scroll can request again even when this reply fails or cannot be
                    // parsed.
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;

                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if (status == LesConst.YES) {
                        listMoreResults(bundle);
                    } else {
                        String message = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(message)) {
                            // A LOGGED_IN failure asks the user to sign in; an ERROR_500 text is
                            // shown as is; anything else shows the generic connection message.
                            popupLoginWindow(null);
                            return;
                        }
                        // 提示
                        message = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(message)) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        message = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ee) {
                    String message = getResources().getString(R.string.DATA_UNLOADED);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        };

        if (AppConst.userState.isLoggedIn()) {
            new LinkingsOutboundActivity.PullThread().start();
        }

        // Handles replies from manageOrder, and first cancels the loadingDialog that manageOrder
        // showed.
        manageOrderHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if (status == LesConst.YES) {
                        String orderId = bundle.getString("order_id");
                        String orderStatus = bundle.getString("new_status");
                        // "new_status_text" is optional; without it the row's status_text becomes
                        // an empty string.
                        String orderStatusText = bundle.containsKey("new_status_text") ?
                                bundle.getString("new_status_text") : "";

                        // The row is patched locally, and a stats pull then refreshes the tab
                        // counts, so the list is not reloaded.
                        updateOrderStatus(orderId, orderStatus, orderStatusText);

                        // 刷新统计数据
                        new LinkingsOutboundActivity.PullStatsThread().start();
                    } else {
                        String message = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(message)) {
                            popupLoginWindow(null);
                            return;
                        }
                        // 提示
                        message = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(message)) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        message = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ee) {
                    String message = getResources().getString(R.string.DATA_UNLOADED);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the reply to the plat_fee update that updateOrderPayed sends. The row was
        // already patched locally, so success only refreshes the tab counts.
        updOrderHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if (status == LesConst.YES) {
                        // 刷新统计数据
                        new LinkingsOutboundActivity.PullStatsThread().start();
                    } else {
                        String message = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(message)) {
                            popupLoginWindow(null);
                            return;
                        }
                        // 提示
                        message = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(message)) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        message = getResources().getString(R.string.CONN_NOT_AVAILABLE);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ee) {
                    String message = getResources().getString(R.string.DATA_UNLOADED);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // On success this removes every row with the returned order_id and then refreshes the
        // counts. Every failure shows only the connection message, without checking LOGGED_IN or
        // ERROR_500.
        delItemHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if (status == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();
                        String orderId = bundle.getString("order_id");
                        updateOrderSetDeleted(orderId);
                        // 刷新统计数据
                        new LinkingsOutboundActivity.PullStatsThread().start();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ee) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // SDK_PAY_FLAG arrives once PayTask.pay returns, whatever its result string, and starts
        // polling the server for the confirmed payment.
        alipayHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    switch (status) {
                        case SDK_PAY_FLAG: {
                            scanAlipay();
                            break;
                        }
                        case SDK_CHECK_FLAG: {
                            Toast.makeText(context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception ee) {
                    // ignore
                }
            }
        };

        // A successful sign reply moves on to alipaySigned; any failure shows a fixed
        // signing-failed toast.
        alipaySignHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if (status == LesConst.YES) {
                        alipaySigned(bundle);
                    } else {
                        Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ee) {
                    // ignore
                }
            }
        };

        // Receives each Alipay poll reply. An empty payment, a failure or an exception leads to
        // another rescan while alipayRespCheckedTimes is below the cap; at the cap polling stops
        // with no message.
        alipayRespHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if (status == LesConst.YES) {
                        // 成功
                        String payment = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            }
                            return;
                        }

                        // The payment string is split on LesConst.VALUE_SP, and its second and
                        // fourth parts must match. A string with fewer than four parts throws
                        // ArrayIndexOutOfBoundsException, which the catch below turns into another
                        // rescan.
                        String[] paymentArr = payment.split(LesConst.VALUE_SP);
                        // On a mismatch the order is not marked paid, and the warning dialog's
                        // button closes this activity.
                        if (!paymentArr[1].equals(paymentArr[3])) {
                            new AlertDialog.Builder(LinkingsOutboundActivity.this.context)
                                    .setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                            return;
                        }

                        // The row is marked paid only after a non-empty payment string whose
                        // compared parts match.
                        updateOrderPayed();
                    } else {
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanAlipay();
                        }
                    }
                } catch (Exception ee) {
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanAlipay();
                    }
                }
            }
        };

        // Works like alipayRespHandler, but for WeChat Pay polls, using its own counter and
        // rescanWechatpay.
        wechatpayRespHandler = new LinkingsOutboundActivity.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int status = msg.what;
                    Bundle bundle = msg.getData();
                    if (status == LesConst.YES) {
                        // 成功
                        String payment = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            }
                            return;
                        }

                        String[] paymentArr = payment.split(LesConst.VALUE_SP);
                        if (!paymentArr[1].equals(paymentArr[3])) {
                            new AlertDialog.Builder(LinkingsOutboundActivity.this.context)
                                    .setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                            return;
                        }

                        updateOrderPayed();
                    } else {
                        if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanWechatpay();
                        }
                    }
                } catch (Exception ee) {
                    if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanWechatpay();
                    }
                }
            }
        };
    }

    /**
     * Resets the shared counter so this payment gets the full 150 rescans, then validates the
     * order and asks for a signature.
     */
    @Override
    public void alipayClicked() {
        alipayRespCheckedTimes = 0;
        alipay();
    }

    /**
     * Opens the WeChat Pay web page for orderIdPaying and starts polling at once. For example,
     * orderIdPaying "42", user id "7" and initialPayId "p1" yield the query
     * order_id=42&pay_type=order&payer_id=7&pay_id=p1.
     */
    @Override
    public void wechatpayClicked() {
        String requestUrl = getResources().getString(R.string.wechat_pay_web_link);
        requestUrl += "?order_id=" + LinkingsOutboundActivity.this.orderIdPaying;
        requestUrl += "&pay_type=order";
        requestUrl += "&payer_id=" + AppConst.userState.getUserId();
        requestUrl += "&pay_id=" + initialPayId;

        Bundle bundle = new Bundle();
        bundle.putString("url", requestUrl);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));

        Intent intent = new Intent(context, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        // Polling begins as soon as WebPageActivity is started, so it runs while the payment page
        // is open; empty replies are retried every 2000 ms until the cap.
        wechatpayRespCheckedTimes = 0;
        scanWechatpay();
    }

    // 支付宝
    private void scanAlipay() {
        // Runs one poll on the pool and sends the reply to alipayRespHandler, so the next poll is
        // only ever scheduled by that handler.
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String responseString = new CheckoutAlipaySynNoticeWS().request(LinkingsOutboundActivity.this.context, LinkingsOutboundActivity.this.paymentId);

                    Message respMsg = new Message();
                    MsgWrapper.wrap(responseString, respMsg);
                    LinkingsOutboundActivity.this.alipayRespHandler.sendMessage(respMsg);
                } catch (Exception e) {
                    // The thrown exception is kept by the Future that submit returns, which is not
                    // stored, so no reply message is sent for this poll.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * new Handler() binds to the Looper of the calling thread. The counter is incremented right
     * away, so after the 150th call the next failed reply sees 150 and stops polling.
     */
    private void rescanAlipay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                scanAlipay();
            }
        }, 2000);

        LinkingsOutboundActivity.alipayRespCheckedTimes ++;
    }

    /**
     * With no orderIdPaying, the warning dialog's button closes the activity; otherwise the order
     * info is built and sent for signing.
     */
    private void alipay() {
        if (TextUtils.isEmpty(LinkingsOutboundActivity.this.orderIdPaying)) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            return;
        }
        // 签名
        Map<String, String> orderInfoMap = getAlipayOrderInfo();

        alipaySign(orderInfoMap);
    }

    /**
     * create the order info. 创建订单信息
     *
     */
    private Map<String, String> getAlipayOrderInfo() {
        // Only two fields are sent for signing; for example, orderIdPaying "42" gives "pc" =
        // "order42".
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("subject", subject);
        infoMap.put("pc", "order" + orderIdPaying);

        return infoMap;
    }

    /**
     * 请求签名
     *
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        // Requests the signed order string off the main thread and hands the reply to
        // alipaySignHandler.
        new Thread() {
            @Override
            public void run() {
                String responseString = new CheckoutAlipaySignWS().request(LinkingsOutboundActivity.this.context, orderInfoMap);

                Message respMsg = new Message();
                MsgWrapper.wrap(responseString, respMsg);

                LinkingsOutboundActivity.this.alipaySignHandler.sendMessage(respMsg);
            }
        }.start();
    }

    /**
     * paymentId is stored before the check, so a reply missing only order_info still replaces the
     * paymentId that later polls use.
     */
    private void alipaySigned(final Bundle bundle) {
        String orderInfo = bundle.getString("order_info");
        LinkingsOutboundActivity.this.paymentId = bundle.getString("payment_id");

        if (Utils.isNullOrEmpty(orderInfo)||Utils.isNullOrEmpty(LinkingsOutboundActivity.this.paymentId)) {
            Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo;
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(LinkingsOutboundActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);

                // Runs after the blocking PayTask.pay call returns; alipayHandler reacts to
                // SDK_PAY_FLAG by polling and does not read the result placed in msg.obj.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                LinkingsOutboundActivity.this.alipayHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    // 微信支付
    private void scanWechatpay() {
        // Unlike scanAlipay, this poll identifies the payment by initialPayId, the same id put in
        // the WeChat page link.
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String responseString = new CheckoutWechatpaySynNoticeWS().request(LinkingsOutboundActivity.this.context, LinkingsOutboundActivity.this.initialPayId);

                    Message respMsg = new Message();
                    MsgWrapper.wrap(responseString, respMsg);
                    LinkingsOutboundActivity.this.wechatpayRespHandler.sendMessage(respMsg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Same scheduling as rescanAlipay, but it counts WeChat polls in wechatpayRespCheckedTimes.
     */
    private void rescanWechatpay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                scanWechatpay();
            }
        }, 2000);

        LinkingsOutboundActivity.wechatpayRespCheckedTimes++;
    }

    /**
     * 拉取数据
     */
    private void pullData(final Message respMsg, int start) {
        // Fills the caller's Message with one page of orders for the current filterType. If the
        // request throws, the error is printed and the caller still sends the Message unfilled.
        try {
            Map<String, String> paramMap = new HashMap<String, String>();

            paramMap.put("item_type", AppConst.JOB);
            paramMap.put("status", "" + filterType);
            paramMap.put("s", "" + start);
            // "s" is the zero-based offset of the first row and "l" is the page size; for example,
            // the second page asks for s=15 with l=LesConst.TOP_15.
            paramMap.put("l", "" + LesConst.TOP_15);

            String responseString = new RequestWS().request(
                    context, paramMap, LesConst.WEB_SERVICE_ROOT + "/profile/orders/mine");
            MsgWrapper.wrap(responseString, respMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拉统计数据
     */
    private void pullStatsData(final Message respMsg) {
        // Uses the same endpoint without "status" or "s", and with limit LesConst.TOP_0; only the
        // reply's "orderStats" entry is read, by readStatsResults.
        try {
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("item_type", AppConst.JOB);
            paramMap.put("l", "" + LesConst.TOP_0);

            String responseString = new RequestWS().request(
                    context, paramMap, LesConst.WEB_SERVICE_ROOT + "/profile/orders/mine");
            MsgWrapper.wrap(responseString, respMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取统计数据
     * @param bundle = new orderStats
     */
    private void readStatsResults(final Bundle bundle) {
        // Parses the "orderStats" string, then resets all six tabs to a count of "(0)" before
        // applying the counts that were found.
        String orderStatsString = bundle.getString("orderStats");
        try {
            if (!Utils.isNullOrEmpty(orderStatsString)) {
                orderStats = new JSONArray(orderStatsString);
            }
        } catch (Exception e) {
        }

        List<TextView> tabViewList = new ArrayList<TextView>();
        tabViewList.add(unacceptedTabView);
        tabViewList.add(doingTabView);
        tabViewList.add(checkingTabView);
        tabViewList.add(approvedTabView);
        tabViewList.add(notApprovedTabView);
        tabViewList.add(cancelTabView);
        for (TextView tabView: tabViewList) {
            tabView.setText(Utils.getTabRawText(tabView) + "(0)");
        }
        // Each tab takes the count from the first entry whose "key" equals its tag, ignoring case.
        // For example, the entry {"key":"3","val":"5"} turns the tab tagged "3" into its raw text
        // plus "(5)", while tabs with no entry keep "(0)".
        if (orderStats.length() > 0) {
            for (TextView tabView : tabViewList) {
                String tabStatus = (String) tabView.getTag();
                for (int i = 0; i < orderStats.length(); i++) {
                    try {
                        JSONObject stat = orderStats.getJSONObject(i);
                        String status = stat.getString("key");
                        if (status.equalsIgnoreCase(tabStatus)) {
                            tabView.setText(Utils.getTabRawText(tabView) + "(" + stat.getString("val") + ")");
                            // The break stops at the first match, so a later entry with the same
                            // key is ignored; a malformed entry is skipped by the catch.
                            break;
                        }
                    } catch (Exception e) {
                        // nothing
                    }
                }
            }
        }
    }

    /**
     * 读取初始化的数据
     * @param bundle
     */
    private void readInitialResults(final Bundle bundle) {
        // Clearing the reload flag stops onResume from fetching again, until something sets the
        // flag back to 1.
        AppConst.userState.setShouldReloadOrders(0);
        loadFailedBoxView.setVisibility(View.GONE);
        resultListBoxView.setVisibility(View.VISIBLE);

        if (adapter != null) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
        }

        // The total count for the tab; 0 shows the no-results box, but rows are still bound when
        // the result list string is non-empty.
        itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
        if (itemCount == 0) {
            noResultsFoundBoxView.setVisibility(View.VISIBLE);
        } else {
            noResultsFoundBoxView.setVisibility(View.GONE);
        }
        String resultListString = bundle.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(resultListString)) {
            resultListBoxView.setVisibility(View.VISIBLE);
            // initAdapter replaces the adapter field, so setListAdapter must follow it to attach
            // the new adapter to the list.
            initAdapter(resultListString);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // First-page replies also carry "orderStats", so the tab counts refresh together with the
        // list, without a separate stats request.
        readStatsResults(bundle);
    }

    /**
     * init adapter data.
     */
    private void initAdapter(String responseString) {
        // Builds a new adapter from the first page. A page of 15 rows keeps hasMore true and a
        // page of 9 sets it false; a parse failure keeps both the old adapter and the old hasMore.
        try {
            if (!Utils.isNullOrEmpty(responseString)) {
                JSONArray resultList = new JSONArray(responseString);
                hasMore = true;
                if (resultList.length() < LesConst.TOP_15) {
                    hasMore = false;
                }
                adapter = new MyOrdersOutboundAdapter(
                        context, // activity context
                        R.layout.my_order_item_outbound, // view
                        resultList,
                        activityListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 分页加载追加信息
    private void listMoreResults(final Bundle bundle) {
        // Appends the new rows to the adapter's own JSONArray in place, so existing rows keep
        // their positions; a page shorter than TOP_15 ends paging.
        String responseString = bundle.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(responseString)) {
            try {
                JSONArray resultArr = new JSONArray(responseString);
                JSONArray itemArr = adapter.getItemArr();
                for (int i=0; i<resultArr.length(); i++) {
                    itemArr.put(resultArr.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
                if (resultArr.length() < LesConst.TOP_15) {
                    hasMore = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter position of the last visible row, counting the footer; onScroll updates it and
     * onScrollStateChanged reads it.
     */
    private int visibleLastIndex = 0;
    /**
     * For example, firstVisibleItem 10 with 6 visible rows gives visibleLastIndex 15.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (adapter == null) {
            return;
        }
        // With 15 rows, itemsLastIndex is 14 and lastIndex is 15, the footer's position. A load
        // starts only when scrolling settles with the footer as the last visible row, and
        // lastIndex is then used as the next offset.
        int itemsLastIndex = adapter.getCount()-1; //数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1;       //加上底部的loadMoreView项
        if(scrollState == SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading){
            // 滚动到底部时加载下一页
            loading = true;
            loadMore(lastIndex);
        }
    }

    public void loadMore(final int start) {
        // For example, with itemCount 40 the offsets 15 and 30 are fetched. If the page from 30
        // holds only 10 rows, hasMore turns false and later scrolls fall to the else branch.
        if(start < itemCount && hasMore) { // 还有数据可以加载
            loadMoreView.setVisibility(View.VISIBLE);
            new Thread() {
                @Override
                public void run() {
                    Message respMsg = new Message();
                    pullData(respMsg, start);
                    LinkingsOutboundActivity.this.moreResultsHandler.sendMessage(respMsg);
                }
            }.start();
        } else {
            // Clearing the flag here matters, because no reply will arrive to clear it when no
            // request is made.
            loading = false;
        }
    }

    /**
     * Asks for confirmation before changing an order's status. The "#" in are_you_confirm is
     * replaced by the tapped button's label, and both listeners are rebound on each call, so the
     * reused dialog acts on the latest orderId and status.
     */
    private void confirmManageOrder(final String orderId, final String status, final String val) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View modalView = inflater.inflate(R.layout.confirm_dialog_cc, null);
        if (confirmManageOrderDialogView == null) {
            confirmManageOrderDialogView = new CommonDialog(context, modalView);
        }

        String tipText = getResources().getString(R.string.are_you_confirm);
        tipText = tipText.replace("#", val);
        TextView textView1 = (TextView) confirmManageOrderDialogView.findViewById(R.id.tipText);
        textView1.setText(tipText);


        TextView confirmView = (TextView) confirmManageOrderDialogView.findViewById(R.id.actConfirm);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmManageOrderDialogView.dismiss();
                manageOrder(orderId, status);
            }
        });
        TextView cancelView = (TextView) confirmManageOrderDialogView.findViewById(R.id.actCancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmManageOrderDialogView.dismiss();
            }
        });
        confirmManageOrderDialogView.show();
    }

    // manage order
    public void manageOrder(final String orderId, final String status) {
        // Each call creates a new loadingDialog before starting the thread, so manageOrderHandler
        // cancels the dialog that belongs to this request.
        loadingDialog = createLoadingDialog(LinkingsOutboundActivity.this.context,
                getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        // Posts order_id and order_status to /profile/orders/update; manageOrderHandler reads the
        // reply.
        new Thread() {
            @Override
            public void run() {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("order_id", orderId);
                paramMap.put("order_status", status);

                String responseString = new RequestWS().request(
                        LinkingsOutboundActivity.this.context, paramMap, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");

                Message respMsg = new Message();
                MsgWrapper.wrap(responseString, respMsg);

                LinkingsOutboundActivity.this.manageOrderHandler.sendMessage(respMsg);
            }
        }.start();
    }

    /**
     * Marks every row whose id equals orderIdPaying as paid, and when orderUpd is "plat_fee" also
     * sets it to unpaid status. With no adapter yet, the NullPointerException is caught and the
     * local update is skipped, but the server update below still runs.
     */
    private void updateOrderPayed() {
        // 寻找商品，进行修改状态
        try {
            JSONArray itemArr = adapter.getItemArr();
            if (itemArr != null) {
                for (int i = 0; i < itemArr.length(); i++) {
                    JSONObject one = itemArr.getJSONObject(i);
                    String itemId = one.getString("id");
                    if (LinkingsOutboundActivity.this.orderIdPaying.equals(itemId)) {
                        one.put("payed", "" + LesConst.YES);

                        if ("plat_fee".equalsIgnoreCase(orderUpd)) {
                            one.put("status", "" + LesConst.ORDER_UNPAY);
                            one.put("status_text", getResources().getString(R.string.unpay));
                        }
                    }
                }

            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 保存修改
        if ("plat_fee".equalsIgnoreCase(LinkingsOutboundActivity.this.orderUpd)) {
            // The server update is keyed by orderIdUpd, while the local rows above are matched by
            // orderIdPaying; updOrderHandler reads the reply.
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> paramMap2 = new HashMap<String, String>();
                    paramMap2.put("order_id", LinkingsOutboundActivity.this.orderIdUpd);
                    paramMap2.put("payed", "" + LesConst.YES);
                    paramMap2.put("order_status", "" + LesConst.ORDER_UNPAY);

                    String responseString = new RequestWS().request(
                            LinkingsOutboundActivity.this.context, paramMap2, LesConst.WEB_SERVICE_ROOT +
                                    "/profile/orders/update");

                    Message respMsg2 = new Message();
                    MsgWrapper.wrap(responseString, respMsg2);

                    LinkingsOutboundActivity.this.updOrderHandler.sendMessage(respMsg2);
                }
            }.start();
        }
    }

    /**
     * Patches status and status_text in every row whose id matches, with no break, so duplicate
     * rows are all updated; a null orderId or a missing adapter ends in the catch.
     */
    @Override
    public void updateOrderStatus(final String orderId, final String orderStatus, final String orderStatusText) {
        try {
            // 寻找商品，进行修改状态
            JSONArray itemArr = adapter.getItemArr();
            if (itemArr != null) {
                for (int i = 0; i < itemArr.length(); i++) {
                    JSONObject one = itemArr.getJSONObject(i);
                    String itemId = one.getString("id");
                    if (orderId.equals(itemId)) {
                        one.put("status", orderStatus);
                        one.put("status_text", orderStatusText);
                    }
                }

            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 拉取统计数据线程
    class PullStatsThread extends Thread {
        /**
         * Fetches only the stats and sends the reply to statsHandler, which updates the tab
         * counts.
         */
        @Override
        public void run() {
            Message respMsg = new Message();
            pullStatsData(respMsg);
            statsHandler.sendMessage(respMsg);
        }
    }

    // 拉取数据线程
    class PullThread extends Thread {
        /**
         * Always requests offset 0 with the filterType current when the thread runs, and sends the
         * reply to respHandler, which rebuilds the adapter.
         */
        @Override
        public void run() {
            Message respMsg = new Message();
            pullData(respMsg, 0);
            respHandler.sendMessage(respMsg);
        }
    }

    /**
     * Opens the detail screen for a tapped row. A row whose tag is missing or is not an
     * ObjectHolder throws inside the try, so the tap does nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                ObjectHolder holder = (ObjectHolder) view.getTag();
                String orderId = "" + holder.itemObj.get("id");
                String proId = "" + holder.itemObj.get("product_id");
                Bundle bundle = new Bundle();
                bundle.putString("order_id", orderId);
                bundle.putString("pro_id", proId);
                Intent intent = new Intent(context, LinkingOutboundActivity.class);
                intent.putExtras(bundle);
                LinkingsOutboundActivity.this.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * One listener serves the screen, the dialogs and the adapter's row buttons, dispatching on
     * the view id. The tag type depends on the id: a String for the order buttons, delConfirm and
     * itemPhoto, and a JSONObject for itemOpt, delBtn, partBtn and submitBtn.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.unacceptedTab == view.getId()
                    || R.id.doingTab == view.getId()
                    || R.id.checkingTab == view.getId()
                    || R.id.approvedTab == view.getId()
                    || R.id.notApprovedTab == view.getId()
                    || R.id.cancelTab == view.getId()) {
                // 选项卡点击
                List<TextView> tabViewList = new ArrayList<TextView>();
                tabViewList.add(unacceptedTabView);
                tabViewList.add(doingTabView);
                tabViewList.add(checkingTabView);
                tabViewList.add(approvedTabView);
                tabViewList.add(notApprovedTabView);
                tabViewList.add(cancelTabView);
                for (TextView tabView: tabViewList) {
                    // Clears every tab's highlight first, so exactly the clicked tab ends up
                    // highlighted.
                    tabView.setBackgroundResource(0);
                    tabView.setTypeface(null, Typeface.NORMAL);
                    tabView.setTextColor(LinkingsOutboundActivity.this.getResources().getColor(R.color.light_black));
                }

                view.setBackgroundResource(R.drawable.border_bottom_app_color);
                TextView v = (TextView) view;
                v.setTypeface(null, Typeface.BOLD);
                v.setTextColor(LinkingsOutboundActivity.this.getResources().getColor(R.color.app_color));

                // filterType must be set before PullThread starts, because pullData reads it as
                // the "status" parameter.
                LinkingsOutboundActivity.this.filterType = (String) view.getTag();

                LinkingsOutboundActivity.PullThread respThread = new PullThread();
                respThread.start();

                // The dialog is assigned after the thread starts; respHandler cancels it when the
                // reply arrives, and checks it for null first.
                loadingTabDialog = createLoadingDialog(LinkingsOutboundActivity.this.context,
                        getResources().getString(R.string.DATA_LOADING));
                loadingTabDialog.show();
            } else if (R.id.orderReceivedBtn == view.getId()
                    || R.id.cancelOrderBtn == view.getId()) {
                // Order buttons carry the order id as a String tag; orderReceivedBtn maps to
                // ORDER_FINISHED and cancelOrderBtn to ORDER_CANCELED, and both go through the
                // confirmation dialog.
                String orderId = (String) view.getTag();
                String status = "";
                if (R.id.orderReceivedBtn == view.getId()) {
                    status = "" + LesConst.ORDER_FINISHED;
                } else if (R.id.cancelOrderBtn == view.getId()) {
                    status = "" + LesConst.ORDER_CANCELED;
                }
                TextView v = (TextView) view;
                confirmManageOrder(orderId, status, "" + v.getText().toString());
            } else if (R.id.login == view.getId()) {
                Intent intent = new Intent(context, LoginActivity.class);
                LinkingsOutboundActivity.this.startActivity(intent);
            } else if (R.id.exploreBtn == view.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab0");
                Intent intent = new Intent(context, TabMainActivity.class);
                intent.putExtras(bundle);
                LinkingsOutboundActivity.this.startActivity(intent);
            } else if (R.id.itemOpt == view.getId()) {
                JSONObject objTmp = (JSONObject) view.getTag();
                showOptDialog(objTmp);
            } else if (R.id.closePopup == view.getId()) {
                hideOptDialog();
            } else if (R.id.delBtn == view.getId()) {
                // The options sheet is closed before the delete confirmation opens, so the two
                // dialogs are never shown together.
                hideOptDialog();
                try {
                    JSONObject objTmp = (JSONObject) view.getTag();
                    String itemId = "" + objTmp.get("id");
                    popupConfirmDialog(itemId);
                } catch (Exception e) {
                    // nothing
                }
            } else if (R.id.delCancel == view.getId()) {
                delConfirmDialogView.cancel();
            } else if (R.id.delConfirm == view.getId()) {
                delConfirmDialogView.cancel();
                // popupConfirmDialog sets this tag to the id of the row being deleted.
                String itemId = (String) view.getTag();
                delItem(itemId);
            } else if (R.id.partBtn == view.getId()) {
                // 取消订单或恢复已取消的订单
                try {
                    JSONObject objTmp = (JSONObject) view.getTag();
                    String orderId = "" + objTmp.get("id");
                    // Unaccepted, accepted and preparing orders move to canceled, and a canceled
                    // order moves back to unaccepted. Any other status shows param_error, and this
                    // path calls manageOrder without asking for confirmation.
                    int currStatus = Utils.toIntValue(objTmp.getString("status"));
                    int nextStatus = -1;
                    if (currStatus == LesConst.ORDER_UNACCEPTED
                            || currStatus == LesConst.ORDER_ACCEPTED
                            || currStatus == LesConst.ORDER_PREPARING) {
                        nextStatus = LesConst.ORDER_CANCELED;
                    } else if (currStatus == LesConst.ORDER_CANCELED) {
                        nextStatus = LesConst.ORDER_UNACCEPTED;
                    }
                    if (nextStatus == -1) {
                        Toast.makeText(context, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    manageOrder(orderId, "" + nextStatus);
                } catch (Exception e) {
                    // nothing
                }
            } else if (R.id.submitBtn == view.getId()) {
                // 跳转订单详情
                try {
                    JSONObject objTmp = (JSONObject) view.getTag();
                    String orderId = "" + objTmp.get("id");
                    String proId = "" + objTmp.get("product_id");
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", orderId);
                    bundle.putString("pro_id", proId);
                    Intent intent = new Intent(context, LinkingOutboundActivity.class);
                    intent.putExtras(bundle);
                    LinkingsOutboundActivity.this.startActivity(intent);
                } catch (Exception e) {
                    // nothing
                }
            } else if (R.id.itemPhoto == view.getId()) {
                String userId = (String) view.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);

                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                LinkingsOutboundActivity.this.startActivity(intent);
            } else if (R.id.refreshBtn == view.getId()) {
                // Refresh opens TabMainActivity on "tab1" rather than reloading this list in
                // place.
                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab1");
                Intent intent = new Intent(context, TabMainActivity.class);
                intent.putExtras(bundle);
                LinkingsOutboundActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * Reloads the first page when the shared reload flag is 1, and then applies any pending
     * orderIdUpd and orderUpd pair to the matching row.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppConst.userState.isLoggedIn()) {
            noLoginGuideBoxView.setVisibility(View.GONE);
            resultListBoxView.setVisibility(View.VISIBLE);
            if (AppConst.userState.getShouldReloadOrders() == 1) {
                new LinkingsOutboundActivity.PullThread().start();
            }
        } else {
            noLoginGuideBoxView.setVisibility(View.VISIBLE);
            resultListBoxView.setVisibility(View.GONE);
        }
        updateOrderSet();
    }

    /**
     * Sets the local status of the row whose id equals orderIdUpd. payed_certification maps to
     * preparing, plat_fee and guarantee map to unpaid, and transfered_certification maps to
     * delivering. The pair is not cleared here, so each resume applies it again.
     */
    public void updateOrderSet() {
        // 寻找商品，进行修改状态
        try {
            String orderIdUpd2 = LinkingsOutboundActivity.this.orderIdUpd;
            String orderUpd2 = LinkingsOutboundActivity.this.orderUpd;
            JSONArray itemArr = adapter.getItemArr();
            if (itemArr != null) {
                if (!Utils.isNullOrEmpty(orderIdUpd2) && !Utils.isNullOrEmpty(orderUpd2)) {
                    for (int i = 0; i < itemArr.length(); i++) {
                        JSONObject one = itemArr.getJSONObject(i);
                        String itemId = one.getString("id");
                        if (orderIdUpd2.equals(itemId)) {
                            // An orderUpd value that matches none of the four branches leaves the
                            // row unchanged, and notifyDataSetChanged still runs.
                            if ("payed_certification".equalsIgnoreCase(orderUpd2)) {
                                one.put("status", "" + LesConst.ORDER_PREPARING);
                                one.put("status_text", getResources().getString(R.string.order_action_0));
                            } else if ("plat_fee".equalsIgnoreCase(orderUpd2)) {
                                one.put("status", "" + LesConst.ORDER_UNPAY);
                                one.put("status_text", getResources().getString(R.string.unpay));
                            } else if ("transfered_certification".equalsIgnoreCase(orderUpd2)) {
                                one.put("status", "" + LesConst.ORDER_DELIVERING);
                                one.put("status_text", getResources().getString(R.string.delivering));
                            } else if ("guarantee".equalsIgnoreCase(orderUpd2)) {
                                one.put("status", "" + LesConst.ORDER_UNPAY);
                                one.put("status_text", getResources().getString(R.string.unpay));
                            }
                        }
                    }
                }
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the row array without any row that has orderId, then lowers by one the count of the
     * tab matching filterType.
     */
    public void updateOrderSetDeleted(final String orderId) {
        try {
            JSONArray itemArr = new JSONArray();
            JSONArray itemArrOld = adapter.getItemArr();
            if (itemArrOld != null) {
                for (int i = 0; i < itemArrOld.length(); i++) {
                    JSONObject one = itemArrOld.getJSONObject(i);
                    String itemId = one.getString("id");
                    if (!orderId.equals(itemId)) {
                        itemArr.put(one);
                    }
                }
            }

            adapter.setItemArr(itemArr);
            adapter.notifyDataSetChanged();

            List<TextView> tabViewList = new ArrayList<TextView>();
            // Only these four tabs are adjusted here; the unaccepted and cancel tabs wait for the
            // stats pull that delItemHandler starts next.
            tabViewList.add(doingTabView);
            tabViewList.add(checkingTabView);
            tabViewList.add(approvedTabView);
            tabViewList.add(notApprovedTabView);
            for (TextView tabView: tabViewList) {
                String tabStatus = (String) tabView.getTag();
                if (tabStatus.equalsIgnoreCase(filterType)) {
                    // For example, a tab reading its raw text plus "(4)" becomes raw text plus
                    // "(3)"; the later stats reply replaces it with the server's count.
                    tabView.setText(Utils.getTabRawText(tabView) + "(" + (Utils.getTabStatsCount(tabView) - 1) + ")");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on first use and reused; hideOptDialog does nothing before it exists.
     */
    ListActivityBase.TransparentDialog optDialogView = null;
    private void hideOptDialog() {
        if (optDialogView != null) {
            optDialogView.cancel();
        }
    }
    /**
     * The modify and update actions are hidden, so only delete and close act. The tags are set on
     * every call, so the reused sheet points at the row just tapped.
     */
    private void showOptDialog(final JSONObject objTmp) {
        if (optDialogView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View modalView = inflater.inflate(R.layout.common_item_opts_box, null);
            optDialogView = new ListActivityBase.TransparentDialog(context, modalView);
        }
        // Reapplies the window animation each time the reused dialog is shown.
        optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        ImageView closeBtn = (ImageView) optDialogView.findViewById(R.id.closePopup);
        closeBtn.setOnClickListener(activityListener);

        RelativeLayout modBtnBox = (RelativeLayout) optDialogView.findViewById(R.id.modBtn);
        modBtnBox.setTag(objTmp);
        modBtnBox.setOnClickListener(activityListener);
        modBtnBox.setVisibility(View.GONE);
        RelativeLayout upmodBtnBox = (RelativeLayout) optDialogView.findViewById(R.id.updateBtn);
        upmodBtnBox.setTag(objTmp);
        upmodBtnBox.setOnClickListener(activityListener);
        upmodBtnBox.setVisibility(View.GONE);

        RelativeLayout delBtnBox = (RelativeLayout) optDialogView.findViewById(R.id.delBtn);
        delBtnBox.setTag(objTmp);
        delBtnBox.setOnClickListener(activityListener);

        optDialogView.show();
    }

    /**
     * Stores itemId on the confirm button's tag, where activityListener reads it to call delItem.
     */
    private void popupConfirmDialog(final String itemId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View modalView = inflater.inflate(R.layout.confirm_del, null);
        if (delConfirmDialogView == null) {
            delConfirmDialogView = new CommonDialog(context, modalView);
        }

        TextView cancelBtn = (TextView) delConfirmDialogView.findViewById(R.id.delCancel);
        cancelBtn.setOnClickListener(activityListener);

        TextView confirmBtn = (TextView) delConfirmDialogView.findViewById(R.id.delConfirm);
        confirmBtn.setTag(itemId);
        confirmBtn.setOnClickListener(activityListener);

        delConfirmDialogView.show();
    }

    // 请求服务端删除订单
    public void delItem(final String itemId) {
        // Posts order_id to /profile/removeorder off the main thread and hands the reply to
        // delItemHandler.
        new Thread() {
            @Override
            public void run() {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("order_id", "" + itemId);

                String responseString = new RequestWS().request(
                        LinkingsOutboundActivity.this.context, paramMap, LesConst.WEB_SERVICE_ROOT + "/profile/removeorder");

                Message respMsg = new Message();
                MsgWrapper.wrap(responseString, respMsg);

                LinkingsOutboundActivity.this.delItemHandler.sendMessage(respMsg);
            }
        }.start();
    }
}
