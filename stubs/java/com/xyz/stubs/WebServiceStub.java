/*
 * Stand-in for the app's own web service, for tests and the start command; the real service is not available.
 * It serves, on 127.0.0.1 only, the paths the app calls under LesConst.WEB_SERVICE_ROOT (= serviceRoot(), ".../ws")
 * plus the update APK and the official QR picture (MiscRoutes) under LesConst.WEBSITE_ROOT (= websiteRoot()).
 * Every reply is worked out from the request against in-memory data seeded from seed.json (users, categories,
 * products, orders, contracts, messages): it signs users in with a SID cookie, stores likes, favourites, orders,
 * photos and status changes, and filters and pages lists. Replies carry only the fields the app reads: {"successFlag":"Success",...} or {"successFlag":"Failure",
 * plus "logged_in":"no" | "error_msg" | "error_500" | "error_404"}.
 */
package com.xyz.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebServiceStub {
	static final String APP_ID = "android", LINKING = "linking", RECOMMEND = "recommend";
	static final String LOGGED_IN = "logged_in", ERROR_MSG = "error_msg", ERROR_500 = "error_500", ERROR_404 = "error_404";
	static final String APK_PATH = "apps/ResourceHunter.apk";
	static final byte[] APK_BYTES = "PK\u0003\u0004 stand-in ResourceHunter.apk".getBytes(StandardCharsets.ISO_8859_1);

	/** A failure reply: {"successFlag":"Failure", key: text}. */
	static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final String key, text;

		Fail(String key, String text) {
			super(key + ": " + text, null, false, false);
			this.key = key;
			this.text = text;
		}
	}

	/** One uploaded file of a multipart request. */
	record Part(String name, String fileName, String contentType, byte[] data) {
	}

	/** One request: its parameters (query, form or multipart fields), files, and the session's user. */
	final class Req {
		final Map<String, String> p = new HashMap<>();
		final List<Part> files = new ArrayList<>();
		String sid, newSid;
		Store.User user;

		String s(String key) {
			String v = p.get(key);
			return v == null ? "" : v.trim();
		}

		int i(String key, int dflt) {
			try {
				return Integer.parseInt(s(key));
			} catch (NumberFormatException e) {
				return dflt;
			}
		}

		long id(String key) throws Fail {
			try {
				return Long.parseLong(s(key));
			} catch (NumberFormatException e) {
				throw new Fail(ERROR_500, "参数错误: " + key);
			}
		}

		Store.User login() throws Fail {
			if (user == null) throw new Fail(LOGGED_IN, "no");
			return user;
		}
	}

	interface Handler {
		JSONObject handle(Req r) throws Exception;
	}

	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	/** Path under /ws → handler; the route classes of each area add theirs in the constructor. */
	final Map<String, Handler> routes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	final Store store;
	/** The order screens' and payments' routes; tests mark payments paid through it. */
	public final OrderRoutes orders;
	/** The profile screens' routes; tests read the filed help tickets through it. */
	public final ProfileRoutes profile;
	/** The remaining screens' routes; tests read the feedback and publish tasks through it. */
	public final MiscRoutes misc;
	/** Recommendation members and talk, my posts, favourites and shops; lets members of a recommendation in. */
	final RecommendRoutes recommends;

	private WebServiceStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		store = new Store(websiteRoot());
		server.createContext("/", this::serve);
		server.setExecutor(pool);
		routes.put("/app/pullconfig", this::pullConfig);
		routes.put("/app/slientlogin", this::silentLogin);
		routes.put("/profile/my_new_msgs_stats", this::newMsgStats);
		routes.put("/app/search", this::search);
		routes.put("/navcategories", this::navCategories);
		routes.put("/app/like", this::like);
		routes.put("/app/addfavorite", this::addFavorite);
		routes.put("/app/topsearch", this::topSearch);
		routes.put("/contracts/mine", this::myContracts);
		routes.put("/profile/orders/mine", this::myOrders);
		routes.put("/profile/orders/update", this::updateOrder);
		routes.put("/profile/removeorder", this::removeOrder);
		routes.put("/profile/recommendupdatetype", this::updateApplyType);
		routes.put("/profile/myprofile", this::myProfile);
		routes.put("/sh/upl_user_photo", this::uploadUserPhoto);
		routes.put("/profile/updateuserphotoinfo", this::updateUserPhotoInfo);
		routes.put("/app/buy", this::buy);
		routes.put("/app/calculatecart", this::calculateCart);
		routes.put("/app/checkout", this::checkout);
		routes.put("/users/applies", this::userApplies);
		new ProductRoutes(this);
		new TweetRoutes(this);
		new ContractRoutes(this);
		orders = new OrderRoutes(this);
		profile = new ProfileRoutes(this);
		misc = new MiscRoutes(this);
		recommends = new RecommendRoutes(this);
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
	public static WebServiceStub start(int port) throws IOException {
		WebServiceStub stub = new WebServiceStub(port);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** What LesConst.WEB_SERVICE_ROOT should be: "http://127.0.0.1:&lt;port&gt;/ws". */
	public String serviceRoot() {
		return "http://127.0.0.1:" + port() + "/ws";
	}

	/** What LesConst.WEBSITE_ROOT should be: "http://127.0.0.1:&lt;port&gt;/". */
	public String websiteRoot() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Publishes a new app version (an admin act): /app/pullconfig reports it from now on. */
	public void setAppVersion(String versionName) {
		synchronized (store) {
			store.versionName = versionName;
		}
	}

	/** Membership is paid for: every user starts without it, and only a test's own call grants it. */
	public void grantMembership(String name, String expires) {
		synchronized (store) {
			Store.User u = store.userByName(name);
			u.isMember = 1;
			u.membershipExpire = expires;
		}
	}

	/** A recharge of the user's post balance, which is paid for: only a test's own call makes one. */
	public void creditBalance(String name, String amount) {
		synchronized (store) {
			Store.User u = store.userByName(name);
			u.postBalance = u.postBalance.add(new BigDecimal(amount));
		}
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private void serve(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/" + APK_PATH)) {
				ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				boolean head = "HEAD".equals(ex.getRequestMethod());
				ex.sendResponseHeaders(200, head ? -1 : APK_BYTES.length);
				if (!head) ex.getResponseBody().write(APK_BYTES);
				return;
			}
			if (path.equals(MiscRoutes.QR_PATH)) {
				ex.getResponseHeaders().set("Content-Type", "image/png");
				ex.sendResponseHeaders(200, misc.qrPng.length);
				ex.getResponseBody().write(misc.qrPng);
				return;
			}
			if (path.startsWith("/upload/")) { // a stored upload, under the URL its reply gave
				String url = websiteRoot() + path.substring(1);
				Store.Photo ph;
				synchronized (store) {
					ph = store.photos.values().stream().filter(x -> url.equals(x.url)).findFirst().orElse(null);
				}
				if (ph != null) {
					ex.getResponseHeaders().set("Content-Type", ph.contentType);
					ex.sendResponseHeaders(200, ph.data.length);
					ex.getResponseBody().write(ph.data);
					return;
				}
			}
			Handler h = path.startsWith("/ws/") ? routes.get(path.substring(3)) : null;
			if (h == null) {
				send(ex, 404, fail(ERROR_404, "no such path: " + path), null);
				return;
			}
			Req r = new Req();
			JSONObject reply;
			int code = 200;
			try {
				parse(ex, r);
				synchronized (store) {
					Long uid = r.sid == null ? null : store.sessions.get(r.sid);
					r.user = uid == null ? null : store.users.get(uid);
					reply = h.handle(r);
				}
			} catch (Fail f) {
				reply = fail(f.key, f.text);
			} catch (Exception e) {
				code = 500;
				reply = fail(ERROR_500, String.valueOf(e));
			}
			send(ex, code, reply, r.newSid);
		}
	}

	private static void send(HttpExchange ex, int code, JSONObject reply, String newSid) throws IOException {
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (newSid != null) ex.getResponseHeaders().add("Set-Cookie", "SID=" + newSid + "; Path=/");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** Fills r from the query string, the form or multipart body, and the SID cookie. */
	private static void parse(HttpExchange ex, Req r) throws IOException {
		parseForm(ex.getRequestURI().getRawQuery(), r.p);
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("SID")) r.sid = kv[1].trim();
			}
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
			parseMultipart(body, boundary, r);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), r.p);
		}
	}

	private static void parseForm(String s, Map<String, String> out) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			start += 2; // CRLF after the delimiter
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || next < 0 || headEnd > next) break;
			String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
			String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
			if (fileName != null) {
				String ct = headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1");
				r.files.add(new Part(name, fileName, ct.equals(headers) ? "application/octet-stream" : ct.trim(), data));
			} else if (name != null) {
				r.p.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next + 2;
		}
	}

	private static String headerParam(String headers, String key) {
		Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- reply helpers

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("successFlag", "Success");
	}

	static JSONObject fail(String key, String text) {
		try {
			return new JSONObject().put("successFlag", "Failure").put(key, text);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** {"rc": total, "rl": the page from offset s with at most l rows (default dflt, at most 100)}. */
	static <T> JSONObject page(Req r, Collection<T> all, int dflt, RowMaker<T> row) throws Exception {
		int s = Math.max(0, r.i("s", 0)), l = r.i("l", dflt);
		if (l <= 0) l = dflt;
		l = Math.min(l, 100);
		JSONArray rl = new JSONArray();
		int n = 0;
		for (T t : all) {
			if (n >= s && n < s + l) rl.put(row.make(t));
			n++;
		}
		return ok().put("rc", String.valueOf(all.size())).put("rl", rl);
	}

	interface RowMaker<T> {
		JSONObject make(T t) throws Exception;
	}

	/**
	 * The order lists' tabs (待接受 0, 进行中 2, 待验收 6, 已通过 7, 未通过 8, 已取消 5) each name one status and stand for
	 * more: an order list filtered by a tab's status takes these statuses too, and orderStats counts them under it.
	 */
	private static final Map<Integer, Integer> ORDER_TABS = Map.of(1, 2, 3, 2, 12, 2, 4, 7, 9, 8, 11, 8, 10, 5);

	/** The tab status that an order's status is listed under (itself where no other tab stands for it). */
	static int orderTab(int status) {
		return ORDER_TABS.getOrDefault(status, status);
	}

	/** Status filter: empty or "all" = any; otherwise a comma-separated list of status ints. */
	static boolean statusMatches(String filter, int status) {
		if (filter.isEmpty() || filter.equalsIgnoreCase("all")) return true;
		for (String f : filter.split(",")) if (f.trim().equals(String.valueOf(status))) return true;
		return false;
	}

	Store.Product product(long id) throws Fail {
		Store.Product p = store.products.get(id);
		if (p == null) throw new Fail(ERROR_500, "该内容不存在");
		return p;
	}

	static BigDecimal priceOf(String priceJson) {
		try {
			return new BigDecimal(new JSONObject(priceJson).getString("p"));
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	// ---------------------------------------------------------------- app config and sign-in

	private JSONObject pullConfig(Req r) throws Exception {
		if (!r.s("mode").isEmpty() && !r.s("mode").equals(APP_ID)) throw new Fail(ERROR_500, "unknown app: " + r.s("mode"));
		String udp = String.join("||", store.versionName, websiteRoot() + APK_PATH, store.htmlDesc, store.recheckDays);
		JSONObject info = new JSONObject().put("versionUdpInfo", udp).put("weiboApiInfo", store.weiboInfo)
				.put("weixinApiInfo", store.weixinInfo);
		return ok().put("app_version_info", info).put("catsInfo", store.categories).put("pay_info", store.payInfo)
				.put("currency", store.currency).put("unit_set", store.units);
	}

	private JSONObject silentLogin(Req r) throws Exception {
		Store.User u;
		if (!r.s("name").isEmpty() || !r.p.getOrDefault("pass", "").isEmpty()) {
			u = store.userByName(r.s("name"));
			if (u == null || !u.password.equals(r.p.getOrDefault("pass", ""))) throw new Fail(ERROR_MSG, "用户名或密码错误");
			if (r.sid != null) store.sessions.remove(r.sid);
			byte[] b = new byte[16];
			random.nextBytes(b);
			r.newSid = java.util.HexFormat.of().formatHex(b);
			store.sessions.put(r.newSid, u.uid);
		} else if (!r.s("puid").isEmpty()) {
			if (r.user == null || !String.valueOf(r.user.uid).equals(r.s("puid"))) throw new Fail(ERROR_MSG, "登录已失效，请重新登录");
			u = r.user;
		} else {
			throw new Fail(ERROR_MSG, "请输入用户名和密码");
		}
		JSONObject user = new JSONObject().put("uid", u.uid).put("uname", u.name).put("uphoto", u.photo)
				.put("hasuphoto", u.photo.isEmpty() ? 0 : 1).put("uphone", u.phone).put("tags", u.tags)
				.put("is_member", u.isMember).put("membership_expire", u.membershipExpire).put("blockers", u.blockers)
				.put("black_list", u.blackList).put("my_transaction_quality", u.quality);
		return ok().put("user", user);
	}

	private JSONObject newMsgStats(Req r) throws Exception {
		Store.User u = r.login();
		long since = Store.parseTime(r.s("last_login"), Long.MIN_VALUE);
		int msgs = 0, sys = 0;
		for (Store.Message m : store.messages) {
			if (m.to != u.uid || m.time <= since) continue;
			if (m.sys) sys++; else msgs++;
		}
		return ok().put("stats", new JSONObject().put("msg_count", msgs).put("sys_msg_count", sys));
	}

	// ---------------------------------------------------------------- products

	private JSONObject search(Req r) throws Exception {
		String cat = r.s("filter_by_category"), keyword = r.s("filter_by_keyword"), productType = r.s("product_type");
		String trade = r.s("trade_type"), tag = r.s("tag");
		Set<String> wantedTags = new HashSet<>();
		if (!tag.isEmpty() && !tag.equalsIgnoreCase("all")) wantedTags.addAll(Arrays.asList(tag.split("[\\s,;|#]+")));
		wantedTags.remove("");
		if (!keyword.isEmpty() && r.i("s", 0) == 0) {
			long[] k = store.keywords.computeIfAbsent(keyword, x -> new long[] {store.keywords.size() + 1, 0});
			k[1]++;
		}
		List<Store.Product> hits = new ArrayList<>();
		for (Store.Product p : store.products.values()) {
			if (p.shelf != Store.SHELF_ON) continue;
			if (!cat.isEmpty() && !cat.equals(p.category)) continue;
			if (!productType.isEmpty() && !productType.equalsIgnoreCase(p.productType)) continue;
			// "sell" lists what users provide, "buy" what they look for.
			if (trade.equalsIgnoreCase("sell") && !p.itemType.equals("provide")) continue;
			if (trade.equalsIgnoreCase("buy") && !p.itemType.equals("find")) continue;
			if (!keyword.isEmpty() && !(p.title + " " + p.tags).toLowerCase().contains(keyword.toLowerCase())) continue;
			if (!wantedTags.isEmpty() && Arrays.stream(p.tags.split("\\s+")).noneMatch(wantedTags::contains)) continue;
			if (!r.s("filter_by_price").isEmpty() && !inPriceRanges(priceOf(p.price), r.s("filter_by_price"))) continue;
			hits.add(p);
		}
		hits.sort((a, b) -> b.addTime.compareTo(a.addTime) != 0 ? b.addTime.compareTo(a.addTime) : Long.compare(b.id, a.id));
		// The search filter's sort "price_asc" / "price_desc" orders by price; any other keeps the newest first.
		int byPrice = r.s("sort").equals("price_asc") ? 1 : r.s("sort").equals("price_desc") ? -1 : 0;
		hits.sort((a, b) -> byPrice * priceOf(a.price).compareTo(priceOf(b.price)));
		return page(r, hits, 10, p -> store.productRow(p, r.user));
	}

	/** The search filter's price ranges, "low-high" joined by "|"; an open end ("2000-") has no upper limit. */
	private static boolean inPriceRanges(BigDecimal price, String ranges) {
		for (String range : ranges.split("\\|")) {
			String[] ends = range.split("-", -1);
			if (price.compareTo(new BigDecimal(ends[0])) >= 0 && (ends[1].isEmpty() || price.compareTo(new BigDecimal(ends[1])) < 0))
				return true;
		}
		return false;
	}

	private JSONObject navCategories(Req r) throws Exception {
		String digital = r.s("is_digital");
		List<JSONObject> cats = new ArrayList<>();
		for (int i = 0; i < store.categories.length(); i++) {
			JSONObject c = store.categories.getJSONObject(i);
			if (digital.isEmpty() || digital.equals(c.optString("is_digital"))) cats.add(c);
		}
		int l = r.i("l", 100);
		JSONArray rl = new JSONArray();
		for (int i = 0; i < cats.size() && i < Math.max(l, 0); i++) rl.put(cats.get(i));
		return ok().put("rl", rl);
	}

	private JSONObject like(Req r) throws Exception {
		Store.User u = r.login();
		Store.Product p = product(r.id("item_id"));
		if (!p.likers.remove(u.uid)) p.likers.add(u.uid);
		return ok().put("pro_id", String.valueOf(p.id)).put("like_count", String.valueOf(p.likers.size()));
	}

	private JSONObject addFavorite(Req r) throws Exception {
		Store.User u = r.login();
		Store.Product p = product(r.id("item_id"));
		boolean faved = !p.favers.remove(u.uid);
		if (faved) p.favers.add(u.uid);
		return ok().put("pro_id", String.valueOf(p.id)).put("item_id", String.valueOf(p.id))
				.put("fav_count", String.valueOf(p.favers.size())).put("faved", faved ? "1" : "0");
	}

	private JSONObject topSearch(Req r) throws Exception {
		List<Map.Entry<String, long[]>> top = new ArrayList<>(store.keywords.entrySet());
		top.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1])); // stable: ties keep first-searched order
		JSONArray rl = new JSONArray();
		for (int i = 0; i < top.size() && i < r.i("l", 9); i++)
			rl.put(new JSONObject().put("id", String.valueOf(top.get(i).getValue()[0])).put("keyword", top.get(i).getKey()));
		return ok().put("rl", rl);
	}

	private JSONObject userApplies(Req r) throws Exception {
		long uid = r.id("uid");
		if (!store.users.containsKey(uid)) throw new Fail(ERROR_404, "用户不存在");
		Set<Store.Product> applied = new LinkedHashSet<>();
		List<Store.Order> mine = store.orders.values().stream().filter(o -> o.buyerId == uid)
				.sorted((a, b) -> Long.compare(b.id, a.id)).collect(Collectors.toList());
		for (Store.Order o : mine) if (store.products.containsKey(o.proId)) applied.add(store.products.get(o.proId));
		return page(r, applied, 10, p -> store.productRow(p, r.user));
	}

	// ---------------------------------------------------------------- applying: buy, cart, checkout

	private int[] orderCounts(long uid, long proId) {
		int all = 0, today = 0;
		for (Store.Order o : store.orders.values()) {
			if (o.buyerId != uid || o.proId != proId) continue;
			all++;
			if (o.addTime.startsWith(Store.today())) today++;
		}
		return new int[] {all, today};
	}

	private JSONObject buy(Req r) throws Exception {
		Store.User u = r.login();
		Store.Product p = store.products.get(r.id("pro_id"));
		if (p == null || p.shelf != Store.SHELF_ON) throw new Fail(ERROR_MSG, "该内容不存在或已下架");
		int[] counts = orderCounts(u.uid, p.id);
		int parts = (int) store.orders.values().stream().filter(o -> o.proId == p.id).count();
		JSONObject item = new JSONObject().put("inventory", p.inventory).put("item_type", p.itemType)
				.put("product_type", p.productType).put("pay_type", p.payType).put("photos", p.covers)
				.put("title", p.title).put("bonus", p.bonus).put("price", p.price).put("part_count", parts);
		if (!p.maxCount.isEmpty()) item.put("max_count", p.maxCount);
		return ok().put("pay_id", String.valueOf(store.newId())).put("t_a", priceOf(p.price).setScale(2).toPlainString())
				.put("my_orders_count", String.valueOf(counts[0])).put("today_orders_count", String.valueOf(counts[1]))
				.put("item", item);
	}

	private JSONObject calculateCart(Req r) throws Exception {
		Store.Product p = product(r.id("pro_id"));
		int quantity = r.i("quantity", 0);
		if (quantity < 1) throw new Fail(ERROR_500, "数量错误");
		BigDecimal plus;
		try {
			plus = r.s("price_plus").isEmpty() ? BigDecimal.ZERO : new BigDecimal(r.s("price_plus"));
		} catch (NumberFormatException e) {
			throw new Fail(ERROR_500, "加价错误");
		}
		BigDecimal total = priceOf(p.price).multiply(BigDecimal.valueOf(quantity)).add(plus);
		return ok().put("t_a", total.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
	}

	private JSONObject checkout(Req r) throws Exception {
		Store.User u = r.login();
		Store.Product p = store.products.get(r.id("pro_id"));
		if (p == null || p.shelf != Store.SHELF_ON) throw new Fail(ERROR_500, "该内容不存在或已下架");
		if (p.adderId == u.uid) throw new Fail(ERROR_500, "不能申请自己发布的内容");
		// Joining a task (the older task page) names no apply type and has no note: it is a linking.
		boolean taskJoin = r.s("apply_type").isEmpty() && "task".equals(p.productType);
		String applyType = taskJoin ? LINKING : r.s("apply_type");
		if (!applyType.equals(LINKING) && !applyType.equals(RECOMMEND)) throw new Fail(ERROR_500, "申请类型错误");
		int quantity = r.i("quantity", 0);
		if (quantity < 1) throw new Fail(ERROR_500, "数量错误");
		if (quantity > p.inventory) throw new Fail(ERROR_500, "库存不足");
		if (!taskJoin && r.s("note").isEmpty()) throw new Fail(ERROR_500, "请填写申请说明");
		int[] counts = orderCounts(u.uid, p.id);
		if (p.maxCount.equals("1") && counts[0] > 0) throw new Fail(ERROR_500, "已达到申请次数上限");
		if (p.maxCount.equals("1-1") && counts[1] > 0) throw new Fail(ERROR_500, "今天已达到申请次数上限");
		Store.Order o = new Store.Order();
		o.id = store.newId();
		o.orderNo = "RH" + o.id;
		o.buyerId = u.uid;
		o.proId = p.id;
		o.applyType = applyType;
		o.quantity = quantity;
		o.note = r.s("note");
		o.addTime = Store.now();
		o.status = Store.UNACCEPTED;
		store.orders.put(o.id, o);
		p.inventory -= quantity;
		return ok().put("order_id", String.valueOf(o.id));
	}

	// ---------------------------------------------------------------- orders and contracts

	private JSONObject myOrders(Req r) throws Exception {
		Store.User u = r.login();
		// item_type is not a filter: the app sends "job" from the list and "digital" from checkout for the same orders.
		String filterBy = r.s("filter_by"), applyType = r.s("apply_type"), status = r.s("status");
		List<Store.Order> hits = new ArrayList<>();
		for (Store.Order o : store.orders.values()) {
			Store.Product p = store.products.get(o.proId);
			boolean sent = o.buyerId == u.uid, received = p != null && p.adderId == u.uid;
			// unfiltered, a recommendation is listed to its members too
			if (filterBy.equals("mine") ? !sent : filterBy.equals("mailbox") ? !received : !(sent || received || recommends.isMember(o, u.uid))) continue;
			if (!applyType.isEmpty() && !applyType.equals(o.applyType)) continue;
			if (!r.s("pro_id").isEmpty() && o.proId != r.id("pro_id")) continue; // one product's (my posts)
			if (!statusMatches(status, o.status) && !statusMatches(status, orderTab(o.status))) continue;
			hits.add(o);
		}
		hits.sort((a, b) -> Long.compare(b.id, a.id));
		return page(r, hits, 15, o -> {
			Store.User buyer = store.users.get(o.buyerId);
			Store.Product p = store.products.get(o.proId);
			JSONObject goods = new JSONObject().put("item_id", String.valueOf(o.proId)).put("item_name", p == null ? "" : p.title)
					.put("item_photo", p == null || p.covers.length() == 0 ? "" : p.covers.getJSONObject(0).optString("url"));
			return new JSONObject().put("id", String.valueOf(o.id)).put("adder_id", String.valueOf(o.buyerId))
					.put("adder_name", buyer == null ? "" : buyer.name).put("adder_avatar", buyer == null ? "" : buyer.photo)
					.put("order_no", o.orderNo).put("apply_type", o.applyType).put("status", String.valueOf(o.status))
					.put("status_text", Store.statusText(o.status)).put("note", o.note).put("add_time_format", o.addTime)
					.put("goods_list", new JSONArray().put(goods));
		});
	}

	private JSONObject myContracts(Req r) throws Exception {
		Store.User u = r.login();
		String filterBy = r.s("filter_by"), applyType = r.s("apply_type"), status = r.s("status");
		List<Store.Contract> hits = new ArrayList<>();
		for (Store.Contract c : store.contracts.values()) {
			boolean a = c.partyA == u.uid, b = c.partyB == u.uid;
			// unfiltered, a contract is listed to its adder too (who alone may edit, start or close it)
			if (filterBy.equals("mine") ? !a : filterBy.equals("mailbox") ? !b : !(a || b || c.adderId == u.uid)) continue;
			if (!applyType.isEmpty() && !applyType.equals(c.applyType)) continue;
			if (!statusMatches(status, c.status)) continue;
			hits.add(c);
		}
		hits.sort((x, y) -> Long.compare(y.id, x.id));
		return page(r, hits, 15, c -> new JSONObject().put("id", String.valueOf(c.id))
				.put("contractor_a", store.party(c.partyA)).put("contractor_b", store.party(c.partyB))
				.put("title", c.title).put("desc", c.desc).put("begin_time", c.begin).put("end_time", c.end)
				.put("price", c.price).put("status", String.valueOf(c.status)).put("status_text", Store.statusText(c.status)));
	}

	/** The contract (contract_id) or else the order (order_id) named by r; the user must take part in it. */
	private Object ownedOrderOrContract(Req r, Store.User u, boolean contractsToo) throws Fail {
		if (contractsToo && !r.s("contract_id").isEmpty()) {
			Store.Contract c = store.contracts.get(r.id("contract_id"));
			if (c == null) throw new Fail(ERROR_500, "合同不存在");
			if (c.partyA != u.uid && c.partyB != u.uid) throw new Fail(ERROR_500, "无权操作");
			return c;
		}
		Store.Order o = store.orders.get(r.id("order_id"));
		if (o == null) throw new Fail(ERROR_500, "订单不存在");
		Store.Product p = store.products.get(o.proId);
		if (o.buyerId != u.uid && (p == null || p.adderId != u.uid) && !recommends.isMember(o, u.uid)) throw new Fail(ERROR_500, "无权操作");
		return o;
	}

	private JSONObject updateOrder(Req r) throws Exception {
		Store.User u = r.login();
		Object target = ownedOrderOrContract(r, u, true);
		String raw = target instanceof Store.Contract ? r.s("contract_status") : r.s("order_status");
		int status;
		try {
			status = Integer.parseInt(raw);
		} catch (NumberFormatException e) {
			status = -1;
		}
		if (status < 0 || status >= Store.STATUS_TEXT.length) throw new Fail(ERROR_500, "状态错误");
		long id;
		if (target instanceof Store.Contract c) {
			c.status = status;
			id = c.id;
		} else {
			Store.Order o = (Store.Order) target;
			o.status = status;
			id = o.id;
		}
		return ok().put("order_id", String.valueOf(id)).put("new_status", String.valueOf(status))
				.put("new_status_text", Store.statusText(status));
	}

	private JSONObject removeOrder(Req r) throws Exception {
		Store.User u = r.login();
		Object target = ownedOrderOrContract(r, u, true);
		long id = target instanceof Store.Contract c ? c.id : ((Store.Order) target).id;
		if (target instanceof Store.Contract) store.contracts.remove(id); else store.orders.remove(id);
		return ok().put("order_id", String.valueOf(id));
	}

	private JSONObject updateApplyType(Req r) throws Exception {
		Store.User u = r.login();
		Store.Order o = (Store.Order) ownedOrderOrContract(r, u, false);
		String applyType = r.s("apply_type");
		if (!applyType.equals(LINKING) && !applyType.equals(RECOMMEND)) throw new Fail(ERROR_500, "申请类型错误");
		o.applyType = applyType;
		return ok().put("order_id", String.valueOf(o.id)).put("apply_type", applyType);
	}

	// ---------------------------------------------------------------- profile and photos

	private JSONObject myProfile(Req r) throws Exception {
		Store.User u = r.login();
		long since = Store.parseTime(r.s("last_login"), Long.MIN_VALUE);
		int newOrders = 0;
		for (Store.Order o : store.orders.values()) {
			Store.Product p = store.products.get(o.proId);
			if (p != null && p.adderId == u.uid && o.status == Store.UNACCEPTED && Store.parseTime(o.addTime, 0) > since) newOrders++;
		}
		long days = (System.currentTimeMillis() - Store.parseTime(u.regDate, System.currentTimeMillis())) / 86_400_000L;
		JSONObject info = new JSONObject().put("city", u.city).put("name", u.name).put("code", u.code)
				.put("points", u.points).put("level", u.level).put("daysPassed", days).put("avatar", u.photo)
				.put("story", u.story).put("is_member", u.isMember).put("certification_verified", u.certVerified)
				.put("certification_thumb", "").put("certification_original", "").put("my_digital", u.myDigital)
				.put("biz_id", u.bizId).put("new_order_count", newOrders);
		return ok().put("user_info", info);
	}

	private JSONObject uploadUserPhoto(Req r) throws Exception {
		Store.User u = uploader(r);
		List<String> ids = new ArrayList<>();
		for (Part f : r.files) ids.add(String.valueOf(savePhoto(u, f, "user/" + u.uid).id));
		return ok().put("result_set", new JSONArray().put(String.join(",", ids)));
	}

	/** Multipart uploads: the session's user, or the one that log_ui, cookie_un and cookie_up name; files must come. */
	Store.User uploader(Req r) throws Fail {
		Store.User u = r.user;
		if (u == null && !r.s("log_ui").isEmpty()) {
			Store.User claimed = store.users.get(r.id("log_ui"));
			if (claimed != null && claimed.name.equals(r.s("cookie_un")) && claimed.password.equals(r.p.get("cookie_up"))) u = claimed;
		}
		if (u == null) throw new Fail(LOGGED_IN, "no");
		if (r.files.isEmpty()) throw new Fail(ERROR_500, "没有上传文件");
		return u;
	}

	/** Keeps an uploaded file as u's, served at websiteRoot() + "upload/" + folder + "/" + id + "_" + its name. */
	Store.Photo savePhoto(Store.User u, Part f, String folder) {
		Store.Photo ph = new Store.Photo();
		ph.id = store.newId();
		ph.uid = u.uid;
		ph.name = f.fileName();
		ph.contentType = f.contentType();
		ph.data = f.data();
		ph.url = websiteRoot() + "upload/" + folder + "/" + ph.id + "_" + ph.name;
		store.photos.put(ph.id, ph);
		return ph;
	}

	private JSONObject updateUserPhotoInfo(Req r) throws Exception {
		Store.User u = r.login();
		List<Long> ids = new ArrayList<>();
		for (String s : r.s("photo_ids").split("[,\\s]+")) {
			if (s.isEmpty()) continue;
			Store.Photo ph;
			try {
				ph = store.photos.get(Long.parseLong(s));
			} catch (NumberFormatException e) {
				ph = null;
			}
			if (ph == null || ph.uid != u.uid) throw new Fail(ERROR_500, "照片不存在: " + s);
			ids.add(ph.id);
		}
		if (ids.isEmpty()) throw new Fail(ERROR_500, "没有照片");
		for (Long id : ids) if (!u.photoIds.contains(id)) u.photoIds.add(id);
		u.photo = store.photos.get(ids.get(0)).url;
		return ok();
	}
}
