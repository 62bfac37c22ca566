/*
 * Shows the signed-in user's profile screen. One shared click listener copies the user code or
 * opens the profile screens, and asks for login first when the user is not signed in. For a
 * logged-in user, a background PullThread fetches the profile from the web service and posts it to
 * respHandler, which renders it through displayUserInfo. When the host intent asks for it and
 * photos are pending in AddUserPhotoActivity.userPhotos, a background thread runs PhotoUploadTask;
 * on success FinishThread records the returned photo ids and photoHandler reopens the main tab
 * screen. firstLoaded stops onCreateView and onResume from both starting the first pull.
 */
package com.xyz.fragments;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.AboutShopActivity;
import com.xyz.resourcehunter.HelpActivity;
import com.xyz.resourcehunter.NoticeCenterActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.profile.AddUserPhotoActivity;
import com.xyz.resourcehunter.profile.EditAboutMeActivity;
import com.xyz.resourcehunter.profile.MyBrowseHistoryActivity;
import com.xyz.resourcehunter.profile.MyFollowersActivity;
import com.xyz.resourcehunter.profile.MyFollowsActivity;
import com.xyz.resourcehunter.profile.MyInteractionListActivity;
import com.xyz.resourcehunter.profile.MyNoticesActivity;
import com.xyz.resourcehunter.profile.MyPhotosActivity;
import com.xyz.resourcehunter.profile.MyProductFavsActivity;
import com.xyz.resourcehunter.profile.MyWalletActivity;
import com.xyz.resourcehunter.profile.SettingsActivity;
import com.xyz.resourcehunter.profile.product.MyPostsActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.profile.UpdateUserPhotoInfoWS;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * context, act, popupLoginWindow, loadImage, addLoggedUser and MessageHandler are not declared in
 * this class and come from the inherited side of FragmentBase.
 */
public class ProfileHomeFragment extends FragmentBase {
// ------------------------------ FIELDS ------------------------------

    private NestedScrollView scrollBoxView;

    /**
     * Receives the profile pull result sent by PullThread; it is created in onCreateView before
     * the first PullThread is started there.
     */
    private Handler respHandler;
    /**
     * Receives the result sent by FinishThread after the photo ids have been recorded on the
     * server.
     */
    private Handler photoHandler;

    /**
     * Set to true once a profile pull has been started for a logged-in user, so onResume does not
     * start a second one.
     */
    private boolean firstLoaded = false;
    /**
     * Parsed from the host intent's "add_photo" extra and compared with LesConst.YES to decide
     * whether pending photos are uploaded.
     */
    private int addPhoto = LesConst.NO;

    /**
     * Becomes 1 once a reply with a non-empty user_info string has been handed to displayUserInfo.
     */
    private int profileLoaded = 0;
    /**
     * Filled from the profile's biz_id value in displayUserInfo.
     */
    private long bizId;

    private FrameLayout userProfileBoxView;
    private ImageView userPhotoView;
    private ImageView userPhotoEditView;
    private LinearLayout loginSignUpBoxView;

    private TextView myNewMsgStatsView;
    private TextView myNewSysMsgStatsView;
    private ImageView accountSettingsView;
    private TextView userLocView;
    private TextView userNameView;

    private TextView userCodeView;
    private TextView userDescView;

    private Button editUserInfoView;

    private LinearLayout followsBoxView;
    private LinearLayout fansBoxView;
    private LinearLayout myPostsBoxView;
    private LinearLayout myMsgsBoxView;
    private LinearLayout revBalancesBoxView;
    private LinearLayout myNoticesBoxView;
    private LinearLayout myBrowseHistoryBoxView;
    private LinearLayout myFavsBoxView;

    private LinearLayout helpBoxView;
    private LinearLayout noticeBoxView;

    /**
     * Shown while photos upload; dismissed by photoHandler, or by PhotoUploadTask when the upload
     * itself fails.
     */
    private ProgressDialog mProgressDialog;

    /**
     * These four are filled by displayUserInfo from the avatar and certification_* keys;
     * certificationVerified stays -1 until a profile has been parsed.
     */
    String userPhoto = null;
    int certificationVerified = -1;
    String certificationThumb = null;
    String certificationOriginal = null;

// -------------------------- OTHER METHODS --------------------------

