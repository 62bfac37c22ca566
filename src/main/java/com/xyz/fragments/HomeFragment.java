/*
 * Shows the home screen's list of digital products, paged from the app search service, with
 * category tabs above it and a one-time privacy prompt. onCreateView wires the views, builds four
 * handlers, then starts PullThread for the first page and either PullCatThread or a cached
 * category list. Worker threads call pullData or pullCatData, which wrap each service reply into a
 * Message. The matching handler then redraws the list, appends a page or builds tabs.
 * filterByCategory, searchByKeyword and tabType shape every query, while itemCount, hasMore and
 * loading govern paging.
 */
package com.xyz.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.xyz.adapter.ProductListRowAdapter;
import com.xyz.adapter.holder.ProductItemListHolder;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.apply.ApplyActivity;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.product.SearchHintActivity;
import com.xyz.resourcehunter.profile.TransactionQualitySettingsActivity;
import com.xyz.resourcehunter.shop.ShopActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.utils.ImageUtil;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so the list view reports its scroll position, which drives load-more
 * paging.
 */
public class HomeFragment extends FragmentBase implements AbsListView.OnScrollListener {
	
	/**
	 * Request code attached to the storage permission request made from confirmListener.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;
	
	private ProductListRowAdapter adapter;
	/**
	 * Total result count from the server's RESULT_COUNT field; loadMore stops once the requested
	 * offset reaches it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared when a page returns fewer than LesConst.TOP_10 rows, and set back to true by
	 * loadTabResults.
	 */
	private boolean hasMore = true;
	/**
	 * Keeps at most one load-more request in flight: set in onScrollStateChanged, cleared by
	 * moreResultsHandler or by loadMore's early return.
	 */
	private boolean loading = false;
	private View loadMoreView;
	/**
	 * List position of the last visible row, footer included, as recorded in onScroll.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	
	private ImageView iSearchView;
	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout dataLoadingBoxView;
	
	/**
	 * Sent as filter_type and also used as the key prefix for list results cached in
	 * SharedPreferences.
	 */
	private String tabType = "all";
	/**
	 * Empty means no category filter, and pullData then leaves out filter_by_category. Tab clicks
	 * toggle it.
	 */
	private String filterByCategory = "";
	private String searchByKeyword = "";
	
	/**
	 * Parsed category list from the last non-empty category response.
	 */
	JSONArray catsJSONArray = null;
	
	private View postNewBoxView;
	
	float startX, endX;
	public Dialog progressDialog;
	
	private TextView fixedDefaultTabView;
	private LinearLayout fixedTabsInnerBoxView;
	private ImageView refreshBtnView;
	
	protected CommonDialog privacyConfirmDialogView;//涉及隐私的提示
	
	
	/**
	 * Gives the border_light_grey background to each grid child whose String tag equals
	 * filterByCategory and border_white to the rest. Untagged children are skipped, so every tag
	 * must be a String or null.
	 */
	private void resetTabGroup(View gridView) {
		GridView gv = (GridView) gridView;
		int gCount = gv.getChildCount();
		for (int i = 0; i < gCount; i++) {
			View tabView = gv.getChildAt(i);
			
			Object tag = tabView.getTag();
			String category = (String) tag;
			if(null == category) {
				continue;
			}
			if(category.equals(filterByCategory)) {
				tabView.setBackgroundResource(R.drawable.border_light_grey);
			} else {
				tabView.setBackgroundResource(R.drawable.border_white);
			}
		}
	}
	
