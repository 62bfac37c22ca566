/*
 * Shows the signed-in user's recommendation orders as a paged list, lets them narrow it with three
 * filters and acts on single rows. Filter state sits in string fields that pullData sends to the
 * orders service; each filter change restarts at offset 0 through PullThread, and scrolling onto
 * the footer asks loadMore for the next page. Every network call runs on its own thread and posts
 * a Message to one of five handlers built in onCreateView, so onCreateView must run before any
 * request starts. Those handlers then edit the JSONArray held by the adapter, in place or by
 * replacing it, and redraw it. One click listener serves the screen, the list rows and the pop-up
 * dialogs, and reads each row's data from view tags.
 */
package com.xyz.fragments;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.xyz.adapter.MyRecommendsAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.profile.contract.AddContractActivity;
import com.xyz.resourcehunter.profile.recommend.RecommendInteractionsActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the scroll listener so that stopping the list with its footer in view triggers the
 * next page.
 */
public class RecommendListFragment extends FragmentBase implements AbsListView.OnScrollListener {

    /**
     * Box holding the two item-type toggles; each toggle's tag is the apply type it filters on,
     * and resetPage sets its icon to picked or not picked.
     */
    private LinearLayout itemTypeBoxView;
    private LinearLayout itemTypeLinkingView;
    private ImageView itemTypeLinkingIconView;
    private LinearLayout itemTypeRecommendView;
    private ImageView itemTypeRecommendIconView;

    /**
     * Switch buttons whose tags become filterBy; the selected one is drawn larger and bold.
     */
    private Button btnAllView;
    private Button btnMineView;
    private Button btnMailboxView;

    /**
     * Gets one footer view in onCreateView, so list positions run one past the adapter's rows.
     */
    private ListView listViewView;
    private ImageView refreshBtnView;

    private LinearLayout resultListBoxView;
    private LinearLayout switchBoxView;
    private LinearLayout resultListLoadingBoxView;

    /**
     * Set once the first pull has started, either in onCreateView or in onResume, so that onResume
     * does not pull a second time.
     */
    private boolean firstLoaded = false;
    private CardView loadFailedBoxView;
    private TextView loadFailedTextView;
    private TextView allTabView;
    private TextView unacceptedTabView;
    private TextView doingTabView;
    private TextView rejectedTabView;
    private TextView successTabView;
    private TextView failTabView;
    private TextView cancelTabView;

    /**
     * Created and shown by manageOrder, then cancelled by manageOrderHandler when the update
     * answer arrives.
     */
    public Dialog loadingDialog;

    /**
     * Footer with a spinning image; shown while a further page loads and hidden by
     * moreResultsHandler.
     */
    private View loadMoreView;

    private String subject = "";
    public String paymentId = "";

    private CardView noLoginGuideBoxView;
    private Button loginView;

    private MyRecommendsAdapter adapter;

    private LinearLayout tabBoxView;
    private Button exploreBtnView;

    private CardView noResultsFoundBoxView;

    /**
     * All three dialogs are created on first use and reused after that; their buttons are rebound
     * each time they are shown.
     */
    private TransparentDialog confirmCloseItemDialogView;
    private CommonDialog confirmManageOrderDialogView;
    private CommonDialog delConfirmDialogView;

    /**
     * Each handler receives the Message from one kind of background request: first page, further
     * page, status change, apply-type change and removal.
     */
    private Handler respHandler;
    private Handler moreResultsHandler;
    private Handler manageOrderHandler;
    private Handler updateApplyTypeHandler;
    private Handler delItemHandler;

    /**
     * Sent as apply_type; empty means no apply-type filter, and clicking the selected toggle again
     * sets it back to empty.
     */
    private String applyType = "";
    /**
     * Sent as filter_by and taken from the tag of the switch button last clicked.
     */
    private String filterBy = "";
    /**
     * Sent as status and taken from the tag of the status tab last clicked.
     */
    private String filterType = "";
    /**
     * Total count reported with the first page; loadMore makes no request once the offset reaches
     * it.
     */
    private int itemCount = 0;
    /**
     * Id and status of the row last acted on; set by the continue, agree, disagree and close
     * branches just before they are used.
     */
    private String lastNewStatus = null;
    private String lastItemId = null;

    /**
     * Becomes false once a page comes back shorter than TOP_15, and from then on loadMore does
     * nothing until a new first page is loaded.
     */
    private boolean hasMore = true;

    /**
     * Keeps more than one further-page request from running at once: set in onScrollStateChanged,
     * and cleared by loadMore when it declines or by moreResultsHandler.
     */
    private boolean loading = false;

    JSONArray orderStats = null;

    private int visibleLastIndex = 0; // 最后的可视项索引
    private int visibleItemCount; // 当前窗口可见项总数

    /**
     * Shown after each filter change and cancelled by respHandler whatever the outcome.
     */
    public Dialog loadingTabDialog;

