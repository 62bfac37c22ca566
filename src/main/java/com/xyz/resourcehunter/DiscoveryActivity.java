package com.xyz.resourcehunter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.circle.CircleNavActivity;
import com.xyz.resourcehunter.product.SearchActivity;
import com.xyz.resourcehunter.product.SearchHintActivity;
import com.xyz.resourcehunter.profile.MyNoticesActivity;
import com.xyz.resourcehunter.tweet.CommunityHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.product.ShowTopItemsWS;
import com.xyz.resourcehunter.webservice.endpoint.profile.MyNewMsgCountWS;

import java.util.List;

import org.json.JSONArray;

/**
 * Discovery hub: routes tiles to search, circle, community and other apps, shows the unread notice
 * count and a flipping row of top items.
 */
public class DiscoveryActivity extends ActivityBase {

    private final Context context = this;

    private ImageView backBtnView;

    /**
     * Search button.
     */
    private RelativeLayout searchBtnBoxView;

    /**
     * FlipView for promoting mobile application.
     */
    private ViewFlipper resultsBox4TopView;

    /**
     * Message notice box for user.
     */
    private RelativeLayout msgBoxView;

    /**
     * TextView of messages count.
     */
    private TextView newMsgCountView;

    /**
     * 时令水果.
     */
    private RelativeLayout fruitItemsBoxView;

    private RelativeLayout urgentItemsBoxView;

    /**
     * Auction.
     */
    private RelativeLayout auctionBoxView;

    /**
     * Buy.
     */
    private RelativeLayout buyBoxView;

    /**
     * 赠送.
     */
    private RelativeLayout freeBoxView;

    /**
     * Circle.
     */
    private RelativeLayout circleBoxView;

    /**
     * Community.
     */
    private RelativeLayout communityBoxView;

    /**
     * Shopping app.
     */
    private RelativeLayout shoppingBoxView;

    /**
     * Tour app.
     */
    private RelativeLayout tourBoxView;

