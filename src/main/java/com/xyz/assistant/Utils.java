package com.xyz.assistant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: lenient value conversion, URL encoding, dates, local
 * storage, price JSON, list-in-a-string handling, HTML for WebViews and the Chinese labels of codes.
 * No method throws a checked exception.
 */
public class Utils {

	private static final String UTF_8 = "UTF-8";

	/** The folder of the small text files kept by readFile and saveFile. */
	/** Where readFile and saveFile keep the app's small files: a folder of the shared storage. */
	private static File filesDir() {
		// The folder is not created here; saveFile makes it on its first write.
		return new File(android.os.Environment.getExternalStorageDirectory(), "resourcehunter");
	}

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	/**
	 * Matches from any "<" to the next ">", so text such as "a < b > c" loses "< b >" as if it
	 * were a tag.
	 */
	private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");
	/**
	 * The class admits ")", "'" and "]", so parseUrlLink trims trailing punctuation after a match.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+", Pattern.CASE_INSENSITIVE);
	/**
	 * Only quoted src values with whitespace before "src" are found; an unquoted src is skipped.
	 */
	private static final Pattern IMG_SRC_PATTERN = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

	// ---------------------------------------------------------------- values

	/** True for null and for text that is empty or only blanks. */
	public static boolean isNullOrEmpty(String value) {
		// trim drops every character up to the space, so control characters alone also count as
		// empty.
		return value == null || value.trim().length() == 0;
	}

	/** The trimmed text of a value, or null for null, JSONObject.NULL and blank text. */
	private static String toText(Object value) {
		// Checked by identity because JSONObject.NULL prints as "null", which would otherwise pass
		// as text.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		String text = value.toString().trim();
		return text.length() == 0 ? null : text;
	}

