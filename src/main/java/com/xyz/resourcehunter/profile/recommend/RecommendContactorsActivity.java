/*
 * Shows the contactors linked to one recommendation order and lets the logged-in user add one,
 * change one's role, or remove one. onCreate reads the order id from the intent, wires the views
 * and four handlers, then starts PullOrderThread. Each worker thread calls RequestWS, packs the
 * reply into a Message with MsgWrapper and sends it to its handler, whose handleMessage updates
 * the views. readInitialResults keeps the contactor array in itemArr, and showResultViews rebuilds
 * one row per entry. Every click, from rows or popup dialogs, goes through activityListener, and
 * the add and edit dialogs share roleType and optType.
 */
package com.xyz.resourcehunter.profile.recommend;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * popupLoginWindow, popupConfirmWindow, createLoadingDialog and back are called here but not
 * declared here; reloadPage is marked as an override.
 */
public class RecommendContactorsActivity extends ActivityBase {
    /**
     * Kept as a field so anonymous listeners, handlers and worker threads can reach the activity
     * for toasts, inflation and requests.
     */
    private final Context context	= this;

    /**
     * Receives the order pull result from PullOrderThread; both the first load and each refresh
     * after a successful change come back here.
     */
    private Handler orderHandler;
    private ImageView backBtnView;
    private RelativeLayout optBoxView;
    private RelativeLayout closeOptBoxView;
    private ImageView refreshBtnView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private LinearLayout actionsBoxView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout resultListBoxView;
    private LinearLayout resultEmptyBoxView;
    /**
     * Receives the user lookup started from the add dialog by PullUserThread.
     */
    private Handler respUserHandler;
    /**
     * Receives replies from both postAddContactor and postEditContactor, so add and edit end in
     * the same success path.
     */
    private Handler addContactorHandler;
    private Handler removeContactorHandler;

    /**
     * Built on the first removal request and reused afterwards; popupConfirmDialog rebinds its
     * buttons on each call.
     */
    private CommonDialog delConfirmDialogView;

    /**
     * Sent as order_id on every request; if the intent has no recommend_id extra it stays null,
     * and pullOrderData's "" + null then sends the text "null".
     */
    private String recommendId;
    /**
     * Parsed from the "order" field of the latest pull; its "contactors" and "status" drive the
     * list and the actions box.
     */
    private JSONObject orderInfoObj = null;
    /**
     * Holds AppConst.ADD or AppConst.EDIT, set just before the matching dialog opens, so a role
     * click knows which dialog's role boxes to repaint.
     */
    private String optType = null;

    /**
     * Replaced by each post* method before its thread starts; the add and remove handlers cancel
     * whichever dialog the field holds when the reply arrives.
     */
    public Dialog loadingDialog;

