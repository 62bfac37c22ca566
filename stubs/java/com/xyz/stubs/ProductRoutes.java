/*
 * Stand-in routes of the product area (see WebServiceStub): posting and editing a product with its photos and video,
 * the upload progress, viewing it (/app/item, its relatives, reviews, reports, following the poster), the completion
 * steps (product type, categories, base info, the task fee paid from the post balance), the task steps of an order,
 * all categories as text, the top items and the ads slot. Everything is worked out from the Store; a product posted
 * here is the one /app/search, /app/addfavorite, /app/buy and /app/checkout (in WebServiceStub) see.
 */
package com.xyz.stubs;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductRoutes {
	private static final String[] REVIEW_VALUES = {"good", "normal", "bad"};
	/** Form fields kept as sent (additem key -> item_info key). */
	private static final String[][] MORE = {{"boundary_prices", "boundary_price"}, {"price_ori", "price_ori"},
			{"country_id", "country_id"}, {"prov_id", "prov_id"}, {"city_id", "city_id"}, {"county_id", "county_id"},
			{"address1", "address"}, {"neighbor", "neighbor_ids"}, {"dfee", "deliveryFee"}, {"max_count", "max_count"},
			{"supports", "supports"}, {"post_time", "post_time"}, {"check_time", "check_time"}, {"recharge", "recharge"},
			{"time_begins_date", "time_begins_date"}, {"time_begins_time", "time_begins_time"},
			{"time_ends_date", "time_ends_date"}, {"time_ends_time", "time_ends_time"}, {"support_offer", "support_offer"},
			{"auction_step_price", "auction_step_price"}, {"auction_begins_date", "auction_begins_date"},
			{"auction_begins_time", "auction_begins_time"}, {"auction_ends_date", "auction_ends_date"},
			{"auction_ends_time", "auction_ends_time"}, {"biz_id", "biz_id"}, {"circle_id", "circle_id"}};
	/** item_info keys the screens read that a product may not have: "" until set. */
	private static final String[] BLANK = {"qualification", "trade_type", "supports", "post_time", "check_time", "max_count",
			"boundary_price", "price_ori", "deliveryFee", "address", "prov_id", "city_id", "county_id", "country_id",
			"neighbor_ids", "loc", "recommend_desc", "trade_reason_desc", "new_percentage", "item_new", "support_offer",
			"support_check", "auction_step_price", "auction_begins_date", "auction_begins_time", "auction_ends_date",
			"auction_ends_time", "auction_next_price", "first_auction", "before_after_text", "time_begins_date",
			"time_begins_time", "time_ends_date", "time_ends_time", "links", "city", "prov", "country", "neighbors",
			"post_date_passed", "lottery_result", "time_before_after_text"};

	private final WebServiceStub ws;
	private final Store store;

	ProductRoutes(WebServiceStub ws) {
		this.ws = ws;
		this.store = ws.store;
		Map<String, WebServiceStub.Handler> r = ws.routes;
		r.put("/app/additem", this::addItem);
		r.put("/app/uploaditemphotos", this::uploadPhotos);
		r.put("/app/updateitemphotos", this::updatePhotos);
		r.put("/app/uploaditemvideo", this::uploadVideo);
		r.put("/app/updateitemvideo", this::updateVideo);
		r.put("/app/uploadprogress", this::uploadProgress);
		r.put("/app/item", this::item);
		r.put("/app/item/relatives", this::relatives);
		r.put("/app/addreview", this::addReview);
		r.put("/ads/load", this::ads);
		r.put("/allcategories", this::allCategories);
		r.put("/users/item/follow", this::follow);
		r.put("/profile/app/updatebaseinfo", this::updateBaseInfo);
		r.put("/profile/app/updatecategory", this::updateCategory);
		r.put("/profile/app/updateproducttype", this::updateProductType);
		r.put("/profile/rechargefrombalance", this::rechargeFromBalance);
		r.put("/profile/orders/updordervalueset", this::updateOrderValues);
		r.put("/profile/orders/uploadorderphotos", this::uploadOrderPhotos);
	}

	private static String or(String s, String dflt) {
		return s.isEmpty() || s.equals("null") ? dflt : s;
	}

	/** The signed-in poster's product named by key. */
	private Store.Product mine(WebServiceStub.Req r, String key) throws Exception {
		Store.User u = r.login();
		Store.Product p = ws.product(r.id(key));
		if (p.adderId != u.uid) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "无权操作");
		return p;
	}

	// ---------------------------------------------------------------- posting

	private JSONObject addItem(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		String title = r.s("title");
		if (title.isEmpty()) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "请填写标题");
		if (r.s("cat").isEmpty()) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "请选择分类");
		if (WebServiceStub.priceOf(r.s("prices")).signum() < 0 || r.s("prices").isEmpty())
			throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "请填写价格");
		Store.Product p;
		if (!r.s("pro_id").isEmpty()) {
			p = mine(r, "pro_id");
		} else {
			p = new Store.Product();
			p.id = store.newId();
			p.adderId = u.uid;
			p.addTime = Store.now();
			store.products.put(p.id, p);
		}
		String[] cats = r.s("cat").split(",");
		p.category = cats[0].trim();
		p.more.put("cat_ids", r.s("cat"));
		p.title = title;
		p.desc = r.s("desc");
		p.tags = r.s("tags");
		p.price = r.s("prices");
		p.bonus = or(r.s("bonus"), "");
		p.inventory = r.i("inventory", 1);
		p.itemType = r.s("item_type");
		p.payType = r.s("pay_type");
		p.productType = or(r.s("product_type"), "digital");
		p.maxCount = or(r.s("max_count"), "");
		for (String[] k : MORE) p.more.put(k[1], or(r.s(k[0]), ""));
		return WebServiceStub.ok().put("item_id", String.valueOf(p.id));
	}

	private JSONObject uploadPhotos(WebServiceStub.Req r) throws Exception {
		Store.User u = ws.uploader(r);
		Store.Product p = ws.product(r.id("pro_id"));
		if (p.adderId != u.uid) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "无权操作");
		List<String> ids = new ArrayList<>();
		for (WebServiceStub.Part f : r.files) ids.add(String.valueOf(ws.savePhoto(u, f, "pro/" + p.id).id));
		return WebServiceStub.ok().put("result_set", new JSONArray().put(String.join(",", ids)));
	}

	private JSONObject updatePhotos(WebServiceStub.Req r) throws Exception {
		Store.Product p = mine(r, "pro_id");
		for (String s : r.s("pro_photos").split("[,\\s]+")) {
			if (s.isEmpty()) continue;
			Store.Photo ph = store.photos.get(Long.valueOf(s));
			if (ph == null || ph.uid != p.adderId) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "照片不存在: " + s);
			p.photos.put(new JSONObject().put("id", s).put("url", ph.url).put("url_original", ph.url));
			if (p.covers.length() == 0) p.covers.put(new JSONObject().put("url", ph.url));
		}
		return WebServiceStub.ok();
	}

	private JSONObject uploadVideo(WebServiceStub.Req r) throws Exception {
		Store.User u = ws.uploader(r);
		Store.Photo v = ws.savePhoto(u, r.files.get(0), "video/" + u.uid);
		store.uploads.put(r.s("session_id"), 100);
		return WebServiceStub.ok().put("result_set", new JSONArray().put(URLEncoder.encode(v.url, StandardCharsets.UTF_8)));
	}

	private JSONObject updateVideo(WebServiceStub.Req r) throws Exception {
		Store.Product p = mine(r, "pro_id");
		p.videoUrl = r.s("video_url");
		return WebServiceStub.ok();
	}

	private JSONObject uploadProgress(WebServiceStub.Req r) throws Exception {
		int done = store.uploads.getOrDefault(r.s("session_id"), 0);
		return WebServiceStub.ok().put("progress_obj", new JSONObject().put("session_id", r.s("session_id")).put("percent", done));
	}

	// ---------------------------------------------------------------- viewing

	private JSONArray reviews(Store.Product p, Store.User viewer) throws Exception {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Map<Long, String>> e : p.reviews.entrySet()) {
			int[] n = new int[3];
			for (String v : e.getValue().values()) n[Arrays.asList(REVIEW_VALUES).indexOf(v)]++;
			String my = viewer == null ? null : e.getValue().get(viewer.uid);
			a.put(new JSONObject().put("name", e.getKey()).put("reviewed", my == null ? "0" : "1").put("review", my == null ? "" : my)
					.put("good_review", String.valueOf(n[0])).put("normal_review", String.valueOf(n[1]))
					.put("bad_review", String.valueOf(n[2])).put("stats_review", String.valueOf(n[0] - n[2])));
		}
		return a;
	}

	private JSONObject itemInfo(Store.Product p, Store.User viewer) throws Exception {
		Store.User adder = store.users.get(p.adderId);
		JSONObject i = new JSONObject();
		for (String k : BLANK) i.put(k, "");
		i.put("recharge", "0").put("hasOldStepData", "0").put("step_count", "0");
		for (java.util.Iterator<String> k = p.more.keys(); k.hasNext();) {
			String key = k.next();
			i.put(key, p.more.get(key));
		}
		int linking = 0, recommend = 0;
		for (Store.Order o : store.orders.values()) {
			if (o.proId != p.id) continue;
			if (WebServiceStub.RECOMMEND.equals(o.applyType)) recommend++; else linking++;
		}
		boolean me = viewer != null;
		String cats = store.catIds(p);
		return i.put("id", String.valueOf(p.id)).put("title", p.title).put("desc", p.desc).put("tags", p.tags)
				.put("item_type", p.itemType).put("pay_type", p.payType).put("product_type", p.productType)
				.put("price", p.price).put("bonus", p.bonus).put("inventory", String.valueOf(p.inventory))
				.put("max_count", p.maxCount).put("cat_ids", cats).put("cats", store.catNames(cats))
				.put("cover_photos", p.covers.toString()).put("photos", p.photos.toString()).put("video_url", p.videoUrl)
				.put("faved", me && p.favers.contains(viewer.uid) ? "1" : "0").put("liked", me && p.likers.contains(viewer.uid) ? "1" : "0")
				.put("favs_count", String.valueOf(p.favers.size())).put("fav_count", String.valueOf(p.favers.size()))
				.put("likes_count", String.valueOf(p.likers.size())).put("like_count", String.valueOf(p.likers.size()))
				.put("views_count", String.valueOf(p.views)).put("add_time", p.addTime)
				.put("adder_id", String.valueOf(p.adderId)).put("adder_name", adder == null ? "" : adder.name)
				.put("adder_avatar", adder == null ? "" : adder.photo).put("adder_points", adder == null ? "0" : String.valueOf(adder.points))
				.put("adder_level", adder == null ? "0" : String.valueOf(adder.level))
				.put("adder_member", adder == null ? "0" : String.valueOf(adder.isMember))
				.put("adder_followed", me && viewer.follows.contains(p.adderId) ? "1" : "0")
				.put("followed", me && viewer.follows.contains(p.adderId) ? "1" : "0")
				.put("my_transaction_quality", me ? String.valueOf(viewer.quality) : "0")
				.put("my_post_balance", me ? viewer.postBalance.toPlainString() : "0")
				.put("on_shelf", String.valueOf(p.shelf)).put("post_time_status", 1).put("check_time_status", 1)
				.put("time_before_after", "1").put("time_begins_date_global", i.optString("time_begins_date"))
				.put("time_ends_date_global", i.optString("time_ends_date")).put("guaranteeAmount", "0")
				.put("linking_count", String.valueOf(linking)).put("recommend_count", String.valueOf(recommend))
				.put("part_count", String.valueOf(linking + recommend)).put("earn_count", "0").put("sold_count", String.valueOf(linking))
				.put("offer_count", "0").put("check_count", "0").put("recharge_payed", String.valueOf(p.rechargePayed))
				.put("is_lottery", "0").put("before_after", "1").put("reviews", reviews(p, viewer));
	}

	private JSONObject item(WebServiceStub.Req r) throws Exception {
		Store.Product p = store.products.get(r.id("item_id"));
		if (p == null) throw new WebServiceStub.Fail(WebServiceStub.ERROR_404, "该内容不存在");
		p.views++;
		Store.User u = r.user;
		JSONObject reply = WebServiceStub.ok().put("item_info", itemInfo(p, u)).put("forbidden", "0")
				.put("certification_verified", u == null ? "0" : String.valueOf(u.certVerified))
				.put("phone", u == null ? "" : u.phone).put("pay_type", p.payType).put("target_order_id", "").put("target_order", "");
		int all = 0, today = 0;
		Store.Order mine = null;
		for (Store.Order o : store.orders.values()) {
			if (u == null || o.proId != p.id || o.buyerId != u.uid) continue;
			all++;
			if (o.addTime.startsWith(Store.today())) today++;
			if (r.s("order_id").isEmpty() ? mine == null || o.id > mine.id : r.s("order_id").equals(String.valueOf(o.id))) mine = o;
		}
		if (mine != null) {
			JSONObject order = new JSONObject(mine.values.toString()).put("id", String.valueOf(mine.id))
					.put("status", String.valueOf(mine.status)).put("status_text", Store.statusText(mine.status)).put("photos", mine.photos.toString());
			reply.put("target_order_id", String.valueOf(mine.id)).put("target_order", order.toString());
		}
		return reply.put("my_orders_count", String.valueOf(all)).put("today_orders_count", String.valueOf(today));
	}

	/** A row as the related lists read it: photos as a real array. */
	private JSONObject colRow(Store.Product p, Store.User viewer) throws Exception {
		return store.productRow(p, viewer).put("photos", p.covers).put("favs_count", String.valueOf(p.favers.size()))
				.put("faved", viewer != null && p.favers.contains(viewer.uid) ? "1" : "0").put("video_url", p.videoUrl);
	}

	private JSONObject relatives(WebServiceStub.Req r) throws Exception {
		Store.Product p = ws.product(r.id("item_id"));
		JSONArray rrl = new JSONArray();
		for (Store.Product o : store.products.values())
			if (o.id != p.id && o.shelf == Store.SHELF_ON && o.category != null && o.category.equals(p.category) && rrl.length() < 10)
				rrl.put(colRow(o, r.user));
		return WebServiceStub.ok().put("rrl", rrl);
	}

	private JSONObject addReview(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Product p = ws.product(r.id("item_id"));
		String field = or(r.s("review_field"), "title"), value = r.s("review");
		if (!Arrays.asList(REVIEW_VALUES).contains(value)) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "评价错误");
		p.reviews.computeIfAbsent(field, k -> new LinkedHashMap<>()).put(u.uid, value);
		return WebServiceStub.ok().put("reviews", reviews(p, u));
	}

	/** The ad service is not rebuilt: the slot shows the newest on-shelf products. */
	private JSONObject ads(WebServiceStub.Req r) throws Exception {
		List<Store.Product> all = new ArrayList<>(store.products.values());
		all.removeIf(p -> p.shelf != Store.SHELF_ON);
		all.sort((a, b) -> Long.compare(b.id, a.id));
		JSONArray rl = new JSONArray();
		for (int i = 0; i < all.size() && i < r.i("l", 2); i++) rl.put(colRow(all.get(i), r.user));
		return WebServiceStub.ok().put("rl", rl);
	}

	/** "hasChild||id||encoded name" records joined by "##": the roots, or the children of "pid". */
	private JSONObject allCategories(WebServiceStub.Req r) throws Exception {
		JSONArray level = store.categories;
		for (int i = 0; !r.s("pid").isEmpty() && i < store.categories.length(); i++)
			if (store.categories.getJSONObject(i).optString("id").equals(r.s("pid")))
				level = store.categories.getJSONObject(i).optJSONArray("children");
		List<String> recs = new ArrayList<>();
		for (int i = 0; i < level.length(); i++) {
			JSONObject c = level.getJSONObject(i);
			JSONArray kids = c.optJSONArray("children");
			recs.add((kids != null && kids.length() > 0 ? "1" : "0") + "||" + c.optString("id") + "||"
					+ URLEncoder.encode(c.optString("name"), StandardCharsets.UTF_8));
		}
		return WebServiceStub.ok().put("rl", String.join("##", recs));
	}

	private JSONObject follow(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		long other = r.id("user_id");
		if (!store.users.containsKey(other) || other == u.uid) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "不能关注该用户");
		boolean followed = !u.follows.remove(other);
		if (followed) u.follows.add(other);
		return WebServiceStub.ok().put("followed", followed ? "1" : "0");
	}

	// ---------------------------------------------------------------- completing a product

	private JSONObject updateBaseInfo(WebServiceStub.Req r) throws Exception {
		Store.Product p = mine(r, "item_id");
		if (r.s("title").isEmpty()) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "请填写标题");
		p.title = r.s("title");
		p.desc = r.s("desc");
		p.more.put("qualification", r.s("qualification")).put("trade_type", r.s("trade_type"))
				.put("support_offer", r.s("support_offer")).put("support_check", r.s("support_check"));
		return WebServiceStub.ok();
	}

	private JSONObject updateCategory(WebServiceStub.Req r) throws Exception {
		Store.Product p = mine(r, "item_id");
		String[] cats = r.s("cat").split(",");
		if (r.s("cat").isEmpty() || cats.length > 3) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "请选择1到3个分类");
		p.category = cats[0].trim();
		p.more.put("cat_ids", r.s("cat"));
		return WebServiceStub.ok();
	}

	private JSONObject updateProductType(WebServiceStub.Req r) throws Exception {
		Store.Product p = mine(r, "item_id");
		if (r.s("product_type").isEmpty()) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "类型错误");
		p.productType = r.s("product_type");
		return WebServiceStub.ok();
	}

	private JSONObject rechargeFromBalance(WebServiceStub.Req r) throws Exception {
		Store.Product p = mine(r, "item_id");
		Store.User u = r.user;
		BigDecimal fee = new BigDecimal(or(p.more.optString("recharge"), "0"));
		if (p.rechargePayed == 1) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "已支付");
		if (fee.compareTo(u.postBalance) > 0) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "余额不足");
		u.postBalance = u.postBalance.subtract(fee);
		p.rechargePayed = 1;
		return WebServiceStub.ok();
	}

	/** The applicant's photo for a task step (upd_key "step{i}_image"): kept with the order as that step's image. */
	private JSONObject uploadOrderPhotos(WebServiceStub.Req r) throws Exception {
		Store.User u = ws.uploader(r);
		Store.Order o = store.orders.get(r.id("order_id"));
		if (o == null || o.buyerId != u.uid) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "订单不存在");
		if (!r.s("upd_key").matches("step\\d+_image")) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "步骤不存在");
		List<String> ids = new ArrayList<>();
		for (WebServiceStub.Part f : r.files) {
			Store.Photo ph = ws.savePhoto(u, f, "order/" + o.id);
			o.photos.put(new JSONObject().put("id", String.valueOf(ph.id)).put("url", ph.url).put("url_original", ph.url));
			ids.add(String.valueOf(ph.id));
		}
		o.values.put(r.s("upd_key"), ids.get(ids.size() - 1));
		return WebServiceStub.ok().put("result_set", new JSONArray(ids));
	}

	/** The applicant fills the order's steps and sends it to be checked; the poster passes or fails it. */
	private JSONObject updateOrderValues(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Order o = store.orders.get(r.id("order_id"));
		Store.Product p = o == null ? null : store.products.get(o.proId);
		if (o == null || p == null || (o.buyerId != u.uid && p.adderId != u.uid)) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "订单不存在");
		for (String key : r.s("upd_keys").split("#")) {
			if (key.isEmpty()) continue;
			if (o.buyerId != u.uid || !key.matches("step\\d+_(data|image)")) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "无权修改: " + key);
			o.values.put(key, r.s(key));
		}
		if (!r.s("order_status").isEmpty()) {
			int status = r.i("order_status", -1);
			boolean byApplicant = o.buyerId == u.uid && status == 6;
			boolean byPoster = p.adderId == u.uid && (status == 7 || status == 8 || status == OrderRoutes.FINISHED);
			if (!byApplicant && !byPoster) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "状态错误");
			o.status = status;
		}
		return WebServiceStub.ok().put("order_id", String.valueOf(o.id));
	}
}
