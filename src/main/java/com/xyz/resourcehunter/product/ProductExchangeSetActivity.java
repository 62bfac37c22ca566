/*
 * Edits the exchange settings of the product being edited: the wanted categories, kept as names
 * joined by PAIR_SP in an editable field, and a free-text description. Both fields start from the
 * shared ProductEditState. A tap on the picker loads the root categories on a worker thread,
 * caches the raw response and shows it in a dialog. Picking an entry with children loads and shows
 * its sub-categories; any other pick appends the name to the field. Finish checks the description
 * length, writes both values to the shared state and opens AddProductActivity.
 */
package com.xyz.resourcehunter.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.product.ShowAllCatsWS;
import com.xyz.state.ProductEditState;

public class ProductExchangeSetActivity extends ActivityBase {
    private final Context context = this;

    private ImageView backBtnView;

    private TextView finishView;

    private EditText catInpView;
    private EditText exchangeDescInpView;

    /**
     * Replaced each time a dialog is shown, so close and pick taps always cancel the most recent
     * one.
     */
    private CommonDialog catsBoxDialogView;

    private LinearLayout catPickerBoxView;

    private ProductEditState proEditState = AppConst.proEditState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_exchange_set);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        finishView = (TextView) findViewById(R.id.finish);
        finishView.setOnClickListener(activityListener);

        catInpView = (EditText) findViewById(R.id.catInp);
        exchangeDescInpView = (EditText) findViewById(R.id.exchangeDescInp);
        catPickerBoxView = (LinearLayout) findViewById(R.id.catPickerBox);
        catPickerBoxView.setOnClickListener(activityListener);

        // Prefilling from shared state lets addCat's limit and duplicate checks count earlier
        // choices.
        String exchangeCat = proEditState.getExchangeCat();
        catInpView.setText(exchangeCat);
        String exchangeDesc = proEditState.getExchangeDesc();
        exchangeDescInpView.setText(exchangeDesc);

        // Caches only the first successful response, which is the root list because no
        // sub-category request can happen before a dialog exists; an empty result opens no dialog,
        // and a failed load leaves the cache null so the next tap retries.
        catsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int state = msg.what;
                    Bundle data = msg.getData();
                    if (state == LesConst.YES) {
                        String results = data.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(results)) {
                            if (rootCatInfoSet == null) {
                                rootCatInfoSet = results;
                            }
                            popupCatOptsDialog(results);
                        }
                    } else {
                        Toast.makeText(ProductExchangeSetActivity.this,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductExchangeSetActivity.this,
                            getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }


    /**
     * Raw root category response; once set, later picker taps rebuild the dialog from it without a
     * request.
     */
    private String rootCatInfoSet = null;
    /**
     * the listener of this activity
     */
    View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.finish == v.getId()) {
                // Leaves the screen only when setProExchange accepts the input.
                if (setProExchange()) {
                    Intent intent = new Intent(ProductExchangeSetActivity.this, AddProductActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else if (R.id.catPickerBox == v.getId()) {
                if (rootCatInfoSet == null) {
                    pullCats(null);
                } else {
                    popupCatOptsDialog(rootCatInfoSet);
                }
            } else if (R.id.goToBox == v.getId()) {
                // A node flagged LesConst.YES opens its sub-categories. Any other node is added
                // directly.
                String tagCatInfo = v.getTag().toString();
                // The tag is the raw entry: parts[0] is the has-child flag, parts[1] the id,
                // parts[2] the UTF-8-encoded name, separated by VALUE_SP.
                String[] parts = tagCatInfo.split(LesConst.VALUE_SP);
                int hasChild = Utils.toIntValue(parts[0]);
                String id = parts[1];
                String name = Utils.decodeUTF8(parts[2]);
                if (hasChild == LesConst.YES) {
                    pullCats(id);
                } else {
                    addCat(name);
                }
                // The current dialog closes either way; for a sub-category load a new dialog opens
                // when catsHandler receives the reply.
                catsBoxDialogView.cancel();
            } else if (R.id.optTxt == v.getId()) {
                // Tapping the text adds the name directly, even for an entry that has children.
                String tagCatInfo = v.getTag().toString();
                String[] parts = tagCatInfo.split(LesConst.VALUE_SP);
                String name = Utils.decodeUTF8(parts[2]);
                addCat(name);
                catsBoxDialogView.cancel();
            } else if (R.id.closePopupInnerWrapper == v.getId()) {
                catsBoxDialogView.cancel();
            }
        }
    };

    private Handler catsHandler;

    // loads the category list in the background: the roots, or the sub-categories of parentId
    private void pullCats(final String parentId) {
        new Thread() {
            public void run() {
                // Runs on the worker thread; catsHandler reads the status from what and the list
                // from RESULT_LIST.
                String results = new ShowAllCatsWS().request(context, parentId);

                Message msg = new Message();
                MsgWrapper.wrap(results, msg);

                catsHandler.sendMessage(msg);
            }
        }.start();
    }


    /**
     * Builds a new dialog on each call; entries are split by OBJECT_SP and both the text and the
     * arrow box of each row carry the raw entry as a tag, so onClick can parse it again.
     */
    private void popupCatOptsDialog(String catInfoSet) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View catsBoxView = layoutInflater.inflate(R.layout.rows_popup_box, null);
        catsBoxDialogView = new CommonDialog(context, catsBoxView);
        TextView popupTitle = (TextView) catsBoxDialogView.findViewById(R.id.popupTitle);
        popupTitle.setText("选择分类");

        LinearLayout closePopupBox = (LinearLayout) catsBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
        closePopupBox.setOnClickListener(activityListener);

        if (!Utils.isNullOrEmpty(catInfoSet)) {
            LinearLayout optsInnerBox = (LinearLayout) catsBoxDialogView.findViewById(R.id.rowsBox);
            optsInnerBox.removeAllViews();
            String[] catInfos = catInfoSet.split(LesConst.OBJECT_SP);
            String catInfo;
            for (int i = 0; i < catInfos.length; i++) {
                catInfo = catInfos[i];
                String[] parts = catInfo.split(LesConst.VALUE_SP);
                String name = Utils.decodeUTF8(parts[2]);

                LinearLayout optBoxView = (LinearLayout) layoutInflater.inflate(R.layout.opts_item, null);

                TextView optTxt = (TextView) optBoxView.findViewById(R.id.optTxt);
                optTxt.setText(name);
                optTxt.setOnClickListener(activityListener);
                optTxt.setTag(catInfo);

                LinearLayout goToBox = (LinearLayout) optBoxView.findViewById(R.id.goToBox);
                goToBox.setOnClickListener(activityListener);
                goToBox.setTag(catInfo);

                // Inserting at index i keeps the rows in the server's order.
                optsInnerBox.addView(optBoxView, i);
            }
        }
        catsBoxDialogView.show();
    }


    /**
     * Rebuilds the field from its current text instead of keeping a separate list, so any manual
     * edits to the field are kept.
     */
    private void addCat(String name) {
        String catNames = catInpView.getText().toString().trim();
        String[] _names = catNames.split(LesConst.PAIR_SP);
        // The limit looks at entries already present: four or more block the add; with three, a
        // fourth can still be appended.
        if (3 < _names.length) {
            Toast.makeText(this, "最多只能添加3 个分类", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean exist = false;
        StringBuffer newCatNames = new StringBuffer();
        // Example: a field holding A and B and a new name C builds PAIR_SP A PAIR_SP B, then
        // PAIR_SP C; the leading separator is then dropped. A duplicate name sets exist and is not
        // appended a second time.
        for (String name_a : _names) {
            // an empty field splits into one empty entry
            if (name_a.isEmpty()) {
                continue;
            }
            if (name_a.equals(name)) {
                exist = true;
            }
            newCatNames.append(LesConst.PAIR_SP).append(name_a);
        }
        if (!exist) {
            newCatNames.append(LesConst.PAIR_SP).append(name);
        }
        if (newCatNames.length() > 0) {
            newCatNames.deleteCharAt(0);
        }
        catInpView.setText(newCatNames);
    }


    /**
     * set exchange
     */
    private boolean setProExchange() {
        // The category text is not checked and may be empty; only a description longer than 500
        // characters is rejected, before anything is written.
        String cat = catInpView.getText().toString().trim();
        String desc = exchangeDescInpView.getText().toString().trim();
        if (desc.length() > 500) {
            Toast.makeText(this, "描述最多500字符", Toast.LENGTH_SHORT).show();
            return false;
        }

        proEditState.setExchangeCat(cat);
        proEditState.setExchangeDesc(desc);

        return true;
    }
}
