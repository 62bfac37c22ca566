/*
 * Lets the user create or edit a contract (title, description, price with a currency unit, two
 * contractors picked from an order's contactor list, and an execution period) and posts it to the
 * /contracts/create service. Form values live in the shared AppConst.contractEditState. onCreate
 * reads it to prefill the views, and saveItemEditState writes the views back before leaving for
 * the time screen or saving. Worker threads make each web request, wrap the reply into a Message
 * with MsgWrapper and pass it to a matching Handler built in onCreate, which updates the views.
 * After a save, a new contract moves on to the steps screen, while an existing one opens its
 * contract page.
 */
package com.xyz.resourcehunter.profile.contract;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.state.ContractEditState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The anonymous Handler subclasses below keep an implicit reference to this activity; the
 * annotation silences lint's warning about that.
 */
@SuppressLint({ "HandlerLeak" })
public class AddContractActivity extends ActivityBase {

	// Alias for the activity, so anonymous listeners, handlers and threads can pass it where a
	// Context is needed without their own this shadowing it.
	private final Context context = this;
	
	// ui references
	private ImageView backBtnView;
	private Button saveBtnView;
	private LinearLayout contractorABoxView;
	private ImageView contractorAPhotoView;
	private TextView contractorANameView;
	private Button contractorAPickerBoxView;
	private LinearLayout contractorBBoxView;
	private ImageView contractorBPhotoView;
	private TextView contractorBNameView;
	private Button contractorBPickerBoxView;
	private LinearLayout executeTimeBoxView;
	private EditText executeTimeInpView;
	private EditText titleInpView;
	private EditText descInpView;
	private EditText priceInpView;
	private TextView priceUnitView;

	// Both ids start empty, but onCreate overwrites them with getStringExtra, which gives null
	// when the extra is absent. A null contractId later means "take the id from the edit state and
	// load nothing".
	private String contractId = "";
	private String recommendId = "";

	// One handler per request: item load, order load, currency list and save. Each receives the
	// Message built by MsgWrapper.wrap on a worker thread.
	private Handler respHandler;
	private Handler respOrderHandler;
	private Handler respCurrencyHandler;
	private Handler updateHandler;

	// Server copy of the contract being edited, set by respHandler and read only by printItemInfo.
	private JSONObject contractItem;
	// Filled by parseOrderInfo. The contactor array starts empty, so the picker dialog lists no
	// rows until the order reply has been parsed.
	JSONObject orderInfoObj = null;
	JSONArray contactorRecordsArr = new JSONArray();

