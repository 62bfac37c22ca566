/*
 * Shows the signed-in user's favourite products as a paged list. Pages are fetched on worker
 * threads through pullData, and the results are posted to handlers that update the views. The
 * first page, loaded by PullThread from onCreateView or onResume, builds the adapter in
 * listResults. Scrolling onto the footer row calls loadMore, which appends later pages to that
 * adapter's array. Confirming a delete in the dialog sends a request, and delItemHandler removes
 * the matching row. The flags loading, hasMore and firstLoaded, together with resultCount, decide
 * when a fetch may start.
 */
package com.xyz.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener, so scroll events decide when the next page is
 * fetched.
 */
public class MyProductFavsFragment extends FragmentBase implements AbsListView.OnScrollListener {
	private FrameLayout noLoginGuideBoxView;
	private LinearLayout loadFailedBoxView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout guideBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private FrameLayout pageBodyView;
	private ListView listViewView;
	private ProductListRowAdapter dataAdapter;
	private LinearLayout dataResultListBoxView;
	private Handler respHandler;
	private Handler moreResultsHandler;
	public Dialog loadingTabDialog;
	/**
	 * Set when the first-page PullThread is started, so onResume starts it at most once for each
	 * fragment instance.
	 */
	private boolean firstLoaded = false;
	private Button exploreBtnView;
	private Button loginView;
	private int resultCount=0;// 搜索到的记录总数
	int pageSize=LesConst.TOP_20;
	/**
	 * Cleared once a page returns fewer rows than the requested LesConst.TOP_15. After that,
	 * loadMore requests nothing more.
	 */
	private boolean hasMore = true;
	private CommonDialog delComfirmDialogView;
	private static int windowWidth;
	private Handler delItemHandler;
	private ImageView backBtnView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context=getContext();
		act=getActivity();
		View currentView = inflater.inflate(R.layout.activity_my_pro_favs, container,false);
		
