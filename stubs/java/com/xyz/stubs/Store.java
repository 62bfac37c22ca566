package com.xyz.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory data of the stand-in web service (see {@link WebServiceStub}), seeded from the test resource
 * "seed.json". Callers lock the instance while they read or change it.
 */
final class Store {
	/** Texts of the order/contract status ints (LesConst.ORDER_UNACCEPTED = 0 ... ORDER_UNPAY = 12). */
	static final String[] STATUS_TEXT = {"待接受", "已接受", "准备中", "交付中", "已完成", "已取消", "审核中",
			"审核通过", "审核未通过", "已拒绝", "退款", "失败", "待支付"};
	static final int UNACCEPTED = 0, SHELF_ON = 1;

	static final class User {
		long uid, bizId;
		String name, password, phone, photo, membershipExpire, blockers, blackList, city, code, story, regDate;
		int isMember, quality, points, level, certVerified, myDigital;
		JSONArray tags = new JSONArray();
		final List<Long> photoIds = new ArrayList<>();
		/** The users this one follows; the post balance task fees are paid from (ProductRoutes). */
		final Set<Long> follows = new HashSet<>();
		java.math.BigDecimal postBalance = java.math.BigDecimal.ZERO;
	}

	static final class Product {
		long id, adderId;
		String addTime, productType, itemType, payType, title, price, bonus, tags, category, maxCount;
		int inventory, shelf = SHELF_ON;
		JSONArray covers = new JSONArray();
		final Set<Long> likers = new HashSet<>(), favers = new HashSet<>();
		/** What the product screens show beyond the row (ProductRoutes): the form's other fields by their keys
		 * ("qualification", "trade_type", "recharge", "supports", ...), detail photos, video, views, reviews. */
		String desc = "", videoUrl = "";
		final JSONObject more = new JSONObject();
		JSONArray photos = new JSONArray();
		int views, rechargePayed;
		/** Review field ("title", "desc", ...) -> user -> "good" | "normal" | "bad". */
		final Map<String, Map<Long, String>> reviews = new LinkedHashMap<>();
	}

	static final class Order {
		long id, buyerId, proId;
		String orderNo, applyType, note, addTime;
		int status, quantity;
		/** The task steps' data the applicant filled in ("step{i}_data", "step{i}_image"). */
		final JSONObject values = new JSONObject();
		/** The step photos the applicant uploaded, as the task page reads them ("id", "url", "url_original"). */
		final JSONArray photos = new JSONArray();
	}

	static final class Contract {
		long id, partyA, partyB;
		String title, desc, begin, end, price, applyType;
		int status;
		long adderId, recommendId;
		String addTime;
		/** Steps [{tag, note, data?, sample?, result?}] and the sample / result photos [{id, url, url_original}]. */
		JSONArray steps = new JSONArray(), photos = new JSONArray(), executePhotos = new JSONArray();
	}

	static final class Message {
		long to, time;
		boolean sys;
	}

	static final class Photo {
		long id, uid;
		String name, contentType, url;
		byte[] data;
	}

	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Long, Product> products = new LinkedHashMap<>();
	final Map<Long, Order> orders = new LinkedHashMap<>();
	final Map<Long, Contract> contracts = new LinkedHashMap<>();
	final List<Message> messages = new ArrayList<>();
	final Map<Long, Photo> photos = new HashMap<>();
	final Map<String, Long> sessions = new HashMap<>();
	/** Searched keyword -> {id, count}, in first-searched order. */
	final Map<String, long[]> keywords = new LinkedHashMap<>();
	final JSONArray categories, currency, units;
	final JSONObject payInfo;
	final String weiboInfo, weixinInfo, htmlDesc, recheckDays;
	String versionName;
	private long nextId = 1000;
	/** Reports on items (ProductRoutes): {item_id, type, detail, uid}. Upload session id -> percent done. */
	final List<JSONObject> flags = new ArrayList<>();
	final Map<String, Integer> uploads = new HashMap<>();

