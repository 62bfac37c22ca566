/*
 * Shows one contract fetched from the web service and lets its parties start, submit, check or
 * close it. onCreate binds the views and starts a PullThread, which calls pullData off the main
 * thread and sends the wrapped reply to respHandler. respHandler parses the reply into
 * contractItem, photosArr and executePhotos, then calls printItemInfo, which fills the header and
 * calls fillSteps and calculateExecuteSteps to build one row per step. Status changes pass through
 * a confirm dialog to manageContract, which posts the new status with the collected step data;
 * manageContractHandler reloads through another PullThread on success. orderStatus, target and
 * isAssistant are shared by all of these and decide which controls show and which clicks are
 * refused, so printItemInfo must set them before fillSteps runs.
 */
package com.xyz.resourcehunter.profile.contract;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.profile.recommend.RecommendInteractionsActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects a "contract_id" extra and an optional "target" extra in its launch intent; every network
 * call uses that id, and nothing loads until the PullThread started in onCreate delivers its
 * reply.
 */
public class ContractActivity extends ActivityBase {
    private final Context context = this;

    private ImageView backBtnView;
    private TextView pageTitleView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private TextView editDigestView;

    private TextView itemTitleView;
    private TextView itemTextView;
    private View executeTimeBoxView;
    private TextView executeBeginTimeView;
    private TextView executeEndTimeView;
    private TextView addTimeView;
    private TextView itemStatusView;
    private TextView itemPriceLblView;
    private TextView itemPriceView;
    private ImageView contractorAPhotoView;
    private TextView contractorANameView;
    private ImageView contractorBPhotoView;
    private TextView contractorBNameView;
    private TextView editStepsView;
    private LinearLayout itemStepsBoxView;
    private LinearLayout emptyStepsBoxView;
    private Button submitDataBtnView;
    private Button checkDataBtnView;

    /**
     * Holds the parsed contract reply; it stays null until respHandler gets a successful,
     * non-empty reply, and fillSteps checks it before reading result photos.
     */
    private JSONObject contractItem;
    public Dialog progressDialog;
    private int pos = 0;
    /**
     * Read from the "contract_id" extra, or "" when the extra is missing; it is sent as item_id by
     * both pullData and manageContract and passed on to every editing screen.
     */
    private String contractId = "";
    /**
     * Filled by printItemInfo from the reply, so before the first load goToTalk and the
     * edit-digest screen receive an empty id.
     */
    private String recommendId = "";
    /**
     * Compared case-insensitively with the current user's id in printItemInfo; a match sets
     * isAssistant to 1.
     */
    private String adderId = "";
    private CommonDialog confirmStartContractDialogView;
    private CommonDialog confirmSubmitContractDialogView;
    private CommonDialog confirmCheckContractDialogView;
    /**
     * Built only once in confirmCloseContract; each later call dismisses this instance and shows
     * it again rather than building a new one.
     */
    private ActivityBase.TransparentDialog confirmCloseContractDialogView;
    /**
     * Starts as the "target" extra, and printItemInfo overwrites it with AppConst.EXECUTE_CHECKING
     * when the viewer is contractor A; that value hides the photo-upload and edit controls in
     * fillSteps and stops checkDataInputs from enabling the data fields.
     */
    String target = null;
    private View optBoxView;
    private String recharge = "";
    private int rechargePayed = 0;


    /**
     * isAssistant becomes 1 when the current user added the contract, and no shown code sets it
     * back to 0; orderStatus is -1 until printItemInfo runs, then holds the parsed "status", or 0
     * if that does not parse.
     */
    int isAssistant = 0, orderStatus = -1;
    /**
     * photosArr holds the sample photos that steps point to through their AppConst.SAMPLE id; it
     * stays empty when "photos" is absent or an empty string.
     */
    private JSONArray photosArr = new JSONArray();
    /**
     * executePhotos holds the result photos that step4 rows point to through their AppConst.RESULT
     * id.
     */
    private JSONArray executePhotos = new JSONArray();
    /**
     * Parsed from the reply's "steps"; the k-th entry matches the k-th child row of
     * itemStepsBoxView, and calculateExecuteSteps and saveFileRunnable rely on that index match.
     */
    private JSONArray stepSetObj = new JSONArray();
    /**
     * Count of steps still missing a result, rebuilt by calculateExecuteSteps; submitting is
     * allowed only when it is 0.
     */
    private int stepCountLeft = 0;
    /**
     * stepPhotoPos is the row index copied from the tapped save button's tag just before
     * saveFileRunnable starts, and that runnable reads it back to find the row's picture.
     */
    int stepPhotoPos = -1, beforeAfter = 0;
    String beforeAfterText = "";
    public String paymentId = "", subject = "";


