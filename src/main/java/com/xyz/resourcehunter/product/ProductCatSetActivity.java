/*
 * Lets the user choose up to three categories for the product being edited and, if the product
 * already has an id, send the choice to the server. onCreate copies the current choice from the
 * shared ProductEditState into catId (comma-separated ids) and catName (space-separated names),
 * then starts PullThread to fetch the category navigation list. respHandler builds the option
 * views on the main thread. Each tap on an option toggles it in both strings and then calls
 * saveCat, which writes them back to the shared state. Save reads that shared state, and
 * updateHandler handles the server's reply.
 */
package com.xyz.resourcehunter.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.state.ProductEditState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatSetActivity extends ActivityBase {
    /**
     * Kept as a field so the anonymous listener and the worker threads can pass this activity to
     * toasts and RequestWS.
     */
    private final Context context = this;

    private ImageView backBtnView;
    private TextView saveBtnView;

    private LinearLayout dataLoadingBoxView;

    private Handler respHandler;
    private LinearLayout allCatListView;

    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;

    String pickedKey = "picked";

    /**
     * Holds the parsed category list from the last successful load; it stays null when the
     * response was empty or unparsable.
     */
    JSONArray catsJSONArray = null;


    /**
     * Refers to the same object held in AppConst.proEditState, so every change made here is seen
     * by anything else reading that object.
     */
    private ProductEditState proEditState = AppConst.proEditState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_cat_set);

        // Seeding the working strings from shared state makes options already chosen count toward
        // the limit and be removed on a second tap.
        catId = proEditState.getCats();
        catName = proEditState.getCatsName();

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        allCatListView = (LinearLayout) findViewById(R.id.allCatList);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        // Handles the PullThread message: the loading box is hidden whatever the outcome; a YES
        // status means the JSON list is in the bundle under RESULT_LIST; any other status or
        // exception only shows the service-unavailable toast.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int state = msg.what;
                    Bundle data = msg.getData();
                    if (state == LesConst.YES) {
                        String results = data.getString(AppConst.RESULT_LIST);
                        displayResultInfo(results);
                    } else {
                        Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
        (new PullThread()).start();
        // Handles the updateItem reply: on YES it confirms, opens CompleteProductActivity and
        // finishes this screen; otherwise the user stays here with a toast.
        updateHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int state = msg.what;
                    Bundle data = msg.getData();
                    if (state == LesConst.YES) {
                        Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ProductCatSetActivity.this, CompleteProductActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductCatSetActivity.this, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Fills the passed message with the server response; is_digital is sent only when the
     * quality.resourcehunter.ini file has content, and on an exception the failure is only logged
     * and the caller still sends the message as it stands.
     */
    private void pullData(Message message) {
        try {
            Map<String, String> params = new HashMap<>();
            String quality = Utils.readFile("quality.resourcehunter.ini");
            if (!Utils.isNullOrEmpty(quality)) {
                params.put("is_digital", "" + quality);
            }
            params.put("mode", AppConst.APP_ID);

            params.put("l", "" + AppConst.TOP_100);
            String results = new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT + "/navcategories");
            MsgWrapper.wrap(results, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the network request off the main thread and hands the filled message to respHandler,
     * which touches the views.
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
     * Shows no-data for a null, empty or zero-length array response; otherwise the option views
     * get the ids already in shared state and activityListener. A JSON parse error is only logged,
     * leaving the list hidden.
     */
    private void displayResultInfo(String results) {
        if (Utils.isNullOrEmpty(results)) {
            showNoResults();
            return;
        }

        try {
            catsJSONArray = new JSONArray(results);
            int len = catsJSONArray.length();
            if (len == 0) {
                showNoResults();
                return;
            }
            String catIds = proEditState.getCats();
            List<View> list = genNavCatViews(catsJSONArray, catIds, activityListener);
            if (list != null && list.size() > 0) {
                for (View opt : list) {
                    allCatListView.addView(opt);
                }
            }
            allCatListView.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the refresh button as a non-clickable warning icon, so the no-data state offers no
     * retry.
     */
    private void showNoResults() {
        refreshBtnView.setImageResource(R.drawable.icon_warn);
        refreshBtnView.setVisibility(View.VISIBLE);
        refreshBtnView.setClickable(false);

        loadFailedTextView.setText(getResources().getString(R.string.noData));
        loadFailedBoxView.setVisibility(View.VISIBLE);
    }


    /**
     * An empty working selection gets a toast and leaves the shared state as it was; otherwise
     * both strings are copied over together so ids and names stay paired.
     */
    private boolean saveCat() {
        if (Utils.isNullOrEmpty(catId)) {
            Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            return false;
        }

        proEditState.setCats(catId);
        proEditState.setCatsName(catName);

        return true;
    }

    /**
     * Checks the shared state, not catId, so it sees only what saveCat last accepted.
     */
    private boolean checkData() {
        if (Utils.isNullOrEmpty(proEditState.getCats())) {
            Toast.makeText(context, getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * the listener of this activity
     */
    View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.optTxt == v.getId()) {
                try {
                    // The tapped option's tag is expected to be a JSONObject with id and name; a
                    // missing key throws JSONException, which is logged and the tap is ignored.
                    JSONObject catInfo = (JSONObject) v.getTag();
                    String id = Utils.toStringValue(catInfo.getString("id"), null);
                    String name = Utils.toStringValue(catInfo.getString("name"), "");
                    // len counts the ids already chosen; it matters only when adding, for the
                    // three-item limit.
                    int len = 0;
                    boolean isPicked = false;
                    if (!Utils.isNullOrEmpty(catId)) {
                        // Example: catId "4,9" and a tap on id 9 gives isPicked true and len 2.
                        String[] catIdArr = catId.split(",");
                        len = catIdArr.length;
                        for (String cid : catIdArr) {
                            if (id.equals(cid)) {
                                isPicked = true;
                                break;
                            }
                        }
                    }

                    if (isPicked) {//取消已选择
                        // Rebuilds the list without the tapped id: "4,9,12" minus 9 gives ",4,12",
                        // and removing the leading comma leaves "4,12".
                        StringBuffer sb = new StringBuffer();
                        for (String categoryId : catId.split(",")) {
                            if (!id.equals(categoryId)) {
                                sb.append(",").append(categoryId);
                            }
                        }
                        if (sb.length() > 0) sb.deleteCharAt(0);
                        catId = sb.toString();

                        sb = new StringBuffer();
                        // Names are removed by matching whole space-separated tokens, so "A B C"
                        // minus "B" gives "A C".
                        for (String catName_a : catName.split(" ")) {
                            if (!name.equals(catName_a)) {
                                sb.append(" ").append(catName_a);
                            }
                        }
                        if (sb.length() > 0) sb.deleteCharAt(0);
                        catName = sb.toString();

                        ((TextView) v).setTextColor(getResources().getColor(R.color.dark_grey));
                    } else {
                        // With three ids already chosen a fourth is refused: the # in the message
                        // becomes 3 and nothing is saved or recoloured.
                        if (3 <= len) {
                            Toast.makeText(context, getResources().getString(R.string.category_len_limit).replace("#", 3 + ""), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Example: catId "4" plus id 12 becomes "4,12"; an empty catId becomes
                        // just "12".
                        if (Utils.isNullOrEmpty(catId)) {
                            catId = id;
                        } else {
                            catId = catId + "," + id;
                        }
                        if (Utils.isNullOrEmpty(catName)) {
                            catName = name;
                        } else {
                            catName = catName + " " + name;
                        }
                        ((TextView) v).setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                    // Saving after every toggle keeps the shared state in step with what is
                    // highlighted.
                    saveCat();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (R.id.goTo == v.getId()) {
                // The tag holds ON or OFF and is flipped on each tap; the childrenBox is looked up
                // three parents above the arrow, so this depends on that layout nesting.
                String on = (String) v.getTag();
                View childrenBox = (View)v.getParent().getParent().getParent();
                View _v = childrenBox.findViewById(R.id.childrenBox);
                if (AppConst.ON.equalsIgnoreCase(on)) {
                    _v.setVisibility(View.GONE);
                    v.setTag(AppConst.OFF);
                    ((ImageView)v).setImageResource(R.drawable.more_unfold);
                } else {
                    _v.setVisibility(View.VISIBLE);
                    v.setTag(AppConst.ON);
                    ((ImageView)v).setImageResource(R.drawable.less);
                }
            } else if (R.id.saveBtn == v.getId()) {
                // Without a product id only back() is called; otherwise the chosen ids are sent to
                // the server.
                if (checkData()) {
                    if (Utils.isNullOrEmpty(proEditState.getProId())) {
                        back();
                    } else {
                        updateItem();
                    }
                }
            }
        }
    };


    /*------------------------save info[begin]-------------------*/
    private Handler updateHandler = null;
    /**
     * Sends the shared state's product id and ids on a worker thread and passes the wrapped result
     * to updateHandler.
     */
    public void updateItem() {
        new Thread() {
            public void run() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("item_id", "" + proEditState.getProId());
                parameters.put("cat", "" + proEditState.getCats());
                String results = new RequestWS().request(context, parameters, LesConst.WEB_SERVICE_ROOT + "/profile/app/updatecategory");
                Message msg = new Message();
                MsgWrapper.wrap(results, msg);
                updateHandler.sendMessage(msg);
            }
        }.start();
    }
    /*------------------------save info[end]---------------------*/
}
