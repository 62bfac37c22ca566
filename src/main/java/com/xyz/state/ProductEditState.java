package com.xyz.state;

import com.xyz.utils.MyVideoBean;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

/**
 * The product being posted or edited, shared by the product form screens.
 */
public class ProductEditState {
	public static final int MAX_PHOTO_COUNT = 9;
	public static final int MAX_TASK_PHOTO_COUNT = 9;
	public static final int MAX_VIDEO_COUNT = 1;

	private int addPro;
	private int uploadingCount;
	private boolean picUploadingDialogShowed;
	private String proId;
	private String title;
	private String detail;
	private String qualification;
	private String tags;
	private String tradeType;
	private String itemType;
	private String payType;
	private String productType;
	private String cats;
	private String catsName;
	private String bizId;
	private String circleId;
	private String circleName;
	private String prices;
	private String priceOri;
	private String bonus;
	private String boundaryPrices;
	private String inventory;
	private String deliveryFee;
	private String maxCount;
	private String postTime;
	private String checkTime;
	private String supports;
	private String recharge;
	private String supportOffer;
	private String supportCheck;
	private String address;
	private String loc;
	private String neighbor;
	private String countryId;
	private String provinceId;
	private String cityId;
	private String countyId;
	private String timeBeginsDate;
	private String timeBeginsTime;
	private String timeEndsDate;
	private String timeEndsTime;
	private String auctionStepPrice;
	private String auctionBeginsDate;
	private String auctionBeginsTime;
	private String auctionEndsDate;
	private String auctionEndsTime;
	private String exchangeCat;
	private String exchangeDesc;
	private String recommendDesc;
	private String tradeReasonDesc;
	private String newPercentage;
	private String videoUrl;
	private String sessionId;
	private int itemNew;
	private JSONArray links;
	private JSONArray proPhotosUploaded = new JSONArray();
	private List<String> proPhotos = new ArrayList<String>();
	private MyVideoBean video;

	public String getProId() {
		return proId;
	}

