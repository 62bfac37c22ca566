/*
 * Lets the user compose a listing and publish it, keeping the whole draft in a ProductEditState
 * object shared through AppConst so sub-screens for price, time, location, photos and video edit
 * the same data. Nearly every tap goes through one click listener, which mostly copies the typed
 * title and detail into that state before opening another screen, and onResume redraws the summary
 * rows when the user comes back. Publishing runs validatePro, then submitPro posts the fields on a
 * worker thread. postHandler takes the new id and starts a chain: the photo batch, then the video,
 * then the success page. Each step reports back on the main thread through its own Handler or an
 * AsyncTask's onPostExecute. Photo progress is tracked by an uploading counter on
 * proEditStateSaved, so the handlers can tell when the batch is done and what comes next.
 */
package com.xyz.resourcehunter.product;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.LocalGridImageAdapter;
import com.xyz.adapter.TagColAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.UploadProgressWS;
import com.xyz.state.ProductEditState;
import com.xyz.utils.MessageHelper;
import com.xyz.utils.MyVideoBean;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布流程
 */
public class AddProductActivity extends ActivityBase {

    /**
     * Request code passed to startActivityForResult when the system camera is opened;
     * onActivityResult acts only on this code.
     */
    private static final int TAKE_PHOTO_REQUEST = 1;
    private static final int TAKE_VIDEO_REQUEST = 2;
    /**
     * Static, so it is shared by every instance of this screen; onCreate measures the window only
     * while the value is still 0, and later instances reuse the first measurement.
     */
    private static int windowWidth = 0;

    /**
     * Set only by schedule(); each call makes a new single-thread scheduler and replaces the
     * reference.
     */
    private ScheduledExecutorService scheduler;
    private TextView pageTitleView;
    private ImageView backBtnView;
    private ImageView reloadBtnView;
    private TextView saveBtnView;

    private LinearLayout itemTypeBoxView;
    private LinearLayout itemType0View;
    private LinearLayout itemType1View;
    private LinearLayout itemType2View;

    private LinearLayout titleBoxWrapperView;
    private EditText titleInpView;
    private EditText tagInpView;
    private EditText descInpView;

    private RelativeLayout baseInfoBoxView;
    private ImageView baseInfoChkView;
    private RelativeLayout locBoxView;
    private TextView locSetView;
    private ImageView locChkView;
    private RelativeLayout itradeSetBoxView;
    private TextView itradeSetEditTagView;
    private TextView itradeSetArrView;
    private RelativeLayout itimeSetBoxView;
    private TextView itimeSetEditTagView;
    private TextView itimeSetArrView;

    private RelativeLayout icatsBoxView;
    private RelativeLayout photoInsertsBoxView;
    private EditText catInpView;

    private RelativeLayout videoInsertsBoxView;

    GridView photosAddedBoxView;
    GridView photosInsertedBoxView;
    private FrameLayout videosAddedBoxView;
    private FrameLayout videosInsertedBoxView;
    private ImageView videoItemAddedView;
    private ImageView videoItemView;

    /**
     * createImageFile sets this just after the camera intent starts; onActivityResult writes the
     * captured JPEG here or deletes the file when the capture is cancelled.
     */
    private String currentPhotoPath; //拍照的照片存储位置  
    private String currentVideoPath;//拍照视频路径 
    /**
     * JPEG bytes of the last captured photo, written to currentPhotoPath in onActivityResult.
     */
    private byte[] mContent;
    private Bitmap myBitmap; //创建一个空的BitMap对象  

    /**
     * Both insert dialogs are built on first use by their popup methods and reused after that, so
     * their buttons are wired only once.
     */
    private ActivityBase.TransparentDialog insertPhotoDialogView;//图片插入框
    private ActivityBase.TransparentDialog insertVideoDialogView;//视频插入框
    private CommonDialog photoComfirmDialogView;//无图片确认框

    /**
     * Replaced by each long step (saving, photo upload, video upload) and cancelled by the
     * matching handler; most paths check it for null first because an earlier step may not have
     * created it.
     */
    public Dialog loadingDialog;

    /**
     * Each handler is built in onCreate and gets a Message that MsgWrapper.wrap filled on a worker
     * thread; msg.what equal to LesConst.YES means success, and the Bundle carries data or error
     * keys.
     */
    private Handler respHandler;
    private Handler postHandler;
    private Handler catsHandler;
    private Handler uploadPhotosHandler;
    private Handler uploadVideoHandler;
    private Handler uploadProgressHandler;
    /**
     * Category tree for the picker: seeded from the user-state cache in onCreate and replaced by
     * the filtered network result in catsHandler.
     */
    JSONArray catsJSONArray = null;

    private final Context context = this;
    /**
     * The same object that AppConst holds, so values written here are seen by the other edit
     * screens and survive this activity being closed and reopened.
     */
    private ProductEditState proEditState = AppConst.proEditState;

    private String bizId = null;//店铺id
    private String proId = null;//产品id
    /**
     * Id the server returns after the add request; goToAddedPage passes it to the success page.
     */
    private String proIdNew;
    private String itemType = null;//产品类型
    private String payType = null;//产品交易标示
    private String productType = null;//物品类型
    /**
     * When the intent sends 1, onCreate drops any remembered product id, so submitPro sends no
     * pro_id.
     */
    private int isNew = 0;//是否从头新建
    private String circleId = null;//圈子id
    private String circleName = null;//圈子名称

    /**
     * Dispatches every tap by view id; branches that open another screen first call
     * saveItemEditState so the typed title and detail are already in proEditState when that
     * screen, or a rebuilt copy of this one, reads them.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                saveItemEditState();
                back();
            } else if (R.id.itemType0 == v.getId() || R.id.itemType1 == v.getId() || R.id.itemType2 == v.getId()) {
                //选择信息类型
                String typeTag = (String)v.getTag();
                // Each type box carries its type value as its view tag; the value is stored and
                // then the picker is repainted from the state.
                proEditState.setItemType(typeTag);
                resetItemTypePicker();
            } else if (R.id.executePhotoInsertsBox == v.getId()) {
                popupInsertPicDialog();
            } else if (R.id.pic == v.getId()) {
                // The dialog is closed before leaving, so it is not still showing when the user
                // comes back.
                insertPhotoDialogView.cancel();
                saveItemEditState();
                Intent intent = new Intent(context, PhotoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.camera == v.getId()) {
                insertPhotoDialogView.cancel();
                saveItemEditState();
                // The camera opens only while getPhotoCount is below MAX_PHOTO_COUNT; at the limit
                // only a toast appears.
                if (ProductEditState.MAX_PHOTO_COUNT > proEditState.getPhotoCount()) {
                    takePhoto();
                } else {
                    Toast.makeText(context,getResources().getString(R.string.photo_max),Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.child_image == v.getId()) {
                saveItemEditState();
                Bundle bundle = new Bundle();
                bundle.putString("proId",proId);
                // A JSONObject tag gives the gallery photo_id and photo_url, and any other tag is
                // passed as text under pos; if id or url is missing, the exception is swallowed
                // and the bundle keeps whatever was put before it.
                Object vt = v.getTag();
                if (vt instanceof JSONObject) {
                    JSONObject jsonObjVt = (JSONObject)vt;
                    try {
                        bundle.putString("photo_id",jsonObjVt.getString("id"));
                        bundle.putString("photo_url",jsonObjVt.getString("url"));
                    } catch (Exception e) {

                    }
                } else {
                    bundle.putString("pos",""+vt);
                }
                Intent photoGalleryIntent = new Intent(context, EditProductPhotoGalleryActivity.class);
                photoGalleryIntent.putExtras(bundle);
                startActivity(photoGalleryIntent);
            } else if (R.id.videoInsertsBox == v.getId()) {
                popupInsertVideoDialog();
            } else if (R.id.albumVideo == v.getId()) {
                insertVideoDialogView.cancel();
                saveItemEditState();
                // One video at most, as with the camera below.
                if (null == proEditState.getVideo()) {
                    Intent intent = new Intent(context, VideoUploadDirsActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(context, getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.cameraVideo == v.getId()) {
                insertVideoDialogView.cancel();
                saveItemEditState();
                if (null == proEditState.getVideo()) {
                    takeVideo();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
                }

            } else if (R.id.linkVideo == v.getId()) {
                insertVideoDialogView.cancel();
                saveItemEditState();
                Intent intent = new Intent(context, PhotoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.videoItemAdded == v.getId() || R.id.videoItem == v.getId()) {
                saveItemEditState();
                // 0 means the pending local video (videoItemAdded) and 1 means the uploaded one
                // (videoItem); the gallery gets the value as a string.
                int localOrOnline = 0;
                if (R.id.videoItem == v.getId()) {
                    localOrOnline = 1;
                }

                Bundle bundle = new Bundle();
                bundle.putString("localOrOnline", ""+localOrOnline);
                Intent videoGalleryIntent = new Intent(context, EditItemVideoGalleryActivity.class);
                videoGalleryIntent.putExtras(bundle);
                startActivity(videoGalleryIntent);

            } else if (R.id.saveBtn == v.getId()) {
                //发布
                saveItemEditState();
                // validatePro may open a dialog or another screen and return false; when there are
                // neither photos nor video, publishing resumes only through the confirm dialog's
                // actCancel branch further down.
                if (validatePro()) {
                    //发起提交,并异步上传已选图片
                    submitPro();
                }
            } else if (R.id.baseInfoBox == v.getId()) {
                saveItemEditState();
                Intent intent = new Intent(context, ProductBaseInfoSetActivity.class);
                startActivity(intent);
            } else if (R.id.itradeSetBox == v.getId()) {
                saveItemEditState();
                Intent intent = new Intent(context, ProductTradeSetActivity.class);
                startActivity(intent);
            } else if (R.id.itimeSetBox == v.getId()) {
                //支持报价
                saveItemEditState();
                Intent intent = new Intent(context, ProductTimeSetActivity.class);
                startActivity(intent);
            } else if (R.id.catInp == v.getId()) {
                popCatsPicker();
            } else if (R.id.tagInp == v.getId()) {
                //编辑标签
                popTagsPicker();
            }  else if (R.id.addTagBtn == v.getId()) {
                // The tag buttons live inside the tagging dialog, so nothing is done unless that
                // dialog exists.
                if (null != taggingWindow) {
                    EditText keyInpView = (EditText) taggingWindow.findViewById(R.id.keyInp);
                    String val = keyInpView.getText().toString().trim();
                    // Blank input is ignored; otherwise the tag is joined to the space-separated
                    // string, the field and list are redrawn, and the input is cleared for the
                    // next tag.
                    if ("".equalsIgnoreCase(val)) {
                        return;
                    }
                    String tagsIn = proEditState.getTags();
                    String tagsOut = Utils.appendItem(tagsIn, val, " ");
                    proEditState.setTags(tagsOut);
                    tagInpView.setText(tagsOut);
                    fillTagsDataSet();
                    keyInpView.setText("");
                }
            } else if (R.id.removeTag == v.getId()) {
                if (null != taggingWindow) {
                    // The tapped remove view carries the tag text, which Utils.removeItem takes
                    // out of the space-separated string.
                    String val = (String)v.getTag();
                    String tagsIn = proEditState.getTags();
                    String tagsOut = Utils.removeItem(tagsIn, val, " ");
                    proEditState.setTags(tagsOut);
                    tagInpView.setText(tagsOut);
                    fillTagsDataSet();
                }
            }  else if (R.id.locBox == v.getId()) {
                saveItemEditState();
                Intent intent = new Intent(context, ProductLocSetActivity.class);
                startActivity(intent);
            } else if (R.id.actCancel == v.getId()) {
                // actCancel carries the continue-submit label (see popupPhotoComfirmDialog), so it
                // publishes with no media; actConfirm carries the add-photos label and reopens the
                // photo insert dialog.
                submitPro();
                photoComfirmDialogView.cancel();
            } else if (R.id.actConfirm == v.getId()) {
                photoComfirmDialogView.cancel();
                popupInsertPicDialog();
            }
        }
    };

    /**
     * Uses the cached category list when it has entries; otherwise it fetches the list, and
     * catsHandler opens the picker once the reply arrives.
     */
    private void popCatsPicker() {
        if (null != catsJSONArray && catsJSONArray.length() != 0) {
            parseNavCatsData(catsJSONArray, proEditState.getCats(), AppConst.TASK, null);
        } else {
            pullCats();
        }
    }

