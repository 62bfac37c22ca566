/*
 * Shows one outbound order, named by the "order_id" extra, with its activity feed, its job reports
 * and the product details of its first item copy. It also lets the user cancel the order, load
 * more items, add, edit or remove reports, and pay for it. Every server call runs off the main
 * thread, wraps the JSON reply into a Message with MsgWrapper and sends it to a Handler made in
 * onCreate; that Handler updates views on the main thread. The first load and every reload go
 * through PullThread, respHandler and parseOrderInfo, which redraws the lists and calls
 * printProInfo for the product panel. Payment signs the order on the server, runs the Alipay SDK
 * or opens a WeChat pay page, then polls a notice endpoint every two seconds until the reply
 * confirms payment or the static retry counter reaches its limit. Most state is shared through
 * fields: orderInfoObj, reportRecordsArr, the slide index and count, and the static payment
 * counters.
 */
package com.xyz.resourcehunter.profile.linking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.JsonLinkListAdapter;
import com.xyz.adapter.JsonOrderItemAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.product.ItemVideoGalleryActivity;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.product.ProductPhotoGalleryActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.xyz.utils.JavascriptInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All view work happens on the main thread. Worker threads and the payment executor only build
 * Messages and post them to the Handler fields below, so every field a handler reads is written on
 * the main thread.
 */
public class LinkingOutboundActivity extends ActivityBase {

    /**
     * Kept as a field so anonymous listeners, handlers and worker threads can pass the activity as
     * a Context for requests, dialogs and toasts without writing LinkingOutboundActivity.this.
     */
    private final Context context = this;
    /**
     * Static, so it is measured once by printProInfo, while it is still 0, and then reused by
     * every later instance. Its value is passed to initCommonWebView for both HTML panels.
     */
    private static int windowWidth;
    private RelativeLayout backBtnBoxVIew;
    private ImageView itemOptView;

    /**
     * Receives the result of each PullThread run. On success it shows the scroll box and calls
     * parseOrderInfo; on failure it fills the load-failed box.
     */
    private Handler respHandler;
    private Handler cancelOrderHandler;
    private Handler moreItemsHandler;
    private Handler manageOrderHandler;
    private Handler updOrderHandler;
    private Handler reportHandler;
    private Handler delReportHandler;

    private WebView proTextView;
    private WebView qualificationTextView;
    private ImageView posterPhotoView;
    private ImageView memberIconView;
    private TextView proPosterView;
    private TextView pointsView;
    private TextView levelView;
    private TextView followBtnView;
    private TextView postTimeTraceView;
    private LinearLayout photosBigView;
    private GridView photosThumbView;

    private TextView proTitleView;
    private TextView proGuaranteeTagView;
    private TextView proPostTimeView;
    private TextView proCatsView;
    private TextView proPricesView;
    private TextView proInventoryView;
    private TextView inventoryCountView;
    private TextView partCountView;
    private TextView earnCountView;
    private TextView proLocHeaderView;
    private TextView proLocView;
    private TextView proNeighborView;

    private ViewFlipper itemPhotosFlipperView;
    private FrameLayout proPhotosBoxView;
    private TextView photoCounterView;
    private TextView viewDetailsBtnView;
    private LinearLayout proTagsBoxView;
    private LinearLayout linkListView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private TextView beginsDateTextView;
    private TextView beginsTimeTextView;
    private TextView endsDateTextView;
    private TextView endsTimeTextView;
    private TextView stepPriceTextView;
    private LinearLayout proTimeBoxView;
    private TextView timeBeginsDateTextView;
    private TextView timeBeginsTimeTextView;
    private TextView timeEndsDateTextView;
    private TextView timeEndsTimeTextView;
    private FrameLayout videoItemBoxView;
    private ImageView videoItemView;

    private ScrollView scrollBoxView;
    private TextView feedTabView;
    private TextView reportTabView;
    private TextView copyTabView;
    private LinearLayout feedListBoxView;
    private LinearLayout reportListBoxView;
    private LinearLayout copyBoxView;

    private TextView viewDescView;
    private TextView viewQualificationView;

    public Dialog loadingDialog;

    /**
     * Each of these CommonDialog fields is built the first time it is needed and reused
     * afterwards. Later calls only reset texts and listeners on the existing dialog, and the view
     * inflated on those calls is not used.
     */
    private CommonDialog delComfirmDialogView;
    private CommonDialog removeItemDialogView;
    private CommonDialog cancelComfirmDialogView;

    private CommonDialog manageOrderDialogView;
    private CommonDialog cancelOrderDialogView;
    private CommonDialog copyDoneDialogView;

    private CommonDialog manageOrderDeliveryDialogView;

    private JsonOrderItemAdapter adapter;

    /**
     * Taken from the launching Intent's "order_id" extra and sent as the order_id parameter of
     * every order request this screen makes, including reloads and the refresh button.
     */
    private String orderId;
    /**
     * Read from the order's "biz_id" as the last step of parseOrderInfo. It keeps its previous
     * value if parsing fails earlier.
     */
    private long bizId;

    private String proDetail;
    private String qualification;
    private int proFavCount;
    private int proInventory;
    private int proCommentCount;
    private int proLikeCount;

    // for pay
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Used as msg.what for the Alipay SDK result, next to SDK_PAY_FLAG. alipayHandler only shows
     * the message object as a toast for this value.
     */
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Limits the payment polling. Each rescan waits 2000 ms and adds one to a counter, and rescans
     * stop once the counter reaches 150, so a payment that is never confirmed is polled for
     * roughly 300 seconds plus request time.
     */
    private static final int maxPayRespCheckTimes = 150;
    /**
     * Both counters are static, so they are shared by every instance of this activity.
     * alipayClicked and wechatpayClicked reset them, and each rescan raises them.
     */
    private static int alipayRespCheckedTimes = 0;
    private static int wechatpayRespCheckedTimes = 0;
    /**
     * Runs each payment-status request as one submitted task, so overlapping polls can run on up
     * to 10 threads at once.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;
    /**
     * Filled from R.string.order_item in onCreate and sent as the "subject" entry of the map that
     * gets signed for Alipay.
     */
    private String subject = "";

    private int orderStatus;
    /**
     * Set from the "payment_id" of the sign reply in alipaySigned. scanAlipay sends it when asking
     * the server for the payment notice.
     */
    public String paymentId = "";

    private String itemType;
    /**
     * The parsed "order" object from the last successful load, or null before one.
     * updateOrderPayed, updateOrderStatus and updateOrderSet all check for null first and skip the
     * update in that case.
     */
    JSONObject orderInfoObj = null;
    String productType = null;
    JSONObject adderInfoObj = null;
    /**
     * Holds the report rows in the order they were drawn. A row's index, as a string tag, is what
     * the edit and remove buttons pass back, and it is also the "pos" value sent to the server. It
     * starts empty, so its length is 0 before the first load.
     */
    JSONArray reportRecordsArr = new JSONArray();

    /**
     * Paging offset, sent as "s" by both pullData and pullOrderItems. moreItems raises it by
     * pageSize before it starts the request.
     */
    private int start = 0;
    /**
     * moreItems only runs while start <= orderItemCount. With both at 0, the first call passes and
     * moves start to pageSize, and a second call fails the test until orderItemCount grows.
     */
    private int orderItemCount = 0;
    private int pageSize = LesConst.TOP_10;

    private String newStatusText = "";

