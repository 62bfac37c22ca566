/*
 * Takes an ad (advertiser name, phone, WeChat ID and description) for the slot code passed in as
 * the "pc" extra, and posts it only after an Alipay payment has been checked. A save click runs
 * checkData, then alipay. alipay asks the server to sign an order, and the Alipay SDK takes the
 * payment on that signed order. The payment is then polled on the server by paymentId, and the ad
 * goes up through submitData. Each network call runs on its own thread and hands its response to
 * one of four handlers, so each step starts from the handler of the one before. The paymentId
 * field and the static retry counter are shared across these steps.
 */
package com.xyz.resourcehunter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.PostAdWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.xyz.resourcehunter.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;

public class PostAdActivity extends ActivityBase {
	private final Context context = this;

	/**
	 * What codes for alipayHandler: SDK_PAY_FLAG is sent once PayTask.pay returns, and it starts
	 * the server-side payment check. SDK_CHECK_FLAG only shows msg.obj in a toast.
	 */
	private final static int SDK_PAY_FLAG = 1;

	private final static int SDK_CHECK_FLAG = 2;

	//
	private ImageView backBtnView;
	private TextView saveBtnView;
	private EditText feedbackTitleView;
	private EditText feedbackPhoneView;
	private EditText feedbackWeixinView;
	private EditText feedbackDescView;
	//
	public String paymentId = "";
	public String subject = "广告费";
	/**
	 * Ad slot code read from the "pc" intent extra; it stays null when there is no intent, and
	 * alipay and checkData both refuse to go on while it is empty.
	 */
	public String proCode = null;
	
	//
	private Handler postHandler;
	private Handler alipayHandler; // 支付
	private Handler alipaySignHandler;
	private Handler alipayRespHandler; // 再次查账
	/**
	 * Static, so the count lives on the class rather than on each screen instance; alipay resets
	 * it to 0 before each new payment.
	 */
	private static int alipayRespCheckedTimes; // 再次查账
	private static final int maxPayRespCheckTimes = 10; // 再次查账的次数

