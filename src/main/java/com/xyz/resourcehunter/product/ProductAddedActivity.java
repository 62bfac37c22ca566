/*
 * Shows the screen reached after a product is posted, loads that item from the web service and
 * lets the user pay its recharge either from their posting balance or through a separate
 * transaction screen. onCreate reads the item id and type from the intent, starts PullThread and
 * shows a loading dialog. PullThread fills a Message through pullData and posts it to respHandler,
 * which sets recharge, rechargePayed and myPostBalance through displayResultInfo. One click
 * listener routes every button, and the recharge buttons compare recharge with myPostBalance to
 * choose between the balance popup and channelsPay. Paying from the balance runs on its own thread
 * and reports back through rechargeFromBalanceHandler.
 */
package com.xyz.resourcehunter.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.profile.OpenMembershipActivity;
import com.xyz.resourcehunter.profile.linking.StartTransactionActivity;
import com.xyz.resourcehunter.profile.product.MyPostsActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProductAddedActivity extends ActivityBase {
	private final Context context = this;

	private ImageView closeBtnView;
	private ImageView itemOptView;
	private LinearLayout rechargeBtnView;
	private LinearLayout taskRechargeBtnView;
	private LinearLayout buyMemberBtnView;
	private TextView checkTipView;
	private Button newItemBtnView;
	private Button manItemsBtnView;

	public Dialog loadingDialog, progressDialog;

	/**
	 * Parsed from the "pro_id" extra with 0 as the fallback passed to Utils.toLongValue, and sent
	 * as "item_id" in both requests and as "pro_id" to the screens opened from here.
	 */
	private long proId = 0;
	private String productType = null;
	public String paymentId = "";
	public String subject = "";
	int guaranteePayed = 0;

	/**
	 * recharge and myPostBalance are set only by displayResultInfo, so they hold the values from
	 * the last item response that parsed.
	 */
	private String recharge = null;
	private int rechargePayed = 0;
	private String myPostBalance;
	protected TransparentDialog payOptsDialogView;
	private Handler respHandler;
	private Handler rechargeFromBalanceHandler;

	/**
	 * Serves every clickable view on this screen and in the pay-options popup, dispatching on the
	 * view id; popupPayOptsDialog attaches it to the popup's views each time the popup is shown.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (R.id.closeBtn == v.getId()) {
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
			} else if (R.id.itemOpt == v.getId()) {
				showMoreOptsDialog(activityListener);
			} else if (R.id.newItemBtn == v.getId()) {
				// Resets the shared edit state and preselects the digital type before opening a
				// fresh add form, so values from the product just posted don't carry over.
				AppConst.proEditState.clear();
				AppConst.proEditState.setProductType(AppConst.DIGITAL);
				Intent intent = new Intent(context, AddProductActivity.class);
				startActivity(intent);
			} else if (R.id.manItemsBtn == v.getId()) {
				Intent intent = new Intent(context, MyPostsActivity.class);
				startActivity(intent);
			} else if (R.id.completeItemOpt == v.getId()) {
				hideMoreOptsDialog();

				Bundle bData = new Bundle();
				bData.putString("pro_id", "" + proId);
				Intent intent = new Intent(context, CompleteProductActivity.class);
				intent.putExtras(bData);
				startActivity(intent);
			} else if (R.id.taskRechargeBtn == v.getId() || R.id.rechargeBtn == v.getId()) {
				// The balance option is offered only when the recharge fits in the balance; for
				// example, recharge "10" with balance "25.5" opens the popup, while balance "8"
				// goes straight to channelsPay.
				if (Utils.toDoubleValue(recharge) <= Utils.toDoubleValue(myPostBalance)) {
					popupPayOptsDialog();
				} else {
					channelsPay();
				}
			} else if (R.id.closePopup == v.getId()) {
				hidePayOptsDialog();
			} else if (R.id.balanceBtn == v.getId()) {
				// The popup is dismissed before the request starts; no loading dialog is shown for
				// this payment, so its result is reported only by toast.
				hidePayOptsDialog();
				postRechargeFromBalanceData();
			} else if (R.id.channelsBtn == v.getId()) {
				hidePayOptsDialog();
				channelsPay();
			} else if (R.id.buyMemberBtn == v.getId()) {
				Intent intent = new Intent(context, OpenMembershipActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Sends the item id to the rechargefrombalance endpoint off the UI thread; the response is
	 * wrapped into a Message and handed to rechargeFromBalanceHandler, which changes the views.
	 */
	private void postRechargeFromBalanceData() {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("item_id", "" + proId);

		Thread requestThread = new Thread() {
			@Override
			public void run() {
				RequestWS wsEndpoint = new RequestWS();
				String url = LesConst.WEB_SERVICE_ROOT + "/profile/rechargefrombalance";
				String response = wsEndpoint.request(context, params, url);
				Message message = new Message();
				MsgWrapper.wrap(response, message);
				rechargeFromBalanceHandler.sendMessage(message);
			}
		};
		requestThread.start();
	}

	/**
	 * Opens StartTransactionActivity with the item id and the transaction kind "recharge", used
	 * when the balance is short or the user picks another channel.
	 */
	private void channelsPay() {

		Bundle bData = new Bundle();
		bData.putString("pro_id", "" + proId);
		bData.putString("transaction", "recharge");
		Intent intent = new Intent(context, StartTransactionActivity.class);
		intent.putExtras(bData);
		startActivity(intent);
	}

	protected void hidePayOptsDialog() {
		if (payOptsDialogView != null) {
			payOptsDialogView.dismiss();
		}
	}

	/**
	 * The popup is inflated once and reused; its listeners and balance label are set again on each
	 * call so the label shows the current myPostBalance, and show() is skipped when it is already
	 * visible.
	 */
	protected void popupPayOptsDialog() {
		if (payOptsDialogView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = layoutInflater.inflate(R.layout.common_pay_opts_box, null);
			payOptsDialogView = new TransparentDialog(context, view);
		}

		ImageView closePopupView = (ImageView) payOptsDialogView.findViewById(R.id.closePopup);
		closePopupView.setOnClickListener(activityListener);

		RelativeLayout balanceBtnView = (RelativeLayout) payOptsDialogView.findViewById(R.id.balanceBtn);
		balanceBtnView.setOnClickListener(activityListener);

		TextView balanceBtnTextView = (TextView) payOptsDialogView.findViewById(R.id.balanceBtnText);
		balanceBtnTextView.setText(getString(R.string.pay_by_balance) + "(" + getString(R.string.money_rmb) + myPostBalance + ")");

		RelativeLayout channelsBtnView = (RelativeLayout) payOptsDialogView.findViewById(R.id.channelsBtn);
		channelsBtnView.setOnClickListener(activityListener);

		if (!payOptsDialogView.isShowing()) {
			payOptsDialogView.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_added);

		Intent intent = this.getIntent();
		if (intent != null) {
			// product_type decides which recharge button is visible below; a missing extra gives
			// null, which falls into the else branch because equalsIgnoreCase(null) returns false.
			proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0);
			productType = intent.getStringExtra("product_type");
		}

		closeBtnView = (ImageView) this.findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);
		itemOptView = (ImageView) this.findViewById(R.id.itemOpt);
		itemOptView.setOnClickListener(activityListener);

		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		checkTipView = (TextView) this.findViewById(R.id.checkTip);
		String tip = checkTipView.getText().toString();
		// Wraps each occurrence of the thirty_minutes string inside the tip's text in red font
		// markup and renders the result as HTML.
		checkTipView.setText(Html.fromHtml(tip.replace(getResources().getString(R.string.thirty_minutes), "<font color=\"#ff0000\">" + getResources().getString(R.string.thirty_minutes) + "</font>")));
		rechargeBtnView = (LinearLayout) this.findViewById(R.id.rechargeBtn);
		rechargeBtnView.setOnClickListener(activityListener);
		taskRechargeBtnView = (LinearLayout) this.findViewById(R.id.taskRechargeBtn);
		taskRechargeBtnView.setOnClickListener(activityListener);
		if (AppConst.TASK.equalsIgnoreCase(productType)) {
			rechargeBtnView.setVisibility(View.GONE);
			taskRechargeBtnView.setVisibility(View.VISIBLE);
		} else {
			rechargeBtnView.setVisibility(View.VISIBLE);
			taskRechargeBtnView.setVisibility(View.GONE);
		}
		buyMemberBtnView = (LinearLayout) this.findViewById(R.id.buyMemberBtn);
		buyMemberBtnView.setOnClickListener(activityListener);
		newItemBtnView = (Button) this.findViewById(R.id.newItemBtn);
		newItemBtnView.setOnClickListener(activityListener);
		manItemsBtnView = (Button) this.findViewById(R.id.manItemsBtn);
		manItemsBtnView.setOnClickListener(activityListener);

		// The loading dialog is dismissed first in every case. On success the item is shown;
		// otherwise a non-empty LOGGED_IN value sends the user to login, then a 404 or 500 message
		// is toasted, and anything else gets the connection notice. Exceptions end in the
		// DATA_UNLOADED toast.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadingDialog.dismiss();

					int status = msg.what;
					Bundle bData = msg.getData();
					if (status == LesConst.YES) {
						displayResultInfo(bData);
					} else {
						String state = bData.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(state)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", getString(R.string.not_login_tip));
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}

						String err = bData.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err)) {
							Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
							return;
						}
						err = bData.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(err)) {
							Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		rechargeFromBalanceHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				int status = msg.what;

				try {
					if (status == LesConst.YES) {
						Toast.makeText(context, getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
						// Both recharge buttons are hidden after a successful balance payment.
						taskRechargeBtnView.setVisibility(View.GONE);
						rechargeBtnView.setVisibility(View.GONE);
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}

			}
		};

		// respHandler dismisses loadingDialog, so the dialog must be assigned before that handler
		// runs.
		new PullThread().start();
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		loadingDialog.show();
	}

	/**
	 * 提交查询条件到web后台
	 */
	private void pullData(Message msg) {
		// Runs on PullThread and fills the caller's Message in place; if an exception is caught,
		// msg keeps its defaults, what 0 and an empty Bundle, and respHandler treats that as a
		// failure.
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("item_id", "" + proId);

			RequestWS wsEndpoint = new RequestWS();
			String url = LesConst.WEB_SERVICE_ROOT + "/app/item";
			String response = wsEndpoint.request(context, params, url);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the last parsed item JSON; only displayResultInfo assigns it.
	 */
	JSONObject item = null;

	private void displayResultInfo(Bundle bData) {
		String itemInfo = bData.getString("item_info");
		if (!Utils.isNullOrEmpty(itemInfo)) {
			try {
				item = new JSONObject(itemInfo);

				// "recharge", "my_post_balance" and "price" are required, since getString throws
				// and lands in the catch toast; "recharge_payed" is optional and keeps the
				// previous value when absent.
				recharge = item.getString("recharge");
				if (item.has("recharge_payed")) {
					rechargePayed = Utils.toIntValue(item.get("recharge_payed"));
				}
				myPostBalance = item.getString("my_post_balance");

				// "price" holds a JSON string whose "p" field is the price; an empty price string
				// skips that parse and leaves price as "".
				String priceJson = item.getString("price").trim();
				String price = "";
				if (!Utils.isNullOrEmpty(priceJson)) {
					JSONObject priceObj = new JSONObject(priceJson);

					price = priceObj.getString("p");
				}
				// Recharge buttons are hidden when the recharge is already paid or the price
				// converts to 0, for example "p" of "0.00".
				if (rechargePayed == 1 || Utils.toDoubleValue(price) == 0) {
					taskRechargeBtnView.setVisibility(View.GONE);
					rechargeBtnView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateDataSet();
	}

	/**
	 * Runs on every resume, including the first one after onCreate, and sets guaranteePayed when
	 * proIdUpd matches this product's id and proUpd is "guarantee"; for example, proId 42 matches
	 * proIdUpd "42".
	 */
	public void updateDataSet() {
		try {
			String paidProIdUpd = proIdUpd;
			String proServiceUpd = proUpd;

			if (("" + proId).equalsIgnoreCase(paidProIdUpd) && "guarantee".equalsIgnoreCase(proServiceUpd)) {
				guaranteePayed = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs pullData on a background thread and posts the filled Message to respHandler.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
		}
	}
}
