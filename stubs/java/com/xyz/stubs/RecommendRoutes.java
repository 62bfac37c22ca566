/*
 * Stand-in routes of the recommendation screens and of "my" lists (part of WebServiceStub, see there): a
 * recommendation's members (seeded from seed.json "recommend_members", looked up by user code, added, re-roled,
 * removed) and its talk (messages and photos, paged, polled for newer ones), which it adds to /profile/orders/item;
 * the user's posts (paged by shelf status, with per-status counts, put on or off shelf, deleted), favourites and
 * shops (seed.json "shops").
 */
package com.xyz.stubs;

import static com.xyz.stubs.WebServiceStub.ERROR_404;
import static com.xyz.stubs.WebServiceStub.ERROR_500;
import static com.xyz.stubs.WebServiceStub.ok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecommendRoutes {
	static final String ASSISTANT = "assistant";
	static final Set<String> ROLES = Set.of(ASSISTANT, "resource", "demand", "hunter", "recommender");
	static final int SHELF_OFF = 0, SHELF_ON = 1, SHELF_SUSPENDED = 2;

	private final WebServiceStub ws;
	private final Store store;
	/** Recommendation (order) id -> member uid -> role. */
	private final Map<Long, Map<Long, String>> members = new HashMap<>();
	/** Order id -> its messages, oldest first. */
	private final Map<Long, List<JSONObject>> talks = new HashMap<>();
	/** Photos sent in talks: {id, interaction_id, url, url_original}. */
	private final List<JSONObject> talkPhotos = new ArrayList<>();

	RecommendRoutes(WebServiceStub ws) {
		this.ws = ws;
		this.store = ws.store;
		WebServiceStub.Handler item = ws.routes.get("/profile/orders/item");
		ws.routes.put("/profile/orders/item", r -> withTalk(r, item.handle(r)));
		ws.routes.put("/profile/myorderinteractions", this::talkPage);
		ws.routes.put("/profile/orders/newinteraction", this::newTalk);
		ws.routes.put("/profile/addinteraction", this::addTalk);
		ws.routes.put("/profile/uploadsessionphotos", this::uploadTalkPhotos);
		ws.routes.put("/users/item", this::userByCode);
		ws.routes.put("/profile/add_recommend_contactor", this::addMember);
		ws.routes.put("/profile/remove_recommend_contactor", this::removeMember);
		ws.routes.put("/profile/app/myitems", this::myItems);
		ws.routes.put("/profile/app/onoffshelfitem", this::onOffShelf);
		ws.routes.put("/profile/app/removeitem", this::removeItem);
		ws.routes.put("/profile/app/myfavorites", this::myFavorites);
		ws.routes.put("/profile/myshops", this::myShops);
	}

	// ---------------------------------------------------------------- members

	/** The members of order o (its poster and applier, then the seeded and added ones), uid -> role. */
	private Map<Long, String> members(Store.Order o) throws Exception {
		Map<Long, String> m = members.get(o.id);
		if (m == null) {
			m = new LinkedHashMap<>();
			JSONArray base = ContractRoutes.contactors(store, o);
			for (int i = 0; i < base.length(); i++) m.put(base.getJSONObject(i).getLong("id"), base.getJSONObject(i).getString("role"));
			for (int i = 0; i < store.recommendMembers.length(); i++) {
				JSONObject sm = store.recommendMembers.getJSONObject(i);
				if (sm.getLong("order_id") == o.id) m.put(sm.getLong("uid"), sm.getString("role"));
			}
			members.put(o.id, m);
		}
		return m;
	}

	/** Whether uid is one of the order's members (OrderRoutes and WebServiceStub let members see and close it). */
	boolean isMember(Store.Order o, long uid) throws WebServiceStub.Fail {
		try {
			return members(o).containsKey(uid);
		} catch (Exception e) {
			throw new WebServiceStub.Fail(ERROR_500, String.valueOf(e));
		}
	}

	/** The order's contactors [{id, name, avatar, role}], as /profile/orders/item gives them. */
	JSONArray contactors(Store.Order o) throws Exception {
		JSONArray a = new JSONArray();
		for (Map.Entry<Long, String> e : members(o).entrySet()) a.put(store.party(e.getKey()).put("role", e.getValue()));
		return a;
	}

	private Store.Order memberOrder(WebServiceStub.Req r, Store.User u) throws Exception {
		Store.Order o = store.orders.get(r.id("order_id"));
		if (o == null) throw new WebServiceStub.Fail(ERROR_404, "推荐不存在");
		if (!isMember(o, u.uid)) throw new WebServiceStub.Fail(ERROR_500, "无权操作");
		return o;
	}

	/** The order, when u is one of its assistants. */
	private Store.Order assistantOrder(WebServiceStub.Req r, Store.User u) throws Exception {
		Store.Order o = memberOrder(r, u);
		if (!ASSISTANT.equals(members(o).get(u.uid))) throw new WebServiceStub.Fail(ERROR_500, "只有助理可以管理成员");
		return o;
	}

	private JSONObject userByCode(WebServiceStub.Req r) throws Exception {
		r.login();
		for (Store.User u : store.users.values())
			if (u.code.equals(r.s("user_code"))) return ok().put("user_info", store.party(u.uid));
		throw new WebServiceStub.Fail(ERROR_404, "用户不存在");
	}

	private JSONObject addMember(WebServiceStub.Req r) throws Exception {
		Store.Order o = assistantOrder(r, r.login());
		long uid = r.id("contactor_id");
		if (!store.users.containsKey(uid)) throw new WebServiceStub.Fail(ERROR_500, "用户不存在");
		if (!ROLES.contains(r.s("role"))) throw new WebServiceStub.Fail(ERROR_500, "角色错误");
		members(o).put(uid, r.s("role"));
		return ok();
	}

	private JSONObject removeMember(WebServiceStub.Req r) throws Exception {
		Store.Order o = assistantOrder(r, r.login());
		long uid = r.id("contactor_id");
		String role = members(o).get(uid);
		if (role == null) throw new WebServiceStub.Fail(ERROR_500, "成员不存在");
		if (ASSISTANT.equals(role)) throw new WebServiceStub.Fail(ERROR_500, "助理不能被移除");
		members(o).remove(uid);
		return ok();
	}

	// ---------------------------------------------------------------- talk

	private List<JSONObject> talk(Store.Order o) {
		return talks.computeIfAbsent(o.id, k -> new ArrayList<>());
	}

	/** Messages of the list (newest first) and their photos, as "interactions" and "interaction_photos". */
	private JSONObject putTalk(JSONObject reply, List<JSONObject> newestFirst) throws Exception {
		JSONArray rows = new JSONArray(), photos = new JSONArray();
		for (JSONObject t : newestFirst) {
			rows.put(t);
			for (JSONObject p : talkPhotos) if (p.getString("interaction_id").equals(t.getString("id"))) photos.put(p);
		}
		return reply.put("interactions", rows.toString()).put("interaction_photos", photos.toString());
	}

	private List<JSONObject> newestFirst(Store.Order o, int s, int l) {
		List<JSONObject> all = talk(o), out = new ArrayList<>();
		for (int i = all.size() - 1 - Math.max(s, 0); i >= 0 && out.size() < Math.max(l, 1); i--) out.add(all.get(i));
		return out;
	}

	private JSONObject withTalk(WebServiceStub.Req r, JSONObject reply) throws Exception {
		Store.Order o = store.orders.get(r.id("order_id"));
		putTalk(reply, newestFirst(o, 0, r.i("l", 15)));
		return reply.put("interaction_count", String.valueOf(talk(o).size()));
	}

	private JSONObject talkPage(WebServiceStub.Req r) throws Exception {
		Store.Order o = memberOrder(r, r.login());
		return putTalk(ok(), newestFirst(o, r.i("s", 0), r.i("l", 15)));
	}

	private JSONObject newTalk(WebServiceStub.Req r) throws Exception {
		Store.Order o = memberOrder(r, r.login());
		long latest = r.id("latest_id");
		List<JSONObject> newer = new ArrayList<>();
		for (JSONObject t : newestFirst(o, 0, Integer.MAX_VALUE)) if (t.getLong("id") > latest) newer.add(t);
		return putTalk(ok(), newer);
	}

	private JSONObject newMessage(Store.Order o, Store.User u, String detail) throws Exception {
		JSONObject t = new JSONObject().put("id", String.valueOf(store.newId())).put("adder_id", String.valueOf(u.uid))
				.put("adder_name", u.name).put("adder_avatar", u.photo).put("detail", detail).put("add_time", Store.now())
				.put("query_item_type", "order").put("query_item_id", String.valueOf(o.id));
		talk(o).add(t);
		return t;
	}

	/** The order a message or photo goes to: item_id (with item_type "order", or the order's own id as source). */
	private Store.Order talkTarget(WebServiceStub.Req r, Store.User u) throws Exception {
		if (r.s("item_id").isEmpty()) throw new WebServiceStub.Fail(ERROR_500, "请指定推荐");
		WebServiceStub.Req target = ws.new Req();
		target.p.put("order_id", r.s("item_id"));
		return memberOrder(target, u);
	}

	private JSONObject addTalk(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		if (r.s("detail").isEmpty()) throw new WebServiceStub.Fail(ERROR_500, "请填写内容");
		JSONObject t = newMessage(talkTarget(r, u), u, r.s("detail"));
		return ok().put("new_item", new JSONObject(t.toString()).put("photos", new JSONArray()).toString());
	}

	private JSONObject uploadTalkPhotos(WebServiceStub.Req r) throws Exception {
		Store.User u = ws.uploader(r);
		JSONObject t = newMessage(talkTarget(r, u), u, "");
		for (WebServiceStub.Part f : r.files) {
			Store.Photo ph = ws.savePhoto(u, f, "talk");
			talkPhotos.add(new JSONObject().put("id", String.valueOf(ph.id)).put("interaction_id", t.getString("id"))
					.put("url", ph.url).put("url_original", ph.url));
		}
		return ok();
	}

	// ---------------------------------------------------------------- my posts, favourites, shops

	private Store.Product ownProduct(WebServiceStub.Req r, Store.User u) throws Exception {
		Store.Product p = ws.product(r.id("item_id"));
		if (p.adderId != u.uid) throw new WebServiceStub.Fail(ERROR_500, "无权操作");
		return p;
	}

	private JSONArray orderStats(Store.Product p) throws Exception {
		Map<Integer, Integer> counts = new TreeMap<>();
		for (Store.Order o : store.orders.values()) if (o.proId == p.id) counts.merge(o.status, 1, Integer::sum);
		JSONArray a = new JSONArray();
		for (Map.Entry<Integer, Integer> c : counts.entrySet())
			a.put(new JSONObject().put("key", String.valueOf(c.getKey())).put("val", String.valueOf(c.getValue())));
		return a;
	}

	private JSONObject myItems(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		List<Store.Product> hits = new ArrayList<>();
		Map<Integer, Integer> counts = new TreeMap<>();
		for (Store.Product p : store.products.values()) {
			if (p.adderId != u.uid) continue;
			counts.merge(p.shelf, 1, Integer::sum);
			if (WebServiceStub.statusMatches(r.s("status"), p.shelf)) hits.add(p);
		}
		hits.sort((a, b) -> b.addTime.compareTo(a.addTime) != 0 ? b.addTime.compareTo(a.addTime) : Long.compare(b.id, a.id));
		JSONArray stats = new JSONArray();
		for (Map.Entry<Integer, Integer> c : counts.entrySet())
			stats.put(new JSONObject().put("key", String.valueOf(c.getKey())).put("val", String.valueOf(c.getValue())));
		return WebServiceStub.page(r, hits, 15, p -> store.productRow(p, u).put("on_shelf", String.valueOf(p.shelf))
				.put("adder_photo", u.photo).put("photos", p.covers.toString()).put("orderStats", orderStats(p).toString()))
				.put("itemStats", stats);
	}

	private JSONObject onOffShelf(WebServiceStub.Req r) throws Exception {
		Store.Product p = ownProduct(r, r.login());
		int status = r.i("item_status", -1);
		if (status != SHELF_OFF && status != SHELF_ON && status != SHELF_SUSPENDED) throw new WebServiceStub.Fail(ERROR_500, "状态错误");
		if (p.shelf == SHELF_OFF) throw new WebServiceStub.Fail(ERROR_500, "已结束的内容不能再上架");
		p.shelf = status;
		return ok().put("item_id", String.valueOf(p.id));
	}

	private JSONObject removeItem(WebServiceStub.Req r) throws Exception {
		Store.Product p = ownProduct(r, r.login());
		if (orderStats(p).length() > 0) throw new WebServiceStub.Fail(ERROR_500, "已有人参与，不能删除");
		store.products.remove(p.id);
		return ok().put("item_id", String.valueOf(p.id));
	}

	private JSONObject myFavorites(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		List<Store.Product> favs = new ArrayList<>();
		for (Store.Product p : store.products.values()) if (p.favers.contains(u.uid)) favs.add(p);
		return WebServiceStub.page(r, favs, 15, p -> store.productRow(p, u));
	}

	private JSONObject myShops(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		List<JSONObject> mine = new ArrayList<>();
		for (int i = 0; i < store.shops.length(); i++) {
			JSONObject s = store.shops.getJSONObject(i);
			if (s.getLong("uid") != u.uid || !s.getString("biz_type").equals(r.s("biz_type"))) continue;
			if (!r.s("status").isEmpty() && !r.s("status").equals(String.valueOf(s.getInt("status")))) continue;
			mine.add(s);
		}
		return WebServiceStub.page(r, mine, 20, s -> new JSONObject().put("id", String.valueOf(s.getLong("id")))
				.put("name", s.getString("name")).put("status", s.getInt("status")));
	}
}