	/** Loads seed.json from the classpath; "{site}" in it becomes the website root. */
	Store(String site) throws IOException {
		JSONObject seed;
		try (InputStream in = Store.class.getClassLoader().getResourceAsStream("seed.json")) {
			if (in == null) throw new IOException("seed.json is not on the classpath");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			seed = new JSONObject(buf.toString(StandardCharsets.UTF_8).replace("{site}", site));
		} catch (JSONException e) {
			throw new IOException("seed.json: " + e.getMessage(), e);
		}
		try {
			JSONObject ver = seed.getJSONObject("app_version");
			versionName = ver.getString("version_name");
			htmlDesc = ver.getString("html_desc");
			recheckDays = ver.getString("recheck_days");
			weiboInfo = seed.getString("weibo_api_info");
			weixinInfo = seed.getString("weixin_api_info");
			payInfo = seed.getJSONObject("pay_info");
			currency = seed.getJSONArray("currency");
			units = seed.getJSONArray("unit_set");
			categories = seed.getJSONArray("categories");
			loadRows(seed);
			shops = seed.getJSONArray("shops");
			recommendMembers = seed.getJSONArray("recommend_members");
		} catch (JSONException e) {
			throw new IOException("seed.json: " + e.getMessage(), e);
		}
	}

	private void loadRows(JSONObject seed) throws JSONException {
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.uid = o.getLong("uid");
			u.name = o.getString("name");
			u.password = o.getString("password");
			u.phone = o.optString("phone");
			u.photo = o.optString("photo");
			JSONArray tags = o.optJSONArray("tags");
			for (int t = 0; tags != null && t < tags.length(); t++) u.tags.put(new JSONObject().put("title", tags.getString(t)));
			u.isMember = o.optInt("is_member");
			u.membershipExpire = o.optString("membership_expire");
			u.blockers = o.optString("blockers");
			u.blackList = o.optString("black_list");
			u.quality = o.optInt("transaction_quality");
			u.city = o.optString("city");
			u.code = o.optString("code", u.name);
			u.points = o.optInt("points");
			u.level = o.optInt("level");
			u.regDate = o.optString("reg_date", today());
			u.story = o.optString("story");
			u.certVerified = o.optInt("certification_verified");
			u.myDigital = o.optInt("my_digital");
			u.bizId = o.optLong("biz_id");
			u.postBalance = new java.math.BigDecimal(o.optString("post_balance", "0"));
			users.put(u.uid, u);
		}
		a = seed.getJSONArray("products");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Product p = new Product();
			p.id = o.getLong("id");
			p.adderId = o.getLong("adder_id");
			p.addTime = o.getString("add_time");
			p.productType = o.getString("product_type");
			p.itemType = o.getString("item_type");
			p.payType = o.getString("pay_type");
			p.title = o.getString("title");
			p.price = o.get("price").toString();
			p.bonus = o.opt("bonus") == null ? "" : o.get("bonus").toString();
			p.tags = o.optString("tags");
			p.category = o.optString("category");
			p.maxCount = o.optString("max_count");
			p.inventory = o.optInt("inventory");
			p.shelf = o.optInt("shelf", SHELF_ON);
			if (o.optJSONArray("cover_photos") != null) p.covers = o.getJSONArray("cover_photos");
			if (o.optJSONArray("photos") != null) p.photos = o.getJSONArray("photos");
			JSONObject more = o.optJSONObject("more");
			for (java.util.Iterator<String> k = more == null ? null : more.keys(); k != null && k.hasNext();) {
				String key = k.next();
				p.more.put(key, more.get(key));
			}
			products.put(p.id, p);
		}
		a = seed.optJSONArray("likes");
		for (int i = 0; a != null && i < a.length(); i++) products.get(a.getJSONObject(i).getLong("pro_id")).likers.add(a.getJSONObject(i).getLong("uid"));
		a = seed.optJSONArray("favorites");
		for (int i = 0; a != null && i < a.length(); i++) products.get(a.getJSONObject(i).getLong("pro_id")).favers.add(a.getJSONObject(i).getLong("uid"));
		a = seed.getJSONArray("orders");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Order r = new Order();
			r.id = o.getLong("id");
			r.buyerId = o.getLong("buyer_id");
			r.proId = o.getLong("pro_id");
			r.applyType = o.getString("apply_type");
			r.status = o.getInt("status");
			r.quantity = o.optInt("quantity", 1);
			r.note = o.optString("note");
			r.addTime = o.getString("add_time");
			r.orderNo = "RH" + r.id;
			orders.put(r.id, r);
		}
		a = seed.getJSONArray("contracts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Contract c = new Contract();
			c.id = o.getLong("id");
			c.partyA = o.getLong("contractor_a");
			c.partyB = o.getLong("contractor_b");
			c.title = o.optString("title");
			c.desc = o.optString("desc");
			c.begin = o.getString("begin_time");
			c.end = o.getString("end_time");
			c.price = o.get("price").toString();
			c.applyType = o.optString("apply_type");
			c.status = o.getInt("status");
			c.adderId = o.optLong("adder_id", c.partyA);
			c.recommendId = o.optLong("recommend_id");
			c.addTime = o.optString("add_time", c.begin);
			contracts.put(c.id, c);
		}
		a = seed.getJSONArray("messages");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Message m = new Message();
			m.to = o.getLong("to");
			m.sys = o.optInt("sys") == 1;
			m.time = parseTime(o.getString("time"), 0);
			messages.add(m);
		}
	}

	synchronized long newId() {
		return ++nextId;
	}

	User userByName(String name) {
		for (User u : users.values()) if (u.name.equals(name)) return u;
		return null;
	}

	static String statusText(int status) {
		return status >= 0 && status < STATUS_TEXT.length ? STATUS_TEXT[status] : "";
	}

	/** A product row as ProductListRowAdapter reads it; "liked" is for the viewer (null = nobody signed in). */
	JSONObject productRow(Product p, User viewer) throws JSONException {
		User adder = users.get(p.adderId);
		int linking = 0, recommend = 0;
		for (Order o : orders.values()) {
			if (o.proId != p.id) continue;
			if ("recommend".equals(o.applyType)) recommend++; else linking++;
		}
		return new JSONObject().put("id", String.valueOf(p.id)).put("adder_id", String.valueOf(p.adderId))
				.put("adder_name", adder == null ? "" : adder.name).put("adder_photo", adder == null ? "" : adder.photo)
				.put("add_time", p.addTime).put("item_type", p.itemType).put("pay_type", p.payType).put("title", p.title)
				.put("price", p.price).put("tags", p.tags).put("bonus", p.bonus)
				.put("likes_count", String.valueOf(p.likers.size()))
				.put("liked", viewer != null && p.likers.contains(viewer.uid) ? "1" : "0")
				.put("product_type", p.productType).put("hasOldStepData", "0").put("cover_photos", p.covers.toString())
				.put("inventory", String.valueOf(p.inventory)).put("recommend_count", String.valueOf(recommend))
				.put("linking_count", String.valueOf(linking)).put("category", p.category);
	}

	String catNames(String ids) throws Exception {
		List<String> names = new ArrayList<>();
		for (String id : ids.split(","))
			for (int i = 0; i < categories.length(); i++) {
				JSONArray kids = categories.getJSONObject(i).optJSONArray("children");
				for (int j = -1; j < (kids == null ? 0 : kids.length()); j++) {
					JSONObject c = j < 0 ? categories.getJSONObject(i) : kids.getJSONObject(j);
					if (c.optString("id").equals(id.trim())) names.add(c.optString("name"));
				}
			}
		return String.join(" ", names);
	}

	String catIds(Product p) {
		return p.more.optString("cat_ids", p.category == null ? "" : p.category);
	}

	/** A contractor as MyContractsAdapter reads it. */
	JSONObject party(long uid) throws JSONException {
		User u = users.get(uid);
		return new JSONObject().put("id", String.valueOf(uid)).put("name", u == null ? "" : u.name)
				.put("avatar", u == null ? "" : u.photo);
	}

	/** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" or epoch millis; else the fallback. */
	static long parseTime(String s, long fallback) {
		if (s == null || s.trim().isEmpty()) return fallback;
		s = s.trim();
		if (s.matches("\\d{10,}")) return Long.parseLong(s);
		for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(pattern);
				f.setLenient(false);
				return f.parse(s).getTime();
			} catch (ParseException ignored) {
			}
		}
		return fallback;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Seeded shops [{id, uid, biz_type, name, status}] and recommendation members [{order_id, uid, role}], for RecommendRoutes. */
	JSONArray shops, recommendMembers;
}