    /**
     * One listener serves the page header, every step row and the options dialog, picking its
     * branch by view id; row views carry their data (a row index, a URL or a user id) in their
     * tags.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.itemText == v.getId()) {
                // Opens the view's tag as a URI; an empty or null tag does nothing.
                String linkAddr = (String) v.getTag();
                if (Utils.isNullOrEmpty(linkAddr)) return;
                try {
                    Uri linkUri = Uri.parse(linkAddr);
                    Intent linkIntent = new Intent();
                    linkIntent.setAction(Intent.ACTION_VIEW);
                    linkIntent.setData(linkUri);
                    startActivity(linkIntent);
                } catch (Exception e) {

                    // startActivity throws when no app can handle the URI, and in that case the
                    // address is copied to the clipboard instead and a notice is shown.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Label", linkAddr);
                    clipboard.setPrimaryClip(clip);
                    popupConfirmWindow(getString(R.string.link_copied));
                    return;
                }
            } else if (R.id.picCover == v.getId()) {
                // Until the contract is accepted, every sample-content action (view, save, open,
                // copy, upload) is refused with a toast and a 500 ms vibration.
                if (orderStatus == LesConst.ORDER_UNACCEPTED) {
                    Toast.makeText(context, getString(R.string.run_contract_first), Toast.LENGTH_LONG).show();
                    virate(context, 500L);
                    return;
                }

                // The tag is "<step tag> <original url>", set in fillSteps; splitting on a space
                // takes the second field as the URL, so a URL that contains a space would be cut
                // at that space.
                String resTag = (String) v.getTag();
                String tagFields[] = resTag.split(" ");
                String tag = tagFields[0], url = tagFields[1];
                popupScreenPhotoWindow(url);
            } else if (R.id.saveToPhone == v.getId()) {
                if (orderStatus == LesConst.ORDER_UNACCEPTED) {
                    Toast.makeText(context, getString(R.string.run_contract_first), Toast.LENGTH_LONG).show();
                    virate(context, 500L);
                    return;
                }
                // The row index comes from the tag fillSteps set; it is stored in the field
                // because the runnable takes no arguments.
                stepPhotoPos = ((Integer) v.getTag()).intValue();
                try {
                    new Thread(saveFileRunnable).start();
                } catch (Exception e) {
                }
            } else if (R.id.openLink == v.getId()) {
                if (orderStatus == LesConst.ORDER_UNACCEPTED) {
                    Toast.makeText(context, getString(R.string.run_contract_first), Toast.LENGTH_LONG).show();
                    virate(context, 500L);
                    return;
                }
                try {
                    // openLink tags hold a step's raw data; only step0 rows give it this listener,
                    // since fillSteps hides the open button on step3 rows.
                    String addr = (String) v.getTag();
                    Uri linkUri = Uri.parse(addr);
                    Intent openLinkIntent = new Intent();
                    openLinkIntent.setAction(Intent.ACTION_VIEW);
                    openLinkIntent.setData(linkUri);
                    startActivity(openLinkIntent);
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.invalid_link_adress), Toast.LENGTH_LONG).show();
                }
            } else if (R.id.copyData == v.getId()) {
                if (orderStatus == LesConst.ORDER_UNACCEPTED) {
                    Toast.makeText(context, getString(R.string.run_contract_first), Toast.LENGTH_LONG).show();
                    virate(context, 500L);
                    return;
                }

                // copyText reports success as a boolean; the tag holds the step0 or step3 data set
                // in fillSteps.
                String tag = (String) v.getTag();
                if (copyText(tag)) {

                    popupConfirmWindow(getResources().getString(R.string.data_copy_done));
                } else {
                    Toast.makeText(context, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
                }
            } else if (R.id.executeCover == v.getId()) {

                if (orderStatus == LesConst.ORDER_UNACCEPTED) {
                    Toast.makeText(context, getString(R.string.run_contract_first), Toast.LENGTH_LONG).show();
                    virate(context, 500L);
                    return;
                }
                String executeCoverUrl = (String) v.getTag();
                popupScreenPhotoWindow(executeCoverUrl);
            } else if (R.id.executePhotoInsertsBox == v.getId() || R.id.editExecuteCover == v.getId()) {
                // The tag is the row index, read before the status checks; it is passed on as the
                // "pos" extra so the upload screen knows which step to fill.
                int stepPos = ((Integer) v.getTag()).intValue();
                if (orderStatus == LesConst.ORDER_UNACCEPTED) {
                    Toast.makeText(context, getString(R.string.run_contract_first), Toast.LENGTH_LONG).show();
                    virate(context, 500L);
                    return;
                }

                // A canceled or finished contract takes no new result photo, even though the
                // upload controls may still be visible.
                if (orderStatus == LesConst.ORDER_CANCELED || orderStatus == LesConst.ORDER_FINISHED) {
                    Toast.makeText(context, getResources().getString(R.string.contract_invalid), Toast.LENGTH_SHORT).show();
                    return;
                }


                Bundle bundle = new Bundle();
                // The upload screen is told the contract id, the step position, and that it is
                // uploading a contract result.
                bundle.putString("contract_id", "" + contractId);
                bundle.putString("pos", "" + stepPos);
                bundle.putString("target", AppConst.CONTRACT);
                bundle.putString("itype", AppConst.RESULT);

                Intent photoDirsIntent = new Intent(context, ContractPhotoUploadDirsActivity.class);
                photoDirsIntent.putExtras(bundle);
                startActivity(photoDirsIntent);
            } else if (R.id.contractorAPhoto == v.getId() || R.id.contractorAName == v.getId() || R.id.contractorBPhoto == v.getId() || R.id.contractorBName == v.getId()) {
                // Photo and name views carry the contractor's id as their tag; when the reply has
                // no such contractor the tag is "", and the user page is still opened with that
                // empty id.
                String userId = (String) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                Intent spaceIntent = new Intent(context, UserHomeActivity.class);
                spaceIntent.putExtras(bundle);
                startActivity(spaceIntent);
            } else if (R.id.optBox == v.getId()) {
                showOptDialog();
            } else if (R.id.closePopup == v.getId()) {
                hideOptDialog();
            } else if (R.id.talkBtn == v.getId()) {
                try {
                    hideOptDialog();
                    goToTalk();
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.startBtn == v.getId()) {
                try {
                    hideOptDialog();
                    // Asks to move the contract to ORDER_DELIVERING; the status is sent as its
                    // decimal string.
                    confirmStartContract(LesConst.ORDER_DELIVERING + "", getString(R.string.contract_start_confirm));
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.closeBtn == v.getId()) {
                try {
                    hideOptDialog();
                    // Opens the close dialog, where the user must pick an outcome before anything
                    // is sent.
                    confirmCloseContract();
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.editDigest == v.getId()) {
                Bundle bundle = new Bundle();
                // The edit screen receives both ids, so recommendId must already be loaded for it
                // to open with the right context.
                bundle.putString("contract_id", contractId);
                bundle.putString("recommend_id", recommendId);
                Intent editContractIntent = new Intent(context, AddContractActivity.class);
                editContractIntent.putExtras(bundle);
                startActivity(editContractIntent);
            } else if (R.id.editSteps == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("contract_id", contractId);
                Intent editContractStepsIntent = new Intent(context, ContractStepsSetActivity.class);
                editContractStepsIntent.putExtras(bundle);
                startActivity(editContractStepsIntent);
            } else if (R.id.submitDataBtn == v.getId()) {
                try {
                    // The count is rebuilt right before checking, so edits typed into the step5
                    // field since the last load are counted and put into executeDataMap, which
                    // manageContract then sends.
                    calculateExecuteSteps();
                    if (stepCountLeft == 0) {
                        // Submitting moves the contract to ORDER_CHECKING; the same path is used
                        // when the button reads "submit again" for a contract already being
                        // checked.
                        confirmSubmitContract(LesConst.ORDER_CHECKING + "", getString(R.string.submit_contract_result_notice));
                    } else {
                        popupConfirmWindow(getString(R.string.submit_result_steps_unfilled));
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }

            } else if (R.id.checkDataBtn == v.getId()) {
                try {
                    // Only contractor A sees this button, and only while the contract is being
                    // checked; confirming moves it to ORDER_FINISHED.
                    confirmCheckContract(LesConst.ORDER_FINISHED + "", getString(R.string.execute_contract_success_notice));
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.refreshBtn == v.getId()) {
                Bundle refreshBundle = new Bundle();
                // Launches another ContractActivity for the same contract, which fetches afresh,
                // instead of reloading this instance.
                refreshBundle.putString("contract_id", contractId + "");
                Intent refreshIntent = new Intent(context, ContractActivity.class);
                refreshIntent.putExtras(refreshBundle);
                startActivity(refreshIntent);
            }
        }
    };

    /**
     * Built lazily by popupStepPhotoConfirmDialog and reused across calls.
     */
    ActivityBase.TransparentDialog stepPhotoPickWindow = null;
    Map<String, String> executeDataMap = null;
    /**
     * Saves the picture already shown in row stepPhotoPos rather than downloading it again; any
     * failure, such as the drawable not being a BitmapDrawable or the image not loaded yet, ends
     * in the catch and is reported through downloadPhotoHandler.
     */
    private Runnable saveFileRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap bmp;

