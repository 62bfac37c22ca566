/*
 * Runs the screen for composing or editing an item post, with title, tags, description, category,
 * location, item type, photos and video. Values come from the shared TweetEditState and, when an
 * item id is known, from the /tweets/item service. Edits are written back to that state before
 * each jump to another screen, so sub-screens and a recreated instance see the same values. Saving
 * runs a chain: validateItem, then submitItem posting base info, then postHandler, then the photo
 * upload and photo id update, then the video upload and video URL update, ending at
 * ItemAddedActivity. Worker threads and AsyncTasks report back through Handlers built in onCreate,
 * and the upload steps share tweetEditStateSaved and its uploading counter.
 */
package com.xyz.resourcehunter.tweet;

import android.Manifest;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.xyz.adapter.GridImageAdapter;
import com.xyz.adapter.LocalGridImageAdapter;
import com.xyz.adapter.TagAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.state.TweetEditState;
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
import org.json.JSONObject;

public class AddItemActivity extends ActivityBase {

    /**
     * Activity reference kept for the anonymous listeners, handlers and worker threads, which need
     * a Context but cannot use a bare this.
     */
    private final Context context = this;

    /**
     * Static, so it is measured once in onCreate while still 0 and then shared by every later
     * instance in the same process.
     */
    private static int windowWidth;

    /**
     * Request code that onActivityResult matches to handle the camera result started by takePhoto.
     */
    private static final int TAKE_PHOTO_REQUEST = 1;
    private static final int TAKE_VIDEO_REQUEST = 2;

    private ImageView backBtnView;
    private ImageView reloadBtnView;

    /**
     * The biz and item ids are read from the shared state first and from the intent extras only
     * when the state holds null.
     */
    private String bizId = null;
    private String itemId = null;
    private String itemType = null;
    /**
     * Value of the is_new extra. When it is 1, saveItemEditState and displayItemInfo never write
     * the item id into the state, so submitItem posts without an item_id.
     */
    private int isNew = 0;
    private String circleId = null;
    private String circleName = null;

    private TextView saveBtnView;
    /**
     * Taken from the static AppConst.tweetEditState when the activity is constructed, so each new
     * instance starts from whatever that object currently holds.
     */
    private TweetEditState tweetEditState = AppConst.tweetEditState;

    private EditText titleInpView;
    private LinearLayout titleBoxWrapperView;

    private EditText tagInpView;
    private EditText descInpView;

    private EditText catInpView;
    private CommonDialog catsBoxDialogView;

    private Handler postHandler;
    private Handler catsHandler;

    private ActivityBase.TransparentDialog insertPhotoDialogView;
    private ActivityBase.TransparentDialog insertVideoDialogView;

    private CommonDialog photoComfirmDialogView;

    private RelativeLayout photoInsertsBoxView;
    private FrameLayout videosInsertedBoxView;

    private ImageView videoItemView;
    private GridView photosInsertedBoxView;

    private RelativeLayout baseInfoBoxView;
    private ImageView baseInfoChkView;

    private RelativeLayout locBoxView;
    private TextView locSetView;
    private ImageView locChkView;

    private LinearLayout itemNewBoxView;
    private ImageView itemNewIconView;

    private RadioGroup itemTypeBoxView;
    private RadioButton itemTypeSellView;
    private RadioButton itemTypeAuctionView;
    private RadioButton itemTypeFreeView;
    private RadioButton itemTypeBuyView;

    private RelativeLayout icatsBoxView;
    private TextView icatsChkView;

    private RelativeLayout itagsBoxView;
    private TextView itagsChkView;

    /**
     * Reassigned by each step of the load and save chain. The handlers cancel or dismiss whichever
     * instance is current, so a step that shows a new dialog replaces the reference to the old
     * one.
     */
    public Dialog loadingDialog;

    /**
     * Camera thumbnail from the last capture, and the JPEG bytes it was compressed to in
     * onActivityResult.
     */
    private Bitmap myBitmap;
    private byte[] mContent;

    /**
     * Absolute path set by createImageFile before the camera returns. onActivityResult writes the
     * captured image there or deletes it on cancel.
     */
    private String currentPhotoPath;
    private String currentVideoPath;

    private RelativeLayout videoInsertsBoxView;
    private Handler uploadPhotosHandler;
    private Handler uploadVideoHandler;
    private Handler uploadProgressHandler;

    /**
     * Item id returned by /tweets/additem. Read later by updateItemVideo and passed to
     * ItemAddedActivity by goToAddedPage.
     */
    private String itemIdNew;

    private Handler respHandler;

