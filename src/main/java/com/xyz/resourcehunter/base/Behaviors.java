/*
 * Static helpers that take the calling screen as an argument. The click handlers read the clicked
 * view's id and tag, then start the matching screen. The `post` helper sends a request on a worker
 * thread and passes the wrapped reply to an optional handler. Other helpers build the loading,
 * confirm, pick, pay-option and bottom dialogs. A like click updates the row's count, colour, icon
 * and tag before posting, so the row changes without waiting for the server.
 */
package com.xyz.resourcehunter.base;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.PhotoActivity;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The behaviours that ActivityBase and ListActivityBase share, as FragmentBase has them for fragments.
 */
final class Behaviors {
	/**
	 * Static, so one loader serves every call to loadImage from every screen.
	 */
	private static final AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/**
	 * The class holds only static members, so it is never instantiated.
	 */
	private Behaviors() {
	}

	/** Handles the clicks on the product rows, likes, recommends and posters that the lists show. */
	static void onCommonClick(Activity act, View view) {
		// These views carry the user's id as a String tag, and it becomes the user_id extra.
		if (R.id.adderName == view.getId() || R.id.adderPhoto == view.getId() || R.id.adderPhoto0 == view.getId() || R.id.adderPhoto1 == view.getId()) {
			Intent intent = new Intent(act, UserHomeActivity.class);
			intent.putExtra("user_id", (String) view.getTag());
			act.startActivity(intent);
		} else if (R.id.recommendBox == view.getId()) {
			// The tag is the product's JSON. A missing id or price, or a price that is not valid
			// JSON, throws; the exception is caught and printed, and the apply screen does not
			// open.
			try {
				JSONObject proInfo = (JSONObject) view.getTag();
				String priceStr = proInfo.getString("price").trim();
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", "" + proInfo.get("id"));
				// Inventory defaults to "0" when the product has none.
				bundle.putString("inventory", proInfo.has("inventory") ? "" + proInfo.get("inventory") : "0");
				bundle.putString("quantity", "" + 1);
				// The price field holds JSON text whose "p" key is the price. For example,
				// {"p":"12"} becomes "12", and a blank price becomes "".
				bundle.putString("price", !Utils.isNullOrEmpty(priceStr) ? new JSONObject(priceStr).getString("p") : "");
				bundle.putString("apply_type", AppConst.LINKING);
				Intent intent = new Intent(act, ApplyActivity.class);
				intent.putExtras(bundle);
				act.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (R.id.likeBox == view.getId()) {
			// Without a login, only the login screen opens; the row stays unchanged.
			if (AppConst.userState.isLoggedIn()) {
				// The tag is the state prefix followed by the product id. For example, "on123"
				// gives proId "123" and on = true.
				String proId = view.getTag().toString().replace("on", "").replace("off", "");
				ImageView likeBtn = (ImageView) view.findViewById(R.id.likesIcon);
				TextView likeCountBtn = (TextView) view.findViewById(R.id.likesCount);
				int likesCount = Utils.toIntValue(likeCountBtn.getText());
				boolean on = view.getTag().toString().startsWith("on");
				// With on and a count of 5, the count becomes 4, the text turns black, the icon
				// switches to off and the tag becomes "off123". With off, the count 5 becomes 6
				// instead.
				likeCountBtn.setText("" + (on ? likesCount - 1 : likesCount + 1));
				likeCountBtn.setTextColor(act.getResources().getColor(on ? R.color.black : R.color.app_color));
				likeBtn.setImageResource(on ? R.drawable.ilike_off : R.drawable.ilike_on);
				view.setTag((on ? "off" : "on") + proId);
				// The adapter is given the same new count that the row now shows.
				ProductListRowAdapter.keepLike(view, on ? likesCount - 1 : likesCount + 1);
				// No handler is passed, so the reply is dropped and the row keeps the state set
				// above whatever the server answers.
				post(act, "/app/like", proId, null);
			} else {
				popupLoginWindow(act, null);
			}
		} else if (R.id.itemPhoto == view.getId() || R.id.itemInfoWrapper == view.getId() || R.id.colItem0 == view.getId()
				|| R.id.colItem1 == view.getId()) {
			// These views carry the whole product JSON as their tag.
			goToProduct(act, (JSONObject) view.getTag());
		}
	}

	/** Also opens the top items' rows (JsonRowProductListAdapter), which carry the product id on photo and title. */
	static void onRootClick(Activity act, View view) {
		// Photo and title carry a tag whose toString() is the product id itself, not the JSON.
		if (R.id.postPhoto == view.getId() || R.id.itemTitle == view.getId()) {
			Intent intent = new Intent(act, ProductActivity.class);
			intent.putExtra("pro_id", view.getTag().toString());
			act.startActivity(intent);
		} else {
			onCommonClick(act, view);
		}
	}

	/** Opens a task with the contract screen, anything else with the product screen. */
	static void goToProduct(Activity act, JSONObject proInfo) {
		try {
			// A missing product_type counts as "", which opens the product screen.
			String productType = proInfo.has("product_type") ? proInfo.getString("product_type") : "";
			Intent intent = new Intent(act, AppConst.TASK.equalsIgnoreCase(productType) ? ContractActivity.class : ProductActivity.class);
			// The same id goes into both extras, so whichever screen opens finds it.
			intent.putExtra("pro_id", proInfo.getString("id"));
			intent.putExtra("contract_id", proInfo.getString("id")); // ContractActivity reads a task's id here
			act.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Posts item_id to the path on a worker thread; the reply goes to the handler when there is one. */
	static void post(final Context context, final String path, final String itemId, final Handler handler) {
		// A new thread is started on each call, because Android does not allow network requests on
		// the main thread.
		new Thread() {
			public void run() {
				Map<String, String> dataMap = new HashMap<String, String>();
				// A null itemId is sent as the text "null".
				dataMap.put("item_id", "" + itemId);
				String responseStr = new RequestWS().request(context, dataMap, LesConst.WEB_SERVICE_ROOT + path);
				Message msg = new Message();
				MsgWrapper.wrap(responseStr, msg);
				// With no handler, the request is still sent but its result is discarded.
				// sendMessage delivers msg on the handler's own looper thread.
				if (handler != null) {
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	static void showPhoto(Activity act, String url) {
		Intent intent = new Intent(act, PhotoActivity.class);
		intent.putExtra("path", url);
		act.startActivity(intent);
	}

	/**
	 * A null tip leaves the "tip" extra off the intent.
	 */
	static void popupLoginWindow(Activity act, String tip) {
		Intent intent = new Intent(act, LoginActivity.class);
		if (tip != null) {
			intent.putExtra("tip", tip);
		}
		act.startActivity(intent);
	}

	/**
	 * The dialog ignores back presses and outside taps, so the caller must dismiss it itself.
	 */
	static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView loadingImage = (ImageView) v.findViewById(R.id.loadingImg);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		loadingImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// A transparent decor view lets only the layout's own background show.
		loadingDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		return loadingDialog;
	}

	static void loadImage(final ImageView imageView, String refPhoto) {
		// A drawable already held by the loader is returned at once; otherwise the callback fires
		// later. The callback's drawable is turned into a bitmap with a corner radius of 0 before
		// it is set.
		Drawable cachedImage = asyncImageLoader.loadDrawable(refPhoto, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				imageView.setImageBitmap(ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(imageDrawable), 0.0F));
			}
		});
		// Null means the image is not available yet, and the callback will set it.
		if (cachedImage != null) {
			imageView.setImageDrawable(cachedImage);
		}
	}

	/** Scales the matrix so that the bitmap fits the screen. */
	static void maxZoom(Activity act, Matrix matrix, Bitmap bmp) {
		if (bmp == null) {
			return;
		}
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		// The smaller of the two ratios makes the whole bitmap fit. For example, a 1080x1920
		// screen and a 2160x1920 bitmap give ratios 0.5 and 1.0, so the scale is 0.5.
		float minScaleR = Math.min((float) dm.widthPixels / (float) bmp.getWidth(), (float) dm.heightPixels / (float) bmp.getHeight());
		// postScale composes with whatever the matrix already holds, so a second call scales
		// again.
		matrix.postScale(minScaleR, minScaleR);
	}

	/** Adds the signed-in user's id, and the stored name and password, for the multipart uploads. */
	static void addLoggedUser(Context context, Map<String, String> publishActionDataMap) {
		// Added unconditionally, whatever the login state.
		publishActionDataMap.put("log_ui", "" + AppConst.userState.getUserId());
		String userInfoCookie = Utils.readDataFromLocal(context, "log_ui.resourcehunter.ini", AppConst.USER_INFO);
		if (!Utils.isNullOrEmpty(userInfoCookie)) {
			// The stored record is the name, then the password, separated by OBJECT_SP; each is
			// UTF-8 decoded with "" as fallback. The cookie keys are added only when both are
			// non-empty; for example, a record without a separator gives no password and adds
			// neither key.
			String[] userInfoArr = userInfoCookie.split(LesConst.OBJECT_SP);
			String userName = Utils.decodeUTF8(userInfoArr[0], "");
			String userPwd = userInfoArr.length > 1 ? Utils.decodeUTF8(userInfoArr[1], "") : "";
			if (!Utils.isNullOrEmpty(userName) && !Utils.isNullOrEmpty(userPwd)) {
				publishActionDataMap.put("cookie_un", userName);
				publishActionDataMap.put("cookie_up", userPwd);
			}
		}
	}

	/** Shows the tip in the confirm dialog; reuses the dialog when there is one. */
	static CommonDialog popupConfirmWindow(Context context, CommonDialog dialog, String tipText) {
		// A fresh layout is inflated on every call.
		View dialogLayout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		if (!Utils.isNullOrEmpty(tipText)) {
			((TextView) dialogLayout.findViewById(R.id.tipText)).setText(tipText);
		}
		// A given dialog is reused with the new layout swapped in; null builds a new dialog around
		// the layout.
		final CommonDialog shown = dialog == null ? new CommonDialog(context, dialogLayout) : dialog;
		if (dialog != null) {
			shown.setContentView(dialogLayout);
		}
		// The button belongs to the new layout, so it dismisses whichever dialog is shown.
		dialogLayout.findViewById(R.id.confirmDialogBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shown.dismiss();
			}
		});
		shown.show();
		return shown;
	}

	/** Lets the user pick one category; the pick is handed to onPicked as {id, name}. */
	static void pickOne(Context context, final JSONArray cats, final PickListener onPicked) {
		// names[i] matches cats[i], so the tapped index `which` maps back to its category.
		final String[] names = new String[cats.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = cats.optJSONObject(i).optString("name");
		}
		new AlertDialog.Builder(context).setItems(names, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				onPicked.picked(cats.optJSONObject(which).optString("id"), names[which]);
			}
		}).show();
	}