            try {
                // Uses the row index to reach the row's picCover view, which holds the loaded
                // sample image.
                ImageView itemPhotoView = (ImageView) itemStepsBoxView.getChildAt(stepPhotoPos).findViewById(R.id.picCover);
                bmp = ((BitmapDrawable) itemPhotoView.getDrawable()).getBitmap();
                // PictureUtil supplies the file name, and saveFile places it under ALBUM_PATH.
                String picName = PictureUtil.createImageFile();
                saveFile(bmp, picName);
                Message msg = new Message();
                msg.what = LesConst.YES;
                // The success text includes ALBUM_PATH so the user learns where the file went.
                msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);
                downloadPhotoHandler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = LesConst.NO;
                msg.getData().putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
                downloadPhotoHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Opens the recommendation's interaction screen using the recommendId that printItemInfo
     * stored.
     */
    private void goToTalk() {
        try {
            Bundle recommendBundle = new Bundle();
            recommendBundle.putString("recommend_id", recommendId);

            Intent recommendInteractonsIntent = new Intent(context, RecommendInteractionsActivity.class);
            recommendInteractonsIntent.putExtras(recommendBundle);
            startActivity(recommendInteractonsIntent);
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Three handlers built in onCreate: respHandler takes the fetch result, manageContractHandler
     * the status update, and downloadPhotoHandler the save-to-album result.
     */
    private Handler respHandler;
    private Handler manageContractHandler;
    private Handler downloadPhotoHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract);

        Intent itemInfoIntent = this.getIntent();
        if (itemInfoIntent != null) {
            // A missing extra becomes "", so the request still goes out with an empty item_id.
            contractId = Utils.toStringValue(itemInfoIntent.getStringExtra("contract_id"), "");
            target = itemInfoIntent.getStringExtra("target");
        }
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        pageTitleView.setOnClickListener(activityListener);

        optBoxView = findViewById(R.id.optBox);
        optBoxView.setOnClickListener(activityListener);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        editDigestView = (TextView) findViewById(R.id.editDigest);
        editDigestView.setOnClickListener(activityListener);

        itemTitleView = (TextView) findViewById(R.id.itemTitle);
        itemTextView = (TextView) findViewById(R.id.itemText);
        executeTimeBoxView = findViewById(R.id.executeTimeBox);
        executeBeginTimeView = (TextView) findViewById(R.id.executeBeginTime);
        executeEndTimeView = (TextView) findViewById(R.id.executeEndTime);
        addTimeView = (TextView) findViewById(R.id.addTime);
        itemStatusView = (TextView) findViewById(R.id.itemStatus);

        itemPriceLblView = (TextView) findViewById(R.id.itemPriceLbl);
        itemPriceView = (TextView) findViewById(R.id.itemPrice);

        contractorAPhotoView = (ImageView) findViewById(R.id.contractorAPhoto);
        contractorANameView = (TextView) findViewById(R.id.contractorAName);
        contractorBPhotoView = (ImageView) findViewById(R.id.contractorBPhoto);
        contractorBNameView = (TextView) findViewById(R.id.contractorBName);

        editStepsView = (TextView) findViewById(R.id.editSteps);
        editStepsView.setOnClickListener(activityListener);

        itemStepsBoxView = (LinearLayout) findViewById(R.id.itemStepsBox);
        emptyStepsBoxView = (LinearLayout) findViewById(R.id.emptyStepsBox);
        submitDataBtnView = (Button) findViewById(R.id.submitDataBtn);
        submitDataBtnView.setOnClickListener(activityListener);
        checkDataBtnView = (Button) findViewById(R.id.checkDataBtn);
        checkDataBtnView.setOnClickListener(activityListener);

        // respHandler must be assigned before the first PullThread starts, because that thread
        // sends its result straight to this field.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    // The loading box hides and the options button appears whatever the outcome,
                    // so the options dialog can open even when loading failed.
                    dataLoadingBoxView.setVisibility(View.GONE);
                    optBoxView.setVisibility(View.VISIBLE);
                    int loadSuccess = msg.what;
                    Bundle data = msg.getData();
                    if (loadSuccess == LesConst.YES) {
                        // MsgWrapper puts the reply body under "item_info" when the request
                        // succeeded; an empty body counts as a connection failure.
                        String resMsg = data.getString("item_info");

                        if (Utils.isNullOrEmpty(resMsg)) {
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                            return;
                        }

                        try {
                            // "photos" arrives as a JSON array encoded in a string, so it is
                            // parsed a second time; an empty string keeps the earlier array.
                            contractItem = new JSONObject(resMsg);
                            if (contractItem.has("photos")) {
                                String photosJsonStr = contractItem.getString("photos");
                                if (!Utils.isNullOrEmpty(photosJsonStr)) {
                                    photosArr = new JSONArray(photosJsonStr);
                                }
                            }
                            if (contractItem.has("execute_photos")) {
                                // Unlike photos, an empty string is not skipped here: the
                                // JSONArray constructor throws, the inner catch shows the
                                // exception message, and printItemInfo does not run.
                                executePhotos = new JSONArray(contractItem.getString("execute_photos"));
                            }
                            printItemInfo();
                        } catch (Exception e) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Error text is chosen in order: ERROR_MSG goes into the failure box, then
                        // ERROR_404 is only toasted and leaves the box hidden, and with neither
                        // present the generic connection text is shown.
                        String msg404 = data.getString(LesConst.ERROR_404);
                        String resMsg = data.getString(LesConst.ERROR_MSG);

                        if (!Utils.isNullOrEmpty(resMsg)) {
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            loadFailedTextView.setText(resMsg);
                        } else if (!Utils.isNullOrEmpty(msg404)) {
                            Toast.makeText(context, msg404, Toast.LENGTH_SHORT).show();
                        } else {
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }

            }
        };

