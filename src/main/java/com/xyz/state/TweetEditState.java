package com.xyz.state;

import com.xyz.utils.MyVideoBean;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

/**
 * The community item being posted or edited.
 */
public class TweetEditState {
	public static final int MAX_PHOTO_COUNT = 9;

	private int addPro;
	private int uploadingCount;
	private boolean picUploadingDialogShowed;
	private String itemId;
	private String title;
	private String detail;
	private String tags;
	private String itemType;
	private String cats;
	private String catsName;
	private String bizId;
	private String circleId;
	private String circleName;
	private String address;
	private String neighbor;
	private String countryId;
	private String provinceId;
	private String cityId;
	private String countyId;
	private String videoUrl;
	private String sessionId;
	private int itemNew;
	private JSONArray itemPhotosUploaded = new JSONArray();
	private List<String> itemPhotos = new ArrayList<String>();
	private MyVideoBean video;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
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

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getItemNew() {
		return itemNew;
	}

	public void setItemNew(int itemNew) {
		this.itemNew = itemNew;
	}

	public JSONArray getItemPhotosUploaded() {
		return itemPhotosUploaded;
	}

	public void setItemPhotosUploaded(JSONArray itemPhotosUploaded) {
		this.itemPhotosUploaded = itemPhotosUploaded;
	}

	public List<String> getItemPhotos() {
		return itemPhotos;
	}

	/** The photos picked on the device and not uploaded yet. */
	public List<String> getTotalPhotos() {
		return itemPhotos;
	}

	/** The picked photos and the uploaded ones together. */
	public int getPhotoCount() {
		return itemPhotos.size() + itemPhotosUploaded.length();
	}

	public MyVideoBean getVideo() {
		return video;
	}

	/** The videos picked so far: at most the one video. */
	public List<MyVideoBean> getVideos() {
		List<MyVideoBean> videos = new ArrayList<MyVideoBean>();
		if (video != null) {
			videos.add(video);
		}
		return videos;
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
		itemId = null;
		title = null;
		detail = null;
		tags = null;
		itemType = null;
		cats = null;
		catsName = null;
		bizId = null;
		circleId = null;
		circleName = null;
		address = null;
		neighbor = null;
		countryId = null;
		provinceId = null;
		cityId = null;
		countyId = null;
		videoUrl = null;
		sessionId = null;
		itemNew = 0;
		itemPhotosUploaded = new JSONArray();
		itemPhotos.clear();
		video = null;
	}
}
