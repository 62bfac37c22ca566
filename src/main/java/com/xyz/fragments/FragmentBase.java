/*
 * Shared base for the app's fragments: it routes taps on common list widgets, sends like and
 * favorite requests, loads images and builds dialogs. commonActivityListener chooses by view id
 * and reads its data from the view's tag, whose type depends on the id: a user id String, a
 * product JSONObject, or a product id prefixed with "on" or "off". likePro and favPro run their
 * request on a new thread and pass the wrapped response to likeProHandler and favProHandler, which
 * onCreate creates, so onCreate must run before those calls. The context field is read throughout
 * but never set here, so a subclass must assign it.
 */
package com.xyz.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.apply.ApplyActivity;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.profile.contract.ContractActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.utils.AsyncImageLoader;
import com.xyz.utils.ImageUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment common behaviors
 */
@SuppressWarnings("deprecation")
public class FragmentBase extends Fragment {
    protected Context context = null;
    protected Activity act = null;

    protected RelativeLayout bannerContainerView;
    protected FrameLayout bannerContainerBoxView;
    protected ImageView shutAdsBtnView;
    protected CommonDialog confirmDialogView;

    /**
     * Created on the first popupConfirmWindow call and reused afterwards.
     */
    protected CommonDialog confirmDialogView1;

    // get the device app area pixels for viewing
    private DisplayMetrics dm;
    /**
     * Both are set by maxZoom; minScaleR keeps the last scale factor applied.
     */
    private float minScaleR;

    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    protected static String orderUpd;
    protected static String orderIdUpd;