	/** The value as a number, or null when it is missing or does not parse. */
	private static BigDecimal toDecimal(Object value) {
		// A Boolean counts as 1 or 0, so toIntValue(true) gives 1.
		if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String text = toText(value);
		if (text == null) {
			return null;
		}
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The integer part of a number or numeric text ("3.0" gives 3); 0 when it does not parse. */
	public static int toIntValue(Object value) {
		return toIntValue(value, 0);
	}

	/** The integer part of a number or numeric text; dflt when it is missing or does not parse. */
	public static int toIntValue(Object value, int dflt) {
		if (value instanceof Integer) {
			return (Integer) value;
		}
		BigDecimal number = toDecimal(value);
		// The range check comes first because BigDecimal.intValue wraps silently: "3000000000"
		// gives dflt, not a negative number. The whole value is compared, so "2147483647.5" also
		// gives dflt. The fraction is cut toward zero, so "-3.9" gives -3.
		if (number == null || number.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0
				|| number.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0) {
			return dflt;
		}
		return number.intValue();
	}

	/** The integer part as a long; 0 when it does not parse. */
	public static long toLongValue(Object value) {
		return toLongValue(value, 0L);
	}

	/** The integer part as a long; dflt when it is missing or does not parse. */
	public static long toLongValue(Object value, long dflt) {
		// Other Number types go through their text form.
		if (value instanceof Long || value instanceof Integer) {
			return ((Number) value).longValue();
		}
		BigDecimal number = toDecimal(value);
		if (number == null || number.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0
				|| number.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0) {
			return dflt;
		}
		return number.longValue();
	}

	/** The value as a float; 0 when it does not parse. */
	public static float toFloatValue(Object value) {
		BigDecimal number = toDecimal(value);
		// floatValue gives Infinity for values beyond the float range, such as "1e40".
		return number == null ? 0f : number.floatValue();
	}

	/** The value as a double; 0 when it does not parse. */
	public static double toDoubleValue(Object value) {
		BigDecimal number = toDecimal(value);
		return number == null ? 0d : number.doubleValue();
	}

	/** True for "true" (any case) and for a non-zero number such as "1". */
	public static boolean toBooleanValue(String value) {
		String text = toText(value);
		if (text == null) {
			return false;
		}
		if ("true".equalsIgnoreCase(text)) {
			return true;
		}
		// "0.0" gives false, "-1" gives true, and text such as "yes" gives false.
		BigDecimal number = toDecimal(text);
		return number != null && number.signum() != 0;
	}

	/** The value as text; "" for null and JSONObject.NULL. */
	public static String toStringValue(Object value) {
		return toStringValue(value, "");
	}

	/** The value as text; dflt for null, JSONObject.NULL and blank text. */
	public static String toStringValue(Object value, String dflt) {
		if (value == null || value == JSONObject.NULL || value.toString().trim().length() == 0) {
			return dflt;
		}
		// Only the blank check trims; the text returned keeps its spaces, so " a " stays " a ".
		return value.toString();
	}

	/** The amount with two decimals, rounded half up, for example 3 gives "3.00". */
	public static String calculate2(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "0.00";
		}
		// Going through Double.toString makes 2.675 round to "2.68"; new BigDecimal(2.675) holds
		// 2.67499… and would give "2.67". Exponent forms such as 1.0E20 come out in plain digits.
		return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** Two digits for a clock or calendar field, for example 5 gives "05". */
	public static String padZeroValue(int value) {
		// Negative values are not padded: -5 gives "-5".
		return (value >= 0 && value < 10) ? "0" + value : String.valueOf(value);
	}

	/** The rows needed to show count items in cols columns. */
	public static int calRowSize(int count, int cols) {
		if (count <= 0 || cols <= 0) {
			return 0;
		}
		// Rounds up: 7 items in 3 columns take 3 rows.
		return (count + cols - 1) / cols;
	}

	/** True when the text looks like an e-mail address. */
	public static boolean validateEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/** A fresh unique id for an upload session. */
	public static String getSessionId() {
		// 32 hex digits, with the dashes of the UUID text removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ---------------------------------------------------------------- encoding

	/** URL-encodes the text as UTF-8; "" for null. */
	public static String encodeUTF8(String value) {
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder writes a space as "+", not "%20".
			return URLEncoder.encode(value, UTF_8);
		} catch (Exception e) {
			return value;
		}
	}

	/** URL-decodes UTF-8 text; "" for null, and the text itself when it is not validly encoded. */
	public static String decodeUTF8(String value) {
		return decodeUTF8(value, "");
	}

	/** URL-decodes UTF-8 text; dflt for null, and the text itself when it is not validly encoded. */
	public static String decodeUTF8(String value, String dflt) {
		if (value == null) {
			return dflt;
		}
		try {
			// URLDecoder turns "+" into a space and throws on a bad "%" sequence such as "100%",
			// which then comes back unchanged.
			return URLDecoder.decode(value, UTF_8);
		} catch (Exception e) {
			return value;
		}
	}

	/** Undoes the URL-encoding of a stored value such as a price unit ("pu"); "" for null. */
	public static String recoverFromEncode(String value) {
		return decodeUTF8(value, "");
	}

	/** Removes HTML tags and characters outside the basic plane (emoji), putting replacement instead. */
	public static String filterText(String text, String replacement) {
		if (text == null) {
			return "";
		}
		String rep = replacement == null ? "" : replacement;
		// quoteReplacement keeps "$" and "\" in the replacement literal.
		String noTags = TAG_PATTERN.matcher(text).replaceAll(Matcher.quoteReplacement(rep));
		StringBuilder sb = new StringBuilder(noTags.length());
		for (int i = 0; i < noTags.length(); ) {
			int cp = noTags.codePointAt(i);
			// A supplementary character is one surrogate pair, so each emoji gets one replacement,
			// not two.
			if (Character.isSupplementaryCodePoint(cp)) {
				sb.append(rep);
			} else {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- messages and JSON

	/**
	 * Copies every top-level field of a web-service reply into msg.getData() as a String. Nested
	 * objects and arrays become their JSON text, and null becomes "".
	 */
	public static void parseInfoIntoMsg(JSONObject json, Message msg) {
		if (json == null || msg == null) {
			return;
		}
		// Keys already in the bundle stay unless the reply has the same key, which then overwrites
		// them.
		Bundle data = msg.getData();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			// Numbers become text as well, so readers parse them back, for example with
			// toIntValue.
			data.putString(key, (value == null || value == JSONObject.NULL) ? "" : value.toString());
		}
		msg.setData(data);
	}

	/** The text of key in a step object, or null when it is absent or null. */
	public static String getSetInfo(JSONObject obj, String key) {
		// isNull makes a JSON null give null rather than the text "null".
		if (obj == null || key == null || !obj.has(key) || obj.isNull(key)) {
			return null;
		}
		return obj.opt(key).toString();
	}

	/** The "id" of an object as text; "" when the object or the id is missing. */
	public static String getObjId(JSONObject obj) {
		// isNull covers both a missing id and a JSON null, each giving "".
		if (obj == null || obj.isNull("id")) {
			return "";
		}
		return obj.optString("id", "");
	}

	/** The tag titles ("title" of each item) joined by ","; "" for a null or empty array. */
	public static String parseTagSetText(JSONArray tags) {
		StringBuilder sb = new StringBuilder();
		if (tags == null) {
			return "";
		}
		for (int i = 0; i < tags.length(); i++) {
			JSONObject tag = tags.optJSONObject(i);
			// Non-object items and blank titles are skipped, so no doubled commas appear.
			String title = tag == null ? null : toText(tag.opt("title"));
			if (title != null) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(title);
			}
		}
		return sb.toString();
	}

	/**
	 * Puts into out the categories of in that belong to mode (a product type such as
	 * AppConst.TASK): those whose "product_type" (one type or a comma-joined list) names it, and
	 * those that name no type.
	 */
	public static void filterModeCats(JSONArray in, JSONArray out, String mode) {
		if (in == null || out == null) {
			return;
		}
		for (int i = 0; i < in.length(); i++) {
			JSONObject cat = in.optJSONObject(i);
			if (cat == null) {
				continue;
			}
			String types = toText(cat.opt("product_type"));
			// Both sides are lowercased in Locale.US so the match ignores case whatever the device
			// locale. Items are trimmed, so "task, job" names "job". A null mode keeps every
			// category.
			if (types == null || mode == null || containsItems(types.toLowerCase(Locale.US), mode.toLowerCase(Locale.US), ",")) {
				out.put(cat);
			}
		}
	}

	// ---------------------------------------------------------------- lists in a string

	/** The non-blank items of a list kept as one string, split on the literal sep. */
	private static List<String> splitItems(String list, String sep) {
		List<String> items = new ArrayList<String>();
		if (list == null) {
			return items;
		}
		// Pattern.quote makes sep literal; "|" as a regex would split between every character.
		// Empty and blank items are dropped.
		for (String item : list.split(Pattern.quote(sep))) {
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
		return items;
	}

	private static String joinItems(List<String> items, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	/** True when the list, split on sep, holds item. */
	public static boolean containsItems(String list, String item, String sep) {
		if (item == null) {
			return false;
		}
		// The match is exact in case, after trimming.
		return splitItems(list, sep).contains(item.trim());
	}

	/** Adds item at the end of the list unless it is already there. */
	public static String appendItem(String list, String item, String sep) {
		List<String> items = splitItems(list, sep);
		// The result is rebuilt from the trimmed, non-blank items, so even when nothing is added
		// "a, ,b" comes back as "a,b".
		if (item != null && item.trim().length() > 0 && !items.contains(item.trim())) {
			items.add(item.trim());
		}
		return joinItems(items, sep);
	}

	/** Adds item at the front of the list unless it is already there. */
	public static String prependItem(String list, String item, String sep) {
		List<String> items = splitItems(list, sep);
		if (item != null && item.trim().length() > 0 && !items.contains(item.trim())) {
			items.add(0, item.trim());
		}
		return joinItems(items, sep);
	}

	/** Removes every copy of item from the list. */
	public static String removeItem(String list, String item, String sep) {
		List<String> items = splitItems(list, sep);
		if (item != null) {
			// List.remove takes out one copy and returns true, so the loop runs until none is
			// left.
			while (items.remove(item.trim())) {
				// removes all copies
			}
		}
		return joinItems(items, sep);
	}

	// ---------------------------------------------------------------- dates

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentTime() {
		return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	/** The date in the given pattern; "" for a null date or a bad pattern. */
	public static String formatDate(Date date, String pattern) {
		if (date == null || pattern == null) {
			return "";
		}
		try {
			// A new formatter on every call, since SimpleDateFormat is not safe to share between
			// threads. A bad pattern throws IllegalArgumentException, caught here.
			return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
		} catch (Exception e) {
			return "";
		}
	}

	/** Parses text in the given pattern; null when it cannot. */
	public static Date deformat(String text, String pattern) {
		if (isNullOrEmpty(text) || pattern == null) {
			return null;
		}
		try {
			// The parser is lenient and reads only a leading match, so a day 30 of February rolls
			// into March and trailing text is ignored.
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** The date days days later. */
	public static Date dateAfter(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		// A null date counts from now.
		cal.setTime(date == null ? new Date() : date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/** The date minutes minutes later. */
	public static Date minuteAfter(Date date, int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date == null ? new Date() : date);
		cal.add(Calendar.MINUTE, minutes);
		return cal.getTime();
	}

	/** A video length in milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
	public static String getTimeText(long millis) {
		// Negative lengths count as 0 and partial seconds are dropped: 3599999 gives "59:59" and
		// 3600000 gives "1:00:00".
		long seconds = Math.max(0L, millis) / 1000L;
		long hours = seconds / 3600L;
		long minutes = (seconds % 3600L) / 60L;
		long secs = seconds % 60L;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, secs);
	}

	/**
	 * A task time limit (post_time, check_time), given in minutes, in words, for example "90" gives
	 * "1小时30分钟". Text that is not a number is returned as it is; blank gives "".
	 */
	public static String getTimeText(Context context, String minutesText) {
		String text = toText(minutesText);
		if (text == null) {
			return "";
		}
		BigDecimal number = toDecimal(text);
		if (number == null) {
			return text;
		}
		// The fraction is cut off ("90.5" counts as 90). 1500 minutes gives "1天1小时", and zero
		// parts are left out.
		long minutes = number.longValue();
		if (minutes <= 0) {
			return "不限";
		}
		StringBuilder sb = new StringBuilder();
		long days = minutes / (24L * 60L);
		long hours = (minutes % (24L * 60L)) / 60L;
		long mins = minutes % 60L;
		if (days > 0) {
			sb.append(days).append("天");
		}
		if (hours > 0) {
			sb.append(hours).append("小时");
		}
		if (mins > 0) {
			sb.append(mins).append("分钟");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- local storage

	/** The value of key in the app's SharedPreferences named file; "" when absent. */
	public static String readDataFromLocal(Context context, String file, String key) {
		if (context == null || file == null || key == null) {
			return "";
		}
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	/** Stores value under key in the app's SharedPreferences named file. */
	public static void saveDataToLocal(Context context, String file, String key, String value) {
		if (context == null || file == null || key == null) {
			return;
		}
		// commit writes to disk before it returns, so it blocks the calling thread.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** The content of the small text file kept under name; null when it is absent or unreadable. */
	public static String readFile(String name) {
		if (name == null) {
			return null;
		}
		File file = new File(filesDir(), name);
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			// Decoded as UTF-8 to match what saveFile writes.
			return new String(bytes.toByteArray(), UTF_8);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/** Keeps content (null as "") in the small text file named name, replacing what was there. */
	public static void saveFile(String name, String content) {
		if (name == null) {
			return;
		}
		OutputStream out = null;
		try {
			File dir = filesDir();
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			// Opening truncates the file, so a write that fails after this point leaves it empty
			// or partial; the failure is only printed.
			out = new FileOutputStream(new File(dir, name));
			out.write((content == null ? "" : content).getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	// ---------------------------------------------------------------- prices

	/** The first price object of a prices string (objects joined by LesConst.VALUE_SP), or null. */
	private static JSONObject firstPrice(String prices) {
		if (isNullOrEmpty(prices)) {
			return null;
		}
		// The first piece that parses wins, and pieces before it that do not parse are skipped.
		for (String one : prices.split(LesConst.VALUE_SP)) {
			try {
				return new JSONObject(one.trim());
			} catch (Exception e) {
				// tries the next one
			}
		}
		return null;
	}

	/** The amount ("p") of a price JSON string; "" when there is none. */
	public static String getPrice(String prices) {
		JSONObject price = firstPrice(prices);
		if (price == null || price.isNull("p")) {
			return "";
		}
		return price.optString("p", "");
	}

	/** The decoded currency ("pu") of a price JSON string; "" when there is none. */
	public static String getPriceUnit(String prices) {
		JSONObject price = firstPrice(prices);
		if (price == null || price.isNull("pu")) {
			return "";
		}
		return recoverFromEncode(price.optString("pu", ""));
	}

	/**
	 * A prices string as text: each price as currency + amount, plus "/" and the unit name when it
	 * has a unit, or the bargain label "议价" for an amount of 0; several prices are joined by "，".
	 * Text that is not price JSON is returned as it is.
	 */
	public static String parsePrices(String prices) {
		if (isNullOrEmpty(prices)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String one : prices.split(LesConst.VALUE_SP)) {
			JSONObject price;
			try {
				price = new JSONObject(one.trim());
			} catch (Exception e) {
				continue;
			}
			String p = price.isNull("p") ? "" : price.optString("p", "");
			String text;
			// A missing or non-numeric amount counts as 0, so such a price shows the bargain label
			// too.
			if (toDoubleValue(p) == 0) {
				text = "议价";
			} else {
				text = recoverFromEncode(price.optString("pu", "")) + p;
				String unitName = recoverFromEncode(price.optString("un", ""));
				String unit = price.isNull("u") ? "" : price.optString("u", "");
				// A unit name in "un" wins; the unit id in "u" is looked up only when there is
				// none.
				if (isNullOrEmpty(unitName) && !isNullOrEmpty(unit)) {
					unitName = getUnitName(unit, null);
				}
				if (!isNullOrEmpty(unitName)) {
					text += "/" + unitName;
				}
			}
			if (sb.length() > 0) {
				sb.append("，");
			}
			sb.append(text);
		}
		// When no piece parses as JSON, the input comes back unchanged.
		return sb.length() > 0 ? sb.toString() : prices;
	}

	/** A percent offer's price: currentPrice less percent per cent, with two decimals. */
	public static String getOfferPrice(String currentPrice, String percent) {
		double price = toDoubleValue(currentPrice);
		double off = toDoubleValue(percent);
		// For example, 80 less 15 per cent is 80 * 85 / 100, giving "68.00".
		return calculate2(price * (100d - off) / 100d);
	}

	/** The name of a unit id, looked up in the unit list of the server config; the id when unknown. */
	public static String getUnitName(String unitId, Context context) {
		String id = toText(unitId);
		if (id == null) {
			return "";
		}
		// With no user state or no unit list, the id itself is returned.
		JSONArray units = AppConst.userState == null ? null : AppConst.userState.getUnitInfo();
		if (units != null) {
			for (int i = 0; i < units.length(); i++) {
				JSONObject unit = units.optJSONObject(i);
				// Ids match ignoring case, and the first match wins.
				if (unit != null && id.equalsIgnoreCase(unit.optString("id"))) {
					return unit.optString("name", id);
				}
			}
		}
		return id;
	}

	// ---------------------------------------------------------------- labels

	/** The label shown before a price for a pay type. */
	public static String getPayTypeTextLbl(String payType, Context context) {
		if (AppConst.SELL.equalsIgnoreCase(payType)) {
			return "售价";
		} else if (AppConst.BUY.equalsIgnoreCase(payType)) {
			return "预算";
		} else if (AppConst.FROM.equalsIgnoreCase(payType)) {
			return "起价";
		}
		return "价格";
	}

	/** The header of the price input for a pay type. */
	public static String getPayTypeText(String payType, Context context) {
		if (AppConst.SELL.equalsIgnoreCase(payType)) {
			return "出售价格";
		} else if (AppConst.BUY.equalsIgnoreCase(payType)) {
			return "求购预算";
		} else if (AppConst.FROM.equalsIgnoreCase(payType)) {
			return "起始价格";
		}
		return "价格";
	}

	/** The shelf state of an item (LesConst.ITEM_*); "" when unknown. */
	public static String getItemTag(Context context, int onShelf) {
		switch (onShelf) {
			case LesConst.ITEM_OFF:
				return "已下架";
			case LesConst.ITEM_ON:
				return "已上架";
			case LesConst.ITEM_SUSPENDED:
				return "已暂停";
			case LesConst.ITEM_REFUND_CHECKING:
				return "退款审核中";
			default:
				return "";
		}
	}

	/** The words of an order status (LesConst.ORDER_*); "" when unknown. */
	private static String getOrderStatusWords(int status) {
		switch (status) {
			case LesConst.ORDER_UNACCEPTED:
				return "待接受";
			case LesConst.ORDER_ACCEPTED:
				return "已接受";
			case LesConst.ORDER_PREPARING:
				return "进行中";
			case LesConst.ORDER_DELIVERING:
				return "交付中";
			case LesConst.ORDER_FINISHED:
				return "已完成";
			case LesConst.ORDER_CANCELED:
				return "已取消";
			case LesConst.ORDER_CHECKING:
				return "审核中";
			case LesConst.ORDER_APPROVED:
				return "审核通过";
			case LesConst.ORDER_NOT_APPROVED:
				return "审核未通过";
			case LesConst.ORDER_REJECTED:
				return "已拒绝";
			case LesConst.ORDER_REFUND:
				return "已退款";
			case LesConst.ORDER_FAILED:
				return "已失败";
			case LesConst.ORDER_UNPAY:
				return "待付款";
			default:
				return "";
		}
	}

	/** The state of a price offer, which uses the order codes (LesConst.ORDER_*); "" when unknown. */
	public static String getOfferText(Context context, int status) {
		return getOrderStatusWords(status);
	}

	/** The text of a feed entry's tag: an order status code in words, other text URL-decoded. */
	public static String parseFeedTagText(Context context, String feedTag) {
		String tag = toText(feedTag);
		if (tag == null) {
			return "";
		}
		// A code with no words, such as "99", is shown as its digits.
		if (tag.matches("-?\\d+")) {
			String words = getOrderStatusWords(toIntValue(tag));
			return words.length() > 0 ? words : tag;
		}
		// Decoding turns "+" into a space.
		return decodeUTF8(tag, "");
	}

	/** The name of a step type ("step0".."step5"); "" when unknown. */
	public static String getStepTag(String tag, Context context) {
		if ("step0".equalsIgnoreCase(tag)) {
			return "打开链接";
		} else if ("step1".equalsIgnoreCase(tag)) {
			return "图文说明";
		} else if ("step2".equalsIgnoreCase(tag)) {
			return "扫描二维码";
		} else if ("step3".equalsIgnoreCase(tag)) {
			return "复制数据";
		} else if ("step4".equalsIgnoreCase(tag)) {
			return "上传截图";
		} else if ("step5".equalsIgnoreCase(tag)) {
			return "填写信息";
		}
		return "";
	}

	/** The name of a recommendation role (AppConst.ASSISTANT etc.); "" when unknown. */
	public static String getRoleText(Context context, String role) {
		if (AppConst.ASSISTANT.equalsIgnoreCase(role)) {
			return "助理";
		} else if (AppConst.RESOURCE.equalsIgnoreCase(role)) {
			return "资源方";
		} else if (AppConst.DEMAND.equalsIgnoreCase(role)) {
			return "需求方";
		} else if (AppConst.HUNTER.equalsIgnoreCase(role)) {
			return "猎手";
		} else if (AppConst.RECOMMENDER.equalsIgnoreCase(role)) {
			return "推荐人";
		}
		return "";
	}

	/** The type of a value stuff item in words; other types are returned as they are. */
	public static String parseValueStuffTypeText(Context context, String type) {
		if (AppConst.RESOURCE.equalsIgnoreCase(type)) {
			return "资源";
		} else if (AppConst.DEMAND.equalsIgnoreCase(type)) {
			return "需求";
		} else if (AppConst.DIGITAL.equalsIgnoreCase(type)) {
			return "数字资源";
		} else if (AppConst.TASK.equalsIgnoreCase(type)) {
			return "任务";
		} else if (AppConst.JOB.equalsIgnoreCase(type)) {
			return "工作";
		}
		return type == null ? "" : type;
	}

	/**
	 * A task's max_count in words: "n" is n times per person, "n-d" n times per person every d days
	 * ("1-1" once a day); blank or 0 is no limit.
	 */
	public static String getMaxCountText(String maxCount, Context context) {
		String text = toText(maxCount);
		if (text == null) {
			return "不限";
		}
		// "3-7" is 3 times every 7 days. A day part of 0 or non-numeric falls back to the plain
		// per-person text, so "2-0" reads as 2 times per person.
		String[] parts = text.split("-");
		int count = toIntValue(parts[0]);
		if (count <= 0) {
			return "不限";
		}
		if (parts.length > 1) {
			int days = toIntValue(parts[1]);
			if (days == 1) {
				return "每人每天限" + count + "次";
			} else if (days > 1) {
				return "每人每" + days + "天限" + count + "次";
			}
		}
		return "每人限" + count + "次";
	}

	/** A task's supported platforms (comma-joined codes) in words; blank is no limit. */
	public static String getSupportsText(String supports) {
		List<String> items = splitItems(supports, ",");
		if (items.isEmpty()) {
			return "不限";
		}
		List<String> words = new ArrayList<String>();
		for (String item : items) {
			if ("android".equalsIgnoreCase(item)) {
				words.add("安卓");
			} else if ("ios".equalsIgnoreCase(item)) {
				words.add("苹果");
			} else if ("pc".equalsIgnoreCase(item)) {
				words.add("电脑");
			} else {
				// Unknown codes are shown URL-decoded.
				words.add(decodeUTF8(item, ""));
			}
		}
		return joinItems(words, "、");
	}

	// ---------------------------------------------------------------- HTML and web views

	/**
	 * Plain text made safe to put into HTML: "&", "<" and ">" are escaped. Quotes are kept, so
	 * parseUrlLink still finds links that stand next to them.
	 */
	public static String escapeHtml(String text) {
		// "&" is replaced first, so the "&" of the new "&lt;" and "&gt;" is not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The distinct http(s) links written as plain text in an HTML fragment, skipping those inside
	 * tags (img src etc.) and inside links already made.
	 */
	public static List<String> parseUrlLink(String html) {
		List<String> links = new ArrayList<String>();
		if (html == null) {
			return links;
		}
		Matcher tags = TAG_PATTERN.matcher(html);
		int start = 0;
		boolean inAnchor = false;
		while (true) {
			boolean found = tags.find();
			int end = found ? tags.start() : html.length();
			// Only text between tags is searched, and none inside an open a element.
			if (!inAnchor && end > start) {
				Matcher url = URL_PATTERN.matcher(html.substring(start, end));
				while (url.find()) {
					// Trailing punctuation is stripped, so a link followed by ")." loses both
					// characters.
					String link = url.group().replaceAll("[.,;:!?)'\\]]+$", "");
					if (!links.contains(link)) {
						links.add(link);
					}
				}
			}
			if (!found) {
				break;
			}
			String tag = tags.group().toLowerCase(Locale.US);
			// Matches "<a " and "<a>" but not tags such as "<abbr>".
			if (tag.matches("<a[\\s>].*")) {
				inAnchor = true;
			} else if (tag.startsWith("</a")) {
				inAnchor = false;
			}
			start = tags.end();
		}
		return links;
	}

	/** A link as a clickable anchor that shows the link itself. */
	public static String formatUrlLink(String link) {
		if (link == null) {
			return "";
		}
		// A quote becomes %22 so it cannot end the href attribute early.
		return "<a href=\"" + link.replace("\"", "%22") + "\">" + link + "</a>";
	}

	/** The link with "http://" put in front when it has no scheme. */
	public static String filterHttp(String url) {
		if (url == null) {
			return "";
		}
		String link = url.trim();
		if (link.length() == 0 || link.contains("://")) {
			return link;
		}
		if (link.startsWith("//")) {
			return "http:" + link;
		}
		return "http://" + link;
	}

	/** Wraps an HTML fragment in a page with the app's styles for a WebView (images fit the width). */
	public static String addCss(String html) {
		// The viewport makes the page as wide as the device; break-all lets long links wrap
		// instead of widening the page.
		return "<html><head><meta charset=\"utf-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"/>"
				+ "<style>body{margin:0;padding:0;font-size:15px;line-height:1.6;color:#333;"
				+ "word-wrap:break-word;word-break:break-all;}"
				+ "img{max-width:100%;height:auto;}a{color:#1e88e5;}</style></head><body>"
				+ (html == null ? "" : html) + "</body></html>";
	}

	/** Sets up a WebView that shows HTML text: UTF-8, JavaScript on, no zoom and no scroll bars. */
	public static void formatWebView(WebView webView) {
		if (webView == null) {
			return;
		}
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName(LesConst.UTF_8);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
	}

	/** The src of every img tag in an HTML fragment, in order. */
	public static List<String> filterOutImgList(String html) {
		List<String> srcs = new ArrayList<String>();
		if (html == null) {
			return srcs;
		}
		Matcher m = IMG_SRC_PATTERN.matcher(html);
		while (m.find()) {
			// The src is kept as written, so it may still be relative or hold HTML entities.
			srcs.add(m.group(1).trim());
		}
		return srcs;
	}

	/**
	 * The photos that are on the site (LesConst.WEBSITE_ROOT, or relative paths), as paths
	 * relative to the site root; photos of other sites are left out.
	 */
	public static List<String> filterOutSitePhoto(List<String> photos) {
		List<String> sitePhotos = new ArrayList<String>();
		if (photos == null) {
			return sitePhotos;
		}
		String root = LesConst.WEBSITE_ROOT;
		for (String photo : photos) {
			if (isNullOrEmpty(photo)) {
				continue;
			}
			String path = photo.trim();
			// A literal, case-sensitive prefix test, so the same site written another way (another
			// scheme or host form) is left out. The root ends in "/", so the result has no leading
			// slash, like the relative paths below.
			if (path.startsWith(root)) {
				sitePhotos.add(path.substring(root.length()));
			} else if (!path.contains("://") && !path.startsWith("//") && !path.startsWith("data:")) {
				sitePhotos.add(path.startsWith("/") ? path.substring(1) : path);
			}
		}
		return sitePhotos;
	}

	/** Fills box with five star images, as many lit as the rating (rounded); blank leaves it empty. */
	public static void setStarImage(String stars, LinearLayout box) {
		if (box == null) {
			return;
		}
		// Cleared first so repeated calls do not stack stars.
		box.removeAllViews();
		if (isNullOrEmpty(stars)) {
			return;
		}
		// Rounded half up: "3.5" lights 4 and "2.4" lights 2. Values above 5 light all five, and
		// non-numeric text still shows five unlit stars.
		long lit = Math.round(toDoubleValue(stars));
		for (int i = 0; i < 5; i++) {
			ImageView star = new ImageView(box.getContext());
			star.setImageResource(i < lit ? android.R.drawable.star_on : android.R.drawable.star_off);
			box.addView(star, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	// ---------------------------------------------------------------- views

	/** The width of the activity's screen in pixels. */
	public static int getWindowWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/** A tab's label without its "(n)" count. */
	public static String getTabRawText(TextView tabView) {
		String text = tabView.getText().toString();
		// Cuts at the first "(", so a label that holds "(" itself is cut there too.
		int open = text.indexOf('(');
		return open >= 0 ? text.substring(0, open) : text;
	}

	/** The n of a tab's "(n)" count; 0 when there is none. */
	public static int getTabStatsCount(TextView tabView) {
		String text = tabView.getText().toString();
		int open = text.indexOf('(');
		if (open < 0) {
			return 0;
		}
		int close = text.indexOf(')', open);
		// With no ")" the rest of the text is read; a count that is not a number gives 0.
		return toIntValue(close > open ? text.substring(open + 1, close) : text.substring(open + 1));
	}
}
