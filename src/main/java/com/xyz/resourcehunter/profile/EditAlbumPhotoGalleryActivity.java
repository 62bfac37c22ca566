/*
 * Shows one photo from the user's album full size and lets the user delete it. The photo's index
 * comes from the "pos" intent extra. onCreate starts PullThread, which requests the photo list
 * with an "l" parameter of LesConst.TOP_100 and passes the reply to respHandler. parsePhotoInfo
 * records each photo's original URL, keeps the JSON object at index pos in photoMeta, sets the "n
 * / total" title and loads the image. Deleting goes through a confirm dialog; a thread then posts
 * photoMeta's id, and delPhotoHandler reports the result, returning to AddUserPhotoActivity on
 * success.
 */
package com.xyz.resourcehunter.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditAlbumPhotoGalleryActivity extends ActivityBase {
    private final Context context=this;

    private Handler respHandler;
    private Handler delPhotoHandler;

    private ImageView backBtnView;
    private TextView pageTitleView;

    private RelativeLayout backBtnBoxView;

    private RelativeLayout delPicBoxView;

    private CommonDialog delComfirmDialogView;
	public Dialog progressDialog;

    private ImageView bigPicView;

    private RelativeLayout bannerBoxView;

    /**
     * Maps each photo's index, as a string such as "0", to its original URL. LinkedHashMap keeps
     * the entries in response order.
     */
    private Map<String, String> albumPhotos= new LinkedHashMap<String, String>();

    /**
     * Holds the raw JSON array text from the fetch reply. parsePhotoInfo does nothing while it is
     * null or empty.
     */
    private String imageSet=null;

    /**
     * Zero-based index of the photo to show, matched against positions in the fetched array.
     */
    private int pos=0;

    /**
     * JSON object of the photo at pos. It stays null when the array has fewer than pos+1 elements,
     * and removePhoto then refuses to delete.
     */
    private JSONObject photoMeta=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_user_photo_edit_gallery);

        Intent intent=getIntent();
        if(null!=intent){
            String posParam=intent.getStringExtra("pos");
            // Utils.toIntValue is given 0 as its fallback, so the first photo is the default.
            pos=Utils.toIntValue(posParam, 0);
        }

        bannerBoxView=(RelativeLayout)findViewById(R.id.bannerBox);

        backBtnView=(ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        backBtnBoxView=(RelativeLayout)findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        pageTitleView=(TextView)findViewById(R.id.pageTitle);

        delPicBoxView=(RelativeLayout)findViewById(R.id.delPicBox);
        delPicBoxView.setOnClickListener(activityListener);

        bigPicView=(ImageView)findViewById(R.id.bigPic);
        bigPicView.setOnClickListener(activityListener);

        // Only a YES status with a non-empty RESULT_LIST goes on to parse. Other statuses show the
        // connection toast, and any exception shows DATA_UNLOADED.
        respHandler = new MessageHandler()
        {
            public void handleMessage(Message msg) {
                try {
                    int status=msg.what;

                    Bundle bundle = msg.getData();
                    if(status== LesConst.YES) {
                        imageSet=bundle.getString(AppConst.RESULT_LIST);

                        if(Utils.isNullOrEmpty(imageSet)){
                            return;
                        }

                        parsePhotoInfo();

                    }else {
                        Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The thread starts once respHandler is assigned, which its reply goes to.
        PullThread pullThread=new PullThread();
        pullThread.start();

        // On success the user is sent to AddUserPhotoActivity and this screen finishes. The
        // finally block cancels the progress dialog on every outcome, including an exception
        // thrown by a toast or by the navigation.
        delPhotoHandler = new MessageHandler()
        {
            public void handleMessage(Message msg) {
                int status=msg.what;

                try {
                    if(status==LesConst.YES) {
                        Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(EditAlbumPhotoGalleryActivity.this, AddUserPhotoActivity.class);
                        startActivity(intent);
                        finish();

                    }else{
                        Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }

                }catch(Exception e){
                    Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
                }finally{
                	progressDialog.cancel();
                }
            }
        };

    }

    private View.OnClickListener activityListener=new View.OnClickListener(){
        public void onClick(View v) {
            if(R.id.backBtn==v.getId()){
                back();

            }else if(R.id.delPicBox==v.getId()){
                popupComfirmDialog();

            }else if(R.id.delCancel==v.getId()){
                delComfirmDialogView.cancel();

            }else if(R.id.delConfirm==v.getId()){
                // The confirm dialog is closed before the request starts, so only the progress
                // dialog stays on screen.
                delComfirmDialogView.cancel();
                removePhoto();

            }else if(R.id.bigPic==v.getId()){
                // A tap on the big picture toggles the banner. INVISIBLE keeps the banner's layout
                // space, so the picture does not shift.
                if(bannerBoxView.getVisibility()==View.VISIBLE){
                    bannerBoxView.setVisibility(View.INVISIBLE);
                }else{
                    bannerBoxView.setVisibility(View.VISIBLE);
                }
            }
        }
    };


    /**
     * Sends the Message even if pullData throws, so respHandler always gets a reply to handle.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }

    private void pullData(Message msg, int start) {
        try{
            Map<String, String> params = new HashMap<String, String>();
            params.put("l", ""+LesConst.TOP_100);
            // MsgWrapper.wrap fills msg from the raw reply, and respHandler reads its what and its
            // RESULT_LIST string.
            String reqResult=new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/users/photos");
            MsgWrapper.wrap(reqResult, msg);

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void parsePhotoInfo(){
        if(Utils.isNullOrEmpty(imageSet)){
            return;
        }

        JSONArray rootJsonArray=null;
        JSONObject imgJsonObj=null;

        try {
            rootJsonArray = new JSONArray(imageSet);

            int len=rootJsonArray.length();
            if(len>0) {
                for (int i = 0; i < len; i++) {
                    // Each element needs an "original" key. getString throws if it is missing, and
                    // the catch below then skips the title and image even when photoMeta was
                    // already found.
                    imgJsonObj = rootJsonArray.getJSONObject(i);

                    String originUrl=imgJsonObj.getString("original");

                    albumPhotos.put(""+i, originUrl);

                    if(i==pos){
                        photoMeta=imgJsonObj;
                    }
                }
            }

			// For example, with three photos and pos 4, no element matches, so the method stops
			// here without a title or image.
			if(null==photoMeta) {
				return;
			}

            // Worked example: pos 0 in a list of 3 gives the title "1 / 3".
            pageTitleView.setText((pos+1)+" / "+rootJsonArray.length());

			String bigUrl=photoMeta.getString("original");

            // Same suffix rule as the avatar: only an exact "gif" or "GIF" ending uses loadImage,
            // and every other URL goes to Glide.
            if (bigUrl.endsWith("gif") || bigUrl.endsWith("GIF")) {
                loadImage(bigPicView, bigUrl);
            } else {
                Glide.with(context)
                        .load(bigUrl)
                        .into(bigPicView);
            }

        } catch (Exception e) {
        }
    }

    private void popupComfirmDialog(){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.confirm_del, null);

        // The dialog is built on the first call and reused. Its buttons are looked up and bound to
        // activityListener each time, so delCancel and delConfirm reach the same onClick as the
        // rest of the screen.
        if(null==delComfirmDialogView) {
            delComfirmDialogView = new CommonDialog(context, v);
        }

        TextView tipView=(TextView)delComfirmDialogView.findViewById(R.id.pageTitle);
        tipView.setText(getResources().getString(R.string.remove_pic_confirm));

        TextView cancelBtnView=(TextView)delComfirmDialogView.findViewById(R.id.delCancel);
        cancelBtnView.setOnClickListener(activityListener);
        TextView confirmBtnView=(TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
        confirmBtnView.setOnClickListener(activityListener);

        delComfirmDialogView.show();
    }

    private void removePhoto(){
        if(null==photoMeta){
            Toast.makeText(EditAlbumPhotoGalleryActivity.this, getResources().getString(R.string.DATA_INVALID), Toast.LENGTH_SHORT).show();
            return;
        }

        try{
            // Declared final so the anonymous thread can capture it. A missing "id" throws here,
            // and the catch skips starting the request.
            final String currentPicId=photoMeta.getString("id");

            Thread del = new Thread() {
                public void run() {
                    Map<String, String> params=new HashMap<String, String>();
                    params.put("photo_id", ""+currentPicId);

                    String reqResult=new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/removephoto");
                    Message msg = new Message();
                    MsgWrapper.wrap(reqResult, msg);
                    delPhotoHandler.sendMessage(msg);
                }
            };
            del.start();
        }catch (Exception e){

        }

        // This is the dialog that delPhotoHandler cancels in its finally block.
        progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_removing));
        progressDialog.show();
    }

}
