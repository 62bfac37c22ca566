/*
 * Builds one view per comment string for a comment list; getView returns null, so callers use
 * getViews instead. Each record is split into an id, encoded HTML text, a time, a user id, an
 * encoded user name and a photo URL. The text is rendered in a WebView, and the inner client opens
 * any link tapped there in WebPageActivity.
 */
package com.xyz.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.WebPageActivity;

import java.util.ArrayList;

/**
 * Product Item Comment Info adapter
 */
public class ProductCommentItemAdapter extends ImageLoader {

	private String[] shCommentArr;
	private OnClickListener clickListener;
	private Context context;

	public ProductCommentItemAdapter(Context context, OnClickListener clickListener, String[] shCommentArr) {
		this.context = context;
		this.clickListener = clickListener;
		this.shCommentArr = shCommentArr;
	}

	@Override
	public int getCount() {
		int len = 0;
		if(shCommentArr!=null)
			len = shCommentArr.length;
		
		return len;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the comment string.
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public ArrayList<View> getViews(){
		ArrayList<View> items = null;
		// Returns null, not an empty list, when there are no comments.
		if(shCommentArr!=null && shCommentArr.length>0){
			items = new ArrayList<View>();
			for(int i=0; i<shCommentArr.length; i++){
				String commentDetail = shCommentArr[i];
				View itemView = View.inflate(context, R.layout.comment_item, null);
				if(clickListener!=null)
					itemView.setOnClickListener(clickListener);
				ImageCircleView posterPhoto = (ImageCircleView)itemView.findViewById(R.id.posterPhoto);
				//clicks
				posterPhoto.setOnClickListener(clickListener);
				TextView posterName =  (TextView)itemView.findViewById(R.id.posterName);
				posterName.setOnClickListener(clickListener);
				
				
				WebView commentText = (WebView)itemView.findViewById(R.id.commentText);
				TextView postTime = (TextView)itemView.findViewById(R.id.postTime);
				TextView delComment = (TextView)itemView.findViewById(R.id.delComment);
				// Fields by index: 0 comment id, 1 encoded HTML text, 2 time, 3 poster user id, 4
				// encoded name, 5 photo URL. A record with fewer than six fields throws.
				String[] cmtArr = commentDetail.split(LesConst.VALUE_SP);
				String cmId = cmtArr[0];
				itemView.setTag(cmId);
				if(clickListener!=null){
					delComment.setOnClickListener(clickListener);
					delComment.setTag(cmId);
				}
				String cmText = Utils.decodeUTF8(cmtArr[1]);
				Utils.formatWebView(commentText);
				// Color 0 is fully transparent, so the row background shows through the web view.
				commentText.setBackgroundColor(0);
				commentText.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, cmText, LesConst.TEXT_HTML, LesConst.UTF_8, null);
				commentText.setWebViewClient(new WebViewClientMonitor());
				String cmTime = cmtArr[2];
				postTime.setText(cmTime);
				String cmUserId = cmtArr[3];
				// The delete label is shown only on the current user's own comments, comparing
				// user ids as text; other rows keep the layout's visibility.
				if(cmUserId.equals(AppConst.userState.getUserId()+"")){
					delComment.setVisibility(View.VISIBLE);
				}
				String cmUserName = Utils.decodeUTF8(cmtArr[4]);
				String cmUserPhoto = cmtArr[5];
				posterPhoto.setTag(cmUserId);
				posterName.setTag(cmUserId);
				posterName.setText(cmUserName);
				loadImage(posterPhoto, cmUserPhoto);

				items.add(itemView);
			}
		}
		
		return items;
	}
	
	//opens links from the comment text in the web page activity
	class WebViewClientMonitor extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {	
			// Every link tap goes to WebPageActivity, and returning true keeps the WebView from
			// loading it itself. For a site redirect link, the root-plus-redir?url= prefix is
			// stripped and the rest decoded, so root then redir?url=X becomes the decoded X.
			String nurl = url;
			if(url.indexOf("/redir")!=-1){
				String newUserUrl = url.replace(LesConst.WEBSITE_ROOT+"redir?url=", "");
				nurl = Utils.decodeUTF8(newUserUrl);
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("url", Utils.filterHttp(nurl));
			
			Intent intent = new Intent (context,WebPageActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
			return true; 
		} 
	}	
	
}