		backBtnView=(ImageView)currentView.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout) currentView.findViewById(R.id.dataLoadingBox);
		guideBoxView = (LinearLayout) currentView.findViewById(R.id.guideBox);
		
		exploreBtnView=(Button)currentView.findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);
		
		noLoginGuideBoxView=(FrameLayout) currentView.findViewById(R.id.noLoginGuideBox);
		
		loginView=(Button)currentView.findViewById(R.id.login);
		loginView.setOnClickListener(activityListener);
		
		loadFailedBoxView = (LinearLayout) currentView.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) currentView.findViewById(R.id.loadFailedText);
		refreshBtnView=(ImageView)currentView.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		pageBodyView=(FrameLayout) currentView.findViewById(R.id.pageBody);
		
		dataResultListBoxView = (LinearLayout) currentView.findViewById(R.id.dataResultListBox);
		listViewView = (ListView) currentView.findViewById(R.id.listView);
		
		// The footer takes the list position just after the last data row, which
		// onScrollStateChanged relies on. It is added before any adapter is set, which older
		// Android versions require for footers.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation loadAnimation = AnimationUtils.loadAnimation(context,R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		
		// The sign-in guide covers the page when no user is logged in. onResume applies the same
		// check again when the user returns from LoginActivity.
		if(AppConst.userState.isLoggedIn()){
			noLoginGuideBoxView.setVisibility(View.GONE);
		}else{
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
		}
		
		// Handles the first-page reply: a row count, a JSON list string, or an error bundle.
		respHandler=new MessageHandler(){
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int whatBack=msg.what;
					Bundle b=msg.getData();
					if(whatBack==LesConst.YES){
						// resultCount caps paging: loadMore only fetches offsets below it.
						resultCount=Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));
						AppConst.userState.setShouldReloadFavs(0);
						String listResp=b.getString(AppConst.RESULT_LIST);
						// A successful reply with no list text shows the guide box instead of
						// building an adapter.
						if(Utils.isNullOrEmpty(listResp)){
							guideBoxView.setVisibility(View.VISIBLE);
						}else{
							listResults(listResp);	
						}
					}else{
						// A failure with no ERROR_500 text only hides the loading box and shows no
						// message.
						String errJson=b.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errJson)){
							loadFailedTextView.setText(errJson);
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(
							getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Handles replies for later pages. Hiding the footer and clearing loading come first, so
		// the next scroll can trigger another load even if handling fails.
		moreResultsHandler=new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					loadMoreView.setVisibility(View.GONE);
					loading=false;
					int whatBack=msg.what;
					Bundle b=msg.getData();
					if(whatBack==LesConst.YES){
						// Appends go straight into the adapter's own array, and the adapter is then
						// notified so the new rows appear.
						listMoreResults(b);	
					}else{
						// Failures are checked in order: the login prompt first, then the server's
						// error text, then a generic connection message.
						String notLoggedIn=b.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(notLoggedIn)){
							popupLoginWindow(null);
							return;
						}
						String errJson=b.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errJson)){
							Toast.makeText(context, errJson, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(context, 
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();					
					}
				}catch(Exception e){
					Toast.makeText(context, 
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The first page is loaded here only for a logged-in user. firstLoaded stops onResume from
		// loading it a second time.
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
			firstLoaded = true;
		}
		
		// Handles the reply to a delete request. It reads the "item_id" that MsgWrapper placed in
		// the message data and removes that row from the adapter's array in place.
		delItemHandler=new MessageHandler(){
			public void handleMessage(Message msg) {
				try {
					int whatBack=msg.what;
					if(whatBack==LesConst.YES){
						Bundle b=msg.getData();
						String itemId=b.getString("item_id");
						JSONArray rows=dataAdapter.getItemArr();
						int rowCount=rows.length();
						int removeAt=-1;
						for(int i=0;i<rowCount;i++){
							// Matches the list row whose id equals the returned item id; if
							// several match, the last one wins.
							if(rows.getJSONObject(i).getString("id").equals(itemId)){
								removeAt=i;
							}
						}
						if(removeAt>-1){
							rows.remove(removeAt);
							dataAdapter.notifyDataSetChanged();
						}
					}else{
						Toast.makeText(getActivity(), 
								getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), 
							getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};		
		
		return currentView;
	}

	/**
	 * Runs on a worker thread. It sends the start offset as "s" and the page size LesConst.TOP_15
	 * as "l", then fills msg from the reply. If the request throws, msg is posted without being
	 * filled.
	 */
	private void pullData(Message msg, int startFrom) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("s", startFrom + "");
			params.put("l", LesConst.TOP_15+"");
			RequestWS requestWS = new RequestWS();
			String resp = requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/app/myfavorites");
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new adapter from the first page, replacing any earlier one. Later pages are
	 * appended to this adapter's array by listMoreResults. Parse errors are swallowed, leaving the
	 * page body visible with no list.
	 */
	@SuppressWarnings("deprecation")
	private void listResults(String listResp){
		pageBodyView.setVisibility(View.VISIBLE);
		try {
			JSONArray arr=new JSONArray(listResp);
			// A short first page means there is nothing left to page through.
			if(arr.length()<LesConst.TOP_15){
				hasMore=false;
			}
			// An empty page shows the noData message with a warning icon in place of the refresh
			// icon.
			if(arr.length()==0){
				loadFailedTextView.setText(getResources().getString(R.string.noData));
				loadFailedBoxView.setVisibility(View.VISIBLE);
				refreshBtnView.setImageResource(R.drawable.icon_warn);
			}else{
				loadFailedBoxView.setVisibility(View.GONE);
				refreshBtnView.setImageResource(R.drawable.refresh1);
			}
			
			
			dataAdapter = new ProductListRowAdapter(context, R.layout.product_item_row,arr,commonActivityListener);
			listViewView.setAdapter(dataAdapter);
			dataAdapter.notifyDataSetChanged();
	
			listViewView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A row's tag is either a ProductItemListHolder whose item holds the product
					// JSON, or the JSON object itself.
					if(R.id.proItem==view.getId()){
						JSONObject jobj;
						Object tagObj=view.getTag();
						if(tagObj instanceof ProductItemListHolder){
							ProductItemListHolder holder=(ProductItemListHolder)tagObj;
							jobj=holder.item;
						}else{
							jobj=(JSONObject)view.getTag();
						}
						goToProduct(jobj);
					}
				}
			});
			dataResultListBoxView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}

	/**
	 * Ignores replies with no list text, so the rows and hasMore stay as they were.
	 */
	private void listMoreResults(Bundle b){
		String listResp=b.getString(AppConst.RESULT_LIST);
		if(!Utils.isNullOrEmpty(listResp)){
			try {
				JSONArray arr=new JSONArray(listResp);
				JSONArray items=dataAdapter.getItemArr();
				for(int i=0;i<arr.length();i++){
					items.put(arr.getJSONObject(i));
				}
				dataAdapter.notifyDataSetChanged();
				// A short page ends paging, just as in listResults.
				if(arr.length()<LesConst.TOP_15){
					hasMore=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	private boolean loading;
	private View loadMoreView;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// With firstVisibleItem 5 and visibleItemCount 8, visibleLastIndex is 12.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs on every scroll-state change; the adapter is only set once the first page has
		// loaded in listResults, so nothing is done before then.
		if (dataAdapter == null) {
			return;
		}
		// With 12 data rows, itemsLastIndex is 11 and lastIndex is 12, the footer's position. A
		// load starts once scrolling stops with position 12 visible as the last item, and it
		// requests offset 12.
		int itemsLastIndex = dataAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			// loading is set before the load starts; loadMore itself clears loading again when
			// nothing is fetched, so the flag ends up true only while a request is in flight.
			loading = true;
			loadMore(lastIndex);
		}
	}

	/**
	 * Fetches the page starting at startFrom on a new thread and posts the reply to
	 * moreResultsHandler. For example, with resultCount 12 and startFrom 12, no request is made
	 * and loading is reset at once.
	 */
	public void loadMore(final int startFrom) {
		if(startFrom<resultCount && hasMore){
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, startFrom);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		}else{
			loading=false;
		}
	}

	/**
	 * Shared click listener for the page's buttons and the adapter's row widgets, which tell it
	 * what to act on through their view tags.
	 */
	private View.OnClickListener activityListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(R.id.backBtn==v.getId()){
				back();
			}else if(R.id.login==v.getId()){
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			}else if(R.id.exploreBtn==v.getId()){
				Intent intent = new Intent(context, TabMainActivity.class);
				startActivity(intent);
			}else if(R.id.delBtn==v.getId()){
				// The delete button's tag holds the product id that is passed on to the
				// confirmation dialog.
				String proId=(String)v.getTag();
				popupComfirmDialog(proId);
			}else if(R.id.colItem0==v.getId() || R.id.colItem1==v.getId()){
				try {
					JSONObject jobj=(JSONObject)v.getTag();
					goToProduct(jobj);
				} catch (Exception e) {
				}
			}else if(R.id.posterPhoto==v.getId() || 
					R.id.adderPhoto==v.getId() || 
					R.id.posterName==v.getId() || 
					R.id.adderPhoto0==v.getId() || 
					R.id.posterName0==v.getId() || 
					R.id.adderPhoto1==v.getId() || 
					R.id.posterName1==v.getId() 
					){
				// Photo and name widgets carry the user id in their tag, which is passed to
				// UserHomeActivity as "user_id".
				String posterId=v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", posterId);
				Intent intent = new Intent(context, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);						
			}else if(R.id.favsIcon==v.getId() || R.id.favsIcon0==v.getId() || R.id.favsIcon1==v.getId()){
				if(AppConst.userState.isLoggedIn()){
					String pairIdTag=v.getTag().toString();
					// The tag encodes both the state and the id. For example, "on123" gives pairId
					// "123", switches the icon to wish_off and stores "off123", and "off123" goes
					// the other way.
					String pairId=pairIdTag.replace("on", "").replace("off", "");
					if(pairIdTag.startsWith("on")){
						((ImageView)v).setImageResource(R.drawable.wish_off);
						((ImageView)v).setTag("off"+pairId);
					}else{
						((ImageView)v).setImageResource(R.drawable.wish_on);
						((ImageView)v).setTag("on"+pairId);
					}
					favPro(pairId);
				}else{
					popupLoginWindow(null);
				}				
			}else if(R.id.refreshBtn==v.getId()){
				// Refresh restarts TabMainActivity with the "tab" extra set to "tab3".
				Bundle b = new Bundle();
				b.putString("tab", "tab3");
				Intent intent = new Intent(context, TabMainActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	};
	
	
	
	/**
	 * The dialog is created once and reused, so a view inflated on later calls goes unused. Both
	 * listeners are set again on each call, so confirming always deletes the id from the most
	 * recent popup.
	 */
	private void popupComfirmDialog(final String proId){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view =inflater.inflate(R.layout.confirm_del, null);
		if(delComfirmDialogView==null){
			delComfirmDialogView=new CommonDialog(context,view);
		}
		TextView cancelBtn=(TextView)delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				delComfirmDialogView.cancel();
			}
		});

		TextView unfavBtn=(TextView)delComfirmDialogView.findViewById(R.id.delConfirm);
		unfavBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delComfirmDialogView.cancel();
				delItem(proId);
			}
		});
		delComfirmDialogView.show();
	}
	
	/**
	 * Sends the id as "item_id" to the favourite endpoint on a new thread and posts the wrapped
	 * reply to delItemHandler.
	 */
	public void delItem(final String proId){
		try {
			new Thread(){
				public void run(){
					Map<String, String> params=new HashMap<String, String>();
					params.put("item_id", proId+"");
					
					RequestWS requestWS=new RequestWS();
					String resp=requestWS.request(context, params, LesConst.WEB_SERVICE_ROOT+"/app/addfavorite");
					
					
					Message msg=new Message();
					MsgWrapper.wrap(resp, msg);
					delItemHandler.sendMessage(msg);
				}
			}.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// The dialog is dismissed whether or not the thread started.
		delComfirmDialogView.cancel();
	}

	/**
	 * Covers a user who logs in after the view was created: the guide is hidden, the body is
	 * shown, and the first page loads once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AppConst.userState.isLoggedIn()) {
			noLoginGuideBoxView.setVisibility(View.GONE);
			pageBodyView.setVisibility(View.VISIBLE);
			if(!firstLoaded){
				new PullThread().start();
				firstLoaded = true;
			}
		} else {
			noLoginGuideBoxView.setVisibility(View.VISIBLE);
			pageBodyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the first page, from offset 0, and posts the reply to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			// A Looper is prepared so this worker thread can host handlers; it is quit before
			// Looper.loop(), so the thread ends after the result is posted.
			Looper.prepare();
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	


}
