package com.xyz.app.constant;

/**
 * Codes, reply keys, separators and service roots shared by the app and its web service.
 */
public class LesConst {
	// reply codes set on Message.what
	public static final int YES = 1;
	public static final int NO = 0;
	public static final int CONN_UNAVAILABLE = -1;
	/**
	 * These reuse the values of NO and YES, so one switch on Message.what cannot name both groups
	 * without duplicate case labels.
	 */
	public static final int FRIEND_REQUESTED = 0;
	public static final int FRIEND_ADDED = 1;

	// reply keys
	public static final String ERROR_MSG = "error_msg";
	public static final String ERROR_404 = "error_404";
	public static final String ERROR_500 = "error_500";
	public static final String LOGGED_IN = "logged_in";
	public static final String SUBMIT = "submit";
	public static final String ITEM_ID = "item_id";
	public static final String DATA_INSERTED = "data_inserted";
	public static final String ALL_CATEGORIES = "rl";
	public static final String MEMBER_ONLY = "member_only";

	// separators, each safe to pass to String.split
	public static final String VALUE_SP = "\\|\\|";
	public static final String OBJECT_SP = "##";
	public static final String PAIR_SP = ";";
	public static final String PAIR_VALUE_SP = "::";

	public static final String TEXT_HTML = "text/html";
	public static final String UTF_8 = "utf-8";

	// counts
	public static final int TOP_0 = 0;
	public static final int TOP_5 = 5;
	public static final int TOP_10 = 10;
	public static final int TOP_15 = 15;
	public static final int TOP_20 = 20;
	public static final int TOP_100 = 100;

	// item (product) shelf states
	public static final int ITEM_OFF = 0;
	public static final int ITEM_ON = 1;
	public static final int ITEM_SUSPENDED = 2;
	public static final int ITEM_REFUND_CHECKING = 3;

	// order states
	public static final int ORDER_UNACCEPTED = 0;
	public static final int ORDER_ACCEPTED = 1;
	public static final int ORDER_PREPARING = 2;
	public static final int ORDER_DELIVERING = 3;
	public static final int ORDER_FINISHED = 4;
	public static final int ORDER_CANCELED = 5;
	public static final int ORDER_CHECKING = 6;
	public static final int ORDER_APPROVED = 7;
	public static final int ORDER_NOT_APPROVED = 8;
	public static final int ORDER_REJECTED = 9;
	public static final int ORDER_REFUND = 10;
	public static final int ORDER_FAILED = 11;
	public static final int ORDER_UNPAY = 12;

	// order types
	public static final int ORDER_SOLD = 1;
	public static final int ORDER_BOUGHT = 2;

	// message states and types
	public static final int UN_READ = 0;
	public static final int READ = 1;
	public static final int SYS_TO_USER = 1;
	public static final int BIZ_TO_USER = 2;
	public static final int USER_TO_USER = 3;
	public static final int USER_TO_USER_FRIEND = 4;
	public static final int USER_TO_USER_BARGIN = 5;

	/** The web service and the web site; a setting that points at this machine unless overridden. */
	public static String WEBSITE_ROOT = System.getProperty("rh.website.root", "http://127.0.0.1:8080/");
	public static String WEB_SERVICE_ROOT = System.getProperty("rh.ws.root", "http://127.0.0.1:8080/ws");
	public static final String BIZ_PHOTO_NORMAL_BASE = "upload/biz/normal/";
}
