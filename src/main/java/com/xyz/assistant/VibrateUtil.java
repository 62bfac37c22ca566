package com.xyz.assistant;

import android.content.Context;
import android.os.Vibrator;

public class VibrateUtil {

	/**
	 * 使手机震动milliseconds毫秒
	 * @param context 应用的上下文
	 * @param milliseconds 需要震动多少毫秒
	 */
	public static void vibrate(Context context, long milliseconds) {
		// Needs the VIBRATE permission. The hasVibrator check makes this call a no-op on devices
		// without a vibrator.
		Vibrator vib = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (vib.hasVibrator()) {
			vib.vibrate(milliseconds);
		}
	}

	/**
	 * 按照指定的模式去动
	 * @param context 应用的上下文
	 * @param pattern 震动频率长短等模式设置
	 * @param isRepeat 从pattern中哪个下标开始重复，-1表示不重复
	 */
	public static void vibrate(Context context, long[] pattern, int isRepeat) {
		Vibrator vib = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (vib.hasVibrator()) {
			// isRepeat is an index into pattern; -1 plays the pattern once, and any other index
			// repeats until cancel is called.
			vib.vibrate(pattern, isRepeat);
		}
	}

	/**
	 * 取消震动
	 * @param context 应用的上下文
	 */
	public static void virateCancel(Context context) {
		// Unlike the methods above, there is no hasVibrator check before cancelling.
		Vibrator vib = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vib.cancel();
	}

}