	public void setProId(String proId) {
		this.proId = proId;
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

	public String getQualification() {
		return qualification;
	}

	public void setQualification(String qualification) {
		this.qualification = qualification;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getTradeType() {
		return tradeType;
	}

	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getCats() {
		return cats;
	}

	public void setCats(String cats) {
		this.cats = cats;
	}

	public String getCatsName() {
		return catsName;
	}

	public void setCatsName(String catsName) {
		this.catsName = catsName;
	}

	public String getBizId() {
		return bizId;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}

	public String getPrices() {
		return prices;
	}

	public void setPrices(String prices) {
		this.prices = prices;
	}

	public String getPriceOri() {
		return priceOri;
	}

	public void setPriceOri(String priceOri) {
		this.priceOri = priceOri;
	}

	public String getBonus() {
		return bonus;
	}

	public void setBonus(String bonus) {
		this.bonus = bonus;
	}

	public String getBoundaryPrices() {
		return boundaryPrices;
	}

	public void setBoundaryPrices(String boundaryPrices) {
		this.boundaryPrices = boundaryPrices;
	}

	public String getInventory() {
		return inventory;
	}

	public void setInventory(String inventory) {
		this.inventory = inventory;
	}

	public String getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(String deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public String getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(String maxCount) {
		this.maxCount = maxCount;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public String getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(String checkTime) {
		this.checkTime = checkTime;
	}

	public String getSupports() {
		return supports;
	}

	public void setSupports(String supports) {
		this.supports = supports;
	}

	public String getRecharge() {
		return recharge;
	}

	public void setRecharge(String recharge) {
		this.recharge = recharge;
	}

	public String getSupportOffer() {
		return supportOffer;
	}

	public void setSupportOffer(String supportOffer) {
		this.supportOffer = supportOffer;
	}

	public String getSupportCheck() {
		return supportCheck;
	}

	public void setSupportCheck(String supportCheck) {
		this.supportCheck = supportCheck;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public String getNeighbor() {
		return neighbor;
	}

	public void setNeighbor(String neighbor) {
		this.neighbor = neighbor;
	}

	public String getCountryId() {
		return countryId;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCountyId() {
		return countyId;
	}

	public void setCountyId(String countyId) {
		this.countyId = countyId;
	}

	public String getTimeBeginsDate() {
		return timeBeginsDate;
	}

	public void setTimeBeginsDate(String timeBeginsDate) {
		this.timeBeginsDate = timeBeginsDate;
	}

	public String getTimeBeginsTime() {
		return timeBeginsTime;
	}

	public void setTimeBeginsTime(String timeBeginsTime) {
		this.timeBeginsTime = timeBeginsTime;
	}

	public String getTimeEndsDate() {
		return timeEndsDate;
	}

	public void setTimeEndsDate(String timeEndsDate) {
		this.timeEndsDate = timeEndsDate;
	}

	public String getTimeEndsTime() {
		return timeEndsTime;
	}

	public void setTimeEndsTime(String timeEndsTime) {
		this.timeEndsTime = timeEndsTime;
	}

	public String getAuctionStepPrice() {
		return auctionStepPrice;
	}

	public void setAuctionStepPrice(String auctionStepPrice) {
		this.auctionStepPrice = auctionStepPrice;
	}

	public String getAuctionBeginsDate() {
		return auctionBeginsDate;
	}

	public void setAuctionBeginsDate(String auctionBeginsDate) {
		this.auctionBeginsDate = auctionBeginsDate;
	}

	public String getAuctionBeginsTime() {
		return auctionBeginsTime;
	}

	public void setAuctionBeginsTime(String auctionBeginsTime) {
		this.auctionBeginsTime = auctionBeginsTime;
	}

	public String getAuctionEndsDate() {
		return auctionEndsDate;
	}

	public void setAuctionEndsDate(String auctionEndsDate) {
		this.auctionEndsDate = auctionEndsDate;
	}

	public String getAuctionEndsTime() {
		return auctionEndsTime;
	}

	public void setAuctionEndsTime(String auctionEndsTime) {
		this.auctionEndsTime = auctionEndsTime;
	}

	public String getExchangeCat() {
		return exchangeCat;
	}

	public void setExchangeCat(String exchangeCat) {
		this.exchangeCat = exchangeCat;
	}

	public String getExchangeDesc() {
		return exchangeDesc;
	}

	public void setExchangeDesc(String exchangeDesc) {
		this.exchangeDesc = exchangeDesc;
	}

	public void setRecommendDesc(String recommendDesc) {
		this.recommendDesc = recommendDesc;
	}

	public void setTradeReasonDesc(String tradeReasonDesc) {
		this.tradeReasonDesc = tradeReasonDesc;
	}

	public void setNewPercentage(String newPercentage) {
		this.newPercentage = newPercentage;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setItemNew(int itemNew) {
		this.itemNew = itemNew;
	}

	public void setLinks(JSONArray links) {
		this.links = links;
	}

	public JSONArray getProPhotosUploaded() {
		return proPhotosUploaded;
	}

	public void setProPhotosUploaded(JSONArray proPhotosUploaded) {
		this.proPhotosUploaded = proPhotosUploaded;
	}

	public List<String> getProPhotos() {
		return proPhotos;
	}

	/** The photos picked on the device and not uploaded yet. */
	public List<String> getTotalPhotos() {
		return proPhotos;
	}

	/** The picked photos and the uploaded ones together. */
	public int getPhotoCount() {
		return proPhotos.size() + proPhotosUploaded.length();
	}

	public MyVideoBean getVideo() {
		return video;
	}

	/** LesConst.YES once the item itself is saved and its files are being uploaded. */
	public int getAddPro() {
		return addPro;
	}

	public void setAddPro(int addPro) {
		this.addPro = addPro;
	}

	/** How many uploads (photos, video) are still running. */
	public int getUploadingCount() {
		return uploadingCount;
	}

	public void setUploadingCount(int uploadingCount) {
		this.uploadingCount = uploadingCount;
	}

	public boolean isPicUploadingDialogShowed() {
		return picUploadingDialogShowed;
	}

	/** Forgets the item being edited, ready for a new one. */
	public void clear() {
		addPro = 0;
		uploadingCount = 0;
		proId = null;
		title = null;
		detail = null;
		qualification = null;
		tags = null;
		tradeType = null;
		itemType = null;
		payType = null;
		productType = null;
		cats = null;
		catsName = null;
		bizId = null;
		circleId = null;
		circleName = null;
		prices = null;
		priceOri = null;
		bonus = null;
		boundaryPrices = null;
		inventory = null;
		deliveryFee = null;
		maxCount = null;
		postTime = null;
		checkTime = null;
		supports = null;
		recharge = null;
		supportOffer = null;
		supportCheck = null;
		address = null;
		loc = null;
		neighbor = null;
		countryId = null;
		provinceId = null;
		cityId = null;
		countyId = null;
		timeBeginsDate = null;
		timeBeginsTime = null;
		timeEndsDate = null;
		timeEndsTime = null;
		auctionStepPrice = null;
		auctionBeginsDate = null;
		auctionBeginsTime = null;
		auctionEndsDate = null;
		auctionEndsTime = null;
		exchangeCat = null;
		exchangeDesc = null;
		recommendDesc = null;
		tradeReasonDesc = null;
		newPercentage = null;
		videoUrl = null;
		sessionId = null;
		itemNew = 0;
		links = null;
		proPhotosUploaded = new JSONArray();
		proPhotos.clear();
		video = null;
	}
}