    /**
     * A single listener serves most clickable views on the page and dispatches on the view id.
     * Data the click needs travels in the view's tag: a user id, a product id, a report index, a
     * JSON photo or row object, or text to copy.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();

            } else if (R.id.itemOpt == v.getId()) {
                // Passes the current orderInfoObj, which parseOrderInfo has tagged with order_type
                // ORDER_BOUGHT. It stays null until the first load succeeds.
                showOptOutboundOrderDialogView(orderInfoObj);

            } else if (R.id.feedTab == v.getId()) {
                // The feed, report and copy tabs act as one group of exclusive panels. The clicked
                // tab gets the "on" background, and only its box stays visible.
                feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
                reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
                copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
                feedListBoxView.setVisibility(View.VISIBLE);
                reportListBoxView.setVisibility(View.GONE);
                copyBoxView.setVisibility(View.GONE);
            } else if (R.id.reportTab == v.getId()) {
                // Passes 0 so the report tab is only switched to. A value of 1 would also open an
                // empty report dialog.
                clickReportTab(0);
            } else if (R.id.copyTab == v.getId()) {
                feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
                reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
                copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
                feedListBoxView.setVisibility(View.GONE);
                reportListBoxView.setVisibility(View.GONE);
                copyBoxView.setVisibility(View.VISIBLE);
            } else if (R.id.cancelOrder == v.getId()) {
                // Cancelling needs a logged-in user; otherwise the login popup opens and no dialog
                // is shown.
                if (AppConst.userState.isLoggedIn()) {
                    View cancelOrderDialogBox = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
                    if (cancelOrderDialogView == null) {
                        cancelOrderDialogView = new CommonDialog(context, cancelOrderDialogBox);
                    }
                    TextView titleView = (TextView) cancelOrderDialogView.findViewById(R.id.pageTitle);
                    titleView.setText(LinkingOutboundActivity.this.getString(R.string.cancel_order_confirm));
                    TextView delConfirmView = (TextView) cancelOrderDialogView.findViewById(R.id.delConfirm);
                    // The listeners are set again on every show. Confirm closes the dialog before
                    // calling cancelOrder, so the loading dialog that cancelOrder opens is not
                    // stacked under it.
                    delConfirmView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            cancelOrderDialogView.dismiss();
                            cancelOrder();
                        }
                    });
                    TextView delCancelView = (TextView) cancelOrderDialogView.findViewById(R.id.delCancel);
                    delCancelView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            cancelOrderDialogView.dismiss();
                        }
                    });
                    cancelOrderDialogView.show();
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.moreOrderItems == v.getId()) {
                // Loading more items also needs a logged-in user; otherwise the login popup opens.
                if (AppConst.userState.isLoggedIn()) {
                    moreItems();
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.listOrderItemItem == v.getId()) {
                // Order item rows carry their JSON object as the tag, and goToProduct gets it
                // unchanged.
                JSONObject jsonObject = (JSONObject) v.getTag();
                goToProduct(jsonObject);
            } else if (R.id.copyBtn == v.getId()) {
                // The copy button's tag holds the text to copy. copyText's boolean result decides
                // between the "copied" dialog and a long failure toast.
                String textToCopy = (String) v.getTag();
                if (copyText(textToCopy)) {
                    popupTextCopyDoneDialog();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
                }
            } else if (R.id.itemPhoto == v.getId()) {
                // Photo rows from listProPhotos carry their JSON photo object as the tag, and the
                // full-size "url_original" is opened. If that key is missing, the JSONException is
                // printed and nothing opens.
                try {
                    JSONObject imgObj = (JSONObject) v.getTag();
                    String imageUrl = imgObj.getString("url_original");
                    popupScreenPhotoWindow(imageUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (R.id.adderBox == v.getId() || R.id.adderPhoto == v.getId() || R.id.applierPhoto == v.getId()
                    || R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()) {
                // Several avatar and name views share this branch; each view's tag holds the user
                // id to open. Adding "" turns a missing tag into the text "null" rather than
                // throwing.
                String isUserId = v.getTag() + "";
                Bundle userBundle = new Bundle();
                userBundle.putString("user_id", isUserId);
                Intent userActivity = new Intent(context, UserHomeActivity.class);
                userActivity.putExtras(userBundle);
                startActivity(userActivity);

            } else if (R.id.viewDetailsBtn == v.getId()) {
                // viewDetailsBtn is tagged with proId in printProInfo, so the product page opens
                // for the first item copy shown here.
                String proId = v.getTag() + "";
                Bundle proBundle = new Bundle();
                proBundle.putString("pro_id", proId);
                Intent proActivity = new Intent(context, ProductActivity.class);
                proActivity.putExtras(proBundle);
                startActivity(proActivity);

            } else if (R.id.editApplierReport == v.getId()) {
                // The tag is the row index as a string, set in parseOrderInfo.
                // showReportOrderDialogView uses it to prefill the dialog from reportRecordsArr.
                String pos = (String) v.getTag();
                showReportOrderDialogView(pos);

            } else if (R.id.removeApplierReport == v.getId()) {
                // The report index is passed to popupComfirmDialog, which stores it as the confirm
                // button's tag; the delConfirm branch below reads it back.
                String pos = (String) v.getTag();
                try {
                    popupComfirmDialog(pos);
                    return;
                } catch (Exception e) {
                }

            } else if (R.id.delCancel == v.getId()) {
                // These two ids reach this listener only from delComfirmDialogView, because
                // popupComfirmDialog binds activityListener to them. The cancel-order dialog uses
                // the same ids but sets its own listeners.
                delComfirmDialogView.cancel();

            } else if (R.id.delConfirm == v.getId()) {
                delComfirmDialogView.cancel();
                // The tag holds the report index set in popupComfirmDialog, although the local is
                // named adderId. It is sent as "pos".
                String adderId = (String) v.getTag();
                delReport(adderId);

            } else if (R.id.followBtn == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // posterId is set by printProInfo from the product's adder_id, and it is null
                    // if no product copy has been shown.
                    followUser(posterId, followBtnView);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.viewDesc == v.getId()) {
                // The description and qualification views toggle like a pair of tabs. Only one
                // WebView is visible at a time, and printProInfo starts with the description
                // shown.
                viewDescView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
                viewQualificationView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
                proTextView.setVisibility(View.VISIBLE);
                qualificationTextView.setVisibility(View.GONE);

            } else if (R.id.viewQualification == v.getId()) {
                viewDescView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
                viewQualificationView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
                proTextView.setVisibility(View.GONE);
                qualificationTextView.setVisibility(View.VISIBLE);

            } else if (R.id.refreshBtn == v.getId()) {
                // Refresh starts a new instance of this activity with the same order_id rather
                // than reloading in place, so the current instance stays on the back stack.
                Bundle reloadBundle = new Bundle();
                reloadBundle.putString("order_id", orderId);
                Intent reloadActivity = new Intent(context, LinkingOutboundActivity.class);
                reloadActivity.putExtras(reloadBundle);
                startActivity(reloadActivity);
            }
        }
    };

    /**
     * Binds the views, builds every response Handler, then starts the first load and shows a
     * loading dialog. The handlers must exist before PullThread starts, because the thread sends
     * to respHandler once the request returns.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_linking_item);

        subject = getString(R.string.order_item);

        Intent localIntent = getIntent();
        if (localIntent != null) {
            // When the Intent exists, the order id goes through Utils.toStringValue with null as
            // its fallback. Every later request sends whatever value ends up here.
            orderId = Utils.toStringValue(localIntent.getStringExtra("order_id"), null);
        }
        backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxVIew.setOnClickListener(activityListener);
        itemOptView = (ImageView) findViewById(R.id.itemOpt);
        itemOptView.setOnClickListener(activityListener);

        // Banner views and the close-ads button are wired to rootActivityListener rather than this
        // activity's own listener.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        feedTabView = (TextView) findViewById(R.id.feedTab);
        feedTabView.setOnClickListener(activityListener);
        reportTabView = (TextView) findViewById(R.id.reportTab);
        reportTabView.setOnClickListener(activityListener);
        copyTabView = (TextView) findViewById(R.id.copyTab);
        copyTabView.setOnClickListener(activityListener);
        findViewById(R.id.cancelOrder).setOnClickListener(activityListener);

        scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
        feedListBoxView = (LinearLayout) findViewById(R.id.feedListBox);
        reportListBoxView = (LinearLayout) findViewById(R.id.reportListBox);
        copyBoxView = (LinearLayout) findViewById(R.id.copyBox);

        // Must run before any handler can fire: parseOrderInfo and printProInfo write into the
        // views looked up there, and dispatchTouchEvent needs the gesture detector it creates.
        createProInfoViews();

        // Failure reasons are checked in a fixed order. A login flag wins, then a 404 text, then a
        // 500 text, and otherwise a generic connection message is shown.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    // Closes the loading dialog opened at the end of onCreate, or the one from the
                    // last action, before the result is shown.
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }

                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        scrollBoxView.setVisibility(View.VISIBLE);
                        parseOrderInfo(bundle);
                    } else {
                        String needLog = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(needLog)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error404 = bundle.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404)) {
                            loadFailedTextView.setText(error404);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            // For 404 and 500 replies the refresh button is hidden. In the generic
                            // connection case its visibility is left as it was, so a retry stays
                            // possible.
                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }
                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            loadFailedTextView.setText(error500);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    // Reached only by exceptions outside parseOrderInfo, which catches its own
                    // errors. An example is reading a Bundle that is missing. The page then shows
                    // the data-unloaded text without a refresh button.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                    refreshBtnView.setVisibility(View.GONE);
                }
            }
        };

        // On success the server has accepted the cancel, and a notice dialog with a link to the
        // payment policy opens. Failures follow the same login, then 500, then connection order as
        // respHandler, but as toasts.
        cancelOrderHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        popupCancelComfirmDialog();
                    } else {
                        String needLog = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(needLog)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the reply to moreItems. Its failure branches share the same login, 500 and
        // connection sequence, shown as toasts.
        moreItemsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                    } else {
                        String needLog = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(needLog)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the reply to manageOrder with the same failure sequence as the other request
        // handlers.
        manageOrderHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                    } else {
                        String needLog = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(needLog)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Unlike its siblings, this handler does not cancel loadingDialog, because the request
        // sent by updateOrderPayed opens no loading dialog.
        updOrderHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                    } else {
                        String needLog = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(needLog)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // A saved report triggers reloadPageData, so respHandler and parseOrderInfo redraw the
        // report list from the server's copy instead of editing the rows locally.
        reportHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        reloadPageData();
                    } else {
                        String needLog = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(needLog)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // A removed report also triggers a full reload, so the row indexes used as tags are
        // rebuilt from the new server data.
        delReportHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        reloadPageData();
                    } else {
                        String needLog = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(needLog)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Gets the result of the PayTask thread. For SDK_PAY_FLAG the SDK's result string is not
        // inspected; scanAlipay asks the server instead, and the server's notice decides whether
        // the order counts as paid.
        alipayHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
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

                } catch (Exception ex) {
                }
            }
        };

        // A successful sign reply goes to alipaySigned, which starts the SDK. Any other flag shows
        // a fixed failure toast, and exceptions are dropped without a message.
        alipaySignHandler = new MessageHandler() {
            public void handleMessage(final Message msg) {
                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        alipaySigned(bundle);
                    } else {
                        Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                }
            }
        };

        // Each reply from scanAlipay lands here. An empty "payment" value, a failure flag or an
        // exception each schedule one more poll while the counter is below maxPayRespCheckTimes. A
        // non-empty value is split on LesConst.VALUE_SP and fields 1 and 3 are compared. If they
        // differ, an alert opens whose button finishes the activity; if they match,
        // updateOrderPayed records the payment. For example, with the counter at 149 a failure
        // schedules a final poll and the counter becomes 150, so the next failure stops polling.
        alipayRespHandler = new MessageHandler() {
            public void handleMessage(final Message msg) {
                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        String paymentStatus = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(paymentStatus)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            }
                        } else {
                            String[] statusArr = paymentStatus.split(LesConst.VALUE_SP);
                            if (!statusArr[1].equals(statusArr[3])) {
                                new AlertDialog.Builder(context).setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialoginterface, int i) {
                                                        finish();
                                                    }
                                                }).show();
                                return;
                            }
                            updateOrderPayed();
                        }
                    } else {
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanAlipay();
                        }
                    }
                } catch (Exception ex) {
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanAlipay();
                    }
                }
            }
        };

        // Same polling and checking rules as alipayRespHandler, using the WeChat counter and
        // rescanWechatpay.
        wechatpayRespHandler = new MessageHandler() {
            public void handleMessage(final Message msg) {
                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if (flag == LesConst.YES) {
                        String paymentStatus = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(paymentStatus)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            }
                        } else {
                            String[] statusArr = paymentStatus.split(LesConst.VALUE_SP);
                            if (!statusArr[1].equals(statusArr[3])) {
                                new AlertDialog.Builder(context).setTitle("警告")
                                        .setMessage("本次交易可能涉嫌欺诈，请立即报告给我们！")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialoginterface, int i) {
                                                        finish();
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

        // The first load is started before the loading dialog is created. Its reply is handled on
        // the main thread only after onCreate returns, and by then loadingDialog is set.
        new PullThread().start();

        String dialogContent = getResources().getString(R.string.DATA_LOADING);
        loadingDialog = createLoadingDialog(context, dialogContent);
        loadingDialog.show();

    }

    /**
     * Resetting the shared static counter first gives this payment its full budget of polls, even
     * if an earlier attempt used them up.
     */
    public void alipayClicked() {
        alipayRespCheckedTimes = 0;
        alipay();
    }