	/**
	 * The fixed tab bar holds two kinds of child: TextViews that carry the category in their own
	 * tag, and untagged LinearLayouts added by fillCats. The selected tab gets 18sp text in the
	 * header colour with fake bold; every other tab gets 16sp light black.
	 */
	private void resetFixedTabGroup(View fixedTabView) {
		LinearLayout gv = (LinearLayout) fixedTabView;
		int gCount = gv.getChildCount();
		for (int i = 0; i < gCount; i++) {
			View tabView = gv.getChildAt(i);
			
			String category = (String) tabView.getTag();
			if(null == category) {
				// An untagged child is a tab item inflated by fillCats, and its TextView must sit
				// at child index 1 for this lookup to work.
				LinearLayout ll = (LinearLayout) tabView;
				View tv = ll.getChildAt(1);
				String tvCategory = (String) tv.getTag();
				if(tvCategory.equals(filterByCategory)) {
					((TextView)tv).setTextSize(18);
					((TextView)tv).setTextColor(getResources().getColor(R.color.app_header_color));
					((TextView)tv).getPaint().setFakeBoldText(true);
				} else {
					((TextView)tv).setTextSize(16);
					((TextView)tv).setTextColor(getResources().getColor(R.color.light_black));
					((TextView)tv).getPaint().setFakeBoldText(false);
				}
				continue;
			}
			if(category.equals(filterByCategory)) {
				((TextView)tabView).setTextSize(18);
				((TextView)tabView).setTextColor(getResources().getColor(R.color.app_header_color));
				((TextView)tabView).getPaint().setFakeBoldText(true);
			} else {
				((TextView)tabView).setTextSize(16);
				((TextView)tabView).setTextColor(getResources().getColor(R.color.light_black));
				((TextView)tabView).getPaint().setFakeBoldText(false);
			}
		}
	}
	
