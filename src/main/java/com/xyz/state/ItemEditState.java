package com.xyz.state;

import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * What the product and the community-item forms share while an item is being posted or edited.
 */
public abstract class ItemEditState {
	/** The item's text fields by name; clear() forgets them all at once. */
	protected final Map<String, String> values = new HashMap<String, String>();
	/** The photos picked on the device and not uploaded yet. */
	protected final List<String> photos = new ArrayList<String>();
	protected JSONArray photosUploaded = new JSONArray();
	/** The video picked on the device: at most the one. */
	protected final List<MyVideoBean> videos = new ArrayList<MyVideoBean>();
	private int itemNew;
	private int addPro;
	private int uploadingCount;
	private boolean picUploadingDialogShowed;

	public String getTitle() {
		return values.get("title");
	}

	public void setTitle(String title) {
		values.put("title", title);
	}

	public String getDetail() {
		return values.get("detail");
	}

	public void setDetail(String detail) {
		values.put("detail", detail);
	}

	public String getTags() {
		return values.get("tags");
	}

	public void setTags(String tags) {
		values.put("tags", tags);
	}

	public String getItemType() {
		return values.get("itemType");
	}

	public void setItemType(String itemType) {
		values.put("itemType", itemType);
	}

	public String getCats() {
		return values.get("cats");
	}

	public void setCats(String cats) {
		values.put("cats", cats);
	}

	public String getCatsName() {
		return values.get("catsName");
	}

	public void setCatsName(String catsName) {
		values.put("catsName", catsName);
	}

	public String getBizId() {
		return values.get("bizId");
	}

	public void setBizId(String bizId) {
		values.put("bizId", bizId);
	}

	public String getCircleId() {
		return values.get("circleId");
	}

	public void setCircleId(String circleId) {
		values.put("circleId", circleId);
	}

	public void setCircleName(String circleName) {
		values.put("circleName", circleName);
	}

	public String getAddress() {
		return values.get("address");
	}

	public void setAddress(String address) {
		values.put("address", address);
	}

	public String getNeighbor() {
		return values.get("neighbor");
	}

	public void setNeighbor(String neighbor) {
		values.put("neighbor", neighbor);
	}

	public String getCountryId() {
		return values.get("countryId");
	}

	public void setCountryId(String countryId) {
		values.put("countryId", countryId);
	}

	public String getProvinceId() {
		return values.get("provinceId");
	}

	public void setProvinceId(String provinceId) {
		values.put("provinceId", provinceId);
	}

	public String getCityId() {
		return values.get("cityId");
	}

	public void setCityId(String cityId) {
		values.put("cityId", cityId);
	}

	public String getCountyId() {
		return values.get("countyId");
	}

	public void setCountyId(String countyId) {
		values.put("countyId", countyId);
	}

	public void setVideoUrl(String videoUrl) {
		values.put("videoUrl", videoUrl);
	}

	public String getSessionId() {
		return values.get("sessionId");
	}

	public void setSessionId(String sessionId) {
		values.put("sessionId", sessionId);
	}

	public int getItemNew() {
		return itemNew;
	}

	public void setItemNew(int itemNew) {
		this.itemNew = itemNew;
	}

	/** The photos picked on the device and not uploaded yet. */
	public List<String> getTotalPhotos() {
		return photos;
	}

	/** The picked photos and the uploaded ones together. */
	public int getPhotoCount() {
		return photos.size() + photosUploaded.length();
	}

	/** The videos picked so far: at most the one video; the video pickers add to it. */
	public List<MyVideoBean> getVideos() {
		return videos;
	}

	public MyVideoBean getVideo() {
		return videos.isEmpty() ? null : videos.get(0);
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
		values.clear();
		photos.clear();
		photosUploaded = new JSONArray();
		videos.clear();
		itemNew = 0;
		addPro = 0;
		uploadingCount = 0;
	}
}