    /**
     * Null until onCreate runs; the request threads send their results here.
     */
    protected Handler favProHandler;
    protected Handler likeProHandler;
    protected View.OnClickListener commonActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Profile taps: the tag holds the user id as a String, which is passed on as user_id.
            if (R.id.adderName == view.getId() || R.id.adderPhoto == view.getId() || R.id.adderPhoto0 == view.getId() || R.id.adderPhoto1 == view.getId()) {
                String adderId = (String) view.getTag();

                Bundle bundle = new Bundle();
                bundle.putString("user_id", adderId);
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.recommendBox == view.getId()) {
                try {
                    JSONObject proInfo = (JSONObject) view.getTag();
                    String proId = "" + proInfo.get("id");
                    // A missing inventory falls back to "0".
                    String inventory = proInfo.has("inventory") ? "" + proInfo.get("inventory") : "0";
                    String durationStr = proInfo.getString("price").trim();
                    // price holds a JSON string whose p field is the price, so {"p":"9.90"} gives
                    // "9.90"; when the trimmed text is reported empty, price stays empty.
                    String price = !Utils.isNullOrEmpty(durationStr) ? new JSONObject(durationStr).getString("p") : "";
                    Bundle bundle = new Bundle();
                    bundle.putString("pro_id", "" + proId);
                    bundle.putString("inventory", "" + inventory);
                    // Linking always starts with a quantity of 1.
                    bundle.putString("quantity", "" + 1);
                    bundle.putString("price", price);
                    bundle.putString("apply_type", AppConst.LINKING);
                    Intent intent = new Intent(context, ApplyActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {}
            } else if (R.id.likeBox == view.getId()) {
                if (AppConst.userState.isLoggedIn()) {
                    String proId = view.getTag().toString();
                    // The tag is "on" or "off" followed by the product id; stripping both prefixes
                    // leaves the id, so "on123" gives "123".
                    proId = proId.replace("on", "").replace("off", "");

                    // likes product
                    ImageView likeBtn = (ImageView) view.findViewById(R.id.likesIcon);
                    TextView likeCountBtn = (TextView) view.findViewById(R.id.likesCount);
                    int likesCount = Utils.toIntValue(likeCountBtn.getText());
                    // An "on" tag means the product is already liked, so the tap unlikes it. With
                    // 5 shown, the count drops to 4, the icon turns off and the tag becomes
                    // "off123"; the other branch adds one and sets "on123".
                    if (view.getTag().toString().startsWith("on")) {
                        likesCount--;
                        likeCountBtn.setText("" + likesCount);
                        likeCountBtn.setTextColor(context.getResources().getColor(R.color.black));
                        likeBtn.setImageResource(R.drawable.ilike_off);
                        view.setTag("off" + proId);
                    } else {
                        likesCount++;
                        likeCountBtn.setText("" + likesCount);
                        likeCountBtn.setTextColor(context.getResources().getColor(R.color.app_color));
                        likeBtn.setImageResource(R.drawable.ilike_on);
                        view.setTag("on" + proId);
                    }
                    // The row is updated before any response arrives, and likePro is called the
                    // same way whether liking or unliking.
                    ProductListRowAdapter.keepLike(view, likesCount);
                    likePro(proId);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.itemPhoto == view.getId() || R.id.itemInfoWrapper == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
                String productType = "";
                JSONObject proInfo = (JSONObject) view.getTag();
                try {
                    String proId = proInfo.getString("id");
                    productType = proInfo.has("product_type") ? proInfo.getString("product_type") : productType;
                    // get throws when hasOldStepData is absent and ends in the catch, so the tag
                    // must carry that key for any screen to open.
                    Utils.toIntValue(proInfo.get("hasOldStepData"));

                    Bundle bundle = new Bundle();
                    bundle.putString("pro_id", proId);

                    Intent intent = null;
                    // Tasks open ContractActivity with the id under both pro_id and contract_id;
                    // every other type opens ProductActivity.
                    if (AppConst.TASK.equalsIgnoreCase(productType)) {
                        intent = new Intent(context, ContractActivity.class);
                        bundle.putString("contract_id", proId); // ContractActivity reads the task's id here
                    } else {
                        intent = new Intent(context, ProductActivity.class);
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    protected Matrix matrix = new Matrix();
    protected ListView listViewView;
    protected LinearLayout resultListBoxView;

    /**
     * prepare data access handler
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            // Handlers made with the no-argument constructor bind to the looper of the thread
            // running onCreate, which is the main thread. That lets handleMessage show toasts even
            // though the requests post from worker threads.
            likeProHandler = new MessageHandler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // msg.what carries the response code set by MsgWrapper.wrap. Anything
                        // other than LesConst.YES shows the connection message, and any exception
                        // shows the data message.
                        int rspCode = msg.what;
                        Bundle dataMap = msg.getData();
                        if (rspCode == LesConst.YES) {
                            dataMap.getString("pro_id");
                            dataMap.getString("like_count");
                        } else {
                            // show system busy message
                            Toast.makeText(getActivity(), getResources().
                                    getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getResources().
                                getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // Same pattern as likeProHandler, for favorite responses sent by favPro.
            favProHandler = new MessageHandler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        int rspCode = msg.what;
                        Bundle dataMap = msg.getData();
                        if (rspCode == LesConst.YES) {
                            dataMap.getString("pro_id");
                            dataMap.getString("fav_count");
                            Utils.toIntValue(dataMap.getString("faved"), 0);
                        } else {
                            // show system busy message
                            Toast.makeText(getActivity(), getResources().
                                    getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getResources().
                                getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }
    }

    protected void initBanner(){}

    /**
     * Finishes the host activity; getActivity returns null once the fragment is detached, so call
     * this only while attached.
     */
    protected void back(){
        getActivity().finish();
    }

    /**
     * Adds nothing to Handler; onCreate subclasses it anonymously to supply the real
     * handleMessage.
     */
    protected static class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    public void maxZoom(Bitmap bmp) {
        if (bmp == null) {
            return;
        }

        dm = getResources().getDisplayMetrics();
        // Takes the smaller of the width and height ratios so the whole bitmap fits the display: a
        // 2160x1920 bitmap on a 1080x1920 screen gives min(0.5, 1.0) = 0.5.
        minScaleR = Math.min((float) dm.widthPixels / (float) bmp.getWidth(),
                (float) dm.heightPixels/ (float) bmp.getHeight());
        // postScale multiplies onto the existing matrix, so repeated calls compound the scale
        // rather than replace it.
        matrix.postScale(minScaleR, minScaleR);
    }

    /**
     * Goes to the corresponding activity based on the product type
     * @param proInfo product info in json
     */
    protected void goToProduct(JSONObject proInfo) {
        try {
            String proId = proInfo.getString("id");
            // Same routing as the product branch of commonActivityListener, except that
            // product_type is required here: getString throws when it is absent, and nothing
            // opens.
            String productType = proInfo.getString("product_type");
            // As in the listener, a missing hasOldStepData ends in the catch.
            Utils.toIntValue(proInfo.get("hasOldStepData"));

            Bundle bundle = new Bundle();
            bundle.putString("pro_id", proId);

            Intent intent = null;
            if (AppConst.TASK.equalsIgnoreCase(productType)) {
                intent = new Intent(context, ContractActivity.class);
                bundle.putString("contract_id", proId); // ContractActivity reads the task's id here
            } else {
                intent = new Intent(context, ProductActivity.class);
            }

            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //                      C O M M O N   B E H A V I O R S                     //
    /////////////////////////////////////////////////////////////////////////////
    /**
     * Likes product
     * @param itemId product Id
     */
    public void likePro(final String itemId){
        // This try covers only creating and starting the thread; exceptions inside run are not
        // caught here.
        try {
            // Each call starts its own thread so the blocking RequestWS call stays off the main
            // thread; the response reaches the main thread through likeProHandler.
            new Thread() {
                public void run() {
                    Map<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("item_id", "" + itemId);
                    String action = LesConst.WEB_SERVICE_ROOT + "/app/like";
                    String responseStr = new RequestWS().request(context, dataMap, action);
                    Message msg = new Message();
                    MsgWrapper.wrap(responseStr, msg);
                    // likeProHandler must already exist, meaning onCreate has run, or this throws
                    // on the worker thread.
                    likeProHandler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds product to the user's favorites collection
     * @param proId product Id
     */
    protected void favPro(final String proId){
        // Mirrors likePro against the addfavorite endpoint and replies to favProHandler.
        new Thread() {
            public void run() {
                Map<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("item_id", "" + proId);
                String action = LesConst.WEB_SERVICE_ROOT + "/app/addfavorite";
                String responseStr = new RequestWS().request(context, dataMap, action);
                Message msg = new Message();
                MsgWrapper.wrap(responseStr, msg);
                favProHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Popups login form
     * @param intention
     */
    protected void popupLoginWindow(String intention) {
        // start up the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Generate the loading dialog
     *
     * @param context Activity
     * @param msg message onscreen
     * @return message box dialog
     */
    protected Dialog createLoadingDialog(Context context, String msg) {
        // Builds the dialog but does not show it; the caller shows it and dismisses it.
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate layout xml
        View v = inflater.inflate(R.layout.loading_dialog, null);
        // main layout of the loading dialog
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView loadingImage = (ImageView) v.findViewById(R.id.loadingImg);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        // loading animation
        Animation loadingAnimation = AnimationUtils.loadAnimation(context,
                R.anim.loading_animation);
        // run the loading animation
        loadingImage.startAnimation(loadingAnimation);
        // set the loading text
        tipTextView.setText(msg);// set text

        // create the custom loading dialog
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        // disable the back key
        loadingDialog.setCancelable(false);
        // With neither the back key nor outside taps closing it, the dialog stays up until the
        // caller dismisses it in code.
        loadingDialog.setCanceledOnTouchOutside(false);
        // set the layout
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        // make the dialog background transparent
        Window dialogWindow = loadingDialog.getWindow();
        dialogWindow.getDecorView().setBackgroundResource(android.R.color.transparent);

        return loadingDialog;
    }

    public void loadImage(ImageView imageView, String refPhoto){
        Drawable cachedImage = asyncImageLoader.loadDrawable(refPhoto, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                Bitmap roundedBitmap = ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(imageDrawable), 0.0F);
                imageView.setImageBitmap(roundedBitmap);
            }
        });
        // Same as ImageLoader.loadImage: a drawable returned now is shown at once, and otherwise
        // the callback later sets the rounded bitmap.
        if (cachedImage != null) {
            imageView.setImageDrawable(cachedImage);
        }
    }

    /**
     * Adds the logged user's id, username and userpwd to the data map for the API
     * @param publishActionDataMap data map for the API
     */
    protected void addLoggedUser(Map<String, String> publishActionDataMap){
        // log_ui is always added; the stored name and password are added only when both decode to
        // non-empty text.
        long logUserId = AppConst.userState.getUserId();
        publishActionDataMap.put("log_ui", "" + logUserId);
        String userInfoCookie = Utils.readDataFromLocal(context, "log_ui.resourcehunter.ini", AppConst.USER_INFO);
        String userName = "", userPwd = "";
        if (!Utils.isNullOrEmpty(userInfoCookie)) {
            // The stored value is the name and then the password, separated by LesConst.OBJECT_SP.
            // With a single piece the password stays empty, so neither cookie field is sent.
            String[] userInfoArr = userInfoCookie.split(LesConst.OBJECT_SP);
            userName = Utils.decodeUTF8(userInfoArr[0], "");
            userPwd = userInfoArr.length > 1 ? Utils.decodeUTF8(userInfoArr[1], "") : "";
        }
        if (!Utils.isNullOrEmpty(userName) && !Utils.isNullOrEmpty(userPwd)) {
            publishActionDataMap.put("cookie_un", userName);
            publishActionDataMap.put("cookie_up", userPwd);
        }
    }

    /**
     * Titleless dialog pinned to the bottom-left corner at the full screen width, with a
     * transparent window background.
     */
    protected class TransparentDialog extends Dialog {
        public TransparentDialog(Context context, View v){
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(v);

            Window window = getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params= window.getAttributes();
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            // Under BOTTOM gravity, y is the offset from the bottom edge, so 0 keeps the dialog
            // flush against it.
            params.y = 0;
            params.width = getResources().getDisplayMetrics().widthPixels;
            window.setAttributes(params);
        }
    }

    protected void popupConfirmWindow(String tipText) {
        // Each call inflates a fresh layout and shows it in the single shared confirm dialog.
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);

        TextView tipTextLabel = (TextView)dialogLayout.findViewById(R.id.tipText);
        // A null or empty tip keeps the layout's default text.
        if (!Utils.isNullOrEmpty(tipText)){
            tipTextLabel.setText(tipText);
        }

        TextView confirmDialogBtn = (TextView)dialogLayout.findViewById(R.id.confirmDialogBtn);
        confirmDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time; the lines below assign it before show, so it is
                // set by then.
                confirmDialogView1.dismiss();
            }
        });

        // create the confirm dialog once, then reuse it with the new content
        if (confirmDialogView1 == null) {
            confirmDialogView1 = new CommonDialog(context, dialogLayout);
        } else {
            // Later calls replace the content view, so the dialog shows the newest tip and button.
            confirmDialogView1.setContentView(dialogLayout);
        }
        confirmDialogView1.show();
    }
}
