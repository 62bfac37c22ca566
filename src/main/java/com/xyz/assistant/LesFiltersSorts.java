/*
 * Maps sort keys, filter values, compliment codes and status codes used by the app to display
 * labels, mostly Chinese texts. Several lookups build a Hashtable on their first non-null call and
 * keep it in a static field, so later calls reuse the same table. The others pick a label through
 * chained equality tests and fall back to a default label, an empty string or -1. No method calls
 * another, so they can be used in any order.
 */
package com.xyz.assistant;

import com.xyz.app.constant.LesConst;

import java.util.Hashtable;

public class LesFiltersSorts {
	/**
	 * These sort keys are plain non-final statics, and getCommonSortText and getEventBrowsingTitle
	 * compare against them, so the strings must match exactly what callers pass in.
	 */
	public static String SORT_BY_RELEVANCE = "relevance";
	/**
	 * Holds the same string, "addtime_desc", as EVENT_SORT_BY_ADD_TIME.
	 */
	public static String SORT_BY_DATE = "addtime_desc";
	
	public static String EVENT_SORT_BY_ADD_TIME = "addtime_desc";
	public static String EVENT_SORT_BY_DATE = "startdate_asc";
	public static String EVENT_SORT_BY_INTERESTED = "interestedcount_desc";
	public static String EVENT_SORT_BY_COST  = "costmin_asc";

	public static String AUDIENCE = "audience";
	public static String START_DATE = "start_date";
	public static String END_DATE = "end_date";
	public static String CAT = "c";
	public static String SORT = "sort";
	public static String COUPON_POPULAR_SORT_BY = "downloads_desc";
	public static String SHARING_POPULAR_SORT_BY = "replycount_desc";
	
	
	/**
	 * Each table stays null until its getter is first called with a non-null argument, which then
	 * fills it.
	 */
	private static Hashtable<String, String>  userReviewOrderTexts;
	private static Hashtable<String, String>  reviewOrderTexts;
	private static Hashtable<String, String> friendOrderTexts;
	private static Hashtable<String, String>  profileReviewOrderTexts;
	private static Hashtable<String, String> profileFriendOrderTexts;
	private static Hashtable<String, String> complimentTypes;
	private static Hashtable<String, String> complimentTexts;
	
	public static String getUserReviewOrderColumnText(String order) {
		// Returning early on null also keeps Hashtable.get from throwing NullPointerException on a
		// null key.
		if (order == null) return null;
		
		if (userReviewOrderTexts == null) {
			userReviewOrderTexts =  new Hashtable<String, String>();
			userReviewOrderTexts.put("recordid_asc", "字典顺序");
			userReviewOrderTexts.put("rating_desc", "评分");
			userReviewOrderTexts.put("time_desc", "日期");
			userReviewOrderTexts.put("useful_desc", "有用的");
			userReviewOrderTexts.put("funny_desc", "有趣的");
			userReviewOrderTexts.put("cool_desc", "很棒的");
		}
		
		// Unknown keys give null. For example, "time" returns null here, although
		// getReviewOrderColumnText accepts it.
		return userReviewOrderTexts.get(order);
	}
	
	public static String getProfileReviewOrderColumnText(String order) {
		if (order == null) return null;
		
		if (profileReviewOrderTexts == null) {
			profileReviewOrderTexts =  new Hashtable<String, String>();
			profileReviewOrderTexts.put("recordid_asc", "字典顺序");
			profileReviewOrderTexts.put("rating_desc", "评分");
			// Uses the same labels as the user table but different column keys, e.g.
			// "addtime_desc" where that table has "time_desc".
			profileReviewOrderTexts.put("addtime_desc", "日期");
			profileReviewOrderTexts.put("usefulcount_desc", "有用的");
			profileReviewOrderTexts.put("funnycount_desc", "有趣的");
			profileReviewOrderTexts.put("coolcount_desc", "很棒的");
		}
		
		return profileReviewOrderTexts.get(order);
	}
	
