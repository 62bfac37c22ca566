/*
 * Stand-in routes of the profile screens: the nickname and story (/profile/updatedigest), the real-name certification
 * and the transaction-quality contact (both on /profile/updatecert), the album (/users/photos, /profile/removephoto),
 * the orders a user bought (/profile/orders/bought) and help tickets (/profile/addworksheet). It keeps, per user of the
 * Store, the profile fields the Store does not hold, and the filed tickets; it wraps the WebServiceStub's
 * /profile/myprofile to add those fields to user_info. A user's album is the Store's photos in User.photoIds; a seeded
 * avatar is the first photo of its user's album.
 */
package com.xyz.stubs;

import static com.xyz.stubs.WebServiceStub.ERROR_500;
import static com.xyz.stubs.WebServiceStub.ok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class ProfileRoutes {
	/** The key of AddWorkSheet's failure text (LesConst.SUBMIT). */
	static final String SUBMIT = "submit";
	/** Ticket type -> its subtypes (none needed for the others). */
	static final Map<String, Set<String>> TICKET_TYPES = Map.of("order", Set.of("query", "tuikuan"),
			"gurantee", Set.of("item", "seller"), "bug", Set.of(), "other", Set.of());

	/** The profile fields of a user that the Store does not hold. */
	static final class Profile {
		String nickname = "", email = "", contactType = "", contact = "", certName = "", idNo = "";
	}

	/** A filed help ticket. */
	public record Worksheet(long uid, String itemType, String itemSubtype, String orderId, String detail) {
	}

	private final WebServiceStub ws;
	private final Store store;
	private final Map<Long, Profile> profiles = new HashMap<>();
	private final List<Worksheet> worksheets = new ArrayList<>();

	ProfileRoutes(WebServiceStub ws) {
		this.ws = ws;
		this.store = ws.store;
		for (Store.User u : store.users.values()) {
			if (u.photo.isEmpty() || !u.photoIds.isEmpty()) continue;
			Store.Photo ph = new Store.Photo();
			ph.id = store.newId();
			ph.uid = u.uid;
			ph.url = u.photo;
			ph.name = u.photo.substring(u.photo.lastIndexOf('/') + 1);
			ph.contentType = "image/png";
			ph.data = MiscRoutes.drawPng(48, (x, y) -> 0x9E9E9E); // a plain grey square
			store.photos.put(ph.id, ph);
			u.photoIds.add(ph.id);
		}
		WebServiceStub.Handler myProfile = ws.routes.get("/profile/myprofile");
		ws.routes.put("/profile/myprofile", r -> myProfile(r, myProfile.handle(r)));
		ws.routes.put("/profile/updatedigest", this::updateDigest);
		ws.routes.put("/profile/updatecert", this::updateCert);
		ws.routes.put("/users/photos", this::photos);
		ws.routes.put("/profile/removephoto", this::removePhoto);
		ws.routes.put("/profile/orders/bought", this::bought);
		ws.routes.put("/profile/addworksheet", this::addWorksheet);
	}

	/** The tickets filed so far, oldest first. */
	public List<Worksheet> worksheets() {
		synchronized (store) {
			return new ArrayList<>(worksheets);
		}
	}

	private Profile profile(Store.User u) {
		return profiles.computeIfAbsent(u.uid, k -> new Profile());
	}

	private JSONObject myProfile(WebServiceStub.Req r, JSONObject reply) throws Exception {
		JSONObject info = reply.optJSONObject("user_info");
		if (info == null) return reply;
		Store.User u = r.login();
		Profile p = profile(u);
		if (!p.nickname.isEmpty()) info.put("name", p.nickname);
		info.put("user_name", u.name).put("email", p.email).put("emergency_contact_type", p.contactType)
				.put("emergency_contact", p.contact).put("transaction_quality", u.quality)
				.put("certification_name", p.certName).put("certification_id", p.idNo).put("circleJoinAppliesCount", 0);
		return reply;
	}

	private JSONObject updateDigest(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Profile p = profile(u);
		if (!r.s("nickname").isEmpty()) p.nickname = r.s("nickname");
		u.story = r.s("story");
		return ok();
	}

	/** Takes the certification (name, id_no) or the transaction-quality contact (email, emergency_contact*), or both. */
	private JSONObject updateCert(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Profile p = profile(u);
		boolean cert = r.p.containsKey("name") || r.p.containsKey("id_no");
		boolean contact = r.p.containsKey("email") || r.p.containsKey("emergency_contact");
		if (!cert && !contact) throw new WebServiceStub.Fail(ERROR_500, "没有要保存的资料");
		if (cert && (r.s("name").isEmpty() || r.s("id_no").isEmpty())) throw new WebServiceStub.Fail(ERROR_500, "请填写姓名和证件号");
		if (contact && (r.s("email").isEmpty() || r.s("emergency_contact_type").isEmpty() || r.s("emergency_contact").isEmpty()))
			throw new WebServiceStub.Fail(ERROR_500, "请填写邮箱和紧急联系人");
		if (cert) {
			p.certName = r.s("name");
			p.idNo = r.s("id_no");
		}
		if (contact) {
			p.email = r.s("email");
			p.contactType = r.s("emergency_contact_type");
			p.contact = r.s("emergency_contact");
			u.quality = 1;
		}
		return ok();
	}

	private JSONObject photos(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		List<Store.Photo> album = new ArrayList<>();
		for (Long id : u.photoIds) if (store.photos.containsKey(id)) album.add(store.photos.get(id));
		return WebServiceStub.page(r, album, 100, ph -> new JSONObject().put("id", String.valueOf(ph.id))
				.put("original", ph.url).put("url", ph.url));
	}

	private JSONObject removePhoto(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		long id = r.id("photo_id");
		Store.Photo ph = store.photos.get(id);
		if (ph == null || ph.uid != u.uid || !u.photoIds.remove(id)) throw new WebServiceStub.Fail(ERROR_500, "照片不存在");
		store.photos.remove(id);
		if (u.photo.equals(ph.url)) u.photo = u.photoIds.isEmpty() ? "" : store.photos.get(u.photoIds.get(0)).url;
		return ok().put("photo_id", String.valueOf(id));
	}

	private JSONObject bought(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		List<Store.Order> mine = new ArrayList<>();
		for (Store.Order o : store.orders.values()) if (o.buyerId == u.uid) mine.add(o);
		mine.sort((a, b) -> Long.compare(b.id, a.id));
		return WebServiceStub.page(r, mine, 15, o -> new JSONObject().put("id", String.valueOf(o.id))
				.put("order_no", o.orderNo).put("total_amount", ws.orders.total(o).toPlainString())
				.put("status_text", Store.statusText(o.status)).put("add_time", o.addTime));
	}

	private JSONObject addWorksheet(WebServiceStub.Req r) throws Exception {
		if (r.user == null) throw new WebServiceStub.Fail(SUBMIT, "请先登录");
		String type = r.s("item_type"), subtype = r.s("item_subtype"), orderId = r.s("order_id"), detail = r.s("detail");
		Set<String> subtypes = TICKET_TYPES.get(type);
		if (subtypes == null) throw new WebServiceStub.Fail(SUBMIT, "请选择帮助类型");
		if (!subtypes.isEmpty() && !subtypes.contains(subtype)) throw new WebServiceStub.Fail(SUBMIT, "请选择二级分类");
		if (detail.isEmpty() || detail.length() > 2000) throw new WebServiceStub.Fail(SUBMIT, "请填写不超过2000字的反馈内容");
		if (!orderId.isEmpty()) {
			Store.Order o = store.orders.get(r.id("order_id"));
			if (o == null || o.buyerId != r.user.uid) throw new WebServiceStub.Fail(SUBMIT, "订单不存在");
		}
		worksheets.add(new Worksheet(r.user.uid, type, subtype, orderId, detail));
		return ok();
	}
}
