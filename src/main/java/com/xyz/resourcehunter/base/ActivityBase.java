package com.xyz.resourcehunter.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.assistant.VibrateUtil;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.state.ProductEditState;
import com.xyz.state.TweetEditState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity common behaviors
 */
public class ActivityBase extends Activity {
	/** Where pictures saved to the phone go; ends with a separator. */
	protected static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator + "resourcehunter" + File.separator;

	protected static String orderUpd;
	protected static String orderIdUpd;
	protected static String orderIdPaying;
	protected static String initialPayId;
	protected static String proUpd;
	protected static String proIdUpd;

	protected int pageSize = LesConst.TOP_15;
	protected int newOrderSaved;
	protected int mShareType;
	protected String imageUrl;
	protected String itemId;
	protected String orderId;
	protected String catId;
	protected String catName;
	protected String catInfoSet;
	protected String title;
	protected String description;
	protected String targetUrl;
	protected String itemTypeShare;
	protected String subject;
	protected ProductEditState proEditStateSaved;
	protected TweetEditState tweetEditStateSaved;
	protected Dialog loadingDialog;
	protected CommonDialog confirmDialogView;
	protected EditText commonInpView;
	protected Matrix matrix = new Matrix();

	protected RelativeLayout bannerContainerView;
	protected FrameLayout bannerContainerBoxView;
	protected ImageView shutAdsBtnView;

