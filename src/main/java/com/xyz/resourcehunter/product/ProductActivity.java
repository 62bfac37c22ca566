/*
 * Shows the detail page of one product whose id comes from the "pro_id" extra. onCreate binds the
 * views and builds one Handler per server call, then starts PullThread, which fetches the item
 * JSON and then the related items on a background thread and posts each result back to its
 * handler. respHandler parses the item into the shared `item` object, lays out the video and photo
 * slider, and calls printProInfo to fill the page. printProInfo also sets fields such as posterId,
 * priceLst, proInventory, onShelf and timeBeforeAfter, which the click handlers read later, so
 * most actions only work once the item has loaded. Every registered click goes to the single
 * activityListener, which branches on the view id. The follow, favourite, message, report, review
 * and interaction actions each run on a new thread and report through their own handler.
 */
package com.xyz.resourcehunter.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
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
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.ProductColsListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.apply.ApplyActivity;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.circle.CircleActivity;
import com.xyz.resourcehunter.circle.CircleListActivity;
import com.xyz.resourcehunter.profile.MyInteractionItemActivity;
import com.xyz.resourcehunter.profile.OpenMembershipActivity;
import com.xyz.resourcehunter.profile.TransactionQualitySettingsActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.product.ShowTopItemsWS;
import com.xyz.resourcehunter.webservice.endpoint.profile.SendMsgWS;
import com.xyz.resourcehunter.webservice.endpoint.profile.interaction.AddInteractionWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.JavascriptInterface;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends ActivityBase {

    /**
     * Static, so printProInfo measures the window width only while this is still 0, and later
     * instances of this activity in the same process reuse the value. It sets the layout width of
     * the description WebView.
     */
    private static int windowWidth;

    /**
     * Alias of this activity, used as the Context by the handlers, the anonymous listeners and the
     * worker threads, where `this` would refer to the inner object.
     */
    private final Context context = this;

    private ScrollView scrollBoxView;
    private View backBtnBoxView;
    private TextView topItemsTitleView;
    private ViewFlipper resultsBox4TopView;
    private LinearLayout bchainAdResultsBoxView;

    private LinearLayout dataLoadingBoxView, loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;

    private RelativeLayout proDetailContainerView;
    private TextView proTitleView, proPostTimeView;
    private TextView infoTypeTextView, categoriesTextView;
    private ImageView posterPhotoView;
    private TextView followBtnView;
    private ImageView memberIconView;
    private TextView proPosterView, pointsView, levelView;

    private TextView inventoryCountView, linkingCountView, recommendCountView;
    private RelativeLayout proPropsBoxView;

    private TextView proNeighborView;
    private TextView proLocHeaderView, proLocView;
    private LinearLayout photosBigView;
    private GridView photosThumbView;
    private LinearLayout bonusBoxView;
    private LinearLayout proTimeBoxView, proTaskBoxView, linkListView;
    private TextView priceValView, bonusValView;
    private TextView itemPriceHeaderView;

    private FrameLayout proPhotosBoxView;
    private ViewFlipper itemPhotosFlipperView;
    private TextView photoCounterView;

    private TextView timeBeginsDateTextView, timeBeginsTimeTextView, timeEndsDateTextView, timeEndsTimeTextView;
    private TextView taskPostTimeView, taskCheckTimeView, taskMaxCountView, taskSupportsView, taskPriceView, taskCopiesView, taskRechargeView;

    private WebView proTextView;
    private TextView proContactsTagView, proGuaranteeTagView;
    private ImageView proHotTagView;

    private LinearLayout proFooterView;
    private LinearLayout bottomResultsBoxView;
    private LinearLayout proTagsBoxView;
    private TextView proReadsCountView;
    private LinearLayout likesBoxView;
    private TextView proLikeBtnView;
    private TextView proLikesCountView;
    private TextView proFlagView;
    private RelativeLayout botBarBoxView;
    private View optBoxView;
    private LinearLayout shareItemBoxView;
    private LinearLayout favItemBoxView;
    private ImageView favIconView;
    private TextView favTextView;
    private TextView beClosedTipView;
    private LinearLayout partNowBoxView, recommendNowBoxView, applyNowBoxView;
    private Button recommendNowView, applyNowView;
    private LinearLayout middleAdResultsBoxView;
    private TextView bottomResultsBoxTitleView;
    private LinearLayout bonusBoxBottomView;
    private TextView itemPriceHeaderBottomView, priceValBottomView, bonusValBottomView;
    private FrameLayout videoItemBoxView;
    private ImageView videoItemView;
    private CommonDialog flagDialogView;
    private CommonDialog joinCircleComfirmDialogView;
    private CommonDialog guaranteeComfirmDialogView;
    /**
     * sendBarginMsg looks up its price and comment inputs in this dialog, and setReviewData
     * restyles the three review options in reviewDialogView. Both dialogs must already be built
     * when those methods run.
     */
    private TransparentDialog barginDialogView;
    private TransparentDialog reviewDialogView;

    public Dialog progressDialog;

    /* View flipper */
    private GestureDetector gDetector = null;
    /**
     * Index of the flipper child that is showing. Only onFling changes it, and it stays between 0
     * and coverPhotosCount - 1. onSingleTapUp reads it to choose between the video viewer and the
     * photo gallery.
     */
    private int pos = 0;

    /* Globals */
    private int proInventory;
    private int proLikeCount;
    /**
     * Last known favourite count. It starts as the item's "favs_count". favItemHandler compares
     * the server's new count against it to decide whether the item is now faved, then replaces it.
     */
    private int proFavCount;
    private String proDetail;
    private String proPhotos;
    private String coverPhotos;
    String itemVideoUrl = null;
    /**
     * Stays 0 if the extra is missing or cannot be parsed, and that 0 is then sent as item_id in
     * every request made from this page.
     */
    private long proId = 0;
    private String posterId;
    private String payType;
    /**
     * Review category sent by submitReviewData. It is also the only entry name that setReviewData
     * draws.
     */
    private String reviewField = "title";
    private String commentToDel = null;
    /**
     * Quantity handed to ApplyActivity by the recommend and apply buttons. Nothing in this class
     * changes it from 1.
     */
    private int quantity = 1;
    private String priceLstSet = "";
    /**
     * Holds the "p" value of the item's price JSON once printProInfo has run. The share text and
     * the ApplyActivity bundle read it, and it stays empty if the price field is blank.
     */
    private String priceLst = "";
    private String boundaryPriceLstSet = "";
    /**
     * "p" value of the item's boundary_price JSON. sendBarginMsg compares offers against it: it is
     * a ceiling for "buy" items and a floor for other types, except "auction".
     */
    private String boundaryPriceLst = "";
    private int forbidden;
    private int commentStart = 0;
    private String productType = "";
    private String postTime = "";
    private int postTimeStatus = 0;
    private String checkTime = "";
    private int checkTimeStatus = 0;
    private String maxCount = "";
    private String supports = "";
    private String recharge = "";

    /* UI handlers */
    private Handler respHandler;
    private Handler promotionsHandler;
    private Handler followHandler;
    private Handler relItemsHandler;
    private Handler favItemHandler;
    private Handler postReportDataHandler;
    private Handler postReviewDataHandler;
    private Handler msgHandler;
    private Handler replyRechargeHandler;
    private Handler singlePostInteractionHandler;

    /* Helper */
    private JSONObject item;
    /**
     * Becomes true once the video or at least one cover photo adds a slide to the flipper.
     * dispatchTouchEvent passes touches to the gesture detector only while it is true.
     */
    boolean hasTopSlide = false;
    JSONArray linksArr = null;
    String linkingCount = "0";
    int isAdderMember = 0;
    /**
     * Set from "my_transaction_quality". A value of 0 makes the recommend and apply buttons show
     * the quality-settings prompt instead of going on.
     */
    int myTransactionQuality = 0;
    protected boolean faved = false;
    protected boolean liked = false;
    /**
     * Shelf state from "on_shelf", compared with LesConst.ITEM_OFF, ITEM_SUSPENDED and
     * ITEM_REFUND_CHECKING both when the page is drawn and when apply is tapped.
     */
    int onShelf = 0;
    String itemCircles = null;
    int beforeAfter = 0;
    /**
     * From "time_before_after". The apply branch treats 0 as not yet started and 2 as ended, and
     * checks it only when the time box is visible.
     */
    int timeBeforeAfter = 0;
    String timeBeforeAfterText = "";

    public boolean canJump = false;
    public String paymentId = "";
    public String subject = "源狩服务费";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        Intent callingIntent = getIntent();
        if (null != callingIntent) {
            // The id arrives as a string extra and is parsed as a long, with 0 passed as the
            // default.
            proId = Utils.toLongValue(callingIntent.getStringExtra("pro_id"), 0);
        }

        // Read with getIntent() again, without the null check above. It defaults to 1 when the
        // extra is absent.
        mShareType = getIntent().getIntExtra("key_share_type", 1);

        scrollBoxView = findViewById(R.id.scrollBox);

        backBtnBoxView = findViewById(R.id.backBtnBox);
        // Each clickable view registered in this method shares activityListener, which tells the
        // views apart by their id. Any id added to the layout needs a matching branch there.
        backBtnBoxView.setOnClickListener(activityListener);

        topItemsTitleView = findViewById(R.id.topItemsTitle);
        resultsBox4TopView = findViewById(R.id.resultsBox4Top);

        bchainAdResultsBoxView = findViewById(R.id.bchainAdResultsBox);

        dataLoadingBoxView = findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = findViewById(R.id.loadFailedBox);
        loadFailedTextView = findViewById(R.id.loadFailedText);
        refreshBtnView = findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        proDetailContainerView = findViewById(R.id.itemDetailContainer);
        posterPhotoView = findViewById(R.id.posterPhoto);
        posterPhotoView.setOnClickListener(activityListener);
        memberIconView = findViewById(R.id.memberIcon);
        proPosterView = findViewById(R.id.posterName);
        proPosterView.setOnClickListener(activityListener);
        pointsView = findViewById(R.id.points);
        levelView = findViewById(R.id.level);
        followBtnView = findViewById(R.id.followBtn);
        followBtnView.setOnClickListener(activityListener);
        proHotTagView = findViewById(R.id.itemHotTag);
        proContactsTagView = findViewById(R.id.proContactsTag);
        proContactsTagView.setOnClickListener(activityListener);
        proTitleView = findViewById(R.id.itemTitle);
        proGuaranteeTagView = findViewById(R.id.itemGuaranteeTag);
        proGuaranteeTagView.setOnClickListener(activityListener);
        proPostTimeView = findViewById(R.id.itemPostTime);
        infoTypeTextView = findViewById(R.id.infoTypeText);
        categoriesTextView = findViewById(R.id.categoriesText);
        inventoryCountView = findViewById(R.id.inventoryCount);
        linkingCountView = findViewById(R.id.linkingCount);
        recommendCountView = findViewById(R.id.recommendCount);
        proPropsBoxView = findViewById(R.id.proPropsBox);
        proLocHeaderView = findViewById(R.id.itemLocHeader);
        proLocView = findViewById(R.id.itemLoc);
        proNeighborView = findViewById(R.id.itemNeighbor);
        photosBigView = findViewById(R.id.photosBig);
        photosThumbView = findViewById(R.id.photosThumb);
        bonusBoxView = findViewById(R.id.bonusBox);
        itemPriceHeaderView = findViewById(R.id.itemPriceHeader);
        priceValView = findViewById(R.id.priceVal);
        bonusValView = findViewById(R.id.bonusVal);
        proTextView = findViewById(R.id.proText);
        // Gives the description WebView the page background colour so it does not show as a
        // separate white block.
        proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
        proTaskBoxView = findViewById(R.id.proTaskBox);
        taskPostTimeView = findViewById(R.id.taskPostTime);
        taskCheckTimeView = findViewById(R.id.taskCheckTime);
        taskMaxCountView = findViewById(R.id.taskMaxCount);
        taskSupportsView = findViewById(R.id.taskSupports);
        taskPriceView = findViewById(R.id.taskPrice);
        taskCopiesView = findViewById(R.id.taskCopies);
        taskRechargeView = findViewById(R.id.taskRecharge);

        linkListView = findViewById(R.id.linkList);

        proTimeBoxView = findViewById(R.id.proTimeBox);
        timeBeginsDateTextView = findViewById(R.id.timeBeginsDateText);
        timeBeginsTimeTextView = findViewById(R.id.timeBeginsTimeText);
        timeEndsDateTextView = findViewById(R.id.timeEndsDateText);
        timeEndsTimeTextView = findViewById(R.id.timeEndsTimeText);

        /* Photo flipper */
        proPhotosBoxView = findViewById(R.id.itemPhotosBox);
        itemPhotosFlipperView = findViewById(R.id.itemPhotosFlipper);
        photoCounterView = findViewById(R.id.photoCounter);
        // Fed by dispatchTouchEvent and onTouchEvent. MyGestureDetector turns flings into slide
        // changes and taps into opening the video or the photo gallery.
        gDetector = new GestureDetector(this, new MyGestureDetector());

        /* Bottom */
        proFooterView = findViewById(R.id.itemFooter);
        bottomResultsBoxView = findViewById(R.id.resultListBox);
        proTagsBoxView = findViewById(R.id.itemTagsBox);
        proReadsCountView = findViewById(R.id.itemReadsCount);

        likesBoxView = findViewById(R.id.likesBox);
        likesBoxView.setOnClickListener(activityListener);
        proLikeBtnView = findViewById(R.id.proLikeBtn);
        proLikesCountView = findViewById(R.id.itemLikesCount);
        proFlagView = findViewById(R.id.itemFlag);
        proFlagView.setOnClickListener(activityListener);

        /* Bottom bar */
        botBarBoxView = findViewById(R.id.botBarBox);
        optBoxView = findViewById(R.id.optBox);

        shareItemBoxView = findViewById(R.id.shareItemBox);
        shareItemBoxView.setOnClickListener(activityListener);
        favItemBoxView = findViewById(R.id.favItemBox);
        favItemBoxView.setOnClickListener(activityListener);
        favIconView = findViewById(R.id.favIcon);
        favTextView = findViewById(R.id.favText);
        beClosedTipView = findViewById(R.id.beClosedTip);
        partNowBoxView = findViewById(R.id.partNowBox);
        recommendNowBoxView = findViewById(R.id.recommendNowBox);
        applyNowBoxView = findViewById(R.id.applyNowBox);
        recommendNowView = findViewById(R.id.recommendNow);
        recommendNowView.setOnClickListener(activityListener);
        applyNowView = findViewById(R.id.applyNow);
        applyNowView.setOnClickListener(activityListener);

        middleAdResultsBoxView = findViewById(R.id.middleAdResultsBox);

        /* Price section */
        bottomResultsBoxTitleView = findViewById(R.id.bottomResultsBoxTitle);
        bonusBoxBottomView = findViewById(R.id.bonusBoxBottom);
        itemPriceHeaderBottomView = findViewById(R.id.priceHeaderBottom);
        priceValBottomView = findViewById(R.id.priceValBottom);
        bonusValBottomView = findViewById(R.id.bonusValBottom);

        /* Handlers */
        followHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        int followed = Utils.toIntValue(bundle.getString("followed"), 0);
                        if (followed == 1) {
                            // Drawable.setTint needs API 21 (LOLLIPOP), so older devices only get
                            // the text and text-colour change.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                Drawable drawable = followBtnView.getBackground();
                                drawable.setTint(context.getResources().getColor(R.color.lighter_gray));
                                followBtnView.setBackground(drawable);
                            }
                            followBtnView.setText(getResources().getString(R.string.follow_added));
                            followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                Drawable drawable = followBtnView.getBackground();
                                drawable.setTint(context.getResources().getColor(R.color.black));
                                followBtnView.setBackground(drawable);
                            }
                            followBtnView.setText(getResources().getString(R.string.add_follow));
                            followBtnView.setTextColor(getResources().getColor(R.color.white));
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Receives the item response in two steps. The first try block checks the status and pulls
        // out "item_info", returning early on any failure. The second parses that text and builds
        // the page. An exception in the second step leaves the page hidden without a message.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                String itemInfo;
                try {
                    // Hidden before any branch, so the loading box goes away whether the load
                    // succeeds or fails.
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what != LesConst.YES) {
                        String error_404 = bundle.getString(LesConst.ERROR_404);
                        String error_msg = bundle.getString(LesConst.ERROR_MSG);

                        // Error precedence: a server error message is shown first, then a 404
                        // text, and otherwise a generic connection message. A MEMBER_ONLY message
                        // opens the join-circle dialog and hides the content instead of showing
                        // the failure box.
                        if (!Utils.isNullOrEmpty(error_msg)) {
                            if (LesConst.MEMBER_ONLY.equals(error_msg)) {
                                popupJoinCircleComfirmDialog();
                                scrollBoxView.setVisibility(View.GONE);
                            } else {
                                loadFailedBoxView.setVisibility(View.VISIBLE);
                                loadFailedTextView.setText(error_msg);
                            }
                        } else if (!Utils.isNullOrEmpty(error_404)) {
                            Toast.makeText(context, error_404, Toast.LENGTH_SHORT).show();
                            scrollBoxView.setVisibility(View.GONE);
                        } else {
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        }
                        return;
                    }

                    // authority
                    String strForbidden = bundle.getString("forbidden");
                    // Parsed with 0 as the default when "forbidden" is absent.
                    forbidden = Utils.toIntValue(strForbidden, 0);

                    itemInfo = bundle.getString("item_info");
                    // A successful status with an empty "item_info" is still treated as a failed
                    // load.
                    if (Utils.isNullOrEmpty(itemInfo)) {
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // Assigned here first. The click branches that check `item != null` (offer,
                    // check, post similar) do nothing useful until this has run.
                    item = new JSONObject(itemInfo);

                    // Read before printProInfo, which uses `faved` to draw the filled favourite
                    // icon. These flags are only ever set to true here.
                    if (Utils.toIntValue(item.getString("faved"), 0) == 1) {
                        faved = true;
                    }
                    if (Utils.toIntValue(item.getString("liked"), 0) == 1) {
                        liked = true;
                    }

                    // The video goes in before the cover photos, so the video slide is flipper
                    // child 0. onSingleTapUp relies on that when it treats pos 0 as the video and
                    // shifts the other indexes down by one.
                    setVideo();

                    if (item.has("cover_photos")) {
                        coverPhotos = item.getString("cover_photos");
                        listCoverPhotos(coverPhotos);
                    }

                    if (item.has("photos")) {
                        proPhotos = item.getString("photos");
                        listProPhotos(proPhotos);
                    }

                    printProInfo();

                    // Called after every slide has been added, so the total includes the video
                    // slide.
                    setPhotoCounter();

                    // Scrolls to the top before the content is shown, so the page opens at the
                    // title rather than at an old scroll position.
                    scrollBoxView.smoothScrollTo(0, 0);
                    scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
                    scrollBoxView.setVisibility(View.VISIBLE);
                    botBarBoxView.setVisibility(View.VISIBLE);
                    optBoxView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        };

        // Started after respHandler is assigned, because the thread posts the item response to it.
        // The thread then loads the related items and posts them to relItemsHandler.
        new PullThread().start();

        // Top-item promotions are drawn only on a YES status. Failures and exceptions are ignored
        // without any message.
        promotionsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        parseAppPromotions(bundle);
                    }
                } catch (Exception e1) {
                }
            }
        };

        // Related items are appended only on a YES status. Any other status shows nothing.
        relItemsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        parseRelItems(bundle);
                    }
                } catch (Exception e1) {
                }
            }
        };

        /* Fav item handler */
        favItemHandler = new MessageHandler() {
            // Handles the result of favItem. The server returns the new favourite count rather
            // than a state, and the handler compares it with proFavCount to work out the state.
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        int favCount = Utils.toIntValue(bundle.getString("fav_count"));
                        // Flags the shared user state so that screens listing favourites reload
                        // them.
                        AppConst.userState.setShouldReloadFavs(1);

                        // Worked example: with proFavCount 5, a returned 6 (or 5) marks the item
                        // faved and a returned 4 marks it unfaved. Either way proFavCount then
                        // becomes the returned count.
                        if (favCount >= proFavCount) {
                            faved = true;
                            favIconView.setImageResource(R.drawable.ilike_on);
                            favTextView.setText(getResources().getString(R.string.faved));
                            favTextView.setTextColor(getResources().getColor(R.color.app_color));
                        } else {
                            faved = false;
                            favIconView.setImageResource(R.drawable.ilike_off);
                            favTextView.setText(getResources().getString(R.string.wish));
                            favTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                        }
                        proFavCount = Utils.toIntValue(favCount);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        /* Post Single Interaction Data */
        singlePostInteractionHandler = new MessageHandler() {
            // A YES result shows the "sended" toast and closes the interaction dialog. The typed
            // text was already cleared when the request was sent.
            @SuppressWarnings("unused")
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();

                        if (null != singleItemInteractionsDialogView) {
                            singleItemInteractionsDialogView.cancel();
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Shared by sendMsg and sendBarginMsg. It only shows a success or failure toast, since
        // both dialogs have already closed.
        msgHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // On failure it shows the server's SUBMIT text from the bundle rather than a fixed string.
        postReportDataHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        final Bundle bundle = msg.getData();
                        String submit = bundle.getString(LesConst.SUBMIT);
                        Toast.makeText(context, submit, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // On success the returned reviews array is written back into `item` under "reviews", so
        // later reads of the item see it. It is then redrawn through setReviewData.
        postReviewDataHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle bundle = msg.getData();
                    if (what == LesConst.YES) {
                        try {
                            String reviews = bundle.getString("reviews");
                            JSONArray jsonArray = new JSONArray(reviews);
                            if (item != null) {
                                item.put("reviews", jsonArray);
                            }
                            setReviewData(jsonArray);
                        } catch (Exception e) {
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Runs on PullThread. It posts item_id to /app/item and has MsgWrapper fill the caller's
     * Message from the response. If the request throws, the trace is printed and the Message is
     * left as it was, but the caller still sends it.
     */
    private void pullData(Message msg) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("item_id", "" + proId);

            String tString = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/app/item");

            MsgWrapper.wrap(tString, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the top items, passing LesConst.TOP_5, and posts the wrapped result to
     * promotionsHandler.
     */
    protected void loadAppPromotions() {
        try {
            String tString = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);

            Message msg = new Message();
            MsgWrapper.wrap(tString, msg);
            promotionsHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item request and the related-items request run one after the other on this thread. The
     * related items are requested only after the item response has been posted.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            // Prepares a Looper so that code which needs one on the calling thread can run here.
            // Because quit is called before loop, loop returns at once and the thread ends.
            Looper.prepare();

            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);

            loadRelItems();

            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Posts item_id to /app/item/relatives and sends the wrapped response to relItemsHandler.
     */
    protected void loadRelItems() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("item_id", "" + proId);

            String tString = new RequestWS().request(context, params,
                    LesConst.WEB_SERVICE_ROOT + "/app/item/relatives");

            Message msg = new Message();
            MsgWrapper.wrap(tString, msg);
            relItemsHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds two-column item views from the "rrl" array through ProductColsListAdapter: addViews
     * must run before getItems. The views are appended without clearing bottomResultsBoxView
     * first.
     */
    private void parseRelItems(Bundle bundle) {
        String rrl = bundle.getString("rrl");
        if (!Utils.isNullOrEmpty(rrl)) {
            try {
                JSONArray tempArr = new JSONArray(rrl);

                ProductColsListAdapter proListAdapter = new ProductColsListAdapter(context, R.layout.list_item_2cols_box,
                        tempArr, activityListener, rootActivityListener);
                proListAdapter.addViews();

                List<View> list = proListAdapter.getItems();
                if (list != null && list.size() > 0) {
                    for (View itemView : list) {
                        bottomResultsBoxView.addView(itemView);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits on single spaces and inflates one tag view for each piece. For example, "red big"
     * gives two tag views, in order.
     */
    private void addItemTags(String tagText) {
        LayoutInflater inflater = LayoutInflater.from(context);
        String[] tags = tagText.split(" ");
        for (String tag : tags) {
            View tagBox = inflater.inflate(R.layout.tag_item_dis, null);

            TextView itemNameView = tagBox.findViewById(R.id.itemName);
            itemNameView.setText(tag);

            proTagsBoxView.addView(tagBox);
        }
    }

    /**
     * Print product info
     * */
    private void printProInfo() {
        try {
            String title = item.getString("title");
            proTitleView.setText(title);

            /* Reviews */
            try {
                JSONArray reviewsArr = item.getJSONArray("reviews");
                if (reviewsArr != null) {
                    for (int i = 0; i < reviewsArr.length(); i ++) {
                        JSONObject reviewObj = reviewsArr.getJSONObject(i);
                        if (reviewObj.has("stats_review")) {
                            Utils.toIntValue(reviewObj.getString("stats_review"));
                        }
                    }
                }
            } catch (Exception e) {
            }

            /* Add time */
            String addTime = item.getString("add_time");
            proPostTimeView.setText(getString(R.string.post_at) + " " + addTime);

            /* Adder info */
            posterId = item.getString("adder_id");
            String adderName = item.getString("adder_name");
            String adderAvatar = item.getString("adder_avatar");

            proPosterView.setText(adderName);
            proPosterView.setTag(posterId);
            if (!Utils.isNullOrEmpty(adderAvatar)) {
                try {
                    Glide.with(context).load(adderAvatar).into(posterPhotoView);
                } catch (Exception e) {
                }
            }
            posterPhotoView.setTag(posterId);

            /* Points */
            String adderPoints = "0";
            if (item.has("adder_points")) {
                adderPoints = item.getString("adder_points");
            }
            pointsView.setText(adderPoints);

            /* Level */
            String adderLevel = "Lv1";
            if (item.has("adder_level")) {
                adderLevel = item.getString("adder_level");
            }
            levelView.setText(adderLevel);

            /* Detail */
            if (windowWidth == 0) {
                windowWidth = Utils.getWindowWidth(this);
            }

            // The description is escaped first and markup is inserted afterwards, so literal tags
            // in the text show as text while the added <br/> and link markup stay live. Example:
            // "a\nb" becomes "a<br/>b".
            proDetail = Utils.escapeHtml(item.getString("desc"));

            proDetail = proDetail.replaceAll("\n", "<br/>");
            // Each URL found is swapped for the markup from formatUrlLink. String.replace replaces
            // every occurrence, so a URL repeated in the text is wrapped each time it appears.
            List<String> http = Utils.parseUrlLink(proDetail);
            if (null != http && http.size() > 0) {
                for (String eachHttp : http) {
                    proDetail = proDetail.replace(eachHttp, Utils.formatUrlLink(eachHttp));
                }
            }

            if (item.has("adder_member")) {
                isAdderMember = Utils.toIntValue(item.getString("adder_member"));
            }

             if (item.has("my_transaction_quality")) {
                 myTransactionQuality = Utils.toIntValue(item.getString("my_transaction_quality"));
             }

            // After the CSS is added, the HTML is loaded with WEBSITE_ROOT as its base URL, so
            // relative paths resolve against the site. The interface name "imagelistener" must
            // match the name used in the script that addImageClickListner injects.
            proDetail = Utils.addCss(proDetail);
            initCommonWebView(proTextView, windowWidth);
            proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
            proTextView.addJavascriptInterface(new JavascriptInterface(ProductActivity.this, proId + "", proDetail),
                    "imagelistener");
            // The client opens tapped links in WebPageActivity and, once the page has finished
            // loading, makes each image open through the interface.
            proTextView.setWebViewClient(new WebViewClientMonitor());

            /* Categories */
            String categories = item.getString("cats").trim();
            if (!Utils.isNullOrEmpty(categories)) {
                categoriesTextView.setText(categories);
            }

            /* Tags */
            String itemTags = item.getString("tags");
            if (!Utils.isNullOrEmpty(itemTags)) {
                addItemTags(itemTags);
            }

            /* Views */
            String viewsCount = item.getString("views_count");
            proReadsCountView.setText(viewsCount);

            /* Likes */
            proLikeCount = Utils.toIntValue(item.getString("likes_count"));

            proLikesCountView.setText(proLikeCount + "");

            // Only the faved look is applied here. The default unfaved look comes from the layout.
            if (faved) {
                favIconView.setImageResource(R.drawable.ilike_on);
                favTextView.setText(getResources().getString(R.string.faved));
                favTextView.setTextColor(getResources().getColor(R.color.app_color));
            }

            /* Favs count */
            proFavCount = Utils.toIntValue(item.getString("favs_count"));

            /* Price */
            String priceLst0Unit0 = context.getResources().getString(R.string.money_rmb);

            // "price" is itself a JSON string. Its "p" is the amount, its "pu" prefix is passed
            // through Utils.recoverFromEncode, and the optional "u" is a unit key turned into a
            // label. Both the top and the bottom price views get the same text.
            priceLstSet = item.getString("price").trim();
            if (!Utils.isNullOrEmpty(priceLstSet)) {
                JSONObject priceLstSetObj = new JSONObject(priceLstSet);
                priceLst = priceLstSetObj.getString("p");

                String pu = Utils.recoverFromEncode(priceLstSetObj.getString("pu"));
                String unitName = "";
                if (priceLstSetObj.has("u")) {
                    unitName = priceLstSetObj.getString("u");
                }

                // An amount of exactly "0" shows the bargain label. Any other amount shows pu + p,
                // with "/" and the unit label added when "u" is present. For p "120" with a unit
                // this gives "<pu>120/<unit label>".
                if ("0".equals(priceLst)) {
                    priceValView.setText(context.getResources().getString(R.string.bargin_price));
                    priceValBottomView.setText(context.getResources().getString(R.string.bargin_price));
                } else {
                    String priceLst0Unit0ForDis = pu + priceLst;

                    if (!"".equalsIgnoreCase(unitName)) {
                        priceLst0Unit0ForDis += "/" + Utils.getUnitName(unitName, context);
                    }
                    priceValView.setText(priceLst0Unit0ForDis);
                    priceValBottomView.setText(priceLst0Unit0ForDis);
                }
            }

            /* Address(es) */
            String addressLoc = item.getString("address");
            String addressCity = item.getString("city");
            String addressProv = item.getString("prov");
            String addressCountry = item.getString("country");

            // The location line is shown only when a city exists. Province and country are added
            // only when they are non-empty, each after ", ". For example, city and country without
            // a province give "City, Country".
            if (!Utils.isNullOrEmpty(addressCity)) {
                StringBuffer addressStrBuf = new StringBuffer(addressCity);
                if (!Utils.isNullOrEmpty(addressProv)) {
                    addressStrBuf.append(", ").append(addressProv);
                }
                if (!Utils.isNullOrEmpty(addressCountry)) {
                    addressStrBuf.append(", ").append(addressCountry);
                }

                proLocView.setText(addressStrBuf);
                proLocView.setVisibility(View.VISIBLE);
                proPropsBoxView.setVisibility(View.VISIBLE);
            }

            /* Neighbors */
            String neighbors = item.getString("neighbors");
            if (!Utils.isNullOrEmpty(neighbors)) {
                proNeighborView.setText(neighbors);
                proNeighborView.setVisibility(View.VISIBLE);
            }

            // Stored for the closed-state checks below and in the apply branch.
            onShelf = Utils.toIntValue(item.getString("on_shelf"));

            String guaranteeAmount = item.getString("guaranteeAmount").trim();

            proInventory = Utils.toIntValue(item.getString("inventory"));

            String deliveryFee = item.getString("deliveryFee");

            // Uses get plus "" so a numeric or a string JSON value both work. The default stays
            // "0".
            if (item.has("linking_count")) {
                linkingCount = item.get("linking_count") + "";
            }

            inventoryCountView.setText(proInventory + "");
            linkingCountView.setText(linkingCount);

            /* Bonus */
            String bonusValStr = item.getString("bonus");
            String bonusValcu = getResources().getString(R.string.money_rmb);
            if (!Utils.isNullOrEmpty(bonusValStr)) {
                JSONObject bonusJsonObj = new JSONObject(bonusValStr);
                if (bonusJsonObj.has("p")) {
                    bonusValStr = bonusJsonObj.getString("p");
                    bonusValcu = Utils.recoverFromEncode(bonusJsonObj.getString("pu"));
                } else {
                    bonusValStr = "";
                    bonusValcu = "";
                }
            }

            // An amount that parses to 0 (for example "0.00") shows the bargain label. Otherwise
            // the currency is put before the amount.
            if (!Utils.isNullOrEmpty(bonusValStr) && Utils.toFloatValue(bonusValStr) == 0) {
                bonusValView.setText(getResources().getString(R.string.bargin_price));
                bonusValBottomView.setText(getResources().getString(R.string.bargin_price));
            } else {
                bonusValView.setText(bonusValcu + bonusValStr);
                bonusValBottomView.setText(bonusValcu + bonusValStr);
            }

            /* Hide the bonus boxes when there is no bonus */
            if (Utils.isNullOrEmpty(bonusValStr)) {
                bonusBoxView.setVisibility(View.GONE);
                bonusBoxBottomView.setVisibility(View.GONE);
            } else {
                bonusBoxView.setVisibility(View.VISIBLE);
                bonusBoxBottomView.setVisibility(View.VISIBLE);
            }

            /* Recommend */
            String recommendCount = "0";
            // Uses get plus "" so a numeric or a string value both display.
            if (item.has("recommend_count")) {
                recommendCount = item.get("recommend_count") + "";
            }
            recommendCountView.setText(recommendCount);

            /* Task */
            productType = item.getString("product_type");
            postTime = item.getString("post_time");
            // getInt throws when the value is not numeric, which ends printProInfo at this point.
            // A post_time_status of 0 later marks the item as expired.
            postTimeStatus = item.getInt("post_time_status");
            checkTime = item.getString("check_time");
            checkTimeStatus = item.getInt("check_time_status");
            maxCount = item.getString("max_count");
            supports = item.getString("supports");
            recharge = item.getString("recharge");

            /* Demand */
            itemType = item.getString("item_type");
            if (AppConst.FIND.equalsIgnoreCase(itemType)) {
                infoTypeTextView.setText(getString(R.string.demand_0));
            } else if (AppConst.PROVIDE.equalsIgnoreCase(itemType)) {
                infoTypeTextView.setText(getString(R.string.demand_1));
            } else {
                infoTypeTextView.setText(getString(R.string.demand_2));
            }

            payType = item.getString("pay_type");
            itemPriceHeaderView.setText(Utils.getPayTypeTextLbl(payType, context));
            itemPriceHeaderBottomView.setText(Utils.getPayTypeTextLbl(payType, context));

            // The link list is cleared before the adapter's views are added, so a second run does
            // not duplicate links.
            String links = item.getString("links");
            if (!Utils.isNullOrEmpty(links)) {
                linkListView.setVisibility(View.VISIBLE);
                linksArr = new JSONArray(links);
                linkListView.removeAllViews();
                JsonLinkListAdapter proListAdapter = new JsonLinkListAdapter(context, activityListener, linksArr,
                        false);
                proListAdapter.addViews();
                List<View> linkSet = proListAdapter.getItems();
                if (linkSet != null && linkSet.size() > 0) {
                    for (int i = 0; i < linkSet.size(); i++) {
                        linkListView.addView(linkSet.get(i));
                    }
                }
            }

            // The first matching state wins: off shelf, then suspended, then refund checking, then
            // an expired post time. A closed item hides the recommend and apply buttons and shows
            // the reason instead.
            boolean beClosed = false;
            if (onShelf == LesConst.ITEM_OFF) {
                beClosedTipView.setText(getString(R.string.info_offshelf));
                beClosed = true;
            } else if (onShelf == LesConst.ITEM_SUSPENDED) {
                beClosedTipView.setText(getString(R.string.on_shelf2));
                beClosed = true;
            } else if (onShelf == LesConst.ITEM_REFUND_CHECKING) {
                beClosedTipView.setText(getString(R.string.info_refunding));
                beClosed = true;
            } else if (postTimeStatus == 0) {
                beClosedTipView.setText(getString(R.string.info_expired));
                beClosed = true;
            }

            if (beClosed) {
                recommendNowBoxView.setVisibility(View.GONE);
                applyNowBoxView.setVisibility(View.GONE);
                beClosedTipView.setVisibility(View.VISIBLE);
            } else {
                recommendNowBoxView.setVisibility(View.VISIBLE);
                applyNowBoxView.setVisibility(View.VISIBLE);
                beClosedTipView.setVisibility(View.GONE);
                beClosedTipView.setText("");
            }

            // The participation box is shown whether or not the item is closed.
            partNowBoxView.setVisibility(View.VISIBLE);

            String timeBeginsDate = item.getString("time_begins_date_global").trim();
            String timeBeginsTime = item.getString("time_begins_time").trim();
            String timeEndsDate = item.getString("time_ends_date_global").trim();
            String timeEndsTime = item.getString("time_ends_time").trim();
            timeBeforeAfter = Utils.toIntValue(item.getString("time_before_after"));
            timeBeforeAfterText = item.getString("time_before_after_text").trim();

            // The time box is shown when either date exists and is never hidden here. Its
            // visibility later decides whether the apply branch checks timeBeforeAfter.
            if (!Utils.isNullOrEmpty(timeBeginsDate) || !Utils.isNullOrEmpty(timeEndsDate)) {
                proTimeBoxView.setVisibility(View.VISIBLE);
            }
            timeBeginsDateTextView.setText(timeBeginsDate);
            timeBeginsTimeTextView.setText(timeBeginsTime);
            timeEndsDateTextView.setText(timeEndsDate);
            timeEndsTimeTextView.setText(timeEndsTime);

            // Only the followed state is drawn here. The unfollowed look comes from the layout
            // until followHandler changes it.
            int adderFollowed = Utils.toIntValue(item.getString("adder_followed"));
            if (adderFollowed == 1) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Drawable drawable = followBtnView.getBackground();
                    drawable.setTint(context.getResources().getColor(R.color.lighter_gray));
                    followBtnView.setBackground(drawable);
                }
                followBtnView.setText(getResources().getString(R.string.follow_added));
                followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
            }

            // Only "p" is kept from boundary_price. A blank value leaves boundaryPriceLst as an
            // empty string.
            boundaryPriceLstSet = item.getString("boundary_price").trim();
            if (!Utils.isNullOrEmpty(boundaryPriceLstSet)) {
                JSONObject priceLstSetObj = new JSONObject(boundaryPriceLstSet);
                boundaryPriceLst = priceLstSetObj.getString("p");
            }

        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get product reviews, and set.
     */
    private void setReviewData(JSONArray reviews) {
        if (reviews == null || reviews.length() == 0) {
            return;
        }
        int size = reviews.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject item = reviews.getJSONObject(i);

                String name = item.getString("name");

                if (!name.equals(reviewField)) {
                    continue;
                }
                int reviewed = Utils.toIntValue(item.getString("reviewed"));
                String reviewToken = item.getString("review");
                String goodOneText = item.getString("good_review");
                String normalOneText = item.getString("normal_review");
                String badOneText = item.getString("bad_review");

                TextView goodOne = reviewDialogView.findViewById(R.id.goodOne);
                goodOne.setText(getResources().getString(R.string.review_text_1) + "・" + goodOneText);
                if (reviewed == 1 && goodOne.getTag().equals(reviewToken)) {
                    goodOne.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
                    goodOne.setTextColor(getResources().getColor(R.color.white));
                } else {
                    goodOne.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
                    goodOne.setTextColor(getResources().getColor(R.color.black));
                }

                TextView normalOne = reviewDialogView.findViewById(R.id.normalOne);
                normalOne.setText(getResources().getString(R.string.review_text_2) + "・" + normalOneText);
                if (reviewed == 1 && normalOne.getTag().equals(reviewToken)) {
                    normalOne.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
                    normalOne.setTextColor(getResources().getColor(R.color.white));
                } else {
                    normalOne.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
                    normalOne.setTextColor(getResources().getColor(R.color.black));
                }

                TextView badOne = reviewDialogView.findViewById(R.id.badOne);
                badOne.setText(getResources().getString(R.string.review_text_3) + "・" + badOneText);
                if (reviewed == 1 && badOne.getTag().equals(reviewToken)) {
                    badOne.setBackground(getResources().getDrawable(R.drawable.border_black_radius));
                    badOne.setTextColor(getResources().getColor(R.color.white));
                } else {
                    badOne.setBackground(getResources().getDrawable(R.drawable.border_only_light_gray_radius));
                    badOne.setTextColor(getResources().getColor(R.color.black));
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A missing "video_url" key throws and is caught, so the page then has no video slide. A
     * present, non-empty URL counts one slide, turns the slider on and adds the video view.
     */
    private void setVideo() {
        try {
            itemVideoUrl = item.getString("video_url").trim();
            if (Utils.isNullOrEmpty(itemVideoUrl)) {
                return;
            }
            // Counts the video slide in advance. listCoverPhotos later recomputes the total from
            // the flipper's child count, which by then includes this slide.
            coverPhotosCount++;

            proPhotosBoxView.setVisibility(View.VISIBLE);
            hasTopSlide = true;

            setProVideo(itemVideoUrl);
        } catch (Exception e) {
        }
    }

    int coverPhotosCount = 0;

    /**
     * Adds one slide per cover photo. GIF URLs go through loadImage and all others through Glide.
     * A load error on one image is ignored and its slide is still added.
     */
    private void listCoverPhotos(String coverPhotos) {
        if (Utils.isNullOrEmpty(coverPhotos)) {
            return;
        }

        try {
            JSONArray coverPhotosArr = new JSONArray(coverPhotos);
            if (coverPhotosArr.length() > 0) {
                proPhotosBoxView.setVisibility(View.VISIBLE);
                hasTopSlide = true;
            }

            // Worked example: with a video and 3 covers the flipper already holds 1 child, so the
            // total is 1 + 3 = 4. With no video it is 0 + 3 = 3.
            coverPhotosCount = itemPhotosFlipperView.getChildCount() + coverPhotosArr.length();

            for (int i = 0; i < coverPhotosArr.length(); i++) {
                View v = View.inflate(context, R.layout.slide_img_box, null);
                ImageView imageView = v.findViewById(R.id.itemPhoto);

                JSONObject photoItemObj = coverPhotosArr.getJSONObject(i);
                String src = photoItemObj.getString("url");

                try {
                    if (src.endsWith("gif") || src.endsWith("GIF")) {
                        loadImage(imageView, src);
                    } else {
                        Glide.with(context).load(src).into(imageView);
                    }
                } catch (Exception e) {
                }

                // The first cover becomes imageUrl. listProPhotos runs afterwards and replaces it
                // with the first detail photo when there is one.
                if (i == 0) {
                    imageUrl = src;
                }

                itemPhotosFlipperView.addView(v);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first AppConst.TOP_5 photos become large rows in photosBigView and the rest go to the
     * thumbnail grid. An empty array adds nothing, because both blocks need more photos than their
     * threshold.
     */
    private void listProPhotos(String proPhotos) {
        if (Utils.isNullOrEmpty(proPhotos)) {
            return;
        }

        try {
            JSONArray proPhotosArr = new JSONArray(proPhotos);
            if (proPhotosArr.length() > 0) {
                photosBigView.setVisibility(View.VISIBLE);

                JSONArray top5 = new JSONArray();
                int index = 0;
                // Leaves index as the last valid position. With 3 photos and a larger TOP_5,
                // positions 0 to 2 are copied, then i = 3 sets index to 2 and breaks. With at
                // least TOP_5 photos, index ends at TOP_5 - 1.
                for (int i = 0; i < AppConst.TOP_5; i++) {
                    if (i < proPhotosArr.length()) {
                        top5.put(proPhotosArr.getJSONObject(i));
                        index = i;
                    } else {
                        index = i - 1;
                        break;
                    }
                }

                for (int i = 0; i <= index; i++) {
                    JSONObject image = top5.getJSONObject(i);

                    if (i == 0) {
                        imageUrl = image.getString("url");
                    }

                    View v = View.inflate(context, R.layout.row_img_box, null);
                    // The position is written into the photo's JSON object, which becomes the
                    // view's tag. The listener reads "pos" back as the gallery start index.
                    image.put("pos", i + "");
                    ImageView imgView = v.findViewById(R.id.itemPhoto);
                    imgView.setTag(image);
                    imgView.setOnClickListener(activityListener);

                    String src = image.getString("url");

                    try {
                        if (src.endsWith("gif") || src.endsWith("GIF")) {
                            loadImage(imgView, src);
                        } else {
                            Glide.with(context).load(src).into(imgView);
                        }
                    } catch (Exception e) {
                    }

                    photosBigView.addView(v);
                }
            }

            // Photos after the first TOP_5 are copied into a separate array for the grid. The
            // click handler adds TOP_5 to a child_image position so it starts the gallery at the
            // right place.
            if (AppConst.TOP_5 < proPhotosArr.length()) {
                photosThumbView.setVisibility(View.VISIBLE);

                JSONArray extraPhotosArr = new JSONArray();
                for (int i = AppConst.TOP_5; i < proPhotosArr.length(); i++) {
                    extraPhotosArr.put(proPhotosArr.getJSONObject(i));
                }

                GridImageAdapter gridImageAdapter = new GridImageAdapter(context, R.layout.grid_image_item,
                        extraPhotosArr, activityListener);
                photosThumbView.setAdapter(gridImageAdapter);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Set photo counter
     */
    private void setPhotoCounter() {
        int curPos = itemPhotosFlipperView.getDisplayedChild();
        photoCounterView.setText((curPos + 1) + "/" + coverPhotosCount);
        photoCounterView.setVisibility(View.VISIBLE);
    }

    /**
     * Add the video slide to the photo flipper
     */
    private void setProVideo(String itemVideoUrl) {
        View v = LayoutInflater.from(context).inflate(R.layout.slide_video_box, null);
        videoItemBoxView = v.findViewById(R.id.videoItemBox);
        videoItemView = v.findViewById(R.id.videoItem);
        Glide.with(this).load(itemVideoUrl).into(videoItemView);
        itemPhotosFlipperView.addView(v);
    }

    /**
     * Moves between slides with the pos counter and setDisplayedChild rather than showNext and
     * showPrevious, so pos and the counter stay in step. Flings do nothing when there is at most
     * one slide.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            if (coverPhotosCount > 1) {
                try {
                    // A finger moving right to left advances. At the last slide it shows
                    // LAST_PHOTO and returns false. For example, with 3 slides and pos 2, a left
                    // swipe only shows the toast.
                    if (start.getX() > end.getX()) {
                        if (pos >= coverPhotosCount - 1) {
                            Toast.makeText(context, getResources().getString(R.string.LAST_PHOTO), Toast.LENGTH_SHORT)
                                    .show();
                            return false;
                        } else {
                            pos++;
                        }
                        itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
                        itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
                        itemPhotosFlipperView.setDisplayedChild(pos);
                        setPhotoCounter();
                    } else if (start.getX() < end.getX()) {
                        if (pos <= 0) {
                            Toast.makeText(context, getResources().getString(R.string.FIRST_PHOTO), Toast.LENGTH_SHORT)
                                    .show();
                            return false;
                        } else {
                            pos--;
                        }
                        itemPhotosFlipperView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
                        itemPhotosFlipperView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
                        itemPhotosFlipperView.setDisplayedChild(pos);
                        setPhotoCounter();
                    } else {
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * With a video, slide 0 opens ItemVideoGalleryActivity and later slides open the cover
         * gallery one index lower. For example, pos 2 gives start 1, the second cover. Without a
         * video, pos is passed as is. Each path returns false.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (coverPhotosCount <= 0) {
                return false;
            }
            if (pos == 0 && !Utils.isNullOrEmpty(itemVideoUrl)) {
                Bundle bundle = new Bundle();
                bundle.putString("video_url", itemVideoUrl);
                Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                int startIndex = pos;
                if (!Utils.isNullOrEmpty(itemVideoUrl) && pos > 0) {
                    startIndex = pos - 1;
                }
                Bundle bundle = new Bundle();
                bundle.putString("pro_id", proId + "");
                bundle.putString("start", startIndex + "");
                bundle.putString("entry_type", AppConst.COVER);
                Intent intent = new Intent(context, ProductPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            return false;
        }
    }

    /* Swipe gesture */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float touchY = ev.getRawY();
        if (hasTopSlide && 200 < touchY && touchY < 500) {
            /* Gesture*/
            boolean handled = gDetector.onTouchEvent(ev);
            return getWindow().superDispatchTouchEvent(ev) || handled;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gDetector.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    private void next() {

    }

    /* Favorite */
    private void favItem() {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("item_id", proId + "");

                String tString = new RequestWS().request(context, params,
                        LesConst.WEB_SERVICE_ROOT + "/app/addfavorite");
                Message msg = new Message();
                MsgWrapper.wrap(tString, msg);
                favItemHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Shown when the item is for members only. Cancelling finishes this activity. Confirming opens
     * the membership or circle screen and then also finishes it.
     */
    private void popupJoinCircleComfirmDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        // The dialog is built from the first inflated view only. Later calls inflate a new view
        // but reuse the existing dialog.
        if (joinCircleComfirmDialogView == null) {
            joinCircleComfirmDialogView = new CommonDialog(context, v);
        }

        TextView tipTextView = joinCircleComfirmDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.item_circle_join_notice));

        /* Cancel */
        TextView actCancel = joinCircleComfirmDialogView.findViewById(R.id.actCancel);
        actCancel.setText(getResources().getString(R.string.forget_it));
        actCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                joinCircleComfirmDialogView.cancel();
                finish();
            }
        });

        /* Confirm */
        TextView actConfirm = joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirm.setText(getResources().getString(R.string.join_us_now));
        actConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinCircleComfirmDialogView.cancel();

                // With no circle ids it opens OpenMembershipActivity. A single id (no comma) opens
                // CircleActivity, and a comma-separated list opens CircleListActivity with the
                // whole string.
                if (Utils.isNullOrEmpty(itemCircles)) {
                    Intent intent = new Intent(context, OpenMembershipActivity.class);
                    startActivity(intent);
                } else {
                    if (itemCircles.indexOf(",") == -1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("circle_id", itemCircles);
                        Intent intent = new Intent(context, CircleActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_list", itemCircles);
                        Intent intent = new Intent(context, CircleListActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }

                finish();
            }
        });
        joinCircleComfirmDialogView.show();
    }

    /**
     * Prepares the shared message dialog. Its input is reset, and its cancel and send buttons are
     * routed to activityListener, where finishBtn calls sendMsg.
     */
    private void popupSendMsgDialog(int msgType, String userName, String userId) {
        View v = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
        if (sendMsgDialogView == null) {
            sendMsgDialogView = new CommonDialog(context, v);
        }

        TextView pageTitleView = sendMsgDialogView.findViewById(R.id.pageTitle);
        pageTitleView.setText(getResources().getString(R.string.msg_seller_now));

        commonInpView = sendMsgDialogView.findViewById(R.id.msgInp);
        commonInpView.setText("");

        // Stores "<msgType><OBJECT_SP><userId>" on the input. sendMsg splits it back apart, so
        // OBJECT_SP must not appear inside either part.
        commonInpView.setTag(msgType + LesConst.OBJECT_SP + userId);

        // The message_to template has "#" replaced with "@" and each "T" replaced with the user
        // name. A template "#T" with the name "sam" gives "@sam".
        String hint = getResources().getString(R.string.message_to);
        hint = hint.replace("#", "@");
        hint = hint.replace("T", userName);
        commonInpView.setHint(hint);

        /* Cancel button */
        Button cancelBtn = sendMsgDialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(activityListener);

        /* Send button */
        TextView finishBtn = sendMsgDialogView.findViewById(R.id.finishBtn);
        finishBtn.setTag(userId);
        finishBtn.setOnClickListener(activityListener);

        sendMsgDialogView.show();
    }

    /**
     * An information dialog about the guarantee tag. Its button only closes it.
     */
    private void popupGuaranteeComfirmDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        if (guaranteeComfirmDialogView == null) {
            guaranteeComfirmDialogView = new CommonDialog(context, v);
        }
        TextView tipTextView = guaranteeComfirmDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.guarantee_notice));

        TextView confirmDialogBtn = guaranteeComfirmDialogView.findViewById(R.id.confirmDialogBtn);
        confirmDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guaranteeComfirmDialogView.cancel();
            }
        });
        guaranteeComfirmDialogView.show();
    }

    /**
     * Takes the part of the poster tag before OBJECT_SP. printProInfo sets a plain id, which
     * passes through unchanged. Guests get the login window instead.
     */
    public void msgSeller() {
        int msgType = LesConst.USER_TO_USER;

        String userId = proPosterView.getTag().toString();
        String[] userIds = userId.split(LesConst.OBJECT_SP);
        userId = userIds[0];
        String userName = proPosterView.getText().toString();

        if (AppConst.userState.isLoggedIn()) {
            popupSendMsgDialog(msgType, userName, userId);
        } else {
            popupLoginWindow(null);
        }

    }

    /**
     * Sends the typed text to the user encoded in the input's tag. Empty text shows a prompt and
     * keeps the dialog open. Otherwise the dialog closes as soon as the thread starts, and
     * msgHandler reports the result.
     */
    public void sendMsg() {
        EditText commentInp = sendMsgDialogView.findViewById(R.id.msgInp);
        String msgTag = commentInp.getTag().toString();
        String[] msgTags = msgTag.split(LesConst.OBJECT_SP);
        final String msgType = msgTags[0];
        final String userId = msgTags[1];
        final String answerInp = commentInp.getText().toString();

        if (Utils.isNullOrEmpty(answerInp)) {
            Toast.makeText(context, "请输入私信内容", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            new Thread() {
                @Override
                public void run() {
                    String tString = new SendMsgWS().request(context, null, msgType, userId, answerInp);
                    Message msg = new Message();
                    MsgWrapper.wrap(tString, msg);
                    msgHandler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendMsgDialogView.cancel();
    }

    /**
     * Sends a bargain offer to the poster. The offer must parse to more than 0 and fall within the
     * bound for the item type, and a reason is required. Each failed check returns with the dialog
     * still open.
     */
    public void sendBarginMsg() {
        final String msgType = "" + LesConst.USER_TO_USER_BARGIN;

        String[] userIds = proPosterView.getTag().toString().split(LesConst.OBJECT_SP);
        final String userId = userIds[0];

        EditText barginInp = barginDialogView.findViewById(R.id.barginInp);
        String myBarginForTheProduct = barginInp.getText().toString().trim();

        if (Utils.toFloatValue(myBarginForTheProduct) <= 0) {
            Toast.makeText(context, "价格必须大于0", Toast.LENGTH_SHORT).show();
            barginInp.requestFocus();
            return;
        }

        // Worked example with boundaryPriceLst "100": on a "buy" item an offer of 120 is refused.
        // On any type other than "auction" or "buy", an offer of 80 is refused. An "auction" item
        // skips the bound check.
        if ("auction".equals(itemType)) {
        } else if ("buy".equals(itemType)) {
            if (Utils.toFloatValue(boundaryPriceLst) < Utils.toFloatValue(myBarginForTheProduct)) {
                Toast.makeText(context, "超过最高价", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (Utils.toFloatValue(myBarginForTheProduct) < Utils.toFloatValue(boundaryPriceLst)) {
                Toast.makeText(context, "低于最低价", Toast.LENGTH_LONG).show();
                return;
            }
        }

        EditText commentInp = barginDialogView.findViewById(R.id.msgInp);
        String comment = commentInp.getText().toString();

        if (Utils.isNullOrEmpty(comment)) {
            Toast.makeText(context, getResources().getString(R.string.tell_reason), Toast.LENGTH_SHORT).show();
            commentInp.requestFocus();
            return;
        }

        // The payload joins the id, offer and reason with "#". For example, item 42, offer 95 and
        // reason "ok" give "42#95#ok".
        final String answerInp = proId + "#" + myBarginForTheProduct + "#" + comment;
        try {
            new Thread() {
                @Override
                public void run() {
                    String tString = new SendMsgWS().request(context, null, msgType, userId, answerInp);
                    Message msg = new Message();
                    MsgWrapper.wrap(tString, msg);
                    msgHandler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        barginDialogView.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Fills the top flipper with rows from the "rl" array and starts it flipping automatically. An
     * empty "rl" leaves the box hidden.
     */
    private void parseAppPromotions(Bundle bundle) {
        String rl = bundle.getString("rl");
        if (Utils.isNullOrEmpty(rl)) {
            return;
        }
        resultsBox4TopView.setVisibility(View.VISIBLE);
        try {
            /* Global promotions */
            JSONArray tempArr = new JSONArray(rl);
            JsonRowProductListAdapter proListAdapter = new JsonRowProductListAdapter(context, rootActivityListener,
                    tempArr, false, true);
            proListAdapter.addViews();
            List<View> list = proListAdapter.getItems();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    resultsBox4TopView.addView(list.get(i));
                }
            }
            resultsBox4TopView.startFlipping();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The report dialog is built once and reused. Its five options share one listener, which
     * closes the dialog and submits the tag of the tapped option as the report detail.
     */
    private void popupFlagDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);

        if (flagDialogView == null) {
            flagDialogView = new CommonDialog(context, v);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                flagDialogView.dismiss();
                String choose = (String) v.getTag();
                submitReportData(choose);
            }
        };

        RelativeLayout opt1 = flagDialogView.findViewById(R.id.opt1);
        opt1.setOnClickListener(onClickListener);

        RelativeLayout opt2 = flagDialogView.findViewById(R.id.opt2);
        opt2.setOnClickListener(onClickListener);

        RelativeLayout opt3 = flagDialogView.findViewById(R.id.opt3);
        opt3.setOnClickListener(onClickListener);

        RelativeLayout opt4 = flagDialogView.findViewById(R.id.opt4);
        opt4.setOnClickListener(onClickListener);

        RelativeLayout opt5 = flagDialogView.findViewById(R.id.opt5);
        opt5.setOnClickListener(onClickListener);

        LinearLayout closePopupInnerWrapper = flagDialogView.findViewById(R.id.closePopupInnerWrapper);
        closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                flagDialogView.dismiss();
            }
        });

        flagDialogView.show();
    }

    /**
     * Posts the item id, type "product" and the chosen detail to /profile/addflag on a new thread.
     * postReportDataHandler shows the outcome.
     */
    private void submitReportData(final String choose) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                Map<String, String> params = new HashMap<>();
                params.put("item_id", proId + "");
                params.put("type", "product");
                params.put("detail", choose + "");

                String reportRet = new RequestWS().request(context, params,
                        LesConst.WEB_SERVICE_ROOT + "/profile/addflag");
                Message msg = new Message();
                MsgWrapper.wrap(reportRet, msg);
                postReportDataHandler.sendMessage(msg);

                Looper.myLooper().quit();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Posts the item id, reviewField and the choice to /app/addreview. postReviewDataHandler
     * stores and redraws the returned reviews.
     */
    private void submitReviewData(final String choice) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                Map<String, String> params = new HashMap<>();
                params.put("item_id", proId + "");
                params.put("review_field", reviewField);
                params.put("review", choice);

                String reviewRet = new RequestWS().request(context, params,
                        LesConst.WEB_SERVICE_ROOT + "/app/addreview");
                Message msg = new Message();
                MsgWrapper.wrap(reviewRet, msg);
                postReviewDataHandler.sendMessage(msg);

                Looper.myLooper().quit();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Posts posterId to /users/item/follow. The server decides the new follow state, and
     * followHandler redraws the button from it.
     */
    public void followUser() {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", posterId + "");

                String followRet = new RequestWS().request(context, params,
                        LesConst.WEB_SERVICE_ROOT + "/users/item/follow");
                Message msg = new Message();
                MsgWrapper.wrap(followRet, msg);
                followHandler.sendMessage(msg);
            }
        }.start();
    }

    /* Single item opts */
    TransparentDialog singleItemOptsDialogView = null;
    TransparentDialog singleItemInteractionsDialogView = null;

    /**
     * Shows the options sheet for this item. The offer and check counts come from "offer_count"
     * and "check_count", default to 0, and get the "times" suffix (for example 3 followed by that
     * word). Its rows are routed to activityListener.
     */
    protected void showSingleJsonItemOpts() {
        if (null == singleItemOptsDialogView) {
            View v = LayoutInflater.from(context).inflate(R.layout.single_product_opts_box, null);
            singleItemOptsDialogView = new TransparentDialog(context, v);
        } else {
            singleItemOptsDialogView.dismiss();
        }
        singleItemOptsDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        try {
            int offerCount = 0;
            if (item != null && item.has("offer_count")) {
                offerCount = Utils.toIntValue(item.getString("offer_count"), 0);
            }

            int checkCount = 0;
            if (item != null && item.has("check_count")) {
                checkCount = Utils.toIntValue(item.getString("check_count"), 0);
            }

            /* Offer */
            RelativeLayout optOfferBox = singleItemOptsDialogView.findViewById(R.id.optOfferBox);
            optOfferBox.setOnClickListener(activityListener);

            TextView optOfferCount = singleItemOptsDialogView.findViewById(R.id.optOfferCount);
            optOfferCount.setText(offerCount + context.getResources().getString(R.string.times));

            /* Check */
            RelativeLayout optCheckBox = singleItemOptsDialogView.findViewById(R.id.optCheckBox);
            optCheckBox.setOnClickListener(activityListener);

            TextView optCheckCount = singleItemOptsDialogView.findViewById(R.id.optCheckCount);
            optCheckCount.setText(checkCount + context.getResources().getString(R.string.times));

            /* Msg */
            RelativeLayout msgBox = singleItemOptsDialogView.findViewById(R.id.msgBox);
            msgBox.setOnClickListener(activityListener);

            /* Post similar */
            RelativeLayout postSimilarBox = singleItemOptsDialogView.findViewById(R.id.postSimilarBox);
            postSimilarBox.setOnClickListener(activityListener);

            /* Report */
            RelativeLayout reportBox = singleItemOptsDialogView.findViewById(R.id.reportBox);
            reportBox.setOnClickListener(activityListener);

            ImageView closeBtn = singleItemOptsDialogView.findViewById(R.id.closePopup);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    singleItemOptsDialogView.dismiss();
                }
            });
            singleItemOptsDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the options sheet first so the two sheets never show together, then opens the
     * interaction input. Its submit button is handled by activityListener.
     */
    protected void showSingleJsonItemInteractions() {
        if (null != singleItemOptsDialogView) {
            singleItemOptsDialogView.cancel();
        }

        if (null == singleItemInteractionsDialogView) {
            View v = LayoutInflater.from(context).inflate(R.layout.interaction_box, null);
            singleItemInteractionsDialogView = new TransparentDialog(context, v);
        } else {
            singleItemInteractionsDialogView.dismiss();
        }
        singleItemInteractionsDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        try {
            TextView submitInteractionBtn = singleItemInteractionsDialogView.findViewById(R.id.submitInteractionBtn);
            submitInteractionBtn.setOnClickListener(activityListener);

            TextView closeBtn = singleItemInteractionsDialogView.findViewById(R.id.closePopup);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    singleItemInteractionsDialogView.cancel();
                }
            });
            singleItemInteractionsDialogView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the interaction parameters through AddInteractionWS on a new thread.
     * singlePostInteractionHandler reports the result.
     */
    private void postSingleInteractionData(final Map<String, String> params) {
        new Thread() {
            @Override
            public void run() {
                String tString = new AddInteractionWS().request(context, params);
                Message msg = new Message();
                MsgWrapper.wrap(tString, msg);
                singlePostInteractionHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * An empty tip keeps the layout's text. The confirm button opens
     * TransactionQualitySettingsActivity and closes the dialog. The dialog is built from the first
     * inflated view only.
     */
    public void popupQualityConfirmWindow(String tip) {
        View v = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        TextView tipTextView = v.findViewById(R.id.tipText);
        if (!Utils.isNullOrEmpty(tip)) {
            tipTextView.setText(tip);
        }
        TextView confirmDialogBtn = v.findViewById(R.id.confirmDialogBtn);
        confirmDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                Intent intent = new Intent(context, TransactionQualitySettingsActivity.class);
                startActivity(intent);

                confirmDialogView.cancel();
            }
        });
        if (confirmDialogView == null) {
            confirmDialogView = new CommonDialog(context, v);
        }
        confirmDialogView.show();
    }

    private CommonDialog weixinQqCopyDoneDialogView;

    /**
     * Informs the user that text was copied. The dialog is built once and its button only closes
     * it.
     */
    private void popupTextCopyDoneDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        if (weixinQqCopyDoneDialogView == null) {
            weixinQqCopyDoneDialogView = new CommonDialog(context, v);
        }
        TextView tipTextView = weixinQqCopyDoneDialogView.findViewById(R.id.tipText);
        tipTextView.setText(getResources().getString(R.string.weixin_qq_copy_done));

        TextView confirmDialogBtn = weixinQqCopyDoneDialogView.findViewById(R.id.confirmDialogBtn);
        confirmDialogBtn.setText(getResources().getString(R.string.iknow));
        confirmDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weixinQqCopyDoneDialogView.cancel();
            }
        });
        weixinQqCopyDoneDialogView.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.product_top_menu, menu);
        return true;
    }

    /**
     * The share item calls shareProduct and the wish item calls favItem. The menu path does not
     * check login first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            shareProduct();
            return true;
        } else if (id == R.id.action_wish) {
            favItem();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String itemType;

    private CommonDialog dialComfirmDialogView, delComfirmDialogView, contactsComfirmDialogView;

    private CommonDialog sendMsgDialogView;

    /**
     * Single click handler for the whole page, its dialogs and the adapter rows, chosen by view
     * id. Branches that act on the user's behalf send guests to popupLoginWindow first.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.seeAllPosts == v.getId()) {
                String userId = v.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            } else if (R.id.followBtn == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    followUser();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.contactItemPoster == v.getId()) {
                // Contacting the poster is refused with a toast if the poster is on the user's own
                // blacklist, or if the poster blocks the user. Both lists are comma-separated and
                // checked in that order before MyInteractionItemActivity opens.
                if (AppConst.userState.isLoggedIn()) {
                    String myStrBlackList = AppConst.userState.getBlackList();
                    String myStrBlocks = AppConst.userState.getBlockers();

                    if (Utils.containsItems(myStrBlackList, posterId + "", ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (Utils.containsItems(myStrBlocks, posterId + "", ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", posterId);
                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.cancelBtn == v.getId()) {
                if (null != sendMsgDialogView) {
                    sendMsgDialogView.dismiss();
                }
            } else if (R.id.finishBtn == v.getId()) {
                sendMsg();
            } else if (R.id.shareItemBox == v.getId() || R.id.shareBtn == v.getId()) {
                // Fills the share fields read by shareProduct. The description is built from the
                // title, price label, currency and priceLst, the app name and the product URL.
                itemId = proId + "";
                title = proTitleView.getText().toString();
                itemTypeShare = AppConst.INTERACTION_PRODUCT;
                targetUrl = LesConst.WEBSITE_ROOT + "products/" + proId;
                description = title + " " + getString(R.string.price)
                        + context.getResources().getString(R.string.money_rmb)
                        + priceLst + " - " + getString(R.string.app_name) + " - " + targetUrl;
                if (!Utils.isNullOrEmpty(proPhotos)) {
                    // When the photos string is non-empty, the image URL becomes WEBSITE_ROOT plus
                    // the first segment of proPhotos split on OBJECT_SP. This replaces the
                    // imageUrl set while the photos were laid out.
                    String[] photosArr = proPhotos.split(LesConst.OBJECT_SP);
                    imageUrl = LesConst.WEBSITE_ROOT  + photosArr[0];
                }
                shareProduct();
            } else if (R.id.favItemBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    favItem();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.contactSeller == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    String myStrBlackList = AppConst.userState.getBlackList();
                    String myStrBlocks = AppConst.userState.getBlockers();

                    if (Utils.containsItems(myStrBlackList, posterId + "", ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (Utils.containsItems(myStrBlocks, posterId + "", ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", posterId);
                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.optOfferBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    if (null != singleItemOptsDialogView) {
                        singleItemOptsDialogView.cancel();
                    }
                    if (item != null) {
                        popupItemOfferDialog(item);
                    }
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.optCheckBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    if (null != singleItemOptsDialogView) {
                        singleItemOptsDialogView.cancel();
                    }
                    if (item != null) {
                        popupItemCheckDialog(item);
                    }
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.msgBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    String myStrBlackList = AppConst.userState.getBlackList();
                    String myStrBlocks = AppConst.userState.getBlockers();

                    if (Utils.containsItems(myStrBlackList, posterId + "", ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (Utils.containsItems(myStrBlocks, posterId + "", ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", posterId);
                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.postSimilarBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    if (item == null) {
                        Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    try {
                        /* 所有跳转过来的产品的productType都是DIGITAL */
                        AppConst.proEditState.clear();
                        AppConst.proEditState.setProductType(AppConst.DIGITAL);

                        String cats = item.getString("cat_ids");
                        String catsName = item.getString("cats");
                        String tags = item.getString("tags");
                        AppConst.proEditState.setCats(cats);
                        AppConst.proEditState.setCatsName(catsName);
                        AppConst.proEditState.setTags(tags);

                        goToProductCreate(item);
                    } catch (Exception e) {
                        Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.reportBox == v.getId() || R.id.itemFlag == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    popupFlagDialog();
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.submitInteractionBtn == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    try {
                        // The trimmed comment must not be empty. It is sent with this item as the
                        // target and the poster as the notification receiver, and the input is
                        // cleared right after the request thread starts.
                        EditText commentInp = singleItemInteractionsDialogView.findViewById(R.id.msgInp);
                        String comment = commentInp.getText().toString().trim();

                        if (Utils.isNullOrEmpty(comment)) {
                            Toast.makeText(context, getResources().getString(R.string.input_empty), Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        String itemId = proId + "";
                        String itemType = AppConst.INTERACTION_PRODUCT;
                        String msgType = AppConst.INTERACTION_MESSAGE_MSG;
                        String notification_user_id = posterId;

                        Map<String, String> params = new HashMap<>();
                        params.put("item_id", itemId);
                        params.put("item_type", itemType);
                        params.put("detail", comment);
                        params.put("msg_type", msgType);
                        params.put("notification_user_id", notification_user_id);

                        postSingleInteractionData(params);
                        commentInp.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.recommendNow == v.getId() || R.id.applyNow == v.getId()) {
                // Checks run in this order, and the first failure stops: login, transaction
                // quality, shelf state, buying one's own item, inventory above 0, the block lists,
                // then the time window. Only after all of them does ApplyActivity open, with the
                // apply type taken from the tapped button's tag.
                if (!AppConst.userState.isLoggedIn()) {
                    popupLoginWindow(null);
                    return;
                }

                if (myTransactionQuality == 0) {
                    popupQualityConfirmWindow(getString(R.string.pls_unlock_digital_quality_notice));
                    return;
                }

                if (onShelf == LesConst.ITEM_OFF) {
                    popupConfirmWindow(getString(R.string.info_off_shelf));
                    return;
                } else if (onShelf == LesConst.ITEM_SUSPENDED) {
                    popupConfirmWindow(getString(R.string.info_suspended_shelf));
                    return;
                } else if (onShelf == LesConst.ITEM_REFUND_CHECKING) {
                    popupConfirmWindow(getString(R.string.info_refund_shelf));
                    return;
                }

                if (AppConst.userState.getUserId() == Utils.toLongValue(posterId)) {
                    popupConfirmWindow(getResources().getString(R.string.cannot_buy_self));
                    return;
                }

                if (proInventory <= 0) {
                    Toast.makeText(context, getString(R.string.inventory_tag0), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!Utils.isNullOrEmpty(posterId)) {
                    String blackList = AppConst.userState.getBlackList();
                    if (Utils.containsItems(blackList, posterId + "", ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String blockers = AppConst.userState.getBlockers();
                    if (Utils.containsItems(blockers, posterId + "", ",")) {
                        Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The time window is checked only when the time box is visible, meaning the item
                // has a begin or end date. A value of 0 means not started and 2 means ended.
                if (proTimeBoxView.getVisibility() == View.VISIBLE) {
                    if (timeBeforeAfter == 0) {
                        Toast.makeText(context, getString(R.string.not_start), Toast.LENGTH_LONG).show();
                        return;
                    } else if (timeBeforeAfter == 2) {
                        Toast.makeText(context, getString(R.string.ended), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                String applyType = (String) v.getTag();

                Bundle bundle = new Bundle();
                bundle.putString("pro_id", proId + "");
                bundle.putString("inventory", proInventory + "");
                bundle.putString("quantity", quantity + "");
                bundle.putString("price", priceLst);
                bundle.putString("apply_type", applyType);

                Intent intent = new Intent(context, ApplyActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.recommendBox == v.getId()) {
                // A related item's row opens ApplyActivity in linking mode with quantity 1. The
                // price is the "p" of its price JSON, or empty when that field is blank. Any parse
                // error is ignored and nothing opens.
                try {
                    JSONObject recommended = (JSONObject) v.getTag();

                    String id = recommended.get("id") + "";

                    String inventory = "0";
                    if (recommended.has("inventory")) {
                        inventory = recommended.get("inventory") + "";
                    }

                    String tmpPrice = recommended.getString("price").trim();
                    String p = "";
                    if (!Utils.isNullOrEmpty(tmpPrice)) {
                        JSONObject priceObj = new JSONObject(tmpPrice);
                        p = priceObj.getString("p");
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("pro_id", id + "");
                    bundle.putString("inventory", inventory + "");
                    bundle.putString("quantity", "1");
                    bundle.putString("price", p);
                    bundle.putString("apply_type", AppConst.LINKING);

                    Intent intent = new Intent(context, ApplyActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                }
            } else if (R.id.posterPhoto == v.getId() || R.id.posterName == v.getId() || R.id.adderPhoto == v.getId()
                    || R.id.adderName == v.getId() || R.id.adderPhoto0 == v.getId()
                    || R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId()
                    || R.id.posterName1 == v.getId()) {
                String userId = v.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
                // Toggles a list row's favourite at once, before the server replies. For example,
                // tag "on42" with count 7 becomes "off42" with count 6, and the row's id (42 here)
                // is passed to favPro. The local proId shadows the field.
                if (!AppConst.userState.isLoggedIn()) {
                    popupLoginWindow(null);
                    return;
                }
                String tag = v.getTag().toString();
                String proId = tag.replace("on", "").replace("off", "");

                // The count view is looked up under each of the three ids used by single and
                // two-column rows, in the parent of the tapped icon.
                TextView favsCountView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount);
                if (favsCountView == null) {
                    favsCountView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount0);
                }
                if (favsCountView == null) {
                    favsCountView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount1);
                }
                int favsCount = Utils.toIntValue(favsCountView.getText());
                if (tag.startsWith("on")) {
                    favsCountView.setText((favsCount - 1) + "");
                    ImageView favsIcon = (ImageView) v;
                    favsIcon.setImageResource(R.drawable.wish_off);
                    favsIcon.setTag("off" + proId);
                    favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
                } else {
                    favsCountView.setText((favsCount + 1) + "");
                    ImageView favsIcon = (ImageView) v;
                    favsIcon.setImageResource(R.drawable.wish_on);
                    favsIcon.setTag("on" + proId);
                    favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
                }
                favPro(proId);
            } else if (R.id.proItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
                JSONObject rrl = (JSONObject) v.getTag();
                goToProduct(rrl);
            } else if (R.id.adItem == v.getId()) {
                // An ad tag holding a URL opens it with ACTION_VIEW. An empty tag does nothing.
                String url = (String) v.getTag();
                if (Utils.isNullOrEmpty(url)) {
                    return;
                }
                Uri webPage = Uri.parse(url);
                Intent webIntent = new Intent();
                webIntent.setAction(Intent.ACTION_VIEW);
                webIntent.setData(webPage);
                startActivity(webIntent);
            } else if (R.id.itemText == v.getId()) {
                // A link item is opened with ACTION_VIEW. If startActivity throws, for example
                // when no app can handle it, the link is copied to the clipboard and the user is
                // told.
                String link = (String) v.getTag();
                if (Utils.isNullOrEmpty(link)) {
                    return;
                }
                try {
                    Uri webPage = Uri.parse(link);
                    Intent webIntent = new Intent();
                    webIntent.setAction(Intent.ACTION_VIEW);
                    webIntent.setData(webPage);
                    startActivity(webIntent);
                } catch (Exception e) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", link);
                    cm.setPrimaryClip(mClipData);

                    popupConfirmWindow(getString(R.string.link_copied));
                }
            } else if (R.id.refreshBtn == v.getId()) {
                // Retry opens a new ProductActivity for the same id. This instance is not
                // finished, so it stays on the back stack.
                Bundle bundle = new Bundle();
                bundle.putString("pro_id", proId + "");
                Intent intent = new Intent(context, ProductActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.itemGuaranteeTag == v.getId()) {
                popupGuaranteeComfirmDialog();
            } else if (R.id.itemPhoto == v.getId() || R.id.child_image == v.getId()) {
                // Opens the detail-photo gallery at the tapped position. A large row uses its
                // "pos" directly. A grid child_image is offset by TOP_5, because the grid holds
                // only the photos after the first TOP_5.
                JSONObject image = (JSONObject) v.getTag();

                int pos = 0;
                if (image.has("pos")) {
                    try {
                        pos = Utils.toIntValue(image.getString("pos"), 0);
                    } catch (Exception e) {
                    }
                }
                if (R.id.child_image == v.getId()) {
                    pos = pos + AppConst.TOP_5;
                }

                Bundle bundle = new Bundle();
                bundle.putString("pro_id", proId + "");
                bundle.putString("start", pos + "");
                bundle.putString("entry_type", AppConst.DETAILS);
                Intent intent = new Intent(context, ProductPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Handles the description WebView. It sends tapped links to WebPageActivity and, after each
     * load, injects a script that opens images through the "imagelistener" interface.
     */
    class WebViewClientMonitor extends WebViewClient {
        private WebView view;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Bundle bundle = new Bundle();
            String url2 = url;
            // For redirect links, the WEBSITE_ROOT + "redir?url=" prefix is removed and the rest
            // is UTF-8 decoded. So "<root>redir?url=<encoded target>" opens the decoded target.
            // Returning true stops the WebView from loading the URL itself.
            if (url.indexOf("/redir") != -1) {
                url2 = Utils.decodeUTF8(url.replace(LesConst.WEBSITE_ROOT + "redir?url=", ""));
            }
            url2 = Utils.filterHttp(url2);
            bundle.putString("url", url2);
            Intent intent = new Intent(context, WebPageActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs the injection after the page has finished, when the img elements exist. It
            // relies on onPageStarted having stored the view first.
            addImageClickListner();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps the WebView for addImageClickListner and turns on JavaScript so the injected
            // script can run.
            this.view = view;
            WebSettings webSettings = view.getSettings();
            webSettings.setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public void onSelectionStart(WebView webView) {
        }

        /**
         * Add Image ClickListner.
         */
        private void addImageClickListner() {
            // The script binds each img element's onclick to
            // window.imagelistener.openImage(this.src). Images added to the page later do not get
            // the handler.
            view.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); "
                    + "for(var i=0;i<objs.length;i++)  " + "{" + "    objs[i].onclick=function()  " + "    {  "
                    + "          window.imagelistener.openImage(this.src);  " + "    }  " + "}})()");
        }
    }

    /**
     * An Html.ImageGetter whose getDrawable starts a background fetch and returns null, so Html
     * renders no image inline. A fetched non-null drawable is handed to shareTo.
     */
    protected class URLImageGetter implements Html.ImageGetter {
        Context context;
        TextView textView;

        public URLImageGetter(Context context, TextView textView) {
            this.context = context;
            this.textView = textView;
        }

        @Override
        public Drawable getDrawable(String source) {
            new ImageGetterAsyncTask().execute(source);

            return null;
        }

        public Rect getDefaultImageBounds(Context context) {
            // The default bounds are the display width by three quarters of it. A 1080-pixel-wide
            // display gives 1080 by 810.
            int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
            int height = width * 3 / 4;
            Rect mDefaultImageBounds = new Rect(0, 0, width, height);
            return mDefaultImageBounds;
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

            @Override
            protected void onPostExecute(Drawable result) {
                if (result != null) {
                    shareTo(result);
                }
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                return fetchDrawable(source);
            }

            // getting image source
            public Drawable fetchDrawable(String urlString) {
                Drawable drawable = null;
                try {
                    URL url = new URL(urlString);

                    Drawable streamDrawable = Drawable.createFromResourceStream(
                            context.getResources(), null, url.openStream(), "", null);

                    Bitmap bitmap1 = ImageUtil.drawableToBitmap(streamDrawable);
                    maxZoom(bitmap1);
                    drawable = new BitmapDrawable(getResources(), bitmap1);
                } catch (Exception e) {
                    return null;
                }

                Rect defaultImageBounds = getDefaultImageBounds(context);
                int w = defaultImageBounds.width();
                int h = defaultImageBounds.height();

                // The scale uses the larger of the two overflow ratios and never goes below 1, so
                // images shrink to fit but are never enlarged. Example: 2160x1080 against 1080x810
                // gives ratios 2 and 1.33, so the bounds become 1080x540. A 500x300 image keeps
                // its size.
                double wRatio = drawable.getIntrinsicWidth() / (double) w;
                double hRatio = drawable.getIntrinsicHeight() / (double) h;
                double ratio = (wRatio > hRatio ? wRatio : hRatio);
                if (ratio < 1) {
                    ratio = 1f;
                }
                int newWidth = (int) (drawable.getIntrinsicWidth() / ratio);
                int newHeight = (int) (drawable.getIntrinsicHeight() / ratio);
                drawable.setBounds(0, 0, newWidth, newHeight);
                return drawable;
            }
        }
    }

    /**
     * Shares a plain-text message (a fixed prefix, the title and the product URL) through the
     * system chooser. It also puts the text into the "sms_body" and "Kdescription" extras.
     * NEW_TASK is set on the intent, and a failure to start the chooser is only printed.
     */
    private void shareTo(Drawable result) {
        String title = proTitleView.getText().toString();
        String itemUrl = LesConst.WEBSITE_ROOT + "products/" + proId;
        String content = "「源狩交易推荐」" + title + " " + itemUrl;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.putExtra("sms_body", content);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Kdescription", content);
        intent.setType("text/plain");
        try {
            startActivity(Intent.createChooser(intent, "分享至"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
