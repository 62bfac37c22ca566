/*
 * Stand-in routes of the web service for the remaining screens (part of WebServiceStub, see there): feedback
 * (kept in the order sent), the signed-in user's count of trade notices (the system messages addressed to them),
 * the top items of the discovery flipper (on-shelf products, most liked and favoured first, with the fields of
 * its cards), and the official group's QR picture under the website root (a small PNG drawn here).
 */
package com.xyz.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MiscRoutes {
	/** Where the website keeps the QR picture (the app's qq_official_link names it). */
	static final String QR_PATH = "/img/qq_official.png";
	static final String SUBMIT = "submit";
	static final int FEEDBACK_MAX = 2000;

	/** One feedback: who sent it (0 = signed out), the mail given and the text. */
	record Feedback(long uid, String email, String detail) {
	}

	private final Store store;
	final List<Feedback> feedbacks = new ArrayList<>();
	/** The shops (biz ids) whose paid term a test granted; every other shop answers expired. */
	private final Set<Long> shopTerms = new HashSet<>();
	final byte[] qrPng;

	MiscRoutes(WebServiceStub ws) {
		this.store = ws.store;
		qrPng = drawQr();
		ws.routes.put("/profile/addfeedback", this::addFeedback);
		ws.routes.put("/profile/newmsgcount", this::newMsgCount);
		ws.routes.put("/app/topitems", this::topItems);
	}

	/** Publishes a task of the user (an admin act, as the task form's service is not rebuilt here); its id. */
	public long publishTask(long adderId, String title, String itemType, String category) {
		synchronized (store) {
			Store.Product p = new Store.Product();
			p.id = store.newId();
			p.adderId = adderId;
			p.addTime = Store.now();
			p.productType = "task";
			p.itemType = itemType;
			p.payType = "0";
			p.title = title;
			p.price = "{\"p\":\"100\",\"pu\":\"元\"}";
			p.bonus = "";
			p.tags = "";
			p.category = category;
			p.maxCount = "";
			p.inventory = 1;
			store.products.put(p.id, p);
			return p.id;
		}
	}

	/** Grants the shop its paid term, which is a purchase: only a test's own call makes one. */
	public void grantShopTerm(long bizId) {
		synchronized (store) {
			shopTerms.add(bizId);
		}
	}

	/** The feedback texts received, in order. */
	public List<String> feedbackTexts() {
		synchronized (store) {
			List<String> texts = new ArrayList<>();
			for (Feedback f : feedbacks) texts.add(f.detail());
			return texts;
		}
	}

	private JSONObject addFeedback(WebServiceStub.Req r) throws Exception {
		String detail = r.s("detail");
		if (detail.isEmpty()) throw new WebServiceStub.Fail(SUBMIT, "请填写反馈内容");
		if (detail.length() > FEEDBACK_MAX) throw new WebServiceStub.Fail(SUBMIT, "反馈内容最多2000 字符");
		feedbacks.add(new Feedback(r.user == null ? 0 : r.user.uid, r.s("email"), detail));
		return WebServiceStub.ok();
	}

	private JSONObject newMsgCount(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		int count = 0;
		for (Store.Message m : store.messages) if (m.to == u.uid && m.sys) count++;
		return WebServiceStub.ok().put("mc", String.valueOf(count));
	}

	/** On-shelf products of the category / with the keyword, most liked and favoured first, as cards. */
	private JSONObject topItems(WebServiceStub.Req r) throws Exception {
		String cat = r.s("filter_by_category"), keyword = r.s("filter_by_keyword").toLowerCase();
		List<Store.Product> hits = new ArrayList<>();
		for (Store.Product p : store.products.values()) {
			if (p.shelf != Store.SHELF_ON || (!cat.isEmpty() && !cat.equals(p.category))) continue;
			if (!keyword.isEmpty() && !(p.title + " " + p.tags).toLowerCase().contains(keyword)) continue;
			hits.add(p);
		}
		hits.sort((a, b) -> (b.likers.size() + b.favers.size()) - (a.likers.size() + a.favers.size()));
		JSONArray rl = new JSONArray();
		for (int i = 0; i < hits.size() && i < r.i("l", 5); i++) rl.put(card(hits.get(i), r.user));
		return WebServiceStub.ok().put("rl", rl);
	}

	/** A product row with what a top-item card shows: photos, the price as text ("12元"), the poster's city and
	 * shop, favourites. */
	private JSONObject card(Store.Product p, Store.User viewer) throws Exception {
		Store.User adder = store.users.get(p.adderId);
		JSONObject price = new JSONObject(p.price);
		return store.productRow(p, viewer).put("price", price.optString("p") + price.optString("pu")).put("photos", p.covers).put("favs_count", String.valueOf(p.favers.size()))
				.put("faved", viewer != null && p.favers.contains(viewer.uid) ? "1" : "0").put("video_url", p.videoUrl)
				.put("city", adder == null || adder.city == null ? "" : adder.city).put("is_top", "0").put("is_hot", "0")
				.put("isShop", adder != null && adder.bizId > 0 ? "1" : "0").put("isShopExpired", adder != null && shopTerms.contains(adder.bizId) ? "0" : "1")
				.put("weixin", "").put("phone", "").put("new_percentage", "").put("item_new", "0").put("stars", "");
	}

	/** A 21 x 21 black-and-white square pattern, 4 pixels a module. */
	private static byte[] drawQr() {
		// The pattern has no finder squares in its corners, so unlike a real QR code, no scanner
		// can read it.
		return drawPng(84, (x, y) -> (x / 4 * 7 + y / 4 * 3) % 5 < 2 ? 0x000000 : 0xFFFFFF);
	}

	/** A side x side PNG whose pixel (x, y) has the colour rgb gives. */
	static byte[] drawPng(int side, java.util.function.IntBinaryOperator rgb) {
		BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < side; x++)
			for (int y = 0; y < side; y++)
				img.setRGB(x, y, rgb.applyAsInt(x, y));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
