/*
 * Holds three sorts of value: string tags sent to or matched against the server (product, trade
 * and apply types, roles, actions), key names for replies, stored values and KVS, and fixed list
 * sizes. It also holds mutable state that lives in static fields for the whole process. The KVS
 * map and the five edit and user state objects are therefore shared by every class that reads
 * them. A change made by one screen is seen by all the others.
 */
package com.xyz.app.constant;

import com.xyz.state.ContractEditState;
import com.xyz.state.ProductEditState;
import com.xyz.state.TagEditState;
import com.xyz.state.TweetEditState;
import com.xyz.state.UserState;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide constants and the app's cached state.
 */
public class AppConst {
	public static final String APP_ID = "android";

	// product types
	public static final String DIGITAL = "digital";
	public static final String TASK = "task";
	public static final String JOB = "job";
	/**
	 * This is a key name, not a type value; JsonOrderItemAdapter reads the same "product_type" key
	 * from an order line.
	 */
	public static final String PRODUCT_TYPE = "product_type";
	// trade types
	public static final String SELL = "sell";
	public static final String BUY = "buy";
	public static final String PROVIDE = "provide";
	public static final String FIND = "find";
	// apply types
	public static final String LINKING = "linking";
	public static final String RECOMMMEND = "recommend";
	// recommendation roles
	public static final String ASSISTANT = "assistant";
	public static final String DEMAND = "demand";
	public static final String RESOURCE = "resource";
	public static final String HUNTER = "hunter";
	public static final String RECOMMENDER = "recommender";
	public static final String CONTACTORS = "contactors";
	public static final String A = "a";
	// actions and tags
	public static final String ADD = "add";
	public static final String EDIT = "edit";
	public static final String ON = "on";
	public static final String OFF = "off";
	public static final String FROM = "from";
	public static final String DETAILS = "details";
	public static final String COVER = "cover";
	public static final String ITEM = "item";
	/**
	 * PRODUCT and INTERACTION_PRODUCT hold the same string, so comparing values cannot tell which
	 * constant a value came from.
	 */
	public static final String PRODUCT = "product";
	public static final String CONTRACT = "contract";
	public static final String SAMPLE = "sample";
	public static final String RESULT = "result";
	public static final String CHECK_ITEM = "check_item";
	public static final String EXECUTE_CHECKING = "execute_checking";
	public static final String BALANCE = "balance";
	public static final String CHANNELS = "channels";
	public static final String PLUS_TAG = "plus";
	public static final String MINUS_TAG = "minus";
	public static final String INTERACTION_PRODUCT = "product";
	public static final String INTERACTION_SHOP = "shop";
	public static final String INTERACTION_MESSAGE_MSG = "msg";

	// reply keys of lists
	public static final String RESULT_COUNT = "rc";
	/**
	 * List replies use these short keys, one for the count and one for the list.
	 */
	public static final String RESULT_LIST = "rl";

	// keys of the values kept on the device
	public static final String LATEST_VERSION_CHECK = "latest_version_check";
	public static final String USER_ID = "user_id";
	public static final String USER_INFO = "user_info";
	public static final String USER_PRIVACY_INFO = "user_privacy_info";
	/**
	 * These two start with an underscore, unlike the other storage keys.
	 */
	public static final String MSG_CHECK = "_msg_check";
	public static final String ORDER_CHECK = "_order_check";

	// keys of KVS
	public static final String WEIBO_TOKEN_URL = "weibo_token_url";
	public static final String WEIBO_AK = "weibo_ak";
	public static final String WEIBO_AS = "weibo_as";
	public static final String WEIXIN_AK = "weixin_ak";
	public static final String WEIXIN_AS = "weixin_as";

	public static final int TOP_5 = 5;
	public static final int TOP_9 = 9;
	public static final int TOP_15 = 15;
	public static final int TOP_100 = 100;

	/**
	 * The reference is final but the map is empty at start and can be changed by any class.
	 */
	public static final Map<String, String> KVS = new HashMap<String, String>();

	/**
	 * These fields are not final, so assigning a new object replaces it for every reader;
	 * proofEditState is a TagEditState.
	 */
	public static UserState userState = new UserState();
	public static ProductEditState proEditState = new ProductEditState();
	public static TweetEditState tweetEditState = new TweetEditState();
	public static ContractEditState contractEditState = new ContractEditState();
	public static TagEditState proofEditState = new TagEditState();
}