	/** Handles the clicks that every screen shares: closing the banner and the product rows. */
	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.shutAdsBtn == view.getId()) {
				if (bannerContainerBoxView != null) {
					bannerContainerBoxView.setVisibility(View.GONE);
				}
			} else {
				Behaviors.onRootClick(ActivityBase.this, view);
			}
		}
	};

	protected View.OnClickListener commonActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Behaviors.onCommonClick(ActivityBase.this, view);
		}
	};

	protected static class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	protected class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View v) {
			super(context);
			Behaviors.bottomDialog(this, v);
		}
	}

	protected void back() {
		finish();
	}

	protected void initBanner() {
	}

	/** Shows the page anew; the screens that can reload override it. */
	protected void reloadPage() {
	}

	/** Called after parseNavCatsData put the pick into catId and catName. */
	protected void setCatsData() {
	}

	/** Called with the currency picked for the field by parseNavCurrencyData. */
	public void setCurrencyData(String field, String currencyUnit) {
	}

	/** Called with the unit picked by parseNavUnitData. */
	public void setUnitData(String name, String tag) {
	}

	/** Lets the user pick a category into catId and catName, then calls setCatsData. */
	protected void parseNavCatsData(JSONArray cats, String catIds, String mode, String parentId) {
		Behaviors.pickOne(this, cats, new Behaviors.PickListener() {
			@Override
			public void picked(String id, String name) {
				catId = id;
				catName = name;
				setCatsData();
			}
		});
	}

	/** As parseNavCatsData, for the categories as the JSON text of their array. */
	protected void parseNavCatsDataStr(String cats, String catIds, String mode, String parentId) {
		try {
			parseNavCatsData(new JSONArray(cats), catIds, mode, parentId);
		} catch (JSONException e) {
			Behaviors.toast(this, R.string.DATA_UNLOADED);
		}
	}

	/** Lets the user pick a currency for the field; the pick goes to setCurrencyData. */
	protected void parseNavCurrencyData(JSONArray currencies, final String field, String selected) {
		Behaviors.pickOne(this, currencies, new Behaviors.PickListener() {
			@Override
			public void picked(String id, String name) {
				setCurrencyData(field, name);
			}
		});
	}

	/** Lets the user pick a unit; the pick goes to setUnitData. */
	protected void parseNavUnitData(JSONArray units, String selected) {
		Behaviors.pickOne(this, units, new Behaviors.PickListener() {
			@Override
			public void picked(String id, String name) {
				setUnitData(name, id);
			}
		});
	}

	/** A new file in the album for a photo taken with the camera. */
	protected File createImageFile() throws IOException {
		File dir = new File(ALBUM_PATH);
		dir.mkdirs();
		return File.createTempFile("IMG_", ".jpg", dir);
	}

	public void popupConfirmWindow(String tipText) {
		confirmDialogView = Behaviors.popupConfirmWindow(this, confirmDialogView, tipText);
	}

	/** Copies the text to the clipboard; false when there is nothing to copy. */
	protected boolean copyText(String text) {
		if (Utils.isNullOrEmpty(text)) {
			return false;
		}
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
		return true;
	}

	protected void virate(Context context, long milliseconds) {
		VibrateUtil.vibrate(context, milliseconds);
	}

	protected void favPro(String proId) {
		Behaviors.post(this, "/app/addfavorite", proId, null);
	}

	/** Follows the user, or stops following them; the reply's "followed" sets the follow button. */
	protected void followUser(final String userId, final TextView followBtn) {
		final Handler followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != LesConst.YES) {
					Toast.makeText(ActivityBase.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				} else if (Utils.toIntValue(msg.getData().getString("followed"), 0) == 1) {
					followBtn.setText(getResources().getString(R.string.follow_added));
					followBtn.setBackgroundResource(R.drawable.border_light_grey);
				} else {
					followBtn.setText(getResources().getString(R.string.add_follow));
					followBtn.setBackgroundResource(0);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", userId + "");
				Message msg = new Message();
				MsgWrapper.wrap(new RequestWS().request(ActivityBase.this, params, LesConst.WEB_SERVICE_ROOT + "/users/item/follow"), msg);
				followHandler.sendMessage(msg);
			}
		}.start();
	}

	/** Opens the product form for a product like the one given; the edit state is filled already. */
	protected void goToProductCreate(JSONObject item) {
		startActivity(new Intent(this, AddProductActivity.class));
	}

	/** Offers a price for the item; the screens that take offers override it. */
	protected void popupItemOfferDialog(JSONObject item) {
	}

	/** Asks for the item to be checked; the screens that take checks override it. */
	protected void popupItemCheckDialog(JSONObject item) {
	}

	/** The app keeps no list of countries to pick from; the search screens override it. */
	protected void pickCountries() {
	}

	/** Shows the order's new status; the order screens override it. */
	public void updateOrderStatus(String orderId, String status, String statusText) {
	}

	/**
	 * Sets the order's status on the server; the reply's order_id, new_status and new_status_text
	 * go to updateOrderStatus. Screens with their own reply handling override it.
	 */
	public void updateOrder(final String orderId, final String newStatus) {
		final Handler handler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (loadingDialog != null) {
					loadingDialog.cancel();
				}
				Bundle bundle = msg.getData();
				if (msg.what == LesConst.YES) {
					String newStatusText = bundle.containsKey("new_status_text") ? bundle.getString("new_status_text") : "";
					updateOrderStatus(bundle.getString("order_id"), bundle.getString("new_status"), newStatusText);
				} else if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
					popupLoginWindow(null);
				} else {
					Behaviors.toast(ActivityBase.this, R.string.CONN_NOT_AVAILABLE);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				Map<String, String> postData = new HashMap<String, String>();
				postData.put("order_id", orderId);
				postData.put("order_status", newStatus);
				String resp = new RequestWS().request(ActivityBase.this, postData, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/** Shows the report tab of an order; tab 1 is the job reports. The linking screens override it. */
	protected void clickReportTab(int tab) {
	}

	/** Asks for the order's courier and tracking number; the order screens override it. */
	public void popupUpdateOrderDeliveryDialogView(String orderId) {
	}

	private Dialog orderOptsDialogView;

	/** The options of an order the user posted (sold): accept, reject, start, finish, fail, reports. */
	protected void showOptInboundOrderDialogView(JSONObject orderInfo) {
		showOrderOptsDialog(orderInfo, LesConst.ORDER_SOLD, true);
	}

	/** The options of an order the user applied for (bought): its job reports. */
	protected void showOptOutboundOrderDialogView(JSONObject orderInfo) {
		showOrderOptsDialog(orderInfo, LesConst.ORDER_BOUGHT, true);
	}

	/**
	 * The options of a goods order; its order_type (ORDER_SOLD or ORDER_BOUGHT, bought when
	 * missing) picks the seller's delivery info or the buyer's receipt.
	 */
	protected void showOptOrderDialogView(JSONObject orderInfo) {
		int orderType = Utils.toIntValue(orderInfo == null ? null : orderInfo.opt("order_type"), LesConst.ORDER_BOUGHT);
		showOrderOptsDialog(orderInfo, orderType, false);
	}

	/**
	 * The bottom box of order options; only the options the order's status allows are shown. The
	 * status options carry the status they set as their tag and go to updateOrder.
	 */
	private void showOrderOptsDialog(JSONObject orderInfo, int orderType, boolean linking) {
		if (orderInfo == null) {
			return;
		}
		final String orderId = orderInfo.optString("id");
		int status = Utils.toIntValue(orderInfo.opt("status"), -1);

		View box = getLayoutInflater().inflate(R.layout.order_opts_box, null);
		orderOptsDialogView = new TransparentDialog(this, box);

		View.OnClickListener statusListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderOptsDialogView.dismiss();
				loadingDialog = createLoadingDialog(ActivityBase.this, getResources().getString(R.string.DATA_LOADING));
				loadingDialog.show();
				updateOrder(orderId, v.getTag().toString());
			}
		};
		boolean sold = orderType == LesConst.ORDER_SOLD;
		int statusOpts = 0;
		if (linking && sold) {
			statusOpts += showStatusOpt(box, R.id.agreeBtn, LesConst.ORDER_ACCEPTED, status == LesConst.ORDER_UNACCEPTED, statusListener);
			statusOpts += showStatusOpt(box, R.id.disagreeBtn, LesConst.ORDER_REJECTED, status == LesConst.ORDER_UNACCEPTED, statusListener);
			statusOpts += showStatusOpt(box, R.id.startBtn, LesConst.ORDER_DELIVERING, status == LesConst.ORDER_ACCEPTED, statusListener);
			statusOpts += showStatusOpt(box, R.id.endBtn, LesConst.ORDER_FINISHED, status == LesConst.ORDER_ACCEPTED || status == LesConst.ORDER_DELIVERING, statusListener);
			statusOpts += showStatusOpt(box, R.id.failBtn, LesConst.ORDER_FAILED, status == LesConst.ORDER_DELIVERING, statusListener);
		}
		if (!linking && !sold) {
			statusOpts += showStatusOpt(box, R.id.orderReceivedBtn, LesConst.ORDER_FINISHED, status == LesConst.ORDER_DELIVERING, statusListener);
		}
		if (!sold && Utils.toIntValue(orderInfo.opt("payed"), 0) != LesConst.YES && status != LesConst.ORDER_FINISHED
				&& status != LesConst.ORDER_CANCELED && status != LesConst.ORDER_FAILED && status != LesConst.ORDER_REFUND
				&& status != LesConst.ORDER_REJECTED) {
			final String payId = orderInfo.optString("pay_id");
			statusOpts += showStatusOpt(box, R.id.payBtn, LesConst.ORDER_UNPAY, true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderOptsDialogView.dismiss();
					popupPayOptsDialog(orderId, payId);
				}
			});
		}

		if (linking) {
			View reportBtn = box.findViewById(R.id.reportBtn);
			reportBtn.setVisibility(View.VISIBLE);
			reportBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderOptsDialogView.dismiss();
					clickReportTab(1);
				}
			});
		} else if (sold && status != LesConst.ORDER_UNPAY && status != LesConst.ORDER_FINISHED
				&& status != LesConst.ORDER_CANCELED && status != LesConst.ORDER_REFUND) {
			View deliveryBtn = box.findViewById(R.id.deliveryBtn);
			deliveryBtn.setVisibility(View.VISIBLE);
			deliveryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderOptsDialogView.dismiss();
					popupUpdateOrderDeliveryDialogView(orderId);
				}
			});
		} else if (statusOpts == 0) {
			Behaviors.toast(this, R.string.noData);
			return;
		}

		box.findViewById(R.id.closePopup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderOptsDialogView.dismiss();
			}
		});
		orderOptsDialogView.show();
	}

	/** Shows the option when allowed, tagged with the status it sets; 1 when shown. */
	private int showStatusOpt(View box, int optId, int newStatus, boolean allowed, View.OnClickListener listener) {
		View opt = box.findViewById(optId);
		if (!allowed) {
			opt.setVisibility(View.GONE);
			return 0;
		}
		opt.setTag("" + newStatus);
		opt.setOnClickListener(listener);
		opt.setVisibility(View.VISIBLE);
		return 1;
	}

	/** Pays orderIdPaying with Alipay; the screens that take payments override it. */
	public void alipayClicked() {
	}

	/** Pays orderIdPaying on the WeChat Pay page, by initialPayId; the screens that take payments override it. */
	public void wechatpayClicked() {
	}

	/** Asks how to pay the order, then hands on to alipayClicked or wechatpayClicked. */
	protected void popupPayOptsDialog(String orderId, String payId) {
		orderIdPaying = orderId;
		orderIdUpd = orderId;
		initialPayId = payId;
		Behaviors.popupPayOpts(this, new Runnable() {
			@Override
			public void run() {
				alipayClicked();
			}
		}, new Runnable() {
			@Override
			public void run() {
				wechatpayClicked();
			}
		});
	}

	private Dialog moreOptsDialogView;

	/** The bottom box of more options; its options go to the listener. */
	protected void showMoreOptsDialog(View.OnClickListener listener) {
		View box = getLayoutInflater().inflate(R.layout.item_more_opts_box, null);
		box.findViewById(R.id.completeItemOpt).setOnClickListener(listener);
		moreOptsDialogView = new TransparentDialog(this, box);
		moreOptsDialogView.show();
	}

	protected void hideMoreOptsDialog() {
		if (moreOptsDialogView != null) {
			moreOptsDialogView.dismiss();
		}
	}

	protected void popupLoginWindow(String tip) {
		Behaviors.popupLoginWindow(this, tip);
	}

	protected Dialog createLoadingDialog(Context context, String msg) {
		return Behaviors.createLoadingDialog(context, msg);
	}

	public void loadImage(ImageView imageView, String refPhoto) {
		Behaviors.loadImage(imageView, refPhoto);
	}

	public void maxZoom(Bitmap bmp) {
		Behaviors.maxZoom(this, matrix, bmp);
	}

	protected void goToProduct(JSONObject proInfo) {
		Behaviors.goToProduct(this, proInfo);
	}

	protected void addLoggedUser(Map<String, String> publishActionDataMap) {
		Behaviors.addLoggedUser(this, publishActionDataMap);
	}

	/** Shows the picture at the url full screen. */
	protected void popupScreenPhotoWindow(String url) {
		Behaviors.showPhoto(this, url);
	}

	/** Opens the installed app, or its download page when it is not installed. */
	protected void launchApp(Context context, String pkg, String downloadUrl) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
		}
		context.startActivity(intent);
	}

	/** Shares the product's picture link with the apps that take text. */
	protected void shareProduct() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, Utils.isNullOrEmpty(description) ? imageUrl : description);
		startActivity(Intent.createChooser(intent, null));
	}

	protected void initCommonWebView(WebView webView, int windowWidth) {
		Utils.formatWebView(webView);
		webView.setMinimumWidth(windowWidth);
	}

	/** Puts the no-results line into an empty list box. */
	protected void addNoResultsView(Context context, LinearLayout box) {
		TextView noData = new TextView(context);
		noData.setText(R.string.noData);
		box.addView(noData);
	}

	/**
	 * One section a top category, with its children as options; the options already in catIds
	 * are marked. Each option's tag is the category, for the listener.
	 */
	protected List<View> genNavCatViews(JSONArray cats, String catIds, View.OnClickListener listener) {
		List<View> views = new ArrayList<View>();
		String picked = "," + (catIds == null ? "" : catIds) + ",";
		for (int i = 0; i < cats.length(); i++) {
			JSONObject cat = cats.optJSONObject(i);
			View section = getLayoutInflater().inflate(R.layout.nav_cat_section, null);
			((TextView) section.findViewById(R.id.catName)).setText(cat.optString("name"));
			section.findViewById(R.id.goTo).setOnClickListener(listener);
			LinearLayout childrenBox = (LinearLayout) section.findViewById(R.id.childrenBox);
			JSONArray children = cat.optJSONArray("children");
			if (children == null) {
				children = new JSONArray().put(cat);
			}
			for (int j = 0; j < children.length(); j++) {
				JSONObject child = children.optJSONObject(j);
				TextView opt = (TextView) getLayoutInflater().inflate(R.layout.nav_cat_opt, childrenBox, false);
				opt.setText(child.optString("name"));
				opt.setTag(child);
				boolean on = picked.contains("," + child.optString("id") + ",");
				opt.setTextColor(getResources().getColor(on ? R.color.colorPrimary : R.color.dark_grey));
				opt.setOnClickListener(listener);
				childrenBox.addView(opt);
			}
			views.add(section);
		}
		return views;
	}
}