    /**
     * Set only by schedule(), which polls upload progress every two seconds.
     */
    private ScheduledExecutorService scheduler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tweet);

        Intent intent = getIntent();
        if (intent != null) {
            // Preferring the state keeps the item being edited when this screen is rebuilt after a
            // sub-screen. The biz_id and item_id extras matter only on first entry, when the state
            // holds null.
            bizId = tweetEditState.getBizId();
            if (bizId == null) {
                bizId = intent.getStringExtra("biz_id");
            }
            itemId = tweetEditState.getItemId();
            if (itemId == null) {
                itemId = intent.getStringExtra("item_id");
            }
            // Item type, circle id and circle name from the intent overwrite the state only when
            // non-empty, so an intent without them keeps the earlier choice.
            itemType = intent.getStringExtra("item_type");
            if (!Utils.isNullOrEmpty(itemType)) {
                tweetEditState.setItemType(itemType);
            }
            isNew = intent.getIntExtra("is_new", 0);
            // Clears only the state's item id. The itemId field may still hold the old id, so the
            // existing item is still fetched by PullThread, but its id is not stored and the
            // submit creates a post without item_id.
            if (isNew == 1) {
                tweetEditState.setItemId(null);
            }
            circleId = intent.getStringExtra("circle_id");
            if (!Utils.isNullOrEmpty(circleId)) {
                tweetEditState.setCircleId(circleId);
            }
            circleName = intent.getStringExtra("circle_name");
            if (!Utils.isNullOrEmpty(circleName)) {
                tweetEditState.setCircleName(circleName);
            }
        }

        if (windowWidth == 0) {
            windowWidth = Utils.getWindowWidth(this);
        }

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        reloadBtnView = (ImageView) findViewById(R.id.reloadBtn);
        reloadBtnView.setOnClickListener(activityListener);

        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        // Banner views and rootActivityListener are declared in ActivityBase. Only the close
        // button of the banner is wired here.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        titleBoxWrapperView = (LinearLayout) findViewById(R.id.titleBoxWrapper);
        titleBoxWrapperView.setOnClickListener(activityListener);
        titleInpView = (EditText) findViewById(R.id.titleInp);
        // Restores typed text from the shared state, so returning from a sub-screen shows what was
        // entered before it was opened.
        titleInpView.setText(tweetEditState.getTitle());
        tagInpView = (EditText) findViewById(R.id.tagInp);
        tagInpView.setText(tweetEditState.getTags());
        itagsChkView = (TextView) findViewById(R.id.itagsChk);
        descInpView = (EditText) findViewById(R.id.descInp);
        descInpView.setText(tweetEditState.getDetail());

        catInpView = (EditText) findViewById(R.id.catInp);
        // The category field is made unfocusable so a tap goes to activityListener, which opens
        // the category list, instead of raising the keyboard.
        catInpView.setFocusable(false);
        catInpView.setFocusableInTouchMode(false);
        catInpView.setOnClickListener(activityListener);
        // catId and catName are ActivityBase fields seeded from the state. The category picker and
        // displayItemInfo change them, and saveItemEditState copies them back.
        catId = tweetEditState.getCats();
        catName = tweetEditState.getCatsName();
        if (!Utils.isNullOrEmpty(catName)) {
            catInpView.setText(catName);
        }

        photoInsertsBoxView = (RelativeLayout) findViewById(R.id.executePhotoInsertsBox);
        photoInsertsBoxView.setOnClickListener(activityListener);

        videoInsertsBoxView = (RelativeLayout) findViewById(R.id.videoInsertsBox);
        videoInsertsBoxView.setOnClickListener(activityListener);

        photosInsertedBoxView = (GridView) findViewById(R.id.photosInsertedBox);
        videosInsertedBoxView = (FrameLayout) findViewById(R.id.videosInsertedBox);
        videoItemView = (ImageView) findViewById(R.id.videoItem);
        videoItemView.setOnClickListener(activityListener);

        baseInfoBoxView = (RelativeLayout) findViewById(R.id.baseInfoBox);
        baseInfoBoxView.setOnClickListener(activityListener);
        baseInfoChkView = (ImageView) findViewById(R.id.baseInfoChk);

        locBoxView = (RelativeLayout) findViewById(R.id.locBox);
        locBoxView.setOnClickListener(activityListener);
        locSetView = (TextView) findViewById(R.id.locSet);
        locChkView = (ImageView) findViewById(R.id.locChk);
        // A non-empty province id is treated as proof that a location was picked, so the row shows
        // the picked text and a check icon.
        String provinceIdTmp = tweetEditState.getProvinceId();
        if (!Utils.isNullOrEmpty(provinceIdTmp)) {
            locSetView.setText(getResources().getString(R.string.community_loc_info_picked));
            locChkView.setImageResource(R.drawable.chk);
        }

        itemNewBoxView = (LinearLayout) findViewById(R.id.itemNewBox);
        itemNewIconView = (ImageView) findViewById(R.id.itemNewIcon);
        // The view's tag mirrors the "new item" flag as "1" or "0". When the flag is 0 the tag is
        // left unset, and the toIntValue calls fall back to 0.
        int itemNew = tweetEditState.getItemNew();
        if (itemNew == 0) {
            itemNewIconView.setImageResource(R.drawable.border_unpicked);
        } else {
            itemNewIconView.setImageResource(R.drawable.border_picked);
            itemNewBoxView.setTag("1");
        }
        itemNewBoxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the tag rather than the state. For example, tag "1" reads as 1, so
                // the tap unpicks the box, writes 0 to the state and sets the tag to "0".
                int targetIsNew = Utils.toIntValue(v.getTag(), 0);
                if (targetIsNew == 0) {
                    itemNewIconView.setImageResource(R.drawable.border_picked);
                    tweetEditState.setItemNew(1);
                    v.setTag("1");
                } else {
                    itemNewIconView.setImageResource(R.drawable.border_unpicked);
                    tweetEditState.setItemNew(0);
                    v.setTag("0");
                }
            }
        });

        itemTypeBoxView = (RadioGroup) findViewById(R.id.itemTypeBox);

        itemTypeSellView = (RadioButton) findViewById(R.id.itemTypeSell);
        itemTypeSellView.setButtonDrawable(R.drawable.radio_item);

        // Each radio button's tag holds an item type code, and the button whose tag equals the
        // state's item type is checked.
        String tagStr = Utils.toStringValue(itemTypeSellView.getTag());
        if (tagStr.equals(tweetEditState.getItemType())) {
            itemTypeSellView.setChecked(true);
        }

        itemTypeAuctionView = (RadioButton) findViewById(R.id.itemTypeAuction);
        itemTypeAuctionView.setButtonDrawable(R.drawable.radio_item);
        tagStr = Utils.toStringValue(itemTypeAuctionView.getTag());
        if (tagStr.equals(tweetEditState.getItemType())) {
            itemTypeAuctionView.setChecked(true);
        }

        itemTypeFreeView = (RadioButton) findViewById(R.id.itemTypeFree);
        itemTypeFreeView.setButtonDrawable(R.drawable.radio_item);
        tagStr = Utils.toStringValue(itemTypeFreeView.getTag());
        if (tagStr.equals(tweetEditState.getItemType())) {
            itemTypeFreeView.setChecked(true);
        }

        itemTypeBuyView = (RadioButton) findViewById(R.id.itemTypeBuy);
        itemTypeBuyView.setButtonDrawable(R.drawable.radio_item);
        tagStr = Utils.toStringValue(itemTypeBuyView.getTag());
        if (tagStr.equals(tweetEditState.getItemType())) {
            itemTypeBuyView.setChecked(true);
        }

        // Attached after the preselection above, so the programmatic setChecked calls do not run
        // selectRadioBtn. Only later user choices write the item type.
        itemTypeBoxView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectRadioBtn();
            }
        });

        icatsBoxView = (RelativeLayout) findViewById(R.id.icatsBox);
        icatsBoxView.setOnClickListener(activityListener);
        icatsChkView = (TextView) findViewById(R.id.icatsChk);
        // The category summary is shown only once a category id exists in the state.
        String catsTmp = tweetEditState.getCats();
        if (!Utils.isNullOrEmpty(catsTmp)) {
            icatsChkView.setVisibility(View.VISIBLE);
            icatsChkView.setText(tweetEditState.getCatsName());
        }

        // Both calls set the same grid's adapter. When both lists are non-empty, the second call
        // wins and the grid shows the already uploaded photos.
        listPhotos(tweetEditState.getTotalPhotos());
        listPhotos(tweetEditState.getItemPhotosUploaded());

        // A locally picked video is shown as a Glide thumbnail of its file path, and its box is
        // made visible only when the path is non-empty.
        MyVideoBean mv = tweetEditState.getVideo();
        if (mv != null) {
            String path = null;
            if (mv != null) {
                path = mv.getPath();
            }
            if (!Utils.isNullOrEmpty(path)) {
                Glide.with(this).load(path).into(videoItemView);
                videosInsertedBoxView.setVisibility(View.VISIBLE);
            }
        }

        // Handles the result of PullThread. The wrapped status in msg.what picks between showing
        // the item and the error paths.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.dismiss();
                    int statusCode = msg.what;
                    Bundle bundle = msg.getData();
                    if (statusCode == LesConst.YES) {
                        displayItemInfo(bundle);
                    } else {
                        // A non-empty LOGGED_IN value marks a session problem, so the login screen
                        // is opened with a tip instead of showing an error toast.
                        String loggedStr = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedStr)) {
                            bundle = new Bundle();
                            bundle.putString("tip", getString(R.string.not_login_tip));
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            // The 404 text is checked first and then the 500 text, and either is
                            // shown as the toast. With neither, a generic connection message is
                            // shown.
                            String error404Str = bundle.getString(LesConst.ERROR_404);
                            if (!Utils.isNullOrEmpty(error404Str)) {
                                Toast.makeText(context, error404Str, Toast.LENGTH_SHORT).show();
                            } else {
                                error404Str = bundle.getString(LesConst.ERROR_500);
                                if (!Utils.isNullOrEmpty(error404Str)) {
                                    Toast.makeText(context, error404Str, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, including a null loadingDialog or a parse error, ends in
                    // the same data-not-loaded toast.
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // An existing item is fetched only when an id is known. The dialog is created right after
        // the thread starts, and respHandler dismisses it when the result arrives.
        if (itemId != null) {
            new PullThread().start();
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
            loadingDialog.show();
        }

        // Receives the /tweets/additem result from submitItem and starts the media upload part of
        // the chain.
        postHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }
                    // Re-enables the button that submitItem disabled, whatever the outcome, so the
                    // user can retry.
                    saveBtnView.setEnabled(true);
                    int statusCode = msg.what;
                    Bundle bundle = msg.getData();
                    if (statusCode == LesConst.YES) {
                        // A success status without an item id is still treated as a failed post,
                        // because the uploads need that id.
                        itemIdNew = bundle.getString(LesConst.ITEM_ID);
                        if (Utils.isNullOrEmpty(itemIdNew)) {
                            Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                        } else {
                            tweetEditState.setItemId(itemIdNew);
                            // addPro set to YES is the gate that uploadPhotos checks. Assigning
                            // tweetEditStateSaved makes it point at the same object as
                            // tweetEditState, so later changes through either one are seen by
                            // both.
                            tweetEditState.setAddPro(LesConst.YES);
                            tweetEditStateSaved = tweetEditState;
                            Toast.makeText(context, getResources().getString(R.string.BASE_INFO_POSTED), Toast.LENGTH_SHORT).show();
                            List<String> tp = tweetEditState.getTotalPhotos();
                            MyVideoBean video = tweetEditState.getVideo();
                            // Example: two local photos and no video leads to uploadPhotos. No
                            // photos and a video leads straight to uploadVideoRunnable. Neither
                            // leads to the added page at once.
                            if (tp.size() == 0 && video == null) {
                                goToAddedPage();
                            } else {
                                if (tweetEditStateSaved.getPhotoCount() > 0) {
                                    uploadPhotos();
                                } else {
                                    if (tweetEditStateSaved.getVideo() != null) {
                                        uploadVideoRunnable();
                                    }
                                }
                            }
                        }
                    } else {
                        // A LOGGED_IN value means the session was rejected, so the login popup
                        // from ActivityBase is shown instead of a failure toast.
                        String loggedStr = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedStr)) {
                            popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Receives the navigation categories from pullCats. It caches the raw string in catInfoSet
        // so later taps on the category field skip the network.
        catsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    // The dialog is dismissed only if it is showing, since the category fetch does
                    // not create one itself.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    int statusCode = msg.what;
                    Bundle bundle = msg.getData();
                    if (statusCode == LesConst.YES) {
                        catInfoSet = bundle.getString(LesConst.ALL_CATEGORIES);
                        parseNavCatsDataStr(catInfoSet, catId, null, null);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Receives the /tweets/updateitemphotos result and moves the chain on once the uploading
        // counter reaches zero.
        uploadPhotosHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }
                    int statusCode = msg.what;
                    if (statusCode == LesConst.YES) {
                        // The counter is clamped at 0 on success. For example, 1 becomes 0, which
                        // shows the all-posted toast and then uploads the video or opens the added
                        // page.
                        int c = tweetEditStateSaved.getUploadingCount() - 1;
                        if (c < 0) {
                            c = 0;
                        }
                        tweetEditStateSaved.setUploadingCount(c);
                        if (c <= 0) {
                            Toast.makeText(context, getResources().getString(R.string.ALL_PHOTOS_POSTED), Toast.LENGTH_SHORT).show();
                            if (tweetEditStateSaved.getVideo() != null) {
                                uploadVideoRunnable();
                            } else {
                                goToAddedPage();
                            }
                        }
                    } else {
                        // On failure the counter is decremented without a clamp, the dialog is
                        // cancelled at zero or below, and the chain stops here.
                        Toast.makeText(context, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                        int count = tweetEditStateSaved.getUploadingCount();
                        count--;
                        tweetEditStateSaved.setUploadingCount(count);
                        if (count <= 0) {
                            if (loadingDialog != null) {
                                loadingDialog.cancel();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                    int count = tweetEditStateSaved.getUploadingCount();
                    count--;
                    tweetEditStateSaved.setUploadingCount(count);
                    if (count <= 0) {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                    }
                }
            }
        };

        // Both success and failure go on to the added page. By this point the base info and photos
        // are already saved, so only the toast differs.
        uploadVideoHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    int statusCode = msg.what;
                    if (statusCode == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.VIDEO_POSTED), Toast.LENGTH_SHORT).show();
                        goToAddedPage();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                        goToAddedPage();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                    goToAddedPage();
                }
            }
        };

        // Fed by uploadProgress through schedule(). The progress_obj JSON is parsed only when a
        // loading dialog exists and the text is non-null.
        uploadProgressHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    int statusCode = msg.what;
                    if (statusCode == LesConst.YES) {
                        Bundle bundle = msg.getData();
                        String progressStr = bundle.getString("progress_obj");
                        JSONObject progressObj = null;
                        if (loadingDialog != null) {
                            if (progressStr != null) {
                                progressObj = new JSONObject(progressStr);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Copies the on-screen fields into the shared state. Callers run it before every jump to
     * another screen and before validation, so nothing typed is lost.
     */
    private void saveItemEditState() {
        tweetEditState.setBizId(bizId);
        // When is_new is 1, the item id is kept out of the state so that the submit does not
        // target the original item.
        if (isNew != 1) {
            tweetEditState.setItemId(itemId);
        }
        String titleTmp = titleInpView.getText().toString();
        tweetEditState.setTitle(titleTmp);
        titleTmp = tagInpView.getText().toString();
        tweetEditState.setTags(titleTmp);
        // the summary view, which submitItem posts, takes the typed tags
        itagsChkView.setText(titleTmp);
        titleTmp = descInpView.getText().toString();
        tweetEditState.setDetail(titleTmp);
        tweetEditState.setCats(catId);
        tweetEditState.setCatsName(catName);
        int itemNew = Utils.toIntValue(itemNewBoxView.getTag());
        tweetEditState.setItemNew(itemNew);
    }

    /**
     * Reads the checked button's tag as the item type code and stores it. The tags are the same
     * codes that onCreate compared against for preselection.
     */
    private void selectRadioBtn() {
        RadioButton rb = (RadioButton) findViewById(itemTypeBoxView.getCheckedRadioButtonId());
        String itemType = (String) rb.getTag();
        tweetEditState.setItemType(itemType);
    }

    /**
     * Runs only when no upload is in flight (counter 0), the base info has been posted (addPro is
     * YES) and a saved state exists, so a repeated call cannot start a second upload.
     */
    private void uploadPhotos() {
        if (tweetEditStateSaved != null && tweetEditStateSaved.getUploadingCount() == 0 && tweetEditStateSaved.getAddPro() == LesConst.YES) {
            int c = 0;
            if (tweetEditStateSaved.getPhotoCount() > 0) {
                // All photos go in one task, so the counter is set to 1 and a single success in
                // uploadPhotosHandler brings it back to 0.
                uploadPhotosRunnable(tweetEditStateSaved.getItemId(), tweetEditStateSaved.getDetail());
                c = 1;
                // The flag lets a caller skip the uploading dialog if one was already shown.
                if (!tweetEditStateSaved.isPicUploadingDialogShowed()) {
                    loadingDialog = createLoadingDialog(context, getResources().getString(R.string.PIC_UPLOADING));
                    loadingDialog.show();
                }
            } else {
                // With no photos to send, the saved state is cleared and the counter is reset to
                // 0.
                tweetEditStateSaved.clear();
            }
            tweetEditStateSaved.setUploadingCount(c);
        }
    }

    protected void uploadPhotosRunnable(final String shId, final String detail) {
        try {
            // The worker prepares its own Looper before building the AsyncTask and quits it after,
            // so the loop returns and the thread ends once the task is started.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    uploadPhotos(shId, detail);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one AsyncTask for all local photo paths. Each array ends with a trailing "0" entry
     * that doInBackground skips. For example, 3 paths give {p0, p1, p2, "0"}. For a list size
     * outside 1 to 9, no task is started.
     */
    private void uploadPhotos(String itemId, String detail) {
        try {
            PhotoUploadTask task = new PhotoUploadTask();
            task.setItemId(itemId);
            task.setDetail(detail);
            int size = tweetEditStateSaved.getTotalPhotos().size();
            if (size == 1) {
                task.execute(new String[]{tweetEditStateSaved.getTotalPhotos().get(0), "0"});
            } else if (size == 2) {
                task.execute(new String[]{tweetEditStateSaved.getTotalPhotos().get(0), tweetEditStateSaved.getTotalPhotos().get(1), "0"});
            } else if (size == 3) {
                task.execute(new String[]{tweetEditStateSaved.getTotalPhotos().get(0), tweetEditStateSaved.getTotalPhotos().get(1), tweetEditStateSaved.getTotalPhotos().get(2), "0"});
            } else if (size == 4) {
                task.execute(new String[]{tweetEditStateSaved.getTotalPhotos().get(0), tweetEditStateSaved.getTotalPhotos().get(1), tweetEditStateSaved.getTotalPhotos().get(2), tweetEditStateSaved.getTotalPhotos().get(3), "0"});
            } else if (size == 5) {
                task.execute(new String[]{tweetEditStateSaved.getTotalPhotos().get(0), tweetEditStateSaved.getTotalPhotos().get(1), tweetEditStateSaved.getTotalPhotos().get(2), tweetEditStateSaved.getTotalPhotos().get(3), tweetEditStateSaved.getTotalPhotos().get(4), "0"});
            } else if (size == 6) {
                task.execute(new String[]{tweetEditStateSaved.getTotalPhotos().get(0), tweetEditStateSaved.getTotalPhotos().get(1), tweetEditStateSaved.getTotalPhotos().get(2), tweetEditStateSaved.getTotalPhotos().get(3), tweetEditStateSaved.getTotalPhotos().get(4), tweetEditStateSaved.getTotalPhotos().get(5), "0"});
            } else if (size == 7) {
                task.execute(new String[]{tweetEditStateSaved.getTotalPhotos().get(0), tweetEditStateSaved.getTotalPhotos().get(1), tweetEditStateSaved.getTotalPhotos().get(2), tweetEditStateSaved.getTotalPhotos().get(3), tweetEditStateSaved.getTotalPhotos().get(4), tweetEditStateSaved.getTotalPhotos().get(5), tweetEditStateSaved.getTotalPhotos().get(6), "0"});
            } else if (size == 8) {
                task.execute(new String[]{tweetEditStateSaved.getTotalPhotos().get(0), tweetEditStateSaved.getTotalPhotos().get(1), tweetEditStateSaved.getTotalPhotos().get(2), tweetEditStateSaved.getTotalPhotos().get(3), tweetEditStateSaved.getTotalPhotos().get(4), tweetEditStateSaved.getTotalPhotos().get(5), tweetEditStateSaved.getTotalPhotos().get(6), tweetEditStateSaved.getTotalPhotos().get(7), "0"});
            } else if (size == 9) {
                task.execute(new String[]{tweetEditStateSaved.getTotalPhotos().get(0), tweetEditStateSaved.getTotalPhotos().get(1), tweetEditStateSaved.getTotalPhotos().get(2), tweetEditStateSaved.getTotalPhotos().get(3), tweetEditStateSaved.getTotalPhotos().get(4), tweetEditStateSaved.getTotalPhotos().get(5), tweetEditStateSaved.getTotalPhotos().get(6), tweetEditStateSaved.getTotalPhotos().get(7), tweetEditStateSaved.getTotalPhotos().get(8), "0"});
            }
        } catch (Exception e) {
            // On an error while building or starting the task, the counter is decremented. At zero
            // or below, with a dialog present, the dialog is cancelled and the saved state is
            // cleared.
            Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
            int count = tweetEditStateSaved.getUploadingCount();
            count--;
            tweetEditStateSaved.setUploadingCount(count);
            if (count <= 0) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    tweetEditStateSaved.clear();
                }
            }
        }
    }

    /**
     * Uploads the photo files in the background and passes the returned photo ids on to
     * updateItemPhotos. setItemId and setDetail must be called before execute.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {

        private List<String> resultSet = new ArrayList<String>();
        private String itemId = null;
        private String detail = null;

        protected void onPreExecute() {
        }

        public void setItemId(String pid) {
            itemId = pid;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        @Override
        protected String doInBackground(String... params) {
            List<File> bos = new ArrayList<File>();
            // Stops one short of the array length so that the trailing "0" entry is not treated as
            // a file. Paths that are not regular files are skipped.
            for (int i = 0; i < params.length - 1; i++) {
                String path = params[i];
                File file = new File(path);
                if (file.isFile()) {
                    bos.add(file);
                }
            }
            Map<String, String> map = new HashMap<String, String>();
            // The request carries the item id from postHandler, and addLoggedUser from
            // ActivityBase adds the user fields.
            map.put("item_id", itemId);
            addLoggedUser(map);
            // sendParamsPosts receives resultSet along with the files, and onPostExecute reads it
            // afterwards as the response values.
            String rc = new MessageHelper(context).sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/tweets/uploaditemphotos", bos, map, resultSet);
            return rc;
        }

        @Override
        protected void onPostExecute(String result) {
            String photos = null;
            // "0" is the success code. The first result entry holds the uploaded photo ids, or
            // stays null when the list is empty, and is sent on to /tweets/updateitemphotos.
            if ("0".equals(result)) {
                if (resultSet.size() > 0) {
                    photos = resultSet.get(0);
                }
                updateItemPhotos(itemId, detail, photos);
            } else {
                // Failure follows the same counter rule as the other photo failure paths:
                // decrement, and at zero or below cancel the dialog and clear the saved state.
                Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                int count = tweetEditStateSaved.getUploadingCount();
                count--;
                tweetEditStateSaved.setUploadingCount(count);
                if (count <= 0) {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                        tweetEditStateSaved.clear();
                    }
                }
            }
        }
    }

    /**
     * Links the uploaded photo ids to the item on a worker thread and sends the wrapped result to
     * uploadPhotosHandler. It uses the same Looper prepare and quit pattern as
     * uploadPhotosRunnable.
     */
    private void updateItemPhotos(final String itemId, final String description, final String itemPhotoIds) {
        try {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Map<String, String> map = new HashMap<String, String>();
                    // String concatenation turns a null id into the text "null" rather than
                    // leaving the value out.
                    map.put("item_id", "" + itemId);
                    map.put("item_photos", itemPhotoIds);
                    String rc = new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/updateitemphotos");
                    Message message = new Message();
                    MsgWrapper.wrap(rc, message);
                    uploadPhotosHandler.sendMessage(message);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the item on a background thread. pullData fills the message, which is then always
     * sent to respHandler, even if the request threw.
     */
    class PullThread extends Thread {

        @Override
        public void run() {
            Message message = new Message();
            pullData(message);
            respHandler.sendMessage(message);
        }
    }

    /**
     * Fills the form and state from a fetched item. It does nothing when the state already has an
     * item id, so values kept in the state are not overwritten by the server copy.
     */
    private void displayItemInfo(Bundle bundle) {
        String idTmp = tweetEditState.getItemId();
        if (!Utils.isNullOrEmpty(idTmp)) {
            return;
        }
        String itemInfoStr = bundle.getString("item_info");
        if (!Utils.isNullOrEmpty(itemInfoStr)) {
            try {
                // JSONObject.getString throws on a missing key. The empty catch then stops copying
                // at that key, and every field after it keeps its earlier value.
                JSONObject itemInfoObj = new JSONObject(itemInfoStr);
                idTmp = itemInfoObj.getString("id");
                // The id is stored only when is_new is not 1, so a copied item is submitted as a
                // new post.
                if (isNew != 1) {
                    tweetEditState.setItemId(idTmp);
                }
                String nameStr = itemInfoObj.getString("name");
                tweetEditState.setTitle(nameStr);
                titleInpView.setText(nameStr);
                String descStr = itemInfoObj.getString("desc");
                tweetEditState.setDetail(descStr);
                descInpView.setText(descStr);
                String tagTmp = itemInfoObj.getString("tags");
                tweetEditState.setTags(tagTmp);
                tagInpView.setText(tagTmp);
                itagsChkView.setText(tagTmp);

                String itemTypeTmp = itemInfoObj.getString("item_type");
                tweetEditState.setItemType(itemTypeTmp);

                String catIdTmp = itemInfoObj.getString("cat_id");
                String countryIdTmp = itemInfoObj.getString("country_id");
                String provinceIdTmp = itemInfoObj.getString("prov_id");
                String cityIdTmp = itemInfoObj.getString("city_id");
                String countyIdTmp = itemInfoObj.getString("county_id");
                String address1Tmp = itemInfoObj.getString("address1");
                String neighborTmp = itemInfoObj.getString("neighborhood_ids");
                String catsTmp = itemInfoObj.getString("cat");
                String videoUrlTmp = itemInfoObj.getString("video_url");

                // The category is applied to the summary, the field, the state and the base-class
                // catId and catName together, so that saveItemEditState later writes back the same
                // values.
                if (!Utils.isNullOrEmpty(catIdTmp)) {
                    icatsChkView.setVisibility(View.VISIBLE);
                    icatsChkView.setText(catsTmp);
                    catInpView.setText(catsTmp);
                    tweetEditState.setCats(catIdTmp);
                    tweetEditState.setCatsName(catsTmp);

                    catId = catIdTmp;
                    catName = catsTmp;
                }

                // The location fields are stored only when a province id exists, which matches the
                // province check onCreate uses to mark the location as picked.
                if (!Utils.isNullOrEmpty(provinceIdTmp)) {
                    locSetView.setText(getResources().getString(R.string.community_loc_info_picked));
                    locChkView.setImageResource(R.drawable.chk);
                    tweetEditState.setCountryId(countryIdTmp);
                    tweetEditState.setProvinceId(provinceIdTmp);
                    tweetEditState.setCityId(cityIdTmp);
                    tweetEditState.setCountyId(countyIdTmp);
                    tweetEditState.setAddress(address1Tmp);
                    tweetEditState.setNeighbor(neighborTmp);
                }

                // A server video is shown from its URL. Only the URL goes into the state, and no
                // MyVideoBean is set.
                if (!Utils.isNullOrEmpty(videoUrlTmp)) {
                    tweetEditState.setVideoUrl(videoUrlTmp);
                    Glide.with(this).load(videoUrlTmp).into(videoItemView);
                    videosInsertedBoxView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e1) {
            }
        }
        // Photos already on the server arrive as a JSON array under RESULT_LIST. They are kept in
        // the state and shown through the JSONArray form of listPhotos.
        String photoStr = bundle.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(photoStr)) {
            try {
                JSONArray array = new JSONArray(photoStr);
                tweetEditState.setItemPhotosUploaded(array);
                listPhotos(array);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Posts the item id to /tweets/item and lets MsgWrapper put the status and data into the
     * message. On an exception the message stays as it was created.
     */
    private void pullData(Message message) {
        try {
            RequestWS rws = new RequestWS();
            Map<String, String> map = new HashMap<String, String>();
            map.put("item_id", itemId);
            String rc = rws.request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/item");
            MsgWrapper.wrap(rc, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows local file paths in the grid. An empty list leaves the current adapter in place, and
     * any exception, such as a null list, is swallowed.
     */
    private void listPhotos(List<String> photos) {
        try {
            if (photos.size() > 0) {
                LocalGridImageAdapter adapter = new LocalGridImageAdapter(context, R.layout.grid_image_item, photos, activityListener);
                photosInsertedBoxView.setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as the list form but for photos already uploaded, which are given as a JSON array to
     * GridImageAdapter.
     */
    private void listPhotos(JSONArray photos) {
        try {
            if (photos.length() > 0) {
                GridImageAdapter adapter = new GridImageAdapter(context, R.layout.grid_image_item, photos, activityListener);
                photosInsertedBoxView.setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Override of the ActivityBase hook. The field text is updated only when saveCat accepts the
     * current catId.
     */
    @Override
    protected void setCatsData() {
        if (saveCat()) {
            catInpView.setText(catName);
        }
    }

    /**
     * Rejects an empty catId with a toast and focus on the field. Otherwise it copies the id and
     * name into the state and returns true.
     */
    private boolean saveCat() {
        if (Utils.isNullOrEmpty(catId)) {
            Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            catInpView.requestFocus();
            return false;
        }
        tweetEditState.setCats(catId);
        tweetEditState.setCatsName(catName);
        return true;
    }

    /**
     * Requests the navigation categories with the app id as mode and TOP_100 as the l limit, and
     * hands the wrapped result to catsHandler.
     */
    private void pullCats() {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("mode", "" + AppConst.APP_ID);
                map.put("l", "" + AppConst.TOP_100);
                String rc = new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/navcategories");
                Message message = new Message();
                MsgWrapper.wrap(rc, message);
                catsHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Builds the photo source dialog once and wires its buttons to activityListener. Later calls
     * reuse it, dismissing it before showing it again.
     */
    private void popupInsertPicDialog() {
        // A fresh view is inflated on every call, but it is used only when the dialog does not
        // exist yet.
        View choosePhotoWindow = LayoutInflater.from(context).inflate(R.layout.photo_inserts_box, null);
        if (insertPhotoDialogView == null) {
            insertPhotoDialogView = new ActivityBase.TransparentDialog(context, choosePhotoWindow);
            TextView picView = (TextView) choosePhotoWindow.findViewById(R.id.pic);
            picView.setOnClickListener(activityListener);
            TextView cameraView = (TextView) choosePhotoWindow.findViewById(R.id.camera);
            cameraView.setOnClickListener(activityListener);
            LinearLayout wrapper = (LinearLayout) choosePhotoWindow.findViewById(R.id.closePopupInnerWrapper);
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    insertPhotoDialogView.dismiss();
                }
            });
        } else {
            insertPhotoDialogView.dismiss();
        }
        insertPhotoDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        insertPhotoDialogView.show();
    }

    /**
     * Same lazy build as the photo dialog, for the album, camera and link video options.
     */
    private void popupInsertVideoDialog() {
        View chooseVideoWindow = LayoutInflater.from(context).inflate(R.layout.video_inserts_box, null);
        if (insertVideoDialogView == null) {
            insertVideoDialogView = new ActivityBase.TransparentDialog(context, chooseVideoWindow);
            TextView videoView = (TextView) chooseVideoWindow.findViewById(R.id.albumVideo);
            videoView.setOnClickListener(activityListener);
            videoView = (TextView) chooseVideoWindow.findViewById(R.id.cameraVideo);
            videoView.setOnClickListener(activityListener);
            videoView = (TextView) chooseVideoWindow.findViewById(R.id.linkVideo);
            videoView.setOnClickListener(activityListener);
            LinearLayout wrapper = (LinearLayout) chooseVideoWindow.findViewById(R.id.closePopupInnerWrapper);
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    insertVideoDialogView.dismiss();
                }
            });
        } else {
            insertVideoDialogView.dismiss();
        }
        insertVideoDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        insertVideoDialogView.show();
    }

    /**
     * Handles only TAKE_PHOTO_REQUEST. The photo is kept only on RESULT_OK, and a cancelled
     * capture removes the file prepared by createImageFile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PHOTO_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Bundle extras = data.getExtras();
                        // No output file is passed to the capture intent, so the camera returns
                        // only a small bitmap under the "data" extra.
                        myBitmap = (Bitmap) extras.get("data");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 100 keeps the most detail the JPEG format allows for the
                        // returned bitmap.
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        mContent = stream.toByteArray();
                        OutputStream stream1 = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));
                        stream1.write(mContent);
                        stream1.close();
                        // The new path is added to the state's list of pending photos and the grid
                        // is rebuilt, using the same order as in onCreate.
                        tweetEditState.getItemPhotos().add(currentPhotoPath);
                        listPhotos(tweetEditState.getTotalPhotos());
                        listPhotos(tweetEditState.getItemPhotosUploaded());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    PictureUtil.deleteTempFile(currentPhotoPath);
                }
                break;
        }
    }

    /**
     * Opens the system camera only when both camera and storage permissions are granted. Otherwise
     * it asks for them, and the user has to tap again after granting.
     */
    private void takePhoto() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, TAKE_PHOTO_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    0);
        }

        // Runs in both branches, after the camera intent is started. currentPhotoPath is therefore
        // set before onActivityResult can read it.
        try {
            createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photo_" + timeStamp + ".jpg";
        File image = new File(PictureUtil.getAlbumDir(), imageFileName);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Needs camera, write and read storage permissions. It opens VideoCameraActivity with
     * startActivity, not for a result, so no result comes back here.
     */
    private void takeVideo() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(context, VideoCameraActivity.class);
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    0);
        }
    }

    /**
     * Shown when a post has no photos and no video. The cancel button becomes continue-submit and
     * the confirm button becomes add photos, both routed through activityListener.
     */
    private void popupPhotoComfirmDialog() {
        View choosePhotoWindow = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (photoComfirmDialogView == null) {
            photoComfirmDialogView = new CommonDialog(context, choosePhotoWindow);
        }
        // The text and listeners are set again on every call because the dialog object is reused.
        TextView tipText = (TextView) photoComfirmDialogView.findViewById(R.id.tipText);
        tipText.setText(R.string.community_photos_empty_tip);

        TextView cancelBtn = (TextView) photoComfirmDialogView.findViewById(R.id.actCancel);
        cancelBtn.setText(R.string.continue_submit);
        cancelBtn.setOnClickListener(activityListener);

        TextView confirmBtn = (TextView) photoComfirmDialogView.findViewById(R.id.actConfirm);
        confirmBtn.setText(R.string.add_item_photos);
        confirmBtn.setOnClickListener(activityListener);

        photoComfirmDialogView.show();
    }

    /**
     * One listener serves the screen, the dialogs, the photo grid and the tag grid, and dispatches
     * on the clicked view's id. Branches that leave the screen first call saveItemEditState.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                saveItemEditState();
                back();
            } else if (R.id.catInp == v.getId()) {
                // Categories are fetched once and then parsed from the cached catInfoSet on later
                // taps.
                if (Utils.isNullOrEmpty(catInfoSet)) {
                    pullCats();
                } else {
                    parseNavCatsDataStr(catInfoSet, catId, null, null);
                }
            } else if (R.id.closePopupInnerWrapper == v.getId()) {
                catsBoxDialogView.cancel();
            } else if (R.id.executePhotoInsertsBox == v.getId()) {
                popupInsertPicDialog();
            } else if (R.id.pic == v.getId()) {
                insertPhotoDialogView.cancel();
                saveItemEditState();
                Intent intent = new Intent(context, PhotoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.camera == v.getId()) {
                insertPhotoDialogView.cancel();
                saveItemEditState();
                // The camera is offered only below MAX_PHOTO_COUNT. Counting happens after
                // saveItemEditState, so it reflects the current state.
                if (tweetEditState.getPhotoCount() < TweetEditState.MAX_PHOTO_COUNT) {
                    takePhoto();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.photo_max), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.child_image == v.getId()) {
                saveItemEditState();
                // The grid item's tag identifies the tapped photo for the gallery screen, together
                // with the item id.
                String tag = v.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("picTag", tag);
                bundle.putString("item_id", itemId);
                Intent intent = new Intent(context, EditItemPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if(R.id.videoInsertsBox == v.getId()){
                popupInsertVideoDialog();
            } else if(R.id.albumVideo == v.getId()){
                insertVideoDialogView.cancel();
                saveItemEditState();
                Intent intent = new Intent(context, VideoUploadDirsActivity.class);
                startActivity(intent);
            } else if(R.id.cameraVideo == v.getId()){
                insertVideoDialogView.cancel();
                saveItemEditState();
                // Only one video is allowed, so the camera opens only while the state holds no
                // video.
                if (tweetEditState.getVideo() == null) {
                    takeVideo();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
                }
            } else if(R.id.linkVideo == v.getId()){
                insertVideoDialogView.cancel();
                saveItemEditState();
                Intent intent = new Intent(context, PhotoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.videoItem == v.getId()) {
                saveItemEditState();
                Intent intent = new Intent(context, EditItemVideoGalleryActivity.class);
                startActivity(intent);
            } else if (R.id.saveBtn == v.getId()) {
                // Saving the state first means validateItem and submitItem read fields that match
                // the screen.
                saveItemEditState();
                boolean validatePass = validateItem();
                if (validatePass) {
                    submitItem();
                }
            } else if (R.id.baseInfoBox == v.getId()) {
                saveItemEditState();
                Intent intent = new Intent(context, ItemBaseInfoSetActivity.class);
                startActivity(intent);
            } else if (R.id.icatsBox == v.getId()) {
                saveItemEditState();
                Intent intent = new Intent(context, ItemCatSetActivity.class);
                startActivity(intent);
            } else if (R.id.addTagBtn == v.getId()) {
                // Adds the trimmed keyword to the space-separated tag string, updates the summary
                // and the grid, and clears the input. Empty input is ignored.
                if (taggingWindow != null) {
                    EditText input = (EditText) taggingWindow.findViewById(R.id.keyInp);
                    String key = input.getText().toString().trim();
                    if ("".equalsIgnoreCase(key)) {
                        return;
                    }
                    String tags = tweetEditState.getTags();
                    tags = Utils.prependItem(tags, key, " ");
                    tweetEditState.setTags(tags);
                    itagsChkView.setText(tags);
                    fillTagsDataSet();
                    input.setText("");
                }
            } else if (R.id.removeTag == v.getId()) {
                // The remove button's tag holds the keyword. It is dropped from the
                // space-separated tags and the grid is rebuilt.
                if (taggingWindow != null) {
                    String keyTmp = (String) v.getTag();
                    String tags = tweetEditState.getTags();
                    tags = Utils.removeItem(tags, keyTmp, " ");
                    tweetEditState.setTags(tags);
                    itagsChkView.setText(tags);
                    fillTagsDataSet();
                }
            } else if (R.id.locBox == v.getId()) {
                saveItemEditState();
                Intent intent = new Intent(context, ItemLocSetActivity.class);
                startActivity(intent);
            } else if (R.id.actCancel == v.getId()) {
                // The continue choice submits directly without running validateItem again, so a
                // post with no media goes through.
                submitItem();
                photoComfirmDialogView.cancel();
            } else if (R.id.actConfirm == v.getId()) {
                // The add-photos choice reopens the photo source dialog instead of submitting.
                photoComfirmDialogView.cancel();
                popupInsertPicDialog();
            }
        }
    };

    /**
     * Checks the form in order and stops at the first failure with a toast and focus. It returns
     * true only when the title, tags, description, category and media checks all pass.
     */
    private boolean validateItem() {
        String titleTmp = titleInpView.getText().toString().trim();
        if (Utils.isNullOrEmpty(titleTmp)) {
            Toast.makeText(context, getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();
            titleInpView.requestFocus();
            return false;
        }

        // The title must be non-empty and at most 200 characters after trimming. For example, 201
        // characters fails, and the toast places 200 between two message parts.
        int titleLen = 200;
        if (titleTmp.length() > titleLen) {
            Toast.makeText(context, getResources().getString(R.string.V000013) + titleLen + getResources().getString(R.string.V000014), Toast.LENGTH_SHORT).show();
            titleInpView.requestFocus();
            return false;
        }

        String keyStr = tagInpView.getText().toString().trim();
        // Full-width and ASCII commas become spaces before splitting on single spaces. "a,b c"
        // gives three entries and passes, while "a b c d" gives four and fails. Empty input gives
        // one empty entry and passes.
        String[] resultStrs = keyStr.replace("，", " ").replace(",", " ").split(" ");
        int total = resultStrs.length;
        if (total > 3) {
            Toast.makeText(context, getResources().getString(R.string.V000015) + 3 + getResources().getString(R.string.V000016), Toast.LENGTH_SHORT).show();
            tagInpView.requestFocus();
            return false;
        } else if (keyStr.length() > 30) {
            Toast.makeText(context, getResources().getString(R.string.V000017), Toast.LENGTH_SHORT).show();
            tagInpView.requestFocus();
            return false;
        }

        // The description is optional but is limited to 2000 characters after trimming.
        int descLen = 2000;
        titleTmp = descInpView.getText().toString().trim();
        if (titleTmp.length() > descLen) {
            Toast.makeText(context, getResources().getString(R.string.V000018) + descLen + getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();
            descInpView.requestFocus();
            return false;
        }
        // Both the base-class catId and the state's category must be set. The second check sends
        // the user to the category screen.
        if (Utils.isNullOrEmpty(catId)) {
            Toast.makeText(context, "请选择分类", Toast.LENGTH_SHORT).show();
            catInpView.requestFocus();
            return false;
        }
        if (Utils.isNullOrEmpty(tweetEditState.getCats())) {
            Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            saveItemEditState();
            Intent intent = new Intent(context, ItemCatSetActivity.class);
            startActivity(intent);
            return false;
        }
        // Counts local and uploaded photos together. With none and no video, the confirm dialog
        // decides instead of blocking the post.
        int itemPhotoSize = tweetEditState.getTotalPhotos().size() + tweetEditState.getItemPhotosUploaded().length();
        String it = tweetEditState.getItemType();
        if (itemPhotoSize == 0 && tweetEditState.getVideo() == null) {
            popupPhotoComfirmDialog();
            return false;
        }
        return true;
    }

    /**
     * Posts the base info to /tweets/additem on a worker thread. The button stays disabled until
     * postHandler re-enables it, which blocks double submits.
     */
    private void submitItem() {
        saveBtnView.setEnabled(false);
        // Values are read into finals here, before the thread starts, because the worker must not
        // touch the views.
        final String bizIdTmp = tweetEditState.getBizId();
        final String itemIdTmp = tweetEditState.getItemId();
        final String catsTmp = tweetEditState.getCats();
        final String titleTmp = titleInpView.getText().toString().trim();
        final String descTmp = descInpView.getText().toString().trim();
        // Tags come from the summary view, not the tag input. saveItemEditState and the tag dialog
        // keep that view in step with the state.
        final String tagTmp = itagsChkView.getText().toString().trim();
        final String provinceIdTmp = tweetEditState.getProvinceId();
        final String countryIdTmp = tweetEditState.getCountryId();
        final String cityIdTmp = tweetEditState.getCityId();
        final String countyIdTmp = tweetEditState.getCountyId();
        final String address1Tmp = tweetEditState.getAddress();
        final String neighborIdsTmp = tweetEditState.getNeighbor();
        final String itemTypeTmp = tweetEditState.getItemType();
        final String circleIdTmp = tweetEditState.getCircleId();
        try {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Map<String, String> map = new HashMap<String, String>();
                    // The biz, circle and item ids are sent only when present. An absent item_id
                    // is what separates a new post from an update.
                    if (!Utils.isNullOrEmpty(bizIdTmp)) {
                        map.put("biz_id", bizIdTmp);
                    }
                    if (!Utils.isNullOrEmpty(circleIdTmp)) {
                        map.put("circle_id", circleIdTmp);
                    }
                    if (itemIdTmp != null) {
                        map.put("item_id", itemIdTmp);
                    }
                    // The remaining fields are always put, even when null, and HashMap stores the
                    // null values.
                    map.put("cat", catsTmp);
                    map.put("title", titleTmp);
                    map.put("desc", descTmp);
                    map.put("tags", tagTmp);
                    map.put("country_id", countryIdTmp);
                    map.put("prov_id", provinceIdTmp);
                    map.put("city_id", cityIdTmp);
                    map.put("county_id", countyIdTmp);
                    map.put("address1", address1Tmp);
                    map.put("neighbor", neighborIdsTmp);
                    map.put("item_type", itemTypeTmp);

                    map.put("mode", "" + AppConst.APP_ID);
                    String rc = new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/additem");
                    Message message = new Message();
                    MsgWrapper.wrap(rc, message);
                    postHandler.sendMessage(message);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The saving dialog is shown after the thread starts. postHandler cancels it when the
        // result arrives.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.BASE_DATA_SAVING));
        loadingDialog.show();
    }

    /**
     * Opens the tagging dialog.
     */
    private void pullTags() {
        popupTaggingWindow();
    }

    /**
     * Builds the tag dialog once, wiring add, close and finish. Each call refills the tag grid
     * from the state before showing it.
     */
    private void popupTaggingWindow() {
        View taggingWindowView = LayoutInflater.from(context).inflate(R.layout.common_tagging_grid_view, null);
        if (taggingWindow == null) {
            taggingWindow = new ActivityBase.TransparentDialog(context, taggingWindowView);
            TextView addTTagBtn = (TextView) taggingWindowView.findViewById(R.id.addTagBtn);
            addTTagBtn.setOnClickListener(activityListener);
            LinearLayout wrapper = (LinearLayout) taggingWindowView.findViewById(R.id.closePopupItemWrapper);
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taggingWindow.dismiss();
                }
            });
            TextView finishBtn = (TextView) taggingWindowView.findViewById(R.id.finishBtn);
            finishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing requires at least one tag. Otherwise a toast asks for input and
                    // the dialog stays open.
                    String keys = tweetEditState.getTags();
                    if (Utils.isNullOrEmpty(keys)) {
                        Toast.makeText(context, getResources().getString(R.string.tag_input_empty_note), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    itagsChkView.setText(keys);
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
     * Created lazily by popupTaggingWindow. The add and remove tag branches check it for null
     * because the same listener serves other views.
     */
    TransparentDialog taggingWindow = null;

    TagAdapter adapter = null;

    /**
     * Turns the space-separated tag string into a JSON array for TagAdapter. The grid gets a new
     * adapter on each call and uses activityListener so its remove buttons come back here.
     */
    private void fillTagsDataSet() {
        JSONArray jArr = new JSONArray();
        try {
            String keysTmp = tweetEditState.getTags();
            if (!Utils.isNullOrEmpty(keysTmp)) {
                // Example: "red blue" gives two objects, {id:red, title:red} and {id:blue,
                // title:blue}.
                String[] keys = keysTmp.split(" ");
                for (String str : keys) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", str);
                    obj.put("title", str);
                    jArr.put(obj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GridView gridView = (GridView) taggingWindow.findViewById(R.id.listItemsBox);
        adapter = new TagAdapter(context, R.layout.tag_item, jArr, activityListener, true);
        gridView.setAdapter(adapter);
    }

    /**
     * Uploads the video file in the background, then stores the returned URL and calls uploaded,
     * which registers the URL with the item.
     */
    private class VideoUploadTask extends AsyncTask<String, Void, String> {

        private List<String> resultSet = new ArrayList<String>();

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            List<File> bos = new ArrayList<File>();
            // Like the photo task, the last entry is the "0" marker and is not read as a path.
            for (int i = 0; i < params.length - 1; i++) {
                String path = params[i];
                File file = new File(path);
                if (file.isFile()) {
                    bos.add(file);
                }
            }
            Map<String, String> map = new HashMap<String, String>();
            // A session id is created once and kept in the state, so uploadProgress can ask about
            // the same upload.
            String sessionId = tweetEditState.getSessionId();
            if (Utils.isNullOrEmpty(sessionId)) {
                sessionId = Utils.getSessionId();
                tweetEditState.setSessionId(sessionId);
            }
            map.put("session_id", sessionId);
            addLoggedUser(map);
            // The session id goes both in the query string and in the posted fields, and resultSet
            // collects the response values.
            String rc = new MessageHelper(context).sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/ws/vvcommunity_upl_video?session_id=" + sessionId, bos, map, resultSet);
            return rc;
        }

        @Override
        protected void onPostExecute(String result) {
            if ("0".equals(result)) {
                String value = null;
                if (resultSet.size() > 0) {
                    // The first response value is decoded through Utils.decodeUTF8 with "" as its
                    // fallback. It stays null if the list is empty.
                    value = Utils.decodeUTF8(resultSet.get(0), "");
                }
                // After postHandler both names refer to the same state object, so this sets the
                // URL on one object twice.
                tweetEditStateSaved.setVideoUrl(value);
                tweetEditState.setVideoUrl(value);
                uploaded(value);
            } else {
                // On failure the chain stops here with the dialog cancelled, and the added page is
                // not opened.
                Toast.makeText(context, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                loadingDialog.cancel();
            }
        }
    }

    /**
     * Ends every finished upload chain: it closes the dialog, clears the saved state and opens the
     * result screen with the new item id.
     */
    private void goToAddedPage() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        // Because tweetEditStateSaved is the same object as tweetEditState, this also clears the
        // form's state for the next post.
        tweetEditStateSaved.clear();
        Bundle bundle = new Bundle();
        bundle.putString("item_id", itemIdNew);
        Intent intent = new Intent(context, ItemAddedActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void reloadPage() {
        Intent intent = new Intent(context, AddItemActivity.class);
        startActivity(intent);
    }

    /**
     * Closes the upload dialog and then registers the URL. A failure in either step shows the
     * saving-failed toast.
     */
    private void uploaded(String path) {
        try {
            loadingDialog.cancel();
            updateItemVideo(path);
        } catch (Exception ex) {
            Toast.makeText(context, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the new item id and video URL to /tweets/updateitemvideo on a worker thread, and
     * uploadVideoHandler then opens the added page.
     */
    private void updateItemVideo(final String videoUrl) {
        try {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("item_id", itemIdNew);
                    map.put("video_url", videoUrl);
                    String rc = new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/tweets/updateitemvideo");
                    Message message = new Message();
                    MsgWrapper.wrap(rc, message);
                    uploadVideoHandler.sendMessage(message);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from postHandler when there are no photos, or from uploadPhotosHandler once the
     * photos are done. Within the limit it runs uploadVideo on a worker thread that has a prepared
     * Looper.
     */
    protected void uploadVideoRunnable() {
        // The limit is 15000 and is compared directly with the video bean's duration; a longer
        // video shows a toast, is not uploaded, and the chain goes straight to the added page.
        int videoDuration = 15000;
        long duration = tweetEditState.getVideo().getDuration();
        if (videoDuration < duration) {
            Toast.makeText(context, getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();
            goToAddedPage();
            return;
        }
        try {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    uploadVideo();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the uploading dialog and starts VideoUploadTask with the state's video path. Nothing
     * is started when the state holds no video.
     */
    private void uploadVideo() {
        try {
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.VIDEO_UPLOADING));
            loadingDialog.show();
            VideoUploadTask task = new VideoUploadTask();
            MyVideoBean mv = tweetEditState.getVideo();
            if (mv != null) {
                // The path is followed by the "0" marker that doInBackground skips.
                task.execute(new String[]{mv.getPath(), "0"});
            }
        } catch (Exception e) {
            Toast.makeText(context, getResources().getString(R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
            loadingDialog.cancel();
        }
    }

    /**
     * WebChromeClient that maps page load progress onto the activity progress bar. At completion
     * it clears the second child of the WebView's parent.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // At 100, the parent's child at index 1 is emptied when it exists. The code expects
            // the WebView's parent and that child to be FrameLayouts.
            if (newProgress == 100) {
                FrameLayout parent = (FrameLayout) view.getParent();
                FrameLayout frameLayout = (FrameLayout) parent.getChildAt(1);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }
            }

            // Activity.setProgress uses a 0 to 10000 scale, so the WebView's 0 to 100 value is
            // multiplied by 100. For example, 45 becomes 4500.
            AddItemActivity.this.setProgress(newProgress * 100);

            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Asks the server for upload progress with the state's session id and passes the wrapped reply
     * to uploadProgressHandler. It is called from the scheduled task.
     */
    private void uploadProgress() {
        try {
            String sessionId = tweetEditState.getSessionId();
            Map<String, String> map = new HashMap<String, String>();
            map.put("session_id", sessionId);
            String rc = new RequestWS().request(context, map, LesConst.WEB_SERVICE_ROOT + "/ws/vvjson_file_upload_progress");
            Message message = new Message();
            MsgWrapper.wrap(rc, message);
            uploadProgressHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls uploadProgress at once and then every 2000 ms on a single background thread, until the
     * scheduler is shut down.
     */
    public void schedule() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Exceptions are swallowed inside run, because an exception escaping a fixed-rate
                // task would suppress all later runs.
                try {
                    uploadProgress();
                } catch (Exception e) {
                }
            }
        }, 0, 2000, TimeUnit.MILLISECONDS);
    }

}
