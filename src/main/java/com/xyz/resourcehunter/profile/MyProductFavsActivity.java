/*
 * Shows the signed-in user's favourite products in a paged list, with delete and favourite
 * toggling. onCreate wires the views, adds an animated footer to the list, builds three Handlers
 * and starts a PullThread. That thread fetches the first page from the favourites service and
 * passes the wrapped reply to respHandler, which builds the adapter through listResults. When
 * scrolling stops on the footer, loadMore fetches the next page on a plain thread, and
 * moreResultsHandler appends it. The fields loading, hasMore and resultCount decide whether
 * another page may be requested, and onResume refetches when the shared user state asks for a
 * reload.
 */
package com.xyz.resourcehunter.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.base.ListActivityBase;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own scroll listener, so onScroll records the last visible position and
 * onScrollStateChanged decides when to fetch the next page.
 */
public class MyProductFavsActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	
    private static int windowWidth;

	/**
	 * Inner listeners and worker threads use this reference for Toasts, Intents and RequestWS
	 * calls.
	 */
	private final Context context = this;
	private ImageView backBtnView;

	private LinearLayout dataLoadingBoxView;

	private LinearLayout guideBoxView;

	private Button exploreBtnView;
	private FrameLayout noLoginGuideBoxView;
	private Button loginView;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private FrameLayout pageBodyView;
	private LinearLayout dataResultListBoxView;

	public Dialog loadingTabDialog;

	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler delItemHandler;

	/**
	 * Total set from the first-page reply; it stays 0 until respHandler succeeds, so loadMore
	 * refuses every index before then.
	 */
	private int resultCount = 0;
	int pageSize = LesConst.TOP_20;
	
	private ListView listViewView;
	private ProductListRowAdapter dataAdapter;
	   /**
     * Number of visible items in the list.
     */
    private int visibleItemCount; 
    /**
     * Cleared once any page comes back shorter than LesConst.TOP_15; nothing in this class sets it
     * back to true.
     */
    private boolean hasMore = true;
    /**
     * Set before a page request and cleared by moreResultsHandler or an early return in loadMore,
     * so repeated idle scrolls cannot start parallel requests.
     */
    private boolean loading = false;
    private int visibleLastIndex = 0; // 最后的可视项索引
	private View loadMoreView; // 加载更多
	

	private CommonDialog delComfirmDialogView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_pro_favs);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) this
				.findViewById(R.id.dataLoadingBox);

		guideBoxView = (LinearLayout) this.findViewById(R.id.guideBox);
		exploreBtnView = (Button) this.findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);
		
		noLoginGuideBoxView =
				(FrameLayout) this.findViewById(R.id.noLoginGuideBox);
		loginView = (Button) findViewById(R.id.login);
		loginView.setOnClickListener(activityListener);

		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		pageBodyView = (FrameLayout) this.findViewById(R.id.pageBody);
		
		dataResultListBoxView = (LinearLayout) this
				.findViewById(R.id.dataResultListBox);

		listViewView = this.getListView();
		// The footer is inflated and animated once and stays in the list; only its visibility
		// changes.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation operatingAnim =
		AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(operatingAnim);
		// The footer is added before any adapter is set, which older ListView versions require.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		// Login state only picks the guide's visibility here; the first data pull below starts
		// either way.
		if (AppConst.userState.isLoggedIn()) {
			this.noLoginGuideBoxView.setVisibility(View.GONE);
			
		} else {
			this.noLoginGuideBoxView.setVisibility(View.VISIBLE);
		}
	
		// Handles the first-page reply; msg.what carries the status, and the Bundle holds the
		// count, list or error text placed by MsgWrapper.wrap in pullData.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try{
					dataLoadingBoxView.setVisibility(View.GONE);

					int status = msg.what;
					Bundle bundle = msg.getData();

					if (status==LesConst.YES ) {
						String count = bundle.getString(AppConst.RESULT_COUNT);
						resultCount = Utils.toIntValue(count);
						// Resetting the shared flag to 0 stops onResume from fetching again until
						// something sets it back to 1.
						AppConst.userState.setShouldReloadFavs(0);
						
						String resultArr = bundle.getString(AppConst.RESULT_LIST);

						// A null or empty list string shows the explore guide, while a literal
						// empty array reaches listResults and shows the no-data text.
						if (Utils.isNullOrEmpty(resultArr)) {
							guideBoxView.setVisibility(View.VISIBLE);
						} else {
							listResults(resultArr);
						}

					}else{
						// A failure without ERROR_500 text shows nothing, because the loading box
						// is already hidden.
						String msgStr = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(msgStr)) {
							loadFailedTextView.setText(msgStr);
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}

				}catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		moreResultsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try{
					// The footer is hidden and loading is cleared before the status check, so
					// failed pages also allow another attempt on the next scroll.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = msg.what;
					Bundle bundle = msg.getData();
					
					if (status==LesConst.YES ) {
						listMoreResults(bundle);

					}else{
						// A non-empty LOGGED_IN entry takes priority and opens the login popup
						// instead of a toast.
						String isLoggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(isLoggedIn)) {
							popupLoginWindow(null);
							return;
						}
						String msgStr = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(msgStr)) {
							Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, getResources().getString(
									R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}

				}catch (Exception e) {
					Toast.makeText(context, getResources().getString(
							R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		// respHandler is assigned above before this thread starts, so the thread always finds it
		// when it sends.
		Thread pullDataThread = new PullThread();
		pullDataThread.start();
		
		
		// On a successful delete the list row whose id equals the item id is removed; if none
		// matches nothing is removed, and if several match only the last one goes.
		delItemHandler = new MessageHandler() {
			public void handleMessage(Message msg) {				
				try{
					
					int status = msg.what;
					Bundle bundle = msg.getData();
					
					if (status==LesConst.YES ) {
						String itemId = bundle.getString("item_id");
						// Stays -1 when no row matches, which skips the removal.
						int canceledIndex = -1;
						JSONArray rows = dataAdapter.getItemArr();
						int itemCount = rows.length();
						for(int i=0;i<itemCount;i++)
						{
		                   // The list rows are the adapter's records, matched by their id.
		                   if(rows.getJSONObject(i).getString("id").equals(itemId)){
		                	  canceledIndex = i;
		                   }
						}
						if(canceledIndex>-1){
							rows.remove(canceledIndex);
							dataAdapter.notifyDataSetChanged();
						}

					}else{
				
						Toast.makeText(MyProductFavsActivity.this, getResources().getString(
								R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}

				}catch (Exception e) {
					Toast.makeText(MyProductFavsActivity.this, getResources().getString(
							R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		
	}


	/**
	 * Runs on a worker thread: it requests rows starting at index, lets MsgWrapper fill msg's
	 * status and Bundle from the reply, and only prints any exception, leaving msg unwrapped for
	 * the caller to send anyway.
	 */
	private void pullData(Message msg, int index){

		try{
			Map<String, String> params = new HashMap<String, String>();
			// The start index goes in s and the page size LesConst.TOP_15 in l, both as decimal
			// strings.
			params.put("s", index+"");
			params.put("l", LesConst.TOP_15+"");
			String result =
					new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT+"/profile/app/myfavorites");
			MsgWrapper.wrap(result,  msg);		

		} catch (Exception e) {
			e.printStackTrace();

		}
	}


	/**
	 * Builds a new adapter each time it runs, so a reload from onResume replaces the list with the
	 * first page instead of appending to it.
	 */
	private void listResults(String resultArr) {
		this.pageBodyView.setVisibility(View.VISIBLE);
		try {
			JSONArray prosArr = new JSONArray(resultArr);
			
			// A short first page means no further pages, so later scrolls never call the service.
			if(prosArr.length()<LesConst.TOP_15){
				hasMore = false;
			}
			
			// Zero rows show the no-data text with the warning icon in the failure box, but an
			// empty adapter is still set below.
			if(prosArr.length()==0){
				loadFailedTextView.setText(getResources().getString(R.string.noData));
				loadFailedBoxView.setVisibility(View.VISIBLE);
				refreshBtnView.setImageResource(R.drawable.icon_warn);
			}else{
				loadFailedBoxView.setVisibility(View.GONE);
				refreshBtnView.setImageResource(R.drawable.refresh1);
			}

			dataAdapter = new ProductListRowAdapter(context, R.layout.product_item_row, prosArr, commonActivityListener);
			listViewView.setAdapter(dataAdapter);
			dataAdapter.notifyDataSetChanged();
			// Only clicks on views with id proItem open a product; their tag is either a
			// ProductItemListHolder carrying the item or the JSONObject itself.
			listViewView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				   @Override  
				   public void onItemClick(AdapterView<?> parent,   
				         View view, int position, long id) { 
					  if(R.id.proItem == view.getId()){		  
						  JSONObject product = null;
						  if(view.getTag() instanceof ProductItemListHolder){
							  product = ((ProductItemListHolder)view.getTag()).item;
						  }else{
							  product = (JSONObject)view.getTag();
						  }
						  goToProduct(product);
					  }	  
				   }  
				});  
			
			
			this.dataResultListBoxView.setVisibility(View.VISIBLE);
			
		} catch (Exception e) {
		}
	}
	

	/**
	 * Appends each object of the next page to the adapter's array and redraws; a null or empty
	 * list string adds nothing and leaves hasMore unchanged.
	 */
	private void listMoreResults(Bundle bundle) {
		String resultArr = bundle.getString(AppConst.RESULT_LIST);
		
		if (!Utils.isNullOrEmpty(resultArr)) {
			try {
				JSONArray prosArr = new JSONArray(resultArr);											
				
				JSONArray mDataArr = dataAdapter.getItemArr();

				for (int i = 0; i < prosArr.length(); i++) {
					mDataArr.put(prosArr.getJSONObject(i));
				}
				dataAdapter.notifyDataSetChanged();
				
				if(prosArr.length()<LesConst.TOP_15){
					hasMore = false;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	

	}
	

	/**
	 * Dispatches by view id and reads the tag each kind of view carries: a product id String for
	 * delBtn, a JSONObject for colItem0 and colItem1, a user id for the photo and name views, and
	 * on or off plus an id for the wish icons.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}else if (R.id.login == v.getId()) {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			}else if (R.id.exploreBtn == v.getId()) {		
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
			}else if (R.id.delBtn == v.getId()) {	
				String proId = (String) v.getTag();
				popupComfirmDialog(proId);
			}
			
			else if (R.id.colItem0 == v.getId()) {
			       //处理点击左商品逻辑 
				try {
					JSONObject item = (JSONObject) v.getTag();
					goToProduct(item);
				} catch (Exception e) {
				}
				
			}
			
			else if (R.id.colItem1 == v.getId()) {
			       //处理点击右商品逻辑 
				try {
					JSONObject item = (JSONObject) v.getTag();
					goToProduct(item);
				} catch (Exception e) {
				}

			}			
			else if (R.id.posterPhoto == v.getId() 
					|| R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()
					|| R.id.adderPhoto0 == v.getId()
					|| R.id.posterName0 == v.getId()
					|| R.id.adderPhoto1 == v.getId()
					|| R.id.posterName1 == v.getId()) {
				String userId = v.getTag().toString();

				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}else if (R.id.favsIcon == v.getId() 
					|| R.id.favsIcon0 == v.getId() 
					|| R.id.favsIcon1 == v.getId() ) {
				if (AppConst.userState.isLoggedIn()) {
					String proId;
					String revType = v.getTag().toString();
					// For example, the tag "on123" gives proId "123", switches the icon to
					// wish_off and sets the tag to "off123"; favPro then gets the bare id in both
					// directions.
					proId = revType.replace("on", "").replace("off", "");
					if (revType.startsWith("on")) {
						((ImageView) v).setImageResource(R.drawable.wish_off);
						((ImageView) v).setTag("off" + proId);
					} else {
						((ImageView) v).setImageResource(R.drawable.wish_on);
						((ImageView) v).setTag("on" + proId);
					}
					
					favPro(proId);
					
				} else {
					popupLoginWindow(null);
				}
						
			}else if (R.id.refreshBtn == v.getId()) {
				// Refresh starts a new instance of this activity rather than refetching in place.
				Intent intent = new Intent(context, MyProductFavsActivity.class);
				startActivity(intent);
			}
		}

	};
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		this.visibleItemCount = visibleItemCount;
		// For example, with position 10 first and 6 items visible, the last visible position is
		// 15.
		visibleLastIndex = (firstVisibleItem + visibleItemCount) - 1;

	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// There is no adapter until the first page has been listed, so scrolling before that does
		// nothing.
		if (dataAdapter == null) {
			return;
		}
		int itemsLastIndex = dataAdapter.getCount() - 1; // 数据集最后一项的索引
		// The footer sits one past the adapter's last position; with 30 items it is at position
		// 30, and loadMore(30) asks for rows starting at 30.
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			
			loading = true;
			loadMore(lastIndex);
		}
		
	}

	
	/**
	 * Checks the limits on the calling thread, then shows the footer and fetches on a new thread,
	 * handing the filled Message to moreResultsHandler.
	 */
	public void loadMore(final int index){

		// For example, with resultCount 30 and index 30 nothing is fetched, and loading is reset
		// so a later scroll is not blocked.
		if(index >= this.resultCount || !hasMore){
			loading = false;
			return;
		}
		loadMoreView.setVisibility(View.VISIBLE);
		new Thread() {	 

			public void run() {
					
					Message msg = new Message();

					pullData(msg, index);
					moreResultsHandler.sendMessage(msg);
			}		
			
		}.start();
		
	}
	
	

	/**
	 * The dialog is built on first use and reused afterwards, while both listeners are rebound on
	 * every call so confirm deletes the product id from the latest call.
	 */
	private void popupComfirmDialog(final String proId) {
		View mainDialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del,
				null);
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, mainDialogView);
		}

		TextView cancelView = (TextView) (delComfirmDialogView.findViewById(R.id.delCancel));
		cancelView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				delComfirmDialogView.cancel();
			}
		});

		TextView confirmView = (TextView) (delComfirmDialogView
				.findViewById(R.id.delConfirm));
		confirmView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				delComfirmDialogView.cancel();
				
				delItem(proId);
			}
		});
		
		delComfirmDialogView.show();

	}

