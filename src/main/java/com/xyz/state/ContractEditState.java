package com.xyz.state;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The contract being created or edited.
 */
public class ContractEditState {
	private String itemId;
	private String recommendId;
	private String title;
	private String detail;
	private String price;
	private String beginDate;
	private String beginTime;
	private String endDate;
	private String endTime;
	private JSONObject contractorA;
	private JSONObject contractorB;
	private JSONArray contractSteps;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setRecommendId(String recommendId) {
		this.recommendId = recommendId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public JSONObject getContractorA() {
		return contractorA;
	}

	public void setContractorA(JSONObject contractorA) {
		this.contractorA = contractorA;
	}

	public JSONObject getContractorB() {
		return contractorB;
	}

	public void setContractorB(JSONObject contractorB) {
		this.contractorB = contractorB;
	}

	public JSONArray getContractSteps() {
		return contractSteps;
	}

	/** Forgets the item being edited, ready for a new one. */
	public void clear() {
		itemId = null;
		recommendId = null;
		title = null;
		detail = null;
		price = null;
		beginDate = null;
		beginTime = null;
		endDate = null;
		endTime = null;
		contractorA = null;
		contractorB = null;
		contractSteps = null;
	}
}