    /**
     * Click listener shared by the profile views
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The userCode view's tag holds the bare code without the "@" shown on screen, set in
            // displayUserInfo, so the clipboard receives only the code.
            if(R.id.userCode == v.getId()){
                String code = (String) v.getTag();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", code);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context,
                        getString(R.string.data_copy_done), Toast.LENGTH_SHORT).show();

            }else if (R.id.accountSettings == v.getId()) {
                // Most branches below open their screen only for a logged-in user and otherwise
                // show the login window with no message; loginSignUpBox, helpBox, noticeBox and
                // refreshBtn skip the login check.
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, SettingsActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.bannerAd == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, AboutShopActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.editUserInfo == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, EditAboutMeActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.myPostsBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, MyPostsActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.myMsgsBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // Marking messages as checked before leaving makes later checkNewMsg calls
                    // hide the "+N" message badge, because it tests getMessageChecked.
                    AppConst.userState.setMessageChecked(true);
                    Intent intent = new Intent(context, MyInteractionListActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.revBalancesBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Bundle extras = new Bundle();
                    // The wallet screen is opened with the "type" extra set to AppConst.JOB.
                    extras.putString("type", AppConst.JOB);
                    Intent intent = new Intent(context, MyWalletActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.myNoticesBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    // Same as the message box: the system-message badge is hidden on later
                    // checkNewMsg calls once this flag is set.
                    AppConst.userState.setSysMessageChecked(true);
                    Intent intent = new Intent( context, MyNoticesActivity.class);
                    context.startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.followsBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, MyFollowsActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.fansBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, MyFollowersActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.myBrowseHistoryBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, MyBrowseHistoryActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.myFavsBox == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, MyProductFavsActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.userPhoto == v.getId() || R.id.userPhotoEdit == v.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, MyPhotosActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.loginSignUpBox == v.getId()) {
                popupLoginWindow(null);

            } else if (R.id.helpBox == v.getId()) {
                Intent intent = new Intent(context, HelpActivity.class);
                startActivity(intent);

            } else if (R.id.noticeBox == v.getId()) {
                Intent intent = new Intent(context, NoticeCenterActivity.class);
                startActivity(intent);

            } else if (R.id.refreshBtn == v.getId()) {
                // Refresh restarts the tab activity on tab "4" instead of re-pulling in place.
                reloadPage();
            }
        }
    };

    /**
     * Builds a plain-text share offer: the text is joined with the app download path under
     * LesConst.WEBSITE_ROOT.
     */
    private void shareTo(Drawable shareDrawable) {
        String shareText = "\u63a5\u53d1\u4efb\u52a1\uff0c\u4ea4\u6613\u6570\u5b57\u4ea7\u54c1\uff0c\u5c31\u4e0a\u6e90\u72e9\uff01APP\u4e0b\u8f7d\u94fe\u63a5\uff1a"
                + LesConst.WEBSITE_ROOT+"apps/ResourceHunter.apk";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The same text goes into the subject, body, "sms_body" and "Kdescription" extras, so a
        // target that reads any one of them gets it.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra("sms_body", shareText);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra("Kdescription", shareText);

        shareIntent.setType("text/plain");
        // A failure to launch the chooser only prints the stack trace and leaves the screen as it
        // is.
        try {
            startActivity(Intent.createChooser(shareIntent, "\u5206\u4eab\u81f3"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inflates the profile view and wires up its click handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // context and act are set first, because the listener, handlers and threads created below
        // all use them.
        context =  getContext();
        act =  getActivity();
        // The add_photo flag comes from the host activity's intent, not from fragment arguments.
        Intent intent =
                getActivity().getIntent();
        if (intent != null) {
            String iAddPhto = intent.getStringExtra("add_photo");
            addPhoto = Utils.toIntValue(iAddPhto, 0);
        }

        View v =
                inflater.inflate(R.layout.activity_profile_home, container, false);
        scrollBoxView = v.findViewById(R.id.scrollBox);
        loginSignUpBoxView = v.findViewById(R.id.loginSignUpBox);
        loginSignUpBoxView.setOnClickListener(activityListener);

        userProfileBoxView = v.findViewById(R.id.userProfileBox);
        userPhotoView = v.findViewById(R.id.userPhoto);
        userPhotoView.setOnClickListener(activityListener);
        userPhotoEditView = v.findViewById(R.id.userPhotoEdit);
        userPhotoEditView.setOnClickListener(activityListener);

        myNewMsgStatsView = v.findViewById(R.id.myNewMsgStats);
        myNewSysMsgStatsView = v.findViewById(R.id.myNewSysMsgStats);

        accountSettingsView = v.findViewById(R.id.accountSettings);
        accountSettingsView.setOnClickListener(activityListener);

        userLocView = v.findViewById(R.id.userLoc);
        userNameView = v.findViewById(R.id.userName);

        userCodeView = v.findViewById(R.id.userCode);
        userCodeView.setOnClickListener(activityListener);

        userDescView = v.findViewById(R.id.userDesc);
        editUserInfoView = v.findViewById(R.id.editUserInfo);
        editUserInfoView.setOnClickListener(activityListener);

        followsBoxView = v.findViewById(R.id.followsBox);
        followsBoxView.setOnClickListener(activityListener);

        fansBoxView = v.findViewById(R.id.fansBox);
        fansBoxView.setOnClickListener(activityListener);

        myPostsBoxView = v.findViewById(R.id.myPostsBox);
        myPostsBoxView.setOnClickListener(activityListener);

        myMsgsBoxView = v.findViewById(R.id.myMsgsBox);
        myMsgsBoxView.setOnClickListener(activityListener);

        revBalancesBoxView = v.findViewById(R.id.revBalancesBox);
        revBalancesBoxView.setOnClickListener(activityListener);

        myNoticesBoxView = v.findViewById(R.id.myNoticesBox);
        myNoticesBoxView.setOnClickListener(activityListener);

        myBrowseHistoryBoxView = v.findViewById(R.id.myBrowseHistoryBox);
        myBrowseHistoryBoxView.setOnClickListener(activityListener);

        myFavsBoxView = v.findViewById(R.id.myFavsBox);
        myFavsBoxView.setOnClickListener(activityListener);

        helpBoxView = v.findViewById(R.id.helpBox);
        helpBoxView.setOnClickListener(activityListener);

        noticeBoxView = v.findViewById(R.id.noticeBox);
        noticeBoxView.setOnClickListener(activityListener);

        // Only replies with what equal to LesConst.YES are acted on. Inside, a non-empty user_info
        // is rendered; otherwise a 500 error text wins over a 404 text, and with neither a
        // connection toast is shown. Any exception shows the DATA_UNLOADED toast.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int msgId = msg.what;
                    Bundle b = msg.getData();
                    if (msgId == LesConst.YES) {
                        // The scroll box becomes visible for every YES reply, even one with no
                        // user_info.
                        scrollBoxView.setVisibility(View.VISIBLE);
                        String profileStr = b.getString("user_info");
                        if (!Utils.isNullOrEmpty(profileStr)) {
                            profileLoaded = 1;
                            displayUserInfo(profileStr);
                        } else {
                            String err404Str = b.getString(LesConst.ERROR_404);
                            String err500Str = b.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(err500Str)) {
                                Toast.makeText(context, err500Str, Toast.LENGTH_SHORT).show();
                            } else if (!Utils.isNullOrEmpty(err404Str)) {
                                Toast.makeText(context, err404Str, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context,
                                        (getResources().getString(R.string.CONN_NOT_AVAILABLE)),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context,
                            (getResources().getString(R.string.DATA_UNLOADED)),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        };
        // For a logged-in user the pull starts at once and badges are set from the cached stats;
        // firstLoaded then stops onResume from pulling again.
        if (AppConst.userState.isLoggedIn()) {
            (new PullThread()).start();

            checkNewMsg();
            firstLoaded = true;
        }

		/*
		 *  upload the photos picked before
		 */
        if (addPhoto == LesConst.YES) {
            // Upload runs only when add_photo equals LesConst.YES and at least one photo is
            // pending; the progress dialog is shown right after the upload thread starts.
            if (AddUserPhotoActivity.userPhotos.size() > 0) {
                uploadPhotosRunnable();
                mProgressDialog = ProgressDialog.show(
                        getActivity(), null,
                        getResources().getString(R.string.PIC_UPLOADING)
                );
            }
        }
        // Dismisses the dialog first. On YES it clears the pending photos and reopens the main
        // tabs. Otherwise a non-empty LOGGED_IN entry opens the login window with a session
        // message; any other failure shows a toast.
        photoHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    mProgressDialog.dismiss();

                    int msgId = msg.what;
                    Bundle b = msg.getData();
                    if (msgId == LesConst.YES) {
                        // Clearing the static pending photos and ids keeps a later add_photo
                        // launch from uploading the same files again.
                        AddUserPhotoActivity.userPhotos.clear();
                        AddUserPhotoActivity.userPhotoIds = null;

                        // TabMainActivity is started with the extra "tab" set to "3".
                        Intent intent = new Intent(context, TabMainActivity.class).putExtra("tab", "3"); // the "me" tab shows the new photos
                        startActivity(intent);

                    } else {
                        String invalidLogin = b.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(invalidLogin)) {
                            popupLoginWindow(
                                    getResources().getString(R.string.SESSION_INVALID));
                            return;
                        }
                        Toast.makeText(context,
                                (getResources().getString(R.string.PIC_UPLOADING_FAILED)),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context,
                            (getResources().getString(R.string.PIC_UPLOADING_FAILED)),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        };
        return v;
    }

    /**
     * Runs pullData off the main thread, then passes the filled Message to respHandler.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            ProfileHomeFragment.this.pullData(msg);
            // The message is sent even when pullData caught an exception, so the handler then gets
            // whatever MsgWrapper left in it, or an empty message.
            respHandler.sendMessage(msg);
        }
    }

    /**
     * The stored last-login time is read before it is overwritten with the current time, so the
     * request carries the previous visit's time. When the file is empty or missing, for example on
     * a first run, no "last_login" parameter is sent.
     */
    private void pullData(Message msg) {
        try {
            String lastLoginFile = Utils.readFile("last_login.resourcehunter.ini");
            String lastLoginStr = Utils.getCurrentTime();
            Utils.saveFile("last_login.resourcehunter.ini", lastLoginStr);
            Map<String, String> params = new HashMap<>();
            if (!Utils.isNullOrEmpty(lastLoginFile)) {
                params.put("last_login", lastLoginFile);
            }
            String json = (new RequestWS()).request(context, params,
                    LesConst.WEB_SERVICE_ROOT +
                            "/profile/myprofile"
            );
            // MsgWrapper.wrap turns the JSON reply into the message's what code and data bundle
            // that respHandler reads.
            MsgWrapper.wrap(json, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * org.json's getString throws when a key is missing, so a profile without city, name, code,
     * daysPassed, avatar, story, is_member, certification_*, my_digital or biz_id stops parsing
     * there, and views already updated stay as set. points, level and new_order_count are optional
     * because they are checked with has.
     */
    private void displayUserInfo(String profileStr) {
        try {
            JSONObject json = new JSONObject(profileStr);

            // The login prompt is swapped for the profile box before any field is read, so even a
            // partial parse shows the profile box.
            loginSignUpBoxView.setVisibility(View.GONE);
            userProfileBoxView.setVisibility(View.VISIBLE);

            String cityStr = json.getString("city");
            if (!Utils.isNullOrEmpty(cityStr)) {
                userLocView.setText(cityStr);
            }

            String nameStr = json.getString("name");
            userNameView.setText(nameStr);

            String codeStr = json.getString("code");
            // For example, code "abc" is displayed as "@abc" while the tag keeps "abc" for
            // copying.
            userCodeView.setText("@"+codeStr);
            userCodeView.setTag(codeStr);

            String pointStr = "";
            if (json.has("points")) {
                pointStr = json.getString("points");
            }
            String levelStr = "";
            if (json.has("level")) {
                levelStr = json.getString("level");
            }
            String focusDaysStr = json.getString("daysPassed");
            userPhoto = json.getString("avatar");
            // The avatar is loaded only when non-empty; otherwise the image keeps what the layout
            // gives it.
            if (!Utils.isNullOrEmpty(userPhoto)) {
                loadImage(userPhotoView, userPhoto);
            }

            String storyStr = json.getString("story");
            // An empty story leaves the description view at its layout visibility.
            if (!Utils.isNullOrEmpty(storyStr)) {
                userDescView.setText(storyStr);
                userDescView.setVisibility(View.VISIBLE);
            }

            String isMemberStr = json.getString("is_member");
            int isMember = Utils.toIntValue(isMemberStr);

            String certificationVerifiedStr = json.getString("certification_verified");
            certificationVerified = Utils.toIntValue(certificationVerifiedStr);
            certificationThumb = json.getString("certification_thumb");
            certificationOriginal = json.getString("certification_original");

            // get accepts a number or a string here; the parsed int is stored as text, for example
            // 3 becomes "3" in quality.resourcehunter.ini.
            Object myQualityObj = json.get("my_digital");
            int myQuality = Utils.toIntValue(myQualityObj);
            Utils.saveFile("quality.resourcehunter.ini",
                    myQuality+""
            );
            String bizIdStr = json.getString("biz_id");
            bizId = Utils.toLongValue(bizIdStr);
            String orderCountStr = "0";
            if (json.has("new_order_count")) {
                orderCountStr = json.getString("new_order_count");
            }
            int orderCount = Utils.toIntValue(orderCountStr);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the upload on its own thread; the existing comments inside describe the Looper steps
     * around uploadPhotos.
     */
    private void uploadPhotosRunnable() {
        try {
            Thread uPho = new Thread() {
                @Override
                public void run() {
                    // The thread gets its own Looper before uploadPhotos runs; the Looper is then
                    // quit, so Looper.loop() returns and this thread ends.
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                    uploadPhotos();
                    Looper.myLooper().quit();
                    Looper.loop(); //Loop in the message queue
                }
            };
            uPho.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the pending photo keys, which PhotoUploadTask treats as file paths, and passes them
     * with a trailing "0" to the task. Only one to nine keys start a task; with zero or more than
     * nine keys, nothing is executed.
     */
    private void uploadPhotos() {
        try {
            PhotoUploadTask upload = new PhotoUploadTask();
            List<String> keyList = new ArrayList<>();
            // Upload order follows the iteration order of the map's keySet.
            for (String key : AddUserPhotoActivity.userPhotos.keySet()) {
                keyList.add(key);
            }
            int keySize = keyList.size();
            // the trailing "0" is skipped by the task and not uploaded
            if (keySize == 1) {
                upload.execute(keyList.get(0), "0");
            } else if (keySize == 2) {
                upload.execute(keyList.get(0), keyList.get(1), "0");
            } else if (keySize == 3) {
                upload.execute(keyList.get(0), keyList.get(1), keyList.get(2), "0");
            } else if (keySize == 4) {
                upload.execute(keyList.get(0), keyList.get(1), keyList.get(2), keyList.get(3), "0");
            } else if (keySize == 5) {
                upload.execute(keyList.get(0), keyList.get(1), keyList.get(2), keyList.get(3), keyList.get(4), "0");
            } else if (keySize == 6) {
                upload.execute(keyList.get(0), keyList.get(1), keyList.get(2), keyList.get(3), keyList.get(4), keyList.get(5), "0");
            } else if (keySize == 7) {
                upload.execute(keyList.get(0), keyList.get(1), keyList.get(2), keyList.get(3), keyList.get(4), keyList.get(5), keyList.get(6), "0");
            } else if (keySize == 8) {
                upload.execute(keyList.get(0), keyList.get(1), keyList.get(2), keyList.get(3), keyList.get(4), keyList.get(5), keyList.get(6), keyList.get(7), "0");
            } else if (keySize == 9) {
                upload.execute(keyList.get(0), keyList.get(1), keyList.get(2), keyList.get(3), keyList.get(4), keyList.get(5), keyList.get(6), keyList.get(7), keyList.get(8), "0");
            }
        } catch (Exception e) {
            Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Started from PhotoUploadTask.onPostExecute once photo ids are known; its message drives
     * photoHandler.
     */
    class FinishThread extends Thread {
        @Override
        public void run() {
            // Same pattern as the upload thread: prepare a Looper, do the request, post the result
            // to photoHandler, then quit the Looper so loop() returns.
            Looper.prepare();
            Message msg = new Message();
            ProfileHomeFragment.this.finishData(msg);
            photoHandler.sendMessage(msg);
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Sends the ids string saved in AddUserPhotoActivity.userPhotoIds through
     * UpdateUserPhotoInfoWS and wraps the reply into msg. On an exception, msg is left as it was.
     */
    private void finishData(Message msg) {
        try {
            String json = (new UpdateUserPhotoInfoWS()).request(
                    context, AddUserPhotoActivity.userPhotoIds);
            MsgWrapper.wrap(json, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes file paths plus one trailing marker argument. resultSet is handed to sendParamsPosts,
     * and its first entry is read as the uploaded photo ids; a result of "0" is treated as
     * success.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {
        private List<String> resultSet = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... file) {
            List<Object> files = new ArrayList<>();
            int len = file.length;
            // Paths that do not name an existing regular file are dropped. For example, ["/a.jpg",
            // "/missing", "0"] sends only /a.jpg, and only if that file exists.
            for (int i=0; i < len -1; i++) {
                String fi = file[i];
                File f = new File(fi);
                if(f.isFile() ){
                    files.add(f);
                }
            }

            Map<String, String> params = new HashMap<>();
            // The inherited addLoggedUser fills params before the multipart post to
            // /sh/upl_user_photo.
            addLoggedUser(params);

            return (new MessageHelper(context)).sendParamsPosts(
                    LesConst.WEB_SERVICE_ROOT +
                            "/sh/upl_user_photo",
                    files, params, resultSet);
        }

        @Override
        protected void onPostExecute(String result) {
            // Success needs both result "0" and a non-empty resultSet; either failure shows a
            // toast and dismisses the dialog.
            if ("0".equals(result)) {
                String photoIds = null;
                if (resultSet.size() > 0) {
                    photoIds = resultSet.get(0);
                }
                AddUserPhotoActivity.userPhotoIds = photoIds;
                // With ids present, the dialog stays up until photoHandler dismisses it after
                // FinishThread reports.
                if (photoIds != null) {
                    (new FinishThread()).start();
                } else {
                    Toast.makeText(context,
                            (getResources().getString(R.string.PIC_UPLOADING_FAILED)),
                            Toast.LENGTH_SHORT
                    ).show();
                    mProgressDialog.dismiss();
                }
            } else {
                Toast.makeText(context,
                        (getResources().getString(R.string.PIC_UPLOADING_FAILED)),
                        Toast.LENGTH_SHORT
                ).show();
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Reopens TabMainActivity with the extra "tab" set to "4".
     */
    protected void reloadPage() {
        Bundle extras = new Bundle();
        extras.putString("tab","4");
        Intent intent = new Intent(context, TabMainActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls here only when onCreateView did not, for example when the user was logged out at
        // view creation and logs in before returning to this screen.
        if (AppConst.userState.isLoggedIn() && !firstLoaded) {
            checkNewOrder();
            checkNewMsg();
            try {
                (new PullThread()).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            firstLoaded = true;
        }
    }

    /**
     * Looks up the key formed by the stored last-login time plus AppConst.ORDER_CHECK in the
     * cached stats object; no stats or no stored time means no lookup.
     */
    public void checkNewOrder() {
        JSONObject jsonObject = AppConst.userState.getStatsObj();
        if (jsonObject != null) {
            try {
                String lastLoginFile =
                        Utils.readFile("last_login.resourcehunter.ini");
                if (!Utils.isNullOrEmpty(lastLoginFile)) {
                    if (jsonObject.has(lastLoginFile + AppConst.ORDER_CHECK)) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the stats hold the key made of last-login time plus MSG_CHECK, it returns with both
     * badges unchanged. Otherwise each badge shows "+N" only when its count is above zero and not
     * yet checked. For example, msg_count "5" gives "+5"; "0" or a checked flag clears and hides
     * it.
     */
    public void checkNewMsg() {
        JSONObject jsonObject = AppConst.userState.getStatsObj();
        if (jsonObject != null) {
            try {
                String lastLoginFile =
                        Utils.readFile("last_login.resourcehunter.ini");
                if (!Utils.isNullOrEmpty(lastLoginFile)) {
                    if (jsonObject.has(lastLoginFile + AppConst.MSG_CHECK)) {
                        return;
                    }
                }
                // A missing msg_count throws and leaves both badges unchanged; a missing
                // sys_msg_count leaves only the system badge unchanged, since the message badge
                // was already set.
                String msgCountStr = jsonObject.getString("msg_count");
                int msgCount = Utils.toIntValue(msgCountStr);
                if (msgCount > 0 && !AppConst.userState.getMessageChecked()) {
                    myNewMsgStatsView.setText("+" + msgCount);
                    myNewMsgStatsView.setVisibility(View.VISIBLE);
                } else {
                    myNewMsgStatsView.setText("");
                    myNewMsgStatsView.setVisibility(View.GONE);
                }

                String sysMsgCountStr = jsonObject.getString("sys_msg_count");
                int sysMsgCount = Utils.toIntValue(sysMsgCountStr);
                if (sysMsgCount > 0 && !AppConst.userState.getSysMessageChecked()) {
                    myNewSysMsgStatsView.setText("+" + sysMsgCount);
                    myNewSysMsgStatsView.setVisibility(View.VISIBLE);
                } else {
                    myNewSysMsgStatsView.setText("");
                    myNewSysMsgStatsView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