    /**
     * Binds every view to the shared click listener and adds the footer. It also marks the order
     * check, sets up the login or loading state and builds the five handlers. When the user is
     * already signed in, it starts the first pull here.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Kept in fields because the background threads and the handlers use them after this
        // method returns.
        context = getContext();
        act = getActivity();

        subject = getResources().getString(R.string.my_recommends);
        //设置 layout
        View vContent = inflater.inflate(R.layout.activity_recommend_list, container, false);

        noLoginGuideBoxView = vContent.findViewById(R.id.noLoginGuideBox);
        loginView = vContent.findViewById(R.id.login);
        loginView.setOnClickListener(activityListener);
        resultListLoadingBoxView = vContent.findViewById(R.id.resultListLoadingBox);
        resultListBoxView = vContent.findViewById(R.id.resultListBox);
        switchBoxView = vContent.findViewById(R.id.switchBox);
        btnAllView = vContent.findViewById(R.id.btnAll);
        btnAllView.setOnClickListener(activityListener);
        // The All switch and the All status tab start out styled as selected, with the same bold
        // style the click branches give a selected control.
        btnAllView.setTypeface(null, Typeface.BOLD);
        btnAllView.setTextSize(18);
        btnMineView = vContent.findViewById(R.id.btnMine);
        btnMineView.setOnClickListener(activityListener);
        btnMailboxView = vContent.findViewById(R.id.btnMailbox);
        btnMailboxView.setOnClickListener(activityListener);

        itemTypeBoxView = vContent.findViewById(R.id.itemTypeBox);
        itemTypeLinkingView = vContent.findViewById(R.id.itemTypeLinking);
        itemTypeLinkingView.setOnClickListener(activityListener);
        itemTypeLinkingIconView = vContent.findViewById(R.id.itemTypeLinkingIcon);
        itemTypeRecommendView = vContent.findViewById(R.id.itemTypeRecommend);
        itemTypeRecommendView.setOnClickListener(activityListener);
        itemTypeRecommendIconView = vContent.findViewById(R.id.itemTypeRecommendIcon);

        noResultsFoundBoxView = vContent.findViewById(R.id.noResultsFoundBox);
        exploreBtnView = vContent.findViewById(R.id.exploreBtn);
        exploreBtnView.setOnClickListener(activityListener);
        tabBoxView = vContent.findViewById(R.id.tabBox);
        allTabView = vContent.findViewById(R.id.allTab);
        allTabView.setOnClickListener(activityListener);
        allTabView.setTypeface(null, Typeface.BOLD);
        allTabView.setTextSize(18);
        unacceptedTabView = vContent.findViewById(R.id.unacceptedTab);
        unacceptedTabView.setOnClickListener(activityListener);
        doingTabView = vContent.findViewById(R.id.doingTab);
        doingTabView.setOnClickListener(activityListener);
        rejectedTabView = vContent.findViewById(R.id.rejectedTab);
        rejectedTabView.setOnClickListener(activityListener);
        successTabView = vContent.findViewById(R.id.successTab);
        successTabView.setOnClickListener(activityListener);
        failTabView = vContent.findViewById(R.id.failTab);
        failTabView.setOnClickListener(activityListener);
        cancelTabView = vContent.findViewById(R.id.cancelTab);
        cancelTabView.setOnClickListener(activityListener);

        listViewView = vContent.findViewById(R.id.listView);
        //footer
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        // The spinner animation starts once here and keeps running whether the footer is shown or
        // hidden.
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);

        refreshBtnView = vContent.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        loadFailedBoxView = vContent.findViewById(R.id.loadFailedBox);
        loadFailedTextView = vContent.findViewById(R.id.loadFailedText);

        // When a last login name is stored, writes YES under that name plus ORDER_CHECK into the
        // shared user stats object. A failing put is only printed, and a missing stats object
        // skips the write.
        String loginName = Utils.readFile("last_login.resourcehunter.ini");
        if (!Utils.isNullOrEmpty(loginName)) {
            JSONObject uStats = AppConst.userState.getStatsObj();
            if (uStats != null) {
                try {
                    uStats.put(loginName + AppConst.ORDER_CHECK, LesConst.YES);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Signed-in users see the loading box until the first answer arrives; others see the login
        // guide instead.
        if (AppConst.userState.isLoggedIn()) {
            noLoginGuideBoxView.setVisibility(View.GONE);
            resultListLoadingBoxView.setVisibility(View.VISIBLE);
        } else {
            noLoginGuideBoxView.setVisibility(View.VISIBLE);
            resultListLoadingBoxView.setVisibility(View.GONE);
        }

        // Handles the first page. It always hides the loading box and cancels the tab dialog
        // first, so neither stays open after an error. A failure that carries LOGGED_IN returns
        // silently, any other failure shows the connection message, and an exception while reading
        // shows the data-unloaded message.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                resultListLoadingBoxView.setVisibility(View.GONE);

                if (loadingTabDialog != null) loadingTabDialog.cancel();

                try {
                    int code = msg.what;
                    Bundle b = msg.getData();

                    if (code == LesConst.YES) {
                        readInitialResults(b);
                    } else {
                        String notLogged = b.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(notLogged)) {
                            return;
                        }

                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Handles a further page. It hides the footer and clears loading before anything else, so
        // a failed page can be retried by scrolling again. Failures ask for login when LOGGED_IN
        // is set, or show ERROR_500 text if present and the connection message otherwise.
        moreResultsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;

                    int code = msg.what;
                    Bundle b = msg.getData();

                    if (code == LesConst.YES) {
                        listMoreResults(b);
                    } else {
                        String notLogged = b.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(notLogged)) {
                            popupLoginWindow(null);
                        } else {
                            String error = b.getString(LesConst.ERROR_500);

                            if (!Utils.isNullOrEmpty(error)) {
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Marked as loaded right after starting, so onResume, which follows onCreateView, does not
        // start a second pull.
        if (AppConst.userState.isLoggedIn()) {
            new PullThread().start();
            firstLoaded = true;
        }

        // Answers a status change from manageOrder and cancels the saving dialog that manageOrder
        // opened. On success it patches the matching row with new_status, and with new_status_text
        // if present or an empty string if not.
        manageOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int code = msg.what;
                    Bundle b = msg.getData();

                    if (code == LesConst.YES) {
                        String orderId = b.getString("order_id");
                        String orderStatus = b.getString("new_status");
                        String orderStatusText = b.containsKey("new_status_text") ? b.getString("new_status_text") : "";
                        updateOrderStatus(orderId, orderStatus, orderStatusText);
                    } else {
                        String notLogged = b.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(notLogged)) {
                            popupLoginWindow(null);
                        } else {
                            String error = b.getString(LesConst.ERROR_500);

                            if (!Utils.isNullOrEmpty(error)) {
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Answers an apply-type change. The local applyType shadows the field, so the list's
        // filter is not changed here; only the edited row's apply_type is.
        updateApplyTypeHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    int code = msg.what;
                    Bundle b = msg.getData();

                    if (code == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT)
                                .show();

                        String orderId = b.getString("order_id");
                        String applyType = b.getString("apply_type");
                        updateResultSetUpdated(orderId, applyType);

                    } else {
                        String notLogged = b.getString(LesConst.LOGGED_IN);

                        if (!Utils.isNullOrEmpty(notLogged)) {
                            popupLoginWindow(null);
                        } else {
                            String error = b.getString(LesConst.ERROR_500);

                            if (!Utils.isNullOrEmpty(error)) {
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Answers a removal. Success drops the row whose id matches order_id; every failure shows
        // the connection message, with no login check.
        delItemHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    int code = msg.what;
                    Bundle b = msg.getData();

                    if (code == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT)
                                .show();

                        String applyId = b.getString("order_id");
                        updateResultSetDeleted(applyId);

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        return vContent;
    }

    /**
     * Fetches the page at offset 0 for the current filters and hands it to respHandler; every
     * filter change and first load goes through it.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg1 = new Message();
            pullData(msg1, 0);
            respHandler.sendMessage(msg1);
        }
    }

    /**
     * Fills msg1 with the answer from the orders service for one page beginning at start, using
     * the current filter fields. If the request or wrapping throws, the exception is only printed,
     * and the caller still sends msg1 with whatever it holds.
     */
    private void pullData(Message msg1, int start) {

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("item_type", AppConst.JOB);
            params.put("apply_type", applyType);
            params.put("filter_by", filterBy);
            params.put("status", filterType);
            // s is the offset of the first row wanted and l the page size; loadMore passes the
            // number of rows already listed as s.
            params.put("s", "" + start);
            params.put("l", "" + LesConst.TOP_15);

            String m = new RequestWS().request(context, params,
                    LesConst.WEB_SERVICE_ROOT + "/profile/orders/mine");

            MsgWrapper.wrap(m, msg1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list with a first page. It clears the old rows, reads the total count to decide
     * on the no-results box, then builds a new adapter when the result list is non-empty.
     */
    private void readInitialResults(Bundle b) {

        // Sets the shared reload-orders value to 0 once a first page has arrived.
        AppConst.userState.setShouldReloadOrders(0);

        loadFailedBoxView.setVisibility(View.GONE);
        resultListBoxView.setVisibility(View.VISIBLE);

        // The previous rows are cleared and redrawn at once, so an empty or unreadable result does
        // not leave stale rows showing.
        if (adapter != null) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
        }

        itemCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));

