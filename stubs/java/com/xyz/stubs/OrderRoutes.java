/*
 * Stand-in routes of the order screens (linkings, orders, job reports, delivery info, order items), of the payments
 * (Alipay sign and notice, WeChat Pay notice) and of posting an ad. It keeps, per order of the Store, its item lines,
 * job reports, status feed, delivery info, pay id and paid flag; it also wraps the WebServiceStub's
 * /profile/orders/mine (adds the row fields the order lists read and the per-status orderStats) and
 * /profile/orders/update (records the change in the feed; the payed=1 the app sends pays nothing, only markPaid does).
 * Payments are a billing service, not rebuilt: a payment stays unpaid (its notice answers an empty payment) until a
 * test calls markPaid(id) in Java; no path the app can reach marks one paid.
 */
package com.xyz.stubs;

import static com.xyz.stubs.WebServiceStub.ERROR_500;
import static com.xyz.stubs.WebServiceStub.ok;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderRoutes {
	static final int FINISHED = 4, CANCELED = 5;
	/** The key of PostAd's failure text (LesConst.SUBMIT). */
	static final String SUBMIT = "submit";
	/** Ad slot code -> price of a slot. */
	static final Map<String, String> AD_SLOTS = Map.of("home_top", "200.00", "search_top", "100.00");

	/** One line (sub-transaction) of an order. */
	static final class Line {
		long id, proId;
		int number;
		BigDecimal price;
	}

	/** The order screens' part of an order. */
	static final class Extra {
		final List<Line> lines = new ArrayList<>();
		final List<JSONObject> reports = new ArrayList<>(), feeds = new ArrayList<>();
		String delivery = "", payId;
		boolean payed;
	}

	/** A payment opened by a sign request (Alipay) or by paying an order's pay id (WeChat Pay). */
	static final class Payment {
		String id, pc, subject, tradeNo;
		BigDecimal amount;
		boolean paid;
	}

	/** A posted ad. */
	public record Ad(String title, String phone, String em, String desc) {
	}

	private final WebServiceStub ws;
	private final Store store;
	private final Map<Long, Extra> extras = new HashMap<>();
	private final Map<String, Payment> payments = new LinkedHashMap<>();
	private final List<Ad> ads = new ArrayList<>();

	OrderRoutes(WebServiceStub ws) {
		this.ws = ws;
		this.store = ws.store;
		ws.routes.put("/profile/orders/item", this::item);
		ws.routes.put("/profile/orders/details", this::details);
		ws.routes.put("/profile/orders/cancel", this::cancel);
		ws.routes.put("/profile/orders/addjobreport", this::addReport);
		ws.routes.put("/profile/orders/removejobreport", this::removeReport);
		ws.routes.put("/profile/orders/reviewjobreport", this::reviewReport);
		ws.routes.put("/profile/orders/removejobreportreview", this::removeReview);
		ws.routes.put("/profile/orders/adddeliveryinfo", this::addDelivery);
		ws.routes.put("/profile/orders/removeitem", this::removeItem);
		ws.routes.put("/pay/ali/sign", this::aliSign);
		ws.routes.put("/pay/ali/notice", r -> notice(payments.get(r.s("payment_id"))));
		ws.routes.put("/pay/wechat/notice", r -> notice(payments.get(r.s("pay_id"))));
		ws.routes.put("/app/postad", this::postAd);
		WebServiceStub.Handler mine = ws.routes.get("/profile/orders/mine"), update = ws.routes.get("/profile/orders/update");
		ws.routes.put("/profile/orders/mine", r -> mine(r, mine.handle(r)));
		ws.routes.put("/profile/orders/update", r -> update(r, update));
	}

	// ---------------------------------------------------------------- what tests call in Java

	/** Marks the payment (an Alipay payment id, or an order's WeChat pay id) paid in full, as the pay channel would. */
	public void markPaid(String id) throws Exception {
		synchronized (store) {
			Payment p = payments.get(id);
			if (p == null) {
				for (Store.Order o : store.orders.values())
					if (id.equals(extra(o).payId)) p = newPayment(id, "order" + o.id, "wechatpay", total(o));
			}
			if (p == null) throw new IllegalArgumentException("no such payment: " + id);
			p.paid = true;
			if (p.pc.startsWith("order")) {
				Store.Order o = store.orders.get(Long.parseLong(p.pc.substring(5)));
				if (o != null) extra(o).payed = true;
			}
		}
	}

	/** The id of the latest payment opened for pc (an ad slot code or "order" + order id); null when none. */
	public String paymentIdFor(String pc) {
		synchronized (store) {
			String id = null;
			for (Payment p : payments.values()) if (p.pc.equals(pc)) id = p.id;
			return id;
		}
	}

	/** The ads posted so far. */
	public List<Ad> ads() {
		synchronized (store) {
			return new ArrayList<>(ads);
		}
	}

	// ---------------------------------------------------------------- helpers

	Extra extra(Store.Order o) throws Exception {
		Extra e = extras.get(o.id);
		if (e == null) {
			e = new Extra();
			Line l = new Line();
			l.id = store.newId();
			l.proId = o.proId;
			l.number = o.quantity;
			Store.Product p = store.products.get(o.proId);
			l.price = p == null ? BigDecimal.ZERO : WebServiceStub.priceOf(p.price);
			e.lines.add(l);
			e.payId = String.valueOf(store.newId());
			e.feeds.add(feed(o.buyerId, o.addTime, o.status));
			extras.put(o.id, e);
		}
		return e;
	}

	private JSONObject feed(long uid, String time, int status) throws Exception {
		Store.User u = store.users.get(uid);
		return new JSONObject().put("adder_id", String.valueOf(uid)).put("adder_name", u == null ? "" : u.name)
				.put("adder_photo", u == null ? "" : u.photo).put("add_time", time).put("feed_tag", String.valueOf(status));
	}

	BigDecimal total(Store.Order o) throws Exception {
		BigDecimal t = BigDecimal.ZERO;
		for (Line l : extra(o).lines) t = t.add(l.price.multiply(BigDecimal.valueOf(l.number)));
		return t.setScale(2, RoundingMode.HALF_UP);
	}

	private long sellerOf(Store.Order o) {
		Store.Product p = store.products.get(o.proId);
		return p == null ? -1 : p.adderId;
	}

	/** The order named by order_id, when the signed-in user placed it (buyer), posted its item (seller) or is a member of it. */
	private Store.Order owned(WebServiceStub.Req r, Store.User u) throws WebServiceStub.Fail {
		Store.Order o = store.orders.get(r.id("order_id"));
		if (o == null) throw new WebServiceStub.Fail(WebServiceStub.ERROR_404, "订单不存在");
		if (o.buyerId != u.uid && sellerOf(o) != u.uid && !ws.recommends.isMember(o, u.uid)) throw new WebServiceStub.Fail(ERROR_500, "无权操作");
		return o;
	}

	private static void must(boolean cond, String text) throws WebServiceStub.Fail {
		if (!cond) throw new WebServiceStub.Fail(ERROR_500, text);
	}

	private JSONObject lines(WebServiceStub.Req r, Store.Order o) throws Exception {
		List<Line> all = extra(o).lines;
		int s = Math.max(0, r.i("s", 0)), l = r.i("l", 10);
		JSONArray rows = new JSONArray();
		for (int i = s; i < all.size() && i < s + Math.max(l, 1); i++) {
			Line line = all.get(i);
			Store.Product p = store.products.get(line.proId);
			rows.put(new JSONObject().put("id", String.valueOf(line.id)).put("item_id", String.valueOf(line.proId))
					.put("item_name", p == null ? "" : p.title).put("product_type", p == null ? "" : p.productType)
					.put("item_photo", p == null || p.covers.length() == 0 ? "" : p.covers.getJSONObject(0).optString("url"))
					.put("item_price", line.price.toPlainString()).put("item_number", String.valueOf(line.number))
					.put("amount", line.price.multiply(BigDecimal.valueOf(line.number)).setScale(2, RoundingMode.HALF_UP).toPlainString()));
		}
		return ok().put("order_items", rows).put("order_item_count", String.valueOf(all.size()));
	}

	private JSONObject copyOf(Store.Product p) throws Exception {
		Store.User adder = store.users.get(p.adderId);
		String[] begin = p.addTime.split(" ");
		return new JSONObject().put("id", String.valueOf(p.id)).put("title", p.title).put("add_time", p.addTime)
				.put("adder_id", String.valueOf(p.adderId)).put("adder_name", adder == null ? "" : adder.name)
				.put("adder_avatar", adder == null ? "" : adder.photo).put("desc", "").put("qualification", "")
				.put("cats", store.catNames(store.catIds(p))).put("tags", p.tags).put("favs_count", String.valueOf(p.favers.size()))
				.put("price", p.price).put("on_shelf", String.valueOf(p.shelf)).put("guaranteeAmount", "")
				.put("inventory", String.valueOf(p.inventory)).put("deliveryFee", "").put("product_type", p.productType)
				.put("item_type", p.itemType).put("links", "[]").put("video_url", "").put("cover_photos", p.covers.toString())
				.put("photos", p.covers.toString()).put("time_begins_date", begin[0])
				.put("time_begins_time", begin.length > 1 ? begin[1] : "").put("time_ends_date", "").put("time_ends_time", "")
				.put("time_before_after", "0").put("time_before_after_text", "").put("adder_followed", "0");
	}

	// ---------------------------------------------------------------- the order screens

	private JSONObject item(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Order o = owned(r, u);
		Extra e = extra(o);
		Store.User buyer = store.users.get(o.buyerId), seller = store.users.get(sellerOf(o));
		Store.Product p = store.products.get(o.proId);
		JSONObject order = new JSONObject().put("id", String.valueOf(o.id)).put("order_no", o.orderNo)
				.put("adder", new JSONObject().put("name", buyer == null ? "" : buyer.name).put("avatar", buyer == null ? "" : buyer.photo).toString())
				.put("adder_id", String.valueOf(o.buyerId)).put("biz_id", String.valueOf(seller == null ? 0 : seller.bizId))
				.put("add_time", o.addTime).put("total_amount", total(o).toPlainString()).put("pay_way", "").put("pay_way_text", "")
				.put("note", o.note).put("status", String.valueOf(o.status)).put("status_text", Store.statusText(o.status))
				.put("product_type", p == null ? "" : p.productType).put("payed", e.payed ? "1" : "0")
				.put("plat_fee", e.payed ? total(o).toPlainString() : "").put("pay_id", e.payId).put("delivery_no", e.delivery)
				.put("feed_set", new JSONArray(e.feeds).toString()).put("report_set", new JSONArray(e.reports).toString())
				.put("item_copies", (p == null ? new JSONArray() : new JSONArray().put(copyOf(p))).toString())
				.put("contactors", ws.recommends.contactors(o).toString());
		return lines(r, o).put("order", order);
	}

	private JSONObject details(WebServiceStub.Req r) throws Exception {
		return lines(r, owned(r, r.login()));
	}

	private JSONObject cancel(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Order o = owned(r, u);
		must(o.status != FINISHED && o.status != CANCELED, "订单已完成或已取消");
		o.status = CANCELED;
		extra(o).feeds.add(feed(u.uid, Store.now(), o.status));
		return ok().put("order_id", String.valueOf(o.id));
	}

	private JSONObject update(WebServiceStub.Req r, WebServiceStub.Handler base) throws Exception {
		JSONObject reply = base.handle(r);
		Store.Order o = store.orders.get(r.id("order_id"));
		if (o != null && r.s("contract_id").isEmpty()) {
			extra(o).feeds.add(feed(r.user.uid, Store.now(), o.status));
		}
		return reply;
	}

	private JSONObject mine(WebServiceStub.Req r, JSONObject reply) throws Exception {
		JSONArray rl = reply.getJSONArray("rl");
		for (int i = 0; i < rl.length(); i++) {
			JSONObject row = rl.getJSONObject(i);
			Store.Order o = store.orders.get(Long.parseLong(row.getString("id")));
			JSONObject goods = row.getJSONArray("goods_list").getJSONObject(0);
			Line first = extra(o).lines.isEmpty() ? null : extra(o).lines.get(0);
			goods.put("item_price", first == null ? "" : first.price.toPlainString()).put("adder_id", String.valueOf(sellerOf(o)));
			row.put("product_id", String.valueOf(o.proId)).put("total_amount", total(o).toPlainString())
					.put("status_change_time", extra(o).feeds.get(extra(o).feeds.size() - 1).getString("add_time"))
					.put("postTimeMax", "").put("postTimeStatus", 0).put("checkTimeMax", "").put("checkTimeStatus", 0);
		}
		// Per-status counts of the same orders, whatever status the list shows; a tab's status counts those it stands for.
		Map<Integer, Integer> counts = new TreeMap<>();
		String filterBy = r.s("filter_by"), applyType = r.s("apply_type");
		for (Store.Order o : store.orders.values()) {
			boolean sent = o.buyerId == r.user.uid, received = sellerOf(o) == r.user.uid;
			if (filterBy.equals("mine") ? !sent : filterBy.equals("mailbox") ? !received : !(sent || received)) continue;
			if (!applyType.isEmpty() && !applyType.equals(o.applyType)) continue;
			if (!r.s("pro_id").isEmpty() && o.proId != r.id("pro_id")) continue;
			counts.merge(o.status, 1, Integer::sum);
			if (WebServiceStub.orderTab(o.status) != o.status) counts.merge(WebServiceStub.orderTab(o.status), 1, Integer::sum);
		}
		JSONArray stats = new JSONArray();
		for (Map.Entry<Integer, Integer> c : counts.entrySet())
			stats.put(new JSONObject().put("key", String.valueOf(c.getKey())).put("val", String.valueOf(c.getValue())));
		return reply.put("orderStats", stats);
	}

	// ---------------------------------------------------------------- job reports

	private JSONObject report(Store.Order o, WebServiceStub.Req r) throws Exception {
		int pos = r.i("pos", -1);
		must(pos >= 0 && pos < extra(o).reports.size(), "汇报不存在");
		return extra(o).reports.get(pos);
	}

	private JSONObject addReport(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Order o = owned(r, u);
		must(o.buyerId == u.uid, "只有申请人可以汇报进度");
		must(!r.s("report").isEmpty(), "请填写汇报内容");
		int progress = r.i("progress", -1);
		must(progress >= 0 && progress <= 100, "进度应为 0 到 100");
		JSONObject rep = r.s("pos").isEmpty() ? new JSONObject().put("approve", "").put("poster_review", "") : report(o, r);
		rep.put("applier_id", String.valueOf(u.uid)).put("applier_name", u.name).put("applier_photo", u.photo)
				.put("applier_add_time", Store.now()).put("applier_report", r.s("report")).put("progress_tag", String.valueOf(progress));
		if (r.s("pos").isEmpty()) extra(o).reports.add(rep);
		return ok();
	}

	private JSONObject removeReport(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Order o = owned(r, u);
		must(o.buyerId == u.uid, "只有申请人可以删除汇报");
		extra(o).reports.remove(report(o, r));
		return ok();
	}

	private JSONObject reviewReport(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Order o = owned(r, u);
		must(sellerOf(o) == u.uid, "只有发布人可以审核汇报");
		must(!r.s("review").isEmpty(), "请填写审核意见");
		JSONObject rep = report(o, r);
		String approve = r.s("approve");
		must(approve.isEmpty() || approve.equals("1") || approve.equals("0"), "审核结果错误");
		rep.put("poster_id", String.valueOf(u.uid)).put("poster_name", u.name).put("poster_photo", u.photo)
				.put("poster_add_time", Store.now()).put("poster_review", r.s("review")).put("approve", approve);
		boolean finished = approve.equals("1") && rep.getString("progress_tag").equals("100");
		return ok().put("order_finished", finished ? "1" : "0");
	}

	private JSONObject removeReview(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Order o = owned(r, u);
		must(sellerOf(o) == u.uid, "只有发布人可以删除审核");
		JSONObject rep = report(o, r);
		for (String k : new String[] {"poster_id", "poster_name", "poster_photo", "poster_add_time"}) rep.remove(k);
		rep.put("approve", "").put("poster_review", "");
		return ok();
	}

	// ---------------------------------------------------------------- delivery info and order items

	private JSONObject addDelivery(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Order o = owned(r, u);
		must(sellerOf(o) == u.uid, "只有卖家可以填写物流信息");
		must(!r.s("delivery_info").isEmpty(), "请填写运单号");
		extra(o).delivery = r.s("delivery_info");
		return ok().put("order_id", String.valueOf(o.id));
	}

	private JSONObject removeItem(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		long itemId = r.id("item_id");
		for (Store.Order o : store.orders.values()) {
			Extra e = extra(o);
			for (Line l : e.lines) {
				if (l.id != itemId) continue;
				must(o.buyerId == u.uid || sellerOf(o) == u.uid, "无权操作");
				must(o.status != FINISHED && o.status != CANCELED, "订单已完成或已取消");
				e.lines.remove(l);
				return ok().put("item_id", String.valueOf(itemId)).put("total_amount", total(o).toPlainString());
			}
		}
		throw new WebServiceStub.Fail(ERROR_500, "子交易不存在");
	}

	// ---------------------------------------------------------------- payments and ads

	private Payment newPayment(String id, String pc, String subject, BigDecimal amount) {
		Payment p = new Payment();
		p.id = id;
		p.pc = pc;
		p.subject = subject;
		p.amount = amount;
		p.tradeNo = "T" + id;
		payments.put(id, p);
		return p;
	}

	private JSONObject aliSign(WebServiceStub.Req r) throws Exception {
		String pc = r.s("pc");
		BigDecimal amount;
		if (pc.startsWith("order")) {
			Store.User u = r.login();
			Store.Order o = store.orders.get(Long.parseLong(pc.substring(5).isEmpty() ? "-1" : pc.substring(5)));
			must(o != null && o.buyerId == u.uid, "订单不存在");
			must(!extra(o).payed, "订单已支付");
			must(o.status != FINISHED && o.status != CANCELED, "订单已完成或已取消");
			amount = total(o);
		} else {
			must(AD_SLOTS.containsKey(pc), "广告位不存在");
			amount = new BigDecimal(AD_SLOTS.get(pc));
		}
		Payment p = newPayment(String.valueOf(store.newId()), pc, r.s("subject"), amount);
		String content = "out_trade_no=" + p.id + "&subject=" + p.subject + "&total_amount=" + amount.toPlainString();
		// The sign here is a bare SHA-256 hex digest of the content string. A real Alipay app-pay
		// order string is signed with the merchant's RSA private key (sign_type RSA2, that is
		// SHA256withRSA) and also carries fields such as app_id and biz_content, so the Alipay
		// client would not accept this order_info.
		byte[] sign = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
		return ok().put("order_info", content + "&sign=" + HexFormat.of().formatHex(sign)).put("payment_id", p.id);
	}

	/** Unpaid (or unknown): an empty payment; paid: "id||amount due||trade no||amount paid". */
	private JSONObject notice(Payment p) throws Exception {
		if (p == null || !p.paid) return ok().put("payment", "");
		String amount = p.amount.toPlainString();
		return ok().put("payment", String.join("||", p.id, amount, p.tradeNo, amount));
	}

	private JSONObject postAd(WebServiceStub.Req r) throws Exception {
		String title = r.s("title"), phone = r.s("phone"), em = r.s("em"), desc = r.s("d");
		if (title.isEmpty() || phone.isEmpty() || em.isEmpty() || desc.isEmpty())
			throw new WebServiceStub.Fail(SUBMIT, "请填写完整的广告信息");
		must(r.s("s").equals("ad"), "类型错误");
		ads.add(new Ad(title, phone, em, desc));
		return ok();
	}

}