        // Starts the first fetch; it only needs respHandler, so building the other two handlers
        // afterwards is fine.
        new PullThread().start();
        manageContractHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                // The saving dialog from manageContract is cancelled first, so it closes on
                // success, on failure and on exception.
                loadingDialog.cancel();
                try {
                    int balanceGot = msg.what;
                    Bundle data = msg.getData();
                    if (balanceGot == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        // After a saved status change the contract is fetched again, which
                        // rebuilds the header, the steps and the visible buttons for the new
                        // status.
                        new PullThread().start();
                    } else {
                        // A non-empty LOGGED_IN value in the failure reply makes the code ask the
                        // user to sign in instead of showing an error.
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                        } else {
                            String msg500 = data.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(msg500)) {
                                Toast.makeText(context, msg500, Toast.LENGTH_SHORT).show();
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

        // On failure it shows the generic connection text rather than the "res_msg" that
        // saveFileRunnable sent; res_msg is used only on success, or if showing the toast throws.
        downloadPhotoHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                int downloadPhotoRes = msg.what;
                Bundle data = msg.getData();
                String resMsg = data.getString("res_msg");
                try {
                    if (downloadPhotoRes == LesConst.YES) {
                        Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Runs on a PullThread; on any exception the stack trace is printed and msg goes out as it
     * was, so respHandler takes the branch matching its default what value.
     */
    private void pullData(Message msg) {
        try {
            Map<String, Object> requestMap = new HashMap<String, Object>();
            requestMap.put("item_id", "" + contractId);
            // Blocking request to the contracts item endpoint; MsgWrapper turns the raw reply into
            // msg.what plus data keys such as "item_info" or the error strings.
            String respMsg = new RequestWS().request(this, requestMap, LesConst.WEB_SERVICE_ROOT + "/contracts/item");
            MsgWrapper.wrap(respMsg, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills every header view from contractItem, then builds the step rows; the order inside
     * matters because fillSteps reads orderStatus and target. getString throws on a missing key,
     * so one absent required field ends the method at the outer catch with a toast, leaving every
     * later view as it was.
     */
    private void printItemInfo() {
        try {
            String title = contractItem.getString("title");
            itemTitleView.setText(title);
            String addTime = contractItem.getString("add_time");
            addTimeView.setText(addTime);

            // Kept in fields because the talk and edit actions read them later.
            recommendId = contractItem.getString("recommend_id");
            adderId = contractItem.getString("adder_id");
            JSONObject contractorAObj = null, contractorBObj = null;


            // Either contractor may be missing; the id, name and avatar then stay "", giving a
            // default icon, an empty name and an empty tag.
            if (contractItem.has("contractor_a")) {
                contractorAObj = contractItem.getJSONObject("contractor_a");
            }
            if (contractItem.has("contractor_b")) {
                contractorBObj = contractItem.getJSONObject("contractor_b");
            }

            String contractorAId = "", contractorAName = "", avatar = "";
            if (contractorAObj != null) {
                contractorAId = contractorAObj.getString("id");
                contractorAName = contractorAObj.getString("name");
                avatar = contractorAObj.getString("avatar");
            }
            // The id tag is what the click branch passes to the user page.
            contractorAPhotoView.setTag(contractorAId);
            if (Utils.isNullOrEmpty(avatar)) {
                contractorAPhotoView.setImageResource(R.drawable.default_user_icon);
            } else {
                try {
                    Glide.with(context).load(avatar).into(contractorAPhotoView);
                } catch (Exception e) {

                }
            }
            contractorANameView.setText(contractorAName);
            contractorANameView.setTag(contractorAId);


            String contractorBId = "", contractorBName = "";
            avatar = "";
            if (contractorBObj != null) {
                contractorBId = contractorBObj.getString("id");
                contractorBName = contractorBObj.getString("name");
                avatar = contractorBObj.getString("avatar");
            }
            contractorBPhotoView.setTag(contractorBId);
            if (Utils.isNullOrEmpty(avatar)) {
                contractorBPhotoView.setImageResource(R.drawable.default_user_icon);
            } else {
                try {
                    Glide.with(context).load(avatar).into(contractorBPhotoView);
                } catch (Exception e) {
                }
            }
            contractorBNameView.setText(contractorBName);
            contractorBNameView.setTag(contractorBId);

            // A match with the signed-in user's id marks the viewer as the contract's adder, which
            // shows the edit links and the start and close options.
            if (adderId.equalsIgnoreCase("" + AppConst.userState.getUserId())) {
                isAssistant = 1;
            }

            String desc = contractItem.getString("desc");

            if (Utils.isNullOrEmpty(desc)) {
                itemTextView.setVisibility(View.GONE);
            } else {
                itemTextView.setText(desc);
                itemTextView.setVisibility(View.VISIBLE);
            }

            // "price" is itself a JSON string holding "p", the amount, and "pu", the unit, which
            // is UTF-8 decoded; an empty value leaves both views unchanged.
            String priceTag = contractItem.getString("price").trim();
            if (!Utils.isNullOrEmpty(priceTag)) {
                JSONObject priceObj = new JSONObject(priceTag);
                String price = priceObj.getString("p");
                String unit = Utils.decodeUTF8(priceObj.getString("pu"));
                itemPriceLblView.setText(unit);
                itemPriceView.setText(price);
            }


            // A non-numeric status becomes 0; this value then drives every visibility rule below
            // and in fillSteps and showOptDialog.
            orderStatus = Utils.toIntValue(contractItem.getString("status"), 0);
            String statusText = contractItem.getString("status_text");
            itemStatusView.setText(statusText);


            // "steps" may come as a string or as an array, so it is stringified and parsed again;
            // a parse failure keeps the previous step set.
            try {
                if (contractItem.has("steps")) {
                    stepSetObj = new JSONArray("" + contractItem.get("steps"));
                }
            } catch (Exception e) {
            }

            // Contractor A is the checking side, so for that viewer target switches to checking
            // mode before fillSteps builds the rows.
            if (contractorAId.equalsIgnoreCase("" + AppConst.userState.getUserId())) {
                target = AppConst.EXECUTE_CHECKING;
            }
            // fillSteps must run first: calculateExecuteSteps reads each row's data field by the
            // same index as the step.
            fillSteps();
            calculateExecuteSteps();
            // Only contractor B sees the submit button, and only while delivering or checking;
            // while checking it reads as a resubmission.
            if (orderStatus == LesConst.ORDER_DELIVERING || orderStatus == LesConst.ORDER_CHECKING) {
                if (orderStatus == LesConst.ORDER_DELIVERING) {
                    submitDataBtnView.setText(getString(R.string.submit_result));
                } else if (orderStatus == LesConst.ORDER_CHECKING) {
                    submitDataBtnView.setText(getString(R.string.submit_result_again));
                }
                if (contractorBId.equalsIgnoreCase("" + AppConst.userState.getUserId())) {
                    submitDataBtnView.setVisibility(View.VISIBLE);
                } else {
                    submitDataBtnView.setVisibility(View.GONE);
                }
            } else {
                submitDataBtnView.setVisibility(View.GONE);
            }
            // Only contractor A sees the check button, and only while the contract is in
            // ORDER_CHECKING.
            if (orderStatus == LesConst.ORDER_CHECKING) {
                if (contractorAId.equalsIgnoreCase("" + AppConst.userState.getUserId())) {
                    checkDataBtnView.setVisibility(View.VISIBLE);
                } else {
                    checkDataBtnView.setVisibility(View.GONE);
                }
            } else {
                checkDataBtnView.setVisibility(View.GONE);
            }

            String executeBeginTime = contractItem.getString("begin_time").trim();
            String executeEndTime = contractItem.getString("end_time").trim();
            executeBeginTimeView.setText(executeBeginTime);
            executeEndTimeView.setText(executeEndTime);

            // The time box is hidden only when both times are empty, and nothing here shows it
            // again once hidden.
            if (Utils.isNullOrEmpty(executeBeginTime) && Utils.isNullOrEmpty(executeEndTime)) {
                executeTimeBoxView.setVisibility(View.GONE);
            }

            beforeAfter = Utils.toIntValue(contractItem.getString("before_after"));
            beforeAfterText = contractItem.getString("before_after_text").trim();

            // The edit links follow isAssistant, so only the adder sees them.
            if (isAssistant == 1) {
                editDigestView.setVisibility(View.VISIBLE);
                editStepsView.setVisibility(View.VISIBLE);
            } else {
                editDigestView.setVisibility(View.GONE);
                editStepsView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void hideStepPhotoConfirmDialog() {
        if (stepPhotoPickWindow != null) {
            stepPhotoPickWindow.dismiss();
        }
    }

    /**
     * The dialog is built once, with its option listeners attached then; on later calls the
     * freshly inflated view is not used and the existing dialog is dismissed and shown again.
     */
    private void popupStepPhotoConfirmDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_step_photo_pick_box, null);
        if (stepPhotoPickWindow == null) {
            stepPhotoPickWindow = new ActivityBase.TransparentDialog(context, contentView);
            LinearLayout optBtn1View = (LinearLayout) contentView.findViewById(R.id.step_pic_opt1);
            optBtn1View.setOnClickListener(activityListener);

            LinearLayout optBtn2View = (LinearLayout) contentView.findViewById(R.id.step_pic_opt2);
            optBtn2View.setOnClickListener(activityListener);

            LinearLayout closeBtnView = (LinearLayout) contentView.findViewById(R.id.closePopupItemWrapper);
            closeBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stepPhotoPickWindow.dismiss();
                }
            });
        } else {
            stepPhotoPickWindow.dismiss();
        }
        stepPhotoPickWindow.getWindow().setWindowAnimations(R.style.share_animation);
        stepPhotoPickWindow.show();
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
     * Rebuilds one row per step from stepSetObj, choosing per tag which parts show: step0 and
     * step3 data actions, a sample photo for any step with AppConst.SAMPLE, a result photo for
     * step4, and a text field for step5. Row k's clickable views carry k in their tags for the
     * click handler.
     */
    private void fillSteps() {
        try {
            itemStepsBoxView.removeAllViews();

            int steps = stepSetObj.length();
            if (steps == 0) {
                // With no steps the empty placeholder shows; with steps it is hidden again, since
                // a reload can change the count.
                emptyStepsBoxView.setVisibility(View.VISIBLE);
            } else {
                emptyStepsBoxView.setVisibility(View.GONE);
            }
            LayoutInflater stepInflater = LayoutInflater.from(this);
            for (int k = 0; k < steps; k++) {
                JSONObject stepObj = stepSetObj.getJSONObject(k);

                View itemView = stepInflater.inflate(R.layout.contract_step_record, null);
                TextView itemNoView = (TextView) itemView.findViewById(R.id.itemNo);
                // Rows are numbered from 1 for display, while tags, map keys and the "pos" extra
                // use the zero-based k.
                itemNoView.setText("" + (k + 1));

                // This local shadows the itemTitleView field, so the page's own title view is not
                // touched here.
                TextView itemTitleView = (TextView) itemView.findViewById(R.id.itemTitle);
                TextView itemNoteView = (TextView) itemView.findViewById(R.id.itemNote);
                EditText itemDataView = (EditText) itemView.findViewById(R.id.itemData);
                FrameLayout picCoverBox = (FrameLayout) itemView.findViewById(R.id.picCoverBox);
                FrameLayout picCoverMaskView = (FrameLayout) itemView.findViewById(R.id.picCoverMask);
                ImageView picCoverView = (ImageView) itemView.findViewById(R.id.picCover);
                picCoverView.setOnClickListener(activityListener);

                LinearLayout linkBoxView = (LinearLayout) itemView.findViewById(R.id.linkBox);
                TextView openLinkView = (TextView) itemView.findViewById(R.id.openLink);
                TextView copyDataView = (TextView) itemView.findViewById(R.id.copyData);
                TextView saveToPhoneView = (TextView) itemView.findViewById(R.id.saveToPhone);
                saveToPhoneView.setTag(k);
                saveToPhoneView.setOnClickListener(activityListener);
                ImageView executeCoverView = (ImageView) itemView.findViewById(R.id.executeCover);
                executeCoverView.setOnClickListener(activityListener);
                TextView editExecuteCoverView = (TextView) itemView.findViewById(R.id.editExecuteCover);
                editExecuteCoverView.setTag(k);
                editExecuteCoverView.setOnClickListener(activityListener);
                RelativeLayout executePhotoInsertsBoxView = (RelativeLayout) itemView.findViewById(R.id.executePhotoInsertsBox);
                executePhotoInsertsBoxView.setTag(k);
                executePhotoInsertsBoxView.setOnClickListener(activityListener);

                String tag = null;
                if (stepObj.has("tag")) {
                    // A step with no "tag" keeps tag null, which none of the later tag comparisons
                    // match, so it shows only its number and note.
                    tag = (String) stepObj.get("tag");
                    itemTitleView.setText(Utils.getStepTag(tag, context));
                }

                if (stepObj.has("note")) {
                    String note = (String) stepObj.get("note");
                    itemNoteView.setText(note);
                }

                // step0 and step3 carry text data; step0 can be opened as a link or copied, step3
                // can only be copied.
                if ("step0".equalsIgnoreCase(tag) || "step3".equalsIgnoreCase(tag)) {
                    String data = null;
                    if (stepObj != null) {
                        if (stepObj.has("data")) {
                            data = (String) stepObj.get("data");
                        }
                    }
                    if (!Utils.isNullOrEmpty(data)) {
                        linkBoxView.setVisibility(View.VISIBLE);
                        openLinkView.setOnClickListener(activityListener);
                        openLinkView.setTag(data);
                        copyDataView.setOnClickListener(activityListener);
                        copyDataView.setTag(data);
                        if ("step3".equalsIgnoreCase(tag)) {
                            openLinkView.setVisibility(View.GONE);
                        }
                    }
                }

                // The step's sample value is the id of an entry in photosArr; the first entry
                // whose id matches is shown and the search stops.
                if (stepObj.has(AppConst.SAMPLE)) {
                    if (photosArr != null && photosArr.length() > 0) {
                        for (int c = 0; c < photosArr.length(); c++) {
                            JSONObject stepPhotosObj = photosArr.getJSONObject(c);
                            // The photo id is made a string before comparing, so a numeric id 12
                            // matches the step value "12".
                            if (("" + stepPhotosObj.get("id")).equalsIgnoreCase(stepObj.getString(AppConst.SAMPLE))) {
                                picCoverBox.setVisibility(View.VISIBLE);
                                picCoverView.setVisibility(View.VISIBLE);
                                // Stores "<tag> <original url>" so a tap opens the full-size image
                                // while the cover loads the "url" version.
                                picCoverView.setTag(tag + " " + stepPhotosObj.getString("url_original"));
                                // Only step2 samples can be saved to the phone, and they stay
                                // masked until the contract is accepted.
                                if ("step2".equalsIgnoreCase(tag)) {
                                    saveToPhoneView.setVisibility(View.VISIBLE);
                                    if (orderStatus == LesConst.ORDER_UNACCEPTED) {
                                        picCoverMaskView.setVisibility(View.VISIBLE);
                                    }
                                }
                                // A step4 sample shows the upload box unless the viewer is in
                                // checking mode; the result block below hides the box again when a
                                // result photo already exists.
                                if ("step4".equalsIgnoreCase(tag)) {
                                    if (!AppConst.EXECUTE_CHECKING.equalsIgnoreCase(target)) {
                                        executePhotoInsertsBoxView.setVisibility(View.VISIBLE);
                                    }
                                }
                                try {
                                    Glide.with(context).load(stepPhotosObj.getString("url")).into(picCoverView);
                                } catch (Exception e) {
                                }
                                break;
                            }
                        }
                    }
                }

                // The step's result value is matched by id against executePhotos; when found the
                // result photo replaces the upload box, and the edit button shows except in
                // checking mode.
                if ("step4".equalsIgnoreCase(tag)) {
                    if (contractItem != null) {
                        if (executePhotos != null && executePhotos.length() > 0) {
                            String executeResult = null;
                            if (stepObj.has(AppConst.RESULT)) {
                                executeResult = stepObj.getString(AppConst.RESULT);
                            }

                            for (int c = 0; c < executePhotos.length(); c++) {
                                JSONObject stepPhotosObj = executePhotos.getJSONObject(c);
                                if (stepPhotosObj.getString("id").equalsIgnoreCase(executeResult)) {
                                    executeCoverView.setVisibility(View.VISIBLE);
                                    executeCoverView.setTag(stepPhotosObj.getString("url_original"));
                                    try {
                                        Glide.with(context).load(stepPhotosObj.getString("url")).into(executeCoverView);
                                    } catch (Exception e) {
                                    }
                                    executePhotoInsertsBoxView.setVisibility(View.GONE);
                                    if (!AppConst.EXECUTE_CHECKING.equalsIgnoreCase(target)) {
                                        editExecuteCoverView.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // The stored step5 result is UTF-8 decoded into the text field; the field is
                // disabled unless the contract is delivering.
                if ("step5".equalsIgnoreCase(tag)) {
                    String executeData = null;
                    if (stepObj.has(AppConst.RESULT)) {
                        executeData = (String) stepObj.get(AppConst.RESULT);
                    }
                    if (!Utils.isNullOrEmpty(executeData)) {
                        executeData = Utils.decodeUTF8(executeData);
                        itemDataView.setText(executeData);
                    }
                    if (orderStatus != LesConst.ORDER_DELIVERING) {
                        itemDataView.setEnabled(false);
                    }
                    itemDataView.setVisibility(View.VISIBLE);
                }
                itemStepsBoxView.addView(itemView);
            }
            // Runs after every row is built and may re-enable fields that were disabled just
            // above.
            checkDataInputs();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enables every row's data field unless the viewer is in checking mode or the contract is
     * finished, failed or canceled. Example: status ORDER_CHECKING and a viewer who is not
     * contractor A gives a step5 field that fillSteps disabled and this method enables again.
     */
    private void checkDataInputs() {
        EditText itemDataView;
        int boxes = itemStepsBoxView.getChildCount();

        for (int k = 0; k < boxes; k++) {
            itemDataView = (EditText) itemStepsBoxView.getChildAt(k).findViewById(R.id.itemData);
            if (itemDataView != null) {
                if (!AppConst.EXECUTE_CHECKING.equalsIgnoreCase(target) && orderStatus != LesConst.ORDER_FINISHED && orderStatus != LesConst.ORDER_FAILED && orderStatus != LesConst.ORDER_CANCELED) {
                    itemDataView.setEnabled(true);
                }
            }
        }
    }

    /**
     * Recounts missing results and rebuilds executeDataMap from the rows on screen. Example: steps
     * [step4 with no result, step5 with no result and empty text] give stepCountLeft 2, which
     * blocks submitting.
     */
    private void calculateExecuteSteps() {
        int msgCount = stepSetObj.length();
        String mapKey;
        stepCountLeft = 0;
        executeDataMap = new HashMap<String, String>();
        for (int m = 0; m < msgCount; m++) {

            try {
                JSONObject msgObj = stepSetObj.getJSONObject(m);
                String tag = null;
                if (msgObj.has("tag")) {
                    tag = msgObj.getString("tag");
                }
                // A step4 counts as missing when it has no result id at all; whether that id
                // matches a photo is not checked.
                if ("step4".equalsIgnoreCase(tag) && !msgObj.has(AppConst.RESULT)) {
                    stepCountLeft++;
                }

                // Assumes row m exists in itemStepsBoxView; if it does not, the exception shows a
                // toast and the loop stops, leaving the count and map partial.
                EditText dataView = (EditText) itemStepsBoxView.getChildAt(m).findViewById(R.id.itemData);
                String data = dataView.getText().toString();
                // A step5 that already has a stored result never counts as missing, even if its
                // field has been cleared.
                if ("step5".equalsIgnoreCase(tag) && !msgObj.has(AppConst.RESULT)) {
                    if (Utils.isNullOrEmpty(data)) {
                        stepCountLeft++;
                    }
                }

                // Key for row m, for example m = 2 gives "step2" + "@__@@" + AppConst.RESULT; any
                // row whose field holds text gets an entry, not only step5 rows.
                mapKey = "step" + m + "@__@@" + AppConst.RESULT;
                if (!Utils.isNullOrEmpty(data)) {
                    executeDataMap.put(mapKey, data);
                }
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * Creates the album folder when needed; fileName is appended directly to ALBUM_PATH, so that
     * path must end with a separator. An IOException goes to the caller, where saveFileRunnable
     * reports a failure.
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException {
        File dirFile = new File(ALBUM_PATH);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File myCaptureFile = new File(ALBUM_PATH + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        // Written as JPEG at quality 80; the stream is flushed and closed only when compress does
        // not throw.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }

    /**
     * The tag of the outcome button chosen in the close dialog; it is cleared each time the dialog
     * opens and sent as item_status on confirm.
     */
    String closeStatus = "";

    /**
     * Highlights the resBox child whose tag equals closeStatus and greys the rest; every child is
     * cast to TextView, so the box must hold only TextViews.
     */
    private void resetLinkingRes() {
        LinearLayout resBoxView = (LinearLayout) confirmCloseContractDialogView.findViewById(R.id.resBox);
        int resBtns = resBoxView.getChildCount();
        for (int i = 0; i < resBtns; i++) {
            TextView resBtn = (TextView) resBoxView.getChildAt(i);
            if (("" + resBtn.getTag()).equalsIgnoreCase(closeStatus)) {
                resBtn.setBackgroundResource(R.drawable.border_app_color_radius);
                resBtn.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                resBtn.setBackgroundResource(R.drawable.border_light_grey_radius);
                resBtn.setTextColor(context.getResources().getColor(R.color.light_black));
            }
        }
    }

    /**
     * The close dialog is built once; each call clears the choice, resets the highlight and
     * attaches listeners again, then shows it.
     */
    private void confirmCloseContract() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_close_contract_box, null);
        if (confirmCloseContractDialogView == null) {
            confirmCloseContractDialogView = new TransparentDialog(context, contentView);
        } else {
            confirmCloseContractDialogView.dismiss();
        }

        // Clearing before resetLinkingRes makes the dialog open with no outcome selected, whatever
        // was picked last time.
        closeStatus = "";
        resetLinkingRes();


        confirmCloseContractDialogView.findViewById(R.id.closePopupItemWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCloseContractDialogView.dismiss();
            }
        });

        TextView failBtnView = (TextView) confirmCloseContractDialogView.findViewById(R.id.failBtn);
        failBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fail and success buttons store their own tag as the chosen status and redraw
                // the highlight.
                closeStatus = (String) v.getTag();
                resetLinkingRes();
            }
        });


        TextView successBtnView = (TextView) confirmCloseContractDialogView.findViewById(R.id.successBtn);
        successBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeStatus = (String) v.getTag();
                resetLinkingRes();
            }
        });

        TextView closeConfirmView = (TextView) confirmCloseContractDialogView.findViewById(R.id.confirmClose);
        closeConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming with no outcome picked only shows a prompt and keeps the dialog open.
                if (Utils.isNullOrEmpty(closeStatus)) {
                    popupConfirmWindow(context.getString(R.string.pls_pick_a_contract_res));
                    return;
                }

                confirmCloseContractDialogView.dismiss();

                // The chosen tag is sent directly as the new status.
                manageContract(contractId, closeStatus);
            }
        });

        confirmCloseContractDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        confirmCloseContractDialogView.show();
    }

    /**
     * Shared confirm layout: the dialog is built once, while the tip and the confirm listener are
     * set on every call, so a confirm always sends the status passed to the latest call.
     */
    private void confirmStartContract(final String status, String tip) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (confirmStartContractDialogView == null) {
            confirmStartContractDialogView = new CommonDialog(context, contentView);
        }
        TextView tipTextView = (TextView) confirmStartContractDialogView.findViewById(R.id.tipText);
        tipTextView.setText(tip);
        TextView delBtn = (TextView) confirmStartContractDialogView.findViewById(R.id.actConfirm);
        delBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                confirmStartContractDialogView.dismiss();
                manageContract(contractId, status);
            }
        });
        TextView cancelBtn = (TextView) confirmStartContractDialogView.findViewById(R.id.actCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStartContractDialogView.dismiss();
            }
        });
        confirmStartContractDialogView.show();
    }

