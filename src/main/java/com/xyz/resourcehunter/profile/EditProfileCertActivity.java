/*
 * Lets the user enter or correct a real name and ID number, prefilled from the
 * "certification_name" and "certification_id" intent extras. Tapping save runs validateData, which
 * stops at the first empty field. A background thread then posts both values, and saveHandler
 * closes the saving dialog and finishes the activity on success. Nothing is fetched from the
 * server here; the starting values come only from the intent.
 */
package com.xyz.resourcehunter.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class EditProfileCertActivity extends ActivityBase {
    private final Context context=this;

    public Dialog loadingDialog;

    public Dialog progressDialog;
    private Handler saveHandler;

    private ImageView backBtnView;

    private EditText nameView;
    private EditText idNoView;

    private  TextView saveBtnView;

    /**
     * Set from the intent at start and replaced by the trimmed field text in validateData. The
     * save thread reads these fields, not the views.
     */
    private String name="";
    private String id="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_cert);

        Intent intent=getIntent();
        if(null!=intent){
            name=intent.getStringExtra("certification_name");
            id=intent.getStringExtra("certification_id");
        }

        backBtnView=(ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        nameView=(EditText)findViewById(R.id.name);
        nameView.setText(name);

        idNoView=(EditText)findViewById(R.id.idNo);
        idNoView.setText(id);

        saveBtnView=(TextView)findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        // Cancels the saving dialog first, then finishes with ACTION_SUCCEED on YES. Other
        // statuses keep the screen open and show saving_failed, and any exception shows
        // ACTION_FAILED.
        saveHandler = new MessageHandler()
        {
            public void handleMessage(Message msg) {
                int status=0;
                try{
                    progressDialog.cancel();

                    status=msg.what;
                    if(status==LesConst.YES) {
                        dataSaved();
                    }else{
                        Toast.makeText(context, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };


    }

    /**
     * Handles the back button and the save button: saving proceeds only when validateData returns
     * true.
     */
    private View.OnClickListener activityListener=new View.OnClickListener(){
        public void onClick(View v) {
            if(R.id.backBtn==v.getId()){
                back();

            }else if(R.id.saveBtn==v.getId()){
                if(validateData()) {
                    saveData();
                }
            }
        }
    };


    /**
     * Checks the name before the ID number, so when both are blank only the name message shows and
     * the name field gets focus. Values are trimmed before the check and before they are stored,
     * so "  Li " is saved as "Li".
     */
    private boolean validateData(){
        name=nameView.getText().toString().trim();
        if(Utils.isNullOrEmpty(name)){
            Toast.makeText(context, getResources().getString(R.string.real_name_empty), Toast.LENGTH_SHORT).show();
            nameView.requestFocus();
            return false;
        }

        id=idNoView.getText().toString().trim();
        if(Utils.isNullOrEmpty(id)){
            Toast.makeText(context, getResources().getString(R.string.id_no_empty), Toast.LENGTH_SHORT).show();
            idNoView.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Posts name and id_no to /profile/updatecert and reports the result to saveHandler. The
     * progress dialog shown here is the one saveHandler cancels.
     */
    private void saveData(){
        Thread update = new Thread() {
            public void run() {
                Map<String, String> params=new HashMap<String, String>();
                params.put("name", name);
                params.put("id_no", id);

                String reqResult=new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/updatecert");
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
     * Runs only after a YES status: it toasts success and closes the screen, returning to whatever
     * started it.
     */
    private void dataSaved(){
        Toast.makeText(context, getResources().getString(R.string.ACTION_SUCCEED), Toast.LENGTH_SHORT).show();
        finish();
    }
}