    /**
     * Widget response.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.msgBox == v.getId()) {
                // 交易提醒
                if (!AppConst.userState.isLoggedIn()) {
                    popupLoginWindow(null);
                } else {
                    Intent intent = new Intent(DiscoveryActivity.this, MyNoticesActivity.class);
                    startActivity(intent);
                }
            } else if (R.id.fruitItemsBox == v.getId()) {
                // 时令水果
                String catKey = (String) v.getTag();
                // The tag must hold "id#name"; a tag without "#" throws
                // ArrayIndexOutOfBoundsException on the next line but one, and a missing tag
                // throws NullPointerException.
                String[] tagArr = catKey.split("#");
                String catID = tagArr[0];
                String catName = tagArr[1];

                Bundle extras = new Bundle();
                extras.putString("cat_id", catID);
                extras.putString("cat_name", catName);

                Intent intent = new Intent(DiscoveryActivity.this, SearchActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            } else if (R.id.urgentItemsBox == v.getId()) {
                String topID = (String) v.getTag();

                Bundle extras = new Bundle();
                extras.putString("top", topID);

                Intent intent = new Intent(DiscoveryActivity.this, SearchActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            } else if (R.id.auctionBox == v.getId()
                    || R.id.buyBox == v.getId()
                    || R.id.freeBox == v.getId()) {
                // 实时拍卖 | 正在买 | 限时赠送
                String deal = (String) v.getTag();

                Bundle extras = new Bundle();
                extras.putString("item_type", deal);

                Intent intent = new Intent(DiscoveryActivity.this, SearchActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            } else if (R.id.circleBox == v.getId()) {
                Intent intent = new Intent(DiscoveryActivity.this, CircleNavActivity.class);
                startActivity(intent);
            } else if (R.id.communityBox == v.getId()) {
                Bundle extras = new Bundle();
                extras.putString("tab", "tab3");

                Intent intent = new Intent(DiscoveryActivity.this, CommunityHomeActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            } else if (R.id.shoppingBox == v.getId()) {
                // The timestamp query value makes each download URL distinct, e.g.
                // "...ResourceHunter.apk?ran=1700000000000", so no cached copy is reused.
                launchApp(context, "com.resourcehunter", LesConst.WEBSITE_ROOT + "download/app/android/ResourceHunter.apk?ran=" + System.currentTimeMillis());
            } else if (R.id.tourBox == v.getId()) {
                launchApp(context, "com.resourcehuntertour", LesConst.WEBSITE_ROOT + "download/app/android/Tour.apk?ran=" + System.currentTimeMillis());
            } else if (R.id.searchBtnBox == v.getId()) {
                Intent intent = new Intent(DiscoveryActivity.this, SearchHintActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Message handlers.
     */
    private Handler msgHandler;
    private Handler promotionsHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);

        resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);

        msgBoxView = (RelativeLayout) findViewById(R.id.msgBox);
        msgBoxView.setOnClickListener(activityListener);
        newMsgCountView = (TextView) findViewById(R.id.newMsgCount);

        fruitItemsBoxView = (RelativeLayout) findViewById(R.id.fruitItemsBox);
        fruitItemsBoxView.setOnClickListener(activityListener);
        urgentItemsBoxView = (RelativeLayout) findViewById(R.id.urgentItemsBox);
        urgentItemsBoxView.setOnClickListener(activityListener);

        auctionBoxView = (RelativeLayout) findViewById(R.id.auctionBox);
        auctionBoxView.setOnClickListener(activityListener);
        buyBoxView = (RelativeLayout) findViewById(R.id.buyBox);
        buyBoxView.setOnClickListener(activityListener);
        freeBoxView = (RelativeLayout) findViewById(R.id.freeBox);
        freeBoxView.setOnClickListener(activityListener);

        circleBoxView = (RelativeLayout) findViewById(R.id.circleBox);
        circleBoxView.setOnClickListener(activityListener);
        communityBoxView = (RelativeLayout) findViewById(R.id.communityBox);
        communityBoxView.setOnClickListener(activityListener);

        shoppingBoxView = (RelativeLayout) findViewById(R.id.shoppingBox);
        shoppingBoxView.setOnClickListener(activityListener);
        tourBoxView = (RelativeLayout) findViewById(R.id.tourBox);
        tourBoxView.setOnClickListener(activityListener);

        msgHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    int resCode = msg.what;
                    Bundle b = msg.getData();

                    if (resCode == LesConst.YES) {
                        String newCount = b.getString("mc");
                        // Only a positive count is shown; zero or an unparsable value leaves the
                        // view as it was, so a previously shown count is not hidden.
                        if (Utils.toIntValue(newCount) > 0) {
                            newMsgCountView.setText(newCount);
                            newMsgCountView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {

                }
            }

        };

        promotionsHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    int resCode = msg.what;
                    Bundle b = msg.getData();

                    if (resCode == LesConst.YES) {
                        parseAppPromotions(b);
                    }
                } catch (Exception e) {

                }
            }

        };

        // The unread count is fetched only for logged-in users; otherwise the count view keeps its
        // layout visibility.
        if (AppConst.userState.isLoggedIn()) {
            new MessageThread().start();
        }
        new PromotionsThread().start();
    }

    /**
     * Runs the blocking unread-count request off the main thread and hands the result to
     * msgHandler.
     */
    class MessageThread extends Thread {

        @Override
        public void run() {
            Message msg = new Message();
            pullMsgData(msg);
            // Sent even when the request fails, since pullMsgData swallows exceptions; the message
            // then carries whatever MsgWrapper did or did not set.
            msgHandler.sendMessage(msg);
        }

    }

    class PromotionsThread extends Thread {

        @Override
        public void run() {
            // Gives this worker a Looper before the request. The Looper is quit after loading, so
            // Looper.loop returns and the thread ends.
            Looper.prepare();
            loadAppPromotions();
            Looper.myLooper().quit();
            Looper.loop();
        }

    }

    /**
     * PRIVATE HELPERS
     */

    /**
     * Pull message data from server.
     */
    private void pullMsgData(Message m) {
        try {
            String json = new MyNewMsgCountWS().request(context);
            // MsgWrapper fills the message's what code and data bundle from the JSON reply.
            MsgWrapper.wrap(json, m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load app promotions info.
     */
    private void loadAppPromotions() {
        try {
            // Asks for LesConst.TOP_5 top items; both filter arguments are left null.
            String json = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);

            Message m = new Message();
            MsgWrapper.wrap(json,  m);
            promotionsHandler.sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread via promotionsHandler. Each call appends views to the flipper, so
     * repeated calls would add duplicates.
     */
    private void parseAppPromotions(Bundle b) {
        String resultsJSON = b.getString("rl");
        // A null or empty list leaves the flipper with its layout visibility.
        if (Utils.isNullOrEmpty(resultsJSON)) {
            return;
        }

        // Made visible before parsing, so bad JSON leaves a visible but empty flipper.
        resultsBox4TopView.setVisibility(View.VISIBLE);
        try {
            JSONArray resultsJSONArr = new JSONArray(resultsJSON);
            JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, resultsJSONArr, false, true);
            adapter.addViews();

            List<View> items = adapter.getItems();
            View itemObj;
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    itemObj = items.get(i);
                    resultsBox4TopView.addView(itemObj);
                }
            }
            // Called even when no item views were added; flipping an empty flipper shows nothing.
            resultsBox4TopView.startFlipping();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