	public static String getReviewOrderColumnText(String order) {
		if (order == null) return null;
		
		if (reviewOrderTexts == null) {
			reviewOrderTexts =  new Hashtable<String, String>();
			reviewOrderTexts.put("alphabetical", "字典顺序");
			reviewOrderTexts.put("rating", "评分");
			reviewOrderTexts.put("time", "日期");
			reviewOrderTexts.put("useful", "有用的");
			reviewOrderTexts.put("funny", "有趣的");
			reviewOrderTexts.put("cool", "很棒的");
		}
		
		return reviewOrderTexts.get(order);
	}
	
	public static String getFriendOrderColumnText(String order) {
		if (order == null) return null;
		
		if (friendOrderTexts == null) {
			friendOrderTexts =  new Hashtable<String, String>();
			friendOrderTexts.put("alphabetical", "字典顺序");
			friendOrderTexts.put("time_last_active", "近期活跃的");
		}
		
		return friendOrderTexts.get(order);
	}
	
	public static String getProfileFriendOrderColumnText(String order) {
		if (order == null) return null;
		
		if (profileFriendOrderTexts == null) {
			profileFriendOrderTexts =  new Hashtable<String, String>();
			// Here "recordid_desc", a descending key, maps to the alphabetical-order label.
			profileFriendOrderTexts.put("recordid_desc", "字典顺序");
			profileFriendOrderTexts.put("lastlogintime_desc", "近期活跃的");
		}
		
		return profileFriendOrderTexts.get(order);
	}
	
	/**
	 * Only "amount" gives the amount label. Any other value, null included, gives the date label,
	 * because equals is called on the literal.
	 */
	public static String getOrderSortText(String sort) {
		String text;
		if ("amount".equals(sort)) {
			text = "交易金额";
		} else {
			text = "日期";
		}
		return text;
	}
	
	public static String getBizOwnerOrderSortText(String sort) {
		String text;
		if ("totalamount_desc".equals(sort)) {
			text = "交易金额";
		} else {
			text = "日期";
		}
		return text;
	}
	
	/**
	 * Keys are the decimal strings "1" to "11", e.g. "10" gives "cool". getComplimentText uses the
	 * same keys, so the two tables must change together.
	 */
	public static String getComplimentClass(String complimentTypeValue) {
		if (complimentTypeValue == null) return null;
		
		if (complimentTypes == null) {
			complimentTypes = new Hashtable<String, String>();
			complimentTypes.put("1", "profile");
			complimentTypes.put("2", "funny");
			complimentTypes.put("3", "cute");
			complimentTypes.put("4", "plain");
			complimentTypes.put("5", "writer");
			complimentTypes.put("6", "list");
			complimentTypes.put("7", "note");
			complimentTypes.put("8", "photos");
			complimentTypes.put("9", "hot");
			complimentTypes.put("10", "cool");
			complimentTypes.put("11", "more");
		}
		
		
		return complimentTypes.get(complimentTypeValue);
	}
	
	public static String getComplimentText(String complimentTypeValue) {
		if (complimentTypeValue == null) return null;
		
		if (complimentTexts == null) {
			complimentTexts = new Hashtable<String, String>();
			complimentTexts.put("1", "喜欢你的主页");
			complimentTexts.put("2", "你很有趣");
			complimentTexts.put("3", "个人照片很可爱");
			complimentTexts.put("4", "谢谢你");
			complimentTexts.put("5", "好写手");
			complimentTexts.put("6", "好清单");
			complimentTexts.put("7", "支持一下");
			complimentTexts.put("8", "好照片");
			complimentTexts.put("9", "不错的东西");
			complimentTexts.put("10", "你很棒");
			complimentTexts.put("11", "写多一些");
		}
		
		
		return complimentTexts.get(complimentTypeValue);
	}
	
