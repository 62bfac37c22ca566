/*
 * Shows one order fetched from the server by the inherited orderId, and lets the user act on it.
 * The user can cancel the order, change its status, record a delivery company and tracking number,
 * remove or page through line items, copy the tracking number, and pay through Alipay or a WeChat
 * Pay web page. Each server call runs on a plain thread or on payTaskExecutorService. The reply is
 * wrapped by MsgWrapper into a Message and sent to a dedicated Handler, whose handleMessage
 * updates the views or reports the error. orderInfoObj is the shared model: parseOrderInfo fills
 * it from the first reply, and the update methods change its fields and repaint the status,
 * guarantee and fee views through updateOrderInfo. Payment outcomes are not read from the SDK or
 * the web page; the server is polled every two seconds until it reports a payment or
 * maxPayRespCheckTimes rounds have been scheduled.
 */
package com.xyz.resourcehunter.profile.linking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.xyz.adapter.JsonOrderItemAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.resourcehunter.webservice.endpoint.profile.RemoveMyOrderItemWS;
import com.xyz.resourcehunter.webservice.endpoint.v2profile.AddOrderDeliveryInfoWS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the base class hooks alipayClicked, wechatpayClicked and updateOrderStatus. It also
 * reads inherited fields such as orderId, orderIdPaying, initialPayId, orderUpd and orderIdUpd,
 * which decide which order is loaded, paid and updated.
 */
public class OrderOutboundActivity extends ActivityBase {

    /**
     * Kept as a named reference to the activity because, inside the many anonymous Runnable,
     * Thread and listener classes below, a bare this would mean the inner object, not the Context.
     */
    private final Context context = this;

    private RelativeLayout backBtnBoxVIew;
    private ImageView itemOptView;

    private ImageView refreshBtnView;
    private ScrollView scrollBoxView;
    private LinearLayout orderItemListBoxView;
    private TextView cancelOrderView;
    private TextView manageOrderView;
    private Handler respHandler;
    private Handler cancelOrderHandler;
    private Handler moreItemsHandler;
    private Handler removeOrderItemHandler;
    private Handler manageOrderHandler;
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;

    /**
     * Ten worker threads shared by the Alipay and WeChat Pay status polls. Each scan is one short
     * request task, so several polling chains started by repeated pay taps can run side by side
     * without creating new threads.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

    /**
     * SDK_PAY_FLAG is the what value sent once PayTask.pay returns, and it makes alipayHandler
     * start a server check. SDK_CHECK_FLAG selects the toast branch in the same handler.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * Sent as the "subject" entry of the map built by getAlipayOrderInfo for the sign request.
     */
    private String subject = "产品交易或服务";
    /**
     * Limits the poll rounds for each payment. With the 2000 ms delay in rescanAlipay and
     * rescanWechatpay, 150 rounds give about 150 × 2 s = 300 s of waiting, plus the time each
     * request itself takes.
     */
    private static final int maxPayRespCheckTimes = 150;
    /**
     * Filled from the sign response in alipaySigned and sent with every scanAlipay request. It
     * stays "" until a sign response has been handled.
     */
    public String paymentId = "";
    /**
     * Both counters are static, so every instance of this activity in the process shares them.
     * alipay and wechatpayClicked reset them to 0 before a new payment starts polling.
     */
    private static int alipayRespCheckedTimes = 0;
    private static int wechatpayRespCheckedTimes = 0;

    private Handler updOrderHandler;

    /**
     * Null until respHandler has parsed a successful reply. The update methods check for null
     * before touching it, but showOptOrderDialogView can receive it while it is still null.
     */
    JSONObject orderInfoObj = null;
    String productType = null;
    private JsonOrderItemAdapter adapter;

    private CommonDialog cancelOrderDialogView;
    private CommonDialog removeItemDialogView;
    private CommonDialog copyDoneDialogView;
    private CommonDialog cancelComfirmDialogView;
    private CommonDialog manageOrderDialogView;
    private CommonDialog manageOrderDeliveryDialogView;
    private TransparentDialog deliveryCompaniesBoxDialogView;
    private LinearLayout receiverBoxView;
    private TextView receiverNameView;
    private TextView receiverPhoneView;
    private TextView deliveryAddrView;
    private TextView deliveryAddrDetailView;
    private TextView orderNoteView;
    private long bizId;
    private TextView groupBuyNoView;
    private TextView payWayView;
    private Button moreOrderItemsView;

    private LinearLayout payedCertsBoxView;
    private LinearLayout platFeePayedCertsBoxView;
    private LinearLayout transferedCertsBoxView;

    private TextView orderDeliveryCompanyView;
    private TextView orderDeliveryNoView;
    private TextView copyBtnView;

    private LinearLayout adderBoxView;
    private ImageView adderAvatarView;
    private TextView adderNameView;

    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;

    private TextView orderNoView;
    private TextView orderTimeView;
    private TextView totalAmountView;
    private TextView platFeeView;
    private TextView guaranteeAmountView;
    JSONObject adderInfoObj = null;

    /**
     * Offset of the most recently requested item page. pullData and pullOrderItems send it as "s"
     * and pageSize as "l". moreItems advances it before fetching.
     */
    private int start = 0;
    /**
     * Total item count reported by the server, overwritten by each page reply in parseOrderItems.
     */
    private int orderItemCount = 0;
    private int pageSize = LesConst.TOP_10;
    private TextView orderStatusView;
    /**
     * Numeric copy of the order's "status", set by updateOrderInfo. It is passed to
     * JsonOrderItemAdapter and decides whether the opt4 status option is shown.
     */
    private int orderStatus;
    /**
     * Holds the raw "delivery_no" string, which parseOrderInfo URL-decodes into a one-entry JSON
     * object that maps company to tracking number.
     */
    private String deliveryInfo = "";
    /**
     * orderDeliveryCompany and orderDeliveryNo hold the single company and number pair on display.
     * The save button overwrites them before the request is sent, and addOrderDeliveryHandler
     * shows them once the server accepts it.
     */
    private String orderDeliveryCompany = "";
    private String orderDeliveryNo = "";
    /**
     * Label of the status option the user tapped. manageOrderHandler writes it into the status
     * view only after the server confirms the change.
     */
    private String newStatusText = "";
    private Handler addOrderDeliveryHandler;
    /**
     * Set when a row in the company list dialog is tapped. When it is not empty, it replaces
     * orderDeliveryCompany at save time.
     */
    private String orderDeliveryCompanyPicked = "";
    private EditText deliveryCompanyInpView;
    /**
     * Each request method replaces this with a new dialog before starting its thread. Each result
     * handler cancels whatever dialog the field holds when the reply arrives.
     */
    public Dialog loadingDialog;