	/**
	 * Rows may carry either a ProductItemListHolder or the product JSONObject itself as their tag.
	 * Both resolve to the same item, and a null item does nothing.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			JSONObject jsonItem;
			if(view.getTag() instanceof ProductItemListHolder) {
				ProductItemListHolder ih = (ProductItemListHolder) view.getTag();
				jsonItem = ih.item;
			} else {
				jsonItem = (JSONObject) view.getTag();
			}
			if(null == jsonItem) {
				return;
			}
			goToProduct(jsonItem);
		}
	};
	
	
	private void shareTo(Drawable drawable) {
		
		// The share text is the download guidance string followed by the APK link under
		// LesConst.WEBSITE_ROOT.
		String title = getResources().getString(R.string.app_download_guidance) + LesConst.WEBSITE_ROOT + "apps/ResourceHunter.apk";
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title);
		// The same text goes under the subject, text, sms_body and Kdescription extras, so a
		// receiver reading any of these keys gets it.
		intent.putExtra("sms_body", title); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", title);
		intent.setType("text/plain");
		// A failure to launch the chooser is only printed, and nothing is shown to the user.
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Shows the privacy prompt. Cancel dismisses it and calls back(). Confirm sets the in-memory
	 * flag and writes LesConst.YES under USER_PRIVACY_INFO in privacy.resourcehunter.ini, and
	 * onCreateView reads that value to skip the prompt next time.
	 */
	protected void popupPrivacyConfirmWindow() {
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		View layout = mInflater.inflate(R.layout.privacy_confirm_dialog, null);
		
		TextView contentView = (TextView) layout.findViewById(R.id.tipTextEntry);
		// LinkMovementMethod makes links inside the tip text clickable.
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView defaultBtn = (TextView) layout.findViewById(R.id.cancelBtn);
		defaultBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(null != privacyConfirmDialogView) {
					privacyConfirmDialogView.dismiss();
					back();//返回上一个页面
				}
			}
		});
		
		defaultBtn = (TextView) layout.findViewById(R.id.confirmBtn);
		defaultBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(null != privacyConfirmDialogView) {
					
					AppConst.userState.setPrivacyConfirmed(true);
					
					privacyConfirmDialogView.dismiss();
					
					//保存到本机
					Utils.saveDataToLocal(context, "privacy.resourcehunter.ini", AppConst.USER_PRIVACY_INFO, LesConst.YES + "");
				}
			}
		});
		
		// The dialog object is built only on the first call and reused afterwards.
		if(null == privacyConfirmDialogView) {
			privacyConfirmDialogView = new CommonDialog(context,layout);
		}
		// The back key cannot dismiss it, so the user must press one of the two buttons.
		privacyConfirmDialogView.setCancelable(false);
		privacyConfirmDialogView.show();
	}
	
	/**
	 * Generic confirm dialog whose tip replaces the layout's default text only when non-empty.
	 * Both buttons share confirmListener, which tells them apart by view id.
	 */
	public void popupPrivacyConfirmWindow(String privacyTip) {
        
        LayoutInflater mInflater = LayoutInflater.from(context);
        View layout = mInflater.inflate(R.layout.confirm_dialog_cc, null);  
        
        TextView contentView = (TextView) layout.findViewById(R.id.tipText);
        if(!Utils.isNullOrEmpty(privacyTip)) {
        	contentView.setText(privacyTip);
        }
        
        TextView defaultBtn = (TextView) layout.findViewById(R.id.actCancel);
	    defaultBtn.setOnClickListener(confirmListener);
	    
	    defaultBtn = (TextView) layout.findViewById(R.id.actConfirm);
	    defaultBtn.setOnClickListener(confirmListener);
	    
	    if(null == confirmDialogView) {
	    	confirmDialogView = new CommonDialog(context,layout);
	    }
        confirmDialogView.show();
    }
	
    /**
     * Cancel only closes the dialog. Confirm closes it and asks for write and read external
     * storage under request code 7.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        	int viewId = v.getId();
        	
            if(R.id.actCancel == viewId) {
            	confirmDialogView.dismiss();
            } else if(R.id.actConfirm == viewId) {
            	confirmDialogView.dismiss();
            	
            	ActivityCompat.requestPermissions(getActivity(), new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_CALL_PHONE2);
            }
        }
    };
    
	/**
	 * Assigned in onCreateView. The worker threads send to these fields, so a thread started
	 * before assignment would hit a null handler.
	 */
	private Handler respHandler, tabRespHandler, moreResultsHandler;
	
	private Handler catRespHandler;
	
	/**
	 * Single click handler for the whole screen that branches on view id. View tags carry the
	 * payload: a product JSON, a user id, an "on"/"off" plus id string, a URL or a category id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
           
            if(R.id.iSearch == view.getId()) {//点击搜索
            	Bundle bundle = new Bundle();
            	bundle.putString("search_type",AppConst.DIGITAL);
            	Intent intent = new Intent(context, SearchHintActivity.class);
            	intent.putExtras(bundle);
            	startActivity(intent);
            } else if(R.id.fabPostNew == view.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					Intent intent;
					// A transaction quality of 0 sends the user to the quality settings screen
					// instead of the product editor.
					if(AppConst.userState.getMyTransactionQuality() == 0) {
						intent = new Intent(context, TransactionQualitySettingsActivity.class);
					} else {
						// Clears the shared edit state and marks it DIGITAL before opening the
						// editor, so the new product starts empty.
						AppConst.proEditState.clear();
						AppConst.proEditState.setProductType(AppConst.DIGITAL);
						intent = new Intent(context, AddProductActivity.class);
					}
					startActivity(intent);
				} else {
					//请先进行登录
					popupLoginWindow(null);
				}
			} else if(R.id.recommendBox == view.getId()) {//推荐
                // The price field is itself a JSON string whose "p" key holds the price. An empty
                // string leaves price "", a missing inventory defaults to "0", and any parse error
                // quietly cancels the navigation.
                try {
                    JSONObject _item = (JSONObject) view.getTag();
                    
                    String productId = ""+ _item.get("id");
                    String inventory = "0";
                    if(_item.has("inventory")) {
                    	inventory = ""+ _item.get("inventory");
                    }
                    String price = "";
                    String _priceStr = _item.getString("price").trim();
					if(!Utils.isNullOrEmpty(_priceStr)) {
						JSONObject _oPrice = new JSONObject(_priceStr);
						price = _oPrice.getString("p");
					}
                    Bundle bundle = new Bundle();
                    bundle.putString("pro_id", ""+ productId);
                    bundle.putString("inventory", "" + inventory);
                    bundle.putString("quantity","1");
                    bundle.putString("price", price);
                    bundle.putString("apply_type",AppConst.LINKING);
                    Intent intent = new Intent(context, ApplyActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch(Exception ex) {
                    
                }
            } else if(R.id.posterPhoto == view.getId() || R.id.adderPhoto == view.getId() || R.id.posterName == view.getId() || R.id.adderName == view.getId()
            		  || R.id.adderPhoto0 == view.getId() || R.id.posterName0 == view.getId()
            		|| R.id.adderPhoto1 == view.getId() || R.id.posterName1 == view.getId()) {
        		
        		// These avatar and name views carry the user id as their tag.
        		String poster = view.getTag().toString();
        		Bundle bundle=new Bundle();
        		bundle.putString("user_id",poster);
        		Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
        	} else if(R.id.likeBox == view.getId()) {//喜欢
        	    
        		if(AppConst.userState.isLoggedIn()) {
        			// The tag is "on" or "off" followed by the product id, for example "on123".
        			// Removing both prefixes gives "123". A tag starting with "on" decrements the
        			// count and becomes "off123", and the reverse happens otherwise. The screen
        			// updates before favPro is called.
        			String productId = view.getTag().toString();
        			
        			productId = productId.replace("on","").replace("off","");
        			
        			ImageView likesIcon = (ImageView) view.findViewById(R.id.likesIcon);
        			TextView likesCount = (TextView) view.findViewById(R.id.likesCount);
        			int likes = Utils.toIntValue(likesCount.getText());
        			if(view.getTag().toString().startsWith("on")) {//取消收藏
        				
        				likes--;
        				likesCount.setText("" + likes);
        				likesCount.setTextColor(context.getResources().getColor(R.color.black));
        				likesIcon.setImageResource(R.drawable.ilike_off);
        				view.setTag("off"+productId);
        			} else {//收藏
        				
        				likes++;
        				likesCount.setText("" +likes);
        				likesCount.setTextColor(context.getResources().getColor(R.color.app_color));
        				likesIcon.setImageResource(R.drawable.ilike_on);
        				view.setTag("on"+productId);
        			}
        			
        			favPro(productId);
        		} else {
        			popupLoginWindow(null);
        		}
        	} else if(R.id.proItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()//listener of products
        			 || R.id.slideItemBox == view.getId()) { //轮播动画
            
            try {
                JSONObject jsonItem = (JSONObject) view.getTag();
                if(null == jsonItem) {
                	return;
                }
                
                goToProduct(jsonItem);
            } catch (Exception e) {
            }
        	} else if(R.id.slideBillboardBox == view.getId()) {//轮播时的事件
        		
        		// A billboard slide opens ProductActivity or ShopActivity, depending on
        		// relative_item_type. Any other type, or a JSON error, does nothing.
        		Object tag = view.getTag();
        		if(tag instanceof JSONObject) {
        			try {
    					JSONObject slide = (JSONObject)tag;
    					
    					String relativeItemType = slide.getString("relative_item_type");
    	        		String relativeItemId = slide.getString("relative_item_id");
    	        		if(AppConst.INTERACTION_PRODUCT.equals(relativeItemType)) {
    	        			Bundle bundle = new Bundle();
    	    				bundle.putString("pro_id", relativeItemId);
    	    				Intent intent = new Intent(context,ProductActivity.class);
    	    				intent.putExtras(bundle);
    	    				startActivity(intent);
    	        		} else if(AppConst.INTERACTION_SHOP.equals(relativeItemType)) {
    	        			Bundle bundle = new Bundle();
    	    				bundle.putString("biz_id", relativeItemId);
    	    				Intent intent = new Intent(context,ShopActivity.class);
    	    				intent.putExtras(bundle);
    	    				startActivity(intent);
    	        		}
    				} catch (Exception e) {
    				}
        		}
        	} else if(R.id.adItem == view.getId()) {
        		
        		// An ad item's tag is a URL string, opened with ACTION_VIEW by whatever app
        		// handles it.
        		Uri uri = Uri.parse((String) view.getTag());
        		Intent intent=new Intent();
        		intent.setAction("android.intent.action.VIEW");
        		intent.setData(uri);
        		context.startActivity(intent);
        	} else if(R.id.fixedDefaultTab == view.getId() || R.id.tabInnerItem == view.getId()) {//点击分类标签
        		
        		// Clicking the selected tab clears the filter, and clicking another tab selects
        		// it. With filter "12", clicking "12" gives "" and clicking "15" gives "15". Then
        		// the tabs are restyled and the first page is reloaded.
        		String category = Utils.toStringValue(view.getTag());
        		if(category.equalsIgnoreCase(filterByCategory)) {
        			filterByCategory = "";
        		} else {
        			filterByCategory = category;
        		}
        		
        		resetFixedTabGroup(fixedTabsInnerBoxView);
        		loadTabResults();
        	} else if(R.id.refreshBtn == view.getId()) {//刷新按钮
        		reloadPage();
        	}
        }
    };
    
    /**
     * Reloads by starting TabMainActivity again with tab "0" in its extras.
     */
    protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("tab", "0");
		Intent intent = new Intent(context, TabMainActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
    
    /**
     * Runs on a worker thread and asks navcategories for up to AppConst.TOP_100 categories for
     * AppConst.APP_ID. If the request throws, the exception is printed and the message goes out
     * unfilled, so catRespHandler takes its failure path.
     */
    private void pullCatData(Message message) {
		try {
        	Map<String, String> params = new HashMap<String, String>();
        	params.put("mode", AppConst.APP_ID);
        	
        	params.put("l", "" + AppConst.TOP_100);
        	
        	RequestWS service = new RequestWS();
        	String result = service.request(context, params,
        			LesConst.WEB_SERVICE_ROOT + "/navcategories");
        	
        	MsgWrapper.wrap(result, message);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * A null or empty reply falls back to cats_cache.resourcehunter.ini. Categories kept by
	 * filterModeCats for AppConst.TASK each become an inflated tab item tagged with the category
	 * id and appended to fixedTabsInnerBoxView. Any parse failure shows the exception message in a
	 * toast.
	 */
	private void fillCats(String jsonResult) {
		
		if(Utils.isNullOrEmpty(jsonResult)) {
			jsonResult = Utils.readFile("cats_cache.resourcehunter.ini");
		}
		
		try {
			JSONArray filteredCats = new JSONArray();
			JSONArray secondCats = new JSONArray(jsonResult);
			Utils.filterModeCats(secondCats, filteredCats, AppConst.TASK);
			int len = filteredCats.length();
			
			LayoutInflater mInflater = LayoutInflater.from(context);
			
			JSONArray tmpArray = new JSONArray();
			for(int i = 0; i < len; i++) {
				tmpArray.put(filteredCats.getJSONObject(i));
			}
			
			for(int i = 0; i < len; i++) {
				JSONObject jo = filteredCats.getJSONObject(i);
				
				View tabItem = mInflater.inflate(R.layout.home_fixed_tab_item, null);
				TextView tv =(TextView) tabItem.findViewById(R.id.tabInnerItem);
				tv.setText(jo.getString("name"));
				tv.setTag(jo.getString("id"));
				tv.setOnClickListener(activityListener);
				
				fixedTabsInnerBoxView.addView(tabItem);
			}
		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Stores now plus 30 minutes as the next refresh time, and onCreateView compares the current
	 * time against it.
	 */
	private void updateCatsCache() {
		Date nextUpdateDt = Utils.minuteAfter(new Date(), 30);
		Utils.saveFile("next_cats_update.resourcehunter.ini", Utils.formatDate(nextUpdateDt, "yyyy-MM-dd HH:mm:ss"));//30分钟更新
	}
	
	/**
	 * Html.ImageGetter whose getDrawable returns null at once and downloads the image in the
	 * background. A successfully loaded image is passed to shareTo rather than shown in the
	 * container.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
        Context c;
        TextView container;
       
        public URLImageGetter(Context ctx, TextView textView) {
            c = ctx;
            container=textView;
        }

        @Override
        public Drawable getDrawable(String source) {
        		
        	new ImageGetterAsyncTask().execute(source);
        	return null;
        }
        
        /**
		 * 根据屏幕的宽高比例，确定图片为满屏宽的3:4
		 */
		public Rect getDefaultImageBounds(Context context) {

			// Full screen width with height at three quarters of it: a width of 1080 gives a
			// 1080x810 box. The context must be an Activity for this cast to succeed.
			int screenWidth = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			int screenHeight = screenWidth * 3 / 4;

			return new Rect(0, 0, screenWidth, screenHeight);
		}
		
		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
			
			
			@Override
			protected void onPostExecute(Drawable result) {
				if(result != null) {
					shareTo(result);
				}
				
			}

			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawable(params[0]);
			}
			
			/**
			 * Downloads and decodes the image, passes it through maxZoom, then shrinks its bounds
			 * to fit the default box and never enlarges. Any download or decode exception returns
			 * null, and onPostExecute ignores a null result.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				try {
					URL url = new URL(urlString);
					
					Bitmap bitmap = ImageUtil.drawableToBitmap(
							Drawable.createFromResourceStream(
						c.getResources(), null, url.openStream(), "", null)
				    );
					
					maxZoom(bitmap);

					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				}

				Rect defaultBounds = getDefaultImageBounds(c);
				int boundWidth = defaultBounds.width();
				int boundHeight = defaultBounds.height();

				// 计算图片预期边界
				double scale = 1;
				double wScale = (double) drawable.getIntrinsicWidth()
						/ boundWidth;
				double hScale = (double) drawable.getIntrinsicHeight()
						/ boundHeight;
				// The larger ratio wins so both sides fit. A 2160x1080 image in a 1080x810 box
				// gives ratios 2 and 1.33, so scale 2 yields 1080x540. A 500x300 image gives both
				// ratios below 1, so it is clamped to 1 and keeps its size.
				scale = wScale > hScale ? wScale : hScale;
				if (scale < 1) {
					scale = 1;
				}

				// 对缩小后的图片边界重新赋值
				boundWidth = (int) (drawable.getIntrinsicWidth() / scale);
				boundHeight = (int) (drawable.getIntrinsicHeight() / scale);
				drawable.setBounds(0, 0, boundWidth, boundHeight);
				return drawable;
			}
		}
    };
	
	/**
	 * Fetches the first page with the current filters for a tab switch; tabRespHandler shows the
	 * result without caching it.
	 */
	class PullTabThread extends Thread {
    	@Override
    	public void run() {

    		Message message = new Message();
    		pullData(message, 0);
    		tabRespHandler.sendMessage(message);
    	}
    }
	
	class PullCatThread extends Thread {
    	@Override
    	public void run() {

    		Message message = new Message();
    		pullCatData(message);
    		catRespHandler.sendMessage(message);
    	}
    }
	
	/**
	 * Fetches the first page at screen start; respHandler shows the result and caches it.
	 */
	class PullThread extends Thread {
    	@Override
    	public void run() {

    		Message message = new Message();
    		pullData(message, 0);
    		respHandler.sendMessage(message);
    	}
    }
	
	/**
	 * Builds the search query, leaving out empty filters, always sending product_type DIGITAL,
	 * offset s=startRecord and page size LesConst.TOP_10. Exceptions are printed, so the message
	 * is sent unfilled.
	 */
	private void pullData(Message message, int startRecord) {
        try {
            
            Map<String, String> params = new HashMap<String, String>();
            if(!Utils.isNullOrEmpty(filterByCategory)) {
	        	params.put("filter_by_category", "" + filterByCategory);
	        }
            if(!Utils.isNullOrEmpty(searchByKeyword)) {
            	params.put("filter_by_keyword", "" + searchByKeyword);
            }
            if(!Utils.isNullOrEmpty(tabType)) {
            	params.put("filter_type", "" + tabType);
            }
            params.put("product_type", AppConst.DIGITAL);
            params.put("s", "" + startRecord);
            
            params.put("l", "" + LesConst.TOP_10);
        	
        	RequestWS service = new RequestWS();
        	String result = service.request(context, params,
        			LesConst.WEB_SERVICE_ROOT + "/app/search");
        	
        	MsgWrapper.wrap(result, message);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * Resets paging before the fetch. The progress dialog is shown after the thread starts, and
	 * tabRespHandler cancels it only when it is non-null.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;
		new PullTabThread().start();
		
    	progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
    	progressDialog.show();//显示
	}
	
	private void readInitialResults(Bundle bundle) {

		// itemCount drives loadMore's stop check and the minimum-size test in
		// onScrollStateChanged.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		
		fillListResults(resultList, true);
	}
	
	private void readTabResults(Bundle bundle) {

		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String resultList = bundle.getString(AppConst.RESULT_LIST);
		
		fillListResults(resultList, false);
	}
	
	/**
	 * Clears the old adapter's rows, then shows the new list, or the no-data box when the list is
	 * null. With cache set, the raw JSON is saved in the "tabs_results" preferences under tabType
	 * plus a minute-resolution "yyyy-MM-dd HH:mm" time, so each minute gets its own key.
	 */
	private void fillListResults(String resultList, boolean cache) {
		
		if(adapter != null) {
			
			adapter.setItemArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		
		if(null != resultList) {
			listResults(resultList);
		} else {
			showNoResults();
		}
		
		if(cache) {
			String timeStamp = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			getActivity().getSharedPreferences("tabs_results", Context.MODE_PRIVATE).edit().putString(tabType + timeStamp, resultList).commit();
		}
	}
	
	/**
	 * Replaces the adapter with a fresh one built from the JSON and sets it on the list.
	 */
	private void listResults(String jsonResult) {
		
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		
		if(null!=adapter) {
	    
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
	
			listViewView.invalidate();
		}
		
		initAdapter(jsonResult);
		
		listViewView.setAdapter(adapter); 
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Parses the page, toggles the no-data box, and builds the adapter with commonActivityListener
	 * for row clicks. A page shorter than LesConst.TOP_10 marks the end of results.
	 */
	private void initAdapter(String jsonResult) {
        try {
            
            JSONArray arr = null;
            if(null != jsonResult) {
            	arr = new JSONArray(jsonResult);
            }
            
            if(null != arr && arr.length() != 0) {
            	hideNoResults();
            } else {
            	showNoResults();
            }
            
            adapter = new ProductListRowAdapter(context,R.layout.product_item_row,arr,commonActivityListener);
            
            if(arr.length() < LesConst.TOP_10) {
            	hasMore = false;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

	/**
	 * Reuses the refresh button as a non-clickable warning icon next to the no-data text.
	 */
	private void showNoResults() {
		
		refreshBtnView.setImageResource(R.drawable.icon_warn);
		refreshBtnView.setVisibility(View.VISIBLE);
    	refreshBtnView.setClickable(false);
    	loadFailedTextView.setText(getResources().getString(R.string.noData));
    	loadFailedBoxView.setVisibility(View.VISIBLE);
	}
	
	private void hideNoResults() {
		
		refreshBtnView.setClickable(true);
    	loadFailedBoxView.setVisibility(View.GONE);
	}
	
	/**
	 * last is the offset sent as s. With itemCount 25, last 10 fetches from offset 10, while last
	 * 30 returns at once and clears loading so later scrolls can retry.
	 */
	public void loadMore(final int last) {
		
		if(last>=itemCount || !hasMore) {
			loading = false;
			return;
		}
		
		loadMoreView.setVisibility(View.VISIBLE);
		
		new Thread(){
			@Override
			public void run() {
				Message message = new Message();
				pullData(message, last);
				
				moreResultsHandler.sendMessage(message);
			}
		}.start();
    }

	/**
	 * Appends each new row to the array returned by adapter.getItemArr(). The caller then notifies
	 * the adapter, and a short page clears hasMore.
	 */
	private void listMoreItems(String jsonResult) {
        try {
            JSONArray arr = new JSONArray(jsonResult);
            
            JSONArray itemArray = adapter.getItemArr();
            
            for(int i =0 ; i < arr.length(); i++) {
            	itemArray.put(arr.getJSONObject(i));
            }
            
            if(arr.length() < LesConst.TOP_10) {
            	hasMore = false;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        
        this.visibleItemCount = visibleItemCount;
        // With firstVisibleItem 6 and 5 visible rows, the last visible position is 10.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }
	
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
        // adapter is assigned only after the first successful response. A scroll-state change
        // before that is ignored.
        if(null == adapter) {
        	return;
        }
        // With 10 rows loaded, itemsLastIndex is 9 and lastIndex is 10, which is the footer's
        // position.
        int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项
        
        // Loads more only when scrolling stops with the footer as the last visible row, the total
        // exceeds one page, and no request is pending. In the example above, loadMore(10) asks for
        // offset 10.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && LesConst.TOP_10 < itemCount && !loading){
        	loading = true;
        	loadMore(lastIndex);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// Marks the user state as not exiting whenever the home view is built.
		AppConst.userState.setExit(false);
		
		context = getContext();
		act=getActivity();
		View view = inflater.inflate(R.layout.activity_home, container, false);
		
		iSearchView = (ImageView) view.findViewById(R.id.iSearch);//搜索
		iSearchView.setOnClickListener(activityListener);
		
		fixedTabsInnerBoxView = (LinearLayout) view.findViewById(R.id.fixedTabsInnerBox);
		
		fixedDefaultTabView = (TextView) view.findViewById(R.id.fixedDefaultTab);
		fixedDefaultTabView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) view.findViewById(R.id.resultListBox);
		
		listViewView = (ListView) view.findViewById(R.id.listView);
		
		LayoutInflater infView = this.getLayoutInflater();
        loadMoreView = infView.inflate(R.layout.load_more, null);
        Animation mAnimation=AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        View loadingImg = loadMoreView.findViewById(R.id.loadingImg) ;
        loadingImg.startAnimation(mAnimation);//开始动画
        
        // The footer is added before any adapter is set; listResults sets the adapter later.
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
        
        dataLoadingBoxView = (LinearLayout) view.findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) view.findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) view.findViewById(R.id.loadFailedText);
        
        refreshBtnView = (ImageView) view.findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        postNewBoxView = (View)view.findViewById(R.id.fabPostNew);
        postNewBoxView.setOnClickListener(activityListener);
        
        // The prompt appears only when neither the saved file value nor the in-memory flag shows
        // that the user has confirmed.
        String userPrivacyInfo = Utils.readDataFromLocal(context, "privacy.resourcehunter.ini", AppConst.USER_PRIVACY_INFO);
        if (Utils.isNullOrEmpty(userPrivacyInfo) && !AppConst.userState.getPrivacyConfirmed()) {//未确认隐私信息时，询问
        	
        	popupPrivacyConfirmWindow();
        }
        
		// Handles the first page from PullThread: hides the loading box, then fills and caches the
		// list, or shows the connection failure box.
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int rc = msg.what;
					Bundle bundle = msg.getData();
					if (rc == LesConst.YES) {
						readInitialResults(bundle);
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Handles tab-switch pages from PullTabThread: cancels the progress dialog, then fills the
		// list without caching, or shows a toast.
		tabRespHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					
					if(progressDialog != null){
						progressDialog.cancel();//隐藏
					}
					int rc = msg.what;
					Bundle bundle = msg.getData();
					if (rc == LesConst.YES) {
						readTabResults(bundle);
					} else {
						Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Clears loading before parsing so a failed page does not block later attempts. After
		// appending, it selects visibleLastIndex - visibleItemCount + 2: with last index 10 and 5
		// visible rows, that is position 7.
		moreResultsHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					int rc = msg.what;
					Bundle bundle = msg.getData();
					if (rc == LesConst.YES) {
						
						String jsonResult = bundle.getString(AppConst.RESULT_LIST);
						if(!Utils.isNullOrEmpty(jsonResult)) {
							
							listMoreItems(jsonResult);
							adapter.notifyDataSetChanged();
							// 定位到指定位置
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// A non-empty reply is saved to the cache file, parsed and turned into tabs. An empty
		// reply keeps the old cache file and builds tabs from it, and a failure code shows a toast
		// and also uses the cache.
		catRespHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					
					int rc = msg.what;
					Bundle bundle = msg.getData();
					if (rc == LesConst.YES) {
						
						String jsonResult = bundle.getString(AppConst.RESULT_LIST);
						// An empty response is not cached, which keeps the previous file. The
						// cached list is shown instead.
						if(!Utils.isNullOrEmpty(jsonResult)) {
							
							Utils.saveFile("cats_cache.resourcehunter.ini", jsonResult);
						} else {
							fillCats(null);
							return;
						}
						
						try {
							
							catsJSONArray = new JSONArray(jsonResult);
							
							fillCats(jsonResult);
						} catch (Exception ex) {
							Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
						}
						
					} else {
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
						fillCats(null);
					}
				} catch (Exception ex) {
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Started only after all four handlers are assigned, since the thread posts to
		// respHandler.
		new PullThread().start();
		
		// Categories are pulled when no refresh time is stored or the stored time has passed, and
		// the new time is written before the pull starts. An unparsable stored time leads to
		// neither, so the cache is used.
		int pullCats = 0;
		String catsUpdateSettings = Utils.readFile("next_cats_update.resourcehunter.ini");
		if(Utils.isNullOrEmpty(catsUpdateSettings)) {
			updateCatsCache();
			pullCats = 1;
		} else {
			Date nextCatsUpdateTime = Utils.deformat(catsUpdateSettings, "yyyy-MM-dd HH:mm:ss");
			if(null != nextCatsUpdateTime) {
				if(nextCatsUpdateTime.before(new Date())) {//超过了规定的时间，需更新
					updateCatsCache();
					pullCats = 1;
				}
			}
		}
		
		if(pullCats == 1) {
			new PullCatThread().start();//更新分类信息
		} else {
			fillCats(null);
		}
        
        return view;
	}
}