	// Refers to the object held in AppConst.contractEditState when this activity is constructed,
	// so values written here stay visible to any other code that reads that object.
	private ContractEditState contractEditState = AppConst.contractEditState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contract);

		// getStringExtra returns null for a missing extra. That null is what the contractId check
		// near the end of onCreate tests.
		Intent intent = getIntent();
		if (intent != null) {
			contractId = intent.getStringExtra("contract_id");
			recommendId = intent.getStringExtra("recommend_id");
		}

		// back button
		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(this.activityListener);

		// save button
		this.saveBtnView = (Button) this.findViewById(R.id.saveBtn);
		this.saveBtnView.setOnClickListener(this.activityListener);
		// No item id in the edit state means a new contract, so the button reads "next step". This
		// matches updateHandler, which sends a new contract to the steps page and an existing one
		// to its contract page.
		if (Utils.isNullOrEmpty(contractEditState.getItemId())) {
			this.saveBtnView.setText(R.string.next_step);
		} else {
			this.saveBtnView.setText(R.string.save);
		}

		// 负责人a
		contractorABoxView = (LinearLayout) this.findViewById(R.id.contractorABox);
		contractorABoxView.setOnClickListener(this.activityListener);
		contractorAPhotoView = (ImageView) this.findViewById(R.id.contractorAPhoto);
		contractorANameView = (TextView) this.findViewById(R.id.contractorAName);
		contractorAPickerBoxView = (Button) this.findViewById(R.id.contractorAPickerBox);
		contractorAPickerBoxView.setOnClickListener(this.activityListener);
		// Shows either the filled contractor card or the picker button, depending on whether the
		// edit state already holds contractor A.
		this.showHideContractorA();

		// 负责人b
		contractorBBoxView = (LinearLayout) this.findViewById(R.id.contractorBBox);
		contractorBBoxView.setOnClickListener(this.activityListener);
		contractorBPhotoView = (ImageView) this.findViewById(R.id.contractorBPhoto);
		contractorBNameView = (TextView) this.findViewById(R.id.contractorBName);
		contractorBPickerBoxView = (Button) this.findViewById(R.id.contractorBPickerBox);
		contractorBPickerBoxView.setOnClickListener(this.activityListener);
		this.showHideContractorB();

		// 执行时间
		executeTimeBoxView = (LinearLayout) this.findViewById(R.id.executeTimeBox);
		executeTimeBoxView.setOnClickListener(this.activityListener);
		executeTimeInpView = (EditText) this.findViewById(R.id.executeTimeInp);
		// Only the begin date is checked here, whereas onResume requires both dates before it
		// rewrites the same field.
		if (!Utils.isNullOrEmpty(contractEditState.getBeginDate())) {
			String dateTxt = contractEditState.getBeginDate() + " to " + contractEditState.getEndDate();
			executeTimeInpView.setText(dateTxt);
		}
		executeTimeInpView.setOnClickListener(this.activityListener);

		// 标题
		titleInpView = (EditText) this.findViewById(R.id.titleInp);
		titleInpView.setText(contractEditState.getTitle());

		// 描述
		descInpView = (EditText) this.findViewById(R.id.descInp);
		descInpView.setText(contractEditState.getDetail());

		// 价格
		priceInpView = (EditText) this.findViewById(R.id.priceInp);
		priceInpView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
			
		});
		
		priceUnitView = (TextView) this.findViewById(R.id.priceUnit);
		priceUnitView.setOnClickListener(this.activityListener);
		
		// Restores the price and unit views from the price JSON already kept in the edit state.
		this.listPrices();

		// handler
		respHandler = new MessageHandler() {

			// Handles the item load. On LesConst.YES it parses "item_info" into contractItem and
			// copies it to the form. A parse error shows the exception text, and an empty payload
			// shows the "data unloaded" message.
			public void handleMessage(Message msg) {
				try {
					int retStatus = msg.what;
					Bundle bundle = msg.getData();
					if (retStatus == LesConst.YES) {
						String itemInfo = bundle.getString("item_info");
						if (!Utils.isNullOrEmpty(itemInfo)) {
							try {
								contractItem = new JSONObject(itemInfo);
								printItemInfo();
							} catch (Exception e) {
								Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
									Toast.LENGTH_SHORT).show();
						}

					} else {
						// On failure, the message shown is ERROR_MSG if present, otherwise
						// ERROR_404, otherwise the generic "data unloaded" text.
						String xtra404 = bundle.getString(LesConst.ERROR_404);
						String msgStr = bundle.getString(LesConst.ERROR_MSG);

						if (!Utils.isNullOrEmpty(msgStr)) {
							Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
						} else if (!Utils.isNullOrEmpty(xtra404)) {
							Toast.makeText(context, xtra404, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED),
									Toast.LENGTH_SHORT).show();
						}
					}

				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
		};

		// Handles the order load. On success, the order's contactors become the picker's source
		// list.
		respOrderHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					int retStatus = msg.what;
					Bundle bundle = msg.getData();
					if (retStatus == LesConst.YES) {
						parseOrderInfo(bundle);
					} else {
						// A LOGGED_IN value in a failure reply takes precedence over every error
						// text: the login popup opens and nothing else is shown. After that come
						// 404, then 500, then the connectivity message.
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							popupLoginWindow(null);
							return;
						}

						// 404
						String xtra404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(xtra404)) {
							Toast.makeText(context, xtra404, Toast.LENGTH_SHORT).show();
							return;
						}

						// 500
						String xtra500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(xtra500)) {
							Toast.makeText(context, xtra500, Toast.LENGTH_SHORT).show();
							return;
						}

						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
		};

		// Handles the currency list. An empty result is ignored silently, and a malformed array is
		// swallowed, so the cache simply stays empty.
		respCurrencyHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int retStatus = msg.what;
					Bundle bundle = msg.getData();
					if (retStatus == LesConst.YES) {
						String resultList = bundle.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(resultList)) {
							return;
						}
						try {
							JSONArray currencyArr = new JSONArray(resultList);
							// Caching the list in userState lets later visits skip
							// PullCurrencyThread, and lets the price-unit click open the currency
							// chooser.
							AppConst.userState.setCurrencyInfo(currencyArr);
						} catch (Exception e) {
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
		};

		// Handles the save reply. Any status other than YES, or any exception, only shows the
		// "service unavailable" message and keeps the user on this screen.
		updateHandler = new MessageHandler() {

			public void handleMessage(Message msg) {
				try {
					int retStatus = msg.what;

					Bundle bundle = msg.getData();

					if (retStatus == LesConst.YES) {
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						// An empty item id means this save created the contract. The returned
						// ITEM_ID is stored so a later save from this flow edits it, and the
						// activity stays on the back stack under the steps page. Otherwise the
						// contract page opens and this activity finishes.
						String itemIdLocal = contractEditState.getItemId();
						if (Utils.isNullOrEmpty(itemIdLocal)) {
							String newItemId = bundle.getString(LesConst.ITEM_ID);
							contractEditState.setItemId(newItemId);
							goToStepPage();
						} else {
							goToContractPage(itemIdLocal);
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
		};

		// 先从缓存中获取币种信息
		JSONArray currencyInfoArr = AppConst.userState.getCurrencyInfo();
		// The currency list is fetched only when the cache is null or empty.
		if (currencyInfoArr == null || currencyInfoArr.length() == 0) {
			PullCurrencyThread thread = new PullCurrencyThread();
			thread.start();
		}
		
		// With no "contract_id" extra, the id comes from the edit state and no item load runs. Any
		// non-null extra, even an empty string, starts PullThread.
		if (contractId == null) {
			contractId = contractEditState.getItemId();
		} else {
			PullThread pullThread = new PullThread();
			pullThread.start();
		}

		// The order load always runs. It reads recommendId when the thread executes, which
		// normally still holds the intent's "recommend_id" extra.
		PullOrderThread orderPullThread = new PullOrderThread();
		orderPullThread.start();
	}

	// A single listener serves every clickable view on the screen and in the picker dialog,
	// dispatching on the view id.
	@SuppressLint("ClickableViewAccessibility")
	View.OnClickListener activityListener = new View.OnClickListener() {
		@SuppressWarnings("static-access")
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.contractorABox == view.getId() || R.id.contractorAPickerBox == view.getId()
					|| R.id.contractorBBox == view.getId() || R.id.contractorBPickerBox == view.getId()) {
				// The clicked view's tag records which contractor the picker is filling. Only a
				// tag equal to AppConst.A (ignoring case) selects A; any other value, including
				// null, selects B.
				pickerTag = (String) view.getTag();
				showOptPickerDialog();
			} else if (R.id.closeContactorsPicker == view.getId()) {
				hideOptPickerDialog();
			} else if (R.id.pickItemBox == view.getId()) {
				// The row's tag is the contactor JSON attached in showOptPickerDialog. It is
				// stored as-is as the chosen contractor.
				JSONObject contractorItem = (JSONObject) view.getTag();
				if (AppConst.A.equalsIgnoreCase(pickerTag)) {
					contractEditState.setContractorA(contractorItem);
					showHideContractorA();
				} else {
					contractEditState.setContractorB(contractorItem);
					showHideContractorB();
				}
				hideOptPickerDialog();
			} else if (R.id.executeTimeBox == view.getId() || R.id.executeTimeInp == view.getId()) {
				// Title, description and price are written to the edit state first so they survive
				// the trip to the time screen. onResume then shows the dates set there.
				saveItemEditState();
				Intent intent = new Intent(context, ContractTimeSetActivity.class);
				startActivity(intent);
			} else if (R.id.priceUnit == view.getId()) {
				// Without a cached currency list, tapping the unit does nothing.
				JSONArray currencyArr = AppConst.userState.getCurrencyInfo();
				if (currencyArr != null && currencyArr.length() > 0) {
					String currencyUnit = priceUnitView.getText().toString().trim();
					parseNavCurrencyData(currencyArr, "price", currencyUnit);
				}
			} else if (R.id.saveBtn == view.getId()) {
				// The order matters. Validation runs first, then saveItemEditState refreshes the
				// price JSON in the state, which updateItem then sends.
				if (!checkPostData()) {
					return;
				}
				saveItemEditState();
				updateItem();
			}
		}
	};
	
	// Splits the stored price string on LesConst.VALUE_SP and parses each piece as JSON with "p"
	// (amount) and "pu" (encoded unit). Every valid piece overwrites both views, so the last
	// parsable piece wins. A piece missing either key is logged and skipped, and an empty price
	// leaves the views untouched.
	private void listPrices() {
		String priceStr = contractEditState.getPrice();
		if (!Utils.isNullOrEmpty(priceStr)) {
			String[] priceArray = priceStr.split(LesConst.VALUE_SP);
			for (String str : priceArray) {
				try {
					JSONObject priceLocal = new JSONObject(str);
					String price = priceLocal.getString("p");
					String priceUnit = priceLocal.getString("pu");
					priceInpView.setText(price);
					priceUnitView.setText(Utils.decodeUTF8(priceUnit));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// With no contractor A, the card is hidden and the picker button shown. Otherwise the card
	// shows the name and avatar (the default icon for an empty avatar URL). A missing "name" or
	// "avatar" key is swallowed, yet the picker button is still hidden afterwards.
	private void showHideContractorA() {
		if (contractEditState.getContractorA() == null) {
			contractorABoxView.setVisibility(View.GONE);
			contractorAPickerBoxView.setVisibility(View.VISIBLE);
		} else {
			contractorABoxView.setVisibility(View.VISIBLE);
			try {
				JSONObject contractorAObj = contractEditState.getContractorA();
				String contractorAName = contractorAObj.getString("name");
				String contractorAPhoto = contractorAObj.getString("avatar");
				if (Utils.isNullOrEmpty(contractorAPhoto)) {
					contractorAPhotoView.setImageResource(R.drawable.default_user_icon);
				} else {
					try {
						Glide.with(context).load(contractorAPhoto).into(contractorAPhotoView);
					} catch (Exception e) {
					}
				}
				contractorANameView.setText(contractorAName);
			} catch (Exception e) {
			}

			contractorAPickerBoxView.setVisibility(View.GONE);
		}
	}

	// Mirrors showHideContractorA for contractor B, with the same fallback icon and the same
	// handling of missing keys.
	private void showHideContractorB() {
		if (contractEditState.getContractorB() == null) {
			contractorBBoxView.setVisibility(View.GONE);
			contractorBPickerBoxView.setVisibility(View.VISIBLE);
		} else {
			contractorBBoxView.setVisibility(View.VISIBLE);
			try {
				JSONObject contractorBObj = contractEditState.getContractorB();
				String contractorBName = contractorBObj.getString("name");
				String contractorBPhoto = contractorBObj.getString("avatar");
				if (Utils.isNullOrEmpty(contractorBPhoto)) {
					contractorBPhotoView.setImageResource(R.drawable.default_user_icon);
				} else {
					try {
						Glide.with(context).load(contractorBPhoto).into(contractorBPhotoView);
					} catch (Exception e) {
					}
				}
				contractorBNameView.setText(contractorBName);
			} catch (Exception e) {
			}

			contractorBPickerBoxView.setVisibility(View.GONE);
		}
	}

	// Loads the existing contract off the main thread and delivers the wrapped reply to
	// respHandler.
	class PullThread extends Thread {
		public void run() {
			Looper.prepare();
			Message response = new Message();
			pullData(response);
			respHandler.sendMessage(response);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	// Fetches the currency list and posts the reply to respCurrencyHandler.
	class PullCurrencyThread extends Thread {
		public void run() {
			Message response = new Message();
			pullCurrencyData(response);
			respCurrencyHandler.sendMessage(response);
		}
	}

	// Fetches the order and posts the reply to respOrderHandler.
	class PullOrderThread extends Thread {
		public void run() {
			Message response = new Message();
			pullOrderData(response);
			respOrderHandler.sendMessage(response);
		}
	}

	// Only reached through PullThread, which onCreate starts only when contractId came from the
	// intent, so the id is not null here. If the request throws, msg is sent with what 0 and an
	// empty data bundle.
	private void pullData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item_id", contractId + "");

			RequestWS requestWS = new RequestWS();
			String result = requestWS.request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/contracts/item");
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Copies the server item into the views and the edit state. getString throws on a missing key,
	// so "title", "recommend_id", "desc", "price", "begin_time" and "end_time" must all be
	// present, or the remaining fields are skipped and the exception text is shown. The contractor
	// keys are optional because they are checked with has.
	private void printItemInfo() {
		try {
			contractEditState.setItemId(contractId);
			
			String title = contractItem.getString("title");
			titleInpView.setText(title);
			contractEditState.setTitle(title);
			
			recommendId = contractItem.getString("recommend_id");
			contractEditState.setRecommendId(recommendId);

			String desc = contractItem.getString("desc");
			if (!Utils.isNullOrEmpty(desc)) {
				descInpView.setText(desc);
				contractEditState.setDetail(desc);
			}

			// price
			String budgetInfo = contractItem.getString("price").trim();
			// The "price" field is itself a JSON string with "p" and "pu". It is kept verbatim as
			// the edit-state price, in the same format that savePrice writes.
			if (!Utils.isNullOrEmpty(budgetInfo)) {
				JSONObject budgetObj = new JSONObject(budgetInfo);
				String price = budgetObj.getString("p");
				String priceUnit = budgetObj.getString("pu");
				priceUnitView.setText(Utils.decodeUTF8(priceUnit));
				priceInpView.setText(price);
				contractEditState.setPrice(budgetInfo);
			}

			// 负责人A
			if (contractItem.has("contractor_a")) {
				JSONObject contractorA = contractItem.getJSONObject("contractor_a");
				contractEditState.setContractorA(contractorA);
				showHideContractorA();
			}

			// 负责人B
			if (contractItem.has("contractor_b")) {
				JSONObject contractorB = contractItem.getJSONObject("contractor_b");
				contractEditState.setContractorB(contractorB);
				showHideContractorB();
			}

			// 有效期
			String beginTime = contractItem.getString("begin_time").trim();
			String endTime = contractItem.getString("end_time").trim();

			// Times take the form "<date> <time>". Splitting on the space gives index 0 as the
			// date and index 1 as the time. A value with no space makes index 1 fail, and the
			// outer catch shows the exception. The end time is split only when the begin time is
			// non-empty.
			if (!Utils.isNullOrEmpty(beginTime)) {
				String[] beginTimeArr = beginTime.split(" ");
				String[] endTimeArr = endTime.split(" ");

				String beginDate = beginTimeArr[0];
				String endDate = endTimeArr[0];

				String dateTxt = beginDate + " to " + endDate;
				executeTimeInpView.setText(dateTxt);
				contractEditState.setBeginDate(beginDate);
				contractEditState.setBeginTime(beginTimeArr[1]);
				contractEditState.setEndDate(endDate);
				contractEditState.setEndTime(endTimeArr[1]);
			}

		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	// Requests the order named by recommendId, with "s" 0 and "l" the inherited pageSize.
	private void pullOrderData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("order_id", recommendId);
			params.put("s", "0");
			params.put("l", pageSize + "");

			RequestWS requestWS = new RequestWS();
			String result = requestWS.request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/profile/orders/item");
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The currency list is requested with "mode" set to AppConst.APP_ID.
	private void pullCurrencyData(Message msg) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mode", AppConst.APP_ID);

			RequestWS requestWS = new RequestWS();
			String result = requestWS.request(context, params,
					LesConst.WEB_SERVICE_ROOT + "/currencylist");
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The order reply carries an "order" JSON string. Its contactors value is itself a JSON array
	// string, so it is parsed again.
	private void parseOrderInfo(Bundle bundle) {
		try {
			String orderInfo = bundle.getString("order");
			orderInfoObj = new JSONObject(orderInfo);

			// When the order has no contactors key, the previous array (initially empty) is kept.
			if (orderInfoObj.has(AppConst.CONTACTORS)) {
				String contactorsInfo = orderInfoObj.getString(AppConst.CONTACTORS);
				contactorRecordsArr = new JSONArray(contactorsInfo);
			}

		} catch (Exception e) {
			Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
		}
	}

	// Guarded because the dialog is only created on the first call to showOptPickerDialog.
	private void hideOptPickerDialog() {
		if (optPickerDialogView != null) {
			optPickerDialogView.cancel();
		}
	}

	// The dialog is created once and reused. pickerTag is set by the click listener just before
	// the dialog is shown and is read again when a row is tapped.
	TransparentDialog optPickerDialogView = null;
	String pickerTag = null;

	@SuppressLint("InflateParams")
	private void showOptPickerDialog() {
		// The content is inflated only on first use. Later calls reuse the same dialog and rebuild
		// only its row list and title.
		if (optPickerDialogView == null) {
			View contentView = LayoutInflater.from(context).inflate(R.layout.popup_contactors_picker_box, null);
			optPickerDialogView = new TransparentDialog(context, contentView);
		}

		optPickerDialogView.getWindow().setWindowAnimations(R.style.share_animation);

		TextView popupTitleView = (TextView) optPickerDialogView.findViewById(R.id.popupTitle);
		if (AppConst.A.equalsIgnoreCase(pickerTag)) {
			popupTitleView.setText(getString(R.string.contractor_a_fill_header));
		} else {
			popupTitleView.setText(getString(R.string.contractor_b_fill_header));
		}

		LinearLayout closePopupView = (LinearLayout) optPickerDialogView.findViewById(R.id.closeContactorsPicker);
		closePopupView.setOnClickListener(activityListener);

		LinearLayout usersBoxView = (LinearLayout) optPickerDialogView.findViewById(R.id.usersBox);
		// Clears the rows from the previous opening so contactors are not listed twice.
		usersBoxView.removeAllViews();

		if (contactorRecordsArr != null) {
			int size = contactorRecordsArr.length();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					try {
						JSONObject contractorObj = contactorRecordsArr.getJSONObject(i);

						// Each row's pick box carries its contactor JSON as its tag, which the
						// pickItemBox branch of activityListener reads.
						View recommendItemView = View.inflate(context, R.layout.recommend_contactor_picker_row, null);
						View pickItemBoxView = recommendItemView.findViewById(R.id.pickItemBox);
						pickItemBoxView.setOnClickListener(activityListener);
						pickItemBoxView.setTag(contractorObj);

						String contractorName = contractorObj.getString("name");
						String contractorPhoto = contractorObj.getString("avatar");
						// A contactor without "role" gets an empty role. That empty role is never
						// equal to AppConst.ASSISTANT, so the row is listed.
						String roleType = "";
						if (contractorObj.has("role")) {
							roleType = contractorObj.getString("role");
						}

						ImageView contractorPhotoView = (ImageView) recommendItemView
								.findViewById(R.id.contractorPhoto);
						TextView contractorNameView = (TextView) recommendItemView.findViewById(R.id.contractorName);
						TextView roleTypeView = (TextView) recommendItemView.findViewById(R.id.roleType);
						if (Utils.isNullOrEmpty(contractorPhoto)) {
							contractorPhotoView.setImageResource(R.drawable.default_user_icon);
						} else {
							try {
								Glide.with(context).load(contractorPhoto).into(contractorPhotoView);
							} catch (Exception e) {
							}
						}
						contractorNameView.setText(contractorName);
						roleTypeView.setText(Utils.getRoleText(context, roleType));

						// assistants are not listed; the current pick is marked
						ViewGroup pickBoxView = (ViewGroup) recommendItemView.findViewById(R.id.pickBox);
						if (!AppConst.ASSISTANT.equalsIgnoreCase(roleType)) {
							if (AppConst.A.equalsIgnoreCase(pickerTag)) {
								JSONObject contractorA = contractEditState.getContractorA();
								if (contractorA != null) {
									// Ids are compared ignoring case. The check mark is the pick
									// box's first child. If a contactor has no "id", getString
									// throws before addView, so that row is left out and its error
									// is shown.
									String contractorAId = contractorA.getString("id");
									String contractorId = contractorObj.getString("id");
									if (contractorAId.equalsIgnoreCase(contractorId)) {
										ImageView pickedImgView = (ImageView) pickBoxView.getChildAt(0);
										pickedImgView.setImageResource(R.drawable.yespicked);
									}
								}
							} else {
								JSONObject contractorB = contractEditState.getContractorB();
								if (contractorB != null) {
									String contractorBId = contractorB.getString("id");
									String contractorId = contractorObj.getString("id");
									if (contractorBId.equalsIgnoreCase(contractorId)) {
										ImageView pickedImgView = (ImageView) pickBoxView.getChildAt(0);
										pickedImgView.setImageResource(R.drawable.yespicked);
									}
								}
							}

							usersBoxView.addView(recommendItemView);
						}
					} catch (Exception e) {
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// show
		optPickerDialogView.show();
	}

	// Checks run in a fixed order, and the first failure shows its message and returns false. The
	// title must be 1 to 100 characters after trimming. The description may be empty but at most
	// 2000 characters. Both contractors must be chosen. The time text must be non-empty. The price
	// must be non-empty and greater than zero.
	private boolean checkPostData() {
		String tmpText = titleInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(tmpText)) {
			Toast.makeText(context, getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return false;
		} else if (tmpText.length() > 100) {
			Toast.makeText(context,
					getResources().getString(R.string.V000013) + "100" + getResources().getString(R.string.V000014),
					Toast.LENGTH_SHORT).show();
			titleInpView.requestFocus();
			return false;
		}

		tmpText = descInpView.getText().toString().trim();
		if (tmpText.length() > 2000) {
			Toast.makeText(context,
					getResources().getString(R.string.V000018) + "2000" + getResources().getString(R.string.V000019),
					Toast.LENGTH_SHORT).show();
			descInpView.requestFocus();
			return false;
		}

		if (contractEditState.getContractorA() == null) {
			Toast.makeText(context, getResources().getString(R.string.contractor_a_fill_tip), Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		if (contractEditState.getContractorB() == null) {
			Toast.makeText(context, getResources().getString(R.string.contractor_b_fill_tip), Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		tmpText = executeTimeInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(tmpText)) {
			Toast.makeText(context, getResources().getString(R.string.execute_time_fill_tip), Toast.LENGTH_SHORT)
					.show();
			executeTimeInpView.requestFocus();
			return false;
		}

		String priceStr = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(priceStr)) {
			Toast.makeText(context, getString(R.string.contract_price_empty_hint), Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		}

		// For example, "0" and "-3" are rejected here, while "12.5" passes.
		if (Utils.toFloatValue(priceStr) <= 0) {
			Toast.makeText(context, getString(R.string.pls_fill_buget_price_right), Toast.LENGTH_SHORT).show();
			priceInpView.requestFocus();
			return false;
		}

		return true;
	}

	// Builds {"p": amount, "pu": encoded unit} and stores its string as the edit-state price. An
	// empty price input returns early and leaves the previously stored price unchanged.
	private void savePrice() {
		String tmpText = priceInpView.getText().toString().trim();
		if (Utils.isNullOrEmpty(tmpText)) {
			return;
		}
		// The amount is parsed as a double and formatted by Utils.calculate2 before storing. The
		// unit is UTF-8 encoded, which is why listPrices and printItemInfo decode it.
		String calculated = Utils.calculate2(Utils.toDoubleValue(tmpText));
		String priceUnit = priceUnitView.getText().toString().trim();
		try {
			JSONObject budgetObj = new JSONObject();
			budgetObj.put("p", calculated);
			budgetObj.put("pu", Utils.encodeUTF8(priceUnit));
			String budgetStr = budgetObj.toString();
			contractEditState.setPrice(budgetStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Title and description are stored untrimmed. updateItem reads the views again and trims them
	// before sending.
	private void saveItemEditState() {
		String tmpText = titleInpView.getText().toString();
		contractEditState.setTitle(tmpText);

		tmpText = descInpView.getText().toString();
		contractEditState.setDetail(tmpText);

		savePrice();
	}

	// Sends the form as one request to /contracts/create. "contract_id" is added only when the
	// edit state has an id, so its absence creates a new contract. "recommend_id" is added only
	// when non-empty. Contractor ids come from Utils.getObjId on the stored objects, and the price
	// is the JSON string saved just before.
	public void updateItem() {
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				String itemIdLocal = contractEditState.getItemId();
				if (!Utils.isNullOrEmpty(itemIdLocal)) {
					params.put("contract_id", itemIdLocal + "");
				}
				String titleStr = titleInpView.getText().toString().trim();
				String descStr = descInpView.getText().toString().trim();

				if (!Utils.isNullOrEmpty(recommendId)) {
					params.put("recommend_id", recommendId + "");
				}

				String contractorAId = Utils.getObjId(contractEditState.getContractorA());
				String contractorBId = Utils.getObjId(contractEditState.getContractorB());
				params.put("contractor_a_id", contractorAId);
				params.put("contractor_b_id", contractorBId);
				params.put("title", titleStr);
				params.put("desc", descStr);

				String price = contractEditState.getPrice();
				params.put("price", price);

				// Rejoins date and time with one space, the reverse of the split in printItemInfo.
				// For example, date D and time T become "D T".
				String beginDateStr = contractEditState.getBeginDate() + " " + contractEditState.getBeginTime();
				String endDateStr = contractEditState.getEndDate() + " " + contractEditState.getEndTime();
				params.put("begin_time", beginDateStr);
				params.put("end_time", endDateStr);

				RequestWS requestWS = new RequestWS();
				String result = requestWS.request(context, params,
						LesConst.WEB_SERVICE_ROOT + "/contracts/create");
				Message response = new Message();
				MsgWrapper.wrap(result, response);
				updateHandler.sendMessage(response);
			}
		}.start();
	}

	// The id travels as the "contract_id" extra. finish() takes this form off the back stack.
	private void goToContractPage(String itemId) {
		Bundle bundle = new Bundle();
		bundle.putString("contract_id", itemId);
		Intent intent = new Intent(context, ContractActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	// No finish() here, so this screen stays under the steps page.
	private void goToStepPage() {
		Intent intent = new Intent(context, ContractStepsSetActivity.class);
		startActivity(intent);
	}

	// Only the "price" tag, which the price-unit click passes to parseNavCurrencyData, updates the
	// unit view. Other tags are ignored.
	@Override
	public void setCurrencyData(String tag, String currencyUnit) {
		if ("price".equalsIgnoreCase(tag)) {
			this.priceUnitView.setText(currencyUnit);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on return from the time screen and shows the dates stored there, but only
		// when both dates are set.
		if (!Utils.isNullOrEmpty(contractEditState.getBeginDate()) && !Utils.isNullOrEmpty(contractEditState.getEndDate())) {
			String dateTxt = contractEditState.getBeginDate() + " to " + contractEditState.getEndDate();
			executeTimeInpView.setText(dateTxt);
		}
	}
	
}