        if (itemCount == 0) {
            //no result found
            noResultsFoundBoxView.setVisibility(View.VISIBLE);
        } else {
            noResultsFoundBoxView.setVisibility(View.GONE);
        }

        String resultList = b.getString(AppConst.RESULT_LIST);

        if (!Utils.isNullOrEmpty(resultList)) {
            resultListBoxView.setVisibility(View.VISIBLE);

            initAdapter(resultList);
            // Set again each time because initAdapter builds a new adapter instance; if parsing
            // failed, this reattaches the previous, already cleared, adapter.
            listViewView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Parses the result JSON into a new adapter and decides from the page length whether more
     * pages may exist. A parse error shows its message and leaves adapter and hasMore unchanged.
     */
    private void initAdapter(String results) {

        try {
            if (!Utils.isNullOrEmpty(results)) {
                JSONArray itemArr = new JSONArray(results);

                hasMore = itemArr.length() >= LesConst.TOP_15;

                adapter = new MyRecommendsAdapter(context, R.layout.recommend_item, itemArr, activityListener);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends a further page to the adapter's own array in place, so the adapter redraws the
     * longer list with no new adapter. It is reached only through loadMore, which the scroll path
     * calls only once an adapter exists.
     */
    private void listMoreResults(Bundle b) {
        String resultList = b.getString(AppConst.RESULT_LIST);

        if (!Utils.isNullOrEmpty(resultList)) {
            try {
                JSONArray itemArr = new JSONArray(resultList);

                JSONArray currentArray = adapter.getItemArr();
                for (int i = 0; i < itemArr.length(); i++) {
                    currentArray.put(itemArr.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();

                // A page shorter than the page size is taken as the last one; an empty result list
                // skips this block and leaves hasMore as it was.
                if (itemArr.length() < LesConst.TOP_15) {
                    hasMore = false;
                }
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records the position of the last visible row. Because the footer counts as a position, this
     * equals the adapter count when the footer is on screen.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Starts a further page when scrolling stops with the footer as the last visible position.
     * With 20 rows, the footer sits at position 20; if the first visible position is 12 and 9 are
     * visible, 12 + 9 - 1 = 20 matches, and loadMore(20) runs.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (adapter == null) return;

        // Equal to the adapter count, because the footer follows the last row.
        int itemsLastIndex = adapter.getCount() - 1 + 1; // 底部 loadMoreView 项的索引

        if (scrollState == SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex) {
            // Only one load at a time; loading is set before loadMore so a second idle event
            // cannot start another request.
            if (!loading) {
                loading = true;
                loadMore(itemsLastIndex);
            }
        }
    }

    /**
     * Requests the page at offset start, which is the number of rows already listed. It declines
     * when start has reached itemCount or the last page was short. For example, itemCount 20 and
     * start 20 returns at once, and loading is reset because no handler will do it.
     */
    public void loadMore(final int start) {

        if (start >= itemCount || !hasMore) {
            loading = false;
            return;
        }

        // Shown only once a request will really run; moreResultsHandler hides it again.
        loadMoreView.setVisibility(View.VISIBLE);

        //load more
        new Thread() {
            @Override
            public void run() {
                Message msg1 = new Message();
                pullData(msg1, start);

                moreResultsHandler.sendMessage(msg1);
            }
        }.start();
    }

    /**
     * Single dispatcher for clicks from the fragment, the list rows and the pop-up dialogs, chosen
     * by view id. Row data arrives through tags: an id string, a status string, or the row's
     * JSONObject on the view itself or on its parent.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Switch buttons set filterBy from their tag, restyle themselves as selected and
            // everything else in switchBox as unselected, then reload from offset 0. Every child
            // of switchBox must be a Button, or the cast throws.
            if (R.id.btnAll == v.getId() || R.id.btnMine == v.getId() || R.id.btnMailbox == v.getId()) {
                filterBy = (String) v.getTag();
                Button theBtn = (Button) v;
                theBtn.setTextSize(22);
                theBtn.setTextColor(getResources().getColor(R.color.app_header_color));
                theBtn.setTypeface(null, Typeface.BOLD);

                int tabCount = switchBoxView.getChildCount();

                for (int i = 0; i < tabCount; i++) {
                    Button tmp = (Button) switchBoxView.getChildAt(i);

                    if (tmp.getId() != v.getId()) {
                        tmp.setTextSize(19);
                        tmp.setTextColor(getResources().getColor(R.color.light_black));
                        tmp.setTypeface(null, Typeface.NORMAL);
                    }
                }

                // The loading dialog is stored in loadingTabDialog so that respHandler can cancel
                // it when the page arrives.
                new PullThread().start();
                loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
                loadingTabDialog.show();

            } else if (R.id.itemTypeLinking == v.getId() || R.id.itemTypeRecommend == v.getId()) {
                // Toggles the apply-type filter, ignoring case. With applyType empty, clicking a
                // toggle tagged X sets X; clicking X again sets it back to empty and shows every
                // type.
                String tag = (String) v.getTag();

                if (tag.equalsIgnoreCase(applyType)) {
                    applyType = "";
                } else {
                    applyType = tag;
                }

                // Updates both toggle icons to the new applyType before the reload starts.
                resetPage();

                new PullThread().start();
                loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
                loadingTabDialog.show();
            } else if (R.id.allTab == v.getId() || R.id.unacceptedTab == v.getId() || R.id.doingTab == v.getId() || R.id.rejectedTab == v.getId()
                    || R.id.successTab == v.getId() || R.id.failTab == v.getId() || R.id.cancelTab == v.getId()) {
                // Status tabs set filterType from their tag, restyle with sizes 18 and 16, and
                // reload from offset 0. Every child of tabBox must be a TextView, or the cast
                // throws.
                filterType = (String) v.getTag();
                TextView theBtn = (TextView) v;
                theBtn.setTextSize(18);
                theBtn.setTypeface(null, Typeface.BOLD);
                theBtn.setTextColor(getResources().getColor(R.color.app_header_color));

                int tabCount = tabBoxView.getChildCount();

                for (int i = 0; i < tabCount; i++) {
                    TextView tmp = (TextView) tabBoxView.getChildAt(i);

                    if (tmp.getId() != v.getId()) {
                        tmp.setTextSize(16);
                        tmp.setTextColor(getResources().getColor(R.color.light_black));
                        tmp.setTypeface(null, Typeface.NORMAL);
                    }
                }

                new PullThread().start();
                loadingTabDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
                loadingTabDialog.show();

            } else if (R.id.orderReceivedBtn == v.getId() || R.id.cancelOrderBtn == v.getId()) {
                // This local shadows the paymentId field; the tag carries the order id, and the
                // button's own text becomes the confirmation prompt.
                String paymentId = (String) v.getTag();

                String newStatus = "";
                if (R.id.orderReceivedBtn == v.getId()) {
                    newStatus = "" + LesConst.ORDER_FINISHED;
                } else if (R.id.cancelOrderBtn == v.getId()) {
                    newStatus = "" + LesConst.ORDER_CANCELED;
                }

                TextView b = (TextView) v;
                String title = b.getText().toString();

                confirmManageOrder(paymentId, newStatus, title);
            } else if (R.id.login == v.getId()) {
                Intent intent = new Intent(RecommendListFragment.this.context, LoginActivity.class);
                startActivity(intent);
            } else if (R.id.exploreBtn == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("tab", "0");
                Intent intent = new Intent(RecommendListFragment.this.context, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.itemOpt == v.getId()) {

                try {
                    ViewGroup wrapper = (ViewGroup) v.getParent();
                    JSONObject paymentJSON = (JSONObject) wrapper.getTag();

                    showOptDialog(paymentJSON);
                } catch (Exception e) {

                }

            } else if (R.id.closePopup == v.getId()) {
                hideOptDialog();
            } else if (R.id.delBtn == v.getId()) {
                hideOptDialog();

                try {
                    JSONObject paymentJSON = (JSONObject) v.getTag();
                    String id = paymentJSON.get("id") + "";
                    popupConfirmDialog(id);
                } catch (Exception e) {

                }
            } else if (R.id.delCancel == v.getId()) {
                delConfirmDialogView.cancel();
            } else if (R.id.delConfirm == v.getId()) {
                delConfirmDialogView.cancel();

                String id = (String) v.getTag();
                delItem(id);
            } else if (R.id.cancelBtn == v.getId()) {

                try {
                    JSONObject paymentJSON = (JSONObject) v.getTag();
                    String id = paymentJSON.get("id") + "";

                    String newStatus = "" + LesConst.ORDER_CANCELED;
                    String title = getString(R.string.recommend_cancel_confirm);
                    confirmManageOrder(id, newStatus, title);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.continueBtn == v.getId()) {

                try {
                    ViewGroup wrapper = (ViewGroup) v.getParent();
                    JSONObject jobJSON = (JSONObject) wrapper.getTag();
                    lastItemId = jobJSON.get("id") + "";

                    goToTalk();
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.disagreeBtn == v.getId() || R.id.agreeBtn == v.getId()) {

                try {
                    ViewGroup wrapper = (ViewGroup) v.getParent();
                    JSONObject jobJSON = (JSONObject) wrapper.getTag();
                    lastItemId = jobJSON.get("id") + "";
                    lastNewStatus = (String) v.getTag();

                    String title = "";

                    if (R.id.disagreeBtn == v.getId()) {
                        title = getString(R.string.recommend_disagree_confirm);
                    } else if (R.id.agreeBtn == v.getId()) {
                        title = getString(R.string.recommend_agree_confirm);
                    }

                    confirmManageOrder(lastItemId, lastNewStatus, title);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.contractBtn == v.getId()) {

                try {
                    hideOptDialog();
                    JSONObject jobJSON = (JSONObject) v.getTag();
                    String id = jobJSON.get("id") + "";

                    AppConst.contractEditState.clear();
                    Bundle b = new Bundle();
                    b.putString("recommend_id", id);
                    Intent intent = new Intent(RecommendListFragment.this.context, AddContractActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.changeTypeBtn == v.getId()) {

                try {
                    hideOptDialog();
                    recommendTypePickerObj = (JSONObject) v.getTag();
                    showRecommendTypePickerView(recommendTypePickerObj);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.closeRecommendTypePicker == v.getId()) {
                hideRecommendTypePickerView();
            } else if (R.id.optRecommendBox == v.getId() || R.id.optLinkingBox == v.getId()) {

                try {
                    hideRecommendTypePickerView();
                    String itemId = recommendTypePickerObj.get("id") + "";
                    String applyType = "" + v.getTag();

                    updateApplyType(itemId, applyType);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }

            } else if (R.id.closeBtn == v.getId()) {
                try {
                    hideOptDialog();
                    JSONObject jobJSON = (JSONObject) v.getTag();
                    lastItemId = jobJSON.get("id") + "";

                    confirmCloseItem(lastItemId);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }

            } else if (R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()) {
                String postUserId = (String) v.getTag();

                Bundle bundle = new Bundle();
                bundle.putString("user_id", postUserId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.itemBox == v.getId()) {
                String proId = (String) v.getTag();

                Bundle b = new Bundle();
                b.putString("pro_id", proId);
                Intent intent = new Intent(RecommendListFragment.this.context, ProductActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            } else if (R.id.copyRecommendCode == v.getId()) {
                String code = (String) v.getTag();

                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Label", code);
                cm.setPrimaryClip(clipData);

                Toast.makeText(context, getString(R.string.data_copy_done), Toast.LENGTH_SHORT).show();
            } else if (R.id.refreshBtn == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("tab", "1");
                Intent intent = new Intent(context, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Opens the interactions screen for lastItemId, which the caller must set first.
     */
    private void goToTalk() {

        try {
            Bundle b = new Bundle();
            b.putString("recommend_id", lastItemId);
            Intent intent = new Intent(RecommendListFragment.this.context, RecommendInteractionsActivity.class);
            intent.putExtras(b);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation before a status change. The dialog is built on first call and reused;
     * its confirm listener is replaced on each call so that it captures this call's orderId and
     * newStatus.
     */
    private void confirmManageOrder(final String orderId, final String newStatus, String title) {
        //定制提示框
        View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

        if (confirmManageOrderDialogView == null) {
            confirmManageOrderDialogView = new CommonDialog(context, view);
        }

        TextView alertText = confirmManageOrderDialogView.findViewById(R.id.tipText);
        alertText.setText(title);

        TextView confirm = confirmManageOrderDialogView.findViewById(R.id.actConfirm);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before manageOrder opens its own saving dialog.
                confirmManageOrderDialogView.dismiss();
                manageOrder(orderId, newStatus);
            }
        });

        TextView cancel = confirmManageOrderDialogView.findViewById(R.id.actCancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmManageOrderDialogView.dismiss();
            }
        });
        confirmManageOrderDialogView.show();
    }

    /**
     * Sends a status change for one order to the update service on a new thread while a saving
     * dialog shows. Both the confirmation dialog and the close dialog end here; manageOrderHandler
     * cancels the dialog and patches the row.
     */
    public void manageOrder(final String orderId, final String newStatus) {
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", orderId);
                params.put("order_status", newStatus);

                String m = new RequestWS().request(context, params,
                        LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                Message msg1 = new Message();
                MsgWrapper.wrap(m, msg1);
                manageOrderHandler.sendMessage(msg1);
            }
        }.start();
    }

    /**
     * Sets status and status_text in place on every row whose id equals orderId, compared as
     * strings, then redraws. A row without an id throws, which stops the loop and shows the error
     * message.
     */
    public void updateOrderStatus(String orderId, String newStatus, String newStatusText) {
        try {
            JSONArray currentArr = adapter.getItemArr();

            if (currentArr != null) {
                for (int i = 0; i < currentArr.length(); i++) {
                    JSONObject payment = currentArr.getJSONObject(i);

                    String id = payment.getString("id");

                    if (orderId.equals(id)) {
                        payment.put("status", newStatus);
                        payment.put("status_text", newStatusText);
                    }
                }
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the list or the login guide to match the current login. It starts the first pull if
     * onCreateView did not, for example after signing in, and then applies any pending order
     * change.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppConst.userState.isLoggedIn()) {

            noLoginGuideBoxView.setVisibility(View.GONE);
            resultListBoxView.setVisibility(View.VISIBLE);

            if (!firstLoaded) {
                new PullThread().start();
                firstLoaded = true;
            }
        } else {
            noLoginGuideBoxView.setVisibility(View.VISIBLE);
            resultListBoxView.setVisibility(View.GONE);
        }

        updateOrderSet();
    }

    /**
     * Applies an order change recorded in orderIdUpd and orderUpd to the matching row, choosing
     * the new status by type. payed_certification gives ORDER_PREPARING, plat_fee and guarantee
     * give ORDER_UNPAY, and transfered_certification gives ORDER_DELIVERING. Any other type, or an
     * empty id or type, leaves the rows unchanged. Nothing here clears those two values, so each
     * resume applies the same change again.
     */
    public void updateOrderSet() {

        if (adapter == null) return;

        try {
            String updatedOrderId = orderIdUpd;
            String updatedOrderType = orderUpd;
            JSONArray current = adapter.getItemArr();

            if (current != null && !Utils.isNullOrEmpty(updatedOrderId) && !Utils.isNullOrEmpty(updatedOrderType)) {
                for (int i = 0; i < current.length(); i++) {
                    JSONObject payment = current.getJSONObject(i);

                    String theId = payment.getString("id");
                    if (updatedOrderId.equals(theId)) {

                        if ("payed_certification".equalsIgnoreCase(updatedOrderType)) {
                            payment.put("status", "" + LesConst.ORDER_PREPARING);
                            payment.put("status_text", getResources().getString(R.string.order_action_0));

                        } else if ("plat_fee".equalsIgnoreCase(updatedOrderType)) {
                            payment.put("status", "" + LesConst.ORDER_UNPAY);
                            payment.put("status_text", getResources().getString(R.string.unpay));

                        } else if ("transfered_certification".equalsIgnoreCase(updatedOrderType)) {
                            payment.put("status", "" + LesConst.ORDER_DELIVERING);
                            payment.put("status_text", getResources().getString(R.string.delivering));

                        } else if ("guarantee".equalsIgnoreCase(updatedOrderType)) {
                            payment.put("status", "" + LesConst.ORDER_UNPAY);
                            payment.put("status_text", getResources().getString(R.string.unpay));
                        }
                    }
                }
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new array with every row except those whose id equals applyId and hands it to the
     * adapter. Unlike the other patches, this one replaces the array instead of editing it.
     */
    public void updateResultSetDeleted(String applyId) {
        try {
            JSONArray removed = new JSONArray();
            JSONArray currentArr = adapter.getItemArr();

            if (currentArr != null) {
                for (int i = 0; i < currentArr.length(); i++) {
                    JSONObject payment = currentArr.getJSONObject(i);

                    String id = payment.getString("id");

                    if (!applyId.equals(id)) {
                        removed.put(payment);
                    }
                }
            }

            adapter.setItemArr(removed);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Options dialog for a row, built once and reused; its buttons get the current row's JSON as
     * tag each time it is shown.
     */
    TransparentDialog optDialogView = null;

    private void hideOptDialog() {
        if (optDialogView != null) {
            optDialogView.cancel();
        }
    }

    /**
     * Puts the row JSON on the contract, change-type and close buttons so the shared listener
     * knows which row they act on.
     */
    private void showOptDialog(JSONObject obj) {
        //定制提示框
        if (optDialogView == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.recommend_item_opts_box, null);
            optDialogView = new TransparentDialog(context, view);
        }
        optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        ImageView closeBtn = optDialogView.findViewById(R.id.closePopup);
        closeBtn.setOnClickListener(activityListener);

        RelativeLayout contractBtn = optDialogView.findViewById(R.id.contractBtn);
        contractBtn.setTag(obj);
        contractBtn.setOnClickListener(activityListener);

        RelativeLayout changeTypeBtn = optDialogView.findViewById(R.id.changeTypeBtn);
        changeTypeBtn.setTag(obj);
        changeTypeBtn.setOnClickListener(activityListener);

        RelativeLayout closeItemBtn = optDialogView.findViewById(R.id.closeBtn);
        closeItemBtn.setTag(obj);
        closeItemBtn.setOnClickListener(activityListener);

        optDialogView.show();
    }

    /**
     * Shows the delete confirmation and stores the id on its confirm button, where the delConfirm
     * branch reads it.
     */
    private void popupConfirmDialog(String id) {
        //定制提示框
        View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);

        if (delConfirmDialogView == null) {
            delConfirmDialogView = new CommonDialog(context, view);
        }

        TextView cancel = delConfirmDialogView.findViewById(R.id.delCancel);
        cancel.setOnClickListener(activityListener);

        TextView confirm = delConfirmDialogView.findViewById(R.id.delConfirm);
        confirm.setTag(id);
        confirm.setOnClickListener(activityListener);

        delConfirmDialogView.show();
    }

    /**
     * Asks the service to remove one order on a new thread; no loading dialog is shown, and
     * delItemHandler drops the row on success.
     */
    public void delItem(final String applyId) {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", applyId + "");

                String m = new RequestWS().request(context, params,
                        LesConst.WEB_SERVICE_ROOT + "/profile/removeorder");
                Message msg1 = new Message();
                MsgWrapper.wrap(m, msg1);
                delItemHandler.sendMessage(msg1);
            }
        }.start();
    }

    /**
     * Result picked in the close dialog, taken from the tag of the fail or success button; empty
     * means no pick yet, and confirm is refused until one is made.
     */
    String closeStatus = "";

    /**
     * Highlights the child of resBox whose tag equals closeStatus, ignoring case, and greys out
     * the rest; every child must be a TextView.
     */
    private void resetLinkingRes() {
        LinearLayout resBox = confirmCloseItemDialogView.findViewById(R.id.resBox);
        int tabCount = resBox.getChildCount();

        for (int i = 0; i < tabCount; i++) {
            TextView tmp = (TextView) resBox.getChildAt(i);

            if (("" + tmp.getTag()).equalsIgnoreCase(closeStatus)) {
                tmp.setBackgroundResource(R.drawable.border_app_color_radius);
                tmp.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                tmp.setBackgroundResource(R.drawable.border_light_grey_radius);
                tmp.setTextColor(context.getResources().getColor(R.color.light_black));
            }
        }
    }

    /**
     * Asks how a row should be closed, failed or succeeded. On confirm it sends the picked tag as
     * the new status through manageOrder. The dialog is reused, its choice is cleared on each
     * call, and its listeners are rebound so that they capture this row's id.
     */
    private void confirmCloseItem(final String id) {
        //定制提示框
        View view = LayoutInflater.from(context).inflate(R.layout.popup_close_recommend_box, null);

        if (confirmCloseItemDialogView == null) {
            confirmCloseItemDialogView = new TransparentDialog(context, view);
        } else {
            confirmCloseItemDialogView.dismiss();
        }

        // Clears the previous pick so it does not carry over to another row.
        closeStatus = "";
        resetLinkingRes();

        View cancelBtn = confirmCloseItemDialogView.findViewById(R.id.closePopupItemWrapper);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCloseItemDialogView.dismiss();
            }
        });

        TextView failBtn = confirmCloseItemDialogView.findViewById(R.id.failBtn);
        failBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeStatus = (String) v.getTag();
                resetLinkingRes();
            }
        });

        TextView successBtn = confirmCloseItemDialogView.findViewById(R.id.successBtn);
        successBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeStatus = (String) v.getTag();
                resetLinkingRes();
            }
        });

        TextView closeBtn = confirmCloseItemDialogView.findViewById(R.id.confirmClose);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a pick, a prompt is shown and the dialog stays open.
                if (Utils.isNullOrEmpty(closeStatus)) {
                    popupConfirmWindow(context.getString(R.string.pls_pick_a_recommend_res));
                } else {
                    confirmCloseItemDialogView.dismiss();
                    manageOrder(id, closeStatus);
                }
            }
        });

        confirmCloseItemDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        confirmCloseItemDialogView.show();
    }

    /**
     * Apply-type picker, built once and reused.
     */
    TransparentDialog recommendTypePickerView = null;

    private void hideRecommendTypePickerView() {
        if (recommendTypePickerView != null) {
            recommendTypePickerView.cancel();
        }
    }

    /**
     * Row JSON the picker is acting on; set by the change-type branch and read when an option is
     * clicked.
     */
    JSONObject recommendTypePickerObj = null;

    /**
     * Marks the row's current apply type as picked. Only RECOMMMEND, ignoring case, marks the
     * recommend option; any other value marks linking. A row without apply_type shows the error
     * and leaves the previous styling before showing the picker.
     */
    private void showRecommendTypePickerView(JSONObject obj) {
        //定制提示框
        if (recommendTypePickerView == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.popup_recommend_type_picker_box, null);
            recommendTypePickerView = new TransparentDialog(context, view);
        }
        recommendTypePickerView.getWindow().setWindowAnimations(R.style.share_animation);

        View cancelBtn = recommendTypePickerView.findViewById(R.id.closeRecommendTypePicker);
        cancelBtn.setOnClickListener(activityListener);

        LinearLayout optRecommendBox = recommendTypePickerView.findViewById(R.id.optRecommendBox);
        optRecommendBox.setOnClickListener(activityListener);
        TextView optRecommend = recommendTypePickerView.findViewById(R.id.optRecommend);
        ImageView optRecommendPicker = recommendTypePickerView.findViewById(R.id.optRecommendPicker);

        LinearLayout optLinkingBox = recommendTypePickerView.findViewById(R.id.optLinkingBox);
        optLinkingBox.setOnClickListener(activityListener);
        TextView optLinking = recommendTypePickerView.findViewById(R.id.optLinking);
        ImageView optLinkingPicker = recommendTypePickerView.findViewById(R.id.optLinkingPicker);

        try {
            String curApplyType = recommendTypePickerObj.getString("apply_type");

            if (AppConst.RECOMMMEND.equalsIgnoreCase(curApplyType)) {
                optRecommend.setTextColor(context.getResources().getColor(R.color.mred));
                optRecommend.setTypeface(null, Typeface.BOLD);
                optRecommendPicker.setImageResource(R.drawable.yespicked);

                optLinking.setTextColor(context.getResources().getColor(R.color.dark_grey));
                optLinking.setTypeface(null, Typeface.NORMAL);
                optLinkingPicker.setImageResource(R.drawable.nopicked);
            } else {
                optRecommend.setTextColor(context.getResources().getColor(R.color.dark_grey));
                optRecommend.setTypeface(null, Typeface.NORMAL);
                optRecommendPicker.setImageResource(R.drawable.nopicked);

                optLinking.setTextColor(context.getResources().getColor(R.color.mred));
                optLinking.setTypeface(null, Typeface.BOLD);
                optLinkingPicker.setImageResource(R.drawable.yespicked);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        recommendTypePickerView.show();
    }

    /**
     * Saves a row's new apply type on a new thread; updateApplyTypeHandler shows the saved message
     * and patches the row.
     */
    public void updateApplyType(final String recommendId, final String applyType) {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("order_id", recommendId + "");
                params.put("apply_type", applyType + "");

                String m = new RequestWS().request(context, params,
                        LesConst.WEB_SERVICE_ROOT + "/profile/recommendupdatetype");
                Message msg1 = new Message();
                MsgWrapper.wrap(m, msg1);
                updateApplyTypeHandler.sendMessage(msg1);
            }
        }.start();
    }

    /**
     * Sets apply_type in place on rows whose id equals orderId and redraws; a null orderId matches
     * no row.
     */
    public void updateResultSetUpdated(String orderId, String applyType) {
        try {
            JSONArray currentArr = adapter.getItemArr();

            if (currentArr != null) {
                for (int i = 0; i < currentArr.length(); i++) {
                    JSONObject payment = currentArr.getJSONObject(i);

                    String id = payment.getString("id");

                    if (id.equals(orderId)) {
                        payment.put("apply_type", applyType);
                    }
                }
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the picked icon on each item-type toggle whose tag equals applyType; when applyType is
     * empty, neither toggle matches unless its tag is empty.
     */
    private void resetPage() {
        if (Utils.toStringValue(itemTypeLinkingView.getTag()).equals(applyType)) {
            itemTypeLinkingIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        } else {
            itemTypeLinkingIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
        }

        if (Utils.toStringValue(itemTypeRecommendView.getTag()).equals(applyType)) {
            itemTypeRecommendIconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
        } else {
            itemTypeRecommendIconView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
        }
    }

}
