/*
 * Turns a raw server response string into an Android Message. A null response sets a
 * connection-unavailable code and error text; otherwise the JSON "successFlag" decides between YES
 * and NO, and Utils.parseInfoIntoMsg copies the rest into msg.
 */
package com.xyz.assistant;

import android.os.Message;

import com.xyz.app.constant.LesConst;

import org.json.JSONObject;

public class MsgWrapper {

	public static void wrap(String res, Message msg) {
		try {
			if (res == null) {
				msg.what = LesConst.CONN_UNAVAILABLE;
				msg.getData().putString(LesConst.ERROR_MSG, "连接不畅，请稍后重试");
				return;
			}

			JSONObject json = new JSONObject(res);
			// 业务调用成功判断
			if ("Success".equals(String.valueOf(json.get("successFlag")))) {
				msg.what = LesConst.YES;
			}
			// 业务失败
			else {
				msg.what = LesConst.NO;
			}
			Utils.parseInfoIntoMsg(json, msg);
		} catch (Exception e) {
			// A parse failure is only printed, and msg.what keeps whatever value it had before.
			e.printStackTrace();
		}
	}
}