    /**
     * Binds every view, creates one Handler per kind of server reply, then starts the first load.
     * The handlers are assigned before PullThread starts, so respHandler exists by the time the
     * load finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        // The inherited orderId comes from the "order_id" extra. Every order request in this
        // activity sends it, and the refresh button passes it on to a new instance.
        Intent intent = getIntent();
        if (intent != null) {
            orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
        }
        backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxVIew.setOnClickListener(activityListener);
        itemOptView = (ImageView) findViewById(R.id.itemOpt);
        itemOptView.setOnClickListener(activityListener);
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
        orderItemListBoxView = (LinearLayout) findViewById(R.id.orderItemListBox);
        adderBoxView = (LinearLayout) findViewById(R.id.adderBox);
        adderAvatarView = (ImageView) findViewById(R.id.adderAvatar);
        adderNameView = (TextView) findViewById(R.id.adderName);
        orderNoView = (TextView) findViewById(R.id.orderNo);
        cancelOrderView = (TextView) findViewById(R.id.cancelOrder);
        cancelOrderView.setOnClickListener(activityListener);
        manageOrderView = (TextView) findViewById(R.id.manageOrder);
        manageOrderView.setOnClickListener(activityListener);
        manageOrderView.setVisibility(View.GONE);
        orderDeliveryCompanyView = (TextView) findViewById(R.id.deliveryCompany);
        orderDeliveryNoView = (TextView) findViewById(R.id.deliveryNo);
        copyBtnView = (TextView) findViewById(R.id.copyBtn);

        groupBuyNoView = (TextView) findViewById(R.id.groupBuyNo);
        orderStatusView = (TextView) findViewById(R.id.orderStatus);
        orderTimeView = (TextView) findViewById(R.id.orderTime);
        totalAmountView = (TextView) findViewById(R.id.totalAmount);
        platFeeView = (TextView) findViewById(R.id.platFee);
        guaranteeAmountView = (TextView) findViewById(R.id.guaranteeAmount);
        receiverBoxView = (LinearLayout) findViewById(R.id.receiverBox);
        receiverNameView = (TextView) findViewById(R.id.receiverName);
        receiverPhoneView = (TextView) findViewById(R.id.receiverPhone);
        deliveryAddrView = (TextView) findViewById(R.id.deliveryAddr);
        deliveryAddrDetailView = (TextView) findViewById(R.id.deliveryAddrDetail);
        orderNoteView = (TextView) findViewById(R.id.orderNote);
        payWayView = (TextView) findViewById(R.id.payWay);
        moreOrderItemsView = (Button) findViewById(R.id.moreOrderItems);
        moreOrderItemsView.setOnClickListener(activityListener);

        payedCertsBoxView = (LinearLayout) findViewById(R.id.payedCertsBox);
        platFeePayedCertsBoxView = (LinearLayout) findViewById(R.id.platFeePayedCertsBox);
        transferedCertsBoxView = (LinearLayout) findViewById(R.id.transferedCertsBox);

        // Handles the first load. On success it makes the content visible and parses the order
        // before its items. This order matters: parseOrderInfo runs updateOrderInfo, which sets
        // orderStatus, and parseOrderItems then passes that status to the item adapter.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.cancel();
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    // msg.what carries the status that MsgWrapper extracted from the server reply;
                    // only LesConst.YES counts as success.
                    if (result == LesConst.YES) {
                        scrollBoxView.setVisibility(View.VISIBLE);
                        parseOrderInfo(respData);
                        parseOrderItems(respData);
                    } else {
                        // A non-empty LOGGED_IN entry in a failed reply means a login is required.
                        // The login popup is shown and no error text is set.
                        String loggedIn = respData.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        // The 404 and 500 branches show the server's message and hide the refresh
                        // button. Only the final connection-failure branch leaves the refresh
                        // button visible, so a retry is offered only when the server could not be
                        // reached.
                        String error404 = respData.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404)) {
                            loadFailedTextView.setText(error404);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                        } else {
                            String error500 = respData.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(error500)) {
                                loadFailedTextView.setText(error500);
                                loadFailedBoxView.setVisibility(View.VISIBLE);
                                refreshBtnView.setVisibility(View.GONE);
                            } else {
                                loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                                loadFailedBoxView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception thrown inside this handler, including one from cancelling the
                    // loading dialog, ends here and shows the generic DATA_UNLOADED text without a
                    // refresh button.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                    refreshBtnView.setVisibility(View.GONE);
                }
            }
        };

        // Result of cancelOrder. Unlike respHandler, failures here are reported as toasts, and the
        // loaded page is left as it is.
        cancelOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    if (result == LesConst.YES) {
                        // Both action buttons are hidden once the cancel succeeds, so the
                        // cancelled order cannot be managed or cancelled again from this screen.
                        // The status view then shows the cancelled label, and a notice dialog
                        // follows.
                        cancelOrderView.setVisibility(View.GONE);
                        manageOrderView.setVisibility(View.GONE);
                        orderStatusView.setText(getResources().getString(R.string.cancelled));
                        popupCancelComfirmDialog();
                    } else {
                        String loggedIn = respData.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = respData.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(OrderOutboundActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }

        };

        // Result of moreItems. A successful page is appended below the items already shown,
        // because moreItems advanced start before the request was sent.
        moreItemsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    if (result == LesConst.YES) {
                        // parseOrderItems also recomputes whether the more-items button stays
                        // visible, based on the advanced start and the count in this reply.
                        parseOrderItems(respData);
                    } else {
                        String loggedIn = respData.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = respData.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(OrderOutboundActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }

        };

        // Result of removeOrderItem. On success the reply carries "item_id" and the recomputed
        // "total_amount". The total is updated before the matching row is removed.
        removeOrderItemHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    if (result == LesConst.YES) {
                        // The money_rmb prefix makes indexOf return 0, so the black span covers
                        // the whole string. For example, a total of "12.50" gives unit + "12.50",
                        // coloured from index 0 to its end. A null "item_id" throws further down
                        // and leads to the DATA_UNLOADED toast.
                        String unit = getResources().getString(R.string.money_rmb);
                        String itemId = respData.getString("item_id");
                        String totalAmount = unit + respData.getString("total_amount");
                        int parseIndex = totalAmount.indexOf(unit);
                        SpannableStringBuilder style = new SpannableStringBuilder(totalAmount);
                        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), parseIndex, totalAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        totalAmountView.setText(style);
                        // Finds the row whose tag equals the removed item id. equals returns false
                        // against a tag that is not an equal String, so a row with no such tag is
                        // never matched.
                        int count = orderItemListBoxView.getChildCount();
                        int removedIndex = -1;
                        for (int i = 0; i < count; i++) {
                            View item = orderItemListBoxView.getChildAt(i);
                            if (itemId.equals(item.getTag())) {
                                removedIndex = i;
                                break;
                            }
                        }
                        // If no row matched, the list is left unchanged, while the total shown
                        // above has already been updated.
                        if (removedIndex >= 0) {
                            orderItemListBoxView.removeViewAt(removedIndex);
                        }
                    } else {
                        String loggedIn = respData.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = respData.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(OrderOutboundActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }

        };

        // Result of manageOrder. On success only the status label changes. orderInfoObj and
        // orderStatus keep their old values, so the options dialog and item adapter still work
        // from the previous status until a reload.
        manageOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    if (result == LesConst.YES) {
                        // newStatusText was captured from the tapped option before the request
                        // started.
                        orderStatusView.setText(newStatusText);
                    } else {
                        String loggedIn = respData.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = respData.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(OrderOutboundActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }

        };

        // Result of updateOrderDelivery. The delivery editor is closed only on success, so a
        // failed save leaves it open with the user's input for another try.
        addOrderDeliveryHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    if (result == LesConst.YES) {
                        // The labels are rebuilt from the fields that the save button set before
                        // the request, so they show what was sent, not data read back from the
                        // reply.
                        manageOrderDeliveryDialogView.cancel();
                        orderDeliveryCompanyView.setText(getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
                        orderDeliveryCompanyView.setVisibility(View.VISIBLE);
                        orderDeliveryNoView.setText(getResources().getString(R.string.delivery_no_lbl) + orderDeliveryNo);
                        orderDeliveryNoView.setVisibility(View.VISIBLE);
                    } else {
                        String loggedIn = respData.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = respData.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(OrderOutboundActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    // Unlike the other handlers, an exception here is reported as a posting
                    // failure, because this reply answers a save and not a load.
                    Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }

        };


        // Result of the plat-fee status update started by updateOrderPayed. No loading dialog is
        // involved and success is silent; only failures produce a login popup or a toast.
        updOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    // Only the failure path has work to do; the local model was already updated
                    // before the request was sent.
                    if (result != LesConst.YES) {
                        String loggedIn = respData.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = respData.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(OrderOutboundActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }

        };

        // Receives the message posted once PayTask.pay returns. The SDK result string in msg.obj
        // is not inspected on the SDK_PAY_FLAG path; the payment state is always confirmed by
        // polling the server.
        alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // Counters were reset in alipay before signing, so this check starts a
                        // fresh polling chain.
                        case SDK_PAY_FLAG: {
                            // 检查订单支付结果
                            scanAlipay();

                            break;
                        }
                        // Shows msg.obj as text after the fixed check prefix.
                        case SDK_CHECK_FLAG: {
                            Toast.makeText(OrderOutboundActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception ex) {

                }
            }

        };

        // Result of alipaySign. A successful reply is handed to alipaySigned, which starts the
        // Alipay SDK. Any other result gives a sign-failed toast, and exceptions are ignored.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    if (result == LesConst.YES) {
                        alipaySigned(respData);
                    } else {
                        Toast.makeText(OrderOutboundActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {

                }
            }

        };

        // One Alipay poll result. An empty "payment" value, a failed request or an exception each
        // schedule another poll while the shared counter is below maxPayRespCheckTimes. After that
        // limit, polling stops without telling the user.
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    if (result == LesConst.YES) {
                        // No payment recorded yet on the server side, so another round is
                        // scheduled two seconds later.
                        String payment = respData.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            }
                        } else {
                            // split treats LesConst.VALUE_SP as a regular expression. The reply
                            // must have at least four fields; fewer throw
                            // ArrayIndexOutOfBoundsException, which the catch below turns into
                            // another poll.
                            String[] paymentArray = payment.split(LesConst.VALUE_SP);
                            String offLineId = paymentArray[1];
                            String onLineId = paymentArray[3];
                            // Fields 1 and 3 must be equal. On a mismatch a warning dialog is
                            // shown whose button finishes the activity, and the order is never
                            // marked as paid.
                            if (!offLineId.equals(onLineId)) {
                                new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                OrderOutboundActivity.this.finish();
                                            }
                                        }).show();
                                return;
                            }
                            // The two ids match, so the order is marked as paid locally and, for a
                            // plat-fee payment, on the server.
                            updateOrderPayed();
                        }

                    } else {
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanAlipay();
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while reading the reply counts as not paid yet, and polling
                    // continues while the counter allows.
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanAlipay();
                    }
                }
            }

        };

        // Same polling rules as alipayRespHandler, but for WeChat Pay: it uses
        // wechatpayRespCheckedTimes and reschedules through rescanWechatpay.
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int result = msg.what;
                    Bundle respData = msg.getData();
                    if (result == LesConst.YES) {
                        // As with Alipay, an empty value means the server has not recorded the
                        // payment yet.
                        String payment = respData.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            }
                        } else {
                            String[] paymentArray = payment.split(LesConst.VALUE_SP);
                            String offLineId = paymentArray[1];
                            String onLineId = paymentArray[3];
                            if (!offLineId.equals(onLineId)) {
                                new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！").setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                OrderOutboundActivity.this.finish();
                                            }
                                        }).show();
                                return;
                            }
                            updateOrderPayed();
                        }

                    } else {
                        if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanWechatpay();
                        }
                    }
                } catch (Exception ex) {
                    if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanWechatpay();
                    }
                }
            }

        };

        // Starts the first load off the UI thread; its reply goes to respHandler, which cancels
        // the dialog created just below.
        new PullThread().start();
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    }

    /********* alipay support ***************/
    @Override
    public void alipayClicked() {
        // Base class hook for the Alipay choice; all the work is in alipay.
        alipay();
    }

