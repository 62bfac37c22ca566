/*
 * Stand-in routes for community items ("tweets": post, photos, video, view, related, favourite, like, replies) and
 * value-stuff descriptions, part of the stand-in web service (see WebServiceStub). Items, replies and value stuff
 * live here, seeded from seed.json ("tweets", "value_stuff"); uploaded files go to Store.photos. Every handler runs
 * with the store locked, as all routes do.
 */
package com.xyz.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.xyz.stubs.WebServiceStub.Fail;
import com.xyz.stubs.WebServiceStub.Req;

final class TweetRoutes {
	static final class Tweet {
		long id, adderId;
		String addTime, cat = "", title, desc = "", tags = "", itemType = "", countryId = "", provId = "", cityId = "",
				countyId = "", address = "", neighbor = "", videoUrl = "";
		int views, onShelf = Store.SHELF_ON;
		final List<Long> photoIds = new ArrayList<>();
		final Set<Long> likers = new HashSet<>(), favers = new HashSet<>();
		/** Newest first. */
		final List<Reply> replies = new ArrayList<>();
	}

	static final class Reply {
		long id, adderId;
		String addTime, detail;
	}

	static final class ValueStuff {
		long id, uid;
		String addTime, title, itemType;
	}

	private final WebServiceStub ws;
	private final Store store;
	final Map<Long, Tweet> tweets = new LinkedHashMap<>();
	/** Newest first. */
	final List<ValueStuff> valueStuff = new ArrayList<>();

	TweetRoutes(WebServiceStub ws) throws IOException {
		this.ws = ws;
		this.store = ws.store;
		try {
			seed();
		} catch (JSONException e) {
			throw new IOException("seed.json: " + e.getMessage(), e);
		}
		ws.routes.put("/tweets/additem", this::addItem);
		ws.routes.put("/tweets/uploaditemphotos", this::uploadPhotos);
		ws.routes.put("/tweets/updateitemphotos", this::updatePhotos);
		ws.routes.put("/ws/vvcommunity_upl_video", this::uploadVideo);
		ws.routes.put("/tweets/updateitemvideo", this::updateVideo);
		ws.routes.put("/tweets/item", this::item);
		ws.routes.put("/tweets/relatives", this::relatives);
		ws.routes.put("/tweets/addfavorite", this::favorite);
		ws.routes.put("/tweets/like", this::like);
		ws.routes.put("/tweets/addtweetreply", this::addReply);
		ws.routes.put("/tweets/removetweetreply", this::removeReply);
		ws.routes.put("/tweets/tweetreplies", this::replies);
		ws.routes.put("/valuestuff/additem", this::addValueStuff);
		ws.routes.put("/profile/myvaluestuff", this::myValueStuff);
		// Reports on products too (ProductRoutes serves following a user).
		ws.routes.put("/profile/addflag", this::addFlag);
	}