    /**
     * Order matters here: views and handlers must exist before PullOrderThread starts, because its
     * reply goes straight to orderHandler and touches these views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_contactors);

        Intent getInt = getIntent();
        if (getInt != null) {
            // The order id is read once here; reloadPage passes it back through the same extra
            // key.
            this.recommendId	= Utils.toStringValue(getInt.getStringExtra("recommend_id"), null);
        }

        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        this.actionsBoxView	= (LinearLayout) this.findViewById(R.id.actionsBox);
        this.optBoxView		= (RelativeLayout) this.findViewById(R.id.optBox);
        // optBox and closeOptBox swap visibility: the first opens the options dialog, the second
        // closes row edit and remove mode.
        optBoxView.setOnClickListener(activityListener);
        this.closeOptBoxView = (RelativeLayout) this.findViewById(R.id.closeOptBox);
        closeOptBoxView.setOnClickListener(activityListener);
        this.refreshBtnView	= (ImageView) this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        this.loadFailedBoxView	= (LinearLayout) this.findViewById(R.id.loadFailedBox);
        this.loadFailedTextView	= (TextView) this.findViewById(R.id.loadFailedText);
        this.dataLoadingBoxView	= (LinearLayout) this.findViewById(R.id.dataLoadingBox);
        this.resultListBoxView	= (LinearLayout) this.findViewById(R.id.resultListBox);
        this.resultEmptyBoxView	= (LinearLayout) this.findViewById(R.id.resultEmptyBox);

        // Hides the loading box before anything else, so the spinner goes away on success, error
        // and exception alike.
        orderHandler	= new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int respStatus			= msg.what;
                    final Bundle respBundle	= msg.getData();
                    // On failure, a LOGGED_IN entry takes precedence and opens the login popup,
                    // then a server error text is toasted, and only when neither is present does
                    // the failure box show the connection message.
                    if(respStatus == LesConst.YES) {
                        readInitialResults(respBundle);
                    } else {
                        String loggedIn = respBundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                        } else {
                            String error = respBundle.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(error)) {
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            } else {
                                loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                                loadFailedBoxView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception ex) {
                    loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Lookup replies with an empty user_info count as a load failure; for errors, a 404 text
        // is preferred over a 500 text, then the generic connection message.
        respUserHandler	= new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int respStatus			= msg.what;
                    final Bundle respBundle	= msg.getData();
                    if(respStatus == LesConst.YES) {
                        String userInfoStr = respBundle.getString("user_info");
                        if (!Utils.isNullOrEmpty(userInfoStr)) {
                            displayUserInfo(userInfoStr);
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String error = msg.getData().getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error)) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        error = msg.getData().getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error)) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Cancels loadingDialog first so the spinner closes whatever the outcome; this assumes a
        // post method set the field before its thread started.
        addContactorHandler	= new MessageHandler() {
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int respStatus			= msg.what;
                    final Bundle respBundle	= msg.getData();
                    if(respStatus == LesConst.YES) {
                        // A new order pull rebuilds the rows from the server, and
                        // hideResultEditOpts returns the current rows to normal until that reply
                        // lands.
                        new PullOrderThread().start();
                        popupConfirmWindow(getString(R.string.interaction_member_added));
                        hideResultEditOpts();
                    } else {
                        String loggedIn = respBundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error = respBundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error)) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Mirrors addContactorHandler for removals, but leaves remove mode instead of edit mode on
        // success.
        removeContactorHandler	= new MessageHandler() {
            public void handleMessage(Message msg) {
                loadingDialog.cancel();
                try {
                    int respStatus			= msg.what;
                    final Bundle respBundle	= msg.getData();
                    if(respStatus == LesConst.YES) {
                        new PullOrderThread().start();
                        popupConfirmWindow(getString(R.string.interaction_member_removed));
                        hideResultRemoveOpts();
                    } else {
                        String loggedIn = respBundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        String error = respBundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error)) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Without a login only the login popup appears and no order is fetched; the handlers above
        // are already in place either way.
        if(AppConst.userState.isLoggedIn()) {
            new PullOrderThread().start();
        }else {
            popupLoginWindow(null);
            return;
        }
    }

    /**
     * Runs the order request off the UI thread and always sends the message, even when
     * pullOrderData caught an exception, so orderHandler always runs and hides the loading box.
     */
    class PullOrderThread extends Thread{
        public void run() {
            Message msg	= new Message();
            pullOrderData(msg);
            orderHandler.sendMessage(msg);
        }
    }

