package com.xyz.state;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user and the app's cached state (config, counters, flags).
 */
public class UserState {
	private boolean loggedIn;
	private long userId;
	private String userName;
	private String userPhoto;
	private int hasUserPhoto;
	private String userPhone;
	private boolean isLogining;
	private boolean exit;
	private int isMember;
	private String membershipExpires;
	private String blockers;
	private String blackList;
	private int myTransactionQuality;
	private JSONObject statsObj;
	private JSONArray tagsSet;
	private JSONArray catsSet;
	private JSONObject payInfoObj;
	private JSONArray currencyInfo;
	private JSONArray unitInfo;
	private boolean messageChecked;
	private boolean sysMessageChecked;
	private boolean privacyConfirmed;
	private int shouldReloadOrders;
	private int shouldReloadFavs;
	private int shouldReloadRecommends;
	private String browseMode;

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn, long userId, String userName, String userPhoto, int hasUserPhoto, String userPhone) {
		this.loggedIn = loggedIn;
		this.userId = userId;
		this.userName = userName;
		this.userPhoto = userPhoto;
		this.hasUserPhoto = hasUserPhoto;
		this.userPhone = userPhone;
	}

	public long getUserId() {
		return userId;
	}

	public boolean getIsLogining() {
		return isLogining;
	}

	public void setIsLogining(boolean isLogining) {
		this.isLogining = isLogining;
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}

	public int getIsMember() {
		return isMember;
	}

	public void setIsMember(int isMember) {
		this.isMember = isMember;
	}

	public void setMembershipExpires(String membershipExpires) {
		this.membershipExpires = membershipExpires;
	}

	public String getBlockers() {
		return blockers;
	}

	public void setBlockers(String blockers) {
		this.blockers = blockers;
	}

	public String getBlackList() {
		return blackList;
	}

	public void setBlackList(String blackList) {
		this.blackList = blackList;
	}

	public int getMyTransactionQuality() {
		return myTransactionQuality;
	}

	public void setMyTransactionQuality(int myTransactionQuality) {
		this.myTransactionQuality = myTransactionQuality;
	}

	public JSONObject getStatsObj() {
		return statsObj;
	}

	public void setStatsObj(JSONObject statsObj) {
		this.statsObj = statsObj;
	}

	public JSONArray getTagsSet() {
		return tagsSet;
	}

	public void setTagsSet(JSONArray tagsSet) {
		this.tagsSet = tagsSet;
	}

	public JSONArray getCatsSet() {
		return catsSet;
	}

	public void setCatsSet(JSONArray catsSet) {
		this.catsSet = catsSet;
	}

	public void setPayInfoObj(JSONObject payInfoObj) {
		this.payInfoObj = payInfoObj;
	}

	public JSONArray getCurrencyInfo() {
		return currencyInfo;
	}

	public void setCurrencyInfo(JSONArray currencyInfo) {
		this.currencyInfo = currencyInfo;
	}

	public JSONArray getUnitInfo() {
		return unitInfo;
	}

	public void setUnitInfo(JSONArray unitInfo) {
		this.unitInfo = unitInfo;
	}

	public boolean getMessageChecked() {
		return messageChecked;
	}

	public void setMessageChecked(boolean messageChecked) {
		this.messageChecked = messageChecked;
	}

	public boolean getSysMessageChecked() {
		return sysMessageChecked;
	}

	public void setSysMessageChecked(boolean sysMessageChecked) {
		this.sysMessageChecked = sysMessageChecked;
	}

	public boolean getPrivacyConfirmed() {
		return privacyConfirmed;
	}

	public void setPrivacyConfirmed(boolean privacyConfirmed) {
		this.privacyConfirmed = privacyConfirmed;
	}

	public int getShouldReloadOrders() {
		return shouldReloadOrders;
	}

	public void setShouldReloadOrders(int shouldReloadOrders) {
		this.shouldReloadOrders = shouldReloadOrders;
	}

	public int getShouldReloadFavs() {
		return shouldReloadFavs;
	}

	public void setShouldReloadFavs(int shouldReloadFavs) {
		this.shouldReloadFavs = shouldReloadFavs;
	}

	public int getShouldReloadRecommends() {
		return shouldReloadRecommends;
	}

	public String getBrowseMode() {
		return browseMode;
	}
}