    /**
     * Same pattern as confirmStartContract, using its own dialog instance so the three confirm
     * flows never share listeners.
     */
    private void confirmSubmitContract(final String status, String tip) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (confirmSubmitContractDialogView == null) {
            confirmSubmitContractDialogView = new CommonDialog(context, contentView);
        }
        TextView tipTextView = (TextView) confirmSubmitContractDialogView.findViewById(R.id.tipText);
        tipTextView.setText(tip);
        TextView delBtn = (TextView) confirmSubmitContractDialogView.findViewById(R.id.actConfirm);
        delBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                confirmSubmitContractDialogView.dismiss();
                manageContract(contractId, status);
            }
        });
        TextView cancelBtn = (TextView) confirmSubmitContractDialogView.findViewById(R.id.actCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSubmitContractDialogView.dismiss();
            }
        });
        confirmSubmitContractDialogView.show();
    }

    /**
     * Same pattern again for contractor A's check, sending ORDER_FINISHED on confirm.
     */
    private void confirmCheckContract(final String status, String tip) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (confirmCheckContractDialogView == null) {
            confirmCheckContractDialogView = new CommonDialog(context, contentView);
        }
        TextView tipTextView = (TextView) confirmCheckContractDialogView.findViewById(R.id.tipText);
        tipTextView.setText(tip);
        TextView delBtn = (TextView) confirmCheckContractDialogView.findViewById(R.id.actConfirm);
        delBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                confirmCheckContractDialogView.dismiss();
                manageContract(contractId, status);
            }
        });
        TextView cancelBtn = (TextView) confirmCheckContractDialogView.findViewById(R.id.actCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCheckContractDialogView.dismiss();
            }
        });
        confirmCheckContractDialogView.show();
    }

    /**
     * Shows the saving dialog, then posts the status change on a new thread; manageContractHandler
     * closes the dialog and reloads on success. The contractId parameter shadows the field.
     */
    public void manageContract(final String contractId, final String status) {
        // loadingDialog is replaced on every call, and manageContractHandler cancels whichever
        // instance is current.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {
            public void run() {

                Map<String, Object> requestMap = new HashMap<String, Object>();
                requestMap.put("item_id", contractId);
                requestMap.put("item_status", status);

                // Send the filled step data and list its keys in "upd_keys"
                if (executeDataMap != null && executeDataMap.size() > 0) {
                    // Keys follow HashMap iteration order, not step order, so the server gets each
                    // value by its key and not by position.
                    Iterator<String> iter = executeDataMap.keySet().iterator();
                    String key;
                    StringBuffer udKeySet = new StringBuffer();
                    while (iter.hasNext()) {
                        key = iter.next();
                        requestMap.put(key, executeDataMap.get(key));
                        // Example: keys K1 and K2 build "#__##K1#__##K2", and once the leading
                        // separator is removed "upd_keys" is "K1#__##K2".
                        udKeySet.append("#__##").append(key);
                    }
                    if (udKeySet.length() > 0) {
                        // The leading separator of the joined key list is removed.
                        udKeySet.delete(0, "#__##".length());
                    }
                    requestMap.put("upd_keys", udKeySet.toString());
                }

                // Blocking request to the status update endpoint; the reply is wrapped the same
                // way as the fetch reply and sent to manageContractHandler.
                String respMsg = new RequestWS().request(ContractActivity.this, requestMap, LesConst.WEB_SERVICE_ROOT + "/contract/upditemstatus");
                Message msg = new Message();
                MsgWrapper.wrap(respMsg, msg);
                manageContractHandler.sendMessage(msg);
            }
        }.start();
    }


    /**
     * Options dialog, built once in showOptDialog and cancelled by hideOptDialog; it is null until
     * first shown.
     */
    ActivityBase.TransparentDialog optDialogView = null;

    private void hideOptDialog() {
        if (optDialogView != null) {
            optDialogView.cancel();
        }
    }

    /**
     * The listeners and visibility are applied again on every show, so the start and close options
     * follow the latest orderStatus and isAssistant.
     */
    private void showOptDialog() {
        if (optDialogView == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.contract_item_opts_box, null);
            optDialogView = new ActivityBase.TransparentDialog(context, contentView);
        }
        optDialogView.getWindow().setWindowAnimations(R.style.share_animation);

        ImageView closePopupBtn = (ImageView) optDialogView.findViewById(R.id.closePopup);
        closePopupBtn.setOnClickListener(activityListener);

        RelativeLayout viewBtn = (RelativeLayout) optDialogView.findViewById(R.id.viewBtn);
        viewBtn.setOnClickListener(activityListener);

        RelativeLayout talkBtn = (RelativeLayout) optDialogView.findViewById(R.id.talkBtn);
        talkBtn.setOnClickListener(activityListener);

        RelativeLayout startBtn = (RelativeLayout) optDialogView.findViewById(R.id.startBtn);
        startBtn.setOnClickListener(activityListener);
        RelativeLayout closeBtn = (RelativeLayout) optDialogView.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(activityListener);

        // Only the adder gets start and close; start shows only while the contract is unaccepted.
        if (isAssistant == 1) {
            if (orderStatus == LesConst.ORDER_UNACCEPTED) {
                startBtn.setVisibility(View.VISIBLE);
            } else {
                startBtn.setVisibility(View.GONE);
            }

            // Close is hidden once the contract is finished, failed, canceled or being checked.
            if (orderStatus == LesConst.ORDER_FINISHED || orderStatus == LesConst.ORDER_FAILED || orderStatus == LesConst.ORDER_CHECKING || orderStatus == LesConst.ORDER_CANCELED) {
                closeBtn.setVisibility(View.GONE);
            } else {
                closeBtn.setVisibility(View.VISIBLE);
            }
        } else {
            startBtn.setVisibility(View.GONE);
            closeBtn.setVisibility(View.GONE);
        }

        optDialogView.show();
    }

    /**
     * Fetches the contract off the main thread and hands the wrapped reply to respHandler.
     * Looper.loop() handles messages queued during the fetch, then quits so the thread ends.
     */
    class PullThread extends Thread {

        @Override
        public void run() {
            // prepare gives this thread a Looper, which the no-argument Handler below needs;
            // without it that constructor throws.
            Looper.prepare();
            Message msg = new Message();
            pullData(msg);
            // The result goes to respHandler, the handler built in onCreate, rather than to this
            // thread's looper.
            respHandler.sendMessage(msg);
            final Looper looper = Looper.myLooper();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    looper.quit();
                }
            });
            Looper.loop();
        }
    }
}
