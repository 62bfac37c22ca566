/*
 * Edits a product's base information (trade type, title, description, qualification and two
 * support flags), starting from the shared AppConst.proEditState and saving it to the web service.
 * onCreate fills the views from that state and sets up updateHandler. The click listener changes
 * tradeType and toggles the support flags, which are kept in the views' tags. updateItem validates
 * the text and posts everything on a background thread. Once the save succeeds, updateHandler
 * opens CompleteProductActivity and finishes this screen.
 */
package com.xyz.resourcehunter.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.state.ProductEditState;

import java.util.HashMap;
import java.util.Map;

public class ProductBaseInfoSetActivity extends ActivityBase {
	private final Context context = this;

	private ImageView backBtnView;
	private TextView saveBtnView;
	private LinearLayout tradeTypeBoxView;
	private LinearLayout tradeType1View, tradeType2View, tradeType3View;
	private EditText titleInpView;
	private EditText descInpView;
	private EditText qualificationInpView;
	private LinearLayout supportOfferView;
	private ImageView supportOfferIconView;
	private LinearLayout supportCheckView;
	private ImageView supportCheckIconView;

	public Dialog loadingDialog;
	private Handler updateHandler;

	private ProductEditState proEditState = AppConst.proEditState;
	/**
	 * The default "normal" is replaced in onCreate by the edit state's trade type, and later by
	 * the clicked row's tag.
	 */
	String tradeType = "normal";

	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.tradeType1 == view.getId() || R.id.tradeType2 == view.getId() || R.id.tradeType3 == view.getId()) {
				// Each trade-type row carries its type string in its tag, and fillTradeType
				// redraws every marker from the new value.
				tradeType = (String) view.getTag();
				fillTradeType();
			} else if (R.id.supportOffer == view.getId() || R.id.supportCheck == view.getId()) {
				// A null or empty tag means off and becomes "1" with the check_on icon; any other
				// tag becomes "" with check_off.
				String proService = (String) view.getTag();
				if (Utils.isNullOrEmpty(proService)) {
					view.setTag("1");
					if (R.id.supportOffer == view.getId()) {
						supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					} else if (R.id.supportCheck == view.getId()) {
						supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
					}
				} else {
					view.setTag("");
					if (R.id.supportOffer == view.getId()) {
						supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					} else if (R.id.supportCheck == view.getId()) {
						supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
					}
				}
			} else if (R.id.saveBtn == view.getId()) {
				updateItem();
			}
		}
	};

	/**
	 * Walks each child of the trade-type box, treating it as a LinearLayout whose tag is its type
	 * and whose first child is the marker; the row whose tag equals tradeType gets yespicked and
	 * the rest get nopicked, so a value that matches no row leaves every marker off.
	 */
	private void fillTradeType() {
		int count = tradeTypeBoxView.getChildCount();
		for (int i = 0; i < count; i++) {
			LinearLayout table = (LinearLayout) tradeTypeBoxView.getChildAt(i);
			ImageView imageView = (ImageView) table.getChildAt(0);
			String tradeTypePiece = (String) table.getTag();
			if (tradeType.equals(tradeTypePiece)) {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
			} else {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_base_info_set);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) this.findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);

		tradeTypeBoxView = (LinearLayout) this.findViewById(R.id.tradeTypeBox);
		tradeType1View = (LinearLayout) this.findViewById(R.id.tradeType1);
		tradeType1View.setOnClickListener(activityListener);
		tradeType2View = (LinearLayout) this.findViewById(R.id.tradeType2);
		tradeType2View.setOnClickListener(activityListener);
		tradeType3View = (LinearLayout) this.findViewById(R.id.tradeType3);
		tradeType3View.setOnClickListener(activityListener);
		// Markers are drawn from the stored trade type before any click, so the current choice
		// shows on open.
		tradeType = proEditState.getTradeType();
		fillTradeType();

		titleInpView = (EditText) this.findViewById(R.id.titleInp);
		// Text fields are prefilled from the edit state; this screen sends edits to the server but
		// doesn't write them back into proEditState.
		String title = proEditState.getTitle();
		titleInpView.setText(title);

		descInpView = (EditText) this.findViewById(R.id.descInp);
		String description = proEditState.getDetail();
		descInpView.setText(description);

		qualificationInpView = (EditText) this.findViewById(R.id.qualificationInp);
		String qualification = proEditState.getQualification();
		qualificationInpView.setText(qualification);

		supportOfferView = (LinearLayout) this.findViewById(R.id.supportOffer);
		supportOfferView.setOnClickListener(activityListener);
		String supportOffer = proEditState.getSupportOffer();
		// The tag starts from the stored flag, so the toggle in the listener and the save request
		// both read the same value.
		supportOfferView.setTag(supportOffer);
		supportOfferIconView = (ImageView) this.findViewById(R.id.supportOfferIcon);
		if (Utils.isNullOrEmpty(supportOffer)) {
			supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
		} else {
			supportOfferIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}

		supportCheckView = (LinearLayout) this.findViewById(R.id.supportCheck);
		supportCheckView.setOnClickListener(activityListener);
		String supportCheck = proEditState.getSupportCheck();
		supportCheckView.setTag(supportCheck);
		supportCheckIconView = (ImageView) this.findViewById(R.id.supportCheckIcon);
		if (Utils.isNullOrEmpty(supportCheck)) {
			supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_off));
		} else {
			supportCheckIconView.setImageDrawable(getResources().getDrawable(R.drawable.check_on));
		}

		// Success toasts, opens CompleteProductActivity and finishes this screen; any other status
		// or exception shows service_unavailable and leaves the form open so the user can save
		// again.
		updateHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bData = msg.getData();
					if (status == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();

						Intent intent = new Intent(context, CompleteProductActivity.class);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	/**
	 * 更新商品基本信息
	 */
	public void updateItem() {
		// none empty
		final String title = titleInpView.getText().toString().trim();
		// Title is required and is at most 200 characters after trimming; description and
		// qualification may be empty but are capped at 2000 each. Each failure toasts, focuses the
		// field and returns before any request is made.
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(context, getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return;
		} else if (title.length() > 200) {
			Toast.makeText(context, getResources().getString(R.string.V000013) + "200" + getResources().getString(R.string.V000014), Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return;
		}

		final String desc = descInpView.getText().toString().trim();
		if (desc.length() > 2000) {
			Toast.makeText(context, getResources().getString(R.string.V000018) + "2000" + getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();
			descInpView.requestFocus();
			return;
		}
		final String qualification = qualificationInpView.getText().toString().trim();
		if (qualification.length() > 2000) {
			Toast.makeText(context, getResources().getString(R.string.V000018) + "2000" + getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();
			qualificationInpView.requestFocus();
			return;
		}

		// The text values are captured as final locals on the UI thread, but tradeType and the
		// support tags are read inside the thread when it runs.
		Thread addItemPostDataThread = new Thread() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				// The item id comes from the shared edit state, not from this screen's views or
				// intent.
				params.put("item_id", "" + proEditState.getProId());
				params.put("trade_type", tradeType);
				params.put("title", title);
				params.put("desc", desc);
				params.put("qualification", qualification);
				// The two support checkboxes keep their state in their tags: "1" on, empty off.
				params.put("support_offer", supportOfferView.getTag());
				params.put("support_check", supportCheckView.getTag());

				RequestWS wsEndpoint = new RequestWS();
				String url = LesConst.WEB_SERVICE_ROOT + "/profile/app/updatebaseinfo";
				String response = wsEndpoint.request(context, params, url);
				Message message = new Message();
				MsgWrapper.wrap(response, message);
				updateHandler.sendMessage(message);
			}
		};
		addItemPostDataThread.start();
	}

}