    /**
     * Base class hook for the WeChat Pay choice. The payment itself happens in a WebPageActivity,
     * while this activity polls the server for the outcome.
     */
    @Override
    public void wechatpayClicked() {
        // The page URL is the wechat_pay_web_link resource with four query parameters. These are
        // order_id set to orderIdPaying, pay_type fixed to "order", payer_id set to the logged-in
        // user id, and pay_id set to initialPayId.
        String payUrl = getResources().getString(R.string.wechat_pay_web_link)
                + "?order_id=" + orderIdPaying + "&pay_type=order&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
        Bundle bundle = new Bundle();
        bundle.putString("url", payUrl);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        // Polling starts straight away with a fresh counter, while the web page opens on top. The
        // polls therefore run during the payment, and a payment completed within about 300 s is
        // picked up by wechatpayRespHandler.
        wechatpayRespCheckedTimes = 0;
        scanWechatpay();
    }

    /**
     * One Alipay status request for paymentId, run on the shared pool, with the reply sent to
     * alipayRespHandler.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String respMsg = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
                    Message msg = new Message();
                    MsgWrapper.wrap(respMsg, msg);
                    alipayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    // Inside submit, this exception is stored in the returned Future, which is not
                    // kept. No message reaches the handler, so this polling chain ends here.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Schedules the next Alipay poll two seconds later. The counter is increased when the poll is
     * scheduled, not when it runs, so at most maxPayRespCheckTimes further polls are queued for
     * one payment.
     */
    private void rescanAlipay() {
        // A Handler created without a Looper uses the calling thread's Looper. Here the caller is
        // alipayRespHandler's handleMessage, so the delayed Runnable runs on that handler's thread
        // and then submits to the pool.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanAlipay();
            }
        }, 2000);
        // Placed after postDelayed, but the limit is checked by the response handler before
        // calling, so the count still caps the number of scheduled rounds.
        alipayRespCheckedTimes++;
    }

    /**
     * Entry point of the Alipay flow: check the order, build the sign parameters, reset the poll
     * counter, then request a server signature.
     */
    private void alipay() {
        // Without an order to pay, a warning dialog is shown and its button closes the whole
        // activity; nothing is signed.
        if (TextUtils.isEmpty(orderIdPaying)) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品").setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OrderOutboundActivity.this.finish();
                        }
                    }).show();
            return;
        }

        // The counter is reset before signing, so a payment retried after an earlier run gets the
        // full maxPayRespCheckTimes rounds again.
        Map<String, String> orderInfoMap = getAlipayOrderInfo();
        alipayRespCheckedTimes = 0;
        alipaySign(orderInfoMap);
    }

    /**
     * Builds the two parameters the sign service receives. For an orderIdPaying of "123", "pc"
     * becomes "order123".
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> orderInfoMap = new HashMap<String, String>();
        orderInfoMap.put("subject", this.subject);
        orderInfoMap.put("pc", "order" + orderIdPaying);
        return orderInfoMap;
    }

    /**
     * The sign request runs on a plain thread with no loading dialog. Its result reaches the UI
     * through alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        Thread signThread = new Thread() {
            @Override
            public void run() {
                String respMsg = new CheckoutAlipaySignWS().request(context, orderInfoMap);
                Message msg = new Message();
                MsgWrapper.wrap(respMsg, msg);
                alipaySignHandler.sendMessage(msg);
            }
        };
        signThread.start();
    }

    /**
     * Takes the signed "order_info" and "payment_id" from the sign reply and launches the Alipay
     * SDK. Both values are required, otherwise a sign-failed toast ends the flow.
     */
    private void alipaySigned(Bundle extras) {
        final String orderInfo = extras.getString("order_info");
        // paymentId is assigned before the check below, so it holds whatever the reply carried,
        // even when signing is rejected.
        paymentId = extras.getString("payment_id");
        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        // PayTask.pay blocks until the SDK flow ends, so it runs on its own thread. The reply is
        // passed back as an SDK_PAY_FLAG message to alipayHandler.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(OrderOutboundActivity.this);
                // The returned result string is only forwarded in msg.obj. Success or failure is
                // decided later by the server poll.
                String result = alipay.pay(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * One WeChat Pay status request for the inherited initialPayId, which is the same id passed as
     * pay_id in the web page URL. The reply goes to wechatpayRespHandler.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String respMsg = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
                    Message msg = new Message();
                    MsgWrapper.wrap(respMsg, msg);
                    wechatpayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Same two-second delay and scheduling-time counting as rescanAlipay, using
     * wechatpayRespCheckedTimes.
     */
    private void rescanWechatpay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanWechatpay();
            }
        }, 2000);
        wechatpayRespCheckedTimes++;
    }

    /**
     * Single click dispatcher matched on view id. It is also handed to JsonOrderItemAdapter and
     * set on the certificate images, so its branches cover the remove, item row and photo ids of
     * those child views too.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtnBox == view.getId()) {
                back();
            } else if (R.id.itemOpt == view.getId()) {
                // Opens the options dialog for the loaded order. The options icon is made visible
                // only in parseOrderInfo, so this normally runs after orderInfoObj is set.
                showOptOrderDialogView(orderInfoObj);
            } else if (R.id.cancelOrder == view.getId()) {
                // Every action that changes the order first requires a logged-in user; otherwise
                // the login popup is shown instead.
                if (AppConst.userState.isLoggedIn()) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view2 = inflater.inflate(R.layout.confirm_del, null);
                    // The dialog is built once and reused. Its texts and listeners are set again
                    // on every tap, so later taps work with the same dialog instance.
                    if (cancelOrderDialogView == null) {
                        cancelOrderDialogView = new CommonDialog(context, view2);
                    }
                    TextView tipMsgView = (TextView) cancelOrderDialogView.findViewById(R.id.pageTitle);
                    tipMsgView.setText(getResources().getString(R.string.cancel_order_tip));
                    // The delConfirm button, labelled with wait_yes, only closes the dialog. The
                    // delCancel button, labelled with wait_no, closes it and calls cancelOrder.
                    TextView continueView = (TextView) cancelOrderDialogView.findViewById(R.id.delConfirm);
                    continueView.setText(getResources().getString(R.string.wait_yes));
                    continueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelOrderDialogView.dismiss();
                        }
                    });
                    TextView cancelView = (TextView) cancelOrderDialogView.findViewById(R.id.delCancel);
                    cancelView.setText(getResources().getString(R.string.wait_no));
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelOrderDialogView.dismiss();
                            cancelOrder();
                        }
                    });
                    cancelOrderDialogView.show();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.manageOrder == view.getId()) {
                // Opens the status options dialog. Each visible option carries a status code as
                // its tag, and the add-delivery button leads to a second dialog for the company
                // and tracking number.
                if (AppConst.userState.isLoggedIn()) {
                    final LayoutInflater inflater = LayoutInflater.from(context);
                    View view2 = inflater.inflate(R.layout.popup_manage_order_box, null);
                    if (manageOrderDialogView == null) {
                        manageOrderDialogView = new CommonDialog(context, view2);
                    }

                    // Shared handler for the status options. Each option row must be a
                    // LinearLayout whose tag is the status code to send and whose child at index 1
                    // is the TextView with the label that is later shown.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            manageOrderDialogView.dismiss();
                            // The tag string becomes the "order_status" request value in
                            // manageOrder, while the label text is kept for display after success.
                            String statusText = (String) view.getTag();
                            LinearLayout optTxtBoxView = (LinearLayout) view;
                            TextView statusTextView = (TextView) optTxtBoxView.getChildAt(1);
                            newStatusText = statusTextView.getText().toString();
                            manageOrder(statusText);
                        }
                    };

                    // opt1 and opt2 are hidden on every opening, so only opt3 and, for orders
                    // being prepared, opt4 can be chosen.
                    LinearLayout opt1View = (LinearLayout) manageOrderDialogView.findViewById(R.id.opt1);
                    opt1View.setVisibility(View.GONE);
                    opt1View.setOnClickListener(listener);

                    LinearLayout opt2View = (LinearLayout) manageOrderDialogView.findViewById(R.id.opt2);
                    opt2View.setVisibility(View.GONE);
                    opt2View.setOnClickListener(listener);

                    // Replaces the options dialog with the delivery editor, prefilled with the
                    // current company and tracking number.
                    Button addDeliveryBtn = (Button) manageOrderDialogView.findViewById(R.id.addDeliveryBtn);
                    addDeliveryBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            manageOrderDialogView.dismiss();

                            // The delivery dialog is created once from the first inflated layout;
                            // each tap inflates a new layout and wires its fields.
                            View deliveryBoxView = inflater.inflate(R.layout.popup_edit_delivery_info_box, null);
                            if (manageOrderDeliveryDialogView == null) {
                                manageOrderDeliveryDialogView = new CommonDialog(context, deliveryBoxView);
                            }
                            final EditText deliveryCompanyInpView = (EditText) deliveryBoxView.findViewById(R.id.deliveryCompanyInp);

                            if (!Utils.isNullOrEmpty(orderDeliveryCompany)) {
                                deliveryCompanyInpView.setText(orderDeliveryCompany);
                            }
                            deliveryCompanyInpView.setOnClickListener(deliveryActivityListener);
                            ImageView deliveryCompanyPickerView = (ImageView) deliveryBoxView.findViewById(R.id.deliveryCompanyInpPicker);
                            deliveryCompanyPickerView.setOnClickListener(deliveryActivityListener);

                            final EditText value0View = (EditText) deliveryBoxView.findViewById(R.id.value0);
                            value0View.setText(orderDeliveryNo);

                            TextView closePopup = (TextView) deliveryBoxView.findViewById(R.id.closePopup);
                            closePopup.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    manageOrderDeliveryDialogView.dismiss();
                                }
                            });
                            TextView saveBtn = (TextView) deliveryBoxView.findViewById(R.id.saveBtn);
                            saveBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The tracking number is trimmed, so a value of only spaces
                                    // counts as empty and stops the save with a toast.
                                    String value0 = value0View.getText().toString();
                                    value0 = value0.trim();
                                    if (Utils.isNullOrEmpty(value0)) {
                                        Toast.makeText(OrderOutboundActivity.this, "请填写运单号", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // A company is required, either already on the order or picked
                                    // from the list. If neither is set, the company field gets
                                    // focus.
                                    if (Utils.isNullOrEmpty(orderDeliveryCompany) && Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
                                        Toast.makeText(OrderOutboundActivity.this, "请选择快递公司", Toast.LENGTH_SHORT).show();
                                        deliveryCompanyInpView.requestFocus();
                                        return;
                                    }
                                    orderDeliveryNo = value0;
                                    // A company picked in this session replaces the stored one,
                                    // and both fields are written before the request, so
                                    // addOrderDeliveryHandler can show them.
                                    if (!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
                                        orderDeliveryCompany = orderDeliveryCompanyPicked;
                                    }
                                    try {
                                        // Builds a one-entry object that maps company to number,
                                        // for example {"X":"123"}, and URL-encodes it. This is the
                                        // same shape parseOrderInfo decodes from "delivery_no".
                                        JSONObject deliveryObj = new JSONObject();
                                        deliveryObj.put(orderDeliveryCompany, orderDeliveryNo);
                                        updateOrderDelivery(Utils.encodeUTF8(deliveryObj.toString()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            manageOrderDeliveryDialogView.show();
                        }
                    });

                    LinearLayout opt3View = (LinearLayout) manageOrderDialogView.findViewById(R.id.opt3);
                    opt3View.setOnClickListener(listener);

                    LinearLayout opt4View = (LinearLayout) manageOrderDialogView.findViewById(R.id.opt4);
                    // The opt4 option is hidden unless the order's status is ORDER_PREPARING.
                    if (Utils.toIntValue(orderStatus) != LesConst.ORDER_PREPARING) {
                        opt4View.setVisibility(View.GONE);
                    }
                    opt4View.setOnClickListener(listener);

                    LinearLayout closePopupInnerWrapper = (LinearLayout) manageOrderDialogView.findViewById(R.id.closePopupInnerWrapper);
                    closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            manageOrderDialogView.dismiss();
                        }
                    });
                    manageOrderDialogView.show();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.moreOrderItems == view.getId()) {
                // Loads the next page of items; moreItems itself checks that the offset has not
                // passed the total.
                if (AppConst.userState.isLoggedIn()) {
                    moreItems();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.removeItem == view.getId()) {
                // Removing a line item asks for confirmation in a reused dialog. Only its
                // delConfirm button starts removeOrderItem.
                if (AppConst.userState.isLoggedIn()) {
                    // The remove button's tag holds the item id; the same id is later matched
                    // against the row tags in removeOrderItemHandler.
                    final String itemId = view.getTag().toString();
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view2 = inflater.inflate(R.layout.confirm_del, null);
                    if (removeItemDialogView == null) {
                        removeItemDialogView = new CommonDialog(context, view2);
                    }
                    TextView tipMsgView = (TextView) removeItemDialogView.findViewById(R.id.pageTitle);
                    tipMsgView.setText("你确认要删除这个子交易吗？");
                    TextView continueView = (TextView) removeItemDialogView.findViewById(R.id.delConfirm);
                    continueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeItemDialogView.dismiss();
                            // 删除资源项
                            removeOrderItem(itemId);
                        }
                    });
                    TextView cancelView = (TextView) removeItemDialogView.findViewById(R.id.delCancel);
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeItemDialogView.dismiss();
                        }
                    });
                    removeItemDialogView.show();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.listOrderItemItem == view.getId()) {
                // Item rows carry their JSON data as the tag, and goToProduct receives it
                // directly.
                JSONObject itemInfoObj = (JSONObject) view.getTag();
                goToProduct(itemInfoObj);
            } else if (R.id.copyBtn == view.getId()) {
                // The copy button's tag was set to the tracking number in parseOrderInfo. The
                // boolean from copyText decides between the done dialog and a failure toast.
                String text = (String) view.getTag();
                if (copyText(text)) {
                    popupTextCopyDoneDialog();
                } else {
                    Toast.makeText(OrderOutboundActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
                }

            } else if (R.id.itemPhoto == view.getId()) {
                try {
                    // Certificate images are tagged with their certificate JSON. The full-size
                    // view uses its "url_original", and a missing key is only logged.
                    JSONObject certInfoObj = (JSONObject) view.getTag();
                    String certPhotoUrl = certInfoObj.getString("url_original");
                    popupScreenPhotoWindow(certPhotoUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (R.id.refreshBtn == view.getId()) {
                // Refresh starts a new instance of this activity with the same order id, which
                // then loads the order from scratch.
                Bundle bundle = new Bundle();
                bundle.putString("order_id", orderId);
                Intent intent = new Intent(OrderOutboundActivity.this, OrderOutboundActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.adderBox == view.getId()) {
                // The adder box tag is the long id set in parseOrderInfo. Concatenating it with ""
                // turns it into the String that UserHomeActivity receives as "user_id".
                String adderId = "" + view.getTag();
                // 跳转到用户页面
                Bundle bundle = new Bundle();
                bundle.putString("user_id", adderId);
                Intent intent = new Intent(OrderOutboundActivity.this, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Click handler for the delivery editor. The company field and the picker icon both open the
     * company list, and a row in that list fills the company field.
     */
    private View.OnClickListener deliveryActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.deliveryCompanyInp == view.getId() || R.id.deliveryCompanyInpPicker == view.getId()) {
                String[] deliveryCompanyArray = getResources().getStringArray(R.array.delivery_companies);
                popupDeliveryCompaniesDialog(deliveryCompanyArray);
            } else if (R.id.optItem == view.getId()) {
                // The row's tag is the company name, stored as the picked company and written into
                // the field of the delivery dialog before the list closes.
                orderDeliveryCompanyPicked = (String) view.getTag();
                deliveryCompanyInpView = (EditText) manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
                deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);
                deliveryCompaniesBoxDialogView.cancel();
            }
        }
    };

    /**
     * Runs the first load away from the UI thread and always sends a message to respHandler,
     * filled or not.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg); //从服务器取得数据
            respHandler.sendMessage(msg);
        }
    }

    /**
     * Requests the order together with its first page of items from /profile/orders/item. One
     * reply carries both "order" and "order_items". If the request throws, the exception is only
     * printed and msg is sent unfilled.
     */
    private void pullData(Message msg) {
        try {
            Map reqParamMap = new HashMap();
            reqParamMap.put("order_id", orderId);
            reqParamMap.put("s", "" + start);
            reqParamMap.put("l", "" + pageSize);
            String reqMsg = new RequestWS().request(context, reqParamMap, LesConst.WEB_SERVICE_ROOT + "/profile/orders/item");
            MsgWrapper.wrap(reqMsg, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests a further page from /profile/orders/details using the advanced start offset. Only
     * "order_item_count" and "order_items" are read from this reply.
     */
    private void pullOrderItems(Message msg) {
        try {
            Map reqParamMap = new HashMap();
            reqParamMap.put("order_id", orderId);
            reqParamMap.put("s", "" + start);
            reqParamMap.put("l", "" + pageSize);
            String reqMsg = new RequestWS().request(context, reqParamMap, LesConst.WEB_SERVICE_ROOT + "/profile/orders/details");
            MsgWrapper.wrap(reqMsg, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Fills orderInfoObj from the "order" JSON and paints every order view from it. Steps that can
     * fail on their own, such as the avatar, certificate images and delivery info, have their own
     * catch blocks. Any other missing key jumps to the outer catch and leaves the remaining views
     * unset.
     */
    private void parseOrderInfo(Bundle respData) {
        try {
            // The options icon appears only once an order has been received, since its click
            // passes orderInfoObj on.
            itemOptView.setVisibility(View.VISIBLE);
            String orderStr = respData.getString("order");
            orderInfoObj = new JSONObject(orderStr);
            // "adder" is a JSON string nested in the order and is parsed separately. A missing
            // avatar is ignored, but a missing "name" aborts the rest of this method.
            String adderStr = orderInfoObj.getString("adder");
            adderInfoObj = new JSONObject(adderStr);
            try {
                String avatar = adderInfoObj.getString("avatar");
                Glide.with(context).load(avatar).into(adderAvatarView);
            } catch (Exception ex) {

            }
            adderNameView.setText(adderInfoObj.getString("name"));

            // Marks the local copy with ORDER_BOUGHT before it reaches showOptOrderDialogView; the
            // server data is not changed.
            orderInfoObj.put("order_type", LesConst.ORDER_BOUGHT);
            orderNoView.setText(orderInfoObj.getString("order_no"));
            int guaranteePayed = 0;
            String guaranteeAmount = "";
            String guaranteeType = "";
            String guaranteeStatus = "";
            int payed = 0;
            // productType stays null when the order has no such key.
            if (orderInfoObj.has(AppConst.PRODUCT_TYPE)) {
                productType = orderInfoObj.getString(AppConst.PRODUCT_TYPE);
            }
            // The three guarantee details are read only when "guaranteePayed" exists. Missing
            // details default to "", which matches none of the type or status constants below.
            if (orderInfoObj.has("guaranteePayed")) {
                guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
                guaranteeAmount = orderInfoObj.has("guaranteeAmount") ? "" + orderInfoObj.get("guaranteeAmount") : "";
                guaranteeType = orderInfoObj.has("guaranteeType") ? "" + orderInfoObj.get("guaranteeType") : "";
                guaranteeStatus = orderInfoObj.has("guaranteeStatus") ? "" + orderInfoObj.get("guaranteeStatus") : "";
            }
            // Example: with amount "50", type BALANCE and status MINUS_TAG, the text is money_rmb
            // + "50/" + pay_by_balance + "/" + yes_guarantee. For CHANNELS the two tags swap
            // meaning: PLUS_TAG gives yes_guarantee and MINUS_TAG gives do_returned.
            if (guaranteePayed == 1) {
                String guaranteePayTxt = getString(R.string.money_rmb) + guaranteeAmount;
                if (AppConst.BALANCE.equalsIgnoreCase(guaranteeType)) {
                    guaranteePayTxt += ("/" + getString(R.string.pay_by_balance));
                    if (AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteePayTxt += ("/" + getString(R.string.yes_guarantee));
                    } else if (AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteePayTxt += ("/" + getString(R.string.do_returned));
                    }
                } else if (AppConst.CHANNELS.equalsIgnoreCase(guaranteeType)) {
                    guaranteePayTxt += ("/" + getString(R.string.pay_by_channels));
                    if (AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteePayTxt += ("/" + getString(R.string.yes_guarantee));
                    } else if (AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteePayTxt += ("/" + getString(R.string.do_returned));
                    }
                }
                guaranteeAmountView.setText(guaranteePayTxt);
            } else {
                guaranteeAmountView.setText(getString(R.string.no_guarantee));
            }
            // toIntValue with a default of 0 means a missing or non-numeric "payed" counts as
            // unpaid, so the plat fee text is replaced by wait_for_pay.
            if (orderInfoObj.has("payed")) {
                payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
            }
            if (payed == 1) {
                String platFee = orderInfoObj.getString("plat_fee");
                platFeeView.setText(getString(R.string.money_rmb) + platFee);
            } else {
                platFeeView.setText(getString(R.string.wait_for_pay));
            }
            // The server's status text is replaced only for orders that are not finished,
            // cancelled or refunded. A paid guarantee with an unpaid plat fee shows
            // plat_fee_needed, and an accepted order without a guarantee shows guarantee_needed.
            String status = orderInfoObj.getString("status");
            String statusText = orderInfoObj.getString("status_text");
            if (!("" + LesConst.ORDER_FINISHED).equals(status) && !("" + LesConst.ORDER_CANCELED).equals(status) && !("" + LesConst.ORDER_REFUND).equals(status)) {
                if (guaranteePayed == 1 && payed == 0) { // 托管支付了，但是平台费没支付
                    statusText = context.getResources().getString(R.string.plat_fee_needed);
                } else if (guaranteePayed == 0 && ("" + LesConst.ORDER_ACCEPTED).equals(status)) { // 订单已经被接受，但是担保未支付
                    statusText = context.getResources().getString(R.string.guarantee_needed);
                }
            }
            orderStatusView.setText(statusText);

            // Payment certificates arrive as a JSON array string. When the key is absent or empty
            // the array stays empty and the box stays hidden. Each image is tagged with its
            // certificate object so the photo click can open "url_original".
            JSONArray payedCertifications = new JSONArray();
            if (orderInfoObj.has("payed_certification")) {
                String certificationsStr = orderInfoObj.getString("payed_certification");
                if (!Utils.isNullOrEmpty(certificationsStr)) {
                    payedCertifications = new JSONArray(certificationsStr);
                }
            }
            if (payedCertifications.length() > 0) {
                payedCertsBoxView.setVisibility(View.VISIBLE);
                try {
                    for (int i = 0; i < payedCertifications.length(); i++) {
                        JSONObject certInfoObj = payedCertifications.getJSONObject(i);
                        String imgUrl = certInfoObj.getString("url");
                        View view2 = View.inflate(context, R.layout.row_img_box, null);
                        final ImageView imageView = (ImageView) view2.findViewById(R.id.itemPhoto);
                        imageView.setTag(certInfoObj);
                        imageView.setOnClickListener(activityListener);
                        // URLs ending in "gif" or "GIF" go through loadImage, all others through
                        // Glide. Load errors for one image are ignored and its row is still added.
                        if (imgUrl.endsWith("gif") || imgUrl.endsWith("GIF")) {
                            try {
                                loadImage(imageView, imgUrl);
                            } catch (Exception e) {

                            }
                        } else {
                            try {
                                Glide.with(context).load(imgUrl).into(imageView);
                            } catch (Exception e) {

                            }
                        }
                        payedCertsBoxView.addView(view2);
                    }
                } catch (Exception ex) {

                }
            }
            // Same building rules as the payment certificates, for the plat fee certificates box.
            JSONArray platFeeCertifications = new JSONArray();
            if (orderInfoObj.has("plat_fee_payed_certification")) {
                String certificationsStr = orderInfoObj.getString("plat_fee_payed_certification");
                if (!Utils.isNullOrEmpty(certificationsStr)) {
                    platFeeCertifications = new JSONArray(certificationsStr);
                }
            }
            if (platFeeCertifications.length() > 0) {
                platFeePayedCertsBoxView.setVisibility(View.VISIBLE);
                try {
                    for (int i = 0; i < platFeeCertifications.length(); i++) {
                        JSONObject certInfoObj = platFeeCertifications.getJSONObject(i);
                        String imgUrl = certInfoObj.getString("url");
                        View view2 = View.inflate(context, R.layout.row_img_box, null);
                        final ImageView imageView = (ImageView) view2.findViewById(R.id.itemPhoto);
                        imageView.setTag(certInfoObj);
                        imageView.setOnClickListener(activityListener);
                        if (imgUrl.endsWith("gif") || imgUrl.endsWith("GIF")) {
                            try {
                                loadImage(imageView, imgUrl);
                            } catch (Exception e) {

                            }
                        } else {
                            try {
                                Glide.with(context).load(imgUrl).into(imageView);
                            } catch (Exception e) {

                            }
                        }
                        platFeePayedCertsBoxView.addView(view2);
                    }
                } catch (Exception ex) {

                }
            }
            // Same building rules again, for the transfer certificates box.
            JSONArray transferedCertifications = new JSONArray();
            if (orderInfoObj.has("transfered_certification")) {
                String certificationsStr = orderInfoObj.getString("transfered_certification");
                if (!Utils.isNullOrEmpty(certificationsStr)) {
                    transferedCertifications = new JSONArray(certificationsStr);
                }
            }
            if (transferedCertifications.length() > 0) {
                transferedCertsBoxView.setVisibility(View.VISIBLE);
                try {
                    for (int i = 0; i < transferedCertifications.length(); i++) {
                        JSONObject certInfoObj = transferedCertifications.getJSONObject(i);
                        String imgUrl = certInfoObj.getString("url");
                        View view2 = View.inflate(context, R.layout.row_img_box, null);
                        final ImageView imageView = (ImageView) view2.findViewById(R.id.itemPhoto);
                        imageView.setTag(certInfoObj);
                        imageView.setOnClickListener(activityListener);
                        if (imgUrl.endsWith("gif") || imgUrl.endsWith("GIF")) {
                            try {
                                loadImage(imageView, imgUrl);
                            } catch (Exception e) {

                            }
                        } else {
                            try {
                                Glide.with(context).load(imgUrl).into(imageView);
                            } catch (Exception e) {

                            }
                        }
                        transferedCertsBoxView.addView(view2);
                    }
                } catch (Exception ex) {

                }
            }
            // getString throws when "delivery_no" is missing, which skips everything below,
            // including updateOrderInfo. An empty value just leaves the delivery views hidden.
            deliveryInfo = orderInfoObj.getString("delivery_no");
            if (!Utils.isNullOrEmpty(deliveryInfo)) {
                try {
                    // The decoded object is expected to map one company to one tracking number.
                    // Only the first key is used, because of the break, and it also becomes the
                    // copy button's tag.
                    JSONObject jsonObj = new JSONObject(Utils.decodeUTF8(deliveryInfo));
                    Iterator<String> nameItr = jsonObj.keys();
                    while (nameItr.hasNext()) {
                        orderDeliveryCompany = nameItr.next();
                        orderDeliveryCompanyView.setText(orderDeliveryCompany);
                        orderDeliveryCompanyView.setVisibility(View.VISIBLE);
                        orderDeliveryNo = jsonObj.getString(orderDeliveryCompany);
                        orderDeliveryNoView.setText(orderDeliveryNo);
                        orderDeliveryNoView.setVisibility(View.VISIBLE);
                        copyBtnView.setTag(orderDeliveryNo);
                        copyBtnView.setVisibility(View.VISIBLE);
                        copyBtnView.setOnClickListener(activityListener);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Repaints status, guarantee and fee from orderInfoObj and sets orderStatus. It writes
            // the same three views again, and its status rule does not exclude finished, cancelled
            // or refunded orders.
            updateOrderInfo();
            // The adder id is kept as a long tag, which the adderBox click turns back into a
            // string for the user page.
            long adderId = Utils.toLongValue(orderInfoObj.getString("adder_id"));
            adderBoxView.setTag(adderId);
            adderBoxView.setOnClickListener(activityListener);

            bizId = Utils.toLongValue(orderInfoObj.getString("biz_id"));
            String groupBuyNo = "";
            if (!Utils.isNullOrEmpty(groupBuyNo)) {
                groupBuyNoView.setText("");
                groupBuyNoView.setVisibility(View.VISIBLE);
            }
            orderTimeView.setText(orderInfoObj.getString("add_time"));
            // The view's current text is kept as a prefix. For example, a label "Total: " and
            // money "12.50" give "Total: ￥12.50". indexOf finds the ￥ at index 7, so only the
            // amount gets the light_black span.
            String money = orderInfoObj.getString("total_amount");
            String unit = "￥";
            String totalAmount = unit + money;
            totalAmount = totalAmountView.getText() + totalAmount;
            int parseIndex = totalAmount.indexOf(unit);
            SpannableStringBuilder style = new SpannableStringBuilder(totalAmount);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_black)), parseIndex, totalAmount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            totalAmountView.setText(style);
            // The display text is shown while the pay way code is stored as the tag.
            payWayView.setText(orderInfoObj.getString("pay_way_text"));
            payWayView.setTag(orderInfoObj.getString("pay_way"));
            orderNoteView.setText(orderInfoObj.getString("note"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends the receiver name, phone, region and street address to the existing label texts. It
     * returns early when the bundle has no "del_addr", and any missing key stops the rest with a
     * printed stack trace.
     */
    private void parseDeliveryInfo(Bundle respData) {
        String delAddrStr = respData.getString("del_addr");
        if (delAddrStr == null) return;
        try {
            JSONObject delAddrInfoObj = new JSONObject(delAddrStr);
            // Each value is appended to whatever the view already shows, so the layout text acts
            // as the label.
            receiverNameView.setText(receiverNameView.getText() + delAddrInfoObj.getString("consignee"));
            receiverPhoneView.setText(receiverPhoneView.getText() + delAddrInfoObj.getString("phone"));
            String prvName = delAddrInfoObj.getString("prov_name");
            String cityName = delAddrInfoObj.getString("city_name");
            String cntyName = delAddrInfoObj.getString("city_name");
            // The region starts with the province; the city is added only when it differs from it,
            // and cntyName is always appended last.
            StringBuffer bufferAddr = new StringBuffer();
            bufferAddr.append(prvName);
            if (!cityName.equals(prvName)) {
                bufferAddr.append(cityName);
            }
            bufferAddr.append(cntyName);
            deliveryAddrView.setText(deliveryAddrView.getText() + bufferAddr.toString());
            deliveryAddrDetailView.setText(deliveryAddrDetailView.getText() + delAddrInfoObj.getString("address"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one page of item rows and decides whether the more-items button stays. Example: with
     * pageSize 5 and 12 items, the button shows at start 0 and 5 (5 < 12, 10 < 12) and hides at
     * start 10, since 15 < 12 fails.
     */
    private void parseOrderItems(Bundle respData) {
        orderItemCount = Utils.toIntValue(respData.getString("order_item_count"));
        if (orderItemCount > 0) {
            orderItemListBoxView.setVisibility(View.VISIBLE);
        }
        // Visibility is recomputed on every page, so the button disappears once the page just
        // shown reaches the reported total.
        if (start + pageSize < orderItemCount) {
            moreOrderItemsView.setVisibility(View.VISIBLE);
        } else {
            moreOrderItemsView.setVisibility(View.GONE);
        }
        String orderItemListStr = respData.getString("order_items");
        if (!Utils.isNullOrEmpty(orderItemListStr)) {
            try {
                JSONArray orderItemArray = new JSONArray(orderItemListStr);
                // A new adapter is built for each page from that page's array alone, using the
                // current orderStatus. Only its views are appended, and the field keeps the
                // adapter of the latest page.
                adapter = new JsonOrderItemAdapter(context, activityListener, orderItemArray, orderStatus, true);
                adapter.addViews();
                List<View> itemList = adapter.getItems();
                if (itemList != null && itemList.size() > 0) {
                    for (int i = 0; i < itemList.size(); i++) {
                        View view = itemList.get(i);
                        orderItemListBoxView.addView(view);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Sends the cancel request for orderId on a new thread behind a saving dialog;
     * cancelOrderHandler applies the outcome.
     */
    public void cancelOrder() {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        Thread saveBizThread = new Thread() {
            @Override
            public void run() {
                Map paramMap = new HashMap();
                paramMap.put("order_id", orderId);
                String respMsg = new RequestWS().request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/profile/orders/cancel");
                Message msg = new Message();
                MsgWrapper.wrap(respMsg, msg);
                cancelOrderHandler.sendMessage(msg);

            }
        };
        saveBizThread.start();
    }

    /**
     * Loads the next page while start has not passed the total. start is advanced before the
     * thread starts, so pullOrderItems sends the new offset.
     */
    public void moreItems() {
        // Example: with pageSize 5 and 12 items, a tap at start 10 passes this check and sets
        // start to 15. By then the button is already hidden, because parseOrderItems hid it when
        // the page at start 10 was shown.
        if (start <= orderItemCount) {
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
            loadingDialog.show();
            start = start + pageSize;
            Thread queryThread = new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    pullOrderItems(msg);
                    moreItemsHandler.sendMessage(msg);
                }
            };
            queryThread.start();
        }
    }

    /**
     * Asks the server to remove one item by its id; removeOrderItemHandler then updates the total
     * and drops the matching row.
     */
    public void removeOrderItem(final String itemId) {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        Thread removeThread = new Thread() {
            @Override
            public void run() {
                String respMsg = new RemoveMyOrderItemWS().request(context, itemId);
                Message msg = new Message();
                MsgWrapper.wrap(respMsg, msg);
                removeOrderItemHandler.sendMessage(msg);

            }
        };
        removeThread.start();
    }

    /**
     * Sends the tapped option's status code as "order_status" for orderId; the new label is shown
     * by manageOrderHandler on success.
     */
    public void manageOrder(final String status) {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        Thread saveBizThread = new Thread() {
            @Override
            public void run() {
                Map paramMap = new HashMap();
                paramMap.put("order_id", orderId);
                paramMap.put("order_status", status);
                String respMsg = new RequestWS().request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                Message msg = new Message();
                MsgWrapper.wrap(respMsg, msg);
                manageOrderHandler.sendMessage(msg);

            }

        };
        saveBizThread.start();
    }

    /**
     * Sends the URL-encoded company-to-number JSON for orderId; addOrderDeliveryHandler closes the
     * editor and shows the values on success.
     */
    public void updateOrderDelivery(final String orderDelivery) {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        Thread saveBizThread = new Thread() {
            @Override
            public void run() {
                String respMsg = new AddOrderDeliveryInfoWS().request(context, orderId, orderDelivery);
                Message msg = new Message();
                MsgWrapper.wrap(respMsg, msg);
                addOrderDeliveryHandler.sendMessage(msg);
            }
        };
        saveBizThread.start();
    }

    /**
     * Shows the list of delivery companies in a reused transparent dialog, one tappable row for
     * each entry of the array. Each row's tag is its company name, which deliveryActivityListener
     * reads.
     */
    private void popupDeliveryCompaniesDialog(final String[] deliveryCompanyArray) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rows_popup_box, null);
        // The dialog is created once, but the rows below are cleared and rebuilt each time, so
        // opening it again never duplicates entries.
        if (deliveryCompaniesBoxDialogView == null) {
            deliveryCompaniesBoxDialogView = new TransparentDialog(context, view);
        }
        deliveryCompaniesBoxDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        TextView popupTitle = (TextView) deliveryCompaniesBoxDialogView.findViewById(R.id.popupTitle);
        popupTitle.setText("选择快递公司");
        LinearLayout closePopupInnerWrapper = (LinearLayout) deliveryCompaniesBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
        closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryCompaniesBoxDialogView.cancel();
            }
        });
        if (deliveryCompanyArray != null && deliveryCompanyArray.length > 0) {
            LinearLayout rowsBoxView = (LinearLayout) deliveryCompaniesBoxDialogView.findViewById(R.id.rowsBox);
            // With a null or empty array the rebuild is skipped and the dialog shows whatever rows
            // it already had.
            rowsBoxView.removeAllViews();
            for (int i = 0; i < deliveryCompanyArray.length; i++) {
                String company = deliveryCompanyArray[i];
                LinearLayout optItemBoxView = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
                optItemBoxView.setOnClickListener(deliveryActivityListener);
                optItemBoxView.setTag(company);
                TextView optTxtView = (TextView) optItemBoxView.findViewById(R.id.optTxt);
                optTxtView.setText(company);
                // Inserting at index i keeps the rows in the same order as the resource array.
                rowsBoxView.addView(optItemBoxView, i);
            }
        }

        deliveryCompaniesBoxDialogView.show();
    }


    /**
     * Notice shown after a successful cancel. It reuses the confirm_del layout, where delCancel
     * becomes the plain acknowledge button and delConfirm opens the payment policy page.
     */
    private void popupCancelComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view2 = inflater.inflate(R.layout.confirm_del, null);
        if (cancelComfirmDialogView == null) {
            cancelComfirmDialogView = new CommonDialog(context, view2);
        }
        TextView tipMsgView = (TextView) cancelComfirmDialogView.findViewById(R.id.pageTitle);
        tipMsgView.setText(getResources().getString(R.string.cancel_order_notice));
        // Both buttons cancel the dialog first, so returning from the policy page does not bring
        // it back.
        TextView continueView = (TextView) cancelComfirmDialogView.findViewById(R.id.delCancel);
        continueView.setText(getResources().getString(R.string.iknow));
        continueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelComfirmDialogView.cancel();
            }
        });
        // Opens the payment_policy_web_link page in WebPageActivity, titled with the same
        // payment_policy text the button shows.
        TextView cancelView = (TextView) cancelComfirmDialogView.findViewById(R.id.delConfirm);
        cancelView.setText(getResources().getString(R.string.payment_policy));
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelComfirmDialogView.cancel();
                Bundle bundle = new Bundle();
                bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
                bundle.putString("title", getResources().getString(R.string.payment_policy));
                Intent intent = new Intent(OrderOutboundActivity.this, WebPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        cancelComfirmDialogView.show();
    }

    /**
     * Confirms a successful copy in a reused one-button dialog; its button only closes it.
     */
    private void popupTextCopyDoneDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view2 = inflater.inflate(R.layout.confirm_dialog, null);
        if (copyDoneDialogView == null) {
            copyDoneDialogView = new CommonDialog(context, view2);
        }
        TextView tipMsgView = (TextView) copyDoneDialogView.findViewById(R.id.tipText);
        tipMsgView.setText(getResources().getString(R.string.text_copy_done));
        TextView confirmDialogBtnView = (TextView) copyDoneDialogView.findViewById(R.id.confirmDialogBtn);
        confirmDialogBtnView.setText(getResources().getString(R.string.iknow));
        confirmDialogBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyDoneDialogView.cancel();
            }
        });
        copyDoneDialogView.show();
    }

    /**
     * Recomputes orderStatus and repaints guarantee, plat fee and status from orderInfoObj. Any
     * exception, such as a missing "status", is swallowed without logging and leaves the views as
     * they were.
     */
    private void updateOrderInfo() {
        try {
            // orderStatus is set first, so it is up to date even if a later step throws;
            // parseOrderItems and the opt4 check rely on it.
            orderStatus = Utils.toIntValue(orderInfoObj.getString("status"));
            int guaranteePayed = 0;
            String guaranteeAmount = "";
            String guaranteeType = "";
            String guaranteeStatus = "";
            int payed = 0;
            if (orderInfoObj.has("guaranteePayed")) {
                guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
                guaranteeAmount = orderInfoObj.has("guaranteeAmount") ? "" + orderInfoObj.get("guaranteeAmount") : "";
                guaranteeType = orderInfoObj.has("guaranteeType") ? "" + orderInfoObj.get("guaranteeType") : "";
                guaranteeStatus = orderInfoObj.has("guaranteeStatus") ? "" + orderInfoObj.get("guaranteeStatus") : "";
            }
            if (guaranteePayed == 1) {
                String guaranteePayTxt = getString(R.string.money_rmb) + guaranteeAmount;
                if (AppConst.BALANCE.equalsIgnoreCase(guaranteeType)) {
                    guaranteePayTxt += ("/" + getString(R.string.pay_by_balance));
                    if (AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteePayTxt += ("/" + getString(R.string.yes_guarantee));
                    } else if (AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteePayTxt += ("/" + getString(R.string.do_returned));
                    }
                } else if (AppConst.CHANNELS.equalsIgnoreCase(guaranteeType)) {
                    guaranteePayTxt += ("/" + getString(R.string.pay_by_channels));
                    if (AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteePayTxt += ("/" + getString(R.string.yes_guarantee));
                    } else if (AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteePayTxt += ("/" + getString(R.string.do_returned));
                    }
                }
                guaranteeAmountView.setText(guaranteePayTxt);
            } else {
                guaranteeAmountView.setText(getString(R.string.no_guarantee));
            }
            if (orderInfoObj.has("payed")) {
                payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
            }
            if (payed == 1) {
                String platFee = orderInfoObj.getString("plat_fee");
                platFeeView.setText(getString(R.string.money_rmb) + platFee);
            } else {
                platFeeView.setText(getString(R.string.wait_for_pay));
            }
            // The override rules match parseOrderInfo's. A paid guarantee with unpaid plat fee
            // gives plat_fee_needed, and an accepted order without a guarantee gives
            // guarantee_needed, whatever the status is.
            String statusText = orderInfoObj.getString("status_text");
            if (guaranteePayed == 1 && payed == 0) { // 托管支付了，但是平台费没支付
                statusText = context.getResources().getString(R.string.plat_fee_needed);
            } else if (guaranteePayed == 0 && ("" + LesConst.ORDER_ACCEPTED).equals("" + orderStatus)) { // 订单已经被接受，但是担保未支付
                statusText = context.getResources().getString(R.string.guarantee_needed);
            }
            orderStatusView.setText(statusText);
            // The status view carries the numeric status as a string tag next to its text.
            orderStatusView.setTag("" + orderStatus);
        } catch (Exception ex) {
        }
    }

    /**
     * Called once a payment poll confirms a payment. If the loaded order is the one being paid, it
     * is marked paid and repainted locally. When orderUpd is "plat_fee", the new status is also
     * sent to the server for orderIdUpd.
     */
    private void updateOrderPayed() {
        try {
            if (orderInfoObj != null) {
                String orderIdStr = orderInfoObj.getString("id");
                // Only the loaded order is changed locally. Payments for another order id leave
                // the view untouched.
                if (orderIdPaying.equals(orderIdStr)) {
                    orderInfoObj.put("payed", "" + LesConst.YES);
                    if ("plat_fee".equalsIgnoreCase(orderUpd)) {
                        orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                        orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
                    }
                    updateOrderInfo();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This server update depends only on orderUpd, not on the id match above, and it sends
        // orderIdUpd with payed YES and status ORDER_UNPAY.
        if ("plat_fee".equalsIgnoreCase(orderUpd)) {
            Thread saveBizThread = new Thread() {
                @Override
                public void run() {
                    Map paramMap = new HashMap();
                    paramMap.put("order_id", orderIdUpd);
                    paramMap.put("payed", "" + LesConst.YES);
                    paramMap.put("order_status", "" + LesConst.ORDER_UNPAY);
                    String respMsg = new RequestWS().request(context, paramMap, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                    Message msg = new Message();
                    MsgWrapper.wrap(respMsg, msg);
                    updOrderHandler.sendMessage(msg);

                }
            };
            saveBizThread.start();
        }
    }

    /**
     * Base class hook that applies a status change for a given order. Calls for any order other
     * than the loaded one are ignored.
     */
    @Override
    public void updateOrderStatus(String orderId, String status, String statusText) {
        try {
            if (orderInfoObj != null) {
                String orderIdStr = orderInfoObj.getString("id");
                // orderInfoObj stores "id" as a string here, so the comparison is by string value.
                if (orderId.equals(orderIdStr)) {
                    orderInfoObj.put("status", status);
                    orderInfoObj.put("status_text", statusText);
                    updateOrderInfo();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs after onCreate and on every return to this screen, for example back from the WeChat Pay
     * page or a certificate upload. Each time, any pending change described by orderUpd and
     * orderIdUpd is applied to the loaded order.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateOrderSet();
    }

    /**
     * Turns the pending marker in orderUpd into local status fields for the loaded order, then
     * repaints. It does nothing while the order is still loading, when either marker is empty, or
     * when orderIdUpd names another order.
     */
    public void updateOrderSet() {
        try {
            String orderIdStr = orderIdUpd;
            String orderItemStatus = orderUpd;
            // On the first onResume the load has usually not finished, so orderInfoObj is still
            // null and nothing is applied yet.
            if (orderInfoObj != null && !Utils.isNullOrEmpty(orderIdStr) && !Utils.isNullOrEmpty(orderItemStatus)) {
                String orderId = orderInfoObj.getString("id");
                if (orderIdStr.equals(orderId)) {
                    // "payed_certification" moves the order to ORDER_PREPARING and "plat_fee"
                    // marks it paid with ORDER_UNPAY. "transfered_certification" moves it to
                    // ORDER_DELIVERING and "guarantee" to ORDER_UNPAY. Any other marker changes no
                    // field, but the views are still repainted.
                    if ("payed_certification".equalsIgnoreCase(orderItemStatus)) {
                        orderInfoObj.put("status", "" + LesConst.ORDER_PREPARING);
                        orderInfoObj.put("status_text", getResources().getString(R.string.order_action_0));
                    } else if ("plat_fee".equalsIgnoreCase(orderItemStatus)) {
                        orderInfoObj.put("payed", "" + LesConst.YES);
                        orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                        orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
                    } else if ("transfered_certification".equalsIgnoreCase(orderItemStatus)) {
                        orderInfoObj.put("status", "" + LesConst.ORDER_DELIVERING);
                        orderInfoObj.put("status_text", getResources().getString(R.string.delivering));
                    } else if ("guarantee".equalsIgnoreCase(orderItemStatus)) {
                        orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                        orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
                    }
                    updateOrderInfo();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
