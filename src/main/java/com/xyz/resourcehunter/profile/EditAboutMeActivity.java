/*
 * Lets a logged-in user view and change their nickname and personal story. When the user is logged
 * in, onCreate starts PullThread, which fetches the profile and hands the reply to respHandler.
 * respHandler then fills the avatar and text fields or reacts to the error it finds. Tapping save
 * copies the text fields into nickname and userStory, and a second thread posts them. saveHandler
 * then closes the saving dialog and finishes the activity on success. The background threads work
 * only with messages sent to handlers created in onCreate, so both handlers must be assigned
 * before either thread starts.
 */
package com.xyz.resourcehunter.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditAboutMeActivity extends ActivityBase {
    private final Context context=this;

    /**
     * Shown while the profile is fetched. respHandler closes it only if it exists and is still
     * showing, so a reply that finds no dialog does no harm.
     */
    public Dialog loadingDialog;
    /**
     * Receives the fetch reply from PullThread. msg.what carries the status, and the data bundle
     * carries either the profile or error strings.
     */
    private Handler respHandler;

	/**
	 * Shown during a save and cancelled by saveHandler, which relies on saveData having already
	 * assigned it.
	 */
	public Dialog progressDialog;
	private Handler saveHandler;

    private ImageView backBtnView;

    private ImageView profileAvatarView;

    private EditText nicknameView;
    private EditText urstoryView;

    private Button saveBtnView;

    /**
     * Set from the fetched profile and overwritten from the text fields by validateData. The save
     * thread reads these fields, not the views.
     */
    private String nickname="";
    private String userStory="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_edit_about_me);

        backBtnView=(ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        profileAvatarView=(ImageView)findViewById(R.id.profileAvatar);
        profileAvatarView.setOnClickListener(activityListener);

        nicknameView=(EditText)findViewById(R.id.nickname);

        urstoryView=(EditText)findViewById(R.id.urstory);

        saveBtnView=(Button)findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        // Error branches are checked in a fixed order. A non-empty LOGGED_IN value sends the user
        // to LoginActivity with a not-logged-in tip and finishes this screen. Otherwise a 404
        // message is toasted, then a 500 message. Only when none of these is present is the
        // generic connection message shown, and any exception falls back to the DATA_UNLOADED
        // toast.
        respHandler = new MessageHandler()
        {
            public void handleMessage(Message msg) {
                try {
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }

                    int status=msg.what;
                    Bundle bundle = msg.getData();
                    if(status== LesConst.YES) {
                        readResults(bundle);
                    }else {
                        String sLogin=bundle.getString(LesConst.LOGGED_IN);
                        if(null!=sLogin && !Utils.isNullOrEmpty(sLogin)) {
                            Bundle b = new Bundle();
                            b.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(EditAboutMeActivity.this, LoginActivity.class);
                            intent.putExtras(b);
                            startActivity(intent);
                            finish();
                            return;
                        }

                        String err=bundle.getString(LesConst.ERROR_404);
                        if(null!=err && !Utils.isNullOrEmpty(err)){
                            Toast.makeText(EditAboutMeActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        err=bundle.getString(LesConst.ERROR_500);
                        if(null!=err && !Utils.isNullOrEmpty(err)){
                            Toast.makeText(EditAboutMeActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(EditAboutMeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    Toast.makeText(EditAboutMeActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // On YES the saved toast is shown and the screen closes. Any other status leaves the
        // screen open with the user's edits in place so they can save again.
        saveHandler = new MessageHandler()
        {
            public void handleMessage(Message msg) {
                try {
                    progressDialog.cancel();

                    int status=msg.what;
                    if(status==LesConst.YES) {
                        dataSaved();
                    }else{
                        Toast.makeText(EditAboutMeActivity.this, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    Toast.makeText(EditAboutMeActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Without a login nothing is fetched, so the fields stay empty and no loading dialog
        // appears.
        if(AppConst.userState.isLoggedIn()) {
			new PullThread().start();

            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
            loadingDialog.show();
        }
    }

    private View.OnClickListener activityListener=new View.OnClickListener(){
        public void onClick(View v) {
            if(R.id.backBtn==v.getId()){
                back();

            }else if(R.id.saveBtn==v.getId()){
                if(validateData()) {
                    saveData();
                }

            }else if(R.id.profileAvatar==v.getId()){
                if(AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(context, MyPhotosActivity.class);
                    startActivity(intent);

                }else {
                    popupLoginWindow(null);
                }
            }
        }
    };


    /**
     * Sends the Message even when pullData fails and leaves it as created, so respHandler still
     * runs and closes the loading dialog.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    private void pullData(Message msg) {
        try{
            Map<String, String> params = new HashMap<String, String>();
            // No parameters are sent. MsgWrapper.wrap fills msg from the raw reply, and
            // respHandler reads its what and data.
            String reqResult=new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/myprofile");
            MsgWrapper.wrap(reqResult, msg);

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the profile JSON under "user_info". A missing key returns at once, and a JSON parse
     * failure is swallowed; either way the fields keep their current values.
     */
    private void readResults(Bundle bundle) {
        String userInfo=bundle.getString("user_info");
        if(null==userInfo){
            return;
        }

        JSONObject rootJsonObj=null;
        try {
            rootJsonObj = new JSONObject(userInfo);

            String avatar=rootJsonObj.optString("avatar");
            if(!Utils.isNullOrEmpty(avatar)) {
                try {
                    // Only URLs ending exactly in "gif" or "GIF" go through loadImage, so an
                    // ending such as "Gif" is loaded by Glide like any other image. An avatar
                    // failure is caught right here, so the name and story below are still set.
                    if (avatar.endsWith("gif") || avatar.endsWith("GIF")) {
                        loadImage(profileAvatarView, avatar);
                    } else {
                        Glide.with(context)
                                .load(avatar)
                                .into(profileAvatarView);
                    }
                }catch(Exception e){
                }
            }

            // optString gives an empty value if "avatar", "name" or "story" is missing, so the
            // fields that are present are still filled.
            nickname=rootJsonObj.optString("name");
            nicknameView.setText(nickname);
            userStory=rootJsonObj.optString("story");
            urstoryView.setText(userStory);

        } catch (Exception e) {
        }
    }

    /**
     * Makes no checks and always returns true. Its job is to copy the current text into nickname
     * and userStory before the save thread reads them.
     */
    private boolean validateData(){
        nickname=nicknameView.getText().toString();
        userStory=urstoryView.getText().toString();
        return true;

    }

    /**
     * Posts nickname and story to /profile/updatedigest and reports the result to saveHandler. The
     * saving dialog shown here is the one saveHandler cancels.
     */
    private void saveData(){
        Thread update = new Thread() {
            public void run() {
                Map<String, String> params=new HashMap<String, String>();
                params.put("nickname", nickname);
                params.put("story", userStory);

                String reqResult=new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/updatedigest");
                Message msg = new Message();
                MsgWrapper.wrap(reqResult, msg);
                saveHandler.sendMessage(msg);
            }
        };
        update.start();

        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        progressDialog.show();
    }

    /**
     * Called only after a YES save status: it shows the saved toast and closes the screen.
     */
    private void dataSaved(){
        Toast.makeText(EditAboutMeActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
        finish();
    }

}