	/** The bottom box of pay channels: Alipay runs alipay, WeChat Pay runs wechatpay. */
	static void popupPayOpts(Activity act, final Runnable alipay, final Runnable wechatpay) {
		View box = LayoutInflater.from(act).inflate(R.layout.pay_opts_box, null);
		final Dialog dialog = new Dialog(act);
		bottomDialog(dialog, box);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every button dismisses the box first; closePopup does nothing more.
				dialog.dismiss();
				if (R.id.alipayBtn == v.getId()) {
					alipay.run();
				} else if (R.id.wechatpayBtn == v.getId()) {
					wechatpay.run();
				}
			}
		};
		box.findViewById(R.id.closePopup).setOnClickListener(listener);
		box.findViewById(R.id.alipayBtn).setOnClickListener(listener);
		box.findViewById(R.id.wechatpayBtn).setOnClickListener(listener);
		dialog.show();
	}

	/**
	 * Receives the id and name of the category picked in pickOne.
	 */
	interface PickListener {
		void picked(String id, String name);
	}

	/** A dialog without a frame, at the bottom of the screen and as wide as it. */
	static void bottomDialog(Dialog dialog, View v) {
		// Android needs window features requested before setContentView, so this order must stay.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams params = window.getAttributes();
		// LEFT | BOTTOM with y = 0 puts the window on the bottom edge, and the width is set to the
		// screen's width in pixels.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		params.y = 0;
		params.width = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
		window.setAttributes(params);
	}

	static void toast(Context context, int resId) {
		// The text is looked up from the resource id and shown briefly.
		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
	}
}