    private void popTagsPicker() {

        popupTaggingWindow();
    }

    /**
     * Copies only the ids and the two free-text fields, untrimmed; tags, categories and the other
     * fields are written to the state as soon as they change.
     */
    private void saveItemEditState() {
        proEditState.setBizId(bizId);
        proEditState.setProId(proId);
        String title = titleInpView.getText().toString();
        proEditState.setTitle(title);
        String detail = descInpView.getText().toString();
        proEditState.setDetail(detail);
    }

    /**
     * Expects every child of itemTypeBox to be a LinearLayout whose tag is a type value and whose
     * first child is a TextView. The matching box gets a black border and white text, and the
     * others get a grey border and header-coloured text. A null item type matches no box, so all
     * stay grey.
     */
    private void resetItemTypePicker() {
        String itemType = proEditState.getItemType();
        int cc = itemTypeBoxView.getChildCount();
        for (int i = 0; i < cc; i++) {
            LinearLayout typeItem = (LinearLayout)itemTypeBoxView.getChildAt(i);
            if (typeItem.getTag().equals(itemType)) {
                typeItem.setBackgroundResource(R.drawable.border_black);
                TextView titleView = (TextView)typeItem.getChildAt(0);
                titleView.setTextColor(getResources().getColor(R.color.white));
            } else {
                typeItem.setBackgroundResource(R.drawable.border_lighter_grey);
                TextView titleView = (TextView)typeItem.getChildAt(0);
                titleView.setTextColor(getResources().getColor(R.color.app_header_color));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //setup
        setContentView(R.layout.activity_add_product);

        Intent intent = getIntent();
        if (null != intent) {
            // For bizId and proId a value already in the state wins and the intent only fills a
            // gap; for the type, pay, product and circle extras below it is the other way round,
            // and any non-empty extra overwrites the state.
            bizId = proEditState.getBizId();
            if (null == bizId) {
                bizId = intent.getStringExtra("biz_id");
            }
            proId = proEditState.getProId();
            if (null == proId) {
                proId = intent.getStringExtra("pro_id");
            }
            itemType = intent.getStringExtra("item_type");
            if (!Utils.isNullOrEmpty(itemType)) {
                proEditState.setItemType(itemType);
            }
            payType = intent.getStringExtra("pay_type");
            if (!Utils.isNullOrEmpty(payType)) {
                proEditState.setPayType(payType);
            }
            productType = intent.getStringExtra("product_type");
            if (!Utils.isNullOrEmpty(productType)) {
                proEditState.setProductType(productType);
            }
            isNew = intent.getIntExtra("is_new", 0);
            // Clears both the state and the local copy, because submitPro reads the id from the
            // state.
            if (isNew == 1) {
                proEditState.setProId(null);
                proId = null;
            }
            circleId = intent.getStringExtra("circle_id");
            if (!Utils.isNullOrEmpty(circleId)) {
                proEditState.setCircleId(circleId);
            }
            circleName = intent.getStringExtra("circle_name");
            if (!Utils.isNullOrEmpty(circleName)) {
                proEditState.setCircleName(circleName);
            }
        }

        // May be null or empty, in which case popCatsPicker fetches the categories on first use.
        catsJSONArray = AppConst.userState.getCatsSet();

        //no need to g.s.
        if (windowWidth == 0) {
            windowWidth = Utils.getWindowWidth(this);
        }

        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        reloadBtnView = (ImageView)findViewById(R.id.reloadBtn);
        reloadBtnView.setOnClickListener(activityListener);
        pageTitleView = (TextView)findViewById(R.id.pageTitle);
        saveBtnView = (TextView)findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        //banner
        bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
        // The banner fields belong to the base class; the close-ads button uses its
        // rootActivityListener, not activityListener.
        bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        itemTypeBoxView = (LinearLayout)findViewById(R.id.itemTypeBox);

        itemType0View = (LinearLayout)findViewById(R.id.itemType0);
        itemType0View.setOnClickListener(activityListener);
        itemType1View = (LinearLayout)findViewById(R.id.itemType1);
        itemType1View.setOnClickListener(activityListener);
        itemType2View = (LinearLayout)findViewById(R.id.itemType2);
        itemType2View.setOnClickListener(activityListener);

        // Runs after the intent extras are copied, so a type passed in the intent is highlighted
        // at once.
        resetItemTypePicker();

        titleBoxWrapperView = (LinearLayout)findViewById(R.id.titleBoxWrapper);
        titleBoxWrapperView.setOnClickListener(activityListener);
        titleInpView = (EditText)findViewById(R.id.titleInp);
        titleInpView.setText(proEditState.getTitle());

        tagInpView = (EditText)findViewById(R.id.tagInp);
        tagInpView.setText(proEditState.getTags());
        tagInpView.setOnClickListener(activityListener);

        descInpView = (EditText)findViewById(R.id.descInp);
        descInpView.setText(proEditState.getDetail());

        // catId and catName are shared with parseNavCatsData and setCatsData; seeding them from
        // the state lets the picker open on the current choice.
        catId = proEditState.getCats();
        catName = proEditState.getCatsName();
        photoInsertsBoxView = (RelativeLayout)findViewById(R.id.executePhotoInsertsBox);
        photoInsertsBoxView.setOnClickListener(activityListener);
        videoInsertsBoxView = (RelativeLayout)findViewById(R.id.videoInsertsBox);
        videoInsertsBoxView.setOnClickListener(activityListener);

        photosAddedBoxView = (GridView)findViewById(R.id.photosAddedBox);//待上传图片
        photosInsertedBoxView = (GridView)findViewById(R.id.photosInsertedBox);//已上传图片
        videosAddedBoxView = (FrameLayout)findViewById(R.id.videosAddedBox);//待上传视频
        videoItemAddedView = (ImageView)findViewById(R.id.videoItemAdded);
        videoItemAddedView.setOnClickListener(activityListener);
        videosInsertedBoxView = (FrameLayout)findViewById(R.id.videosInsertedBox);//已上传视频
        videoItemView = (ImageView)findViewById(R.id.videoItem);
        videoItemView.setOnClickListener(activityListener);

        baseInfoBoxView = (RelativeLayout)findViewById(R.id.baseInfoBox);
        baseInfoBoxView.setOnClickListener(activityListener);
        baseInfoChkView = (ImageView)findViewById(R.id.baseInfoChk);
        locBoxView = (RelativeLayout)findViewById(R.id.locBox);
        locBoxView.setOnClickListener(activityListener);
        locSetView = (TextView)findViewById(R.id.locSet);
        locChkView = (ImageView)findViewById(R.id.locChk);
        itradeSetBoxView = (RelativeLayout)findViewById(R.id.itradeSetBox);
        itradeSetBoxView.setOnClickListener(activityListener);
        itradeSetEditTagView = (TextView)findViewById(R.id.itradeSetEditTag);
        itradeSetArrView = (TextView)findViewById(R.id.itradeSetArr);
        itimeSetBoxView = (RelativeLayout)findViewById(R.id.itimeSetBox);
        itimeSetBoxView.setOnClickListener(activityListener);
        itimeSetEditTagView = (TextView)findViewById(R.id.itimeSetEditTag);
        itimeSetArrView = (TextView)findViewById(R.id.itimeSetArr);
        fillTradeSet();

        catInpView = (EditText)findViewById(R.id.catInp);
        catInpView.setOnClickListener(activityListener);
        if (!Utils.isNullOrEmpty(proEditState.getCats())) {
            catInpView.setText(proEditState.getCatsName());
        }

        // Pending local paths go to photosAddedBox, with the old adapter cleared first, and
        // already uploaded photos, held as JSON, go to photosInsertedBox.
        listPhotos(proEditState.getTotalPhotos(), true);
        listPhotos(proEditState.getProPhotosUploaded());

        // The thumbnail is loaded by Glide from the local video path, and the box is shown only
        // when that path is non-empty.
        MyVideoBean video = proEditState.getVideo();
        if (null != video) {
            String videoUri = null;
            if (null != video) {
                videoUri = video.getPath();
            }
            if (!Utils.isNullOrEmpty(videoUri)) {
                Glide.with(this).load(videoUri).into(videoItemAddedView);
                videosAddedBoxView.setVisibility(View.VISIBLE);
            }
        }

        //init
        respHandler = new MessageHandler() {
            // On success it fills the form from the fetched item. Otherwise a LOGGED_IN key opens
            // the login screen with a tip. Failing that it shows the 404 message, then the 500
            // message, then a generic connection message. Any exception here, including from
            // dismissing the dialog, shows DATA_UNLOADED.
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.dismiss();
                    int res = msg.what;
                    Bundle bundle = msg.getData();
                    if (res == LesConst.YES) {
                        displayProductInfo(bundle);
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            Bundle loginBundle = new Bundle();
                            loginBundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(context,LoginActivity.class);
                            intent.putExtras(loginBundle);
                            startActivity(intent);
                        } else {
                            String err = bundle.getString(LesConst.ERROR_404);
                            if (!Utils.isNullOrEmpty(err)) {
                                Toast.makeText(context,err,Toast.LENGTH_SHORT).show();
                            } else {
                                err = bundle.getString(LesConst.ERROR_500);
                                if (!Utils.isNullOrEmpty(err)) {
                                    Toast.makeText(context,err,Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
                }
            }
        };

        postHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (null != loadingDialog) {
                        loadingDialog.cancel();
                    }
                    // The save button is re-enabled on every reply, because submitPro turned it
                    // off before sending.
                    saveBtnView.setEnabled(true);
                    int res = msg.what;
                    Bundle bundle = msg.getData();
                    if (res == LesConst.YES) {
                        // An empty id counts as a failed post even when msg.what says success.
                        proIdNew = bundle.getString(LesConst.ITEM_ID);
                        if (Utils.isNullOrEmpty(proIdNew)) {
                            Toast.makeText(context,getResources().getString(R.string.POST_FAILED),Toast.LENGTH_SHORT).show();
                        } else {
                            //异步上传图片
                            proEditState.setProId(proIdNew);
                            proEditState.setAddPro(LesConst.YES);
                            // proEditStateSaved now refers to the same object as proEditState, so
                            // the upload steps and goToAddedPage work on the shared draft.
                            proEditStateSaved = proEditState;
                            // The chain is: no local photos and no video, go straight to the
                            // success page; photos, upload them and let uploadPhotosHandler move
                            // on to the video; video only, upload it directly.
                            if (0 == proEditState.getTotalPhotos().size() && null == proEditState.getVideo()) {
                                //发布完成,跳转
                                goToAddedPage();
                            } else {
                                if (proEditStateSaved.getPhotoCount() > 0) {
                                    //上传图片
                                    uploadPhotos();
                                } else if (null != proEditStateSaved.getVideo()) {
                                    //上传视频
                                    uploadVideoRunnable();
                                }
                            }
                        }
                    } else {
                        // A LOGGED_IN key in a failed reply means the session has expired, so the
                        // login popup is shown instead of the generic failure toast.
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            //用户没登录
                            String message = getResources().getString(R.string.SESSION_INVALID);
                            popupLoginWindow(message);
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context,getResources().getString(R.string.POST_FAILED),Toast.LENGTH_SHORT).show();
                }
            }
        };

        catsHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Dismissed only if it is showing, because this reply may come after the user
                    // already closed it.
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();//refresh的bar
                    }
                    int res = msg.what;
                    Bundle bundle = msg.getData();
                    if (res == LesConst.YES) {
                        //填充bundle
                        String result = bundle.getString(AppConst.RESULT_LIST);
                        try {
                            // A fresh array is filled with only the AppConst.TASK categories; if
                            // parsing fails it stays empty, and the picker is still opened with
                            // the current catId.
                            catsJSONArray = new JSONArray();
                            //filter
                            Utils.filterModeCats(new JSONArray(result), catsJSONArray, AppConst.TASK);
                        } catch (Exception e) {

                        }
                        parseNavCatsData(catsJSONArray,catId, AppConst.TASK, null);
                    } else {
                        Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context,getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
                }
            }
        };

        uploadPhotosHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (null != loadingDialog) {
                        loadingDialog.cancel();
                    }
                    int res = msg.what;
                    if (res == LesConst.YES) {
                        // uploadPhotos sends every photo in one request and sets the counter to 1,
                        // so a single success brings it to 0. The counter is clamped at 0, and
                        // then the chain moves on to the video if one exists or to the success
                        // page.
                        int uploadingCount = proEditStateSaved.getUploadingCount();
                        --uploadingCount;
                        if (uploadingCount < 0) {
                            uploadingCount = 0;
                        }
                        proEditStateSaved.setUploadingCount(uploadingCount);
                        if (uploadingCount <= 0) {
                            if (null != proEditStateSaved.getVideo()) {
                                uploadVideoRunnable();
                            } else {
                                goToAddedPage();
                            }
                        }
                    } else {
                        // On failure the counter is decremented without clamping and the dialog
                        // closed once it reaches 0 or below; there is no navigation, so the user
                        // stays on the form.
                        Toast.makeText(context,getResources().getString(R.string.PHOTO_UPLOADING_FAILED),Toast.LENGTH_SHORT).show();
                        int uploadingCount = proEditStateSaved.getUploadingCount();
                        --uploadingCount;
                        proEditStateSaved.setUploadingCount(uploadingCount);
                        if (uploadingCount <= 0) {
                            if (null != loadingDialog) {
                                loadingDialog.cancel();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context,getResources().getString(R.string.PHOTO_UPLOADING_FAILED),Toast.LENGTH_SHORT).show();
                    int uploadingCount = proEditStateSaved.getUploadingCount();
                    --uploadingCount;
                    proEditStateSaved.setUploadingCount(uploadingCount);
                    if (uploadingCount <= 0) {
                        if (null != loadingDialog) {
                            loadingDialog.cancel();
                        }
                    }
                }
            }
        };

        uploadVideoHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int res = msg.what;
                    // The listing already exists by now, so success and failure both end on the
                    // success page; failure only adds a toast.
                    if (res == LesConst.YES) {
                        //发布完成,跳转
                        goToAddedPage();
                    } else {
                        Toast.makeText(context,getResources().getString(R.string.VIDEO_UPLOADING_FAILED),Toast.LENGTH_SHORT).show();
                        //发布完成,跳转
                        goToAddedPage();
                    }
                } catch (Exception e) {
                    Toast.makeText(context,getResources().getString(R.string.VIDEO_UPLOADING_FAILED),Toast.LENGTH_SHORT).show();
                    //发布完成,跳转
                    goToAddedPage();
                }
            }
        };
        uploadProgressHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Handles the replies polled by uploadProgress: the reply is parsed as JSON
                    // only while a loading dialog exists and a progress_obj string is present, and
                    // parse errors are printed.
                    int res = msg.what;
                    if (res == LesConst.YES) {
                        Bundle bundle = msg.getData();
                        String progressObj = bundle.getString("progress_obj");
                        if (null != loadingDialog) {
                            if (null != progressObj) {
                                JSONObject jsonObjProgress = new JSONObject(progressObj);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void uploadPhotos() {
        // Starts a batch only if a post has succeeded (addPro is YES) and no batch is in flight
        // (counter 0), so repeated calls cannot send the photos twice.
        if (null != proEditStateSaved && 0 == proEditStateSaved.getUploadingCount() && LesConst.YES == proEditStateSaved.getAddPro()) {

            int uploadingCount = 0;
            if (proEditStateSaved.getPhotoCount() > 0) {
                // One request carries all photos, so the counter is 1, not the photo count.
                uploadingCount = 1;
                uploadPhotosRunnable(proEditStateSaved.getProId(), proEditStateSaved.getDetail());
                // The progress dialog is skipped when the state records that it has already been
                // shown.
                if (!proEditStateSaved.isPicUploadingDialogShowed()) {
                    String title = getResources().getString(R.string.PIC_UPLOADING);
                    loadingDialog = createLoadingDialog(context, title);
                    loadingDialog.show();
                }
            } else {
                // With no photos to send, the saved draft is cleared and the counter stays 0.
                proEditStateSaved.clear();
            }

            proEditStateSaved.setUploadingCount(uploadingCount);
        }
    }

    /**
     * Runs the upload on a fresh thread with its own Looper prepared; the Looper is quit before
     * loop(), so the thread ends once uploadPhotos has started its task.
     */
    protected void uploadPhotosRunnable(final String shId, final String detail) {

        try {
            new Thread() {
                @Override
                public void run() {

                    Looper.prepare(); // 增加部分

                    //  联网请求
                    uploadPhotos(shId, detail);

                    Looper.myLooper().quit();
                    Looper.loop();//增加部分
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each path from getTotalPhotos becomes its own argument, followed by the index string "0";
     * for example, 3 photos give execute(p1, p2, p3, "0"). Only counts from 1 to 9 start a task.
     */
    private void uploadPhotos(String shId, String detail) {
        try {

            final PhotoUploadTask task = new PhotoUploadTask();
            task.setProId(shId);
            task.setDetail(detail);
            //图片文件集合
            int curPhotoIdx = 0;
            int photoC = proEditStateSaved.getTotalPhotos().size();
            if (1 == photoC) {
                final String id1 = proEditStateSaved.getTotalPhotos().get(0);
                task.execute(id1, "" + curPhotoIdx);
            } else if (2 == photoC) {
                final String id1 = proEditStateSaved.getTotalPhotos().get(0);
                final String id2 = proEditStateSaved.getTotalPhotos().get(1);
                task.execute(id1, id2, "" + curPhotoIdx);
            } else if (3 == photoC) {
                final String id1 = proEditStateSaved.getTotalPhotos().get(0);
                final String id2 = proEditStateSaved.getTotalPhotos().get(1);
                final String id3 = proEditStateSaved.getTotalPhotos().get(2);
                task.execute(id1, id2, id3, "" + curPhotoIdx);
            } else if (4 == photoC) {
                final String id1 = proEditStateSaved.getTotalPhotos().get(0);
                final String id2 = proEditStateSaved.getTotalPhotos().get(1);
                final String id3 = proEditStateSaved.getTotalPhotos().get(2);
                final String id4 = proEditStateSaved.getTotalPhotos().get(3);
                task.execute(id1, id2, id3, id4, "" + curPhotoIdx);
            } else if (5 == photoC) {
                final String id1 = proEditStateSaved.getTotalPhotos().get(0);
                final String id2 = proEditStateSaved.getTotalPhotos().get(1);
                final String id3 = proEditStateSaved.getTotalPhotos().get(2);
                final String id4 = proEditStateSaved.getTotalPhotos().get(3);
                final String id5 = proEditStateSaved.getTotalPhotos().get(4);
                task.execute(id1, id2, id3, id4, id5, "" + curPhotoIdx);
            } else if (6 == photoC) {
                final String id1 = proEditStateSaved.getTotalPhotos().get(0);
                final String id2 = proEditStateSaved.getTotalPhotos().get(1);
                final String id3 = proEditStateSaved.getTotalPhotos().get(2);
                final String id4 = proEditStateSaved.getTotalPhotos().get(3);
                final String id5 = proEditStateSaved.getTotalPhotos().get(4);
                final String id6 = proEditStateSaved.getTotalPhotos().get(5);
                task.execute(id1, id2, id3, id4, id5, id6, "" + curPhotoIdx);
            } else if (7 == photoC) {
                final String id1 = proEditStateSaved.getTotalPhotos().get(0);
                final String id2 = proEditStateSaved.getTotalPhotos().get(1);
                final String id3 = proEditStateSaved.getTotalPhotos().get(2);
                final String id4 = proEditStateSaved.getTotalPhotos().get(3);
                final String id5 = proEditStateSaved.getTotalPhotos().get(4);
                final String id6 = proEditStateSaved.getTotalPhotos().get(5);
                final String id7 = proEditStateSaved.getTotalPhotos().get(6);
                task.execute(id1, id2, id3, id4, id5, id6, id7, "" + curPhotoIdx);
            } else if (8 == photoC) {
                final String id1 = proEditStateSaved.getTotalPhotos().get(0);
                final String id2 = proEditStateSaved.getTotalPhotos().get(1);
                final String id3 = proEditStateSaved.getTotalPhotos().get(2);
                final String id4 = proEditStateSaved.getTotalPhotos().get(3);
                final String id5 = proEditStateSaved.getTotalPhotos().get(4);
                final String id6 = proEditStateSaved.getTotalPhotos().get(5);
                final String id7 = proEditStateSaved.getTotalPhotos().get(6);
                final String id8 = proEditStateSaved.getTotalPhotos().get(7);
                task.execute(id1, id2, id3, id4, id5, id6, id7, id8, "" + curPhotoIdx);
            } else if (9 == photoC) {
                final String id1 = proEditStateSaved.getTotalPhotos().get(0);
                final String id2 = proEditStateSaved.getTotalPhotos().get(1);
                final String id3 = proEditStateSaved.getTotalPhotos().get(2);
                final String id4 = proEditStateSaved.getTotalPhotos().get(3);
                final String id5 = proEditStateSaved.getTotalPhotos().get(4);
                final String id6 = proEditStateSaved.getTotalPhotos().get(5);
                final String id7 = proEditStateSaved.getTotalPhotos().get(6);
                final String id8 = proEditStateSaved.getTotalPhotos().get(7);
                final String id9 = proEditStateSaved.getTotalPhotos().get(8);
                task.execute(id1, id2, id3, id4, id5, id6, id7, id8, id9, "" + curPhotoIdx);
            }
        } catch (Exception e) {
            // On an exception the counter is decremented, and at 0 or below the dialog is closed
            // and the saved draft cleared, as in the other failure paths.
            Toast.makeText(context,getResources().getString(R.string.ACTION_FAILED),Toast.LENGTH_SHORT).show();

            int uploadingCount = proEditStateSaved.getUploadingCount();
            --uploadingCount;
            proEditStateSaved.setUploadingCount(uploadingCount);
            if (uploadingCount <= 0) {
                if (null != loadingDialog) {
                    loadingDialog.cancel();
                    proEditStateSaved.clear();
                }
            }
        }
    }

    /**
     * Holds the product id and detail for the follow-up update; resultSet is filled by
     * MessageHelper with values from the server reply.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {

        private List<String> resultSet = new ArrayList<>();
        private String shId = null;
        private String detail = null;

        public void setProId(String shId) {
            this.shId = shId;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... paths) {
            // 最后一个参数是序号,不是文件
            List<File> photoFiles = new ArrayList<File>();
            // Stops one short because the last argument is the index; paths that are not existing
            // regular files are skipped silently, so fewer files than selected may be sent.
            for (int i = 0; i < paths.length - 1; i++) {
                String photoURL = paths[i];
                File file = new File(photoURL);
                if (file.isFile()) {
                    photoFiles.add(file);
                }
            }
            //校验请求
            Map<String, String> params = new HashMap<String, String>();
            // pro_id links the files to the listing just created; addLoggedUser adds its own
            // fields to the same map before the multipart post.
            params.put("pro_id", shId);
            addLoggedUser(params);
            String result = new MessageHelper(context).sendParamsPosts(LesConst.WEB_SERVICE_ROOT+"/app/uploaditemphotos", photoFiles, params, resultSet);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // "0" means success; the first resultSet entry is treated as the uploaded photo ids,
            // and null is sent when the list is empty.
            if ("0".equals(result)) {
                //上传成功，
                String photoIds = null;
                if (resultSet.size() > 0) {
                    photoIds = resultSet.get(0);
                }
                updateProPhotos(shId, detail, photoIds);
            } else {
                Toast.makeText(context,getResources().getString(R.string.DATA_POSTING_FAILED),Toast.LENGTH_SHORT).show();
                // Same failure handling as the other photo paths, except that the draft is cleared
                // only when a loading dialog exists.
                int uploadingCount = proEditStateSaved.getUploadingCount();
                --uploadingCount;
                proEditStateSaved.setUploadingCount(uploadingCount);
                if (uploadingCount <= 0) {
                    if (null != loadingDialog) {
                        loadingDialog.cancel();
                        proEditStateSaved.clear();
                    }
                }
            }
        }
    }

    /**
     * Second request of the photo step: it records the returned photo ids and the description
     * against the listing; its reply goes to uploadPhotosHandler, which moves the chain on.
     */
    private void updateProPhotos(final String proId, final String desc, final String proPhotoIds) {

        try {
            new Thread() {
                @Override
                public void run() {

                    Looper.prepare(); // 增加部分

                    //  联网请求
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pro_id", proId);
                    params.put("desc", desc);
                    params.put("pro_photos", proPhotoIds);

                    RequestWS requestWS = new RequestWS();
                    String result = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT+"/app/updateitemphotos");

                    //联网获取数据
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    uploadPhotosHandler.sendMessage(msg);

                    Looper.myLooper().quit();
                    Looper.loop();//增加部分
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws three summary rows from the state. Price: an arrow when unset, the bargain label
     * when Utils.getPrice converts to 0, otherwise unit plus price. Location: a prompt and arrow
     * when no province is set, location plus address when set, and no change when the province is
     * "0". Time: the begin date followed by "..." or an arrow.
     */
    private void fillTradeSet() {
        if (Utils.isNullOrEmpty(proEditState.getPrices())) {
            itradeSetArrView.setVisibility(View.VISIBLE);
            itradeSetEditTagView.setVisibility(View.GONE);
        } else {
            itradeSetArrView.setVisibility(View.GONE);
            String priceStr = Utils.getPrice(proEditState.getPrices());
            if (Utils.toIntValue(priceStr) == 0) {
                itradeSetEditTagView.setText(getString(R.string.bargin_price));
            } else {
                itradeSetEditTagView.setText(Utils.getPriceUnit(proEditState.getPrices()) + priceStr);
            }
            itradeSetEditTagView.setVisibility(View.VISIBLE);
        }

        if (Utils.isNullOrEmpty(proEditState.getProvinceId())) {
            locSetView.setText(getString(R.string.edit_current_loc));
            locChkView.setImageResource(R.drawable.arrow);
        } else if (!"0".equalsIgnoreCase(proEditState.getProvinceId())) {
            locSetView.setText(proEditState.getLoc() + proEditState.getAddress());
            locChkView.setImageResource(R.drawable.icon_edit);
        }
        if (!Utils.isNullOrEmpty(proEditState.getTimeBeginsDate())) {
            itimeSetEditTagView.setText(proEditState.getTimeBeginsDate() + "...");
            itimeSetEditTagView.setVisibility(View.VISIBLE);
            itimeSetArrView.setVisibility(View.GONE);
        } else {
            itimeSetEditTagView.setVisibility(View.GONE);
            itimeSetArrView.setVisibility(View.VISIBLE);
        }
    }

    private void displayProductInfo(Bundle bundle) {

        // A product id already in the local state means a draft is in progress, and server data
        // must not overwrite it.
        if (!Utils.isNullOrEmpty(proEditState.getProId())) {
            //本地已有的不刷新
            return;
        }

        String productInfo = bundle.getString("item_info");
        if (Utils.isNullOrEmpty(productInfo)) {

            return;
        }
        try {
            // JSONObject.getString throws when a key is missing; the outer catch then drops every
            // later field silently, so the key order below matters.
            JSONObject jsonObject = new JSONObject(productInfo);

            //基本信息
            String id = jsonObject.getString("id");
            proEditState.setProId(id);

            // Title, description and tags overwrite the state unconditionally, while the type,
            // time and count fields below fill only values the state does not have yet.
            String title = jsonObject.getString("title");
            proEditState.setTitle(title);
            titleInpView.setText(title);

            String desc = jsonObject.getString("desc");
            proEditState.setDetail(desc);
            descInpView.setText(desc);

            String tags = jsonObject.getString("tags");
            proEditState.setTags(tags);
            if (!Utils.isNullOrEmpty(tags)) {
                tagInpView.setText(tags);
            }

            String iType = jsonObject.getString("item_type");
            if (Utils.isNullOrEmpty(proEditState.getItemType())) {
                proEditState.setItemType(iType);
            }
            resetItemTypePicker();

            String pType = jsonObject.getString("pay_type");
            if (Utils.isNullOrEmpty(proEditState.getPayType())) {
                proEditState.setPayType(pType);
            }
            String produceType = jsonObject.getString("product_type");
            if (Utils.isNullOrEmpty(proEditState.getProductType())) {
                proEditState.setProductType(produceType);
            }

            String postTime = jsonObject.getString("post_time");
            if (Utils.isNullOrEmpty(proEditState.getPostTime())) {
                proEditState.setPostTime(postTime);
            }
            String checkTime = jsonObject.getString("check_time");
            if (Utils.isNullOrEmpty(proEditState.getCheckTime())) {
                proEditState.setCheckTime(checkTime);
            }
            String maxCount = jsonObject.getString("max_count");
            if (Utils.isNullOrEmpty(proEditState.getMaxCount())) {
                proEditState.setMaxCount(maxCount);
            }
            String supports = jsonObject.getString("supports");
            if (Utils.isNullOrEmpty(proEditState.getSupports())) {
                proEditState.setSupports(supports);
            }
            String recharge = jsonObject.getString("recharge");
            if (Utils.isNullOrEmpty(proEditState.getRecharge())) {
                proEditState.setRecharge(recharge);
            }

            //交易信息
            String cats= jsonObject.getString("cat_ids");
            String provId = jsonObject.getString("prov_id");
            String cityId = jsonObject.getString("city_id");
            String countyId = jsonObject.getString("county_id");
            String address= jsonObject.getString("address");
            String neighbors= jsonObject.getString("neighbor_ids");
            String prices= jsonObject.getString("prices");
            String bonuses= jsonObject.getString("bonus");
            int inventory = Utils.toIntValue(jsonObject.getString("inventory"));
            String category = jsonObject.getString("cats");
            String videoUrl= jsonObject.getString("video_url");
            String priceOri = jsonObject.getString("price_ori");
            String auctionStepPrice = jsonObject.getString("auction_step_price");
            String auctionBeginsTime = jsonObject.getString("auction_begins_time");
            String auctionEndsTime = jsonObject.getString("auction_ends_time");
            String auctionBeginsDate = jsonObject.getString("auction_begins_date");
            String auctionEndsDate = jsonObject.getString("auction_ends_date");
            String boundaryPrices = jsonObject.getString("boundary_prices");

            if (!Utils.isNullOrEmpty(priceOri)) {
                baseInfoChkView.setVisibility(View.VISIBLE);
            }
            // The ids (cat_ids) and the display name (cats) are stored together and copied into
            // catId and catName for the picker.
            if (!Utils.isNullOrEmpty(cats)) {
                catInpView.setText(category);
                proEditState.setCats(cats);
                proEditState.setCatsName(category);
                catId = cats;
                catName = category;
            }
            // An empty province or "0" means no location, and none of the location fields are
            // copied.
            if (!Utils.isNullOrEmpty(provId) && !"0".equalsIgnoreCase(provId)) {
                locChkView.setImageResource(R.drawable.icon_edit);
                proEditState.setProvinceId(provId);
                proEditState.setCityId(cityId);
                proEditState.setCountyId(countyId);
                proEditState.setAddress(address);
                proEditState.setNeighbor(neighbors);
            }
            if (!Utils.isNullOrEmpty(prices) && Utils.isNullOrEmpty(proEditState.getPrices())) {
                proEditState.setPrices(prices);
            }
            if (!Utils.isNullOrEmpty(bonuses) && Utils.isNullOrEmpty(proEditState.getBonus())) {
                proEditState.setBonus(bonuses);
            }
            // Runs after the price is taken over, so the summary row shows the server price.
            fillTradeSet();
            if (!Utils.isNullOrEmpty(boundaryPrices) && Utils.isNullOrEmpty(proEditState.getBoundaryPrices())) {
                proEditState.setBoundaryPrices(boundaryPrices);
            }
            if (!Utils.isNullOrEmpty(videoUrl)) {
                proEditState.setVideoUrl(videoUrl);
                Glide.with(this).load(videoUrl).into(videoItemView);
                videosInsertedBoxView.setVisibility(View.VISIBLE);
            }
            if (inventory > 0) {
                proEditState.setInventory(""+inventory);
            }
            if (!Utils.isNullOrEmpty(priceOri)) {
                proEditState.setPriceOri(priceOri);
            }
            // Auction fields are copied only for auction items, and only when no local auction
            // begin date exists.
            if ("auction".equals(iType) && Utils.isNullOrEmpty(proEditState.getAuctionBeginsDate())) {
                proEditState.setAuctionStepPrice(auctionStepPrice);
                proEditState.setAuctionBeginsDate(auctionBeginsDate);
                proEditState.setAuctionBeginsTime(auctionBeginsTime);
                proEditState.setAuctionEndsDate(auctionEndsDate);
                proEditState.setAuctionEndsTime(auctionEndsTime);
            }
            String photos = jsonObject.getString("photos");
            if (!Utils.isNullOrEmpty(photos)) {
                JSONArray pv = new JSONArray(photos);
                proEditState.setProPhotosUploaded(pv);
                List<String> resultList = new ArrayList<>();
                // Each uploaded photo is shown by its thumbnail when the entry has url_thumb, else
                // by its full url; unreadable entries are printed and skipped.
                for (int i = 0, j = pv.length(); i < j; i++) {
                    try {
                        JSONObject curJsonObj = pv.getJSONObject(i);

                        try {
                            if (curJsonObj.has("url_thumb")) {
                                resultList.add(curJsonObj.getString("url_thumb"));
                            } else {
                                resultList.add(curJsonObj.getString("url"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                listPhotos(resultList, true);
            }
        } catch (Exception e) {

        }
    }

    private void listPhotos(List<String> datas, boolean bBlockInserted) {

        // Clearing first matters when the list is empty: no new adapter is set, so the grid goes
        // blank instead of showing old photos; a null list is caught after the clear.
        if (bBlockInserted) {
            photosAddedBoxView.setAdapter(null);
        }
        try {
            if (datas.size() > 0) {
                LocalGridImageAdapter photosAdapter = new LocalGridImageAdapter(context, R.layout.grid_image_item, datas, activityListener);
                photosAddedBoxView.setAdapter(photosAdapter);
            }
        } catch (Exception e) {

        }
    }
    /**
     * Does not clear first, so an empty array keeps whatever adapter the grid already had.
     */
    private void listPhotos(JSONArray datas) {

        try {
            if (datas.length() > 0) {
                GridImageAdapter photosAdapter = new GridImageAdapter(context, R.layout.grid_image_item, datas, activityListener);
                photosInsertedBoxView.setAdapter(photosAdapter);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void setCatsData() {

        boolean bChk = saveCat();
        if (bChk) {
            catInpView.setText(catName);
        } else {
            catInpView.setText("");
        }
    }

    private boolean saveCat() {

        // With no category id the state is left untouched and a toast asks for a choice.
        if (Utils.isNullOrEmpty(catId)) {
            Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            return false;
        }

        proEditState.setCats(catId);
        proEditState.setCatsName(catName);
        return true;
    }

    private void pullCats() {

        new PullCatsThread().start();
    }

    private void popupInsertPicDialog(){

        // A new view is inflated on each call but used only the first time, when the dialog is
        // built and its buttons wired; later calls dismiss and show the same dialog again.
        LayoutInflater inflater = LayoutInflater.from(this);
        View photoInsertsBoxDialogView = inflater.inflate(R.layout.photo_inserts_box, null);
        if (null == insertPhotoDialogView) {
            insertPhotoDialogView = new TransparentDialog(this, photoInsertsBoxDialogView);
            TextView pic = ((TextView) photoInsertsBoxDialogView.findViewById(R.id.pic));
            pic.setOnClickListener(activityListener);
            TextView camera = ((TextView) photoInsertsBoxDialogView.findViewById(R.id.camera));
            camera.setOnClickListener(activityListener);

            LinearLayout closePopupInner = ((LinearLayout)photoInsertsBoxDialogView.findViewById(R.id.closePopupInnerWrapper));
            closePopupInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertPhotoDialogView.dismiss();
                }
            });
        } else {
            insertPhotoDialogView.dismiss();
        }
        insertPhotoDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        insertPhotoDialogView.show();
    }

    private void popupInsertVideoDialog(){

        // Same lazy build-once pattern as the photo dialog, with three options: album, camera and
        // link.
        LayoutInflater inflater = LayoutInflater.from(this);
        View videoInsertsBoxDialogView = inflater.inflate(R.layout.video_inserts_box, null);
        if (null == insertVideoDialogView) {
            insertVideoDialogView = new TransparentDialog(this, videoInsertsBoxDialogView);
            TextView pic = ((TextView) videoInsertsBoxDialogView.findViewById(R.id.albumVideo));
            pic.setOnClickListener(activityListener);
            TextView camera = ((TextView) videoInsertsBoxDialogView.findViewById(R.id.cameraVideo));
            camera.setOnClickListener(activityListener);
            TextView linkVideo = ((TextView) videoInsertsBoxDialogView.findViewById(R.id.linkVideo));
            linkVideo.setOnClickListener(activityListener);

            LinearLayout closePopupInner = ((LinearLayout)videoInsertsBoxDialogView.findViewById(R.id.closePopupInnerWrapper));
            closePopupInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertVideoDialogView.dismiss();
                }
            });
        } else {
            insertVideoDialogView.dismiss();
        }
        insertVideoDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        insertVideoDialogView.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == TAKE_PHOTO_REQUEST) {
            if (resultCode == RESULT_OK) {
                //在这里获取了拍摄的图片
                try {
                    // Without an output URI the camera returns only a thumbnail bitmap in the
                    // "data" extra; it is compressed as JPEG at quality 100 and written to the
                    // path prepared by createImageFile.
                    myBitmap = (Bitmap) intent.getExtras().get("data");

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    myBitmap.compress(Bitmap.CompressFormat.JPEG,
                            100, stream);//100表示不压缩
                    mContent = stream.toByteArray();

                    // 构建输出流
                    OutputStream fout = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));//创建文件输出流
                    //写入文件
                    fout.write(mContent);
                    fout.close();

                    // The path is appended to the local photo list and both grids are rebuilt; any
                    // exception, such as a null intent, is printed and no photo is added.
                    proEditState.getProPhotos().add(currentPhotoPath);
                    listPhotos(proEditState.getTotalPhotos(), true);
                    listPhotos(proEditState.getProPhotosUploaded());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A cancelled capture removes the prepared file path.
                PictureUtil.deleteTempFile(currentPhotoPath);
            }

        }
    }

    private void takePhoto(){

        // If either permission is missing, both are requested with code 0 and the camera is not
        // opened, so the user has to tap again after granting.
        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST);
        }
        // Runs in both branches, after the camera intent starts but before its result can arrive,
        // so currentPhotoPath is fresh when onActivityResult reads it.
        try {
            createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "photo_" + timeStamp + ".jpg";
        File image = new File(PictureUtil.getAlbumDir(), imageFileName);

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void takeVideo(){

        // The video camera also needs read access to storage, so three permissions are checked; it
        // opens with startActivity, so the recorded video returns through proEditState and not
        // through onActivityResult.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else {
            Intent takeVideoIntent = new Intent(context, VideoCameraActivity.class);
            startActivity(takeVideoIntent);
        }
    }

    private void popupPhotoComfirmDialog(){

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View confirmDialogView = layoutInflater.inflate(R.layout.confirm_dialog_cc, null);
        // The dialog object is reused, but its texts and listeners are set again on every call.
        if (null == photoComfirmDialogView) {
            photoComfirmDialogView = new CommonDialog(context, confirmDialogView);
        }

        //ok
        ((TextView) photoComfirmDialogView.findViewById(R.id.tipText)).setText(R.string.photos_empty_tip);
        TextView submitView = (TextView) photoComfirmDialogView.findViewById(R.id.actCancel);
        submitView.setText(R.string.continue_submit);
        submitView.setOnClickListener(activityListener);
        //no
        TextView addPhotoView = (TextView) photoComfirmDialogView.findViewById(R.id.actConfirm);
        addPhotoView.setText(R.string.add_item_photos);

        addPhotoView.setOnClickListener(activityListener);
        photoComfirmDialogView.show();
    }

    private boolean validatePro() {

        // Checks run in order and stop at the first failure, each showing a message and steering
        // to the place to fix it: type, title (non-empty, at most 200 characters), tags, detail
        // (at most 2000), price, category, media.
        if (Utils.isNullOrEmpty(proEditState.getItemType())) {
            String priceTip = getResources().getString(R.string.pls_pick_info_type);
            Toast.makeText(context, priceTip, Toast.LENGTH_SHORT).show();
            return false;
        }
        String title = titleInpView.getText().toString().trim();
        if (Utils.isNullOrEmpty(title)) {
            Toast.makeText(context, getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();
            titleInpView.requestFocus();
            return false;
        }
        if (title.length() > 200) {
            Toast.makeText(context, getResources().getString(R.string.V000013) + "200" + getResources().getString(R.string.V000014), Toast.LENGTH_SHORT).show();
            titleInpView.requestFocus();
            return false;
        }

        String tags = tagInpView.getText().toString().trim();
        // Full-width and ASCII commas become spaces before splitting on a single space, so "a,b c"
        // counts 3 tags and "a, b" becomes "a  b", which counts 3 because the empty piece counts
        // too.
        String ts = tags.replace("，", " ");
        ts = ts.replace(",", " ");
        String[] tsArr = ts.split(" ");
        if (tsArr.length > 10) {
            Toast.makeText(context, getResources().getString(R.string.V000015) + "10" + getResources().getString(R.string.V000016), Toast.LENGTH_SHORT).show();
            popupTaggingWindow();
            return false;
        }
        if (tags.length() > 200) {
            Toast.makeText(context, getResources().getString(R.string.V000017), Toast.LENGTH_SHORT).show();
            popupTaggingWindow();
            return false;
        }
        String detail = descInpView.getText().toString().trim();
        if (detail.length() > 2000) {
            Toast.makeText(context, getResources().getString(R.string.V000018) + "2000" + getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();
            descInpView.requestFocus();
            return false;
        }

        if (Utils.isNullOrEmpty(proEditState.getPrices())) {
            String priceTip = getResources().getString(R.string.PLEASE_ENTER_PRICE);
            Toast.makeText(context, priceTip, Toast.LENGTH_SHORT).show();
            goToTradeSet();
            return false;
        }

        if (Utils.isNullOrEmpty(proEditState.getCats())) {
            Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            saveItemEditState();
            popCatsPicker();
            return false;
        }

        // Both pending local photos and already uploaded ones count; the pay type default is set
        // before the media check so it is stored even when the confirm dialog interrupts.
        int photoCount = proEditState.getTotalPhotos().size() + proEditState.getProPhotosUploaded().length();
        if (Utils.isNullOrEmpty(proEditState.getPayType())) {
            proEditState.setPayType(AppConst.FROM);
        }
        // Returns false here, so publishing without media goes ahead only if the user picks
        // continue in the dialog.
        if (0 == photoCount && null == proEditState.getVideo()) {
            //没有图片和视频时,提示用户是否继续提交
            popupPhotoComfirmDialog();
            return false;
        }

        return true;
    }

    private void goToTradeSet() {
        Intent intent = new Intent(context, ProductTradeSetActivity.class);
        startActivity(intent);
    }

    private void submitPro() {

        // Disabled until postHandler gets the reply, so repeated taps cannot send duplicate posts.
        saveBtnView.setEnabled(false);

        String bizId = proEditState.getBizId();
        String shId = proEditState.getProId();
        String cats = proEditState.getCats();
        String tags = proEditState.getTags();
        // Title and detail come from the inputs trimmed, while everything else comes from the
        // state.
        String title = titleInpView.getText().toString().trim();
        String detail = descInpView.getText().toString().trim();
        String prices = proEditState.getPrices();
        String bonus = proEditState.getBonus();
        String boundaryPrices = proEditState.getBoundaryPrices();
        String priceOri = proEditState.getPriceOri();
        String countryId = proEditState.getCountryId();
        String provinceId = proEditState.getProvinceId();
        String cityId = proEditState.getCityId();
        String countyId = proEditState.getCountyId();
        String address = proEditState.getAddress();
        String neighbor = proEditState.getNeighbor();
        String deliveryFee = proEditState.getDeliveryFee();
        String inventory = proEditState.getInventory();

        String itemType = proEditState.getItemType();
        String payType = proEditState.getPayType();
        String productType = proEditState.getProductType();
        String maxCount = ""+proEditState.getMaxCount();
        String supports = proEditState.getSupports();
        String postTime = proEditState.getPostTime();
        String checkTime = proEditState.getCheckTime();
        String recharge = proEditState.getRecharge();
        String circleId = proEditState.getCircleId();
        String auctionStepPrice = proEditState.getAuctionStepPrice();
        String auctionBeginsDate = proEditState.getAuctionBeginsDate();
        String auctionBeginsTime = proEditState.getAuctionBeginsTime();
        String auctionEndsDate = proEditState.getAuctionEndsDate();
        String auctionEndsTime = proEditState.getAuctionEndsTime();

        //请求服务器数据
        final Map<String, String> params = new HashMap<String, String>();
        // Optional keys are added only when non-empty; pro_id is added whenever it is non-null,
        // which turns the post into an update of that listing.
        if (!Utils.isNullOrEmpty(bizId)) {
            params.put("biz_id",bizId);
        }
        if (!Utils.isNullOrEmpty(circleId)) {
            params.put("circle_id",circleId);
        }
        if (null != shId) {
            params.put("pro_id",shId);
        }
        if (!Utils.isNullOrEmpty(auctionStepPrice)) {
            params.put("auction_step_price",auctionStepPrice);
        }
        if (!Utils.isNullOrEmpty(auctionBeginsDate)) {
            params.put("auction_begins_date",auctionBeginsDate);
        }
        if (!Utils.isNullOrEmpty(auctionBeginsTime)) {
            params.put("auction_begins_time",auctionBeginsTime);
        }
        if (!Utils.isNullOrEmpty(auctionEndsDate)) {
            params.put("auction_ends_date",auctionEndsDate);
        }
        if (!Utils.isNullOrEmpty(auctionEndsTime)) {
            params.put("auction_ends_time",auctionEndsTime);
        }

        // These keys are always sent, even when the state value is null.
        params.put("cat",cats);
        params.put("title",title);
        params.put("desc",detail);
        params.put("tags",tags);
        params.put("prices",prices);
        params.put("bonus",bonus);
        params.put("boundary_prices",boundaryPrices);
        params.put("price_ori",priceOri);

        params.put("country_id",countryId);
        params.put("prov_id",provinceId);
        params.put("city_id",cityId);
        params.put("county_id",countyId);
        params.put("address1",address);
        params.put("neighbor",neighbor);
        params.put("dfee",deliveryFee);
        params.put("inventory",inventory);

        params.put("item_type",itemType);
        params.put("pay_type",payType);
        params.put("product_type",productType);
        params.put("max_count",maxCount);
        params.put("supports",supports);
        params.put("post_time",postTime);
        params.put("check_time",checkTime);
        params.put("recharge",recharge);

        params.put("time_begins_date",proEditState.getTimeBeginsDate());
        params.put("time_begins_time",proEditState.getTimeBeginsTime());
        params.put("time_ends_date",proEditState.getTimeEndsDate());
        params.put("time_ends_time",proEditState.getTimeEndsTime());

        params.put("support_offer",proEditState.getSupportOffer());

        //  联网请求
        try {
            new Thread(){
                @Override
                public void run() {

                    // The Looper is quit after the request, so Looper.loop returns and this
                    // worker thread ends. The reply reaches the UI thread through postHandler,
                    // not through this thread.
                    Looper.prepare(); // 增加部分

                    RequestWS requestWS = new RequestWS();
                    String result = requestWS.request(context,params, LesConst.WEB_SERVICE_ROOT+"/app/additem");

                    //联网获取数据
                    Message msg = new Message();
                    MsgWrapper.wrap(result,msg);
                    postHandler.sendMessage(msg);

                    Looper.myLooper().quit();
                    Looper.loop();//增加部分
                }

            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is created after the thread starts; postHandler checks it for null before
        // cancelling.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        loadingDialog.show();
    }

    /**
     * Fetches one listing by proId and fills the caller's Message for respHandler; an exception is
     * printed and leaves the Message as the caller made it.
     */
    private void pullData(Message msg) {

        try {
            //请求服务器数据
            Map<String, String> params = new HashMap<String, String>();
            params.put("pro_id", ""+proId);

            RequestWS requestWS = new RequestWS();
            String result = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT+"/app/item");
            //联网获取数据
            MsgWrapper.wrap(result, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void reloadPage() {
        Intent intent = new Intent(context, AddProductActivity.class);
        startActivity(intent);
    }

    /**
     * 到添加成功页
     */
    private void goToAddedPage() {
        if (null != loadingDialog) {
            loadingDialog.cancel();
        }
        // After a successful post, proEditStateSaved is the same object as proEditState, so
        // clearing it also resets the shared draft before the success page opens.
        proEditStateSaved.clear();
        Bundle bundle = new Bundle();
        bundle.putString("pro_id",proIdNew);
        Intent intent = new Intent(context, ProductAddedActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Closes the upload dialog, then records the uploaded URL against the listing; any exception
     * shows the saving_failed toast instead.
     */
    private void uploaded(final String videoUrl) {
        try {
            loadingDialog.cancel();
            updateProVideo(videoUrl);
        } catch (Exception e) {
            Toast.makeText(context,getResources().getString(R.string.saving_failed),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the listing id and video URL to the server on a worker thread; uploadVideoHandler then
     * opens the success page whatever the reply.
     */
    private void updateProVideo(final String videoUrl) {

        try {
            new Thread() {
                @Override
                public void run() {

                    Looper.prepare(); // 增加部分

                    //  联网请求
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pro_id", proEditState.getProId());
                    params.put("video_url", videoUrl);

                    RequestWS requestWS = new RequestWS();
                    String result = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT+"/app/updateitemvideo");

                    //联网获取数据
                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    uploadVideoHandler.sendMessage(msg);

                    Looper.myLooper().quit();
                    Looper.loop();//增加部分
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void uploadVideoRunnable() {
        // 视频时长上限 15 秒
        if (15000 < proEditState.getVideo().getDuration()) {
            Toast.makeText(context, getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();
            //发布完成,跳转
            goToAddedPage();
            return;
        }
        try {
            new Thread() {
                @Override
                public void run() {

                    Looper.prepare(); // 增加部分

                    //  联网请求
                    uploadVideo();

                    Looper.loop();//增加部分
                }

            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the upload dialog and passes the path plus the index "0" to VideoUploadTask; with no
     * video in the state no task starts.
     */
    private void uploadVideo() {
        try {
            String title = getResources().getString(R.string.VIDEO_UPLOADING);
            loadingDialog = createLoadingDialog(context, title);
            loadingDialog.show();
            // 要上传的文件
            final VideoUploadTask task = new VideoUploadTask();
            MyVideoBean video = proEditState.getVideo();
            if (video != null) {
                task.execute(video.getPath(), "0");
            }
        } catch (Exception e) {
            Toast.makeText(context,getResources().getString(R.string.UPLOADING_FAILED),Toast.LENGTH_SHORT).show();
            loadingDialog.cancel();
        }

    }

    /**
     * Fetches the categories off the main thread and hands the filled Message to catsHandler,
     * whose code runs where that handler was created.
     */
    class PullCatsThread extends Thread {
        public PullCatsThread() {}

        @Override
        public void run() {

            //  联网获取数据
            Message msg = new Message();
            pullCatsData(msg);
            catsHandler.sendMessage(msg);
        }
    }

    /**
     * Same pattern for one listing: pullData fills the Message and respHandler receives it.
     */
    class PullThread extends Thread {
        @Override
        public void run() {

            //  联网获取数据
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    private class VideoUploadTask extends AsyncTask<String, Void, String> {
        private List<String> resultSet = new ArrayList<>();
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... paths) {

            // 最后一个参数是序号,不是文件
            List<File> videoFiles = new ArrayList<File>();

            // As in the photo task, the last argument is the index and paths that are not existing
            // files are skipped.
            for (int i = 0; i < paths.length - 1; i++) {
                String videoURL = paths[i];
                File file = new File(videoURL);
                if (file.isFile()) {
                    videoFiles.add(file);
                }
            }
            Map<String, String> params = new HashMap<String, String>();
            // A session id is created once and kept in the state, so uploadProgress can poll the
            // same upload; it is sent both as a form field and in the query string.
            String sessionId = proEditState.getSessionId();
            if (Utils.isNullOrEmpty(sessionId)) {
                sessionId = Utils.getSessionId();
                proEditState.setSessionId(sessionId);
            }
            params.put("session_id", sessionId);
            addLoggedUser(params);
            String result = new MessageHelper(context).sendParamsPosts(LesConst.WEB_SERVICE_ROOT+"/app/uploaditemvideo?session_id=" + sessionId, videoFiles, params, resultSet);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // "0" means success; the first result entry is UTF-8 decoded into the video URL and
            // stored on both state references before uploaded() records it.
            if ("0".equals(result)) {
                //上传成功，
                String videoUrl = null;
                if (resultSet.size() > 0) {
                    videoUrl = Utils.decodeUTF8(resultSet.get(0), "");
                }
                proEditStateSaved.setVideoUrl(videoUrl);
                proEditState.setVideoUrl(videoUrl);
                uploaded(videoUrl);
            } else {
                // On failure only the dialog is closed; the chain stops and the user stays on the
                // form.
                Toast.makeText(context,getResources().getString(R.string.DATA_POSTING_FAILED),Toast.LENGTH_SHORT).show();
                loadingDialog.cancel();
            }
        }
    }

    /**
     * Asks UploadProgressWS for progress under the current session id and hands the wrapped reply
     * to uploadProgressHandler.
     */
    private void uploadProgress() {
        try {
            String sessionId = proEditState.getSessionId();
            String result = new UploadProgressWS().request(context, sessionId);
            //  联网获取数据
            Message msg = new Message();
            MsgWrapper.wrap(result, msg);
            uploadProgressHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void schedule() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Runs at once and then every 2000 ms on one thread; exceptions are caught because an
        // exception thrown from a scheduleAtFixedRate task cancels all its later runs.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadProgress();
                } catch (Exception e) {
                }
            }

        }, 0, 2000, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sub-screens change price, time, location and category in the shared state, so these
        // views are redrawn each time the user comes back.
        fillTradeSet();
        if (Utils.isNullOrEmpty(proEditState.getCats())) {
            catInpView.setText("");
        } else {
            catInpView.setText(proEditState.getCatsName());
        }
    }

    /**
     * Asks /navcategories for the categories of this app (mode AppConst.APP_ID) and wraps the
     * reply into the caller's Message.
     */
    private void pullCatsData(Message msg) {

        try {
            //请求服务器数据
            Map<String, String> params = new HashMap<String, String>();
            params.put("mode", AppConst.APP_ID);

            RequestWS requestWS = new RequestWS();
            String result = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT+"/navcategories");
            //联网获取数据
            MsgWrapper.wrap(result, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once by popupTaggingWindow; the add and remove branches of activityListener check it
     * for null because they read views inside it.
     */
    ActivityBase.TransparentDialog taggingWindow = null;

    private void popupTaggingWindow() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View taggingContainerView = inflater.inflate(R.layout.common_tagging_view, null);
        // Same build-once pattern as the insert dialogs; the tag list is rebuilt on every show so
        // it matches the current state.
        if (null == taggingWindow) {
            taggingWindow = new ActivityBase.TransparentDialog(context, taggingContainerView);
            TextView addTagBtnView = (TextView)taggingContainerView.findViewById(R.id.addTagBtn);
            addTagBtnView.setOnClickListener(activityListener);

            LinearLayout closePopupItemView = (LinearLayout)taggingContainerView.findViewById(R.id.closePopupItemWrapper);
            closePopupItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taggingWindow.dismiss();
                }
            });
        } else {
            taggingWindow.dismiss();
        }
        fillTagsDataSet();
        taggingWindow.getWindow().setWindowAnimations(R.style.share_animation);
        taggingWindow.show();
    }

    /**
     * Needs taggingWindow to exist; all three callers ensure it. Each space-separated tag becomes
     * an entry whose id and title are the same text, and a double space gives an empty entry,
     * since "a  b" splits into a, empty and b.
     */
    private void fillTagsDataSet() {
        JSONArray resultJsonArray = new JSONArray();
        try {
            String tagsIn = proEditState.getTags();
            if (!Utils.isNullOrEmpty(tagsIn)) {
                String[] tags = tagsIn.split(" ");
                for (String tag:tags) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("id", tag);
                    jsonObj.put("title", tag);
                    resultJsonArray.put(jsonObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout listItemsBox = (LinearLayout)taggingWindow.findViewById(R.id.listItemsBox);
        // Views are removed first because every call adds a full new set of tag views.
        listItemsBox.removeAllViews();
        TagColAdapter listItemAdapter = new TagColAdapter(this,
                R.layout.tag_item_col_grey, resultJsonArray, activityListener, true, false, false);
        listItemAdapter.addViews();
        List<View> itemViews = listItemAdapter.getItems();
        if (null != itemViews && itemViews.size() > 0) {
            for (int i = 0; i < itemViews.size(); i++) {
                listItemsBox.addView(itemViews.get(i));
            }
        }
    }

    /**
     * Stores a price of "0" with the localised unit, which fillTradeSet shows with the bargain
     * label when Utils.getPrice yields 0.
     */
    private void setOpenOfferPrice() {

        String priceUnit = getString(R.string.price_unit);

        try {
            JSONObject curPriceJsonObj = new JSONObject();
            curPriceJsonObj.put("p", "0");
            curPriceJsonObj.put("pu", priceUnit);

            String priceStr = curPriceJsonObj.toString();
            proEditState.setPrices(priceStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改载入网页页面
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the second child of the WebView's parent is cleared; this expects the parent
            // to be a FrameLayout.
            if (newProgress == 100) {
                FrameLayout frameLayout = (FrameLayout) ((FrameLayout) view.getParent()).getChildAt(1);
                if (null != frameLayout) {
                    frameLayout.removeAllViews();
                }
            }
            // WebView progress runs from 0 to 100, while the activity's window progress runs from
            // 0 to 10000, hence the factor of 100.
            AddProductActivity.this.setProgress(newProgress * 100);
            super.onProgressChanged(view, newProgress);
        }

    }
}
