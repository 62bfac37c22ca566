package com.xyz.resourcehunter.base;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.xyz.app.constant.LesConst;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ListActivity common behaviors
 */
public class ListActivityBase extends ListActivity {
	/**
	 * Static: shared by every list screen and kept after the screen that set them is gone.
	 */
	protected static String orderUpd;
	protected static String orderIdUpd;
	protected static String orderIdPaying;
	protected static String initialPayId;

	protected int pageSize = LesConst.TOP_15;
	protected String radioCatId;
	protected String radioCatName;
	protected ListView listViewView;
	protected LinearLayout resultListBoxView;
	protected CommonDialog confirmDialogView;
	/**
	 * maxZoom scales this matrix on top of whatever it already holds.
	 */
	protected Matrix matrix = new Matrix();

	protected View.OnClickListener commonActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Behaviors.onCommonClick(ListActivityBase.this, view);
		}
	};

	protected View.OnClickListener rootActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Behaviors.onRootClick(ListActivityBase.this, view);
		}
	};

	/** Shows a failure of a favourite request. */
	private final Handler favProHandler = new MessageHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != LesConst.YES) {
				Behaviors.toast(ListActivityBase.this, R.string.CONN_NOT_AVAILABLE);
			}
		}
	};

	/**
	 * Bound to the looper of the thread that creates it.
	 */
	protected static class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	/**
	 * Shown as a frameless box, full width at the bottom.
	 */
	protected class TransparentDialog extends Dialog {
		public TransparentDialog(Context context, View v) {
			super(context);
			Behaviors.bottomDialog(this, v);
		}
	}

	protected void back() {
		finish();
	}

	/** Shows the order's new status; the order lists override it. */
	public void updateOrderStatus(String orderId, String status, String statusText) {
	}

	/** Pays orderIdPaying with Alipay; the lists that take payments override it. */
	public void alipayClicked() {
	}

	/** Pays orderIdPaying on the WeChat Pay page, by initialPayId; the lists that take payments override it. */
	public void wechatpayClicked() {
	}

	/** Shows the page anew; the list screens override it. */
	protected void reloadPage() {
	}

	/** Shows the category picked in radioCatId and radioCatName; the list screens override it. */
	protected void setRadioCatData() {
	}

	/** Lets the user pick one of the categories into radioCatId and radioCatName. */
	protected void pickRadioCatsData(JSONArray cats) {
		Behaviors.pickOne(this, cats, new Behaviors.PickListener() {
			@Override
			public void picked(String id, String name) {
				// Stored before setRadioCatData runs, which reads these fields.
				radioCatId = id;
				radioCatName = name;
				setRadioCatData();
			}
		});
	}

	/** The app keeps no list of countries to pick from; the search screens override it. */
	protected void pickCountries() {
	}

	protected void popupScreenPhotoWindow(String url) {
		Behaviors.showPhoto(this, url);
	}

	/** Tells the user the text; the dialog is kept for the next time. */
	public void popupConfirmWindow(String tipText) {
		// Kept so the next call reuses this dialog instead of making another.
		confirmDialogView = Behaviors.popupConfirmWindow(this, confirmDialogView, tipText);
	}

	protected void popupLoginWindow(String tip) {
		Behaviors.popupLoginWindow(this, tip);
	}

	/** Tells the user that members get more; the dialog is kept for the next time. */
	protected void popupJoinMemberComfirmDialog(String tipText) {
		popupConfirmWindow(tipText);
	}

	protected Dialog createLoadingDialog(Context context, String msg) {
		return Behaviors.createLoadingDialog(context, msg);
	}

	protected void goToProduct(JSONObject proInfo) {
		Behaviors.goToProduct(this, proInfo);
	}

	protected void favPro(String proId) {
		// The reply goes to favProHandler, which only speaks up on failure.
		postItem("/app/addfavorite", proId, favProHandler);
	}

	/** Posts item_id to the web service's path on a thread; the reply goes to handler. */
	protected void postItem(String path, String itemId, Handler handler) {
		Behaviors.post(this, path, itemId, handler);
	}

	public void maxZoom(Bitmap bmp) {
		Behaviors.maxZoom(this, matrix, bmp);
	}

	protected void addLoggedUser(Map<String, String> publishActionDataMap) {
		Behaviors.addLoggedUser(this, publishActionDataMap);
	}
}