/**
 * Sends the product id as item_id to the addfavorite endpoint on a worker thread and gives the
 * wrapped reply to delItemHandler; it also cancels the dialog, so the dialog closes when this is
 * called directly.
 */
public void delItem(final String proId){
		
		try {
			Thread datathread = new Thread() {
				public void run() {

					Map<String, String> params = new HashMap<String, String>();
					params.put("item_id", ""+proId);
								
					String result =
						new RequestWS().request(context, params, LesConst.WEB_SERVICE_ROOT +"/app/addfavorite");
					
					Message msg = new Message();
					
					MsgWrapper.wrap(result,  msg);
					
					delItemHandler.sendMessage(msg);
					
				}
			};
			datathread.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
		delComfirmDialogView.cancel();
	}
	
	/**
	 * The thread prepares a Looper before pulling data and quits it before looping, so it ends
	 * once the message is sent.
	 */
	class PullThread extends Thread {
		
			
		@Override
		public void run() {
			Looper.prepare();			
			Message msg = new Message();
			
			// Always starts at index 0, so each PullThread loads the first page.
			pullData(msg, 0);
		
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	

	/**
	 * Checks login again each time the activity comes back, because the user may have signed in
	 * from the guide, and refetches only while the shared reload flag is 1.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		 
		if (AppConst.userState.isLoggedIn()) {
			noLoginGuideBoxView.setVisibility(View.GONE);
			pageBodyView.setVisibility(View.VISIBLE);

			if(AppConst.userState.getShouldReloadFavs()==1){
				Thread pullDataThread = new PullThread();
				pullDataThread.start();

			}

		}else{
			// Unlike onCreate, the logged-out branch also hides the page body.
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
			pageBodyView.setVisibility(View.GONE);

		}
		
	}


}