	/**
	 * equals is called on the argument, so a null status throws NullPointerException here, while
	 * getCouponStatusText returns its default for null.
	 */
	public static String getMessageStatusText(String msgStatusValue) {
	
		return msgStatusValue.equals("read") ? 
				"已回复" : msgStatusValue.equals("unread") ? 
             "未回复" :  msgStatusValue.equals("all") ? "全部" : "状态";
	}
	
	public static String getCouponStatusText(String couponStatusValue) {
	
		// Any value other than "valid", "invalid" or "all", null included, gets the generic status
		// label.
		return "valid".equals(couponStatusValue) ? 
				"未过期的" : "invalid".equals(couponStatusValue) ? 
             "已过期的" :  "all".equals(couponStatusValue) ? "全部" : "状态";
	}
	
	public static String getSpecialSortText(String sort) {
		
		// An unknown sort gives an empty string, not null.
		return "specialstart_asc".equals(sort) ? "日期" :
			"price_asc".equals(sort) ? "价格" : "";
	}
	
	public static String getEventBrowsingTitle(String sort) {
		
		// The constants are the receivers of equals, so a null sort falls through to "".
		return EVENT_SORT_BY_ADD_TIME.equals(sort) ? "最近添加" :
			EVENT_SORT_BY_DATE.equals(sort) ? "最近" : 
				EVENT_SORT_BY_COST.equals(sort) ? "免费" :
					EVENT_SORT_BY_INTERESTED.equals(sort) ? "最受欢迎" : "";
	}
	
	public static String getCommonSortText(String sort) {
		
		// A null sort counts as relevance; "addtime_desc" gives the date label; anything else
		// gives "".
		return sort == null || SORT_BY_RELEVANCE.equals(sort) ? "相关性" :
			SORT_BY_DATE.equals(sort) ? "日期" : "";
	}
	
	public static String getOrderStatusText(int statusValue) {
		// The first matching LesConst order status wins; an unmatched value gets the generic
		// order-status label.
		return statusValue == LesConst.ORDER_UNACCEPTED ? "新交易" :
			statusValue == LesConst.ORDER_ACCEPTED ? "已接受"  : 
				statusValue == LesConst.ORDER_PREPARING ? "准备中" :  
					statusValue == LesConst.ORDER_DELIVERING ? "配送中" : 
						statusValue == LesConst.ORDER_FINISHED? "送货完毕" :
							statusValue == LesConst.ORDER_CANCELED ? "已取消" : "交易状态";
	}
	
	/**
	 * Turns a text cursor into the LesConst order status that getOrderStatusText labels. A null or
	 * unknown cursor returns -1, so callers must handle -1.
	 */
	public static int getOrderStatus(String cursor) {
		if ("unaccepted".equals(cursor)) {
			return LesConst.ORDER_UNACCEPTED;
		} else if ("accepted".equals(cursor)) {
			return LesConst.ORDER_ACCEPTED;
		} else if ("preparing".equals(cursor)) {
			return LesConst.ORDER_PREPARING;
		} else if ("delivering".equals(cursor)) {
			return LesConst.ORDER_DELIVERING;
		} else if ("finished".equals(cursor)) {
			return LesConst.ORDER_FINISHED;
		} else if ("canceled".equals(cursor)) {
			return LesConst.ORDER_CANCELED;
		} else {
			return -1;
		}
	
	}
	
	public static String getMsgTypeText(int msgTypeValue) {
		// A message type matching none of the four LesConst values gives an empty string.
		return LesConst.BIZ_TO_USER == msgTypeValue ? "商家消息" : LesConst.SYS_TO_USER == msgTypeValue ? "系统消息"
				: LesConst.USER_TO_USER == msgTypeValue ?  "用户消息" : LesConst.USER_TO_USER_FRIEND == msgTypeValue ? "好友请求" : "";
	}
	
	public static String getMsgStatusText(int msgStatusValue) {
		// Only the unread and read codes have labels; other values give "".
		return LesConst.UN_READ == msgStatusValue ? "新消息" : LesConst.READ == msgStatusValue ? "已读"
				: "";
	}
}