    /**
     * Builds the WeChat pay page URL from orderIdPaying, the logged-in user's id and initialPayId,
     * then opens it in WebPageActivity. Polling starts at once, in parallel with the page, so the
     * order can be marked paid when the user comes back.
     */
    public void wechatpayClicked() {
        String url = getResources().getString(R.string.wechat_pay_web_link)
                + "?order_id=" + orderIdPaying + "&pay_type=order&" + "payer_id=" + AppConst.userState.getUserId()
                + "&pay_id=" + initialPayId;

        Bundle urlBundle = new Bundle();
        urlBundle.putString("url", url);
        urlBundle.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent activity = new Intent(this.context, WebPageActivity.class);
        activity.putExtras(urlBundle);
        startActivity(activity);
        wechatpayRespCheckedTimes = 0;
        scanWechatpay();
    }

    /**
     * Sends one payment-notice request for paymentId on the executor and posts the wrapped reply
     * to alipayRespHandler. An exception is rethrown inside the task, and since submit keeps it in
     * the Future that is not read, no message is sent for that round.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            public void run() {
                try {
                    String jsonString = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
                    Message msg = new Message();
                    MsgWrapper.wrap(jsonString, msg);
                    alipayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The Handler is tied to the calling thread's Looper. Callers are the response handlers, which
     * run on the main thread, so the delayed scan is posted there after 2000 ms. The counter goes
     * up when the poll is scheduled, not when it runs.
     */
    private void rescanAlipay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                scanAlipay();
            }
        }, 2000);
        alipayRespCheckedTimes++;
    }

    /**
     * An empty orderIdPaying stops the flow with an alert whose button finishes the activity.
     * Otherwise the order map is built and sent for signing.
     */
    private void alipay() {
        if (TextUtils.isEmpty(orderIdPaying)) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            finish();
                        }
                    }).show();
            return;
        }

        Map<String, String> orderInfo = getAlipayOrderInfo();
        alipaySign(orderInfo);
    }

    /**
     * The map holds two entries: "subject" and "pc". For "pc", "order" is put in front of the id,
     * so an orderIdPaying of "123" is sent as "order123".
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> orderInfo = new HashMap<String, String>();
        orderInfo.put("subject", subject);
        orderInfo.put("pc", "order" + orderIdPaying);
        return orderInfo;
    }

    /**
     * The signing request runs on a plain thread, not the payment executor, and its wrapped reply
     * goes to alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        Thread payThread = new Thread() {
            public void run() {
                String jsonString = new CheckoutAlipaySignWS().request(context, orderInfoMap);
                Message msg = new Message();
                MsgWrapper.wrap(jsonString, msg);
                alipaySignHandler.sendMessage(msg);
            }
        };
        payThread.start();
    }

    /**
     * Both "order_info" and "payment_id" must be present. paymentId is assigned before the check,
     * so after a failed sign it holds whatever the reply carried.
     */
    private void alipaySigned(Bundle bundle) {
        final String orderInfo = bundle.getString("order_info");
        paymentId = bundle.getString("payment_id");
        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(context, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread. The true
        // argument asks the SDK to show its own loading indicator. The result string goes to
        // alipayHandler under SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(LinkingOutboundActivity.this);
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
     * Polls the WeChat payment notice for initialPayId on the shared executor, with the same
     * rethrow behaviour as scanAlipay.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
            public void run() {
                try {
                    String jsonString = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
                    Message msg = new Message();
                    MsgWrapper.wrap(jsonString, msg);
                    wechatpayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Schedules the next WeChat poll 2000 ms later on the calling thread's Looper and counts it at
     * once.
     */
    private void rescanWechatpay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                scanWechatpay();
            }
        }, 2000);
        wechatpayRespCheckedTimes++;
    }

    /**
     * Fetches the order page from /profile/orders/item, using start and pageSize as "s" and "l".
     * Any exception is printed and msg is sent unchanged, as built by the caller, so respHandler
     * takes its failure path unless the message already matches LesConst.YES.
     */
    private void pullData(Message msg) {
        try {
            RequestWS req = new RequestWS();
            Map<String, String> params = new HashMap<String, String>();
            params.put("order_id", orderId);
            params.put("s", start + "");
            params.put("l", pageSize + "");
            String jsonString = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/item");
            MsgWrapper.wrap(jsonString, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parameters as pullData but sent to /profile/orders/details. It runs on moreItems'
     * worker thread and fills the Message passed in.
     */
    private void pullOrderItems(Message msg) {
        try {
            RequestWS req = new RequestWS();
            Map<String, String> params = new HashMap<String, String>();
            params.put("order_id", orderId);
            params.put("s", start + "");
            params.put("l", pageSize + "");
            String jsonString = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/orders/details");
            MsgWrapper.wrap(jsonString, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the "order" JSON, redraws the feed list and the report list, shows the first item
     * copy and sets the order status and bizId. A missing required key makes JSONObject.getString
     * throw, which ends the rest of the method through the outer catch and leaves the later
     * sections as they were.
     */
    private void parseOrderInfo(Bundle bundle) {
        try {
            itemOptView.setVisibility(View.VISIBLE);
            String orderInfoString = bundle.getString("order");
            // Both "order" and its "adder" entry arrive as JSON text and are parsed a second time
            // into objects.
            orderInfoObj = new JSONObject(orderInfoString);
            String adderInfoString = orderInfoObj.getString("adder");
            adderInfoObj = new JSONObject(adderInfoString);

            // Writing order_type into the shared object means the options dialog opened from
            // itemOpt sees this order as a bought one.
            orderInfoObj.put("order_type", LesConst.ORDER_BOUGHT);
            if (orderInfoObj.has(AppConst.PRODUCT_TYPE)) {
                productType = orderInfoObj.getString(AppConst.PRODUCT_TYPE);
            }
            if (orderInfoObj.has("guaranteePayed")) {
                float G_PAYED = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
                if (orderInfoObj.has("guaranteeAmount")) {
                    String G_AMOUNT = orderInfoObj.get("guaranteeAmount") + "";
                }
                if (orderInfoObj.has("guaranteeType")) {
                    String G_TYPE = orderInfoObj.get("guaranteeType") + "";
                }
                if (orderInfoObj.has("guaranteeStatus")) {
                    String G_STATUS = orderInfoObj.get("guaranteeStatus") + "";
                }
            }
            if (orderInfoObj.has("payed")) {
                int payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
            }

            // Only read here. getString throws if either key is missing, which also skips the
            // feed, reports and product sections below.
            String orderStatus = orderInfoObj.getString("status");
            String orderStatusText = orderInfoObj.getString("status_text");

            // A missing, null or empty "feed_set" leaves an empty array, so the no-results view is
            // shown instead of rows.
            JSONArray orderFeedSetArr = new JSONArray();
            if (orderInfoObj.has("feed_set")) {
                String orderFeedSetString = orderInfoObj.getString("feed_set");
                if (!Utils.isNullOrEmpty(orderFeedSetString)) {
                    orderFeedSetArr = new JSONArray(orderFeedSetString);
                }
            }

            // Clearing first is needed because reloadPageData parses the order again into the same
            // container; without it the rows would be added twice.
            feedListBoxView.removeAllViews();
            if (orderFeedSetArr.length() > 0) {
                try {
                    // A bad row stops the loop but keeps the rows already added, and the exception
                    // message is shown as a long toast.
                    for (int i = 0; i < orderFeedSetArr.length(); i++) {
                        JSONObject feedObj = orderFeedSetArr.getJSONObject(i);
                        String adderPhoto = feedObj.getString("adder_photo");
                        String adderName = feedObj.getString("adder_name");
                        String adderId = feedObj.getString("adder_id");
                        String addTime = feedObj.getString("add_time");
                        String feedTag = feedObj.getString("feed_tag");

                        View applyFeedLayout = View.inflate(context, R.layout.apply_feed, null);
                        ImageView adderPhotoView = (ImageView) applyFeedLayout.findViewById(R.id.adderPhoto);
                        // The avatar carries the adder's id so the shared listener can open that
                        // user's home page.
                        adderPhotoView.setTag(adderId);
                        adderPhotoView.setOnClickListener(activityListener);
                        try {
                            Glide.with(context).load(adderPhoto).into(adderPhotoView);
                        } catch (Exception ex) {
                        }

                        TextView adderTagView = (TextView) applyFeedLayout.findViewById(R.id.adderTag);
                        adderTagView.setText(getString(R.string.applier_tag));

                        TextView adderNameView = (TextView) applyFeedLayout.findViewById(R.id.adderName);
                        adderNameView.setText(adderName);

                        TextView feedTagView = (TextView) applyFeedLayout.findViewById(R.id.feedTag);
                        feedTagView.setText(Utils.parseFeedTagText(context, feedTag));

                        TextView postTimeView = (TextView) applyFeedLayout.findViewById(R.id.updateTime);
                        postTimeView.setText(addTime);

                        feedListBoxView.addView(applyFeedLayout);
                    }
                } catch (Exception msge) {
                    Toast.makeText(context, msge.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                addNoResultsView(context, feedListBoxView);
            }

            // reportRecordsArr is replaced only when "report_set" is present and non-empty.
            // Otherwise the array from an earlier load is kept and drawn again.
            if (orderInfoObj.has("report_set")) {
                String reportSetString = orderInfoObj.getString("report_set");
                if (!Utils.isNullOrEmpty(reportSetString)) {
                    reportRecordsArr = new JSONArray(reportSetString);
                }
            }

            reportListBoxView.removeAllViews();
            if (reportRecordsArr.length() > 0) {
                try {
                    for (int i = 0; i < reportRecordsArr.length(); i++) {
                        JSONObject jsonObject = reportRecordsArr.getJSONObject(i);
                        String applierPhoto = jsonObject.getString("applier_photo");
                        String applierName = jsonObject.getString("applier_name");
                        String applierId = jsonObject.getString("applier_id");
                        String applierAddTime = jsonObject.getString("applier_add_time");
                        String progressTag = jsonObject.getString("progress_tag");
                        String applierReport = jsonObject.getString("applier_report");
                        String approve = jsonObject.getString("approve");

                        View applyReportLayout = View.inflate(context, R.layout.apply_report, null);
                        ImageView applierPhotoView = (ImageView) applyReportLayout.findViewById(R.id.applierPhoto);
                        applierPhotoView.setTag(applierId);
                        applierPhotoView.setOnClickListener(activityListener);
                        try {
                            Glide.with(context).load(applierPhoto).into(applierPhotoView);
                        } catch (Exception ex) {
                        }

                        TextView applierNameView = (TextView) applyReportLayout.findViewById(R.id.applierName);
                        applierNameView.setText(applierName);

                        TextView applierUpdateTimeView = (TextView) applyReportLayout.findViewById(R.id.applierUpdateTime);
                        applierUpdateTimeView.setText(applierAddTime);

                        TextView editApplierReportView = (TextView) applyReportLayout.findViewById(R.id.editApplierReport);
                        editApplierReportView.setOnClickListener(activityListener);
                        // Edit and remove both carry the row index as a string. That index points
                        // into reportRecordsArr and is sent to the server as "pos", so rows must
                        // keep this order.
                        editApplierReportView.setTag(i + "");
                        TextView removeApplierReportView = (TextView) applyReportLayout.findViewById(R.id.removeApplierReport);
                        removeApplierReportView.setOnClickListener(activityListener);
                        removeApplierReportView.setTag(i + "");

                        TextView applierReportView = (TextView) applyReportLayout.findViewById(R.id.applierReport);
                        applierReportView.setText(applierReport);

                        TextView progressReportView = (TextView) applyReportLayout.findViewById(R.id.progressReport);
                        // The progress number is followed by the percent suffix string; for
                        // example, a progress_tag of "60" is shown as 60 followed by that suffix.
                        progressReportView.setText(progressTag + getString(R.string.percent_tag));

                        ImageView progressApproveView = (ImageView) applyReportLayout.findViewById(R.id.progressApprove);
                        // approve "1" shows the success icon and "0" the orange close icon. Any
                        // other value hides the icon.
                        if ("1".equalsIgnoreCase(approve)) {
                            progressApproveView.setBackgroundResource(R.drawable.icon_success);
                            progressApproveView.setVisibility(View.VISIBLE);
                        } else if ("0".equalsIgnoreCase(approve)) {
                            progressApproveView.setBackgroundResource(R.drawable.close_orange);
                            progressApproveView.setVisibility(View.VISIBLE);
                        } else {
                            progressApproveView.setVisibility(View.GONE);
                        }

                        TextView addReplyView = (TextView) applyReportLayout.findViewById(R.id.addReply);
                        addReplyView.setTag(i + "");
                        // The reply button keeps the row index as its tag but is always hidden
                        // here.
                        addReplyView.setVisibility(View.GONE);

                        // The poster's reply block is shown only when the row has a "poster_photo"
                        // key. Its other poster_* keys are then required, and getString throws if
                        // one is missing.
                        if (jsonObject.has("poster_photo")) {
                            LinearLayout posterItem = (LinearLayout) applyReportLayout.findViewById(R.id.posterItem);
                            posterItem.setVisibility(View.VISIBLE);

                            String posterPhoto = jsonObject.getString("poster_photo");
                            String posterName = jsonObject.getString("poster_name");
                            String posterId = jsonObject.getString("poster_id");
                            String posterAddTime = jsonObject.getString("poster_add_time");
                            String posterReview = jsonObject.getString("poster_review");

                            ImageView posterPhotoView = (ImageView) applyReportLayout.findViewById(R.id.posterPhoto);
                            posterPhotoView.setTag(posterId);
                            posterPhotoView.setOnClickListener(activityListener);
                            try {
                                Glide.with(context).load(posterPhoto).into(posterPhotoView);
                            } catch (Exception ex) {
                            }

                            TextView posterNameView = (TextView) applyReportLayout.findViewById(R.id.posterName);
                            posterNameView.setText(posterName);

                            TextView posterUpdateTimeView = (TextView) applyReportLayout.findViewById(R.id.posterUpdateTime);
                            posterUpdateTimeView.setText(posterAddTime);

                            TextView editPosterReportView = (TextView) applyReportLayout.findViewById(R.id.editPosterReport);
                            editPosterReportView.setTag(i + "");
                            editPosterReportView.setOnClickListener(activityListener);
                            TextView removePosterReportView = (TextView) applyReportLayout.findViewById(R.id.removePosterReport);
                            removePosterReportView.setTag(i + "");
                            removePosterReportView.setOnClickListener(activityListener);

                            TextView posterReportView = (TextView) applyReportLayout.findViewById(R.id.posterReport);
                            posterReportView.setText(posterReview);
                        }

                        reportListBoxView.addView(applyReportLayout);
                    }
                } catch (Exception msge) {
                    Toast.makeText(context, msge.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                addNoResultsView(context, reportListBoxView);
            }

            // Only the first entry of "item_copies" feeds the product panel, and an empty array
            // leaves it as it was.
            if (orderInfoObj.has("item_copies")) {
                JSONArray jsonArray = new JSONArray(orderInfoObj.getString("item_copies"));
                if (jsonArray.length() > 0) {
                    printProInfo(jsonArray.getJSONObject(0));
                }
            }
            // Copies the string status into the int field orderStatus.
            updateOrderInfo();

            bizId = Utils.toLongValue(orderInfoObj.getString("biz_id"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a saving dialog and posts order_id to /profile/orders/cancel on a new thread.
     * cancelOrderHandler closes the dialog and shows the result.
     */
    public void cancelOrder() {
        String dialogContent = getResources().getString(R.string.DATA_SAVING);
        loadingDialog = createLoadingDialog(context, dialogContent);
        loadingDialog.show();
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", orderId);
                String jsonString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT
                        + "/profile/orders/cancel");
                Message msg = new Message();
                MsgWrapper.wrap(jsonString, msg);
                cancelOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Guarded by start <= orderItemCount. The offset is raised before the thread starts, so the
     * request asks for the next page; with start at 0 and pageSize 10, the call sends s=10.
     */
    public void moreItems() {
        if (start <= orderItemCount) {
            String dialogContent = getResources().getString(R.string.DATA_LOADING);
            loadingDialog = createLoadingDialog(context, dialogContent);
            loadingDialog.show();
            start = start + pageSize;
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    pullOrderItems(msg);
                    moreItemsHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * Posts the given status for this order to /profile/orders/update. The reply goes to
     * manageOrderHandler, which closes the saving dialog opened here.
     */
    public void manageOrder(final String status) {
        String dialogContent = getResources().getString(R.string.DATA_SAVING);
        loadingDialog = createLoadingDialog(context, dialogContent);
        loadingDialog.show();

        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", orderId);
                params.put("order_status", status);
                String jsonString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT
                        + "/profile/orders/update");
                Message msg = new Message();
                MsgWrapper.wrap(jsonString, msg);
                manageOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Reuses the confirm_del layout with its buttons given new roles. delCancel, relabelled iknow,
     * just closes the dialog; delConfirm, relabelled with the payment policy text, closes it and
     * opens the policy page in WebPageActivity.
     */
    private void popupCancelComfirmDialog() {
        String des = getResources().getString(R.string.cancel_order_notice);
        View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
        if (cancelComfirmDialogView == null) {
            cancelComfirmDialogView = new CommonDialog(context, view);
        }
        TextView titleView = (TextView) cancelComfirmDialogView.findViewById(R.id.pageTitle);
        titleView.setText(des);
        TextView confirmView = (TextView) cancelComfirmDialogView.findViewById(R.id.delCancel);
        confirmView.setText(getResources().getString(R.string.iknow));
        confirmView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cancelComfirmDialogView.cancel();
            }
        });
        TextView cancelView = (TextView) cancelComfirmDialogView.findViewById(R.id.delConfirm);
        cancelView.setText(getResources().getString(R.string.payment_policy));
        cancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cancelComfirmDialogView.cancel();

                Bundle urlBundle = new Bundle();
                urlBundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
                urlBundle.putString("title", getResources().getString(R.string.payment_policy));
                Intent activity = new Intent(context, WebPageActivity.class);
                activity.putExtras(urlBundle);
                startActivity(activity);
            }
        });
        cancelComfirmDialogView.show();
    }

    /**
     * Confirms a successful copy with a one-button dialog built once and reused.
     */
    private void popupTextCopyDoneDialog() {
        String des = getResources().getString(R.string.text_copy_done);
        View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        if (copyDoneDialogView == null) {
            copyDoneDialogView = new CommonDialog(context, view);
        }
        TextView titleView = (TextView) copyDoneDialogView.findViewById(R.id.tipText);
        titleView.setText(des);
        TextView confirmView = (TextView) copyDoneDialogView.findViewById(R.id.confirmDialogBtn);
        confirmView.setText(getResources().getString(R.string.iknow));
        confirmView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                copyDoneDialogView.cancel();
            }
        });
        copyDoneDialogView.show();
    }

    /**
     * Converts "status" to the int field orderStatus. A missing key or a conversion error is shown
     * as a long toast with the exception message.
     */
    private void updateOrderInfo() {
        try {
            orderStatus = Utils.toIntValue(orderInfoObj.getString("status"));
            if (orderInfoObj.has("guaranteePayed")) {
                float G_PAYED = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
                if (orderInfoObj.has("guaranteeAmount")) {
                    String G_AMOUNT = orderInfoObj.get("guaranteeAmount") + "";
                }
                if (orderInfoObj.has("guaranteeType")) {
                    String G_TYPE = orderInfoObj.get("guaranteeType") + "";
                }
                if (orderInfoObj.has("guaranteeStatus")) {
                    String G_STATUS = orderInfoObj.get("guaranteeStatus") + "";
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the loaded order is the one just paid (orderIdPaying), it is marked payed locally; for a
     * "plat_fee" payment its status also becomes unpaid. Separately, for "plat_fee" the update is
     * posted for orderIdUpd, with payed set to YES and status set to ORDER_UNPAY, whether or not
     * the local ids matched. The reply goes to updOrderHandler.
     */
    private void updateOrderPayed() {
        try {
            if (orderInfoObj != null && orderIdPaying.equals(orderInfoObj.getString("id"))) {
                orderInfoObj.put("payed", "" + LesConst.YES);
                if ("plat_fee".equalsIgnoreCase(orderUpd)) {
                    orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                    orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
                }
                updateOrderInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ("plat_fee".equalsIgnoreCase(orderUpd)) {
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("order_id", orderIdUpd);
                    params.put("payed", LesConst.YES + "");
                    params.put("order_status", LesConst.ORDER_UNPAY + "");
                    String jsonString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT
                            + "/profile/orders/update");
                    Message msg = new Message();
                    MsgWrapper.wrap(jsonString, msg);
                    updOrderHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * Lets other code push a status change into this screen. The update is applied only when
     * updOrderId matches the loaded order's "id", and then orderStatus is refreshed.
     */
    public void updateOrderStatus(String updOrderId, String orderStatus, String orderStatusText) {
        try {
            if (orderInfoObj != null && updOrderId.equals(orderInfoObj.getString("id"))) {
                orderInfoObj.put("status", orderStatus);
                orderInfoObj.put("status_text", orderStatusText);
                updateOrderInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every resume reapplies the pending update named by orderIdUpd and orderUpd, for example
     * after coming back from a payment or certification screen.
     */
    protected void onResume() {
        super.onResume();

        updateOrderSet();
    }

    /**
     * Applies a status change to the loaded order only when both static fields are non-empty and
     * orderIdUpd equals its "id". payed_certification maps to ORDER_PREPARING, plat_fee and
     * guarantee map to ORDER_UNPAY, and transfered_certification maps to ORDER_DELIVERING. Any
     * other value changes nothing but still refreshes orderStatus. The static fields are not
     * cleared here, so each later resume applies them again.
     */
    public void updateOrderSet() {
        try {
            String updOrderId = LinkingOutboundActivity.orderIdUpd;
            String updOrderRef = LinkingOutboundActivity.orderUpd;
            if (orderInfoObj != null && !Utils.isNullOrEmpty(updOrderId) && !Utils.isNullOrEmpty(updOrderRef)
                    && updOrderId.equals(orderInfoObj.getString("id"))) {
                if ("payed_certification".equalsIgnoreCase(updOrderRef)) {
                    orderInfoObj.put("status", "" + LesConst.ORDER_PREPARING);
                    orderInfoObj.put("status_text", getResources().getString(R.string.order_action_0));

                } else if ("plat_fee".equalsIgnoreCase(updOrderRef)) {
                    orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                    orderInfoObj.put("status_text", getResources().getString(R.string.unpay));

                } else if ("transfered_certification".equalsIgnoreCase(updOrderRef)) {
                    orderInfoObj.put("status", "" + LesConst.ORDER_DELIVERING);
                    orderInfoObj.put("status_text", getResources().getString(R.string.delivering));

                } else if ("guarantee".equalsIgnoreCase(updOrderRef)) {
                    orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                    orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
                }
                updateOrderInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the product panel views once and wires their clicks to activityListener. It also
     * creates gDetector, which dispatchTouchEvent and onTouchEvent use without a null check.
     */
    private void createProInfoViews() {
        posterPhotoView = (ImageView) findViewById(R.id.posterPhoto);
        posterPhotoView.setOnClickListener(activityListener);
        memberIconView = (ImageView) findViewById(R.id.memberIcon);
        proPosterView = (TextView) findViewById(R.id.posterName);
        proPosterView.setOnClickListener(activityListener);
        pointsView = (TextView) findViewById(R.id.points);
        levelView = (TextView) findViewById(R.id.level);
        followBtnView = (TextView) findViewById(R.id.followBtn);
        followBtnView.setOnClickListener(activityListener);

        proTitleView = (TextView) findViewById(R.id.itemTitle);
        proGuaranteeTagView = (TextView) findViewById(R.id.itemGuaranteeTag);
        proGuaranteeTagView.setOnClickListener(activityListener);
        proPostTimeView = (TextView) findViewById(R.id.itemPostTime);
        inventoryCountView = (TextView) findViewById(R.id.inventoryCount);
        partCountView = (TextView) findViewById(R.id.partCount);
        earnCountView = (TextView) findViewById(R.id.earnCount);

        proLocHeaderView = (TextView) findViewById(R.id.itemLocHeader);
        proLocView = (TextView) findViewById(R.id.itemLoc);
        proNeighborView = (TextView) findViewById(R.id.itemNeighbor);
        proPricesView = (TextView) findViewById(R.id.proPrices);
        proCatsView = (TextView) findViewById(R.id.itemCats);
        proTagsBoxView = (LinearLayout) findViewById(R.id.itemTagsBox);
        proInventoryView = (TextView) findViewById(R.id.itemInventory);
        postTimeTraceView = (TextView) findViewById(R.id.postTimeTrace);
        photosBigView = (LinearLayout) findViewById(R.id.photosBig);
        photosThumbView = (GridView) findViewById(R.id.photosThumb);

        viewDescView = (TextView) findViewById(R.id.viewDesc);
        viewDescView.setOnClickListener(activityListener);
        viewQualificationView = (TextView) findViewById(R.id.viewQualification);
        viewQualificationView.setOnClickListener(activityListener);
        proTextView = (WebView) findViewById(R.id.proText);
        proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
        qualificationTextView = (WebView) findViewById(R.id.qualificationText);
        qualificationTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
        linkListView = (LinearLayout) findViewById(R.id.linkList);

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

        proPhotosBoxView = (FrameLayout) findViewById(R.id.itemPhotosBox);
        itemPhotosFlipperView = (ViewFlipper) findViewById(R.id.itemPhotosFlipper);
        photoCounterView = (TextView) findViewById(R.id.photoCounter);

        // The detector is fed from dispatchTouchEvent only for touches inside the photo box, so
        // taps and flings elsewhere never reach MyGestureDetector.
        gDetector = new GestureDetector(this, new MyGestureDetector());
    }

    /**
     * Product state filled by printProInfo. The price fields keep their values between loads, and
     * partCount and earnCount default to "0" when the product omits them.
     */
    private String priceLstSet = "";
    private String priceLst = "";
    private String priceUnit = "";
    private String unit = "";
    private String posterId = null;
    private int forbidden = 0;
    private int commentStart = 0;
    private String proPhotos = null;
    private String coverPhotos = null;
    String itemVideoUrl = null;
    boolean hasTopSlide = false;
    JSONArray linksArr = null;
    String partCount = "0";
    String earnCount = "0";
    String proId = "";
    int isAdderMember = 0;
    int onShelf = 0;
    int timeBeforeAfter = 0;
    String timeBeforeAfterText = "";

    /**
     * Fills the product panel from one item copy. Most keys are read with getString and are
     * required; a missing one throws, stops at that point and shows the exception message as a
     * toast, leaving later views as they were.
     */
    private void printProInfo(JSONObject proMap) {
        try {
            proId = proMap.getString("id");
            // The video goes first so that it becomes slide 0. listCoverPhotos then leaves the
            // flipper uncleared when a video is present, and adds the photos after it.
            setVideo(proMap);
            if (proMap.has("cover_photos")) {
                coverPhotos = proMap.getString("cover_photos");
                listCoverPhotos(coverPhotos);
            }
            if (proMap.has("photos")) {
                proPhotos = proMap.getString("photos");
                listProPhotos(proPhotos);
            }

            viewDetailsBtnView = (TextView) findViewById(R.id.viewDetailsBtn);
            viewDetailsBtnView.setTag(proId);
            viewDetailsBtnView.setOnClickListener(activityListener);

            String proTitle = proMap.getString("title");
            proTitleView.setText(proTitle);

            String proPostTime = proMap.getString("add_time");
            // The post time is shown with a fixed suffix appended.
            proPostTimeView.setText(proPostTime + " 发布");

            posterId = proMap.getString("adder_id");
            String adderName = proMap.getString("adder_name");
            String posterPhoto = proMap.getString("adder_avatar");
            proPosterView.setText(adderName);
            proPosterView.setTag(posterId);
            if (!Utils.isNullOrEmpty(posterPhoto)) {
                try {
                    Glide.with(context).load(posterPhoto).into(posterPhotoView);
                } catch (Exception ex) {
                }
            }
            posterPhotoView.setTag(posterId);
            String points = "0";
            if (proMap.has("adder_points")) {
                points = proMap.getString("adder_points");
            }
            pointsView.setText(points);
            String level = "Lv1";
            if (proMap.has("adder_level")) {
                level = proMap.getString("adder_level");
            }
            levelView.setText(level);

            // Measured only while the static value is still 0, so later loads and later instances
            // reuse the first width.
            if (windowWidth == 0) {
                windowWidth = Utils.getWindowWidth(this);
            }
            // The description is HTML-escaped first. Each URL that Utils.parseUrlLink finds is
            // then replaced by its formatted link markup, so the escaping does not affect the
            // links added.
            proDetail = Utils.escapeHtml(proMap.getString("desc"));
            List<String> proDetailUrlList = Utils.parseUrlLink(proDetail);
            if (proDetailUrlList != null && proDetailUrlList.size() > 0) {
                for (String urlLink : proDetailUrlList) {
                    proDetail = proDetail.replace(urlLink, Utils.formatUrlLink(urlLink));
                }
            }
            qualification = Utils.escapeHtml(proMap.getString("qualification"));
            List<String> qualificationUrlList = Utils.parseUrlLink(qualification);
            if (qualificationUrlList != null && qualificationUrlList.size() > 0) {
                for (String urlLink : qualificationUrlList) {
                    qualification = qualification.replace(urlLink, Utils.formatUrlLink(urlLink));
                }
            }

            // The member badge is only ever shown here, never hidden, so it stays visible across
            // reloads once an adder_member of 1 has been seen.
            if (proMap.has("adder_member")) {
                isAdderMember = Utils.toIntValue(proMap.getString("adder_member"));
            }
            if (isAdderMember == 1) {
                memberIconView.setVisibility(View.VISIBLE);
            }

            // CSS is added after the links are formatted. The base URL WEBSITE_ROOT makes relative
            // links resolve against the site. The interface name "imagelistener" has to match the
            // name the script in WebViewClientMonitor calls.
            proDetail = Utils.addCss(proDetail);
            initCommonWebView(proTextView, windowWidth);
            proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
            proTextView.addJavascriptInterface(new JavascriptInterface(this, proId + "", proDetail), "imagelistener");
            proTextView.setWebViewClient(new WebViewClientMonitor());

            qualification = Utils.addCss(qualification);
            initCommonWebView(qualificationTextView, windowWidth);
            qualificationTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, qualification, LesConst.TEXT_HTML,
                    LesConst.UTF_8, null);
            qualificationTextView.addJavascriptInterface(new JavascriptInterface(this, proId + "", qualification),
                    "imagelistener");
            qualificationTextView.setWebViewClient(new WebViewClientMonitor());
            // The qualification page starts hidden, matching the description tab being selected.
            qualificationTextView.setVisibility(View.GONE);

            // Categories and tags go into the same box, categories first. The box is cleared
            // beforehand so a reload does not add them twice.
            if (proTagsBoxView != null) proTagsBoxView.removeAllViews();
            String proCats = proMap.getString("cats").trim();
            if (!Utils.isNullOrEmpty(proCats)) {
                addItemTags(proCats);
            }
            String proTags = proMap.getString("tags");
            if (!Utils.isNullOrEmpty(proTags)) {
                addItemTags(proTags);
            }
            proFavCount = Utils.toIntValue(proMap.getString("favs_count"));

            // The price is JSON holding "p" (the amount), "pu" (a unit prefix passed through
            // recoverFromEncode) and an optional "u". For example, p "20" with a u value gives the
            // prefix, then 20, then "/" and the unit's display name. Without u only the prefix and
            // 20 are shown.
            priceLstSet = proMap.getString("price").trim();
            if (!Utils.isNullOrEmpty(priceLstSet)) {
                JSONObject priceObj = new JSONObject(priceLstSet);
                priceLst = priceObj.getString("p");
                priceUnit = Utils.recoverFromEncode(priceObj.getString("pu"));
                if (priceObj.has("u")) {
                    unit = priceObj.getString("u");
                }
                String prices = priceUnit + priceLst;
                if (!"".equalsIgnoreCase(unit)) {
                    prices += ("/" + Utils.getUnitName(unit, context));
                }
                proPricesView.setText(prices);
                proPricesView.setVisibility(View.VISIBLE);
            }

            onShelf = Utils.toIntValue(proMap.getString("on_shelf"));
            String guaranteeAmount = proMap.getString("guaranteeAmount").trim();
            boolean isGuaranteedItem = !Utils.isNullOrEmpty(guaranteeAmount);

            proInventory = Utils.toIntValue(proMap.getString("inventory"));
            String deliveryFee = proMap.getString("deliveryFee");

            if (proMap.has("part_count")) {
                partCount = proMap.get("part_count") + "";
            }
            if (proMap.has("earn_count")) {
                earnCount = proMap.get("earn_count") + "";
            }
            // The "#" placeholder gets inventory plus part_count; an inventory of 8 with
            // part_count "2" shows 10. The other two strings put partCount in place of "#" and
            // earnCount in place of "$".
            inventoryCountView.setText(context.getString(R.string.f_001).replace("#", "" +
                    (Utils.toIntValue(proInventory) + Utils.toIntValue(partCount))));
            partCountView.setText(context.getString(R.string.f_0022).replace("#", "" + partCount));
            earnCountView.setText(context.getString(R.string.f_003).replace("$", earnCount));

            productType = proMap.getString("product_type");

            itemType = proMap.getString("item_type");

            // Non-empty "links" text is parsed into an array. JsonLinkListAdapter builds one view
            // per link with activityListener as their click handler, and those views replace
            // whatever linkListView held.
            String linksString = proMap.getString("links");
            if (!Utils.isNullOrEmpty(linksString)) {
                linkListView.setVisibility(View.VISIBLE);
                linksArr = new JSONArray(linksString);
                linkListView.removeAllViews();
                JsonLinkListAdapter linksAdapter = new JsonLinkListAdapter(context, activityListener, linksArr, false);
                linksAdapter.addViews();
                List<View> itemViews = linksAdapter.getItems();
                if (itemViews != null && itemViews.size() > 0) {
                    for (int j = 0; j < itemViews.size(); j++) {
                        View view = itemViews.get(j);
                        linkListView.addView(view);
                    }
                }
            }

            String beginsDate = proMap.getString("time_begins_date").trim();
            String beginsTime = proMap.getString("time_begins_time").trim();
            String endsDate = proMap.getString("time_ends_date").trim();
            String endsTime = proMap.getString("time_ends_time").trim();
            timeBeforeAfter = Utils.toIntValue(proMap.getString("time_before_after"));
            timeBeforeAfterText = proMap.getString("time_before_after_text").trim();
            // The time box is shown if either the start or the end date is non-empty, and once
            // shown it is not hidden on a later reload. All four texts are set either way.
            if (!Utils.isNullOrEmpty(beginsDate) || !Utils.isNullOrEmpty(endsDate)) {
                proTimeBoxView.setVisibility(View.VISIBLE);
            }
            timeBeginsDateTextView.setText(beginsDate);
            timeBeginsTimeTextView.setText(beginsTime);
            timeEndsDateTextView.setText(endsDate);
            timeEndsTimeTextView.setText(endsTime);

            // A negative inventory is shown as 0; for example, -3 is displayed as the inventory
            // label followed by " 0".
            if (proInventory <= 0) {
                proInventoryView.setText(getResources().getString(R.string.inventory) + " 0");
            } else {
                proInventoryView.setText(getResources().getString(R.string.inventory) + " " + proInventory);
            }

            int adderFollowed = 0;
            if (proMap.has("adder_followed")) {
                adderFollowed = Utils.toIntValue(proMap.getString("adder_followed"));
            }
            // Only the followed state changes the button. A 0 or a missing value leaves it in its
            // layout default.
            if (adderFollowed == 1) {
                followBtnView.setText(getResources().getString(R.string.follow_added));
                followBtnView.setBackgroundResource(R.drawable.border_light_grey);
                followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
            }
        } catch (Exception msge) {
            Toast.makeText(context, msge.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Splits on single spaces and inflates one tag view per piece. Two spaces in a row produce an
     * empty tag view.
     */
    private void addItemTags(String itemTags) {
        if (proTagsBoxView != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView;
            String[] tagArr = itemTags.split(" ");
            for (String tag : tagArr) {
                itemView = inflater.inflate(R.layout.tag_item_on, null);
                TextView textView = (TextView) itemView.findViewById(R.id.itemName);
                textView.setText(tag);
                proTagsBoxView.addView(itemView);
            }
        }
    }

    /**
     * A non-empty "video_url" adds a slide: the count goes up by one, the photo box and top-slide
     * flag turn on, and the flipper is reset to hold only the video. A missing key throws into the
     * empty catch, so no video is shown.
     */
    private void setVideo(JSONObject proMap) {
        try {
            itemVideoUrl = proMap.getString("video_url").trim();
            if (!Utils.isNullOrEmpty(itemVideoUrl)) {
                coverPhotosCount++;
                proPhotosBoxView.setVisibility(View.VISIBLE);
                hasTopSlide = true;

                setProVideo(itemVideoUrl);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Number of slides in the flipper, video included, used for swipe bounds and the "n/total"
     * counter. It is recomputed from the flipper's children in listCoverPhotos.
     */
    int coverPhotosCount = 0;

    /**
     * With no video, the flipper is emptied first. With a video, the video slide is kept as child
     * 0 and the photos are appended after it.
     */
    private void listCoverPhotos(String coverPhotos) {
        if (Utils.isNullOrEmpty(coverPhotos)) {
            return;
        }
        try {
            if (Utils.isNullOrEmpty(itemVideoUrl)) {
                itemPhotosFlipperView.removeAllViews();
            }
            JSONArray photosArray = new JSONArray(coverPhotos);
            if (photosArray.length() > 0) {
                proPhotosBoxView.setVisibility(View.VISIBLE);
                hasTopSlide = true;
            }
            // The count is the number of children already present plus the new photos; for
            // example, a video slide and 3 photos give 4, and 3 photos alone give 3.
            coverPhotosCount = itemPhotosFlipperView.getChildCount() + photosArray.length();
            for (int i = 0; i < photosArray.length(); i++) {
                // --- view box for item photo ---
                View itemPhotoBox = View.inflate(context, R.layout.slide_img_box, null);

                // --- UI components ---
                ImageView itemPhotoView = (ImageView) itemPhotoBox.findViewById(R.id.itemPhoto);

                JSONObject photo = photosArray.getJSONObject(i);
                String imgSrc = photo.getString("url");
                try {
                    // URLs ending in gif or GIF go through loadImage; all others are loaded with
                    // Glide. A load error is ignored and that slide is still added.
                    if (imgSrc.endsWith("gif") || imgSrc.endsWith("GIF")) {
                        loadImage(itemPhotoView, imgSrc);
                    } else {
                        Glide.with(context).load(imgSrc).into(itemPhotoView);
                    }
                } catch (Exception ex) {
                }
                // The first cover photo's URL is kept in imageUrl. listProPhotos runs after this
                // and replaces it with its own first photo when there is one.
                if (i == 0) {
                    imageUrl = imgSrc;
                }

                itemPhotosFlipperView.addView(itemPhotoBox);
            }
        } catch (Exception msge) {
        }
    }

    /**
     * Photos with an index below AppConst.TOP_5 become full-width rows in photosBigView. When more
     * photos exist than that, the rest are sent to the grid adapter. Any exception is dropped, so
     * a malformed array leaves the panel as far as it got.
     */
    private void listProPhotos(String proPhotos) {
        if (Utils.isNullOrEmpty(proPhotos)) {
            return;
        }
        try {
            photosBigView.removeAllViews();
            JSONArray photosArray = new JSONArray(proPhotos);
            if (photosArray.length() > 0) {
                photosBigView.setVisibility(View.VISIBLE);
                JSONArray photosBigArray = new JSONArray();
                for (int i = 0; i < AppConst.TOP_5; i++) {
                    if (i < photosArray.length()) {
                        photosBigArray.put(photosArray.getJSONObject(i));

                        JSONObject photo = photosArray.getJSONObject(i);
                        if (i == 0) {
                            imageUrl = photo.getString("url");
                        }
                        // --- view box for item photo ---
                        View itemPhotoBox = View.inflate(context, R.layout.row_img_box, null);

                        // --- UI components ---
                        photo.put("pos", i + "");
                        ImageView itemPhotoView = (ImageView) itemPhotoBox.findViewById(R.id.itemPhoto);
                        itemPhotoView.setTag(photo);
                        itemPhotoView.setOnClickListener(activityListener);

                        String imgSrc = photo.getString("url");
                        try {
                            if (imgSrc.endsWith("gif") || imgSrc.endsWith("GIF")) {
                                loadImage(itemPhotoView, imgSrc);
                            } else {
                                Glide.with(context).load(imgSrc).into(itemPhotoView);
                            }
                        } catch (Exception ex) {
                        }

                        photosBigView.addView(itemPhotoBox);
                    } else {
                        break;
                    }
                }
            }

            photosThumbView.removeAllViews();
            if (AppConst.TOP_5 < photosArray.length()) {
                photosThumbView.setVisibility(View.VISIBLE);
                JSONArray photosSmallArray = new JSONArray();
                for (int i = AppConst.TOP_5; i < photosArray.length(); i++) {
                    photosSmallArray.put(photosArray.getJSONObject(i));
                }
                GridImageAdapter gridAdapter = new GridImageAdapter(context, R.layout.grid_image_item, photosSmallArray,
                        activityListener);
                photosThumbView.setAdapter(gridAdapter);
            }

        } catch (Exception msge) {
        }
    }

    /**
     * Uses the flipper's displayed child rather than pos. Showing the third of 4 slides gives
     * "3/4".
     */
    private void setPhotoCounter() {
        int curPos = itemPhotosFlipperView.getDisplayedChild();
        photoCounterView.setText((curPos + 1) + "/" + coverPhotosCount);
        photoCounterView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the flipper so the video box is the only and first slide, then loads videoUrl with
     * Glide into its image view.
     */
    private void setProVideo(String videoUrl) {
        if (itemPhotosFlipperView != null) {
            itemPhotosFlipperView.removeAllViews();
            // --- view box for item video ---
            View itemVideoBox = LayoutInflater.from(context).inflate(R.layout.slide_video_box, null);

            // --- UI components ---
            videoItemBoxView = (FrameLayout) itemVideoBox.findViewById(R.id.videoItemBox);
            videoItemView = (ImageView) itemVideoBox.findViewById(R.id.videoItem);

            Glide.with(this).load(videoUrl).into(videoItemView);

            itemPhotosFlipperView.addView(itemVideoBox);
        }
    }

    // -------------- for slide switch ---------------
    private int pos = 0;
    private GestureDetector gDetector = null;

    /**
     * Turns taps and horizontal flings inside the photo box into gallery navigation. It reads the
     * activity's pos, coverPhotosCount and itemVideoUrl fields.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        public void onShowPress(MotionEvent e) {
        }

        /**
         * With no slides it does nothing. When a video is present, tapping slide 0 opens the video
         * gallery. Any other slide opens the photo gallery at that photo's index, which is one
         * less than pos when a video takes slide 0; for example, pos 2 with a video opens photo 1.
         * It returns false either way.
         */
        public boolean onSingleTapUp(MotionEvent e) {
            if (coverPhotosCount <= 0) {
                return false;
            }
            if (pos == 0 && !Utils.isNullOrEmpty(itemVideoUrl)) {
                Bundle videoBundle = new Bundle();
                videoBundle.putString("video_url", itemVideoUrl);
                Intent activity = new Intent(context, ItemVideoGalleryActivity.class);
                activity.putExtras(videoBundle);
                startActivity(activity);

            } else {
                int start = pos;
                if (!Utils.isNullOrEmpty(itemVideoUrl) && pos > 0) {
                    start = start - 1;
                }
                Bundle photoBundle = new Bundle();
                photoBundle.putString("pro_id", proId + "");
                photoBundle.putString("start", start + "");
                photoBundle.putString("entry_type", AppConst.COVER);
                Intent activity = new Intent(context, ProductPhotoGalleryActivity.class);
                activity.putExtras(photoBundle);
                startActivity(activity);
            }
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        /**
         * A finger moving right to left (start x greater than end x) shows the next slide, and
         * left to right shows the previous one. At either end a toast appears and false is
         * returned. With 4 slides and pos 3, a leftward fling only shows the last-photo toast.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (coverPhotosCount <= 1) {
                return false;
            }
            try {
                if (e1.getX() > e2.getX()) {
                    if (pos < coverPhotosCount - 1) {
                        pos++;
                        itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                        itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
                        itemPhotosFlipperView.setDisplayedChild(pos);
                        setPhotoCounter();

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.LAST_PHOTO), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else if (e1.getX() < e2.getX()) {
                    if (pos > 0) {
                        pos--;
                        itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
                        itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
                        itemPhotosFlipperView.setDisplayedChild(pos);
                        setPhotoCounter();

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.FIRST_PHOTO), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                } else {
                    return false;
                }
                return true;
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * The local boxX actually holds the raw Y position. Only touches whose Y lies strictly between
     * the photo box's top and bottom on screen go to the gesture detector; with the box at 200 and
     * a height of 300, that means 200 < y < 500. The event is then dispatched normally in every
     * case, so scrolling still works.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float boxX = ev.getRawY();
        int[] boxLoc = new int[2];
        proPhotosBoxView.getLocationOnScreen(boxLoc);
        if (hasTopSlide && boxLoc[1] < boxX && boxX < boxLoc[1] + proPhotosBoxView.getHeight()) {
            gDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Touches that reach the activity itself go to the detector, and its result is returned as
     * whether the event was handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (gDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every link tapped in the description or qualification page opens in WebPageActivity.
     * Returning true stops the WebView from loading the link itself.
     */
    class WebViewClientMonitor extends WebViewClient {
        private WebView view;

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Bundle urlBundle = new Bundle();
            String viewUrl = url;
            // Any URL containing "/redir" has the exact WEBSITE_ROOT + "redir?url=" prefix removed
            // and the rest decoded as UTF-8, so the real target opens. If the prefix differs, the
            // text is decoded but left otherwise as it was.
            int urlPos = viewUrl.indexOf("/redir");
            if (urlPos != -1) {
                viewUrl = viewUrl.replace(LesConst.WEBSITE_ROOT + "redir?url=", "");
                viewUrl = Utils.decodeUTF8(viewUrl);
            }
            viewUrl = Utils.filterHttp(viewUrl);

            urlBundle.putString("url", viewUrl);
            Intent activity = new Intent(context, WebPageActivity.class);
            activity.putExtras(urlBundle);
            startActivity(activity);
            return true;
        }

        public void onSelectionStart(WebView view) {
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            addImageClickListner();
        }

        /**
         * Stores the WebView for addImageClickListner and turns on JavaScript before the page
         * loads, so the script injected in onPageFinished can run.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            this.view = view;
            this.view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Gives each img element an onclick that calls openImage on window.imagelistener with the
         * image's src. imagelistener is the JavascriptInterface registered under that name in
         * printProInfo.
         */
        private void addImageClickListner() {
            view.loadUrl("javascript:(function(){" +
                    "var objs = document.getElementsByTagName(\"img\");" +
                    " for(var i=0;i<objs.length;i++) " +
                    " {" +
                    "    objs[i].onclick=function()  " +
                    "    {  " +
                    "        window.imagelistener.openImage(this.src);  " +
                    "    }" +
                    "  }" +
                    "})()");
        }
    }

    /**
     * Selects the report tab. A cmd of 1 also opens an empty report dialog for a new report; any
     * other value only switches the tab.
     */
    protected void clickReportTab(int cmd) {
        feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
        reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
        copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
        feedListBoxView.setVisibility(View.GONE);
        reportListBoxView.setVisibility(View.VISIBLE);
        copyBoxView.setVisibility(View.GONE);
        if (cmd == 1) {
            showReportOrderDialogView("");
        }
    }

    /**
     * A new dialog is built on every show, so this field always refers to the one opened last,
     * which the done listener reads its inputs from.
     */
    TransparentDialog reportOrderDialogView = null;

    protected void hideReportOrderDialogView() {
        if (this.reportOrderDialogView != null) {
            this.reportOrderDialogView.dismiss();
        }
    }

    /**
     * An empty pos means a new report with empty inputs. Otherwise pos is the row index, and that
     * row's report text and progress are loaded into the inputs. The index is also stored on the
     * done button so the save keeps the same position.
     */
    protected void showReportOrderDialogView(String pos) {
        try {
            View reportOrderDialogBox = LayoutInflater.from(context).inflate(R.layout.popup_add_contract_report_box, null);
            this.reportOrderDialogView = new TransparentDialog(context, reportOrderDialogBox);

            LinearLayout closeWrapperView = (LinearLayout) this.reportOrderDialogView.findViewById(R.id.closePopupItemWrapper);
            closeWrapperView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if (LinkingOutboundActivity.this.reportOrderDialogView != null) {
                        LinkingOutboundActivity.this.reportOrderDialogView.dismiss();
                    }
                }
            });
            TextView allDoneView = (TextView) this.reportOrderDialogView.findViewById(R.id.allDone);
            allDoneView.setOnClickListener(reportOrderActivityListener);
            allDoneView.setTag(pos);

            if (!Utils.isNullOrEmpty(pos)) {
                JSONObject jsonObject = reportRecordsArr.getJSONObject(Utils.toIntValue(pos));
                EditText reportInpView = (EditText) this.reportOrderDialogView.findViewById(R.id.reportInp);
                reportInpView.setText(jsonObject.getString("applier_report"));
                EditText progressInpView = (EditText) this.reportOrderDialogView.findViewById(R.id.progressInp);
                progressInpView.setText(jsonObject.getString("progress_tag"));
            }
            this.reportOrderDialogView.getWindow().setWindowAnimations(R.style.share_animation);
            this.reportOrderDialogView.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both inputs must be non-empty. The first empty one gets a toast and the focus, and nothing
     * is sent. Otherwise the report is posted and the dialog closes without waiting for the reply.
     */
    protected View.OnClickListener reportOrderActivityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.allDone == v.getId()) {
                String pos = (String) v.getTag();

                EditText reportInpView = (EditText) reportOrderDialogView.findViewById(R.id.reportInp);
                String reportInp = reportInpView.getText().toString();
                if (Utils.isNullOrEmpty(reportInp)) {
                    String alertText = getString(R.string.report_hint);
                    Toast.makeText(context, alertText, Toast.LENGTH_SHORT).show();
                    reportInpView.requestFocus();
                    return;
                }

                EditText progressInpView = (EditText) reportOrderDialogView.findViewById(R.id.progressInp);
                String progressInp = progressInpView.getText().toString();
                if (Utils.isNullOrEmpty(progressInp)) {
                    String alertText = getString(R.string.progress_hint);
                    Toast.makeText(context, alertText, Toast.LENGTH_SHORT).show();
                    progressInpView.requestFocus();
                    return;
                }
                postReport(pos, reportInp, progressInp);
                hideReportOrderDialogView();
            }
        }
    };

    /**
     * "pos" is sent only when editing an existing row, so a new report is posted without it. The
     * reply goes to reportHandler, which reloads the page on success.
     */
    public void postReport(final String pos, final String reportInp, final String progressInp) {
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                if (!Utils.isNullOrEmpty(pos)) {
                    params.put("pos", pos);
                }
                params.put("report", reportInp);
                params.put("progress", progressInp);
                params.put("order_id", orderId);
                String jsonString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT
                        + "/profile/orders/addjobreport");
                Message msg = new Message();
                MsgWrapper.wrap(jsonString, msg);
                reportHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Runs the same fetch as the first load without a new loading dialog. respHandler then redraws
     * the feed, reports and product panel.
     */
    private void reloadPageData() {
        new PullThread().start();
    }

    /**
     * The confirm dialog is built once. On each call its buttons are bound to activityListener,
     * and the report index is stored as delConfirm's tag so the delConfirm branch can pass it to
     * delReport.
     */
    private void popupComfirmDialog(String adderId) {
        View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
        if (delComfirmDialogView == null) {
            delComfirmDialogView = new CommonDialog(context, view);
        }
        TextView delCancelView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        delCancelView.setOnClickListener(activityListener);
        TextView delConfirmView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        delConfirmView.setTag(adderId);
        delConfirmView.setOnClickListener(activityListener);
        delComfirmDialogView.show();
    }

    /**
     * Sends order_id and pos to /profile/orders/removejobreport. Because pos is the row index,
     * removing a row shifts the indexes of the rows after it, which the reload in delReportHandler
     * picks up.
     */
    public void delReport(final String pos) {
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", orderId + "");
                params.put("pos", pos + "");
                String jsonString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT
                        + "/profile/orders/removejobreport");
                Message msg = new Message();
                MsgWrapper.wrap(jsonString, msg);
                delReportHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Fetches the order on a background thread and posts the result to respHandler. onCreate and
     * reloadPageData each start a new instance.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

}