	//
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.saveBtn == v.getId()) {
				// Payment starts only after local validation passes; nothing is sent to the server
				// for invalid input.
				if (checkData()) {
					alipay();
				}
			}
		}
	};

	// *********************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_ad);

		//
		Intent intent = this.getIntent();
		if (intent != null) {
			proCode = Utils.toStringValue(intent.getStringExtra("pc"), null);
		}
		
		//
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		//
		feedbackTitleView = (EditText) findViewById(R.id.feedbackTitle);
		feedbackPhoneView = (EditText) findViewById(R.id.feedbackPhone);
		feedbackWeixinView = (EditText) findViewById(R.id.feedbackWeixin);
		feedbackDescView = (EditText) findViewById(R.id.feedbackDesc);

		// ***************************************************
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Handler处理结束
				try {
					// Last step of the flow: on success, the screen moves to TabMainActivity;
					// otherwise the server's text under LesConst.SUBMIT is shown. Any exception
					// while handling gives the generic "not uploaded" toast.
					if (msg.what == LesConst.YES) {
						// 保存成功
						Toast.makeText(PostAdActivity.this,
								getResources().getString(R.string.DATA_POSTED),
								Toast.LENGTH_SHORT).show();

						// 下面可以再跳转
						Intent submitIntent = new Intent(PostAdActivity.this, TabMainActivity.class);
						PostAdActivity.this.startActivity(submitIntent);
					} else {
						String submitResp = msg.getData().getString(LesConst.SUBMIT);

						// 保存失败
						Toast.makeText(PostAdActivity.this,
								submitResp, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					// 保存失败
					Toast.makeText(PostAdActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Receives the PayTask result from the pay thread. The SDK result string itself is not
		// inspected: the handler goes straight to asking the server whether paymentId was paid.
		alipayHandler = new MessageHandler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					switch (msg.what) {
						case SDK_PAY_FLAG: {
							// 查支付成功不成功
							scanAlipay();
							break;
						}
						case SDK_CHECK_FLAG: {
							Toast.makeText(PostAdActivity.this,
									"检查结果为：" + msg.obj,
									Toast.LENGTH_SHORT).show();
							break;
						}
						default:
							break;
					}
				} catch (Exception e) {
				}
			}
		};

		// On LesConst.YES, the bundle is passed to alipaySigned, which still checks that both
		// order_info and payment_id are present.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					int reqResCode = msg.what;
					Bundle bData = msg.getData();
					if (reqResCode == LesConst.YES) {
						// 签名成功
						alipaySigned(bData);
					}
					else {
						Toast.makeText(PostAdActivity.this,
								"签名失败！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};

		// Three outcomes count as a failed check and lead to a retry: a non-YES code, an empty
		// "payment" value, or any exception (for example, a reply with fewer than four parts).
		// Retries go through rescanAlipay until the counter reaches maxPayRespCheckTimes; after
		// that, "paying failed" is shown and the ad is not posted.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					int reqResCode = msg.what;
					Bundle bData = msg.getData();
					if (reqResCode == LesConst.YES) {
						// 查账是否成功
						String _resp = bData.getString("payment");

						if (Utils.isNullOrEmpty(_resp)) {
							// 查账失败，
							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								// 继续查账
								rescanAlipay();
							} else {
								Toast.makeText(PostAdActivity.this,
										getResources().getString(
												R.string.paying_failed),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// 查账成功，核对交易号
							String[] jsResps = _resp.split(LesConst.VALUE_SP);
							// The reply is split on LesConst.VALUE_SP, and elements 1 and 3 must
							// be equal before the ad is posted. If the reply has fewer than four
							// parts, the index throws, and the catch below treats that as a failed
							// check.
							String _aliRespOut_trade_no_hashPwd = jsResps[1];
							String _aliRespOut_trade_no_local = jsResps[3];
							if (!_aliRespOut_trade_no_hashPwd
									.equals(_aliRespOut_trade_no_local)) {
								// 交易号不一致，可能是诈骗

								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setTitle("警告")
										.setMessage(
												"本次交易可能涉嫌欺诈，请立即报告给我们！")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														//
														PostAdActivity.this.finish();
													}
												}).show();
								// On mismatch, the dialog closes the screen, and this return keeps
								// submitData from running.
								return;
							}
							
							// 说明是信任的
							submitData();
						}
					} else {
						// 查账失败，
						if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
							// 继续查账
							rescanAlipay();
						} else {
							Toast.makeText(PostAdActivity.this,
									getResources().getString(
											R.string.paying_failed),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// 查账失败，
					if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
						// 继续查账
						rescanAlipay();
					} else {
						Toast.makeText(PostAdActivity.this,
								getResources().getString(
										R.string.paying_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}

	/**
	 * Checks the fields in screen order and stops at the first bad one, focusing it. Name, phone
	 * and WeChat may be 1–50 characters and the description 1–200, so a 51-character name fails
	 * while exactly 50 passes.
	 */
	private boolean checkData() {
		// 广告位 -- 一定要先选择
		if (Utils.isNullOrEmpty(proCode)) {
			Toast.makeText(PostAdActivity.this, "请选择广告位",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// 标题 -- 一定要先录入
		String title = feedbackTitleView.getText().toString();
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(PostAdActivity.this, "请输入广告主名称",
					Toast.LENGTH_SHORT).show();
			feedbackTitleView.requestFocus();
			return false;
		} else if (title.length() > 50) {
			Toast.makeText(PostAdActivity.this, "广告主名称最多50 字符",
					Toast.LENGTH_SHORT).show();
			feedbackTitleView.requestFocus();
			return false;
		}

		// 电话 -- 一定要先录入
		String phone = feedbackPhoneView.getText().toString();
		if (Utils.isNullOrEmpty(phone)) {
			Toast.makeText(PostAdActivity.this, "请输入联系电话",
					Toast.LENGTH_SHORT).show();
			feedbackPhoneView.requestFocus();
			return false;
		} else if (phone.length() > 50) {
			Toast.makeText(PostAdActivity.this, "联系电话最多50 字符",
					Toast.LENGTH_SHORT).show();
			feedbackPhoneView.requestFocus();
			return false;
		}
		
		// 微信 -- 一定要先录入
		String weixin = feedbackWeixinView.getText().toString();
		if (Utils.isNullOrEmpty(weixin)) {
			Toast.makeText(PostAdActivity.this, "请输入微信",
					Toast.LENGTH_SHORT).show();
			feedbackWeixinView.requestFocus();
			return false;
		} else if (weixin.length() > 50) {
			Toast.makeText(PostAdActivity.this, "微信最多50 字符",
					Toast.LENGTH_SHORT).show();
			feedbackWeixinView.requestFocus();
			return false;
		}

		// 描述 -- 一定要先录入
		String desc = feedbackDescView.getText().toString();
		if (Utils.isNullOrEmpty(desc)) {
			Toast.makeText(PostAdActivity.this, "请输入广告描述",
					Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return false;
		} else if (desc.length() > 200) {
			Toast.makeText(PostAdActivity.this, "广告描述最多200 字符",
					Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs after payment is confirmed: it re-reads the fields and applies the same checks as
	 * checkData, so the values posted are the ones on screen at that moment.
	 */
	private void submitData() {
		// 广告位 -- 一定要先选择
		if (Utils.isNullOrEmpty(proCode)) {
			Toast.makeText(PostAdActivity.this, "请选择广告位",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 标题 -- 一定要先录入
		String title = feedbackTitleView.getText().toString();
		if (Utils.isNullOrEmpty(title)) {
			Toast.makeText(PostAdActivity.this, "请输入广告主名称",
					Toast.LENGTH_SHORT).show();
			feedbackTitleView.requestFocus();
			return;
		} else if (title.length() > 50) {
			Toast.makeText(PostAdActivity.this, "广告主名称最多50 字符",
					Toast.LENGTH_SHORT).show();
			feedbackTitleView.requestFocus();
			return;
		}

		// 电话 -- 一定要先录入
		String phone = feedbackPhoneView.getText().toString();
		if (Utils.isNullOrEmpty(phone)) {
			Toast.makeText(PostAdActivity.this, "请输入联系电话",
					Toast.LENGTH_SHORT).show();
			feedbackPhoneView.requestFocus();
			return;
		} else if (phone.length() > 50) {
			Toast.makeText(PostAdActivity.this, "联系电话最多50 字符",
					Toast.LENGTH_SHORT).show();
			feedbackPhoneView.requestFocus();
			return;
		}
		
		// 微信 -- 一定要先录入
		String weixin = feedbackWeixinView.getText().toString();
		if (Utils.isNullOrEmpty(weixin)) {
			Toast.makeText(PostAdActivity.this, "请输入微信",
					Toast.LENGTH_SHORT).show();
			feedbackWeixinView.requestFocus();
			return;
		} else if (weixin.length() > 50) {
			Toast.makeText(PostAdActivity.this, "微信最多50 字符",
					Toast.LENGTH_SHORT).show();
			feedbackWeixinView.requestFocus();
			return;
		}

		// 描述 -- 一定要先录入
		String desc = feedbackDescView.getText().toString();
		if (Utils.isNullOrEmpty(desc)) {
			Toast.makeText(PostAdActivity.this, "请输入广告描述",
					Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return;
		} else if (desc.length() > 200) {
			Toast.makeText(PostAdActivity.this, "广告描述最多200 字符",
					Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return;
		}
		// Filtering happens after the 200-character check, so that limit applies to the text as
		// typed.
		desc = Utils.filterText(desc, "");
		
		Map<String, String> prodInfo = new HashMap<String, String>();
		prodInfo.put("title", title);
		prodInfo.put("phone", phone);
		// The WeChat ID is sent under "em" with a "微信：" prefix in front of it.
		prodInfo.put("em", "微信：" + weixin);
		prodInfo.put("d", desc);

		// The "s" value marks this submission as an ad for PostAdWS.
		prodInfo.put("s", "ad");

		final Map<String, String> finProdInfo = prodInfo;
		// The blocking PostAdWS request runs off the calling thread. Its response is wrapped into
		// a Message and handled by postHandler.
		new Thread() {
			public void run() {
				Looper.prepare();

				PostAdWS feedbackWS = new PostAdWS();
				String submitResp = feedbackWS.request(context, finProdInfo);

				Message msg = new Message();
				MsgWrapper.wrap(submitResp, msg);
				postHandler.sendMessage(msg);

				// The looper is asked to quit before loop() is entered, so loop() does not keep
				// this thread waiting for new messages.
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}

	// *****************************
	private void scanAlipay() {
		// Asks the server about the current paymentId on a background thread; alipayRespHandler
		// decides whether to post, retry or give up.
		new Thread() {
			public void run() {
				CheckoutAlipaySynNoticeWS checkoutReq = new CheckoutAlipaySynNoticeWS();
				String respMsg = checkoutReq.request(context, paymentId);

				Message msg = new Message();
				MsgWrapper.wrap(respMsg, msg);
				alipayRespHandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Waits 500 ms on the calling thread before each retry. The counter goes up only on retries,
	 * so one first check plus up to 10 retries makes at most 11 server checks per payment. Worked:
	 * at a count of 9 a failure retries and makes it 10; the next failure sees 10 < 10 as false
	 * and stops.
	 */
	private void rescanAlipay() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		scanAlipay();
		alipayRespCheckedTimes++;
	}

	/**
	 * Entry point once the form is valid: without a slot code, a dialog closes the screen.
	 * Otherwise, the retry counter is reset and the order goes off to be signed.
	 */
	private void alipay() {
		if (TextUtils.isEmpty(proCode)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("警告").setMessage("需要配置交易类型")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							//
							PostAdActivity.this.finish();
						}
					}).show();
			return;
		}

		// 真实交易
		alipayRespCheckedTimes = 0;
		Map<String, String> paymentMap = this.getAlipayOrderInfo();
		alipaySign(paymentMap);
	}

	/**
	 * The order sent for signing carries only the fixed subject and the slot code; the ad text is
	 * not part of the payment request.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> orderInfo = new HashMap<>();

		// 名字
		orderInfo.put("subject", subject);
		// 广告位代码
		orderInfo.put("pc", proCode);

		return orderInfo;
	}

	/**
	 * Blocking signing request on a background thread, with its response passed to
	 * alipaySignHandler.
	 */
	private void alipaySign(Map<String, String> orderInfo) {
		new Thread() {
			public void run() {
				CheckoutAlipaySignWS signReq = new CheckoutAlipaySignWS();
				String reqResp = signReq.request(context,
						orderInfo);

				Message msg = new Message();
				MsgWrapper.wrap(reqResp, msg);
				alipaySignHandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Takes the signed order string and the payment id from the signing response; if either is
	 * empty, payment is not started.
	 */
	private void alipaySigned(Bundle bData) {
		final String orderInfo = bData.getString("order_info");
		// Stored in the field so that every later scanAlipay call checks this payment.
		paymentId = bData.getString("payment_id");
		if (Utils.isNullOrEmpty(orderInfo)
				|| Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(PostAdActivity.this, "签名失败！",
					Toast.LENGTH_SHORT).show();
			return;
		}

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and
				// reports back through alipayHandler with SDK_PAY_FLAG.
				PayTask alipay = new PayTask(PostAdActivity.this);
				String result = alipay.pay(orderInfo, true);
				// 查账
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
}
