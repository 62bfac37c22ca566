/*
 * Shows a search screen with a grid of top-searched keywords fetched from a web service. onCreate
 * wires up the views and a reply handler, then starts PullThread, which runs loadNavItems off the
 * UI thread. loadNavItems wraps the server result into a Message and posts it to
 * topSearchesHandler. On success the handler passes the data bundle to parseNavItems, which builds
 * the grid adapter and reveals the section. Typing a search and tapping a keyword both open
 * SearchActivity, with the keyword under "k".
 */
package com.xyz.resourcehunter.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.adapter.TopSearchesAdapter;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHintActivity extends ActivityBase {
	
	private final Context context = this;
	
	private ImageView backBtnView;
	
	private LinearLayout topSearchesView;
	private TopSearchesAdapter topSearchesAdapter;
	
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	private TextView searchTextBtnView;
	
	private GridView topSearchesBoxView;
	
	private Handler topSearchesHandler;
	
	private String recommends = null;
	
	private String searchType = "";
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_hint);
		// load content of activity
		// get extra data from previous activity
		Intent intent = getIntent();
		// if intent is not null
		if(intent != null){
			// If the extra is absent, getStringExtra returns null, so searchType is only "" when
			// there is no intent at all.
			searchType = intent.getStringExtra("search_type");
		}
		// go back button
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		// The close button uses rootActivityListener, but activityListener below also handles its
		// id, so either listener clears the banner area.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);

		topSearchesView = (LinearLayout) findViewById(R.id.topSearches);		
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		searchInpView.setFocusableInTouchMode(true);		
		searchTextBtnView = (TextView) findViewById(R.id.searchTextBtn);
		searchTextBtnView.setOnClickListener(activityListener);
		// load top searches		
		topSearchesBoxView = (GridView) findViewById(R.id.topSearchesBox);
		
		// The handler must be assigned before PullThread starts, because loadNavItems sends to it.
		// Any reply other than LesConst.YES, and any exception, is dropped silently, so the top
		// searches simply stay hidden.
		topSearchesHandler = new MessageHandler(){  
            public void handleMessage(Message msg) {  
                try{
					int cid = msg.what;
					Bundle b = msg.getData();                      
					if(cid == LesConst.YES){
						parseNavItems(b);
					}
				}catch(Exception e){
				}
            }  
        };
        new PullThread().start();
	}
	
	/** 
     * parse data about nav items
     * @param value
     */
	private void parseNavItems(Bundle value){
		// The keyword list arrives as JSON array text under "rl". If it is missing or empty,
		// nothing is bound.
		String navs = value.getString("rl");
		if(Utils.isNullOrEmpty(navs)) return;
		try {
			JSONArray navListDict = new JSONArray(navs);
			// list
			final List<Map<String,Object>> listitem = new ArrayList<Map<String,Object>>();
	        for(int i=0;i<navListDict.length();i++){
	        	// Each element must be an object with "id" and "keyword". A missing key throws
	        	// JSONException, which abandons the whole list before any adapter is set.
	        	JSONObject navDict = (JSONObject)navListDict.get(i);
	        	// declare map
	        	Map<String,Object> map = new HashMap<String, Object>();
	    		map.put("id", navDict.get("id"));
	    		map.put("keyword", navDict.get("keyword")); 
	    		listitem.add(map);
		    }	        
	        topSearchesAdapter = new TopSearchesAdapter(context, listitem);
	        // set adapter of top searches view
	        topSearchesBoxView.setAdapter(topSearchesAdapter);
	        // bind list element listener
	        topSearchesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
	        		// Concatenating with "" turns the stored Object into the String that
	        		// SearchActivity expects.
	        		String searchText = "" + listitem.get(position).get("keyword");
	        		
	        		// pass search keyword	        		
	        		Bundle b = new Bundle();              
		            b.putString("k", searchText);
	         		Intent intent = new Intent(context, SearchActivity.class);
	         		intent.putExtras(b);
	         		// open search page
	         		startActivity(intent);           
	        	} 
	        });
	        
	        // Only a non-empty array makes the section visible. An empty array still binds an
	        // empty adapter but leaves the visibility as it was.
	        if(navListDict.length() > 0) topSearchesView.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * get top search items
	 */
	private void loadNavItems(){
		try {
			// parameter of server
			Map<String, String> paramsServer = new HashMap<String, String>();
			// The query window comes from the LesConst.TOP_0 and LesConst.TOP_10 values, sent as
			// strings under "s" and "l".
			paramsServer.put("s", "" + LesConst.TOP_0);
			paramsServer.put("l", "" + LesConst.TOP_10);
			// create web service object
			String webServiceUrl = LesConst.WEB_SERVICE_ROOT + "/app/topsearch";
			// This is a blocking network call on PullThread. If it or the wrapping throws, the
			// stack trace is printed and no message is sent, so the handler never runs.
			String result =  new RequestWS().request(context, paramsServer, webServiceUrl);
			Message msg = new Message();
			MsgWrapper.wrap(result, msg); 
			topSearchesHandler.sendMessage(msg);						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * load top search items
	 */
	class PullThread extends Thread{
		public void run(){
			loadNavItems();
		}
	}	
	
	// activity listener
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){
				back();
			}else if(R.id.shutAdsBtn == v.getId()){
				// Removing the children as well as hiding the box drops the banner's views, not
				// just their display.
				bannerContainerView.removeAllViews();
				bannerContainerBoxView.setVisibility(View.GONE);
			}else if(R.id.searchBtnBox == v.getId() || R.id.searchTextBtn == v.getId()){
				// get input value of search
				String k = searchInpView.getText().toString().trim();
				// Blank or whitespace-only input is ignored with no feedback.
				if(Utils.isNullOrEmpty(k)) return;
				// pass search keyword and page size
				Bundle b = new Bundle();              
				b.putString("k", k);
				// The search page also receives pageSize, as a string under "l".
				b.putString("l", "" + pageSize);
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}else if(R.id.locBox == v.getId()){
				// pick countries
				pickCountries();
			}			
		}
	};
	
}
