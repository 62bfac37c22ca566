/*
 * Lets a user file a help ticket: they pick a type tab, a sub-option for the order and guarantee
 * types, optionally an order from a popup list, and a description, then submit. The choices live
 * in the fields itemType, itemSubtype and orderId, which the click listener sets and submitData
 * and postData read. Both network calls run on plain background threads and pass their results as
 * messages to ordersHandler or postHandler, which do the UI work such as toasts and the order
 * popup. A successful post closes the screen through back().
 */
package com.xyz.resourcehunter.profile;

import android.content.Context;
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
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWorkSheetActivity extends ActivityBase {
	
	private final Context context = this;

	private ImageView backBtnView;
	private TextView saveBtnView;
	
	private TextView ordersTabView;
	private TextView guranteeTabView;
	private TextView bugReportTabView;
	private TextView othersTabView;
	
	private LinearLayout orderPicksBoxView;
	private TextView orderQueryBtnView;
	private TextView orderTuikuanBtnView;
	/**
	 * Holds the tag string of the tapped tab; "order" and "gurantee" are the only values the code
	 * treats specially, and every other tab is handled alike.
	 */
	private String itemType;
	/**
	 * Null until a sub-option button is tapped, and reset to null on every tab change.
	 */
	private String itemSubtype;
	
	private LinearLayout guranteePicksBoxView;
	private TextView guranteeItemBtnView;
	private TextView guranteeSellerBtnView;
	private String orderInfoSet;
	
	private EditText pickAnOrderView;
	private EditText feedbackDescView;

	private Handler ordersHandler;
	private Handler postHandler;
	
	/**
	 * Id of the order picked in the popup; only tapping a list row sets it and nothing clears it,
	 * so it survives tab switches and repeated popups.
	 */
	private String orderId;
	/**
	 * Built on first use and then reused, so its list is cleared and refilled each time it is
	 * shown.
	 */
	private CommonDialog popupOrderListDialogView;
	
	private CommonDialog emptyComfirmDialogView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_work_sheet);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		ordersTabView = (TextView) findViewById(R.id.ordersTab);
		ordersTabView.setOnClickListener(activityListener);
		guranteeTabView = (TextView) findViewById(R.id.guranteeTab);
		guranteeTabView.setOnClickListener(activityListener);
		bugReportTabView = (TextView) findViewById(R.id.bugReportTab);
		bugReportTabView.setOnClickListener(activityListener);
		othersTabView = (TextView) findViewById(R.id.othersTab);
		othersTabView.setOnClickListener(activityListener);		
		
		orderPicksBoxView =  (LinearLayout) findViewById(R.id.orderPicksBox);
		orderQueryBtnView = (TextView) findViewById(R.id.orderQueryBtn);
		orderQueryBtnView.setOnClickListener(activityListener);
		orderTuikuanBtnView = (TextView) findViewById(R.id.orderTuikuanBtn);
		orderTuikuanBtnView.setOnClickListener(activityListener);		
		
		guranteePicksBoxView =  (LinearLayout) findViewById(R.id.guranteePicksBox);
		guranteeItemBtnView = (TextView) findViewById(R.id.guranteeItemBtn);
		guranteeItemBtnView.setOnClickListener(activityListener);
		guranteeSellerBtnView = (TextView) findViewById(R.id.guranteeSellerBtn);
		guranteeSellerBtnView.setOnClickListener(activityListener);

		pickAnOrderView = (EditText) findViewById(R.id.pickAnOrder);
		pickAnOrderView.setOnClickListener(activityListener);
		
		feedbackDescView = (EditText) findViewById(R.id.feedbackDesc);
		
		// Created in onCreate on the main thread, so handleMessage runs there and may touch views
		// even though the request ran on a worker thread.
		ordersHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if (status == LesConst.YES) {
						// The current orderId is passed along so the popup can mark the order
						// already chosen.
						String items = data.getString(AppConst.RESULT_LIST);
						parseOrdersData(items,orderId);
					} else {
						Toast.makeText(AddWorkSheetActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(AddWorkSheetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// On success the screen closes; on failure the text the result carries under
		// LesConst.SUBMIT is shown as is.
		postHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					if (status == LesConst.YES) {
						Toast.makeText(AddWorkSheetActivity.this,
								getResources().getString(R.string.DATA_POSTED),
								Toast.LENGTH_SHORT).show();
						back();
					} else {
						Bundle data = msg.getData();
						String res = data.getString(LesConst.SUBMIT);
						Toast.makeText(AddWorkSheetActivity.this,res,Toast.LENGTH_SHORT).show();
     				}
				} catch (Exception e) {
					Toast.makeText(AddWorkSheetActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

	}
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(R.id.backBtn == v.getId()){
				back();
			}else if(R.id.ordersTab == v.getId() || R.id.guranteeTab == v.getId()
					 || R.id.bugReportTab == v.getId() || R.id.othersTab == v.getId()){
				// Each tab carries its type in the view tag, so the type strings come from the
				// layout, not from this class.
				itemType = (String) v.getTag();
				itemSubtype = null;
				// All four sub-option buttons are greyed as well, because changing the tab drops
				// any sub-option choice.
				orderQueryBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
				orderTuikuanBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
				guranteeItemBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
				guranteeSellerBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
				ordersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				guranteeTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				bugReportTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				othersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				((TextView)v).setTextColor(getResources().getColor(R.color.red));
				// Switching tabs clears itemSubtype but keeps orderId, which submitData sends only
				// for the order type.
				if("order".equals(itemType)){
					orderPicksBoxView.setVisibility(View.VISIBLE);
					pickAnOrderView.setVisibility(View.VISIBLE);
					guranteePicksBoxView.setVisibility(View.GONE);
				}else if("gurantee".equals(itemType)){
					orderPicksBoxView.setVisibility(View.GONE);
					pickAnOrderView.setVisibility(View.GONE);
					guranteePicksBoxView.setVisibility(View.VISIBLE);
				}else{
					orderPicksBoxView.setVisibility(View.GONE);
					pickAnOrderView.setVisibility(View.GONE);
					guranteePicksBoxView.setVisibility(View.GONE);
				}
			}else if(R.id.orderQueryBtn == v.getId() || R.id.orderTuikuanBtn == v.getId()){
				// Each sub-option pair greys only its own two buttons before marking the tapped
				// one red, and the tapped button's tag becomes itemSubtype.
				itemSubtype = (String) v.getTag();
				orderQueryBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
				orderTuikuanBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
				((TextView)v).setTextColor(getResources().getColor(R.color.red));
			}else if(R.id.guranteeItemBtn == v.getId() || R.id.guranteeSellerBtn == v.getId()){
				itemSubtype = (String) v.getTag();
				guranteeItemBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
				guranteeSellerBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
				((TextView)v).setTextColor(getResources().getColor(R.color.red));
			}else if(R.id.pickAnOrder == v.getId()){
				// Tapping the order field fetches the list again on every tap; an earlier result
				// is not reused.
				pullOrders();
			}else if(R.id.saveBtn == v.getId()){
				submitData();
			}
	     }
	};

	// order/pick
	private void pullOrders(){
		new Thread() {
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();
					// Requests a single page: s is 0 and l is the base class's pageSize, so at
					// most that many orders can be offered.
					param.put("s", "0");
					param.put("l", pageSize+"");
					RequestWS httprequest = new RequestWS();
					String res = httprequest.request(context,param,LesConst.WEB_SERVICE_ROOT+ "/profile/orders/bought");
					Message msg = new Message();
					// ordersHandler reads the status through what and the list through getData; if
					// the request throws, no message is sent and the user sees nothing.
					MsgWrapper.wrap(res,msg);
					ordersHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void parseOrdersData(String itemsData,String currentOrderId){
		
		// An empty result shows a toast and returns before any dialog work is done.
		if(Utils.isNullOrEmpty(itemsData)){
			Toast.makeText(AddWorkSheetActivity.this, "没有可选择的数据，请稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		LayoutInflater factory = LayoutInflater.from(context);
		final View dialogItem = factory.inflate(R.layout.popup_list_box,null);
		// A view is inflated on every call, but only the one from the first call becomes the
		// dialog's content, because the dialog is created once.
		if(popupOrderListDialogView == null){
			popupOrderListDialogView = new CommonDialog(context,dialogItem);
		}
		TextView popupTitle = (TextView)popupOrderListDialogView.findViewById(R.id.popupTitle);
		popupTitle.setText(getResources().getString(R.string.pick_orders));
		((LinearLayout)popupOrderListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupOrderListDialogView.cancel();
			}
		});
		
		final LinearLayout orders_list = (LinearLayout)popupOrderListDialogView.findViewById(R.id.popupList);
		// Clearing first stops rows from an earlier popup from piling up under the new ones.
		orders_list.removeAllViews();
		if(Utils.isNullOrEmpty(itemsData)){
			popupOrderListDialogView.show();
			return;
		}
		try{
			JSONArray dataArray = null;
			
			try {
				// Unparsable text leaves dataArray null, and an empty array is treated the same
				// way: no popup is shown and no message appears.
				dataArray = new JSONArray(itemsData);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(dataArray != null &&  dataArray.length() >0){
				for(int i=0;i<dataArray.length();i++){
					try {
						JSONObject data = (JSONObject) dataArray.get(i);
						// getString throws when a key is missing, so a row lacking any of the five
						// fields is skipped while the other rows are still listed.
						String order_id = Utils.toStringValue(data.getString("id"),"");
						String order_no = Utils.toStringValue(data.getString("order_no"),"");
						String total_amount = Utils.toStringValue(data.getString("total_amount"),"");
						String status_text = Utils.toStringValue(data.getString("status_text"),"");
						String add_time = Utils.toStringValue(data.getString("add_time"),"");
						// Example: order_no N100, total_amount 25 and add_time t give "N100/" +
						// money_rmb + "25/t".
						final String orderText = order_no+"/"+getString(R.string.money_rmb)+total_amount+"/"+add_time;
						final View listItem = factory.inflate(R.layout.list_item_box,null);
						listItem.setTag(data);
						listItem.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									// The row's JSON object comes back from the tag, and orderText
									// is captured by the closure, so the field shows exactly the
									// label of the tapped row.
									JSONObject data = (JSONObject)v.getTag();
									orderId = Utils.toStringValue(data.getString("id"),null);
									setOrdersData(orderText);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								popupOrderListDialogView.cancel();
								
							}
						});
						
						TextView optTxt = (TextView)listItem.findViewById(R.id.optTxt);
						optTxt.setText(orderText);
						ImageView goTo = (ImageView)listItem.findViewById(R.id.goTo);
						
						// The row whose id matches the previous choice gets red text and the
						// picked icon; before any choice currentOrderId is null, so equals is
						// false for every row.
						if(order_id.equals(currentOrderId)){
							optTxt.setTextColor(getResources().getColor(R.color.red));
							goTo.setImageResource(R.drawable.yespicked);
						}else{
							optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
							goTo.setImageResource(R.drawable.nopicked);
						}
						
						orders_list.addView(listItem);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				popupOrderListDialogView.show();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void setOrdersData(String orderText){
		pickAnOrderView.setText(orderText);
	}
	
	/**
	 * Checks run in order: type, then the sub-option for order and guarantee, then the
	 * description; the first failure shows a toast and stops.
	 */
	private void submitData(){
		
		if(Utils.isNullOrEmpty(itemType)){
			Toast.makeText(this, "请选择帮助类型", Toast.LENGTH_SHORT).show();
			return;
		}else if("order".equals(itemType) || "gurantee".equals(itemType)) {
			if(Utils.isNullOrEmpty(itemSubtype)){
				Toast.makeText(this, "请选择二级分类", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		final String feedbackDesc = feedbackDescView.getText().toString().trim();
		if (Utils.isNullOrEmpty(feedbackDesc)) {
			Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return;
		} else if (feedbackDesc.length() > 2000) {
			Toast.makeText(this, "反馈内容最多2000 字符", Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return;
		}
		
		if("order".equals(itemType)){
			// An order ticket with no picked order asks for confirmation before posting; one with
			// an order posts at once.
			if(Utils.isNullOrEmpty(orderId)){
				popuEmptyComfirmDialog(orderId,feedbackDesc);
			}else{
				postData(orderId,feedbackDesc);
			}
		}else{
			// Passing "" makes postData leave out order_id, so a leftover orderId from the order
			// tab is not sent.
			postData("",feedbackDesc);
		}
		
	}
	
	/**
	 * The dialog is created once, but both button listeners are replaced on each call, so Confirm
	 * posts the latest description; the orderId passed here is empty, so that post omits order_id.
	 */
	private void popuEmptyComfirmDialog(final String orderId,final String feedbackDesc){
		LayoutInflater factory = LayoutInflater.from(context);
		final View dialogItem = factory.inflate(R.layout.confirm_dialog_cc, null);
		if(emptyComfirmDialogView == null){
			emptyComfirmDialogView =  new CommonDialog(context,dialogItem);
		}
		TextView tipText = (TextView)emptyComfirmDialogView.findViewById(R.id.tipText);
		tipText.setText(getResources().getString(R.string.empty_order_notice));
		TextView actCancel = (TextView)emptyComfirmDialogView.findViewById(R.id.actCancel);
		actCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emptyComfirmDialogView.cancel();
			}
		});
		TextView actConfirm = (TextView)emptyComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emptyComfirmDialogView.cancel();
				postData(orderId,feedbackDesc);
			}
		});
		emptyComfirmDialogView.show();
	}
	
	
	private void postData(final String orderId,final String desc) {
		Toast.makeText(this, getResources().getString(R.string.DATA_POSTING), Toast.LENGTH_SHORT).show();
		new Thread() {
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				// itemType and itemSubtype are read from the fields when the thread runs, not when
				// postData is called, unlike orderId and desc, which are captured as parameters.
				if(!Utils.isNullOrEmpty(itemType)){
					param.put("item_type", itemType);
				}
				if(!Utils.isNullOrEmpty(itemSubtype)){
					param.put("item_subtype", itemSubtype);
				}
				if(!Utils.isNullOrEmpty(orderId)){
					param.put("order_id", orderId);
				}
				// detail is always sent; item_type, item_subtype and order_id are sent only when
				// non-empty.
				param.put("detail", desc);
				RequestWS httprequest = new RequestWS();
				String res = httprequest.request(context,param,LesConst.WEB_SERVICE_ROOT+ "/profile/addworksheet");
				Message msg = new Message();
				MsgWrapper.wrap(res,msg);
				postHandler.sendMessage(msg);
			}
		}.start();
	}
	
}
