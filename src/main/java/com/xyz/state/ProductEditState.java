package com.xyz.state;

import org.json.JSONArray;

import java.util.List;

/**
 * The product being posted or edited, shared by the product form screens.
 */
public class ProductEditState extends ItemEditState {
	public static final int MAX_PHOTO_COUNT = 9;
	public static final int MAX_TASK_PHOTO_COUNT = 9;
	public static final int MAX_VIDEO_COUNT = 1;

	private JSONArray links;

	public String getProId() {
		return values.get("proId");
	}

	public void setProId(String proId) {
		values.put("proId", proId);
	}

	public String getQualification() {
		return values.get("qualification");
	}

	public void setQualification(String qualification) {
		values.put("qualification", qualification);
	}

	public String getTradeType() {
		return values.get("tradeType");
	}

	public void setTradeType(String tradeType) {
		values.put("tradeType", tradeType);
	}

	public String getPayType() {
		return values.get("payType");
	}

	public void setPayType(String payType) {
		values.put("payType", payType);
	}

	public String getProductType() {
		return values.get("productType");
	}

	public void setProductType(String productType) {
		values.put("productType", productType);
	}

	public String getPrices() {
		return values.get("prices");
	}

	public void setPrices(String prices) {
		values.put("prices", prices);
	}

	public String getPriceOri() {
		return values.get("priceOri");
	}

	public void setPriceOri(String priceOri) {
		values.put("priceOri", priceOri);
	}

	public String getBonus() {
		return values.get("bonus");
	}

	public void setBonus(String bonus) {
		values.put("bonus", bonus);
	}

	public String getBoundaryPrices() {
		return values.get("boundaryPrices");
	}

	public void setBoundaryPrices(String boundaryPrices) {
		values.put("boundaryPrices", boundaryPrices);
	}

	public String getInventory() {
		return values.get("inventory");
	}

	public void setInventory(String inventory) {
		values.put("inventory", inventory);
	}

	public String getDeliveryFee() {
		return values.get("deliveryFee");
	}

	public void setDeliveryFee(String deliveryFee) {
		values.put("deliveryFee", deliveryFee);
	}

	public String getMaxCount() {
		return values.get("maxCount");
	}

	public void setMaxCount(String maxCount) {
		values.put("maxCount", maxCount);
	}

	public String getPostTime() {
		return values.get("postTime");
	}

	public void setPostTime(String postTime) {
		values.put("postTime", postTime);
	}

	public String getCheckTime() {
		return values.get("checkTime");
	}

	public void setCheckTime(String checkTime) {
		values.put("checkTime", checkTime);
	}

	public String getSupports() {
		return values.get("supports");
	}

	public void setSupports(String supports) {
		values.put("supports", supports);
	}

	public String getRecharge() {
		return values.get("recharge");
	}

	public void setRecharge(String recharge) {
		values.put("recharge", recharge);
	}

	public String getSupportOffer() {
		return values.get("supportOffer");
	}

	public void setSupportOffer(String supportOffer) {
		values.put("supportOffer", supportOffer);
	}

	public String getSupportCheck() {
		return values.get("supportCheck");
	}

	public void setSupportCheck(String supportCheck) {
		values.put("supportCheck", supportCheck);
	}

	public String getLoc() {
		return values.get("loc");
	}

	public void setLoc(String loc) {
		values.put("loc", loc);
	}

	public String getTimeBeginsDate() {
		return values.get("timeBeginsDate");
	}

	public void setTimeBeginsDate(String timeBeginsDate) {
		values.put("timeBeginsDate", timeBeginsDate);
	}

	public String getTimeBeginsTime() {
		return values.get("timeBeginsTime");
	}

	public void setTimeBeginsTime(String timeBeginsTime) {
		values.put("timeBeginsTime", timeBeginsTime);
	}

	public String getTimeEndsDate() {
		return values.get("timeEndsDate");
	}

	public void setTimeEndsDate(String timeEndsDate) {
		values.put("timeEndsDate", timeEndsDate);
	}

	public String getTimeEndsTime() {
		return values.get("timeEndsTime");
	}

	public void setTimeEndsTime(String timeEndsTime) {
		values.put("timeEndsTime", timeEndsTime);
	}

	public String getAuctionStepPrice() {
		return values.get("auctionStepPrice");
	}

	public void setAuctionStepPrice(String auctionStepPrice) {
		values.put("auctionStepPrice", auctionStepPrice);
	}

	public String getAuctionBeginsDate() {
		return values.get("auctionBeginsDate");
	}

	public void setAuctionBeginsDate(String auctionBeginsDate) {
		values.put("auctionBeginsDate", auctionBeginsDate);
	}

	public String getAuctionBeginsTime() {
		return values.get("auctionBeginsTime");
	}

	public void setAuctionBeginsTime(String auctionBeginsTime) {
		values.put("auctionBeginsTime", auctionBeginsTime);
	}

	public String getAuctionEndsDate() {
		return values.get("auctionEndsDate");
	}

	public void setAuctionEndsDate(String auctionEndsDate) {
		values.put("auctionEndsDate", auctionEndsDate);
	}

	public String getAuctionEndsTime() {
		return values.get("auctionEndsTime");
	}

	public void setAuctionEndsTime(String auctionEndsTime) {
		values.put("auctionEndsTime", auctionEndsTime);
	}

	public String getExchangeCat() {
		return values.get("exchangeCat");
	}

	public void setExchangeCat(String exchangeCat) {
		values.put("exchangeCat", exchangeCat);
	}

	public String getExchangeDesc() {
		return values.get("exchangeDesc");
	}

	public void setExchangeDesc(String exchangeDesc) {
		values.put("exchangeDesc", exchangeDesc);
	}

	public void setRecommendDesc(String recommendDesc) {
		values.put("recommendDesc", recommendDesc);
	}

	public void setTradeReasonDesc(String tradeReasonDesc) {
		values.put("tradeReasonDesc", tradeReasonDesc);
	}

	public void setNewPercentage(String newPercentage) {
		values.put("newPercentage", newPercentage);
	}

	public void setLinks(JSONArray links) {
		this.links = links;
	}

	public List<String> getProPhotos() {
		return photos;
	}

	public JSONArray getProPhotosUploaded() {
		return photosUploaded;
	}

	public void setProPhotosUploaded(JSONArray proPhotosUploaded) {
		this.photosUploaded = proPhotosUploaded;
	}

	@Override
	public void clear() {
		super.clear();
		links = null;
	}
}
