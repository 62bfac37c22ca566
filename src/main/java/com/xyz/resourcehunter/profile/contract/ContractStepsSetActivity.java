/*
 * Lets the user edit the ordered steps of one contract. It loads the contract from the web
 * service, builds a local step list and sends each add, edit, remove and reorder back to the
 * server. onCreate wires the views and four reply handlers, then starts a PullThread; fillSteps
 * turns that reply into stepsArr, which displayDataSet renders through ContractStepListAdapter.
 * Removes and moves change stepsArr and redraw at once, then queue a request on requestExecutor,
 * so requests reach the server in the order the edits were made. Step dialogs keep their position
 * and step kind in view tags that postStepData reads back, and the refresh flag decides whether an
 * update reply triggers a full reload.
 */
package com.xyz.resourcehunter.profile.contract;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.adapter.ContractStepListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.state.ContractEditState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractStepsSetActivity extends ActivityBase {

    private final Context context = this;
    String target = "";

    /**
     * Server id of the contract being edited. It comes from the "contract_id" extra, else from the
     * shared edit state, and is sent as item_id in every request.
     */
    private String contractId = null;

    private ImageView backBtnView;
    private Button addBtnView;

    private LinearLayout itemListView;

    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private TextView finishBtnView;


    /**
     * Static, so one copy is shared by all instances of this activity. onCreate seeds it from the
     * edit state, fillSteps replaces it with the server's list, and remove and move replace it
     * with a rebuilt array. Each entry may hold title (the step kind), note, data and image.
     */
    public static JSONArray stepsArr = null;
    /**
     * Photo records from the last pull, each with id and url. fillSteps looks up sample images
     * here, so this must be set before fillSteps runs.
     */
    public static JSONArray photosArr = null;

    private Handler respHandler;
    private Handler updateHandler;

    private CommonDialog delConfirmDialogView;

    /**
     * Shared edit state that supplies the fallback contract id and the initial steps.
     */
    private ContractEditState contractEditState = AppConst.contractEditState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_steps_set);

        Intent intent = getIntent();
        if (intent != null) {

            target = intent.getStringExtra("target");

            // The edit-state fallback applies only when an intent exists but has no contract_id;
            // with no intent at all, contractId stays null.
            contractId = intent.getStringExtra("contract_id");
            if (contractId == null) {

                contractId = contractEditState.getItemId();
            }
        }

        // Seeds stepsArr before the pull replies. It is not drawn until respHandler calls
        // displayDataSet, and it survives a reply with no steps because fillSteps then leaves
        // stepsArr alone.
        stepsArr = contractEditState.getContractSteps();

        backBtnView = (ImageView)this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        addBtnView = (Button) this.findViewById(R.id.addBtn);
        addBtnView.setOnClickListener(activityListener);

        itemListView = (LinearLayout) this.findViewById(R.id.itemList);

        dataLoadingBoxView = (LinearLayout)this.findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        finishBtnView = (TextView)this.findViewById(R.id.finishBtn);
        finishBtnView.setOnClickListener(activityListener);

        // 请求数据
        respHandler = new MessageHandler(){

            @Override
            public void handleMessage(Message message){

                try {

                    // Hidden first so the loading box clears on every reply, success or failure.
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int code = message.what;
                    Bundle bundle = message.getData();
                    // Only a YES reply with non-empty item_info is parsed. A YES with empty info
                    // changes nothing except hiding the loading box.
                    if (code == LesConst.YES) {

                        String info = bundle.getString("item_info");
                        if (!Utils.isNullOrEmpty(info)) {

                            JSONObject json = new JSONObject(info);

                            // 相册信息
                            photosArr = new JSONArray(json.getString("photos"));

                            // photosArr is assigned just above because fillSteps resolves sample
                            // image ids against it.
                            fillSteps(json);

                            displayDataSet();

                            // Checked after fillSteps, so an empty server list still shows any
                            // steps seeded from the edit state. Only when none exist is the finish
                            // button hidden and the warning shown, with its icon made unclickable.
                            if (stepsArr == null || stepsArr.length() == 0) {

                                finishBtnView.setVisibility(View.GONE);
                                loadFailedBoxView.setVisibility(View.VISIBLE);
                                refreshBtnView.setImageResource(R.drawable.icon_warn);
                                refreshBtnView.setClickable(false);
                                loadFailedTextView.setText(getString(R.string.empty_steps_notice));

                            } else {

                                finishBtnView.setVisibility(View.VISIBLE);
                                loadFailedBoxView.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // Any JSON error, including a missing photos field, ends in the same
                    // service-unavailable toast.
                    Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }

            }

        };
        // Starts the first load. respHandler must already be assigned because PullThread sends to
        // it.
        new PullThread().start();


        // 更新返回
        updateHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message message) {

                try {

                    int code = message.what;
                    Bundle bundle = message.getData();

                    // Dismissed on every reply, including keystroke saves that showed no loading
                    // dialog. The null check covers replies that arrive before any dialog was
                    // created.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    if (code == LesConst.YES) {

                        // refresh is read when the reply arrives, not when its request was queued,
                        // so it reflects the latest edit action: true after the done button, false
                        // after typing.
                        if (refresh) {

                            reloadDataSet();
                        }

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }

            }

        };


        // 删除步骤返回
        removeHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message message) {

                try {

                    int code = message.what;
                    Bundle bundle = message.getData();

                    // Only a toast follows. The list was already redrawn locally before the
                    // request was queued, so there is no reload.
                    if (code == LesConst.YES) {

                        Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }

            }

        };


        // 交换步骤返回
        exchangeHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message message) {

                try {

                    int code = message.what;
                    Bundle bundle = message.getData();

                    // Success needs no action because upStep or downStep already swapped the steps
                    // and redrew the list.
                    if (code == LesConst.YES) {

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }

            }

        };

    }


    // 数据
    private void pullData(Message respMsg) {

        // Runs on PullThread, off the UI thread, because the web request blocks. MsgWrapper writes
        // the reply into respMsg. An exception is only printed, and the caller still sends respMsg
        // as it stands.
        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("item_id", "" + contractId);

            RequestWS rws = new RequestWS();
            String resp = rws.request(context, params, LesConst.WEB_SERVICE_ROOT+"/contracts/item");

            MsgWrapper.wrap(resp, respMsg);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fetches the contract and hands the reply to respHandler. It is used for the first load and
     * for every reload after a final submit.
     */
    class PullThread extends Thread {

        public void run() {

            Message respMsg = new Message();

            pullData(respMsg);

            respHandler.sendMessage(respMsg);
        }

    };

    /**
     * Both are set in onCreate; RemoveThread and ExchangeThread send their replies here.
     */
    private Handler exchangeHandler, removeHandler;

    // Runs step requests one at a time, in the order they were made.
    private final ExecutorService requestExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onDestroy() {
        // Stops accepting new tasks; tasks already queued still run to completion.
        requestExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Server half of a removal. It sends the position already removed locally so the server drops
     * the same index, and it runs on the executor thread.
     */
    private void removeData(Message respMsg, String pos) {

        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("item_id", "" + contractId);
            params.put("pos", "" + pos);

            RequestWS rws = new RequestWS();
            String resp = rws.request(context, params, LesConst.WEB_SERVICE_ROOT+"/contract/removeitemstep");

            MsgWrapper.wrap(resp, respMsg);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Asks the server to move the step at pos; upStep sends tag "-1" and downStep sends "1",
     * matching the local swap.
     */
    private void exchangeData(Message respMsg, String pos, String tag) {

        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("item_id", "" + contractId);
            params.put("pos", "" + pos);
            params.put("tag", "" + tag);

            RequestWS rws = new RequestWS();
            String resp = rws.request(context, params, LesConst.WEB_SERVICE_ROOT+"/contract/updownitemstep");

            MsgWrapper.wrap(resp, respMsg);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Used only as a Runnable. requestExecutor calls run on its single worker thread, and start is
     * never called.
     */
    class RemoveThread extends Thread {

        private String pos;

        /**
         * Must be set before the task is queued, since run reads it.
         */
        public void setPos(String pos) {

            this.pos = pos;
        }

        public void run() {

            Message respMsg = new Message();

            removeData(respMsg, pos);

            removeHandler.sendMessage(respMsg);
        }

    };

    /**
     * Like RemoveThread, it runs on the executor's single worker, so pos and tag must both be set
     * before queuing.
     */
    class ExchangeThread extends Thread {

        private String pos;

        private String tag;

        public void setPos(String pos) {

            this.pos = pos;
        }

        public void setTag(String tag) {

            this.tag = tag;
        }

        public void run() {

            Message respMsg = new Message();

            exchangeData(respMsg, pos, tag);

            exchangeHandler.sendMessage(respMsg);
        }

    };

    /**
     * Re-fetches instead of patching stepsArr, because postStepData sends the step to the server
     * and never updates the local list.
     */
    private void reloadDataSet() {

        // 更新之后,刷新从后台同步数据
        new PullThread().start();
    }

    /**
     * Discards every row and builds new ones from the current stepsArr, so a change to stepsArr
     * appears only after this runs. The adapter is handed activityListener, so clicks on its rows
     * reach the dispatcher below.
     */
    private void displayDataSet() {

        itemListView.removeAllViews();

        ContractStepListAdapter adapter = new ContractStepListAdapter(context, activityListener, stepsArr, true);
        adapter.addViews();
        List<View> views = adapter.getItems();

        if (views != null && views.size() > 0) {

            for (int i=0; i<views.size(); i++) {

                View view = views.get(i);

                itemListView.addView(view);
            }
        }

    }

    // 删除条目确认
    private void popupConfirmDialog(final int pos) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.confirm_del, null);
        // The dialog is built once, with the first inflated view, and reused afterwards.
        if (delConfirmDialogView == null) {

            delConfirmDialogView = new CommonDialog(context, view);
        }

        TextView pageTitle = (TextView)delConfirmDialogView.findViewById(R.id.pageTitle);
        // 重新设置文案
        pageTitle.setText(getResources().getString(R.string.remove_step_confirm));

        // Listeners are replaced on every call, so the confirm button acts on this tap's pos
        // rather than the one from the first time the dialog was shown.
        TextView cancelBtn = (TextView)delConfirmDialogView.findViewById(R.id.delCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                delConfirmDialogView.cancel();
            }

        });

        TextView delConfirmBtn = (TextView)delConfirmDialogView.findViewById(R.id.delConfirm);
        delConfirmBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                delConfirmDialogView.cancel();

                // Calls the int overload, which edits the list locally and then queues the server
                // call.
                removeData(pos);
            }

        });

        delConfirmDialogView.show();
    }

    // 删除条目处理
    private void removeData(int pos) {

        // Positions at or past the end are ignored and send no request. Example: steps [A, B, C]
        // with pos 1 become [A, C], and a request for pos "1" is queued.
        if (pos < stepsArr.length()) {

            JSONArray arr = new JSONArray();

            for (int i=0; i<stepsArr.length(); i++) {

                if (i != pos) {

                    try {
                        JSONObject e = stepsArr.getJSONObject(i);

                        arr.put(e);

                    } catch (Exception e) {

                        // A step that cannot be read is skipped, so it also drops out of the new
                        // list.
                        e.printStackTrace();
                        continue;
                    }
                }
            }

            // The local list changes before the server answers, so the redraw shows the removal at
            // once.
            stepsArr = arr;

            displayDataSet();

            ContractStepsSetActivity.RemoveThread thread = new ContractStepsSetActivity.RemoveThread();
            thread.setPos(pos+"");
            // Queued on the single-thread executor so this removal reaches the server after any
            // earlier move or update. That keeps server positions in line with the local ones.
            requestExecutor.execute(thread);
        }

    }

    // 上移条目
    private void upStep(int pos) {

        // Position 0 cannot move up. Example: [A, B, C] with pos 2 becomes [A, C, B]; index 1
        // takes the element at 2, index 2 takes the one at 1, and the others are copied.
        if (pos > 0) {

            JSONArray arr = new JSONArray();

            for (int i=0; i<stepsArr.length(); i++) {

                try {
                    JSONObject e = stepsArr.getJSONObject(i);

                    if (i == pos-1) {

                        e = stepsArr.getJSONObject(pos);

                    } else if (i == pos) {

                        e = stepsArr.getJSONObject(pos-1);
                    }

                    arr.put(e);

                } catch (Exception e) {

                    // A step that cannot be read is skipped and is missing from the rebuilt list.
                    e.printStackTrace();
                    continue;
                }
            }

            stepsArr = arr;

            displayDataSet();


            ContractStepsSetActivity.ExchangeThread thread = new ContractStepsSetActivity.ExchangeThread();
            thread.setPos(pos+"");
            // "-1" marks an up move; downStep sends "1" for the same position.
            thread.setTag("-1");
            requestExecutor.execute(thread);

        }

    }

    // 下移条目
    private void downStep(int pos) {

        // The last step cannot move down. Example: [A, B, C] with pos 0 becomes [B, A, C].
        if (pos < stepsArr.length()-1) {

            JSONArray arr = new JSONArray();

            for (int i=0; i<stepsArr.length(); i++) {

                try {
                    JSONObject e = stepsArr.getJSONObject(i);

                    if (i == pos) {

                        e = stepsArr.getJSONObject(pos+1);

                    } else if (i == pos+1) {

                        e = stepsArr.getJSONObject(pos);
                    }

                    arr.put(e);

                } catch (Exception e) {

                    e.printStackTrace();
                    continue;
                }
            }

            stepsArr = arr;

            displayDataSet();


            ContractStepsSetActivity.ExchangeThread thread = new ContractStepsSetActivity.ExchangeThread();
            thread.setPos(pos+"");
            thread.setTag("1");
            requestExecutor.execute(thread);

        }

    }

    // 事件处理
    View.OnClickListener activityListener = new View.OnClickListener() {

        // One dispatcher serves the screen buttons, the adapter rows and the dialogs, keyed on the
        // clicked view's id. Position-based actions read the row position from the view's tag.
        public void onClick(View view) {

            if (R.id.backBtn == view.getId()) {

                back();

            } else if (R.id.addBtn == view.getId()) {

                popupNewStepDialog();

            } else if (R.id.stepItem == view.getId()) {

                // Opens the existing step at this row for editing.
                int pos = Utils.toIntValue(view.getTag());
                popupStepDialog(pos);

            } else if (R.id.opt0 == view.getId()
                    || R.id.opt1 == view.getId()
                    || R.id.opt2 == view.getId()
                    || R.id.opt3 == view.getId()
                    || R.id.opt4 == view.getId()
                    || R.id.opt5 == view.getId()) {

                // The chosen option's tag is the step kind. It is kept in tagPrev because the
                // cover-photo click later sends it as tag.
                tagPrev = (String)view.getTag();

                // 隐藏第一个弹框
                hideNewStepDialog();

                // 显示第二个弹框
                popupNewStepDialog(tagPrev);

            } else if (R.id.itemUp == view.getId()) {

                int pos = Utils.toIntValue(view.getTag());

                upStep(pos);

            } else if (R.id.itemDel == view.getId()) {

                int pos = Utils.toIntValue(view.getTag());

                popupConfirmDialog(pos);

            } else if (R.id.itemDown == view.getId()) {

                int pos = Utils.toIntValue(view.getTag());

                downStep(pos);

            } else if (R.id.closePopupItemWrapper == view.getId()) {

                // The null check covers a click before any step dialog exists.
                if (stepDialogView != null) {
                    stepDialogView.cancel();
                }

            } else if (R.id.picCoverBox == view.getId()) {

                // The position comes from the open step dialog, which holds either the row being
                // edited or the next free index for a new step.
                String pos = (String)stepDialogView.findViewById(R.id.stepItem).getTag();

                Bundle bundle = new Bundle();
                bundle.putString("contract_id", contractId);
                bundle.putString("pos", pos+"");
                bundle.putString("tag", tagPrev+"");
                bundle.putString("itype", AppConst.SAMPLE);

                Intent intent = new Intent(context, ContractPhotoUploadDirsActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);

            } else if (R.id.allDone == view.getId()) {

                // 发送Post请求
                refresh = true;
                // refresh true makes postStepData close the dialog and show the loading box, and
                // makes the update reply trigger a reload.
                postStepData();

            } else if (R.id.finishBtn == view.getId()) {

                goToNextPage();
            }

        }

    };


    /**
     * Passes the contract id to ContractActivity and finishes this screen, so back does not return
     * here.
     */
    private void goToNextPage() {

        // 携带参数
        Bundle bundle = new Bundle();
        bundle.putString("contract_id", contractId);

        Intent nextIntent = new Intent(context, ContractActivity.class);
        nextIntent.putExtras(bundle);

        startActivity(nextIntent);
        this.finish();
    }

    /**
     * Step kind of the most recently opened step dialog, set by an option click or by
     * popupStepDialog.
     */
    String tagPrev = null;
    String pickedKey = "picked";

    /**
     * false for keystroke saves and true for the done button; read by postStepData and by
     * updateHandler.
     */
    boolean refresh = false;

    /**
     * The kind chooser is built once and reused, while the step editor below is rebuilt each time
     * a step is opened; postStepData and the cover click read their state from the editor's views.
     */
    TransparentDialog newStepDialogView = null;
    TransparentDialog stepDialogView = null;

    // 隐藏新建步骤弹框
    private void hideNewStepDialog() {

        if (newStepDialogView != null) {

            newStepDialogView.dismiss();
        }
    }

    // 添加程序弹框
    private void popupNewStepDialog() {

        try {

            LayoutInflater inflater = null;

            // Later calls dismiss the showing chooser before showing it again, and the listeners
            // below are attached again each time.
            if (newStepDialogView == null) {

                inflater = LayoutInflater.from(context);
                View userInfoDetailView = inflater.inflate(R.layout.popup_contract_steps_box, null);
                newStepDialogView = new TransparentDialog(context, userInfoDetailView);

            } else {

                newStepDialogView.dismiss();
            }

            newStepDialogView.getWindow().setWindowAnimations(R.style.share_animation);

            LinearLayout closePopupBox = (LinearLayout) newStepDialogView.findViewById(R.id.closePopupWrapper);
            closePopupBox.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    newStepDialogView.cancel();
                }

            });

            LinearLayout optPicked = (LinearLayout) newStepDialogView.findViewById(R.id.optBox);

            int optCount = optPicked.getChildCount();
            for (int i=0; i<optCount; i++) {

                View view = optPicked.getChildAt(i);
                // Only children with a tag are options; untagged children get no listener, and the
                // tag of the one clicked becomes tagPrev.
                if (view.getTag() != null) {

                    view.setOnClickListener(activityListener);
                }
            }

            newStepDialogView.show();

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    // 添加程序弹框
    private void popupNewStepDialog(String tag) {

        try {

            View userInfoDetailView = getStepView(tag);
            stepDialogView = new TransparentDialog(context, userInfoDetailView);

            stepDialogView.getWindow().setWindowAnimations(R.style.share_animation);

            // A new step goes after the last one, so its position is the current count.
            stepDialogView.findViewById(R.id.stepItem).setTag(""+getNextStepIndex());

            // null leaves the inputs empty but still wires the close, cover and done buttons.
            fillStepView(null);

            stepDialogView.show();

        } catch(Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Example: with three steps the new one gets index 3; with no list yet it gets 0.
     */
    private int getNextStepIndex() {

        if (stepsArr != null) {

            return stepsArr.length();
        }

        return 0;
    }

    // 程序弹框
    private void popupStepDialog(int pos) {

        try {

            JSONObject stepObj = stepsArr.getJSONObject(pos);
            // The stored title is the step kind and picks the same layout that getStepView uses
            // for that kind.
            String tag = stepObj.getString("title");
            tagPrev = tag;

            View userInfoDetailView = getStepView(tag);
            stepDialogView = new TransparentDialog(context, userInfoDetailView);

            stepDialogView.getWindow().setWindowAnimations(R.style.share_animation);

            stepDialogView.findViewById(R.id.stepItem).setTag(""+pos);

            // 填充信息
            fillStepView(stepObj);

            stepDialogView.show();

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the step kinds step0 to step5, compared case-insensitively, to their layouts. Any other
     * tag leaves stepTplView null, so the findViewById below throws; the caller's catch prints it
     * and no dialog is shown.
     */
    private View getStepView(String tag) {

        LayoutInflater inflater = LayoutInflater.from(context);

        View stepTplView = null;

        if ("step0".equalsIgnoreCase(tag)) {

            stepTplView = inflater.inflate(R.layout.popup_contract_step_link_box, null);

        } else if ("step1".equalsIgnoreCase(tag)) {

            stepTplView = inflater.inflate(R.layout.popup_contract_step_picture_box, null);

        } else if ("step2".equalsIgnoreCase(tag)) {

            stepTplView = inflater.inflate(R.layout.popup_contract_step_qrcode_box, null);

        } else if ("step3".equalsIgnoreCase(tag)) {

            stepTplView = inflater.inflate(R.layout.popup_contract_step_copy_data_box, null);

        } else if ("step4".equalsIgnoreCase(tag)) {

            stepTplView = inflater.inflate(R.layout.popup_contract_step_screenshot_box, null);

        } else if ("step5".equalsIgnoreCase(tag)) {

            stepTplView = inflater.inflate(R.layout.popup_contract_step_collect_info_box, null);
        }

        View doneBtn = stepTplView.findViewById(R.id.allDone);
        // The done button carries the step kind, which postStepData reads back as tag.
        doneBtn.setTag(tag);

        return stepTplView;
    }

    // 填充所选步骤信息
    private void fillStepView(JSONObject stepObj) {

        try {

            // All three stay null for a new step, which leaves the matching fields empty.
            String note = null, data = null, image = null;

            if (stepObj != null) {

                // 步骤explanation
                note = Utils.getSetInfo(stepObj, "note");

                // 步骤data
                data = Utils.getSetInfo(stepObj, "data");

                // 步骤图片
                image = Utils.getSetInfo(stepObj, "image");
            }


            LinearLayout closeBtnView = (LinearLayout)stepDialogView.findViewById(R.id.closePopupItemWrapper);
            if (closeBtnView != null) {

                closeBtnView.setOnClickListener(activityListener);
            }

            EditText descInput = (EditText) stepDialogView.findViewById(R.id.descInp);
            if (descInput != null) {

                if (!Utils.isNullOrEmpty(note)) {

                    // The text is set before the watcher is added, so prefilling does not trigger
                    // a save.
                    descInput.setText(note);
                }

                descInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

                    }

                    @Override
                    public void afterTextChanged(Editable p1) {

                        // Each description edit saves the step without closing the dialog; refresh
                        // false keeps the reply from reloading the list.
                        refresh = false;
                        postStepData();
                    }

                    @Override
                    public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

                    }

                });
            }

            // 额外
            EditText dataInput = (EditText) stepDialogView.findViewById(R.id.dataInp);
            if (dataInput != null) {

                // The data field has no watcher, so a change to it is sent only with the next
                // description edit or the done button.
                if (!Utils.isNullOrEmpty(data)) {

                    dataInput.setText(data);
                }

            }

            LinearLayout picCoverBox = (LinearLayout) stepDialogView.findViewById(R.id.picCoverBox);
            if (picCoverBox != null) {

                picCoverBox.setOnClickListener(activityListener);
            }

            TextView allDoneBtnView = (TextView) stepDialogView.findViewById(R.id.allDone);
            if (allDoneBtnView != null) {

                allDoneBtnView.setOnClickListener(activityListener);
            }

            // 封面
            TextView picCoverHintView = (TextView) stepDialogView.findViewById(R.id.picCoverHint);
            ImageView picCoverView = (ImageView) stepDialogView.findViewById(R.id.picCover);
            if (picCoverView != null) {

                // With an image, the placeholder hint is swapped for the picture; otherwise the
                // layout's default visibility stays.
                if (!Utils.isNullOrEmpty(image)) {

                    picCoverHintView.setVisibility(View.GONE);
                    picCoverView.setVisibility(View.VISIBLE);

                    try {
                        Glide.with(context)
                                .load(image)
                                .into(picCoverView);

                    } catch(Exception e) {

                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            }


        } catch (Exception e) {

            // Failures while filling show the exception message as a toast and leave the dialog
            // open.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    // 发送Post请求
    private void postStepData() {

        // Position and kind come back from the tags set when the dialog opened.
        String pos = Utils.toStringValue(stepDialogView.findViewById(R.id.stepItem).getTag());
        String tag = (String)stepDialogView.findViewById(R.id.allDone).getTag();
        String descInp = ((EditText) stepDialogView.findViewById(R.id.descInp)).getText().toString().trim();
        // An empty description stops the save with a hint. Keystrokes also call this, so clearing
        // the field shows the hint too.
        if (Utils.isNullOrEmpty(descInp)) {

            Toast.makeText(context, getResources().getString(R.string.item_desc_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        String dataInp = null;

        EditText dataInput = (EditText) stepDialogView.findViewById(R.id.dataInp);
        if (dataInput != null) {

            dataInp = dataInput.getText().toString().trim();
        }

        // Link steps (step0) and copy-data steps (step3) also need data, and the hint names which
        // field is missing.
        if ("step0".equalsIgnoreCase(tag) || "step3".equalsIgnoreCase(tag)) {

            if (Utils.isNullOrEmpty(dataInp)) {

                String hint = "";

                if ("step0".equalsIgnoreCase(tag)) {

                    hint = getResources().getString(R.string.link_inp_hint);

                } else if ("step3".equalsIgnoreCase(tag)) {

                    hint = getResources().getString(R.string.add_data_hint);
                }

                Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("item_id", ""+contractId);
        params.put("tag", ""+tag);
        params.put("pos", ""+pos);
        params.put("desc_inp", descInp);

        // data_inp is sent only when non-empty, so the other kinds may leave it out.
        if (!Utils.isNullOrEmpty(dataInp)) {

            params.put("data_inp", dataInp);
        }

        // Queued behind any earlier remove, move or update so the server sees them in order; the
        // reply goes to updateHandler.
        requestExecutor.execute(new Thread() {

            public void run() {

                RequestWS rws = new RequestWS();
                String resp = rws.request(context, params, LesConst.WEB_SERVICE_ROOT+"/contract/updateitemstep");

                Message respMsg = new Message();
                MsgWrapper.wrap(resp, respMsg);

                updateHandler.sendMessage(respMsg);
            }

        });

        // The request above runs whatever refresh is. Only a final submit closes the dialog and
        // shows the loading box, which updateHandler dismisses when the reply arrives.
        if (refresh) {

            stepDialogView.dismiss();

            // 显示提交中的加载框
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_POSTING));
            loadingDialog.show();
        }
    }

    // 填充步骤列表
    private void fillSteps(JSONObject json) {

        // Converts the server's step records into the local shape. tag becomes title, the sample
        // photo id becomes that photo's url as image, and note and data are copied.
        try {

            // 累加步骤
            JSONArray stepsArr4Set = new JSONArray();

            int stepCount = 0;

            if (json.has("steps")) {
                // steps arrives as a JSON string and is parsed into an array.
                stepsArr4Set = new JSONArray(json.getString("steps"));

                stepCount = stepsArr4Set.length();
            }

            // 正常步骤数量必>0
            if (stepCount <= 0) {

                // An absent or empty list returns before stepsArr is touched, keeping the steps it
                // held before.
                return;
            }

            // stepsArr is replaced from here on, so an exception part-way leaves only the steps
            // built so far.
            stepsArr = new JSONArray();

            for (int i=0; i<stepCount; i++) {

                JSONObject stepSetJSONObject = stepsArr4Set.getJSONObject(i);;

                JSONObject stepObj = new JSONObject();

                // step key
                if (stepSetJSONObject.has("tag")) {

                    stepObj.put("title", (String)stepSetJSONObject.get("tag"));
                }

                // 步骤explanation
                if (stepSetJSONObject.has("note")) {

                    stepObj.put("note", (String)stepSetJSONObject.get("note"));
                }

                // 步骤样本图片
                if (stepSetJSONObject.has(AppConst.SAMPLE)) {

                    // Resolves the sample photo id against photosArr. Example: sample "7" and a
                    // photo {id: 7, url: u} give image u, because the id is turned into "7" before
                    // the case-insensitive compare. With no match, image stays unset.
                    String photoId = (String)stepSetJSONObject.get(AppConst.SAMPLE);
                    if (photosArr != null && photosArr.length() > 0) {

                        for (int z=0; z<photosArr.length(); z++) {

                            JSONObject photo = photosArr.getJSONObject(z);
                            String curPhotoId = ""+photo.get("id");

                            if (curPhotoId.equalsIgnoreCase(photoId)) {

                                String img = photo.getString("url");
                                stepObj.put("image", img);
                                break;
                            }
                        }
                    }

                }

                // 步骤data
                if (stepSetJSONObject.has("data")) {

                    stepObj.put("data", (String)stepSetJSONObject.get("data"));
                }

                stepsArr.put(stepObj);
            }

        } catch (Exception e) {

            // Only the exception message is shown; respHandler then draws whatever stepsArr holds.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();

        }
    }

}