    /**
     * Posts order_id and the "l" value to the order item endpoint; exceptions are only printed,
     * which leaves msg as it was for the handler to treat as a failure.
     */
    private void pullOrderData(Message msg){
        try {
            Map<String, String> args	= new HashMap<String, String>();
            args.put("order_id", "" + this.recommendId);
            args.put("l", "" + AppConst.TOP_15);
            String targetUrl= LesConst.WEB_SERVICE_ROOT + "/profile/orders/item";
            String respData	= new RequestWS().request(this.context, args, targetUrl);
            MsgWrapper.wrap(respData, msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Contactors from the latest successful load; showResultViews renders it and
     * checkContactorExist searches it for duplicates, so it lags the server until the next pull
     * returns.
     */
    JSONArray itemArr = null;

    /**
     * The "contactors" field is read as text and parsed again into itemArr, then the status
     * decides whether the actions box shows; a parse error only toasts its message.
     */
    private void readInitialResults(final Bundle respBundle) {
        this.resultListBoxView.setVisibility(View.VISIBLE);

        try {
            String orderInfo = respBundle.getString("order");
            this.orderInfoObj = new JSONObject(orderInfo);

            String contactorsAry = this.orderInfoObj.getString("contactors");
            this.itemArr = (new JSONArray(contactorsAry));
            // An empty array still shows the list box, with the empty notice on top, and
            // showResultViews then clears the old rows and returns early.
            if (itemArr.length() == 0) {
                this.resultEmptyBoxView.setVisibility(View.VISIBLE);
            } else {
                this.resultEmptyBoxView.setVisibility(View.GONE);
            }

            showResultViews();

            String status  = this.orderInfoObj.getString("status");
            // Finished, failed and canceled orders hide the actions box, so closed orders can't be
            // changed from this screen; statuses are compared as text against the constants.
            if (status.equalsIgnoreCase(LesConst.ORDER_FINISHED +"") ||
                status.equalsIgnoreCase(LesConst.ORDER_FAILED +"") ||
                status.equalsIgnoreCase(LesConst.ORDER_CANCELED +"")
            ) {
                actionsBoxView.setVisibility(View.GONE);
            } else {
                actionsBoxView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // 显示结果删除项
    private void showResultRemoveOpts() {
        // Each child of resultListBoxView is a row inflated by showResultViews, so the cast to
        // ViewGroup and the removeBox lookup hold as long as only that method adds children.
        int contactorsNum = this.resultListBoxView.getChildCount();
        for (int i=0; i < contactorsNum; i++) {
            ViewGroup contactorBox = (ViewGroup) this.resultListBoxView.getChildAt(i);
            contactorBox.findViewById(R.id.removeBox).setVisibility(View.VISIBLE);
        }
    }

    // 隐藏结果删除项
    private void hideResultRemoveOpts() {
        // Called when closing row actions and after a successful removal.
        int contactorsNum = this.resultListBoxView.getChildCount();
        for (int i=0; i < contactorsNum; i++) {
            ViewGroup contactorBox = (ViewGroup) this.resultListBoxView.getChildAt(i);
            contactorBox.findViewById(R.id.removeBox).setVisibility(View.GONE);
        }
    }

    // 显示结果编辑项
    private void showResultEditOpts() {
        // Same walk over the rows as the remove variant, but for each row's editBox.
        int contactorsNum = this.resultListBoxView.getChildCount();
        for (int i=0; i < contactorsNum; i++) {
            ViewGroup contactorBox = (ViewGroup) this.resultListBoxView.getChildAt(i);
            contactorBox.findViewById(R.id.editBox).setVisibility(View.VISIBLE);
        }
    }

    // 隐藏结果编辑项
    private void hideResultEditOpts() {
        // Called when closing row actions and after a successful add or edit.
        int contactorsNum = this.resultListBoxView.getChildCount();
        for (int i=0; i < contactorsNum; i++) {
            ViewGroup contactorBox = (ViewGroup) this.resultListBoxView.getChildAt(i);
            contactorBox.findViewById(R.id.editBox).setVisibility(View.GONE);
        }
    }

    /**
     * Clears the list first so repeated loads replace rows instead of adding more; a row whose
     * item lacks id, name, avatar or role throws, is toasted and skipped, while the other rows are
     * still built.
     */
    private void showResultViews() {
        // set loaded results list
        this.resultListBoxView.removeAllViews();

        if (itemArr == null || itemArr.length() <= 0) {
            return;
        }

        int itemTotal = itemArr.length();
        for (int iter = 0; iter < itemTotal; iter ++) {
            try {
                JSONObject itemInfo	= itemArr.getJSONObject(iter);
                View tmpView		= View.inflate(context, R.layout.recommend_contactor_item_row, null);
                String userIdVal    = itemInfo.getString("id");
                String userNameVal  = itemInfo.getString("name");
                String avatarVal    = itemInfo.getString("avatar");
                String contactorRoleVal = itemInfo.getString("role");

                View contractorPhotoBox = tmpView.findViewById(R.id.contractorPhotoBox);
                // Photo and name boxes carry only the user id as tag, which the listener passes as
                // user_id to UserHomeActivity.
                contractorPhotoBox.setTag(userIdVal);
                contractorPhotoBox.setOnClickListener(activityListener);

                View contractorNameBox= tmpView.findViewById(R.id.contractorNameBox);
                contractorNameBox.setTag(userIdVal);
                contractorNameBox.setOnClickListener(activityListener);

                ImageView photoV	= (ImageView) tmpView.findViewById(R.id.contractorPhoto);
                TextView nameV		= (TextView) tmpView.findViewById(R.id.contractorName);
                TextView contactorRoleView = (TextView) tmpView.findViewById(R.id.roleType);
                if (Utils.isNullOrEmpty(avatarVal)) {
                    photoV.setImageResource(R.drawable.default_user_icon);
                } else {
                    try {
                        // If Glide throws, the error is swallowed and the row keeps the image from
                        // its layout.
                        Glide.with(context).load(avatarVal).into(photoV);
                    }catch (Exception e){}
                }
                nameV.setText(userNameVal);

                // Role codes match without regard to case; any role outside the five known codes
                // is labelled as a plain member.
                if (AppConst.ASSISTANT.equalsIgnoreCase(contactorRoleVal)) {
                    contactorRoleView.setText(getString(R.string.linking_assistant));
                } else if (AppConst.RESOURCE.equalsIgnoreCase(contactorRoleVal)) {
                    contactorRoleView.setText(getString(R.string.linking_resource));
                } else if (AppConst.DEMAND.equalsIgnoreCase(contactorRoleVal)) {
                    contactorRoleView.setText(getString(R.string.linking_demand));
                } else if (AppConst.HUNTER.equalsIgnoreCase(contactorRoleVal)) {
                    contactorRoleView.setText(getString(R.string.linking_hunter));
                } else if (AppConst.RECOMMENDER.equalsIgnoreCase(contactorRoleVal)) {
                    contactorRoleView.setText(getString(R.string.linking_recommender));
                } else {
                    contactorRoleView.setText(getString(R.string.interaction_members));
                }

                View removeBox   = tmpView.findViewById(R.id.removeBox);
                // Remove and edit boxes carry the whole contactor JSON as tag, since the listener
                // needs both id and role, and the edit dialog also needs name and avatar.
                removeBox.setTag(itemInfo);
                removeBox.setOnClickListener(this.activityListener);

                View editBox   = tmpView.findViewById(R.id.editBox);
                editBox.setTag(itemInfo);
                editBox.setOnClickListener(this.activityListener);

                this.resultListBoxView.addView(tmpView);
            } catch (Exception ex1) {
                Toast.makeText(context, ex1.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts a new copy of this activity with the same recommend_id and finishes this one, so all
     * fields, dialogs and rows are rebuilt from scratch; the refresh button calls it.
     */
    @Override
    public void reloadPage() {
        try {
            Bundle bundle	= new Bundle();
            bundle.putString("recommend_id", this.recommendId);

            Intent nextIntent	= new Intent(context, RecommendContactorsActivity.class);
            nextIntent.putExtras(bundle);

            context.startActivity(nextIntent);
            finish();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    private View.OnClickListener activityListener	= new View.OnClickListener() {
        // Dispatches on view id; tags set on the rows and on the role and pick boxes carry the
        // data each branch needs.
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else  if (R.id.contractorPhotoBox == v.getId() ||
                R.id.contractorNameBox == v.getId()) {
                String userId = (String) v.getTag();
                Bundle bundle	= new Bundle();
                bundle.putString("user_id", userId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.optBox == v.getId()) {
                optBoxView.setVisibility(View.GONE);
                closeOptBoxView.setVisibility(View.VISIBLE);

                // The options dialog offers add, modify and minus, each of which closes the dialog
                // before acting.
                showOptsDialog();
            } else if (R.id.closeOptBox == v.getId()) {
                optBoxView.setVisibility(View.VISIBLE);
                closeOptBoxView.setVisibility(View.GONE);

                // Closing leaves both modes at once, since the user may have entered either one.
                hideResultRemoveOpts();
                hideResultEditOpts();
            } else if (R.id.closeContactorOpts == v.getId()) {
                // 关闭弹出层
                hideOptsDialog();
            } else if (R.id.minusBtn == v.getId()) {
                hideOptsDialog();

                // 显示结果删除项
                showResultRemoveOpts();
            } else if (R.id.removeBox == v.getId()) {// remove
                try {
                    // get(...) + "" turns the id and role into text whatever their JSON type;
                    // assistants are refused with a notice and never reach the confirm dialog.
                    JSONObject contactorObj = (JSONObject) v.getTag();
                    String userId   = contactorObj.get("id") + "";
                    String role   = contactorObj.get("role") + "";
                    // popup window
                    if (AppConst.ASSISTANT.equalsIgnoreCase(role)) {
                        popupConfirmWindow(getString(R.string.assistant_cannot_be_removed));
                    } else {
                        popupConfirmDialog(userId);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.modBtn == v.getId()) {
                hideOptsDialog();

                // 显示结果编辑项
                showResultEditOpts();
            } else if (R.id.editBox == v.getId()) {
                // The contactor and optType are set before the dialog opens, because
                // showOptEditDialog reads contactorUserEdit and role clicks read optType.
                contactorUserEdit = (JSONObject) v.getTag();
                optType = AppConst.EDIT;

                showOptEditDialog();
            } else if (R.id.closePopupOptEdit == v.getId()) {
                hideOptEditDialog();
            } else if (R.id.postEdit == v.getId()) {
                editContactor();
            } else if (R.id.addBtn == v.getId()) {
                hideOptsDialog();
                // Set before the dialog opens so the first role click repaints the add dialog's
                // boxes.
                optType = AppConst.ADD;
                showOptAddDialog();
            } else if (R.id.closePopupOptAdd == v.getId()) {
                hideOptAddDialog();
            } else if (R.id.roleType0 == v.getId() || R.id.roleType1 == v.getId()
            |  R.id.roleType2 == v.getId() || R.id.roleType3 == v.getId() || R.id.roleType4 == v.getId()) {
                // The clicked box's tag becomes roleType, and each child of roleTypeBox whose tag
                // equals it gets the ticked image while the others are unticked, so one role shows
                // as picked.
                roleType = (String) v.getTag();
                LinearLayout itemsBox;
                if (AppConst.ADD.equalsIgnoreCase(optType)) {
                    itemsBox = (LinearLayout) optAddDialogView.findViewById(R.id.roleTypeBox);
                } else {
                    itemsBox = (LinearLayout) optEditDialogView.findViewById(R.id.roleTypeBox);
                }
                int typeNum = itemsBox.getChildCount();
                for (int i=0; i < typeNum; i++) {
                    LinearLayout tmpView = (LinearLayout) itemsBox.getChildAt(i);
                    ImageView imageView = (ImageView) tmpView.getChildAt(0);
                    if (roleType.equals(tmpView.getTag())) {
                        imageView.setImageDrawable( getResources().getDrawable(R.drawable.yespicked));
                    } else {
                        imageView.setImageDrawable( getResources().getDrawable(R.drawable.nopicked));
                    }
                }

                if (AppConst.ADD.equalsIgnoreCase(optType)) {
                    // user code
                    EditText userCodeInpView = (EditText) optAddDialogView.findViewById(R.id.codeInp);
                    String userCode = userCodeInpView.getText().toString().trim();
                    // In add mode the user lookup starts here, on a role click, once a code has
                    // been typed and no user has been found yet; after a user is found, later role
                    // clicks don't query again.
                    if (null == contactorUser && ! Utils.isNullOrEmpty(userCode)) {
                        // 异步获取用户信息
                        new PullUserThread().start();
                    }
                }

            } else if (R.id.pickBox == v.getId()) {
                // The pick box keeps its state in its tag, "0" or "1", and mirrors it into
                // contactorUserPicked, which addContactor checks; displayUserInfo starts it at
                // "1".
                String pickState = (String) v.getTag();
                if ("0".equalsIgnoreCase(pickState)) {
                    v.setTag("1");
                    ViewGroup itemGroup  = (ViewGroup) v;
                    ImageView imageView = (ImageView) itemGroup.getChildAt(0);
                    imageView.setImageResource(R.drawable.yespicked);
                    contactorUserPicked = 1;
                } else {
                    v.setTag("0");
                    ViewGroup itemGroup  = (ViewGroup) v;
                    ImageView   imageView = (ImageView) itemGroup.getChildAt(0);
                    imageView.setImageResource(R.drawable.nopicked);
                    contactorUserPicked = 0;
                }
            } else if (R.id.postAdd == v.getId()) {
                addContactor();
            } else if (R.id.refreshBtn == v.getId()) {
                reloadPage();
            }
        }
    };

    /**
     * Cancels only if the dialog was ever built, so calling it before the first show does nothing.
     */
    private void hideOptsDialog() {
        if (null != optsDialogView) {
            optsDialogView.cancel();
        }
    }

    /**
     * Built on first use and reused, so its layout is inflated once per activity.
     */
    TransparentDialog optsDialogView = null;

    /**
     * Listeners are attached again on every show; this is harmless because the same listener
     * object is used each time.
     */
    private void showOptsDialog() {
        if (null == optsDialogView) {
            View layout = LayoutInflater.from(context).inflate(R.layout.popup_contactor_opts_box, null);
            optsDialogView = new TransparentDialog(context, layout);
        }

        Window window = optsDialogView.getWindow();
        window.setWindowAnimations(R.style.share_animation);

        ((LinearLayout) optsDialogView.findViewById(R.id.closeContactorOpts)).setOnClickListener(activityListener);
        ((RelativeLayout) optsDialogView.findViewById(R.id.addBtn)).setOnClickListener(activityListener);
        ((RelativeLayout) optsDialogView.findViewById(R.id.modBtn)).setOnClickListener(activityListener);
        ((RelativeLayout) optsDialogView.findViewById(R.id.minusBtn)).setOnClickListener(activityListener);

        optsDialogView.show();
    }

    /**
     * Also called by addContactor right after the request thread starts.
     */
    private void hideOptAddDialog() {
        if (null != optAddDialogView) {
            optAddDialogView.cancel();
        }
    }

    /**
     * One instance per activity, so the fields reset in showOptAddDialog are all that separate one
     * add attempt from the next.
     */
    TransparentDialog optAddDialogView = null;
    /**
     * Shared by the add and edit dialogs; the edit dialog preloads it with the contactor's current
     * role, and the add dialog clears it.
     */
    String roleType = null;
    /**
     * The user found by the code lookup; it stays null until displayUserInfo parses a reply, which
     * keeps addContactor from posting early.
     */
    JSONObject contactorUser = null;
    /**
     * 1 when the found user is ticked in the picker row, 0 otherwise.
     */
    int contactorUserPicked = 0;
    /**
     * Each opening starts clean: role, found user and pick flag are reset, the code field is
     * emptied and previous lookup rows are removed.
     */
    private void showOptAddDialog() {
        if (null == optAddDialogView) {
            View layout = LayoutInflater.from(context).inflate(R.layout.popup_add_recommend_contactor_box, null);
            optAddDialogView = new TransparentDialog(context, layout);
        }

        // initial data to the dialog
        this.roleType = null;
        this.contactorUser   = null;
        this.contactorUserPicked = 0;

        Window window = optAddDialogView.getWindow();
        window.setWindowAnimations(R.style.share_animation);

        ((LinearLayout) optAddDialogView.findViewById(R.id.closePopupOptAdd)).setOnClickListener(activityListener);

        // user code
        EditText userCodeInpView = (EditText) optAddDialogView.findViewById(R.id.codeInp);
        userCodeInpView.setText("");

        // users box
        LinearLayout usersBox = (LinearLayout) optAddDialogView.findViewById(R.id.usersBox);
        usersBox.removeAllViews();

        // role type
        ((LinearLayout) optAddDialogView.findViewById(R.id.roleType0)).setOnClickListener(activityListener);
        ((LinearLayout) optAddDialogView.findViewById(R.id.roleType1)).setOnClickListener(activityListener);
        ((LinearLayout) optAddDialogView.findViewById(R.id.roleType2)).setOnClickListener(activityListener);
        ((LinearLayout) optAddDialogView.findViewById(R.id.roleType3)).setOnClickListener(activityListener);
        ((LinearLayout) optAddDialogView.findViewById(R.id.roleType4)).setOnClickListener(activityListener);

        TextView postAdd	= (TextView) optAddDialogView.findViewById(R.id.postAdd);
        postAdd.setOnClickListener(activityListener);

        optAddDialogView.show();
    }

    /**
     * Runs the user lookup off the UI thread, preparing a Looper on this thread before the request
     * and quitting it after the reply is sent to respUserHandler.
     */
    class PullUserThread extends Thread {
        public void run() {
            Looper.prepare();
            Message msg	= new Message();
            pullUserData(msg);
            respUserHandler.sendMessage(msg);
            Looper.myLooper().quit();
        }
    }

    /**
     * Reads the code from the add dialog's field when the thread runs, so the code sent is
     * whatever is typed at that moment; exceptions are only printed.
     */
    private void pullUserData(Message msg) {
        EditText userCodeInpView = (EditText) optAddDialogView.findViewById(R.id.codeInp);
        String userCode = userCodeInpView.getText().toString().trim();
        try {
            Map<String, String> args	= new HashMap<String, String>();
            args.put("user_code", "" + userCode);

            String targetUrl	= LesConst.WEB_SERVICE_ROOT + "/users/item";
            String respData		= new RequestWS().request(context, args, targetUrl);
            MsgWrapper.wrap(respData, msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 在添加弹出框中显示查到的用户
    private void displayUserInfo(String userInfoStr){
        // Replaces the add dialog's user rows with one picker row for the found user, with its
        // role label hidden and its pick box ticked, so a found user counts as picked by default.
        try {
            contactorUser = new JSONObject(userInfoStr);

            LinearLayout usersBox = (LinearLayout) optAddDialogView.findViewById(R.id.usersBox);
            usersBox.removeAllViews();
            View tmpView = View.inflate(context, R.layout.recommend_contactor_picker_row, null);
            // The value is discarded; the call only makes a reply without an id throw and go to
            // the catch before any row is built.
            contactorUser.getString("id");
            String userNameVal  = contactorUser.getString("name");
            String avatarVal    = contactorUser.getString("avatar");

            ImageView photoV	= (ImageView) tmpView.findViewById(R.id.contractorPhoto);
            TextView nameV		= (TextView) tmpView.findViewById(R.id.contractorName);
            TextView roleTypeView = (TextView) tmpView.findViewById(R.id.roleType);
            roleTypeView.setVisibility(View.GONE);
            if (Utils.isNullOrEmpty(avatarVal)) {
                photoV.setImageResource(R.drawable.default_user_icon);
            } else {
                try {
                    Glide.with(context).load(avatarVal).into(photoV);
                }catch (Exception e){}
            }
            nameV.setText(userNameVal);

            View pickBox	= tmpView.findViewById(R.id.pickBox);
            pickBox.setOnClickListener(activityListener);
            pickBox.setTag("1");

            ViewGroup itemGroup  = (ViewGroup) pickBox;
            ImageView   imageViewVal = (ImageView) itemGroup.getChildAt(0);
            imageViewVal.setImageResource(R.drawable.yespicked);
            contactorUserPicked = 1;

            usersBox.addView(tmpView);
        } catch (Exception ex1) {
            Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order, with a toast and return at the first failure: code typed, role chosen,
     * user found, user ticked; then the id is read and matched against the loaded list before
     * posting.
     */
    private void addContactor() {
        // 用户代码
        EditText userCodeInpView = (EditText) optAddDialogView.findViewById(R.id.codeInp);
        String userCode = userCodeInpView.getText().toString().trim();
        if (Utils.isNullOrEmpty(userCode)) {
            Toast.makeText(context, getString(R.string.pls_fill_user_code), Toast.LENGTH_SHORT).show();
            return;
        }

        // User role type
        if (Utils.isNullOrEmpty(this.roleType)) {
            Toast.makeText(context, getString(R.string.pls_fill_user_role), Toast.LENGTH_SHORT).show();
            return;
        }

        if (null == contactorUser) {
            Toast.makeText(context, getString(R.string.pls_pick_a_contactor_user), Toast.LENGTH_SHORT).show();
            return;
        }
        if (0 == this.contactorUserPicked) {
            Toast.makeText(context, getString(R.string.pls_pick_a_contactor_user), Toast.LENGTH_SHORT).show();
            return;
        }

        String userIdVal = null;
        try {
            // If the found user has no id, userIdVal stays null; checkContactorExist returns false
            // for an empty id, so the request still goes out.
            userIdVal = contactorUser.getString("id");
        } catch (Exception e) {
        }

        if (checkContactorExist(userIdVal)) {
            Toast.makeText(context, getString(R.string.interaction_member_exist), Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog closes right after the thread starts; the result shows later through
        // addContactorHandler.
        this.postAddContactor(userIdVal);
        this.hideOptAddDialog();
    }

    // 判断订单关联的人是否存在
    private boolean checkContactorExist(String userId) {
        // Matches ids without regard to case and skips entries with no id; for example, with
        // loaded ids "12" and "30", asking for "30" returns true on the second entry.
        if (Utils.isNullOrEmpty(userId)) {
            return false;
        }
        if (itemArr == null || itemArr.length() <= 0) {
            return false;
        }

        int itemTotal = itemArr.length();
        for (int iter = 0; iter < itemTotal; iter ++) {
            try {
                JSONObject itemInfo	= itemArr.getJSONObject(iter);
                String itemUserId   = null;
                if (itemInfo.has("id")) {
                    itemUserId = itemInfo.getString("id");
                }
                if (userId.equalsIgnoreCase(itemUserId)) {
                    return true;
                }
            } catch (Exception ex1) {
                Toast.makeText(context, ex1.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Sets loadingDialog before the thread starts, which addContactorHandler cancels later;
     * roleType is read when the thread runs, not when this method is called.
     */
    public void postAddContactor(final String userId) {
        loadingDialog = this.createLoadingDialog(context, this.getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {
            public void run() {
                Map<String, String> args = new HashMap<String, String>();
                args.put("order_id", recommendId);
                args.put("contactor_id", userId);
                args.put("role", roleType);
                String targetUrl = LesConst.WEB_SERVICE_ROOT + "/profile/add_recommend_contactor";
                String respData = new RequestWS().request(context, args, targetUrl);

                Message msg = new Message();
                MsgWrapper.wrap(respData, msg);
                addContactorHandler.sendMessage(msg);
            }
        }.start();
    }


    // 弹出框：编辑联系人
    TransparentDialog optEditDialogView = null;
    /**
     * The contactor JSON taken from the clicked row's edit box tag; showOptEditDialog and
     * editContactor read it.
     */
    JSONObject contactorUserEdit = null;
    /**
     * Cancels only if the edit dialog was ever built.
     */
    private void hideOptEditDialog() {
        if (null != optEditDialogView) {
            optEditDialogView.cancel();
        }
    }
    /**
     * Preloads roleType with the contactor's current role so submitting without a role click keeps
     * it, shows that role's text from Utils.getRoleText, and hides the pick box since the user
     * here is fixed.
     */
    private void showOptEditDialog() {
        if (null == optEditDialogView) {
            View layout = LayoutInflater.from(context).inflate(R.layout.popup_edit_recommend_contactor_box, null);
            optEditDialogView = new TransparentDialog(context, layout);
        }

        Window window = optEditDialogView.getWindow();
        window.setWindowAnimations(R.style.share_animation);

        ((LinearLayout) optEditDialogView.findViewById(R.id.closePopupOptEdit)).setOnClickListener(activityListener);

        // users box
        LinearLayout usersBox = (LinearLayout) optEditDialogView.findViewById(R.id.usersBox);
        usersBox.removeAllViews();

        try {
            roleType = contactorUserEdit.getString("role");

            View tmpView = View.inflate(context, R.layout.recommend_contactor_picker_row, null);
            String userNameVal  = contactorUserEdit.getString("name");
            String avatarVal    = contactorUserEdit.getString("avatar");

            ImageView photoV	= (ImageView) tmpView.findViewById(R.id.contractorPhoto);
            TextView nameV		= (TextView) tmpView.findViewById(R.id.contractorName);
            TextView roleTypeView = (TextView) tmpView.findViewById(R.id.roleType);
            String roleTypeVal = Utils.getRoleText(context, roleType);
            roleTypeView.setText(roleTypeVal);
            if (Utils.isNullOrEmpty(avatarVal)) {
                photoV.setImageResource(R.drawable.default_user_icon);
            } else {
                try {
                    Glide.with(context).load(avatarVal).into(photoV);
                }catch (Exception e){}
            }
            nameV.setText(userNameVal);

            View pickBox	= tmpView.findViewById(R.id.pickBox);
            pickBox.setOnClickListener(activityListener);
            pickBox.setVisibility(View.GONE);
            usersBox.addView(tmpView);
        } catch (Exception ex1) {
            Toast.makeText(context, ex1.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // role type
        ((LinearLayout) optEditDialogView.findViewById(R.id.roleType0)).setOnClickListener(activityListener);
        ((LinearLayout) optEditDialogView.findViewById(R.id.roleType1)).setOnClickListener(activityListener);
        ((LinearLayout) optEditDialogView.findViewById(R.id.roleType2)).setOnClickListener(activityListener);
        ((LinearLayout) optEditDialogView.findViewById(R.id.roleType3)).setOnClickListener(activityListener);
        ((LinearLayout) optEditDialogView.findViewById(R.id.roleType4)).setOnClickListener(activityListener);

        TextView postAdd	= (TextView) optEditDialogView.findViewById(R.id.postEdit);
        postAdd.setOnClickListener(activityListener);

        optEditDialogView.show();
    }

    /**
     * Requires a role and a selected contactor; a missing id leaves userIdVal null and is still
     * posted.
     */
    private void editContactor() {
        // user role
        if (Utils.isNullOrEmpty(this.roleType)) {
            Toast.makeText(context, getString(R.string.pls_fill_user_role), Toast.LENGTH_SHORT).show();
            return;
        }
        if (null == contactorUserEdit) {
            Toast.makeText(context, getString(R.string.pls_pick_a_contactor_user), Toast.LENGTH_SHORT).show();
            return;
        }
        String userIdVal = null;
        try {
            userIdVal = contactorUserEdit.getString("id");
        } catch (Exception e) {
        }

        this.postEditContactor(userIdVal);
        this.hideOptEditDialog();
    }

    /**
     * Sends the same fields to the same add_recommend_contactor endpoint as postAddContactor, and
     * its reply goes to addContactorHandler, so a successful edit shows the same confirmation and
     * triggers the same reload as an add.
     */
    public void postEditContactor(final String userId) {
        loadingDialog = this.createLoadingDialog(context, this.getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {
            public void run() {
                Map<String, String> args = new HashMap<String, String>();
                args.put("order_id", recommendId);
                args.put("contactor_id", userId);
                args.put("role", roleType);
                String targetUrl = LesConst.WEB_SERVICE_ROOT + "/profile/add_recommend_contactor";
                String respData = new RequestWS().request(context, args, targetUrl);

                Message msg = new Message();
                MsgWrapper.wrap(respData, msg);
                addContactorHandler.sendMessage(msg);
            }
        }.start();
    }

    // 弹出框：删除联系人
    private void popupConfirmDialog(final String userId) {
        // The view is inflated on every call but used only when the dialog is first built; later
        // calls reuse the dialog and just retitle it and rebind its buttons.
        View view	= LayoutInflater.from(context).inflate(R.layout.confirm_del, null);

        if(delConfirmDialogView	== null) {
            delConfirmDialogView	= new CommonDialog(this.context, view);
        }

        TextView titleView	= (TextView) delConfirmDialogView.findViewById(R.id.pageTitle);
        titleView.setText(getString(R.string.interaction_member_remove_tip));

        // close button
        TextView closeBtn	= (TextView) delConfirmDialogView.findViewById(R.id.delCancel);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                delConfirmDialogView.cancel();
            }
        });

        // confirm button
        TextView delConfirmBtn	= (TextView) delConfirmDialogView.findViewById(R.id.delConfirm);
        // Rebinding on each call makes the confirm button capture the userId of the row tapped
        // most recently, not the first one.
        delConfirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The confirm dialog is closed here; the loading dialog opens and
                // removeContactorHandler cancels that one.
                postRemoveContactor(userId);
                delConfirmDialogView.cancel();
            }
        });

        delConfirmDialogView.show();
    }

    /**
     * Sends only order and contactor ids, with no role, and routes the reply to
     * removeContactorHandler, which cancels the loading dialog set here.
     */
    public void postRemoveContactor(final String userId) {
        loadingDialog = this.createLoadingDialog(context, this.getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {
            public void run() {
                Map<String, String> args = new HashMap<String, String>();
                args.put("order_id", recommendId);
                args.put("contactor_id", userId);
                String targetUrl = LesConst.WEB_SERVICE_ROOT + "/profile/remove_recommend_contactor";
                String respData = new RequestWS().request(context, args, targetUrl);

                Message msg = new Message();
                MsgWrapper.wrap(respData, msg);
                removeContactorHandler.sendMessage(msg);
            }
        }.start();
    }

}
