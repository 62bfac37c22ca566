/*
 * Stand-in routes of the web service for contracts (part of WebServiceStub, see there): one order or
 * recommendation with its contactors, the currency list, a contract's details, creating and editing it, its
 * steps (add or change by position, move, remove), its status as it runs (start, submit, check, close) with the
 * step results, and the step photos (samples and results). Each contract keeps its state in Store.contracts,
 * which /contracts/mine lists.
 */
package com.xyz.stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContractRoutes {
	static final String SAMPLE = "sample", RESULT = "result", STEP_RESULT_KEY = "@__@@" + RESULT, KEYS_SP = "#__##";
	static final int UNACCEPTED = 0, DELIVERING = 3, FINISHED = 4, CANCELED = 5, CHECKING = 6, FAILED = 11;

	private final WebServiceStub ws;
	private final Store store;

	ContractRoutes(WebServiceStub ws) {
		this.ws = ws;
		this.store = ws.store;
		ws.routes.put("/currencylist", this::currencyList);
		ws.routes.put("/contracts/item", this::contractItem);
		ws.routes.put("/contracts/create", this::createContract);
		ws.routes.put("/contract/updateitemstep", this::updateStep);
		ws.routes.put("/contract/updownitemstep", this::moveStep);
		ws.routes.put("/contract/removeitemstep", this::removeStep);
		ws.routes.put("/contract/upditemstatus", this::updateStatus);
		ws.routes.put("/contract/uploaditemphotos", this::uploadPhotos);
	}

	private JSONObject currencyList(WebServiceStub.Req r) throws Exception {
		if (!r.s("mode").isEmpty() && !r.s("mode").equals(WebServiceStub.APP_ID))
			throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "unknown app: " + r.s("mode"));
		return WebServiceStub.ok().put("rl", store.currency);
	}

	/** One order or recommendation the user takes part in, with its contactors [{id, name, avatar, role}]. */
	/** An order's contactors, as /profile/orders/item (OrderRoutes) gives them: its product's poster and its applier. */
	static JSONArray contactors(Store store, Store.Order o) throws Exception {
		Store.Product p = store.products.get(o.proId);
		JSONArray contactors = new JSONArray();
		if (p != null) contactors.put(store.party(p.adderId).put("role", "find".equals(p.itemType) ? "demand" : "resource"));
		contactors.put(store.party(o.buyerId).put("role", WebServiceStub.RECOMMEND.equals(o.applyType) ? "recommender" : "hunter"));
		return contactors;
	}

	private Store.Contract contract(WebServiceStub.Req r, String key) throws Exception {
		Store.Contract c = store.contracts.get(r.id(key));
		if (c == null) throw new WebServiceStub.Fail(WebServiceStub.ERROR_MSG, "合同不存在");
		return c;
	}

	/** The contract, when the user is its adder (the assistant who drew it up). */
	private Store.Contract adderContract(WebServiceStub.Req r, Store.User u) throws Exception {
		Store.Contract c = contract(r, "item_id");
		if (c.adderId != u.uid) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "无权操作");
		return c;
	}

	private JSONObject contractItem(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Product p = store.products.get(r.id("item_id"));
		boolean task = p != null && "task".equals(p.productType);
		Store.Contract c = task ? taskContract(p) : contract(r, "item_id");
		if (!task && c.adderId != u.uid && c.partyA != u.uid && c.partyB != u.uid) throw new WebServiceStub.Fail(WebServiceStub.ERROR_MSG, "无权查看");
		JSONObject info = new JSONObject().put("id", String.valueOf(c.id)).put("title", c.title).put("desc", c.desc)
				.put("recommend_id", c.recommendId == 0 ? "" : String.valueOf(c.recommendId)).put("price", c.price)
				.put("contractor_a", store.party(c.partyA)).put("contractor_b", store.party(c.partyB))
				.put("begin_time", c.begin).put("end_time", c.end).put("add_time", c.addTime).put("adder_id", String.valueOf(c.adderId))
				.put("status", String.valueOf(c.status)).put("status_text", Store.statusText(c.status))
				.put("before_after", "0").put("before_after_text", "").put("steps", c.steps.toString())
				.put("photos", c.photos.toString()).put("execute_photos", c.executePhotos.toString());
		return WebServiceStub.ok().put("item_info", info);
	}

	/** A task (which the app opens on the contract page by its id) in a contract's form, for anyone to view: its
	 * poster draws it up and is party A, its steps are the task's ("step{i}_tag", "_note", "_data"). */
	private static Store.Contract taskContract(Store.Product p) throws Exception {
		Store.Contract c = new Store.Contract();
		c.id = p.id;
		c.adderId = c.partyA = p.adderId;
		c.title = p.title;
		c.desc = p.desc;
		c.price = p.price;
		c.begin = c.end = "";
		c.addTime = p.addTime;
		for (int i = 0; i < p.more.optInt("step_count"); i++) {
			JSONObject step = new JSONObject().put("tag", p.more.optString("step" + i + "_tag")).put("note", p.more.optString("step" + i + "_note"));
			c.steps.put(p.more.has("step" + i + "_data") ? step.put("data", p.more.getString("step" + i + "_data")) : step);
		}
		return c;
	}

	/** Creates a contract (no contract_id) or changes the digest of the user's own one. */
	private JSONObject createContract(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Contract c;
		if (r.s("contract_id").isEmpty()) {
			c = new Store.Contract();
			c.id = store.newId();
			c.adderId = u.uid;
			c.addTime = Store.now();
			c.status = UNACCEPTED;
			c.applyType = "";
			if (!r.s("recommend_id").isEmpty()) {
				Store.Order o = store.orders.get(r.id("recommend_id"));
				// Any member of the recommendation (its poster, applier, assistant, ...) draws one up.
				if (o == null || !ws.recommends.isMember(o, u.uid)) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "推荐不存在");
				c.recommendId = o.id;
				c.applyType = o.applyType;
			}
		} else {
			c = store.contracts.get(r.id("contract_id"));
			if (c == null || c.adderId != u.uid) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "无权操作");
		}
		long a = r.id("contractor_a_id"), b = r.id("contractor_b_id");
		if (!store.users.containsKey(a) || !store.users.containsKey(b)) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "负责人不存在");
		if (r.s("title").isEmpty()) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "请填写标题");
		if (WebServiceStub.priceOf(r.s("price")).signum() <= 0) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "价格错误");
		if (Store.parseTime(r.s("begin_time"), -1) < 0 || Store.parseTime(r.s("end_time"), -1) < 0)
			throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "执行时间错误");
		c.partyA = a;
		c.partyB = b;
		c.title = r.s("title");
		c.desc = r.s("desc");
		c.price = r.s("price");
		c.begin = r.s("begin_time");
		c.end = r.s("end_time");
		store.contracts.put(c.id, c);
		return WebServiceStub.ok().put("item_id", String.valueOf(c.id));
	}

	/** Adds the step at pos (pos = count) or changes the one there; the adder only, before the contract runs. */
	private JSONObject updateStep(WebServiceStub.Req r) throws Exception {
		Store.Contract c = adderContract(r, r.login());
		int pos = stepPos(r, c, c.steps.length());
		if (!r.s("tag").matches("step[0-5]")) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "步骤类型错误");
		if (r.s("desc_inp").isEmpty()) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "请填写说明");
		JSONObject step = pos < c.steps.length() ? c.steps.getJSONObject(pos) : new JSONObject();
		step.put("tag", r.s("tag")).put("note", r.s("desc_inp"));
		if (r.s("data_inp").isEmpty()) step.remove("data"); else step.put("data", r.s("data_inp"));
		c.steps.put(pos, step);
		return WebServiceStub.ok();
	}

	/** Swaps the step at pos with the one above (tag -1) or below (tag 1). */
	private JSONObject moveStep(WebServiceStub.Req r) throws Exception {
		Store.Contract c = adderContract(r, r.login());
		int pos = stepPos(r, c, c.steps.length() - 1), other = pos + r.i("tag", 0);
		if (Math.abs(other - pos) != 1 || other < 0 || other >= c.steps.length()) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "无法移动");
		JSONObject step = c.steps.getJSONObject(pos);
		c.steps.put(pos, c.steps.getJSONObject(other));
		c.steps.put(other, step);
		return WebServiceStub.ok();
	}

	private JSONObject removeStep(WebServiceStub.Req r) throws Exception {
		Store.Contract c = adderContract(r, r.login());
		c.steps.remove(stepPos(r, c, c.steps.length() - 1));
		return WebServiceStub.ok();
	}

	/** pos from 0 to max; steps change only before the contract runs. */
	private static int stepPos(WebServiceStub.Req r, Store.Contract c, int max) throws Exception {
		if (c.status != UNACCEPTED) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "合同已开始执行");
		int pos = r.i("pos", -1);
		if (pos < 0 || pos > max) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "步骤不存在");
		return pos;
	}

	/**
	 * Moves the contract on: the adder starts it (to delivering) or closes it (failed or finished), contractor B
	 * submits the results (to checking; every screenshot and info step must have one) and contractor A accepts
	 * them (to finished). B's step texts come as "step<i>@__@@result" params named in upd_keys.
	 */
	private JSONObject updateStatus(WebServiceStub.Req r) throws Exception {
		Store.User u = r.login();
		Store.Contract c = contract(r, "item_id");
		int to = r.i("item_status", -1), from = c.status;
		boolean open = from != FINISHED && from != FAILED && from != CHECKING && from != CANCELED;
		boolean allowed = to == DELIVERING ? u.uid == c.adderId && from == UNACCEPTED
				: to == CHECKING ? u.uid == c.partyB && (from == DELIVERING || from == CHECKING)
				: to == FINISHED ? (u.uid == c.partyA && from == CHECKING) || (u.uid == c.adderId && open)
				: to == FAILED && u.uid == c.adderId && open;
		if (!allowed) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "无法变更合同状态");
		if (u.uid == c.partyB && (from == DELIVERING || from == CHECKING) && !r.s("upd_keys").isEmpty()) {
			for (String key : r.s("upd_keys").split(KEYS_SP)) {
				int i = key.startsWith("step") && key.endsWith(STEP_RESULT_KEY) ? parse(key.substring(4, key.length() - STEP_RESULT_KEY.length())) : -1;
				if (i < 0 || i >= c.steps.length() || !r.p.containsKey(key)) throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "参数错误: " + key);
				if ("step5".equals(c.steps.getJSONObject(i).optString("tag")))
					c.steps.getJSONObject(i).put(RESULT, URLEncoder.encode(r.s(key), StandardCharsets.UTF_8));
			}
		}
		if (to == CHECKING) {
			for (int i = 0; i < c.steps.length(); i++) {
				JSONObject step = c.steps.getJSONObject(i);
				if (step.optString("tag").matches("step[45]") && step.optString(RESULT).isEmpty())
					throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "第" + (i + 1) + "步还没有结果");
			}
		}
		c.status = to;
		return WebServiceStub.ok();
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Stores the uploaded pictures as a step's sample (the adder, before the contract runs; a sample for the next
	 * new step adds it) or its result (contractor B, while delivering or checking). upd_key = "step<pos>_<type>".
	 */
	private JSONObject uploadPhotos(WebServiceStub.Req r) throws Exception {
		Store.User u = ws.uploader(r);
		Store.Contract c = contract(r, "contract_id");
		String[] key = r.s("upd_key").split("_", 2);
		int pos = key[0].startsWith("step") ? parse(key[0].substring(4)) : -1;
		String type = key.length > 1 ? key[1] : "";
		boolean sample = SAMPLE.equals(type);
		if (sample ? c.adderId != u.uid || c.status != UNACCEPTED : !RESULT.equals(type) || c.partyB != u.uid || (c.status != DELIVERING && c.status != CHECKING))
			throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "无权上传");
		if (pos < 0 || pos > c.steps.length() || (pos == c.steps.length() && !(sample && r.s("tag").matches("step[0-5]"))))
			throw new WebServiceStub.Fail(WebServiceStub.ERROR_500, "步骤不存在");
		if (pos == c.steps.length()) c.steps.put(new JSONObject().put("tag", r.s("tag")).put("note", ""));
		List<String> ids = new ArrayList<>();
		for (WebServiceStub.Part f : r.files) {
			Store.Photo ph = ws.savePhoto(u, f, "contract/" + c.id);
			(sample ? c.photos : c.executePhotos).put(new JSONObject().put("id", String.valueOf(ph.id)).put("url", ph.url).put("url_original", ph.url));
			ids.add(String.valueOf(ph.id));
		}
		c.steps.getJSONObject(pos).put(type, ids.get(ids.size() - 1));
		return WebServiceStub.ok().put("result_set", new JSONArray(ids));
	}
}