	private void seed() throws IOException, JSONException {
		JSONObject seed;
		try (InputStream in = Store.class.getClassLoader().getResourceAsStream("seed.json")) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			seed = new JSONObject(buf.toString(StandardCharsets.UTF_8));
		}
		JSONArray a = seed.optJSONArray("tweets");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Tweet t = new Tweet();
			t.id = o.getLong("id");
			t.adderId = o.getLong("adder_id");
			t.addTime = o.getString("add_time");
			t.cat = o.optString("cat_id");
			t.title = o.getString("title");
			t.desc = o.optString("desc");
			t.tags = o.optString("tags");
			t.itemType = o.optString("item_type");
			t.views = o.optInt("views");
			JSONArray rs = o.optJSONArray("replies");
			for (int j = 0; rs != null && j < rs.length(); j++) {
				Reply r = new Reply();
				r.id = rs.getJSONObject(j).getLong("id");
				r.adderId = rs.getJSONObject(j).getLong("adder_id");
				r.addTime = rs.getJSONObject(j).getString("add_time");
				r.detail = rs.getJSONObject(j).getString("detail");
				t.replies.add(r);
			}
			tweets.put(t.id, t);
		}
		a = seed.optJSONArray("value_stuff");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			ValueStuff v = new ValueStuff();
			v.id = o.getLong("id");
			v.uid = o.getLong("uid");
			v.addTime = o.getString("add_time");
			v.title = o.getString("title");
			v.itemType = o.optString("item_type");
			valueStuff.add(v);
		}
	}

	private Tweet tweet(Req r) throws Fail {
		Tweet t = tweets.get(r.id("item_id"));
		if (t == null) throw new Fail(WebServiceStub.ERROR_404, "内容不存在或已删除");
		return t;
	}

	private Tweet ownTweet(Req r, Store.User u) throws Fail {
		Tweet t = tweet(r);
		if (t.adderId != u.uid) throw new Fail(WebServiceStub.ERROR_500, "只能修改自己发布的内容");
		return t;
	}


	private String catName(String catId) {
		for (int i = 0; i < store.categories.length(); i++) {
			JSONObject c = store.categories.optJSONObject(i);
			if (c.optString("id").equals(catId)) return c.optString("name");
		}
		return "";
	}

	private JSONObject replyRow(Reply rp) throws Exception {
		Store.User a = store.users.get(rp.adderId);
		return new JSONObject().put("id", String.valueOf(rp.id)).put("detail", rp.detail).put("add_time", rp.addTime)
				.put("adder_id", String.valueOf(rp.adderId)).put("adder_name", a == null ? "" : a.name)
				.put("adder_avatar", a == null ? "" : a.photo);
	}

	// ---------------------------------------------------------------- post an item

	private JSONObject addItem(Req r) throws Exception {
		Store.User u = r.login();
		if (r.s("title").isEmpty()) throw new Fail(WebServiceStub.ERROR_500, "请填写标题");
		if (r.s("cat").isEmpty()) throw new Fail(WebServiceStub.ERROR_500, "请选择分类");
		Tweet t;
		if (!r.s("item_id").isEmpty()) {
			t = ownTweet(r, u);
		} else {
			t = new Tweet();
			t.id = store.newId();
			t.adderId = u.uid;
			t.addTime = Store.now();
			tweets.put(t.id, t);
		}
		t.cat = r.s("cat");
		t.title = r.s("title");
		t.desc = r.s("desc");
		t.tags = r.s("tags");
		t.itemType = r.s("item_type");
		t.countryId = r.s("country_id");
		t.provId = r.s("prov_id");
		t.cityId = r.s("city_id");
		t.countyId = r.s("county_id");
		t.address = r.s("address1");
		t.neighbor = r.s("neighbor");
		return WebServiceStub.ok().put("item_id", String.valueOf(t.id));
	}

	private JSONObject uploadPhotos(Req r) throws Exception {
		Store.User u = ws.uploader(r);
		ownTweet(r, u);
		List<String> ids = new ArrayList<>();
		for (WebServiceStub.Part f : r.files) ids.add(String.valueOf(ws.savePhoto(u, f, "tweet/" + u.uid).id));
		return WebServiceStub.ok().put("result_set", new JSONArray().put(String.join(",", ids)));
	}

	private JSONObject updatePhotos(Req r) throws Exception {
		Store.User u = r.login();
		Tweet t = ownTweet(r, u);
		List<Long> ids = new ArrayList<>();
		for (String s : r.s("item_photos").split("[,\\s]+")) {
			if (s.isEmpty()) continue;
			Store.Photo ph = s.matches("\\d+") ? store.photos.get(Long.parseLong(s)) : null;
			if (ph == null || ph.uid != u.uid) throw new Fail(WebServiceStub.ERROR_500, "照片不存在: " + s);
			ids.add(ph.id);
		}
		if (ids.isEmpty()) throw new Fail(WebServiceStub.ERROR_500, "没有照片");
		for (Long id : ids) if (!t.photoIds.contains(id)) t.photoIds.add(id);
		return WebServiceStub.ok();
	}

	private JSONObject uploadVideo(Req r) throws Exception {
		Store.User u = ws.uploader(r);
		String url = ws.savePhoto(u, r.files.get(0), "video/" + u.uid).url;
		return WebServiceStub.ok().put("result_set", new JSONArray().put(URLEncoder.encode(url, StandardCharsets.UTF_8)));
	}

	private JSONObject updateVideo(Req r) throws Exception {
		Tweet t = ownTweet(r, r.login());
		if (r.s("video_url").isEmpty()) throw new Fail(WebServiceStub.ERROR_500, "没有视频");
		t.videoUrl = r.s("video_url");
		return WebServiceStub.ok();
	}

	// ---------------------------------------------------------------- view an item

	private JSONObject item(Req r) throws Exception {
		Tweet t = tweet(r);
		t.views++;
		Store.User a = store.users.get(t.adderId);
		JSONArray photos = new JSONArray(), uploaded = new JSONArray();
		for (Long id : t.photoIds) {
			Store.Photo ph = store.photos.get(id);
			String path = ph.url.substring(ws.websiteRoot().length());
			photos.put(new JSONObject().put("url", path).put("url_normal", ph.url));
			uploaded.put(new JSONObject().put("id", String.valueOf(ph.id)).put("url", ph.url));
		}
		JSONArray comments = new JSONArray();
		for (int i = 0; i < t.replies.size() && i < 15; i++) comments.put(replyRow(t.replies.get(i)));
		String viewer = r.user == null ? null : String.valueOf(r.user.uid);
		JSONObject info = new JSONObject().put("id", String.valueOf(t.id)).put("name", t.title).put("desc", t.desc)
				.put("tags", t.tags).put("item_type", t.itemType).put("cat_id", t.cat).put("cat", catName(t.cat))
				.put("country_id", t.countryId).put("prov_id", t.provId).put("city_id", t.cityId).put("county_id", t.countyId)
				.put("address1", t.address).put("neighborhood_ids", t.neighbor).put("video_url", t.videoUrl)
				.put("add_time", t.addTime).put("adder_id", String.valueOf(t.adderId)).put("adder_name", a == null ? "" : a.name)
				.put("adder_avatar", a == null ? "" : a.photo).put("adder_city", a == null ? "" : a.city).put("followed", viewer != null && r.user.follows.contains(t.adderId) ? "1" : "0")
				.put("faved", viewer != null && t.favers.contains(r.user.uid) ? "1" : "0")
				.put("liked", viewer != null && t.likers.contains(r.user.uid) ? "1" : "0")
				.put("view_count", String.valueOf(t.views)).put("likers_count", String.valueOf(t.likers.size()))
				.put("favers_count", String.valueOf(t.favers.size())).put("replies_count", String.valueOf(t.replies.size()))
				.put("province", t.provId).put("address", t.address).put("neighborhoods", t.neighbor).put("lat", "").put("lon", "")
				.put("on_shelf", String.valueOf(t.onShelf)).put("comments", comments).put("photos", photos);
		return WebServiceStub.ok().put("item_info", info).put("rl", uploaded);
	}

	/** Other items on the shelf, those of the same category first, at most 5. */
	private JSONObject relatives(Req r) throws Exception {
		Tweet t = tweet(r);
		List<Tweet> rel = new ArrayList<>();
		for (Tweet o : tweets.values()) if (o != t && o.onShelf == Store.SHELF_ON && o.cat.equals(t.cat)) rel.add(o);
		for (Tweet o : tweets.values()) if (o != t && o.onShelf == Store.SHELF_ON && !o.cat.equals(t.cat)) rel.add(o);
		JSONArray rrl = new JSONArray();
		for (int i = 0; i < rel.size() && i < 5; i++) {
			Tweet o = rel.get(i);
			Store.User a = store.users.get(o.adderId);
			JSONObject row = new JSONObject().put("id", String.valueOf(o.id)).put("name", o.title).put("add_time", o.addTime)
					.put("adder_id", String.valueOf(o.adderId)).put("adder_name", a == null ? "" : a.name)
					.put("address", o.address).put("on_shelf", String.valueOf(o.onShelf))
					.put("replies_count", String.valueOf(o.replies.size()));
			if (!o.photoIds.isEmpty()) row.put("item_photo", store.photos.get(o.photoIds.get(0)).url);
			rrl.put(row);
		}
		return WebServiceStub.ok().put("rrl", rrl);
	}

	private JSONObject favorite(Req r) throws Exception {
		Store.User u = r.login();
		Tweet t = tweet(r);
		if (!t.favers.remove(u.uid)) t.favers.add(u.uid);
		return WebServiceStub.ok().put("item_id", String.valueOf(t.id)).put("fav_count", String.valueOf(t.favers.size()));
	}

	private JSONObject like(Req r) throws Exception {
		Store.User u = r.login();
		Tweet t = tweet(r);
		if (!t.likers.remove(u.uid)) t.likers.add(u.uid);
		return WebServiceStub.ok().put("item_id", String.valueOf(t.id)).put("like_count", String.valueOf(t.likers.size()));
	}

	/** A report on a community item ("story") or a product ("product"); the reason is its detail. */
	private JSONObject addFlag(Req r) throws Exception {
		Store.User u;
		try {
			u = r.login();
		} catch (Fail f) {
			throw new Fail("submit", "请先登录");
		}
		if (r.s("type").equals("story")) tweet(r);
		else if (r.s("type").equals("product")) ws.product(r.id("item_id"));
		else throw new Fail("submit", "举报类型错误");
		if (r.s("detail").isEmpty()) throw new Fail("submit", "请选择举报原因");
		store.flags.add(new JSONObject().put("uid", u.uid).put("type", r.s("type")).put("item_id", r.s("item_id")).put("detail", r.s("detail")));
		return WebServiceStub.ok();
	}

	// ---------------------------------------------------------------- replies

	private JSONObject addReply(Req r) throws Exception {
		Store.User u = r.login();
		Tweet t = tweet(r);
		if (r.s("detail").length() < 2) throw new Fail(WebServiceStub.ERROR_500, "评论内容最少2个字符");
		Reply rp = new Reply();
		rp.id = store.newId();
		rp.adderId = u.uid;
		rp.addTime = Store.now();
		rp.detail = r.s("detail");
		t.replies.add(0, rp);
		return WebServiceStub.ok().put("rl", new JSONArray().put(replyRow(rp)));
	}

	/** The reply's own writer, or the item's, may remove it. */
	private JSONObject removeReply(Req r) throws Exception {
		Store.User u = r.login();
		long rid = r.id("rid");
		for (Tweet t : tweets.values())
			for (Reply rp : t.replies)
				if (rp.id == rid) {
					if (rp.adderId != u.uid && t.adderId != u.uid) throw new Fail(WebServiceStub.ERROR_500, "不能删除他人的评论");
					t.replies.remove(rp);
					return WebServiceStub.ok().put("rid", String.valueOf(rid));
				}
		throw new Fail(WebServiceStub.ERROR_404, "评论不存在");
	}

	private JSONObject replies(Req r) throws Exception {
		return WebServiceStub.page(r, tweet(r).replies, 15, this::replyRow);
	}

	// ---------------------------------------------------------------- value stuff

	private JSONObject addValueStuff(Req r) throws Exception {
		Store.User u = r.login();
		String title = r.s("title");
		if (title.isEmpty()) throw new Fail(WebServiceStub.ERROR_500, "请填写描述");
		if (title.length() > 2000) throw new Fail(WebServiceStub.ERROR_500, "描述最多2000字");
		ValueStuff v = new ValueStuff();
		v.id = store.newId();
		v.uid = u.uid;
		v.addTime = Store.now();
		v.title = title;
		v.itemType = "resource";
		valueStuff.add(0, v);
		return WebServiceStub.ok().put("item_id", String.valueOf(v.id));
	}

	private JSONObject myValueStuff(Req r) throws Exception {
		Store.User u = r.login();
		List<ValueStuff> mine = new ArrayList<>();
		for (ValueStuff v : valueStuff) if (v.uid == u.uid) mine.add(v);
		return WebServiceStub.page(r, mine, 15, v -> new JSONObject().put("id", String.valueOf(v.id)).put("title", v.title)
				.put("summary", v.title.length() > 50 ? v.title.substring(0, 50) : v.title).put("item_type", v.itemType)
				.put("proofs", "[]").put("fav_count", "0").put("like_count", "0").put("add_time", v.addTime));
	}
}
