/*
 * Shows one inbound order to its owner: it loads the order from the profile/orders/item endpoint
 * on a background thread, then fills the order header, amounts, feed log, report list and one copy
 * of the ordered item from the returned JSON. Each network call runs in its own thread and posts a
 * Message to a matching Handler, which updates views or shows a login prompt, error text or toast.
 * orderInfoObj is the shared state: parseOrderInfo sets it, and updateOrderStatus, updateOrderSet
 * and updateOrderInfo patch its status fields and refresh the status label. Saving or removing a
 * report review reloads the page through PullThread, and gestures on the cover flipper page
 * through slides or open the video or photo gallery.
 */
package com.xyz.resourcehunter.profile.linking;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.xyz.utils.JavascriptInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkingInboundActivity extends ActivityBase {

    /**
     * Static, so every instance of this activity shares it; printProInfo measures the window only
     * while the value is still 0 and reuses it for each later WebView setup.
     */
    private static int windowWidth = 0;
    /**
     * The activity itself, used as the Context for inflating, dialogs, toasts and requests; inner
     * classes and worker threads reach it through this field.
     */
    private final Context context = LinkingInboundActivity.this;

    private LinearLayout adderBoxView;
    private ImageView adderAvatarView;
    private TextView adderNameView;

    private TextView orderNoView;
    private TextView orderStatusView;
    private TextView cancelOrderView;
    private TextView manageOrderView;

    private TextView orderTimeView;
    private TextView orderNoteView;
    private TextView payWayView;

    /**
     * Parsed order JSON from the last successful load, null until respHandler has delivered data,
     * which is why updateOrderStatus and updateOrderSet check it before patching. parseOrderInfo
     * adds an order_type entry before the object is handed to the options dialog.
     */
    JSONObject orderInfoObj = null;
    /**
     * Set from the order's product type key in parseOrderInfo, then overwritten by printProInfo
     * with the item copy's product_type when an item copy exists.
     */
    String productType = null;

    JSONObject adderInfoObj = null;

    /**
     * Read from the order_id intent extra in onCreate and sent with the load, cancel, manage,
     * review and review-removal requests.
     */
    private String orderId;
    /**
     * Optional tab intent extra; the value reportTab, in any letter case, opens the page on the
     * report list.
     */
    private String tab;
    /**
     * Numeric order status parsed by updateOrderInfo from the status field; the same value is
     * stored as text in the status label's tag.
     */
    private int orderStatus;
    private long bizId;

    /**
     * Each handler receives a Message filled by MsgWrapper.wrap in a worker thread. All are
     * created in onCreate, and respHandler exists before the first PullThread starts, since that
     * thread posts to it.
     */
    private Handler respHandler;
    private Handler cancelOrderHandler;
    private Handler manageOrderHandler;

    private Handler reviewHandler;
    private Handler delReviewHandler;
    private Handler updateOrderHandler;

    private TextView totalAmountView;
    private TextView platFeeView;

    private TextView guaranteeAmountView;

    private TextView orderDeliveryCompanyView;
    private TextView orderDeliveryNoView;

    private Button moreOrderItemsView;

    private Handler moreItemsHandler;

    private JsonOrderItemAdapter adapter;
    /**
     * Offset sent as s in both pull requests; moreItems advances it by pageSize, and reloads
     * through pullData then use the advanced value too.
     */
    private int start = 0;
    private int orderItemCount = 0;
    /**
     * Page length sent as l in both pull requests and the step moreItems adds to start.
     */
    private int pageSize = LesConst.TOP_10;

    private String deliveryInfo = "";
    private String orderDeliveryCompany = "";
    private String orderDeliveryNo = "";
    /**
     * Text manageOrderHandler puts on the status label when a manage request succeeds.
     */
    private String newStatusText = "";

    private RelativeLayout backBtnBoxView;

    private ImageView itemOptView;

    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;

    private TextView feedTabView;
    private TextView reportTabView;
    private TextView copyTabView;
    private ScrollView scrollBoxView;
    private LinearLayout feedListBoxView;
    private LinearLayout reportListBoxView;
    private LinearLayout copyBoxView;

    /**
     * Report records of the last load. Row buttons hold indexes into this array, and
     * showReviewOrderDialogView reads the record back by that index, so the rows and the array
     * must come from the same load. Starts empty and keeps its previous content when a reload
     * carries no report_set or an empty one.
     */
    JSONArray reportRecordsArr = new JSONArray();

    // for pro info
    private LinearLayout linkListView;
    private FrameLayout proPhotosBoxView;
    private ViewFlipper itemPhotosFlipperView;
    private TextView photoCounterView;

    private ImageView posterPhotoView;
    private ImageView memberIconView;
    private TextView proPosterView;
    private TextView pointsView;
    private TextView levelView;

    private TextView followBtnView;

    private TextView proTitleView;
    private TextView proGuaranteeTagView;
    private TextView inventoryCountView;
    private TextView partCountView;
    private TextView earnCountView;
    private TextView proPostTimeView;
    private TextView proLocHeaderView;
    private TextView proLocView;
    private TextView proNeighborView;

    private TextView proPricesView;

    private TextView proCatsView;
    private TextView proInventoryView;
    private LinearLayout proTimeBoxView;
    private TextView timeBeginsDateTextView;
    private TextView timeBeginsTimeTextView;
    private TextView timeEndsDateTextView;
    private TextView timeEndsTimeTextView;
    private TextView postTimeTraceView;

    private LinearLayout photosBigView;
    private GridView photosThumbView;

    private WebView proTextView;
    private WebView qualificationTextView;
    private TextView stepPriceTextView;
    private TextView beginsTimeTextView;
    private TextView beginsDateTextView;
    private TextView endsTimeTextView;
    private TextView endsDateTextView;

    private LinearLayout proTagsBoxView;

    private TextView viewDescView;
    private TextView viewQualificationView;
    private TextView viewDetailsBtnView;

    private String proDetail;
    private String qualification;

    private int proFavCount;
    private int proLikeCount;
    private int proCommentCount;

    private String priceLstSet = "";
    private String priceLst = "";
    private String priceUnit = "";
    private String unit = "";
    /**
     * Poster id of the item copy, set by printProInfo; the follow button sends it to followUser.
     */
    private String posterId = null;
    private int forbidden = 0;
    private int commentStart = 0;

    private String proPhotos = null;
    private String coverPhotos = null;
    String itemVideoUrl = null;
    private FrameLayout videoItemBoxView;
    private ImageView videoItemView;
    /**
     * Becomes true once the flipper holds a video or cover photo slide; dispatchTouchEvent only
     * sends touches to the gesture detector early while it is true.
     */
    boolean hasTopSlide = false;
    JSONArray linksArr = null;
    /**
     * Kept as text defaults of "0" so the count labels can be filled even when the item copy lacks
     * part_count or earn_count.
     */
    String partCount = "0";
    String earnCount = "0";
    String proId = "";
    int isAdderMember = 0;
    int onShelf = 0;
    int timeBeforeAfter = 0;
    String timeBeforeAfterText = "";
    /**
     * Built in createProInfoViews during onCreate; onTouchEvent calls it without a null check, so
     * it must exist before any touch arrives.
     */
    private GestureDetector gDetector = null;
    /**
     * Index of the flipper slide now shown, moved by onFling and read by onSingleTapUp; slide 0 is
     * the video when a video URL exists.
     */
    private int pos = 0;
    /**
     * Number of flipper slides including the video slide. setVideo adds one for the video, then
     * listCoverPhotos recomputes it as the flipper's child count plus the cover photo count, e.g.
     * a video and 3 covers give 1 + 3 = 4.
     */
    int coverPhotosCount = 0;
    private int proInventory;
    private String itemType;

    /**
     * Most recent progress dialog; each action that shows progress replaces this reference, and
     * the matching handler cancels whichever dialog it then points to.
     */
    public Dialog loadingDialog;

    private ActivityBase.TransparentDialog deliveryCompaniesBoxDialogView;
    private ActivityBase.TransparentDialog manageOrderDeliveryDialogView;

    /**
     * These dialogs are built on first use and reused; each later call fetches their views again
     * and re-sets text and listeners.
     */
    private CommonDialog cancelOrderDialogView;
    private CommonDialog cancelComfirmDialogView;
    private CommonDialog manageOrderDialogView;
    private CommonDialog removeItemDialogView;

    private CommonDialog delComfirmDialogView;

    private TextView groupBuyNoView;
    private LinearLayout receiverBoxView;
    private TextView receiverNameView;
    private TextView receiverPhoneView;
    private TextView copyBtnView;

    private LinearLayout payedCertsBoxView;
    private LinearLayout platFeePayedCertsBoxView;
    private LinearLayout transferedCertsBoxView;

    private TextView deliveryAddrView;
    private TextView deliveryAddrDetailView;

    /**
     * One click listener for the page, the feed and report rows built in parseOrderInfo, the link
     * list adapter and the photo grid. It dispatches on the clicked view's id and reads per-row
     * data from the view's tag.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.itemOpt == v.getId()) {
                // Opens the order options dialog with the loaded order; parseOrderInfo is what
                // makes itemOpt visible.
                showOptInboundOrderDialogView(orderInfoObj);
            } else if (R.id.feedTab == v.getId()) {
                // The three tabs are exclusive: the chosen tab gets the on background and its box
                // is shown, the other two get the off background and their boxes are hidden.
                // clickReportTab does the same for the report tab.
                feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
                reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
                copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);

                feedListBoxView.setVisibility(View.VISIBLE);
                reportListBoxView.setVisibility(View.GONE);
                copyBoxView.setVisibility(View.GONE);
            } else if (R.id.reportTab == v.getId()) {
                clickReportTab(0);
            } else if (R.id.copyTab == v.getId()) {
                feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
                reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
                copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);

                feedListBoxView.setVisibility(View.GONE);
                reportListBoxView.setVisibility(View.GONE);
                copyBoxView.setVisibility(View.VISIBLE);
            } else if (R.id.cancelOrder == v.getId()) {
                // Cancelling needs a login; without one the login window opens and nothing is
                // sent.
                if (AppConst.userState.isLoggedIn()) {
                    // The confirm dialog is reused, and its confirm button gets a fresh listener
                    // each time that dismisses it before calling cancelOrder, so the request only
                    // starts after the user confirms.
                    View popupLayoutView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
                    if (cancelOrderDialogView == null) {
                        cancelOrderDialogView = new CommonDialog(context, popupLayoutView);
                    }
                    // 标题
                    TextView pageTitleView = (TextView) cancelOrderDialogView.findViewById(R.id.pageTitle);
                    pageTitleView.setText(getString(R.string.cancel_order_confirm));
                    TextView delConfirmView = (TextView) cancelOrderDialogView.findViewById(R.id.delConfirm);
                    delConfirmView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelOrderDialogView.dismiss();
                            cancelOrder();
                        }
                    });
                    TextView delCancelView = (TextView) cancelOrderDialogView.findViewById(R.id.delCancel);
                    delCancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelOrderDialogView.dismiss();
                        }
                    });
                    cancelOrderDialogView.show();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.moreOrderItems == v.getId()) {
                // Loading more order items also needs a login.
                if (AppConst.userState.isLoggedIn()) {
                    moreItems();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.listOrderItemItem == v.getId()) {
                // Order item rows carry their item JSON object in the tag; goToProduct opens it.
                JSONObject objClickedJson = (JSONObject)v.getTag();
                goToProduct(objClickedJson);
            } else if (R.id.copyBtn == v.getId()) {
                // The copy button's tag holds the text to copy; copyText's result chooses between
                // the done dialog and a failure toast.
                String copyText = (String)v.getTag();
                if (copyText(copyText)) {
                    popupTextCopyDoneDialog();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
                }
            } else if (R.id.itemPhoto == v.getId()) {
                // Photo views carry their image JSON in the tag and url_original is opened full
                // screen; a tag lacking that key only prints the stack trace.
                try {
                    JSONObject imgObjTmp = (JSONObject)v.getTag();
                    String url = imgObjTmp.getString("url_original");
                    popupScreenPhotoWindow(url);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (R.id.adderBox == v.getId() || R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()) {
                // The tag is a Long for the adder box but a String for the poster photo and name,
                // so it is turned into text by concatenation before being sent as user_id.
                String uid = v.getTag() + "";
                Bundle bundlePoster = new Bundle();
                bundlePoster.putString("user_id", uid);

                Intent userHomeIntent = new Intent(context, UserHomeActivity.class);
                userHomeIntent.putExtras(bundlePoster);
                startActivity(userHomeIntent);
            } else if (R.id.viewDetailsBtn == v.getId()) {
                // The tag is the item id set by printProInfo; it opens the product page.
                String proIdStr = v.getTag() + "";
                Bundle bundle = new Bundle();
                bundle.putString("pro_id", proIdStr);

                Intent proViewIntent = new Intent(context, ProductActivity.class);
                proViewIntent.putExtras(bundle);
                startActivity(proViewIntent);
            } else if (R.id.addReply == v.getId()) {
                // Reply and edit buttons both hold the report row index as text and open the same
                // review dialog for that row.
                String tag = (String)v.getTag();
                showReviewOrderDialogView(tag);
            } else if (R.id.editPosterReport == v.getId()) {
                String tag = (String)v.getTag();
                showReviewOrderDialogView(tag);
            } else if (R.id.removePosterReport == v.getId()) {
                // Removal asks for confirmation first; the row index travels on to the dialog's
                // confirm button.
                String tag = (String)v.getTag();
                try {
                    popupComfirmDialog(tag);
                } catch (Exception ex) {}
            } else if (R.id.delCancel == v.getId()) {
                // These ids also belong to the buttons of the cancel-order and cancel-notice
                // dialogs, but those set their own listeners, so these branches only run for the
                // review-removal dialog built by popupComfirmDialog.
                delComfirmDialogView.cancel();
            } else if (R.id.delConfirm == v.getId()) {
                // The confirm button's tag is the row index stored by popupComfirmDialog; the
                // dialog closes before the removal request starts.
                delComfirmDialogView.cancel();
                String tag = (String)v.getTag();
                delReview(tag);
            } else if (R.id.followBtn == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // The button view is passed along together with posterId from the item copy.
                    followUser(posterId, followBtnView);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.viewDesc == v.getId()) {
                // Description and qualification share one spot: the chosen one's WebView is shown
                // and its tab marked on, the other hidden and marked off.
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
                // Opens a new instance of this activity with the same order_id instead of
                // re-running PullThread in this one.
                Bundle bundle = new Bundle();
                bundle.putString("order_id", orderId);

                Intent guarantyTimeIntent = new Intent(context, LinkingInboundActivity.class);
                guarantyTimeIntent.putExtras(bundle);
                startActivity(guarantyTimeIntent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds views and listeners, builds every handler and then starts the first load; the
        // handlers must exist before PullThread starts because the thread posts its result to
        // respHandler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linking_item);

        // subject is a field inherited from ActivityBase.
        this.subject = getString(R.string.order_item);

        Intent intent = getIntent();
        // Both extras are optional; a missing tab simply keeps the default feed view.
        if (intent != null) {
            orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
            tab = Utils.toStringValue(intent.getStringExtra("tab"), null);
        }

        // 返回
        backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        itemOptView = (ImageView)findViewById(R.id.itemOpt);
        itemOptView.setOnClickListener(activityListener);

        // 关闭托底广告
        bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);

        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);

        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        feedTabView = (TextView)findViewById(R.id.feedTab);
        feedTabView.setOnClickListener(activityListener);

        reportTabView = (TextView)findViewById(R.id.reportTab);
        reportTabView.setOnClickListener(activityListener);

        copyTabView = (TextView)findViewById(R.id.copyTab);
        copyTabView.setOnClickListener(activityListener);

        scrollBoxView = (ScrollView)findViewById(R.id.scrollBox);
        feedListBoxView = (LinearLayout)findViewById(R.id.feedListBox);
        reportListBoxView = (LinearLayout)findViewById(R.id.reportListBox);
        copyBoxView = (LinearLayout)findViewById(R.id.copyBox);

        adderBoxView = (LinearLayout)findViewById(R.id.adderBox);
        adderAvatarView = (ImageView)findViewById(R.id.adderAvatar);
        adderNameView = (TextView)findViewById(R.id.adderName);

        orderNoView = (TextView)findViewById(R.id.orderNo);
        cancelOrderView = (TextView)findViewById(R.id.cancelOrder);
        cancelOrderView.setOnClickListener(activityListener);

        manageOrderView = (TextView)findViewById(R.id.manageOrder);
        manageOrderView.setOnClickListener(activityListener);
        // The manage button starts hidden.
        manageOrderView.setVisibility(View.GONE);

        orderDeliveryCompanyView = (TextView)findViewById(R.id.deliveryCompany);
        orderDeliveryNoView = (TextView)findViewById(R.id.deliveryNo);

        copyBtnView = (TextView) findViewById(R.id.copyBtn);

        groupBuyNoView = (TextView)findViewById(R.id.groupBuyNo);
        orderStatusView = (TextView)findViewById(R.id.orderStatus);

        orderTimeView = (TextView)findViewById(R.id.orderTime);
        totalAmountView = (TextView)findViewById(R.id.totalAmount);
        platFeeView = (TextView)findViewById(R.id.platFee);
        guaranteeAmountView = (TextView)findViewById(R.id.guaranteeAmount);
        receiverBoxView = (LinearLayout)findViewById(R.id.receiverBox);
        receiverNameView = (TextView)findViewById(R.id.receiverName);
        receiverPhoneView = (TextView)findViewById(R.id.receiverPhone);
        deliveryAddrView = (TextView)findViewById(R.id.deliveryAddr);
        deliveryAddrDetailView = (TextView)findViewById(R.id.deliveryAddrDetail);

        orderNoteView = (TextView)findViewById(R.id.orderNote);
        payWayView = (TextView)findViewById(R.id.payWay);
        moreOrderItemsView = (Button)findViewById(R.id.moreOrderItems);
        moreOrderItemsView.setOnClickListener(activityListener);

        payedCertsBoxView = (LinearLayout)findViewById(R.id.payedCertsBox);
        platFeePayedCertsBoxView = (LinearLayout)findViewById(R.id.platFeePayedCertsBox);
        transferedCertsBoxView = (LinearLayout)findViewById(R.id.transferedCertsBox);

        // Must run before any item copy is printed and before touches arrive, since it binds the
        // item views and creates gDetector.
        createProInfoViews();

        // The tab bar and the three list boxes are already bound above, which clickReportTab
        // needs.
        if ("reportTab".equalsIgnoreCase(tab)) {
            clickReportTab(0);
        }

        // Handles the page load. On success the scroll box is shown and the order parsed;
        // otherwise it checks the login flag, then a 404 text, then a 500 text, and falls back to
        // the no-connection text. The first non-empty flag wins and the later checks are skipped.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Cancels whichever progress dialog is current, including the one from the
                    // first load in onCreate.
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }

                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        scrollBoxView.setVisibility(View.VISIBLE);

                        parseOrderInfo(bundle);
                    } else {
                        String loggedInFlag = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInFlag)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String err404 = bundle.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(err404)) {
                            // A 404 or 500 text from the server is shown as is and the refresh
                            // button is hidden; only the no-connection fallback leaves
                            // refreshBtn's visibility untouched.
                            loadFailedTextView.setText(err404);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }
                        String err500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            loadFailedTextView.setText(err500);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }

                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    // parseOrderInfo catches its own errors, so exceptions that reach this point
                    // come from reading the message or the other calls in this handler.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                    refreshBtnView.setVisibility(View.GONE);
                }
            }
        };

        // On success the cancel and manage buttons are hidden and the label set to cancelled
        // locally without a reload, then the cancel notice offers the payment policy page.
        cancelOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        cancelOrderView.setVisibility(View.GONE);
                        manageOrderView.setVisibility(View.GONE);
                        orderStatusView.setText(getResources().getString(R.string.cancelled));

                        popupCancelComfirmDialog();
                    } else {
                        String loggedInFlag = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInFlag)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String err500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Reports failures of the extra-items request in the same login, 500 and fallback order as
        // the other handlers; a YES reply needs no action here.
        moreItemsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what != LesConst.YES) {
                        String loggedInFlag = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInFlag)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String err500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // On success only the status label changes, to newStatusText; orderInfoObj and orderStatus
        // are left as they were.
        manageOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        orderStatusView.setText(newStatusText);
                    } else {
                        String loggedInFlag = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInFlag)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String err500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // order_finished equal to 1 moves the order to LesConst.ORDER_FINISHED through
        // updateOrder, whose handler then reloads; any other value, including a missing key,
        // reloads at once. No progress dialog is involved, so nothing is cancelled here.
        reviewHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();

                    if (what == LesConst.YES) {
                        // A reload started with the status update may read the order before the
                        // update and land after it, so it waits for updateOrderHandler.
                        int orderFinished = Utils.toIntValue(bundle.getString("order_finished"));
                        if (orderFinished == 1) {
                            updateOrder(orderId, LesConst.ORDER_FINISHED + "");
                        } else {
                            reloadPageData();
                        }
                    } else {
                        String loggedInFlag = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInFlag)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String err500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }

            }
        };

        // A successful removal reloads the whole page so the report rows and reportRecordsArr are
        // rebuilt together.
        delReviewHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();

                    if (what == LesConst.YES) {
                        reloadPageData();
                    } else {
                        String loggedInFlag = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInFlag)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String err500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }

            }
        };

        // Applies the status the server returns to orderInfoObj first, then reloads.
        // new_status_text defaults to an empty string when the reply lacks it. The local orderId
        // and newStatusText shadow the fields of the same names.
        updateOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        String orderId = bundle.getString("order_id");
                        String newStatus = bundle.getString("new_status");
                        String newStatusText = "";
                        if (bundle.containsKey("new_status_text")) {
                            newStatusText = bundle.getString("new_status_text");
                        }
                        // updateOrderStatus only changes orderInfoObj when the returned order_id
                        // equals the loaded order's id.
                        updateOrderStatus(orderId, newStatus, newStatusText);
                        reloadPageData();
                    } else {
                        String loggedInFlag = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInFlag)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String err500 = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(context, err500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 启动线程
        PullThread thread = new PullThread();
        thread.start();

        // The progress dialog for the first load is created just after the thread starts;
        // respHandler cancels it.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    }

    /**
     * Runs on PullThread: posts order_id plus the s and l paging window to profile/orders/item and
     * lets MsgWrapper.wrap fill msg. On an exception the stack trace is printed and the caller
     * still sends msg in whatever state it was left.
     */
    private void pullData(Message msg) {
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("order_id", orderId);
            postData.put("s", "" + start);
            postData.put("l", "" + pageSize);

            RequestWS ws = new RequestWS();
            String resp = ws.request(context, postData, LesConst.WEB_SERVICE_ROOT + "/profile/orders/item");
            MsgWrapper.wrap(resp, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same request shape as pullData but against profile/orders/details, for the extra-items page
     * that moreItems asks for.
     */
    private void pullOrderItems(Message msg) {
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("order_id", orderId);
            postData.put("s", "" + start);
            postData.put("l", "" + pageSize);

            RequestWS ws = new RequestWS();
            String resp = ws.request(context, postData, LesConst.WEB_SERVICE_ROOT + "/profile/orders/details");
            MsgWrapper.wrap(resp, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the page from the order JSON in the bundle's order entry: adder header, guarantee
     * and platform fee lines, status, feed list, report list, the first item copy and the order
     * details. Keys read with getString are required, so the first missing one ends the method
     * with a toast and views after it keep their old content.
     */
    private void parseOrderInfo(Bundle bundle) {
        try {
            itemOptView.setVisibility(View.VISIBLE);
            String orderStr = bundle.getString("order");
            orderInfoObj = new JSONObject(orderStr);
            // adder is a JSON string nested inside the order and has to be parsed separately.
            String adderStr = orderInfoObj.getString("adder");
            adderInfoObj = new JSONObject(adderStr);

            // A missing avatar or a failed image load is ignored so the name and the rest still
            // show.
            try {
                String photoUrl = adderInfoObj.getString("avatar");
                Glide.with(context).load(photoUrl).into(adderAvatarView);
            } catch (Exception ex) {}
            adderNameView.setText(adderInfoObj.getString("name"));

            // Marks the order as sold before it reaches the options dialog through orderInfoObj.
            orderInfoObj.put("order_type", LesConst.ORDER_SOLD);

            String orderNo = orderInfoObj.getString("order_no");
            orderNoView.setText(orderNo);

            if (orderInfoObj.has(AppConst.PRODUCT_TYPE)) {
                productType = orderInfoObj.getString(AppConst.PRODUCT_TYPE);
            }

            // The guarantee fields are read only when guaranteePayed is present; without it
            // guaranteePayed stays 0 and the view shows the no-guarantee text.
            int guaranteePayed = 0;
            String guaranteeAmount = "";
            String guaranteeType = "";
            String guaranteeStatus = "";
            if (orderInfoObj.has("guaranteePayed")) {
                guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
                if (orderInfoObj.has("guaranteeAmount")) {
                    guaranteeAmount = orderInfoObj.get("guaranteeAmount") + "";
                }
                if (orderInfoObj.has("guaranteeType")) {
                    guaranteeType = orderInfoObj.get("guaranteeType") + "";
                }
                if (orderInfoObj.has("guaranteeStatus")) {
                    guaranteeStatus = orderInfoObj.get("guaranteeStatus") + "";
                }
            }
            // The text joins the money prefix and amount, the payment channel and the status with
            // slashes. For balance MINUS_TAG gives yes_guarantee and PLUS_TAG do_returned; for
            // channels the two tags swap. E.g. amount 50, type BALANCE and status MINUS_TAG give
            // money_rmb + "50/" + pay_by_balance + "/" + yes_guarantee; an unknown type leaves
            // just money_rmb + "50".
            if (guaranteePayed == 1) {
                String guaranteeText = getString(R.string.money_rmb) + guaranteeAmount;
                if (AppConst.BALANCE.equalsIgnoreCase(guaranteeType)) {
                    guaranteeText = guaranteeText + "/" + getString(R.string.pay_by_balance);
                    if (AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteeText = guaranteeText + "/" + getString(R.string.yes_guarantee);
                    } else if (AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteeText = guaranteeText + "/" + getString(R.string.do_returned);
                    }
                } else if (AppConst.CHANNELS.equalsIgnoreCase(guaranteeType)) {
                    guaranteeText = guaranteeText + "/" + getString(R.string.pay_by_channels);
                    if (AppConst.PLUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteeText = guaranteeText + "/" + getString(R.string.yes_guarantee);
                    } else if (AppConst.MINUS_TAG.equalsIgnoreCase(guaranteeStatus)) {
                        guaranteeText = guaranteeText + "/" + getString(R.string.do_returned);
                    }
                }
                guaranteeAmountView.setText(guaranteeText);
            } else {
                guaranteeAmountView.setText(getString(R.string.no_guarantee));
            }

            // plat_fee is read only when payed is 1; otherwise the wait-for-pay text is shown and
            // plat_fee need not exist.
            int payed = 0;
            if (orderInfoObj.has("payed")) {
                payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
            }
            if (payed == 1) {
                String platFeeText = orderInfoObj.getString("plat_fee");
                platFeeView.setText(getString(R.string.money_rmb) + platFeeText);
            } else {
                platFeeView.setText(getString(R.string.wait_for_pay));
            }

            orderInfoObj.getString("status");
            String statusText = orderInfoObj.getString("status_text");
            orderStatusView.setText(statusText);

            // feed_set is a JSON array stored as a string; a missing or empty value gives the
            // no-results view.
            JSONArray feedArr = new JSONArray();
            if (orderInfoObj.has("feed_set")) {
                String feedSetTxt = orderInfoObj.getString("feed_set");
                if (!Utils.isNullOrEmpty(feedSetTxt)) {
                    feedArr = new JSONArray(feedSetTxt);
                }
            }

            // Cleared first so a reload replaces the rows instead of appending to them.
            feedListBoxView.removeAllViews();
            if (feedArr.length() > 0) {
                try {
                    // A bad feed entry stops the loop with a toast; rows added before it stay on
                    // screen.
                    for (int i = 0; i < feedArr.length(); i ++) {
                        JSONObject feedObj = feedArr.getJSONObject(i);

                        String adderPhoto = feedObj.getString("adder_photo");
                        String adderName = feedObj.getString("adder_name");
                        String adderId = feedObj.getString("adder_id");
                        String addTime = feedObj.getString("add_time");
                        String feedTag = feedObj.getString("feed_tag");

                        View feedItem = View.inflate(context, R.layout.apply_feed, null);

                        ImageView photoView = (ImageView)feedItem.findViewById(R.id.adderPhoto);
                        // The photo's tag is the feed adder's id.
                        photoView.setTag(adderId);
                        photoView.setOnClickListener(activityListener);
                        try {
                            Glide.with(context).load(adderPhoto).into(photoView);
                        } catch (Exception e) {}

                        ((TextView)feedItem.findViewById(R.id.adderTag)).setText(getString(R.string.poster_tag));
                        ((TextView)feedItem.findViewById(R.id.adderName)).setText(adderName);
                        ((TextView)feedItem.findViewById(R.id.feedTag)).setText(Utils.parseFeedTagText(context, feedTag));
                        ((TextView)feedItem.findViewById(R.id.updateTime)).setText(addTime);

                        feedListBoxView.addView(feedItem);
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                addNoResultsView(context, feedListBoxView);
            }

            // report_set is also a JSON array stored as a string, kept in reportRecordsArr for the
            // review dialog.
            if (orderInfoObj.has("report_set")) {
                String reportSetTxt = orderInfoObj.getString("report_set");
                if (!Utils.isNullOrEmpty(reportSetTxt)) {
                    reportRecordsArr = new JSONArray(reportSetTxt);
                }
            }

            reportListBoxView.removeAllViews();
            if (reportRecordsArr.length() > 0) {
                try {
                    for (int i = 0; i < reportRecordsArr.length(); i ++) {
                        JSONObject jobReportObj = reportRecordsArr.getJSONObject(i);

                        String applierPhoto = jobReportObj.getString("applier_photo");
                        String applierName = jobReportObj.getString("applier_name");
                        String applierId = jobReportObj.getString("applier_id");
                        String applierAddTime = jobReportObj.getString("applier_add_time");
                        String progressTag = jobReportObj.getString("progress_tag");
                        String applierReport = jobReportObj.getString("applier_report");
                        // approve "1" shows the success icon, "0" the close icon, and any other
                        // value hides the icon.
                        String approve = jobReportObj.getString("approve");

                        View feedItem = View.inflate(context, R.layout.apply_report, null);

                        ImageView photoView = (ImageView) feedItem.findViewById(R.id.applierPhoto);
                        photoView.setTag(applierId);
                        photoView.setOnClickListener(activityListener);
                        try {
                            Glide.with(context).load(applierPhoto).into(photoView);
                        } catch (Exception e) {}

                        ((TextView) feedItem.findViewById(R.id.applierName)).setText(applierName);
                        ((TextView) feedItem.findViewById(R.id.applierUpdateTime)).setText(applierAddTime);

                        // Each button stores its row index i as text; the listener turns it back
                        // into an index into reportRecordsArr and sends it as pos to the server.
                        TextView editPosterReportView = (TextView)feedItem.findViewById(R.id.editApplierReport);
                        editPosterReportView.setOnClickListener(activityListener);
                        editPosterReportView.setTag(i + "");
                        TextView removePosterReportView = (TextView)feedItem.findViewById(R.id.removeApplierReport);
                        removePosterReportView.setOnClickListener(activityListener);
                        removePosterReportView.setTag(i + "");

                        TextView applierReportView = ((TextView) feedItem.findViewById(R.id.applierReport));
                        applierReportView.setText(applierReport);

                        TextView progressReportView = ((TextView) feedItem.findViewById(R.id.progressReport));
                        progressReportView.setText(progressTag + getString(R.string.percent_tag));
                        ImageView progressApproveView = (ImageView)feedItem.findViewById(R.id.progressApprove);
                        if ("1".equalsIgnoreCase(approve)) {
                            progressApproveView.setBackgroundResource(R.drawable.icon_success);
                            progressApproveView.setVisibility(View.VISIBLE);
                        } else if ("0".equalsIgnoreCase(approve)) {
                            progressApproveView.setBackgroundResource(R.drawable.close_orange);
                            progressApproveView.setVisibility(View.VISIBLE);
                        } else {
                            progressApproveView.setVisibility(View.GONE);
                        }

                        TextView addReplyView = ((TextView) feedItem.findViewById(R.id.addReply));
                        addReplyView.setTag(i + "");
                        addReplyView.setOnClickListener(activityListener);

                        // A poster_photo key marks a report the poster has already reviewed: the
                        // poster block with its edit and remove buttons is shown; otherwise the
                        // reply button is shown instead.
                        if (jobReportObj.has("poster_photo")) {
                            feedItem.findViewById(R.id.posterItem).setVisibility(View.VISIBLE);
                            String posterPhoto = jobReportObj.getString("poster_photo");
                            String posterName = jobReportObj.getString("poster_name");
                            // This local posterId shadows the field of the same name that the
                            // follow button uses, so the field is not touched here.
                            String posterId = jobReportObj.getString("poster_id");
                            String posterAddTime = jobReportObj.getString("poster_add_time");
                            String posterReport = jobReportObj.getString("poster_review");

                            ImageView p_photoView = (ImageView) feedItem.findViewById(R.id.posterPhoto);
                            p_photoView.setTag(posterId);
                            p_photoView.setOnClickListener(activityListener);
                            try {
                                Glide.with(context).load(posterPhoto).into(p_photoView);
                            } catch (Exception e) {}

                            ((TextView) feedItem.findViewById(R.id.posterName)).setText(posterName);
                            ((TextView) feedItem.findViewById(R.id.posterUpdateTime)).setText(posterAddTime);

                            TextView editPosterReportView_p = (TextView)feedItem.findViewById(R.id.editPosterReport);
                            editPosterReportView_p.setTag(i + "");
                            editPosterReportView_p.setOnClickListener(activityListener);
                            TextView removePosterReportView_p = (TextView)feedItem.findViewById(R.id.removePosterReport);
                            removePosterReportView_p.setTag(i + "");
                            removePosterReportView_p.setOnClickListener(activityListener);

                            TextView posterReportView = ((TextView) feedItem.findViewById(R.id.posterReport));
                            posterReportView.setText(posterReport);
                        } else {
                            // 显示回复按钮
                            addReplyView.setVisibility(View.VISIBLE);
                        }

                        reportListBoxView.addView(feedItem);
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                addNoResultsView(context, reportListBoxView);
            }

            // Only the first item copy is rendered; an empty array leaves the item section as it
            // was.
            if (orderInfoObj.has("item_copies")) {
                JSONArray copiesArray = new JSONArray(orderInfoObj.getString("item_copies"));
                if (copiesArray.length() > 0) {
                    JSONObject proJobObj = copiesArray.getJSONObject(0);
                    printProInfo(proJobObj);
                }
            }
            // Sets orderStatus and the status label's tag from the freshly parsed order.
            updateOrderInfo();

            // Stored as a Long tag; the click listener turns it into text for user_id.
            long addrId = Utils.toLongValue(orderInfoObj.getString("adder_id"));
            adderBoxView.setTag(addrId);
            adderBoxView.setOnClickListener(activityListener);

            // bizId is kept from every load.
            bizId = Utils.toLongValue(orderInfoObj.getString("biz_id"));

            orderTimeView.setText(orderInfoObj.getString("add_time"));

            String totalAmountText   = "\uffe5" + orderInfoObj.getString("total_amount");

            String totalAmountTagText = totalAmountView.getText().toString().split("\uffe5")[0] + totalAmountText;
            int signPos = totalAmountTagText.indexOf("\uffe5");
            SpannableStringBuilder builderAmount = new SpannableStringBuilder(totalAmountTagText);
            builderAmount.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), signPos, totalAmountTagText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            totalAmountView.setText(builderAmount);

            payWayView.setText(orderInfoObj.getString("pay_way_text"));
            // The tag holds the raw pay_way code next to its display text.
            payWayView.setTag(orderInfoObj.getString("pay_way"));

            orderNoteView.setText(orderInfoObj.getString("note"));
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes orderStatus and the status label from orderInfoObj; the label's tag carries the
     * numeric status as text. Errors such as a missing key are ignored and leave the previous
     * label.
     */
    private void updateOrderInfo() {
        try {
            int guaranteePayed = 0;
            if (orderInfoObj.has("guaranteePayed")) {
                guaranteePayed = Utils.toIntValue(orderInfoObj.get("guaranteePayed"));
            }

            orderStatus = Utils.toIntValue(orderInfoObj.getString("status"));

            int payed = 0;
            if (orderInfoObj.has("payed")) {
                payed = Utils.toIntValue(orderInfoObj.get("payed"), 0);
            }

            String statusText = orderInfoObj.getString("status_text");
            orderStatusView.setText(statusText);
            orderStatusView.setTag(orderStatus + "");
        } catch (Exception ex) {}
    }

    /**
     * Shows a saving dialog and posts order_id to profile/orders/cancel on a worker thread;
     * cancelOrderHandler cancels the dialog and handles the reply on its own thread.
     */
    public void cancelOrder() {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("order_id", orderId);

                RequestWS ws = new RequestWS();
                String resp = ws.request(context, postData, LesConst.WEB_SERVICE_ROOT + "/profile/orders/cancel");
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                cancelOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Only requests while start has not passed orderItemCount. E.g. with a count of 25 and a page
     * size of 10, calls at start 0, 10 and 20 proceed and move start to 10, 20 and 30; at 30
     * nothing is sent.
     */
    public void moreItems() {
        if (start <= orderItemCount) {
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
            loadingDialog.show();

            // start moves before the request, so pullOrderItems asks for the page after the one
            // already loaded.
            start += pageSize;
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    pullOrderItems(msg);
                    moreItemsHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * Posts the new order_status to profile/orders/update on a worker thread; manageOrderHandler
     * cancels the saving dialog and shows the result.
     */
    public void manageOrder(String status) {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("order_id", orderId);
                postData.put("order_status", status);

                RequestWS ws = new RequestWS();
                String resp = ws.request(context, postData, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                manageOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Shown after a successful cancel: the dismiss button becomes iknow and closes the dialog, the
     * confirm button opens the payment policy page in WebPageActivity.
     */
    private void popupCancelComfirmDialog() {
        View popupLayoutView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
        if (cancelComfirmDialogView == null) {
            cancelComfirmDialogView = new CommonDialog(context, popupLayoutView);
        }

        // 标题
        TextView pageTitleView = (TextView)cancelComfirmDialogView.findViewById(R.id.pageTitle);
        pageTitleView.setText(getResources().getString(R.string.cancel_order_notice));

        TextView delCancelView = (TextView)cancelComfirmDialogView.findViewById(R.id.delCancel);
        delCancelView.setText(getResources().getString(R.string.iknow));
        delCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelComfirmDialogView.cancel();
            }
        });

        TextView delSubmitView = (TextView)cancelComfirmDialogView.findViewById(R.id.delConfirm);
        delSubmitView.setText(getResources().getString(R.string.payment_policy));
        delSubmitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelComfirmDialogView.cancel();

                Bundle bundle = new Bundle();
                bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
                bundle.putString("title", getResources().getString(R.string.payment_policy));

                Intent webViewIntent = new Intent(context, WebPageActivity.class);
                webViewIntent.putExtras(bundle);
                startActivity(webViewIntent);
            }
        });

        cancelComfirmDialogView.show();
    }

    private CommonDialog copyDoneDialogView;

    /**
     * Confirms a finished copy with a single iknow button that closes the dialog.
     */
    private void popupTextCopyDoneDialog() {
        View popupLayoutView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        if (copyDoneDialogView == null) {
            copyDoneDialogView = new CommonDialog(context, popupLayoutView);
        }

        TextView tipText = (TextView)copyDoneDialogView.findViewById(R.id.tipText);
        tipText.setText(getResources().getString(R.string.text_copy_done));

        TextView confirmDialogBtnView = (TextView)copyDoneDialogView.findViewById(R.id.confirmDialogBtn);
        confirmDialogBtnView.setText(getResources().getString(R.string.iknow));
        confirmDialogBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyDoneDialogView.cancel();
            }
        });

        copyDoneDialogView.show();
    }

    @Override
    public void updateOrderStatus(String orderId, String status, String statusText) {
        try {
            if (orderInfoObj != null && orderId.equals(orderInfoObj.getString("id"))) {
                orderInfoObj.put("status", status);
                orderInfoObj.put("status_text", statusText);
                updateOrderInfo();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on each return to this page, so updates recorded by other
        // screens are applied; on the first call orderInfoObj is still null and nothing changes.
        super.onResume();

        updateOrderSet();
    }

    /**
     * Reads the static orderIdUpd and orderUpd and applies them only when the id matches the
     * loaded order. transfered_certification maps to delivering, guarantee and plat_fee to unpay,
     * payed_certification to preparing; any other name still calls updateOrderInfo with unchanged
     * data. The static values are read but not cleared here, so each resume applies them again.
     */
    public void updateOrderSet() {
        try {
            String orderUpdId = LinkingInboundActivity.orderIdUpd;
            String orderItem = LinkingInboundActivity.orderUpd;
            if (orderInfoObj != null && !Utils.isNullOrEmpty(orderUpdId) && !Utils.isNullOrEmpty(orderItem) && orderUpdId.equals(orderInfoObj.getString("id"))) {

                if ("transfered_certification".equalsIgnoreCase(orderItem)) {
                    orderInfoObj.put("status", "" + LesConst.ORDER_DELIVERING);
                    orderInfoObj.put("status_text", getResources().getString(R.string.delivering));
                } else if ("guarantee".equalsIgnoreCase(orderItem)) {
                    orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                    orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
                } else if ("payed_certification".equalsIgnoreCase(orderItem)) {
                    orderInfoObj.put("status", "" + LesConst.ORDER_PREPARING);
                    orderInfoObj.put("status_text", getResources().getString(R.string.order_action_0));
                } else if ("plat_fee".equalsIgnoreCase(orderItem)) {
                    orderInfoObj.put("status", "" + LesConst.ORDER_UNPAY);
                    orderInfoObj.put("status_text", getResources().getString(R.string.unpay));
                }
                updateOrderInfo();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the item-copy views once; printProInfo only fills them, apart from viewDetailsBtn,
     * which it binds itself.
     */
    private void createProInfoViews() {
        posterPhotoView = (ImageView)findViewById(R.id.posterPhoto);
        posterPhotoView.setOnClickListener(activityListener);
        memberIconView = (ImageView)findViewById(R.id.memberIcon);
        proPosterView = (TextView)findViewById(R.id.posterName);
        proPosterView.setOnClickListener(activityListener);
        pointsView = (TextView)findViewById(R.id.points);
        levelView = (TextView)findViewById(R.id.level);
        followBtnView = (TextView)findViewById(R.id.followBtn);
        followBtnView.setOnClickListener(activityListener);

        proTitleView = (TextView)findViewById(R.id.itemTitle);
        proGuaranteeTagView = (TextView)findViewById(R.id.itemGuaranteeTag);
        proGuaranteeTagView.setOnClickListener(activityListener);
        proPostTimeView = (TextView)findViewById(R.id.itemPostTime);
        inventoryCountView = (TextView) findViewById(R.id.inventoryCount);
        partCountView = (TextView) findViewById(R.id.partCount);
        earnCountView = (TextView) findViewById(R.id.earnCount);
        proLocHeaderView = (TextView)findViewById(R.id.itemLocHeader);
        proLocView = (TextView)findViewById(R.id.itemLoc);
        proNeighborView = (TextView)findViewById(R.id.itemNeighbor);

        proPricesView = (TextView)findViewById(R.id.proPrices);

        proCatsView = (TextView)findViewById(R.id.itemCats);
        proTagsBoxView = (LinearLayout)findViewById(R.id.itemTagsBox);
        proInventoryView = (TextView)findViewById(R.id.itemInventory);
        postTimeTraceView = (TextView)findViewById(R.id.postTimeTrace);

        photosBigView = (LinearLayout)findViewById(R.id.photosBig);
        photosThumbView = (GridView)findViewById(R.id.photosThumb);
        viewDescView = (TextView)findViewById(R.id.viewDesc);
        viewDescView.setOnClickListener(activityListener);
        viewQualificationView = (TextView)findViewById(R.id.viewQualification);
        viewQualificationView.setOnClickListener(activityListener);
        proTextView = (WebView)findViewById(R.id.proText);
        proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
        qualificationTextView = (WebView)findViewById(R.id.qualificationText);
        qualificationTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));

        linkListView = (LinearLayout)findViewById(R.id.linkList);

        beginsDateTextView = (TextView)findViewById(R.id.beginsDateText);
        beginsTimeTextView = (TextView)findViewById(R.id.beginsTimeText);
        endsDateTextView = (TextView)findViewById(R.id.endsDateText);
        endsTimeTextView = (TextView)findViewById(R.id.endsTimeText);
        stepPriceTextView = (TextView)findViewById(R.id.stepPriceText);

        proTimeBoxView = (LinearLayout)findViewById(R.id.proTimeBox);
        timeBeginsDateTextView = (TextView)findViewById(R.id.timeBeginsDateText);
        timeBeginsTimeTextView = (TextView)findViewById(R.id.timeBeginsTimeText);
        timeEndsDateTextView = (TextView)findViewById(R.id.timeEndsDateText);
        timeEndsTimeTextView = (TextView)findViewById(R.id.timeEndsTimeText);

        proPhotosBoxView = (FrameLayout)findViewById(R.id.itemPhotosBox);
        itemPhotosFlipperView = (ViewFlipper)findViewById(R.id.itemPhotosFlipper);
        photoCounterView = (TextView)findViewById(R.id.photoCounter);
        // The listener is an inner class, so it reads pos, coverPhotosCount and itemVideoUrl from
        // this activity.
        gDetector = new GestureDetector(this, new MyGestureDetector());
    }

    /**
     * Fills the item section from one item copy: video and cover slides, photos, title, poster
     * block, description and qualification WebViews, tags, price, counts, links and time window.
     * Keys read with getString are required, so the first missing one ends the method with a toast
     * and leaves later views unfilled.
     */
    private void printProInfo(JSONObject proObj) {
        try {
            proId = proObj.getString("id");
            // Order matters: setVideo puts the video slide into the flipper first, and
            // listCoverPhotos keeps it by clearing the flipper only when there is no video URL.
            setVideo(proObj);
            if (proObj.has("cover_photos")) {
                coverPhotos = proObj.getString("cover_photos");
                listCoverPhotos(coverPhotos);
            }
            if (proObj.has("photos")) {
                proPhotos = proObj.getString("photos");
                listProPhotos(proPhotos);
            }

            viewDetailsBtnView = (TextView)findViewById(R.id.viewDetailsBtn);
            viewDetailsBtnView.setTag(proId);
            viewDetailsBtnView.setOnClickListener(activityListener);

            String title = proObj.getString("title");
            proTitleView.setText(title);

            String addTime = proObj.getString("add_time");
            // The post time is shown with a fixed suffix appended.
            proPostTimeView.setText(addTime + " 发布");

            posterId = proObj.getString("adder_id");
            String posterName = proObj.getString("adder_name");

            String posterPhoto = proObj.getString("adder_avatar");
            proPosterView.setText(posterName);
            proPosterView.setTag(posterId);
            if (!Utils.isNullOrEmpty(posterPhoto)) {
                try {
                    Glide.with(context).load(posterPhoto).into(posterPhotoView);
                } catch (Exception e) {}
            }
            posterPhotoView.setTag(posterId);

            String points = "0";
            if (proObj.has("adder_points")) {
                points = proObj.getString("adder_points");
            }
            pointsView.setText(points);

            String level = "Lv1";
            if (proObj.has("adder_level")) {
                level = proObj.getString("adder_level");
            }
            levelView.setText(level);

            // Measured only once per process because windowWidth is static.
            if (windowWidth == 0) {
                windowWidth = Utils.getWindowWidth(this);
            }

            // The description is escaped first and each detected URL is then replaced by its
            // formatted link, so the inserted link markup is not escaped; String.replace swaps
            // every occurrence of that URL.
            proDetail = Utils.escapeHtml(proObj.getString("desc"));
            List<String> links = Utils.parseUrlLink(proDetail);
            if (links != null && links.size() > 0) {
                for (String link : links) {
                    proDetail = proDetail.replace(link, Utils.formatUrlLink(link));
                }
            }
            qualification = Utils.escapeHtml(proObj.getString("qualification"));
            List<String> qualificationLinks = Utils.parseUrlLink(qualification);
            if (qualificationLinks != null && qualificationLinks.size() > 0) {
                for (String link : qualificationLinks) {
                    qualification = qualification.replace(link, Utils.formatUrlLink(link));
                }
            }

            // The member icon is only ever shown here, never hidden, when adder_member is 1.
            if (proObj.has("adder_member")) {
                isAdderMember = Utils.toIntValue(proObj.getString("adder_member"));
            }
            if (isAdderMember == 1) {
                memberIconView.setVisibility(View.VISIBLE);
            }
            // CSS is added after the link formatting so the whole formatted body is wrapped.
            proDetail = Utils.addCss(proDetail);

            // The WebView is set up before loading; content comes from a string with WEBSITE_ROOT
            // as base URL so relative links and images resolve against it.
            initCommonWebView(proTextView, windowWidth);
            proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);

            // imagelistener is the name the injected script calls; it must match
            // window.imagelistener in addImageClickListner.
            proTextView.addJavascriptInterface(new JavascriptInterface(this,  proId + "", proDetail), "imagelistener");
            proTextView.setWebViewClient(new WebViewClientMonitor());

            qualification = Utils.addCss(qualification);

            initCommonWebView(qualificationTextView, windowWidth);
            qualificationTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, qualification, LesConst.TEXT_HTML, LesConst.UTF_8, null);

            qualificationTextView.addJavascriptInterface(new JavascriptInterface(this,  proId + "", qualification), "imagelistener");
            qualificationTextView.setWebViewClient(new WebViewClientMonitor());
            // The description shows by default and qualification is hidden until its tab is
            // tapped.
            qualificationTextView.setVisibility(View.GONE);


            // Cleared once, then category and tag chips are appended in that order.
            proTagsBoxView.removeAllViews();
            String cats = proObj.getString("cats");
            cats = cats.trim();
            if (!Utils.isNullOrEmpty(cats)) {
                addItemTags(cats);
            }

            String tags = proObj.getString("tags");
            if (!Utils.isNullOrEmpty(tags)) {
                addItemTags(tags);
            }

            proFavCount = Utils.toIntValue(proObj.getString("favs_count"));

            // 津贴
            priceLstSet = proObj.getString("price");
            priceLstSet = priceLstSet.trim();
            if (!Utils.isNullOrEmpty(priceLstSet)) {
                // price holds a JSON object: p is the amount, pu the prefix stored encoded, u an
                // optional unit code. The text is prefix plus amount, then a slash and the unit
                // name when u is set, e.g. p 20 with u gives prefix + "20/" + unit name, and
                // without u just prefix + "20".
                JSONObject priceSetObj = new JSONObject(priceLstSet);
                priceLst = priceSetObj.getString("p");
                priceUnit = priceSetObj.getString("pu");
                priceUnit = Utils.recoverFromEncode(priceUnit);

                if (priceSetObj.has("u")) {
                    unit = priceSetObj.getString("u");
                }

                String priceTxt = priceUnit + priceLst;
                if (!"".equalsIgnoreCase(unit)) {
                    priceTxt = priceTxt + "/" + Utils.getUnitName(unit, context);
                }
                proPricesView.setText(priceTxt);
                proPricesView.setVisibility(View.VISIBLE);
            }

            onShelf = Utils.toIntValue(proObj.getString("on_shelf"));

            // guaranteeAmount and deliveryFee are required keys even though only their presence
            // matters here.
            String guaranteeAmount = proObj.getString("guaranteeAmount");
            guaranteeAmount = guaranteeAmount.trim();
            proInventory = Utils.toIntValue(proObj.getString("inventory"));
            String deliveryFee = proObj.getString("deliveryFee");
            if (proObj.has("part_count")) {
                partCount = proObj.get("part_count") + "";
            }
            if (proObj.has("earn_count")) {
                earnCount = proObj.get("earn_count") + "";
            }

            // The inventory label shows remaining inventory plus participants in place of #, e.g.
            // inventory 8 and part_count 2 give 10; the earn label replaces $ instead of #.
            inventoryCountView.setText(context.getString(R.string.f_001).replace("#", Utils.toIntValue(proInventory) + Utils.toIntValue(partCount) + ""));
            partCountView.setText(context.getString(R.string.f_0022).replace("#", partCount + ""));
            earnCountView.setText(context.getString(R.string.f_003).replace("$", earnCount + ""));

            // Overwrites the product type taken from the order.
            productType = proObj.getString("product_type");
            itemType = proObj.getString("item_type");

            // links is a JSON array stored as a string; the adapter builds one view per entry,
            // wired to activityListener, and they are added in order.
            String linksTxt = proObj.getString("links");
            if (!Utils.isNullOrEmpty(linksTxt)) {
                linkListView.setVisibility(View.VISIBLE);
                linkListView.removeAllViews();

                linksArr = new JSONArray(linksTxt);

                linkListView.removeAllViews();
                JsonLinkListAdapter adapter = new JsonLinkListAdapter(context, activityListener, linksArr, false);
                adapter.addViews();
                List<View> itemViewList = adapter.getItems();
                if (itemViewList != null && itemViewList.size() > 0) {
                    for (int i = 0; i < itemViewList.size(); i ++) {
                        View itemView = itemViewList.get(i);
                        linkListView.addView(itemView);
                    }
                }
            }

            String timeBeginsDate = proObj.getString("time_begins_date");
            timeBeginsDate = timeBeginsDate.trim();
            String timeBeginsTime = proObj.getString("time_begins_time");
            timeBeginsTime = timeBeginsTime.trim();

            String timeEndsDate = proObj.getString("time_ends_date");
            timeEndsDate = timeEndsDate.trim();
            String timeEndsTime = proObj.getString("time_ends_time");
            timeEndsTime = timeEndsTime.trim();

            timeBeforeAfter = Utils.toIntValue(proObj.getString("time_before_after"));
            timeBeforeAfterText = proObj.getString("time_before_after_text");
            timeBeforeAfterText = timeBeforeAfterText.trim();

            // The time box is shown when either date is present; the four time views are filled
            // either way, possibly with empty text.
            if (!Utils.isNullOrEmpty(timeBeginsDate) || !Utils.isNullOrEmpty(timeEndsDate)) {
                proTimeBoxView.setVisibility(View.VISIBLE);
            }

            timeBeginsDateTextView.setText(timeBeginsDate);
            timeBeginsTimeTextView.setText(timeBeginsTime);

            timeEndsDateTextView.setText(timeEndsDate);
            timeEndsTimeTextView.setText(timeEndsTime);

            // Zero or negative inventory is shown as 0.
            if (proInventory <= 0) {
                proInventoryView.setText(getResources().getString(R.string.inventory) + " 0");
            } else {
                proInventoryView.setText(getResources().getString(R.string.inventory) + " " + proInventory);
            }

            // adder_followed 1 switches the follow button to the followed style; other values
            // leave its layout default.
            int favedFlag = Utils.toIntValue(proObj.getString("adder_followed"));
            if (favedFlag == 1) {
                followBtnView.setText(getResources().getString(R.string.follow_added));
                followBtnView.setBackgroundResource(R.drawable.border_light_grey);
                followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
            }
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Splits on single spaces and adds one tag view per piece; two spaces in a row yield an empty
     * tag because String.split keeps inner empty strings, e.g. "a  b" gives "a", "" and "b".
     */
    private void addItemTags(String tags) {
        LayoutInflater inflater = LayoutInflater.from(context);
        String[] tagArr = tags.split(" ");
        for (String tag : tagArr) {
            View tagItemView = inflater.inflate(R.layout.tag_item_on, null);
            TextView tagNameView = (TextView)tagItemView.findViewById(R.id.itemName);
            tagNameView.setText(tag);

            proTagsBoxView.addView(tagItemView);
        }
    }

    /**
     * A missing video_url key is swallowed and leaves no video slide; a present one becomes slide
     * 0.
     */
    private void setVideo(JSONObject proObj) {
        try {
            itemVideoUrl = proObj.getString("video_url");
            itemVideoUrl = itemVideoUrl.trim();
            if (!Utils.isNullOrEmpty(itemVideoUrl)) {
                coverPhotosCount ++;
                proPhotosBoxView.setVisibility(View.VISIBLE);
                hasTopSlide = true;
                setProVideo(itemVideoUrl);
            }
        } catch (Exception ex) {}
    }

    /**
     * Appends one slide per cover photo after any video slide; a missing or empty value returns at
     * once and leaves the flipper as it is.
     */
    private void listCoverPhotos(String coverPhotos) {
        if (Utils.isNullOrEmpty(coverPhotos)) {
            return;
        }

        if (Utils.isNullOrEmpty(itemVideoUrl)) {
            itemPhotosFlipperView.removeAllViews();
        }
        try {
            JSONArray photosArr = new JSONArray(coverPhotos);
            if (photosArr.length() > 0) {
                proPhotosBoxView.setVisibility(View.VISIBLE);
                hasTopSlide = true;
            }

            // Counts slides from the flipper itself so a video slide added earlier is included.
            coverPhotosCount = itemPhotosFlipperView.getChildCount() + photosArr.length();
            for (int i = 0; i < photosArr.length(); i ++) {
                View slideImgItemView = View.inflate(context, R.layout.slide_img_box, null);
                ImageView itemPhotoView = (ImageView)slideImgItemView.findViewById(R.id.itemPhoto);
                JSONObject imgObj = photosArr.getJSONObject(i);
                String url = imgObj.getString("url");

                try {
                    // GIF URLs go through loadImage and other URLs through Glide; load failures
                    // are ignored so the slide still appears.
                    if (url.endsWith("gif") || url.endsWith("GIF")) {
                        loadImage(itemPhotoView, url);
                    } else {
                        Glide.with(context).load(url).into(itemPhotoView);
                    }
                } catch (Exception e) {}

                // imageUrl comes from ActivityBase; printProInfo calls listProPhotos after this,
                // so the first detail photo, when present, replaces this value.
                if (i == 0) {
                    imageUrl = url;
                }
                itemPhotosFlipperView.addView(slideImgItemView);
            }
        } catch (Exception ex) {}
    }

    /**
     * The first AppConst.TOP_5 photos become full-width rows and the rest go to the thumbnail
     * grid, e.g. with 8 photos indexes 0 to TOP_5 - 1 are rows and TOP_5 to 7 grid cells.
     */
    private void listProPhotos(String proPhotos) {
        if (Utils.isNullOrEmpty(proPhotos)) {
            return;
        }

        try {
            photosBigView.removeAllViews();
            JSONArray photosArr = new JSONArray(proPhotos);
            if (photosArr.length() > 0) {
                photosBigView.setVisibility(View.VISIBLE);

                JSONArray thumbImgArr = new JSONArray();
                for (int i = 0; i < AppConst.TOP_5 && i < photosArr.length(); i ++) {
                    thumbImgArr.put(photosArr.getJSONObject(i));
                    JSONObject imgObj = photosArr.getJSONObject(i);

                    // The first detail photo takes over imageUrl from the first cover photo.
                    if (i == 0) {
                        imageUrl = imgObj.getString("url");
                    }

                    View rowImgBox = View.inflate(context, R.layout.row_img_box, null);
                    // The row's position is written into the image JSON before it becomes the tag
                    // the click listener reads.
                    imgObj.put("pos", i + "");
                    ImageView proImgView = (ImageView)rowImgBox.findViewById(R.id.itemPhoto);
                    proImgView.setTag(imgObj);
                    proImgView.setOnClickListener(activityListener);

                    String url = imgObj.getString("url");
                    try {
                        if (url.endsWith("gif") || url.endsWith("GIF")) {
                            loadImage(proImgView, url);
                        } else {
                            Glide.with(context).load(url).into(proImgView);
                        }
                    } catch (Exception e) {}

                    photosBigView.addView(rowImgBox);
                }
            }

            // the grid is an AdapterView; setting a new adapter replaces its content
            if (AppConst.TOP_5 < photosArr.length()) {
                photosThumbView.setVisibility(View.VISIBLE);

                JSONArray thumbImgArr = new JSONArray();
                // The grid starts at index TOP_5 so no photo appears both as a row and in the
                // grid.
                for (int i = AppConst.TOP_5; i < photosArr.length(); i ++) {
                    thumbImgArr.put(photosArr.getJSONObject(i));
                }

                GridImageAdapter adapter = new GridImageAdapter(context, R.layout.grid_image_item, thumbImgArr, activityListener);
                photosThumbView.setAdapter(adapter);
            }
        } catch (Exception ex) {}
    }

    /**
     * Shows the 1-based slide position over coverPhotosCount, e.g. displayed child 0 of 3 slides
     * gives 1/3.
     */
    private void setPhotoCounter() {
        int pos = itemPhotosFlipperView.getDisplayedChild();
        int pointerIndex = pos + 1;
        photoCounterView.setText(pointerIndex + "/" + coverPhotosCount);
        photoCounterView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the flipper and adds the video slide as child 0; Glide is given the video URL for the
     * slide image.
     */
    private void setProVideo(String itemVideoUrl) {
        itemPhotosFlipperView.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View videoShowBox = inflater.inflate(R.layout.slide_video_box,null);
        videoItemBoxView = (FrameLayout)videoShowBox.findViewById(R.id.videoItemBox);
        videoItemView = (ImageView)videoShowBox.findViewById(R.id.videoItem);
        Glide.with(this).load(itemVideoUrl).into(videoItemView);
        itemPhotosFlipperView.addView(videoShowBox);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float y = event.getRawY();
        if (hasTopSlide && 200 < y && y < 500 && gDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches no child view consumed also reach the gesture detector, so taps and flings work
        // outside the y band too.
        if (gDetector.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    @Override
    protected void clickReportTab(int tabPos) {
        feedTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);
        reportTabView.setBackgroundResource(R.drawable.border_bottom_nav_on_page_bg);
        copyTabView.setBackgroundResource(R.drawable.border_bottom_nav_off_page_bg);

        feedListBoxView.setVisibility(View.GONE);
        reportListBoxView.setVisibility(View.VISIBLE);
        copyBoxView.setVisibility(View.GONE);
    }

    /**
     * Keeps navigation out of the embedded description and qualification views and wires their
     * images to the JS bridge.
     */
    class WebViewClientMonitor extends WebViewClient {
        private WebView view;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Bundle bundle = new Bundle();
            if (url.indexOf("/redir") != -1) {
                url = url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "");
                url = Utils.decodeUTF8(url);
            }
            bundle.putString("url", Utils.filterHttp(url));

            Intent intent = new Intent(context, WebPageActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        }

        public void onSelectionStart(WebView view) {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // The image click script is injected after each load finishes, when the img elements
            // exist.
            super.onPageFinished(view, url);
            addImageClickListner();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The view is stored here so addImageClickListner, run from onPageFinished, has a
            // target.
            this.view = view;

            // JavaScript is switched on as the page starts so the injected script can run.
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Sets onclick on every img present when the page finished; each click calls openImage on
         * the imagelistener interface with the image's src.
         */
        private void addImageClickListner() {
            this.view.loadUrl("javascript:(function(){"
                    +"var objs = document.getElementsByTagName(\"img\"); "
                    +"for(var i=0;i<objs.length;i++)  "
                    +"{"
                    + "    objs[i].onclick=function()"
                    +"      {"
                    +"          window.imagelistener.openImage(this.src);"
                    +"      }"
                    +"  }"
                    + "})()");
        }
    }

    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (coverPhotosCount <= 1) {
                return false;
            }
            try {
                if (e1.getX() > e2.getX()) {
                    if (pos >= (coverPhotosCount - 1)) {
                        Toast.makeText(context, getResources().getString(R.string.LAST_PHOTO), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    // setPhotoCounter reads the flipper's displayed child, so it must run after
                    // setDisplayedChild.
                    pos += 1;

                    itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                    itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);

                    itemPhotosFlipperView.setDisplayedChild(pos);

                    setPhotoCounter();
                } else if (e1.getX() < e2.getX()) {
                    if (pos <= 0) {
                        Toast.makeText(context, getResources().getString(R.string.FIRST_PHOTO), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    pos -= 1;

                    itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
                    itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);

                    itemPhotosFlipperView.setDisplayedChild(pos);

                    setPhotoCounter();
                } else {
                    return false;
                }
                return true;
            } catch (Exception ex) {}
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (coverPhotosCount <= 0) {
                return false;
            }
            if (pos == 0 && !Utils.isNullOrEmpty(itemVideoUrl)) {
                // play video
                Bundle bundle = new Bundle();
                bundle.putString("video_url", itemVideoUrl);
                Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                int startPos = pos;
                if (!Utils.isNullOrEmpty(itemVideoUrl) && pos > 0) {
                    startPos = pos - 1;
                }
                // show photo gallery
                Bundle bundle = new Bundle();
                bundle.putString("pro_id", proId + "");
                bundle.putString("start", startPos + "");
                bundle.putString("entry_type", AppConst.COVER);

                Intent intent = new Intent(context, ProductPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }
    }

    /**
     * Safe to call before any review dialog exists because of the null check.
     */
    protected void hideReviewOrderDialogView() {
        if (reviewOrderDialogView != null) {
            reviewOrderDialogView.dismiss();
        }
    }

    /**
     * reviewRes is the approve value sent with a review: reset on each open, seeded from the row's
     * approve when editing and replaced by the tag of the approve or disapprove box the user taps.
     */
    ActivityBase.TransparentDialog reviewOrderDialogView = null;
    String reviewRes = "";
    /**
     * pos is the report row index as text, and a new dialog is built each time. With a non-empty
     * pos the input is pre-filled with poster_review, empty when absent, and the icons reflect
     * approve 0 or 1; other values keep the layout's icons. An index outside reportRecordsArr
     * throws, is printed, and no dialog appears.
     */
    protected void showReviewOrderDialogView(String pos) {
        reviewRes = "";
        try {
            View layout = LayoutInflater.from(context).inflate(R.layout.popup_review_contract_report_box, null);
            reviewOrderDialogView = new ActivityBase.TransparentDialog(context, layout);

            LinearLayout closePopupItemWrapperView = (LinearLayout)reviewOrderDialogView.findViewById(R.id.closePopupItemWrapper);
            closePopupItemWrapperView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reviewOrderDialogView != null) {
                        reviewOrderDialogView.dismiss();
                    }
                }
            });

            TextView allDoneView = (TextView)reviewOrderDialogView.findViewById(R.id.allDone);
            allDoneView.setOnClickListener(reviewOrderActivityListener);
            allDoneView.setTag(pos);
            reviewOrderDialogView.findViewById(R.id.approveBox).setOnClickListener(reviewOrderActivityListener);
            reviewOrderDialogView.findViewById(R.id.disapproveBox).setOnClickListener(reviewOrderActivityListener);

            if (!Utils.isNullOrEmpty(pos)) {
                JSONObject reportObj = reportRecordsArr.getJSONObject(Utils.toIntValue(pos));
                EditText reviewInpView = (EditText)reviewOrderDialogView.findViewById(R.id.reviewInp);
                reviewInpView.setText(reportObj.optString("poster_review"));

                ImageView yesBoxView = (ImageView)reviewOrderDialogView.findViewById(R.id.approveIcon);
                ImageView noBoxView = (ImageView)reviewOrderDialogView.findViewById(R.id.disapproveIcon);

                reviewRes = reportObj.getString("approve");
                int approveFlag = Utils.toIntValue(reviewRes);
                if (approveFlag == 0) {
                    yesBoxView.setImageResource(R.drawable.nopicked);
                    noBoxView.setImageResource(R.drawable.yespicked);
                } else if (approveFlag == 1) {
                    yesBoxView.setImageResource(R.drawable.yespicked);
                    noBoxView.setImageResource(R.drawable.nopicked);
                }
            }

            reviewOrderDialogView.getWindow().setWindowAnimations(R.style.share_animation);
            reviewOrderDialogView.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Approve and disapprove take reviewRes from the clicked box's tag and swap the picked icons;
     * allDone submits.
     */
    protected View.OnClickListener reviewOrderActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.approveBox == v.getId()) {
                reviewRes = (String)v.getTag();
                ImageView yesBoxView = (ImageView) reviewOrderDialogView.findViewById(R.id.approveIcon);
                yesBoxView.setImageResource(R.drawable.yespicked);
                ImageView noBoxView = (ImageView) reviewOrderDialogView.findViewById(R.id.disapproveIcon);
                noBoxView.setImageResource(R.drawable.nopicked);
            } else if (R.id.disapproveBox == v.getId()) {
                reviewRes = (String)v.getTag();
                ImageView yesBoxView = (ImageView) reviewOrderDialogView.findViewById(R.id.approveIcon);
                yesBoxView.setImageResource(R.drawable.nopicked);
                ImageView noBoxView = (ImageView) reviewOrderDialogView.findViewById(R.id.disapproveIcon);
                noBoxView.setImageResource(R.drawable.yespicked);
            } else if (R.id.allDone == v.getId()) {
                // Empty text keeps the dialog open and refocuses the input; otherwise the review
                // is posted and the dialog closed before the reply arrives.
                String pos = (String)v.getTag();

                EditText reviewInpView = (EditText)reviewOrderDialogView.findViewById(R.id.reviewInp);
                String reviewInpValue = reviewInpView.getText().toString();
                if (Utils.isNullOrEmpty(reviewInpValue)) {
                    Toast.makeText(context, getString(R.string.report_review_hint), Toast.LENGTH_SHORT).show();
                    reviewInpView.requestFocus();
                    return;
                }
                postReview(pos, reviewInpValue);
                hideReviewOrderDialogView();
            }
        }
    };

    /**
     * Sends the row pos, the review text, reviewRes and orderId to reviewjobreport; reviewRes is
     * read when the thread runs, and reviewHandler handles the reply.
     */
    public void postReview(String pos, String reviewInpValue) {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("pos", pos);
                postData.put("review", reviewInpValue);
                postData.put("approve", reviewRes);
                postData.put("order_id", orderId);

                RequestWS ws = new RequestWS();
                String resp = ws.request(context, postData, LesConst.WEB_SERVICE_ROOT + "/profile/orders/reviewjobreport");
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                reviewHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Repeats the initial load without a new progress dialog; parseOrderInfo clears each list
     * before refilling it, so nothing is duplicated.
     */
    private void reloadPageData() {
        // 启动线程
        PullThread thread = new PullThread();
        thread.start();
    }

    /**
     * Fetches on the worker thread and hands the filled message to respHandler for the view
     * updates.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    @Override
    public void updateOrder(String orderId, String newStatus) {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("order_id", orderId);
                postData.put("order_status", newStatus);

                RequestWS ws = new RequestWS();
                String resp = ws.request(context, postData, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                updateOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Both buttons route to activityListener; the confirm tag carries the row index that delReview
     * sends.
     */
    private void popupComfirmDialog(String pos) {
        View popupLayoutView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
        if (delComfirmDialogView == null) {
            delComfirmDialogView = new CommonDialog(context, popupLayoutView);
        }

        TextView delCancelView = (TextView)delComfirmDialogView.findViewById(R.id.delCancel);
        delCancelView.setOnClickListener(activityListener);
        TextView delConfirmView = (TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
        delConfirmView.setTag(pos);
        delConfirmView.setOnClickListener(activityListener);

        delComfirmDialogView.show();
    }

    /**
     * Posts order_id and pos to removejobreportreview; concatenating with an empty string turns a
     * null into the text null instead of failing.
     */
    public void delReview(String pos) {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("order_id", LinkingInboundActivity.this.orderId + "");
                postData.put("pos", pos + "");

                RequestWS ws = new RequestWS();
                String resp = ws.request(context, postData, LesConst.WEB_SERVICE_ROOT + "/profile/orders/removejobreportreview");
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                delReviewHandler.sendMessage(msg);
            }
        }.start();
    }
}
