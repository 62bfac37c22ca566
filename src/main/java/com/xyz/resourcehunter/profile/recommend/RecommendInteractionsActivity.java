/*
 * Shows the interaction thread of one recommendation order and lets the user read it, page through
 * it, poll it for new items, post text or emoji, attach photos and close the order. onCreate reads
 * the extras, wires the views, may start a photo upload, builds the Handlers and, for a logged-in
 * user, fetches the order on a worker thread and starts a 3-second polling timer. Most requests go
 * through RequestWS on a background thread, are packed into a Message by MsgWrapper and are
 * applied on a Handler that updates the list. The adapter, photosSet and orderInfoObj are shared
 * by the initial load, paging, polling and posting paths. The order's own record is filtered out
 * of loaded, paged and polled batches.
 */
package com.xyz.resourcehunter.profile.recommend;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.GridViewFaceAdapter;
import com.xyz.adapter.RecommendInteractionListAdapter;
import com.xyz.adapter.holder.InteractionListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.profile.UserPhotoUploadDirsActivity;
import com.xyz.resourcehunter.profile.contract.AddContractActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendInteractionsActivity extends ListActivityBase implements AbsListView.OnScrollListener{
	/**
	 * Static, so every instance shares it. Within this class it is only read in onCreate, iterated
	 * in uploadPhotos and cleared after a successful upload. Its keys are used as file paths, and
	 * LinkedHashMap keeps them in insertion order, which becomes the upload order.
	 */
	public static Map<String, String> interactionPhotos = new LinkedHashMap<String, String>();	
	
	private final Context context = this;
	/**
	 * Total interaction count that the server reports on the initial load. loadMore only fetches
	 * while the next start offset is below this number.
	 */
	private int itemCount = 0;
	private JSONObject orderInfoObj = null;
	JSONArray itemArr = null;
	JSONArray contactorArr = null;
	private JSONArray photosSet = null;
	/**
	 * Parsed from the "add_photo" extra, with 0 as the default. When it equals LesConst.YES and
	 * interactionPhotos is non-empty, onCreate starts the upload. It is reset to NO after a
	 * successful upload, so reloadPage passes NO on to the next instance.
	 */
	private int addPhoto = LesConst.NO;
	/**
	 * Guards paging. It is set when a page request starts and cleared by moreResultsHandler, or at
	 * once when loadMore finds nothing left, so scroll events cannot start a second request while
	 * one is running.
	 */
	private boolean loading = false;
	/**
	 * Cleared once a filtered page holds fewer than AppConst.TOP_15 items. Nothing in this class
	 * sets it back to true, so paging stays off for the rest of the instance.
	 */
	private boolean hasMore = true; 
	private int visibleLastIndex = 0;   //最后的可视项索引   
	private int visibleItemCount;      // 当前窗口可见项总数 
	/**
	 * Stays 0 throughout this class, so the header term in onScrollStateChanged adds nothing.
	 */
	private int hasHeader = 0;
	
	private View loadMoreView;
	private LinearLayout noticeBarView;
	private TextView noticeTextView;
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private String recommendId;
	private String itemId;
	private String userId;
	private TextView editPriceBtnView;
	private RecommendInteractionListAdapter adapter;
	
	private ListView listViewView;
	private LinearLayout resultListBoxView;
	private View headerView;
	
	private RelativeLayout optBoxView;
	
	private EditText interactionInpView;
    private InputMethodManager imm;   
    private ImageView mFace;
    private GridView mGridView;
    private GridViewFaceAdapter mGVFaceAdapter;  
    private ImageView media;
	
	private LinearLayout replyBoxView;
	private LinearLayout noLoginGuideBoxView;
	private Button loginView;
	
	private Handler orderHandler;
	private Handler manageOrderHandler;

	
	private JSONObject queryItemObj = null;
	
	private Handler moreResultsHandler;
	private Handler postInteractionHandler;
	private TextView postInputView;
	public Dialog loadingDialog;
	
	private TextView viewSourceView;
	private ImageView refreshBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private Handler newInteractionHandler;
    private ProgressDialog mProgressDialog;
    
    /**
     * Created by startPolling and cancelled in onStop. A non-null value also tells onRestart that
     * polling had been started once.
     */
    Timer timer = null;
	
    /**
     * One dispatcher for most clicks, branching on the view id. It covers the screen's buttons,
     * the adapter's rows and photos, and the buttons inside the option dialog.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(R.id.backBtnBox == v.getId()){
            	back();
            } else if(R.id.explore == v.getId()){
            	Intent intent = new Intent(context, TabMainActivity.class);
    			startActivity(intent);
            } else if(R.id.login == v.getId()){
            	popupLoginWindow(null);
            } else if(R.id.optBox == v.getId()){
        		showOptDialog();
            } else if(R.id.closePopup == v.getId()){
        		hideOptDialog();
            } else if(R.id.contractBtn == v.getId()){
            	try{
            		hideOptDialog();
            		AppConst.contractEditState.clear();
            		 Bundle bundle = new Bundle();
                     bundle.putString("recommend_id", recommendId);
                     Intent intent = new Intent(context, AddContractActivity.class);
                     intent.putExtras(bundle);
                 	 startActivity(intent);
            	}catch(Exception e){
            		Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
            	}
            } else if(R.id.manMembersBtn == v.getId()){
            	try{
            		hideOptDialog();
            	    Bundle bundle = new Bundle();
            	    bundle.putString("recommend_id", recommendId);
                    Intent intent = new Intent(context, RecommendContactorsActivity.class);
                    intent.putExtras(bundle);
                	 startActivity(intent);
            	}catch(Exception e){
            		Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
            	}
            } else if(R.id.closeBtn == v.getId()){
            	try{
            		hideOptDialog();
            		 confirmCloseItem(recommendId);
            	}catch(Exception e){
            		Toast.makeText(context, getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
            	}
            } else if(R.id.itemPhoto == v.getId()){
            	// The photo view carries its photo reference in its tag, which the row builder
            	// sets.
            	String photo = (String)v.getTag();
            	popupScreenPhotoWindow(photo);
            } else if(R.id.media == v.getId()){
            	//禁止黑名单用户
        		if(Utils.containsItems(AppConst.userState.getBlackList(), "" + userId, ",")){
        			Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
        			return;
        		}
        		if(!Utils.isNullOrEmpty(userId)
        				&& Utils.containsItems(AppConst.userState.getBlockers(), userId + "", ",")){
        			Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
        			return;
        		}
        		Bundle bundle = new Bundle();
            	// Only non-empty ids go into the bundle. After the photo screen starts, this
            	// screen is finished, so it is no longer on the back stack.
            	if(!Utils.isNullOrEmpty(itemId)){
            		bundle.putString("interaction_id", itemId);
            	}
            	if(!Utils.isNullOrEmpty(userId)){
        			bundle.putString("user_id", userId);
        		}
            	if(!Utils.isNullOrEmpty(recommendId)){
            		bundle.putString("order_id", recommendId);
            	}

            	Intent intent = new Intent(context, UserPhotoUploadDirsActivity.class);
            	intent.putExtras(bundle);
            	startActivity(intent);
            	finish();
            } else if(R.id.interactionItem == v.getId()){
            	// Each row's tag is an InteractionListHolder whose item holds the row's JSON. Only
            	// product interactions open a screen. A missing key is caught and only printed.
            	InteractionListHolder holder = (InteractionListHolder)v.getTag();
            	JSONObject itemObj = holder.item;
            	try{
                	String queryItemType = itemObj.getString("query_item_type");
                	String queryItemId = itemObj.getString("query_item_id");
                	if(AppConst.INTERACTION_PRODUCT.equalsIgnoreCase(queryItemType)){
                		Bundle bundle = new Bundle();
                    	bundle.putString("pro_id", queryItemId);
                    	Intent intent = new Intent(context, ProductActivity.class);
                    	intent.putExtras(bundle);
                    	context.startActivity(intent);
                	}
                }catch(Exception e){
                	e.printStackTrace();
                }
            }  else if(R.id.postInput == v.getId()){
            	//禁止黑名单用户
        		if(!Utils.isNullOrEmpty(userId)
        				&& Utils.containsItems(AppConst.userState.getBlackList(), "" + userId, ",")){
        			Toast.makeText(context, getString(R.string.blocked_by_you), Toast.LENGTH_SHORT).show();
        			return;
        		}
        		if(!Utils.isNullOrEmpty(userId)
        				&& Utils.containsItems(AppConst.userState.getBlockers(), userId + "", ",")){
        			Toast.makeText(context, getString(R.string.blocked_by), Toast.LENGTH_SHORT).show();
        			return;
        		}
            	// The text is trimmed, so input of only whitespace sends nothing, even though the
            	// text watcher shows the post button for it.
            	String postDetail = interactionInpView.getText().toString().trim();
            	if(Utils.isNullOrEmpty(postDetail)){
            		return;
            	}
            	if(!AppConst.userState.isLoggedIn()){
            		popupLoginWindow(null);
                	return;
                } 
            	try{
            		Map<String, String> data = new HashMap<String, String>();
                	data.put("detail", postDetail);
                   
            		// The target is chosen by priority. An interaction id posts against the loaded
            		// order and notifies its adder; otherwise a user id notifies that user;
            		// otherwise the recommendation id is posted as an order item. With all three
            		// empty, only the detail is sent. The first branch needs orderInfoObj from
            		// readInitialResults; before that loads, the exception is caught and nothing
            		// is posted or cleared.
            		if(!Utils.isNullOrEmpty(itemId)){
            			String orderId = orderInfoObj.getString("id");
                		String itemType = orderInfoObj.getString("query_item_type");
                		String adderId = orderInfoObj.getString("adder_id");
                		data.put("item_id", orderId);
                		data.put("item_type", itemType);
                		data.put("msg_type", orderInfoObj.getString("message_type"));
                        data.put("source_id", orderInfoObj.getString("id"));
                    	data.put("notification_user_id", adderId);
                	} else if(!Utils.isNullOrEmpty(userId)){
                		data.put("notification_user_id", userId);
                	} else if(!Utils.isNullOrEmpty(recommendId)){
                		data.put("item_id", recommendId);
                		data.put("item_type", "order");

                	}
                	
                	postInteractionItemData(data);
                	
                	// The field is cleared as soon as the worker thread starts, before the server
                	// answers. postInteractionHandler only reports the outcome.
                	interactionInpView.setText("");
            	}catch(Exception e){
                	e.printStackTrace();
                }
            } else if(R.id.refreshBtn == v.getId()){
            	reloadPage();
            }
        }
    };
    
    /**
     * Switches between the emoji grid and the soft keyboard. The tag on mFace is the state flag.
     */
    private View.OnClickListener faceClickListener = new View.OnClickListener(){  
        @Override  
        public void onClick(View v) {  
        	showOrHideIMM();
        }  
    };
    
    
    /**
     * Builds the emoji grid. Each cell's tag text is inserted at the cursor, covered by a single
     * ImageSpan of the cell's drawable, which comes from the adapter's getItemId and is drawn at
     * 35 by 35 pixels. The field therefore shows the icon while the underlying string stays the
     * tag text, and that string is what gets posted.
     */
    private void initGridView() {
        mGVFaceAdapter = new GridViewFaceAdapter(this);  
        mGridView = (GridView) findViewById(R.id.tweet_pub_faces);  
        mGridView.setAdapter(mGVFaceAdapter);  
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position,  
                    long id) {  
                SpannableString ss = new SpannableString(view.getTag().toString());  
                Drawable d = getResources().getDrawable((int) mGVFaceAdapter.getItemId(position));  
                d.setBounds(0, 0, 35, 35);  
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);  
                ss.setSpan(span, 0, view.getTag().toString().length(),  
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                interactionInpView.getText().insert(interactionInpView.getSelectionStart(), ss);  
            }  
        });  
    }  
  
    private void showIMM() {  
        // Setting the tag first sends showOrHideIMM into its keyboard branch. Tapping the text
        // field therefore always brings up the keyboard and hides the emoji grid.
        mFace.setTag(1);  
        showOrHideIMM();  
    }  
  
    private void hideIMM() {  
        // Hides only the keyboard. The face icon and the grid stay as they are.
        imm.hideSoftInputFromWindow(mFace.getWindowToken(), 0);  
    }  
  
    /** 
     * 显示表情 
     */  
    private void showFace() {  
        mFace.setImageResource(R.drawable.widget_bar_keyboard);  
        mFace.setTag(1);  
        mGridView.setVisibility(View.VISIBLE);  
    }  
  
    /** 
     * 隐藏表情 
     */  
    private void hideFace() {  
        mFace.setImageResource(R.drawable.widget_bar_face);  
        mFace.setTag(null);  
        mGridView.setVisibility(View.GONE);  
    }  
  
    /** 
     * 显示表情或者键盘 
     */  
    private void showOrHideIMM() {  
        // A null tag means the grid is hidden, so the keyboard is hidden and showFace sets the tag
        // to 1. Otherwise the keyboard is shown and hideFace clears the tag. Each click therefore
        // flips the state.
        if (mFace.getTag() == null) {  
            imm.hideSoftInputFromWindow(mFace.getWindowToken(), 0);  
            showFace(); // 显示表情  
        } else {
            imm.showSoftInput(interactionInpView, 0);  
            hideFace(); // 隐藏表情  
        }  
    }  
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction_item);
		
		Intent intent = getIntent();
    	if(intent != null){
    		// Absent extras leave the three ids null and addPhoto at 0. Later, the first non-empty
    		// id decides where posts and uploads are sent.
    		recommendId = Utils.toStringValue(intent.getStringExtra("recommend_id"), null);
    		itemId = intent.getStringExtra("item_id");
        	userId = intent.getStringExtra("user_id");
    		addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0); 
    	}
    	
    	imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		backBtnBoxView = (RelativeLayout)findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);
        pageTitleView = (TextView)findViewById(R.id.pageTitle);
        pageTitleView.setText(getString(R.string.recommend_linking));
        
        optBoxView = (RelativeLayout)findViewById(R.id.optBox);
        optBoxView.setOnClickListener(activityListener);
        viewSourceView = (TextView)findViewById(R.id.viewSource);
        viewSourceView.setOnClickListener(activityListener);
        noticeBarView = (LinearLayout)findViewById(R.id.noticeBar);
        noticeTextView = (TextView)findViewById(R.id.noticeText);
        editPriceBtnView = (TextView)findViewById(R.id.editPriceBtn);
        editPriceBtnView.setOnClickListener(activityListener);
        
        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
    	loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
    	
        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
        listViewView = getListView();
        // The footer is always added, so ListView positions run one past the adapter's rows.
        // onScrollStateChanged relies on this to tell when the bottom is reached.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation animation= AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        mFace = (ImageView)findViewById(R.id.emo);
        mFace.setOnClickListener(faceClickListener);
        
        media = (ImageView)findViewById(R.id.media);
        media.setOnClickListener(activityListener);
        interactionInpView = (EditText)findViewById(R.id.interactionInp);
        postInputView = (TextView)findViewById(R.id.postInput);
        postInputView.setOnClickListener(activityListener);
        interactionInpView.addTextChangedListener(new TextWatcher() {
  			@Override
  			public void onTextChanged(CharSequence s, int start, int before, int count) {
  				// The post button is visible only while the field holds any text, and it is hidden
  				// again once the field is empty.
  				if(Utils.isNullOrEmpty(interactionInpView.getText().toString())){
  					postInputView.setBackgroundResource(R.drawable.border_lighter_grey);
  					postInputView.setTextColor(getResources().getColor(R.color.middle_grey));
  					postInputView.setVisibility(View.GONE);
  				}else{
  					postInputView.setBackgroundResource(R.drawable.border_app_color);
  					postInputView.setTextColor(getResources().getColor(R.color.black));
  					postInputView.setVisibility(View.VISIBLE);
  				}
  			}

  			@Override
  			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  			}
  			@Override
  			public void afterTextChanged(Editable s) {
  			}
  		});
        interactionInpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showIMM();
            }
        });
        
        initGridView();
        
        replyBoxView = (LinearLayout)findViewById(R.id.replyBox);
        noLoginGuideBoxView = (LinearLayout)findViewById(R.id.noLoginGuideBox);
        loginView = (Button)findViewById(R.id.login);
        loginView.setOnClickListener(activityListener);
        
        //如果数据需要执行上传操作
        if(addPhoto == LesConst.YES && interactionPhotos.size() > 0){
        	  // The upload runs on its own thread, and the progress dialog is shown right after it
        	  // starts. PhotoUploadTask.onPostExecute dismisses the dialog on both success and
        	  // failure.
        	  uploadPhotosRunnable();
              mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.PIC_UPLOADING));
		}
        
        //初始化线程等待
        orderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				// Applies the result of PullOrderThread. The loading dialog is cancelled first. A
				// YES result fills the list. Otherwise a LOGGED_IN marker opens login, an
				// ERROR_500 notice is shown as a toast, and any other failure shows the failure
				// box with its refresh button. An exception while applying the result also shows
				// the failure box.
				try{
					loadingDialog.cancel();
					int result = msg.what;
					Bundle stuff = msg.getData();
					if(result == LesConst.YES){
						readInitialResults(stuff);
					}else{
						if(!Utils.isNullOrEmpty(stuff.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
						} else {
							String notice =  stuff.getString(LesConst.ERROR_500);
							if(!Utils.isNullOrEmpty(notice)){
								Toast.makeText(context, notice, Toast.LENGTH_SHORT).show();
							} else {
								loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
			            		loadFailedBoxView.setVisibility(View.VISIBLE);	
							}
						}
					}
				}catch(Exception e){
					loadFailedTextView.setText(getResources().getString(R.string.data_unloaded));
		        	loadFailedBoxView.setVisibility(View.VISIBLE);	
				}
			}
		};
		
		// All four handlers must exist before any worker thread posts to them, so they are built
		// before the order fetch and the polling timer start below.
		readyManageOrderHandler();
		readyMoreResultsHandler();
		readyPostInteractionHandler();
		readyNewInteractionHandler();
		
		// Without a login, nothing is fetched and no timer is created, so onRestart never starts
		// polling either. The reply box is swapped for the login guide.
		if(AppConst.userState.isLoggedIn()){
			//请求网络数据
			PullOrderThread orderThread = new PullOrderThread();
			orderThread.start();
	        //显示进度条对话框
	        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
	        loadingDialog.show();
	        //timer in back
	        startPolling();
		}else{
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
			replyBoxView.setVisibility(View.GONE);
		}
	}
	
	class PullOrderThread extends Thread{
		public void run(){
        	// The Message is filled on this worker thread and then handed to orderHandler, which
        	// reads it.
        	Message msg = new Message();
            pullOrderData(msg);
            orderHandler.sendMessage(msg);
		}
	}
	
	private void pullInteractionData(Message msg, int startPos){
		// Fetches one page of interactions. "s" is the start offset and "l" is the page size,
		// AppConst.TOP_15. If an exception occurs, its stack trace is printed and msg is sent on
		// unfilled.
		try{
			Map<String, String> data = new HashMap<String, String>();
			data.put("order_id", "" + recommendId);
			data.put("s", "" + startPos);
			data.put("l", "" + AppConst.TOP_15);
			
			RequestWS client = new RequestWS();
			String result = client.request(context, data, 
					LesConst.WEB_SERVICE_ROOT + "/profile/myorderinteractions");
			
			MsgWrapper.wrap(result, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void pullOrderData(Message msg){
		// Fetches the order. readInitialResults later reads "order", "interaction_photos",
		// "interactions" and "interaction_count" from the wrapped result.
		try{
			Map<String, String> data = new HashMap<String, String>();
			data.put("order_id", "" + recommendId);
			data.put("l", "" + AppConst.TOP_15);
			
			RequestWS client = new RequestWS();
			String result = client.request(context, data,  
					LesConst.WEB_SERVICE_ROOT + "/profile/orders/item");
			
			MsgWrapper.wrap(result, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void readInitialResults(Bundle stuff) {
		// The current user counts as an assistant if any contactor has role AppConst.ASSISTANT and
		// an id equal to the logged-in user id, compared as strings without regard to case. A
		// malformed contactor is skipped. Only assistants see the option box.
		boolean isAssistant = false;
		resultListBoxView.setVisibility(View.VISIBLE);
		try{
			orderInfoObj = new JSONObject(stuff.getString("order"));
			contactorArr = new JSONArray(orderInfoObj.getString("contactors"));
			int len = contactorArr.length();
			
			for(int i = 0; i < len; i++){
				try{
					JSONObject contactorObj = contactorArr.getJSONObject(i);
					String contactorId = contactorObj.getString("id");
					String role = contactorObj.getString("role");
					if(AppConst.ASSISTANT.equalsIgnoreCase(role)
							&& contactorId.equalsIgnoreCase(AppConst.userState.getUserId() + "")){
						isAssistant = true;
						break;
					}
				}catch(Exception e){
					continue;
				}
			}
			
			if(isAssistant){
				try{
					optBoxView.setVisibility(View.VISIBLE);
					
				}catch(Exception e){
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				try{
					optBoxView.setVisibility(View.GONE);
				}catch(Exception e){
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
			}

			//图片设置
			 photosSet = new JSONArray(stuff.getString("interaction_photos"));
			 
			 //互动设置
			 itemArr = new JSONArray(stuff.getString("interactions"));
			 
			 // Kept as the upper bound for loadMore.
			 itemCount = Utils.toIntValue(stuff.getString("interaction_count"));
			
		     initAdapter();
			 //生成动态数组，并且转载数据
		     setListAdapter(adapter);
		     adapter.notifyDataSetChanged();
		     
		     // The status check runs last. For a finished, failed or cancelled order it overrides
		     // the assistant result and also hides the reply box.
		     String orderStatus = orderInfoObj.getString("status");
		     if(orderStatus.equalsIgnoreCase(LesConst.ORDER_FINISHED + "")
		    		 || orderStatus.equalsIgnoreCase(LesConst.ORDER_FAILED + "")
		    		 || orderStatus.equalsIgnoreCase(LesConst.ORDER_CANCELED + "")){
		    	 //如果是完成、失败或取消关闭
		    	 optBoxView.setVisibility(View.GONE);
		    	 replyBoxView.setVisibility(View.GONE);
		     }
			
		}catch(Exception e){
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initAdapter(){
		// Drops the entry whose id equals the order's own id, ignoring case, so the order record
		// is not listed among its interactions. Example: ids 12, 7 and 5 with order id 7 give 12
		// and 5. Any exception leaves adapter null.
		try{
			JSONArray uniItemArr = new JSONArray();
			
			for(int i = 0; i < itemArr.length(); i++){
				JSONObject interObj = itemArr.getJSONObject(i);
				String interId = interObj.getString("id");
				if(!interId.equalsIgnoreCase(orderInfoObj.getString("id"))){
					uniItemArr.put(interObj);
				}
			}
			
			adapter = new RecommendInteractionListAdapter(context, uniItemArr, photosSet, activityListener, AppConst.ITEM);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	private void readMoreResults(Bundle stuff) {
		// An empty page returns before the photos are merged and before hasMore is touched.
		// hasMore then stays true, and loadMore relies on itemCount to stop.
		try{
			JSONArray newSet = new JSONArray(stuff.getString("interactions"));
			if(newSet.length() == 0){
				return;
			}
			JSONArray photos = new JSONArray(stuff.getString("interaction_photos"));
			//合并图片
			if(photos.length()>0){
				for(int i = 0; i<photos.length(); i++){
					JSONObject photo = photos.getJSONObject(i);
					photosSet.put(photo);
				}
			}
			listMoreItems(newSet);
			adapter.notifyDataSetChanged();
			// 跳到刷新位置
			int pos = visibleLastIndex - visibleItemCount + 2;
			listViewView.setSelection(pos);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("static-access")
	private void listMoreItems(JSONArray newSet){
		// Applies the same own-record filter as initAdapter. It then appends the batch, or builds
		// the adapter if none exists. Example: a full page of 15 that contains the order's record
		// leaves 14 items, which is below TOP_15 and stops paging.
		try{
			JSONArray uniItemArr = new JSONArray();
			
			for(int i = 0; i < newSet.length(); i++){
				JSONObject interObj = newSet.getJSONObject(i);
				String interId = interObj.getString("id");
				if(!interId.equalsIgnoreCase(orderInfoObj.getString("id"))){
					uniItemArr.put(interObj);
				}
			}
			
			if(adapter == null){
				adapter = new RecommendInteractionListAdapter(context, uniItemArr, photosSet, activityListener, AppConst.ITEM);
				setListAdapter(adapter);
			}else{
				 adapter.appendViews(uniItemArr);
			}
			
			if(uniItemArr.length() < AppConst.TOP_15){
				hasMore = false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		 // 计算最后可见条目的索引     
		this.visibleItemCount = visibleItemCount;
		// Stores the last visible ListView position, footer included. Example: first visible 10
		// with 6 visible gives 15.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    if(adapter == null){
	    	return;
	    }
	    // While hasHeader is 0 this reduces to adapter.getCount(), which is the footer's position.
	    // Example: with 15 rows the footer is at 15. When the list comes to rest with position 15
	    // last visible and no load running, loadMore(15) asks for items from offset 15.
	    int totalItemCount = adapter.getCount() - 1 + (hasHeader == 0 ? 0 : 1) + 1;
	    // 底部加载条目的索引     
	    int lastItemId = totalItemCount; 
	    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastItemId && loading == false) {
	    	loading = true;
	    	loadMore(totalItemCount);
	    }
	}
	
	public void loadMore(final int start) {  
		// Fetches only while start is below the server total and hasMore holds. Otherwise loading
		// is released at once, so a later scroll can check again. The footer spinner shows during
		// the fetch and moreResultsHandler hides it.
		if(start < itemCount && hasMore == true){
			loadMoreView.setVisibility(View.VISIBLE);
		    new Thread() {  
		        public void run() {  
		        	Message msg = new Message();
		            pullInteractionData(msg, start);
		            moreResultsHandler.sendMessage(msg);
		        }  
		    }.start();  
		}else{
			loading = false;
		}
	}  
	
	private void readyMoreResultsHandler() {
		moreResultsHandler = new MessageHandler() {
			// The footer is hidden and loading is cleared before anything else, so a failed or
			// throwing result still lets the next scroll request a page. Failures are reported by
			// toast rather than the failure box.
			public void handleMessage(Message msg) {
				try{
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int result = msg.what;
					Bundle stuff = msg.getData();
					if(result == LesConst.YES){
						readMoreResults(stuff);
					}else{
						if(!Utils.isNullOrEmpty(stuff.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
						}else {
				    		String notice =  stuff.getString(LesConst.ERROR_500);
							if(!Utils.isNullOrEmpty(notice)){
								Toast.makeText(context, notice, Toast.LENGTH_SHORT).show();
							}else{
				    		  Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				    		}
				      }
					}
				}catch(Exception e){
			    	 Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
			    }
			}
		};
	}
	
	private void readyPostInteractionHandler() {
		postInteractionHandler = new MessageHandler() {
			// On success, this hides the keyboard and emoji grid, merges the new item's photos
			// (creating photosSet if needed) and prepends the single item, without filtering it.
			// getJSONArray throws when "photos" is absent, so that item is not shown and the
			// exception message is shown instead. Because the item becomes the first row, its id
			// is the latest_id that the next poll sends.
			public void handleMessage(Message msg) {
				try{
					int result = msg.what;
					Bundle stuff = msg.getData();
					if(result == LesConst.YES){
						Toast.makeText(context, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
						
						//隐藏输入法
				  		hideIMM();
				  		
				  		//隐藏表情
				  		hideFace();
				  		
					    String newInterStr = stuff.getString("new_item");
					    if(!Utils.isNullOrEmpty(newInterStr)){
				    		JSONObject newInter = new JSONObject(newInterStr);
				    		JSONArray photos = newInter.getJSONArray("photos");
				    		if(photos != null && photos.length() > 0){
				    			if(photosSet == null){
					  				photosSet = new JSONArray();
					  			}
				    			for(int i = 0; i < photos.length(); i++){
				    				JSONObject photo = photos.getJSONObject(i);
				    				photosSet.put(photo);
				    			}
				  			}
			    			resultListBoxView.setVisibility(View.VISIBLE);
			    			JSONArray interItemArr = new JSONArray();
			    			interItemArr.put(newInter);
			    			if(adapter == null){
				    			adapter = new RecommendInteractionListAdapter(context, interItemArr, photosSet, activityListener, AppConst.ITEM);
			    				setListAdapter(adapter);
			    			}else{
			    				adapter.prependViews(interItemArr);
			    			}
			      			adapter.notifyDataSetChanged();
				    	}
					}else{
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE),  Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	private void postInteractionItemData(final Map<String, String> params){
    	// Sends params to the addinteraction endpoint on a new thread and hands the wrapped result
    	// to postInteractionHandler.
    	new Thread() {
	        public void run() {
	        	RequestWS client = new RequestWS();
				String result = client.request(context, params, 
						LesConst.WEB_SERVICE_ROOT + "/profile/addinteraction");
	            Message msg = new Message();
	            MsgWrapper.wrap(result, msg);
	            postInteractionHandler.sendMessage(msg);
	        }
    	}.start();
    }
	
	//图片上传处理
	private void uploadPhotosRunnable(){
        try{
        	// The thread prepares a Looper before uploadPhotos and then enters Looper.loop.
        	// Nothing here quits that loop, so the thread keeps running after the task has been
        	// started.
        	Thread result = new Thread() {
	            @Override  
	            public void run() {
	            	Looper.prepare();//allow to display the message on Toast 
	            	uploadPhotos();
	            	Looper.loop();//display Toast message
	            }  
	        };
	        result.start();
        } catch (Exception e) {
      		e.printStackTrace();
        }
	}
	
	private void uploadPhotos(){
		// Copies the keys into a list and passes one to nine of them to execute, followed by a
		// trailing "0" that doInBackground skips. With zero keys or more than nine, no branch
		// matches and no task is started. Example: two paths give execute(path1, path2, "0").
		try{
			PhotoUploadTask task = new PhotoUploadTask();
			
			List<String> interactionPhotoKeys = new ArrayList<String>();//动态对象的键
			
			for(String key : interactionPhotos.keySet()){  
				interactionPhotoKeys.add(key);
			}  
			
			int keysSize = interactionPhotoKeys.size();
			if(keysSize == 1){
				String key1 = interactionPhotoKeys.get(0);
				task.execute(key1 , "0");
			}else if(keysSize == 2){
				String key1 = interactionPhotoKeys.get(0);
				String key2 = interactionPhotoKeys.get(1);
				task.execute(key1 , key2 , "0");
			}else if(keysSize == 3){
				String key1 = interactionPhotoKeys.get(0);
				String key2 = interactionPhotoKeys.get(1);
				String key3 = interactionPhotoKeys.get(2);
				task.execute(key1 , key2 , key3, "0");
			}else if(keysSize == 4){
				String key1 = interactionPhotoKeys.get(0);
				String key2 = interactionPhotoKeys.get(1);
				String key3 = interactionPhotoKeys.get(2);
				String key4 = interactionPhotoKeys.get(3);
				task.execute(key1 , key2 , key3, key4, "0");
			}else if(keysSize == 5){
				String key1 = interactionPhotoKeys.get(0);
				String key2 = interactionPhotoKeys.get(1);
				String key3 = interactionPhotoKeys.get(2);
				String key4 = interactionPhotoKeys.get(3);
				String key5 = interactionPhotoKeys.get(4);
				task.execute(key1 , key2 , key3, key4, key5, "0");
			}else if(keysSize == 6){
				String key1 = interactionPhotoKeys.get(0);
				String key2 = interactionPhotoKeys.get(1);
				String key3 = interactionPhotoKeys.get(2);
				String key4 = interactionPhotoKeys.get(3);
				String key5 = interactionPhotoKeys.get(4);
				String key6 = interactionPhotoKeys.get(5);
				task.execute(key1 , key2 , key3, key4, key5, key6, "0");
			}else if(keysSize == 7){
				String key1 = interactionPhotoKeys.get(0);
				String key2 = interactionPhotoKeys.get(1);
				String key3 = interactionPhotoKeys.get(2);
				String key4 = interactionPhotoKeys.get(3);
				String key5 = interactionPhotoKeys.get(4);
				String key6 = interactionPhotoKeys.get(5);
				String key7 = interactionPhotoKeys.get(6);
				task.execute(key1 , key2 , key3, key4, key5, key6, key7, "0");
			}else if(keysSize == 8){
				String key1 = interactionPhotoKeys.get(0);
				String key2 = interactionPhotoKeys.get(1);
				String key3 = interactionPhotoKeys.get(2);
				String key4 = interactionPhotoKeys.get(3);
				String key5 = interactionPhotoKeys.get(4);
				String key6 = interactionPhotoKeys.get(5);
				String key7 = interactionPhotoKeys.get(6);
				String key8 = interactionPhotoKeys.get(7);
				task.execute(key1 , key2 , key3, key4, key5, key6, key7, key8, "0");
			}else if(keysSize == 9){
				String key1 = interactionPhotoKeys.get(0);
				String key2 = interactionPhotoKeys.get(1);
				String key3 = interactionPhotoKeys.get(2);
				String key4 = interactionPhotoKeys.get(3);
				String key5 = interactionPhotoKeys.get(4);
				String key6 = interactionPhotoKeys.get(5);
				String key7 = interactionPhotoKeys.get(6);
				String key8 = interactionPhotoKeys.get(7);
				String key9 = interactionPhotoKeys.get(8);
				task.execute(key1 , key2 , key3, key4, key5, key6, key7, key8, key9, "0");
			}
		}catch(Exception pe){
			Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The background step keeps only the paths that name an existing regular file. It adds the
	 * logged-in user's fields through addLoggedUser and chooses the target the same way the post
	 * path does, except that itemId is sent as source_id. The photos go to the uploadsessionphotos
	 * endpoint through MessageHelper, which also fills resultSet, and the response string is
	 * returned to onPostExecute.
	 */
	private class PhotoUploadTask extends AsyncTask<String,Void,String>{
		@Override
		protected void onPreExecute(){}
		
		private List<String> resultSet = new ArrayList<String>();
		@Override
		protected String doInBackground(String... params) {
			List<File> photos = new ArrayList<File>();
			for(int i = 0; i < params.length - 1; i++){
				String photoPath = params[i];
			    File photo = new File(photoPath);
				if(photo.isFile()){
			    	photos.add(photo);
			    }
			}
			
			Map<String, String> kv = new HashMap<String, String>();
			addLoggedUser(kv);
			
			if(!Utils.isNullOrEmpty(itemId)){
				kv.put("source_id", itemId);
	    	} else if(!Utils.isNullOrEmpty(userId)){
	    		kv.put("notification_user_id", userId);
	    	} else if(!Utils.isNullOrEmpty(recommendId)){
	    		kv.put("item_id", recommendId);
	    		kv.put("item_type", "order");

	    	}
			
			MessageHelper imageMessageHelper = new MessageHelper(context);
        	String response = imageMessageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + 
        			"/profile/uploadsessionphotos", photos, kv, resultSet);
			return response;
		}  

		@Override
		protected void onPostExecute(String responseCode) {
			// Only the response "0" counts as success. The shared photo map is cleared and
			// addPhoto is reset before reloadPage, so the restarted screen does not upload the
			// same photos again.
			if("0".equals(responseCode)){
				mProgressDialog.dismiss();
				interactionPhotos.clear();
				Toast.makeText(context, getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT).show();
				//成功后就不在需要上传图片了
				addPhoto = LesConst.NO;
				reloadPage();
				finish();
			}else{
				Toast.makeText(context, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}  
	}

	@Override
	public void reloadPage() {
		try{
			Bundle bundle = new Bundle();
        	if(!Utils.isNullOrEmpty(recommendId)){
        		bundle.putString("recommend_id", recommendId);
        	}
        	if(!Utils.isNullOrEmpty(itemId)){
        		bundle.putString("item_id", itemId);
        	}
        	if(!Utils.isNullOrEmpty(userId)){
        		bundle.putString("user_id", userId);
        	}
        	
    		bundle.putString("add_photo", "" + addPhoto);
        	Intent intent = new Intent(context, RecommendInteractionsActivity.class);
        	intent.putExtras(bundle);
        	context.startActivity(intent);
        	finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void readyManageOrderHandler() {
		manageOrderHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				// The loading dialog is cancelled before the try. On success, the option and reply
				// boxes are hidden, matching a closed order after a fresh load, and a confirmation
				// is shown. Failures follow the same order as the other handlers, reported by
				// toast.
				loadingDialog.cancel();
				try{
					int result = msg.what;
					Bundle stuff = msg.getData();
					if(result == LesConst.YES){
						String orderId = stuff.getString("order_id");
						String newStatus = stuff.getString("new_status");
						if(stuff.containsKey("new_status_text")){
							String newStatusText = stuff.getString("new_status_text");
						}
						 
			        	optBoxView.setVisibility(View.GONE);
			        	replyBoxView.setVisibility(View.GONE);
			        	popupConfirmWindow(getString(R.string.interaction_closed));

					}else{
						if(!Utils.isNullOrEmpty(stuff.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
						} else {
							String notice =  stuff.getString(LesConst.ERROR_500);
							if(!Utils.isNullOrEmpty(notice)){
								Toast.makeText(context, notice, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}catch(Exception e){
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
			     }
			}
		};
	}
	
	/**
	 * One option dialog per activity, built the first time it is shown and reused after that.
	 */
	ListActivityBase.TransparentDialog optDialogView = null;
	private void hideOptDialog(){
		if(optDialogView != null){
			optDialogView.cancel();
		}
	}
	
	private void showOptDialog(){
		if (optDialogView == null) {
	   		LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.popup_recommend_interaction_opts_box, null);
			optDialogView = new ListActivityBase.TransparentDialog(context, layout);
	   	}
	    // Listeners are bound again on every show. They all route to activityListener, whose
	    // branches cancel this dialog before acting.
	    optDialogView.getWindow().setWindowAnimations(R.style.share_animation);
	    
	    ImageView closeBtnView = (ImageView)optDialogView.findViewById(R.id.closePopup);
	    closeBtnView.setOnClickListener(activityListener);
	    RelativeLayout contractBtnView = (RelativeLayout)optDialogView.findViewById(R.id.contractBtn);
	    contractBtnView.setOnClickListener(activityListener);
	    RelativeLayout manMembersBtnView = (RelativeLayout)optDialogView.findViewById(R.id.manMembersBtn);
	    manMembersBtnView.setOnClickListener(activityListener);
	    RelativeLayout closeBtnBoxView = (RelativeLayout)optDialogView.findViewById(R.id.closeBtn);
	    closeBtnBoxView.setOnClickListener(activityListener);
	    optDialogView.show();
	}
	
	/**
	 * Holds the tag of the chosen result button. An empty value means nothing is chosen, and
	 * confirmation is blocked until one is.
	 */
	String closeStatus = "";
	private void resetLinkingRes(){
		// Expects every child of resBox to be a TextView. The child whose tag text matches
		// closeStatus, ignoring case, is highlighted and the others are dimmed.
		LinearLayout resBoxView = (LinearLayout)confirmCloseItemDialogView.findViewById(R.id.resBox);
	    int childNum = resBoxView.getChildCount();
	    for(int i = 0; i < childNum; i++){
	    	TextView resBtnView = (TextView)resBoxView.getChildAt(i);
	    	String tag = resBtnView.getTag() + "";
	    	if(tag.equalsIgnoreCase(closeStatus)){
	    		resBtnView.setBackgroundResource(R.drawable.border_app_color_radius);
	    		resBtnView.setTextColor(context.getResources().getColor(R.color.white));
	    	}else{
	    		resBtnView.setBackgroundResource(R.drawable.border_light_grey_radius);
	    		resBtnView.setTextColor(context.getResources().getColor(R.color.light_black));
	    	}
	    }
	}
	
	private ListActivityBase.TransparentDialog confirmCloseItemDialogView;
	private void confirmCloseItem(final String itemId){
		// The parameter shadows the itemId field, and the caller passes recommendId. The layout is
		// inflated on every call but only used the first time the dialog is built. Later calls
		// dismiss and reuse that dialog, then reset the choice and bind fresh listeners.
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.popup_close_recommend_box, null);
		if(confirmCloseItemDialogView == null){
			confirmCloseItemDialogView = new ListActivityBase.TransparentDialog(context, layout);
	  	}else{
	  		confirmCloseItemDialogView.dismiss();
	  	}
		TextView popuTitleView = (TextView)confirmCloseItemDialogView.findViewById(R.id.popupTitle);
		popuTitleView.setText(getString(R.string.close_interaction));
		
		//初始化
		closeStatus = "";
		resetLinkingRes();
		
	    View closePopupBtn = confirmCloseItemDialogView.findViewById(R.id.closePopupItemWrapper);
	    closePopupBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		confirmCloseItemDialogView.dismiss();
			}
		});
	    
	    // Both result buttons store their own tag as closeStatus and repaint the row, so the last
	    // one tapped wins.
	    TextView failBtn = (TextView)confirmCloseItemDialogView.findViewById(R.id.failBtn);
	    failBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		String newStatus = (String)v.getTag();
	    		closeStatus = newStatus;
	    		resetLinkingRes();
			}
		});
	    
	    TextView successBtn = (TextView)confirmCloseItemDialogView.findViewById(R.id.successBtn);
	    successBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		String newStatus = (String)v.getTag();
	    		closeStatus = newStatus;
	    		resetLinkingRes();
			}
		});
	    
	    TextView closeEventBtn = (TextView)confirmCloseItemDialogView.findViewById(R.id.confirmClose);
	    closeEventBtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Confirming requires a choice. The dialog is then dismissed and the chosen status
	    		// is sent for this order.
	    		if(Utils.isNullOrEmpty(closeStatus)){
	    			popupConfirmWindow(context.getString(R.string.pls_pick_a_recommend_res));
	    			return;
	    		}
	    		confirmCloseItemDialogView.dismiss();
	    		manageOrder(itemId, closeStatus);
			}
		});
	    
	    confirmCloseItemDialogView.getWindow().setWindowAnimations(R.style.share_animation);
	    confirmCloseItemDialogView.show();
	}
	
	public void manageOrder(final String orderId, final String newStatus){
		// loadingDialog is replaced here, so manageOrderHandler cancels this saving dialog.
		// order_id and order_status go to the update endpoint on a new thread.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
		new Thread() {
            public void run() {
            	Map<String, String> data = new HashMap<String, String>();
        		data.put("order_id", orderId);
        		data.put("order_status", newStatus);

            	RequestWS client = new RequestWS();
            	String result = client.request(context, data, LesConst.WEB_SERVICE_ROOT + "/profile/orders/update");
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                manageOrderHandler.sendMessage(msg);
            }
        }.start();
    }
	
	
	 //由定时器每3秒调用，根据当前最新评论ID从server拉取新评论
	public void pullNewInteraction(){
		 // Runs on the Timer's own thread, so the request blocks that thread and not the UI, and
		 // the result is handed to newInteractionHandler. latestId is the id of the adapter's
		 // first row, where polled and posted items are prepended. With no adapter or no rows it
		 // stays 0. Example: a first row with id 128 sends latest_id 128.
		 long latestId = 0L;
		 if(adapter != null){
			try{
				JSONArray interArr = adapter.getItemArr();
		    	if(interArr != null && interArr.length() > 0){
		    		JSONObject firstItemObj = interArr.getJSONObject(0);
		    		latestId = Utils.toLongValue(firstItemObj.get("id"));
		    	}
		    }catch (Exception e) {
		    	Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		 }
		
		 Message msg = new Message();
		 pullNewInteractionData(msg, latestId);
		 newInteractionHandler.sendMessage(msg);
	}
	
	private void pullNewInteractionData(Message msg, long latestId){
		// Sends the order id and latest id to the newinteraction endpoint. An exception is
		// printed, and msg is sent on unfilled.
		try{
			Map<String, String> data = new HashMap<String, String>();
			data.put("order_id", "" + recommendId);
			data.put("latest_id", "" + latestId);
			
			RequestWS client = new RequestWS();
			String result = client.request(context, data, 
					LesConst.WEB_SERVICE_ROOT + "/profile/orders/newinteraction");
			
			MsgWrapper.wrap(result, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void readNewResults(Bundle stuff) {
		try{
			JSONArray newSet = new JSONArray();
			JSONArray fetchedSet = new JSONArray(stuff.getString("interactions"));
			JSONObject fetchedInter = null;      //得到的互动对象
			JSONObject shownInter = null;
			boolean found = false;
			//和view里面的条目比较，不要重复添加
			try{
				
				JSONArray interArr = null;
				if(adapter != null){
					interArr = adapter.getItemArr();
				}	
				// When there is no adapter yet, the compare is skipped and newSet stays empty. An
				// empty adapter takes every polled item.
				if(fetchedSet.length() <= 0 || interArr == null){
					//无需比较
				}else{
					// Keeps a fetched item only if no shown row has the same id, ignoring case.
					// Example: fetched 130 and 128 against shown 128 and 120 keeps only 130. The
					// loops cost fetched times shown comparisons.
					for(int i = 0; i < fetchedSet.length(); i++){
						fetchedInter = fetchedSet.getJSONObject(i);
						found = false;
						for(int j = 0; j < interArr.length(); j++){
							shownInter = interArr.getJSONObject(j);
							if(fetchedInter.getString("id")
									.equalsIgnoreCase(shownInter.getString("id"))){
								found = true;
								break;
							}
						}
						//如果在列表中不存在，才加入
						if(!found){
							newSet.put(fetchedInter);
						}
					}
				}
		   }catch (Exception e) {
			   Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			//如果没获取到新的评论，就退出
			if(newSet.length() == 0){
				return;
			}

			// Photos are merged only after something new has survived the comparison.
			JSONArray photos = new JSONArray(stuff.getString("interaction_photos"));
			//合并图片
			if(photos.length()>0){
				for(int i = 0; i<photos.length(); i++){
					JSONObject photo = photos.getJSONObject(i);
					photosSet.put(photo);
				}
			}
			
			listNewItems(newSet);
			adapter.notifyDataSetChanged();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void readyNewInteractionHandler(){
		newInteractionHandler = new MessageHandler() {
			// Uses the same result handling as the paging handler, but it runs once per successful
			// poll and does not touch loading or the footer.
			public void handleMessage(Message msg) {
				try{
					int result = msg.what;
					Bundle stuff = msg.getData();
					if(result == LesConst.YES){
						readNewResults(stuff);
					}else{
						if(!Utils.isNullOrEmpty(stuff.getString(LesConst.LOGGED_IN))){
							popupLoginWindow(null);
						} else {
				    		String notice =  stuff.getString(LesConst.ERROR_500);
							if(!Utils.isNullOrEmpty(notice)){
								Toast.makeText(context, notice, Toast.LENGTH_SHORT).show();
							} else{
				    		 Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				    		}
						}
					}
				}catch(Exception e){
			    	 Toast.makeText(context, getResources().getString(R.string.data_unloaded), Toast.LENGTH_SHORT).show();
			    }
			}
		};
	}
	
	@SuppressWarnings("static-access")
	private void listNewItems(JSONArray newSet){
		try{
				
			JSONArray uniItemArr = new JSONArray();
			
			for(int i = 0; i < newSet.length(); i++){
				JSONObject interObj = newSet.getJSONObject(i);
				String interId = interObj.getString("id");
				if(!interId.equalsIgnoreCase(orderInfoObj.getString("id"))){
					uniItemArr.put(interObj);
				}
			}
			
			if(adapter == null){
				adapter = new RecommendInteractionListAdapter(context, uniItemArr, photosSet, activityListener, AppConst.ITEM);
				setListAdapter(adapter);
			}else{
				adapter.prependViews(uniItemArr);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	@Override
	protected void onStop(){
		super.onStop();
		// Polling stops whenever the screen leaves view. onRestart creates a new timer on return.
		if(timer != null)
			try{
				timer.cancel();
			}catch(Exception e){
				//do nothing
			}
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		// Polling resumes only when a timer was created earlier, which means the user was logged
		// in when onCreate ran.
		if(timer != null){
			startPolling();
		}
	}
	
	/** Polls for new interactions every 3 seconds on a new timer; a cancelled timer can't be reused. */
	private void startPolling(){
		// The first run also waits 3000 ms. TimerTask runs on the timer's own thread, which keeps
		// pullNewInteraction's request off the UI thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				pullNewInteraction();
			}
		}, 3000, 3000);
	}
	
	@Override
	protected void onDestroy() {
		// Nothing extra is released here; polling has already been cancelled in onStop.
		super.onDestroy();
	}
	
}
