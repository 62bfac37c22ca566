/*
 * Shows one posted item fetched by its id: the author, the description rendered in a WebView,
 * photos, an optional video, counters, comments and related items, with actions to follow, like,
 * favourite, comment, delete a comment, report, share and open linked screens. Each network call
 * runs on a plain worker thread that wraps the response into a Message with MsgWrapper and posts
 * it to its own Handler; that handler's handleMessage updates the views and treats msg.what equal
 * to LesConst.YES as success. onCreate binds every view and creates the handlers, then starts
 * PullThread, which loads the item first and its related items after. Counters such as
 * itemCommentCount, itemLikeCount, itemFavCount and commentStart are shared by the click handlers
 * and the response handlers, and they hold server values only after printItemInfo has run. Nearly
 * every click goes through the one activityListener, which branches on the view id.
 */
package com.xyz.resourcehunter.tweet;

import android.annotation.SuppressLint;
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
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.xyz.adapter.CommunityCommentItemAdapter;
import com.xyz.adapter.JsonRowProductListAdapter;
import com.xyz.adapter.TweetListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.WebPageActivity;
import com.xyz.resourcehunter.apply.ApplyActivity;
import com.xyz.resourcehunter.product.SearchHintActivity;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.profile.MyInteractionItemActivity;
import com.xyz.resourcehunter.user.UserHomeActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.resourcehunter.webservice.endpoint.product.ShowTopItemsWS;
import com.xyz.utils.ImageUtil;
import com.xyz.utils.JavascriptInterface;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemActivity
  extends ActivityBase
{
  /**
   * Static, so one value is shared by every instance of this activity; printItemInfo passes it to
   * initCommonWebView when it renders the description.
   */
  private static int windowWidth;

  private ImageView backBtnView;//返回按钮
  private RelativeLayout settingsBoxView;//右上角按钮
  private RelativeLayout searchBtnBoxView;//右上角按钮---搜索
  private LinearLayout topBarRightView;//右上角按钮
  private TextView topItemsTitleView;//头部标题

  /**
   * Switches between a followed look (grey border, dark text) and an add-follow look (primary
   * background, white text), set by printItemInfo and followPosterHandler.
   */
  private TextView followPosterView;//关注按钮
  private ImageView posterPhotoView;//用户头像
  private TextView itemPosterView;//用户昵称
  private TextView posterTagView;//用户城市
  private TextView posterPostsView;//用户文章数+喜欢数
  private TextView seeAllPostsView;//查看全部作品
  private ImageView contactItemPosterView;//联系

  private LinearLayout transactionNoticeBoxView;
  private TextView transactionNoticeView;

  private TextView itemTitleView;//文章标题
  private TextView itemPostTimeView;//发表时间
  private TextView itemLocHeaderView;//所在位置
  private TextView itemLocView;//所在位置
  private TextView itemNeighborView;//所在位置
  private TextView itemCatsView;//分类
  private TextView bizTagView;
  private TextView postTimeTraceView;//发表时间
  /**
   * Holds the description as generated HTML; printItemInfo loads it, and WebViewClientMonitor
   * makes its images clickable once each page finishes.
   */
  private WebView itemTextView;//文章内容
  /**
   * Gets up to BIG_PHOTOS_LIST_SIZE full-width photo rows from listItemPhotos, while
   * itemPhotosBoxView gets the remaining photos from listItemThumbPhotos in grid rows.
   */
  private LinearLayout itemBigPhotosBoxView;//图片
  private LinearLayout itemPhotosBoxView;//图片
  private LinearLayout itemVideosBoxView;//视频
  private FrameLayout videoItemBoxView;//视频
  private ImageView videoItemView;//视频项
  private LinearLayout itemFooterView;//附属信息
  private TextView itemReadsCountView;//阅读次数
  private TextView itemLikesCountView;//喜欢次数
  private LinearLayout itemStatsView;//统计
  private TextView itemFlagView;//举报按钮
  private LinearLayout likesBoxView;//留言数+点赞次数
  private ImageView itemLikeIconView;//点赞按钮
  private TextView commentsCountView;//评论中含有的评论数
  private TextView commentsCountsVIew;//数据流中所有评论数

  private LinearLayout botBarBoxView;//底部按钮区域
  private LinearLayout writeReviewBoxView;//写评论区域
  private ImageView writeReviewIconView;//写评论按钮
  private TextView writeReviewTextView;//写评论按钮
  private ImageView favItemBtnView;//收藏按钮
  private LinearLayout favItemBoxView;//收藏区域
  private ImageView favIconView;//收藏按钮
  private TextView favTextView;//收藏按钮
  private FrameLayout replyHintBoxView;//回复条
  private FrameLayout replyInpBoxView;//回复条
  private EditText replyInpView;//回复条
  private TextView postReplyView;//发送按钮
  /**
   * Bound in inflateReplyBar and written by printItemInfo and the comment handlers, so
   * inflateReplyBar has to run before the first load finishes.
   */
  private TextView repliesCountView;//回复数
  private ImageView replyBtnView;
  private ImageView shareBtnView;

  private TextView moreCommentsView;//更多跟贴

  private TextView itemTagsBoxView;//标签区域

  private LinearLayout commentListBoxView;//评论区域

  private LinearLayout bottomResultsBoxView;//相关项目
  private TextView bottomResultsBoxTitleView;//相关项目标题
  private LinearLayout middleAdResultsBoxView;//中间置顶广告

  private ImageView bannerAd1View;//广告区域

  private TextView loadFailedTextView;
  private ScrollView scrollBoxView;

  private RelativeLayout itemDetailContainerView;
  private ViewFlipper resultsBox4TopView;//置顶产品列表区域
  
  private ImageView refreshBtnView;//刷新

  private LinearLayout dataLoadingBoxView;
  private LinearLayout loadFailedBoxView;

  /**
   * One handler per request: respHandler for pullData, addItemToFavHandler for favItem,
   * likeItemHandler for likeItem, commentHandler for submitComment, delCommentHandler for
   * delComment, moreCommentsHandler for moreComments and postReportDataHandler for
   * submitReportData. All are assigned in onCreate, so none of those methods may run before
   * onCreate has finished.
   */
  private Handler respHandler;
  private Handler addItemToFavHandler;
  private Handler likeItemHandler;
  private Handler commentHandler;
  private Handler delCommentHandler;
  private Handler moreCommentsHandler;
  private Handler postReportDataHandler;

  /**
   * The activity itself, kept under a plain name so anonymous listeners, worker threads and inner
   * classes can hand it to Intents, Toasts, Glide and RequestWS.
   */
  private final Context context = this;
  /**
   * Parsed in onCreate from the "item_id" extra, with 0 passed to Utils.toLongValue as the
   * default. It is sent as "item_id" in every item request and used in the share link and in
   * gallery extras.
   */
  private long itemId = 0;
  /**
   * Id of the comment waiting for deletion, copied from the delete button's tag. delComment's
   * thread sends it and delCommentHandler later looks for the row with that tag, so it must stay
   * unchanged from the confirm tap until the response arrives.
   */
  private String commentToDel = null;

  /**
   * The author's id as read by printItemInfo; null until then. It becomes the tag of the author
   * views and the "user_id" sent by followPoster and the contact branch.
   */
  private String posterId = null;
  /**
   * Total reply count from "replies_count", then moved by one on each successful add or delete. It
   * is compared with commentStart and LesConst.TOP_15 to show or hide moreCommentsView.
   */
  private int itemCommentCount;
  /**
   * Last known like count; likeItemHandler compares the returned count against it to pick the on
   * or off icon, then stores the new count.
   */
  private int itemLikeCount;
  /**
   * Last known favourite count; addItemToFavHandler compares the returned count against it to
   * decide whether the item is now favourited.
   */
  private int itemFavCount;
  /**
   * Offset of the newest comment page requested. It starts at 0 because the first page arrives
   * inside the item itself, and moreComments advances it by LesConst.TOP_15 before each request.
   */
  private int commentStart = 0;
  private String itemType;
  /**
   * Parsed item JSON, assigned by respHandler just before printItemInfo reads it; null until the
   * first successful load.
   */
  JSONObject item = null;
  /**
   * Raw "photos" string from the item. The photo lists parse it as a JSON array, while the share
   * branch splits it on LesConst.OBJECT_SP and keeps the first piece.
   */
  private String itemPhotos = null;
  private String itemDetail;
  
  /**
   * The first five photos are shown one per row and the rest in grid rows of three. For example,
   * 12 photos give 5 big rows, and indices 5 to 11 go to the grid.
   */
  final int BIG_PHOTOS_LIST_SIZE = 5;
  final int THUMB_PHOTOS_COLUMN_SIZE = 3;
  
  /**
   * respHandler only ever sets these to true; afterwards addItemToFavHandler sets faved from the
   * returned count.
   */
  protected boolean faved = false;
  protected boolean liked = false;
  
  public Dialog progressDialog;
  
  /**
   * Copied from "on_shelf". The buy and auction branch compares it with LesConst.ITEM_OFF before
   * opening the apply screen; it keeps 0 if printItemInfo stops before reaching that key.
   */
  int onShelf = 0;
  /**
   * When 1, respHandler reveals scrollBoxView and scrolls it to the top after a successful load;
   * nothing shown here changes the value.
   */
  int showInfoBody = 1;

  /**
   * Built on the first popup and reused afterwards; each popup method re-binds the buttons every
   * time it shows the dialog.
   */
  private CommonDialog delComfirmDialogView;
  private CommonDialog addContactsComfirmDialogView;
  private CommonDialog flagDialogView;

  /**
   * Single click listener for this screen and for the rows built by adapters that receive it. It
   * branches on the view id, so a view registered here whose id matches no branch does nothing
   * when tapped.
   */
  View.OnClickListener activityListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      if(R.id.backBtn == v.getId())
      {
        back();
      }
      else if (R.id.seeAllPosts == v.getId()) 
      {
        // The tag is the author id that printItemInfo put on this view.
        Object tagObj = v.getTag();
        String userId = tagObj.toString();
        
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        Intent intent = new Intent(context, UserHomeActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
      }
      else if (R.id.followPoster == v.getId()) 
      {
        // Following needs a session; otherwise the inherited login popup is shown and nothing is
        // sent.
        if (AppConst.userState.isLoggedIn())
        {
          followPoster();
        }
        else
        {
          popupLoginWindow(null); 
        }
      }
      else if (R.id.rowTweet == v.getId()) 
      {
        try
        {
          // The row's tag must be a JSONObject with an "id"; a wrong tag type or a missing key is
          // caught and its message is toasted. The item opens as a new ItemActivity on top of this
          // one.
          JSONObject tag = (JSONObject) v.getTag();
          String id = tag.getString("id");
          
          Bundle bundle = new Bundle();
          bundle.putString("item_id", id);
          Intent intent = new Intent(context, ItemActivity.class);
          intent.putExtras(bundle);
          context.startActivity(intent);
        }
        catch(Exception e)
        {
          Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
      }
      else if(R.id.searchBtnBox == v.getId())
      {
        Intent intent = new Intent(context, SearchHintActivity.class);
        startActivity(intent);
      }
      else if (
          (R.id.settingsBox == v.getId())
          ||
          (R.id.shareBtn == v.getId())
          ) 
      {
        // title, description and imageUrl are inherited fields filled here for shareProduct; the
        // link points at the site's product page for this itemId.
        title = itemTitleView.getText().toString();
        String itemUrl = LesConst.WEBSITE_ROOT + "resourcehunterws/ws/h5/_product?pro_id=" + itemId;
        description = "「源狩产品推荐」" + title + " " + itemUrl;
        
        // Only the first piece of itemPhotos, split on OBJECT_SP, becomes the share image,
        // prefixed with WEBSITE_ROOT; with no photos imageUrl keeps whatever value it already had.
        if (!Utils.isNullOrEmpty(itemPhotos)) {
          String[] itemPhotoArr = itemPhotos.split(LesConst.OBJECT_SP);
          imageUrl = LesConst.WEBSITE_ROOT + itemPhotoArr[0];
        }
        shareProduct();
        
      }
      else if (R.id.replyBtn == v.getId()) 
      {
        // Jumps to the fixed vertical offset 400, and only when at least one comment row exists;
        // the offset is not worked out from where the comment list sits.
        if (commentListBoxView.getChildCount() > 0) 
        {
          scrollBoxView.scrollTo(0, 400);
        }
      }
      else if (R.id.favItemBox == v.getId()) 
      {
        // Favouriting needs a session; the state change is decided later by addItemToFavHandler
        // from the returned count.
        if (AppConst.userState.isLoggedIn())
        {
          favItem();
        }
        else
        {
          popupLoginWindow(null); 
        }
      }
      else if (R.id.likesBox == v.getId()) 
      {
        // Liking needs a session; likeItemHandler picks the icon from the returned count.
        if (AppConst.userState.isLoggedIn())
        {
          likeItem(); 
        }
        else
        {
          popupLoginWindow(null); 
        }
      }
      else if (R.id.contactSeller == v.getId() || R.id.contactItemPoster == v.getId()) 
      {
        // Both contact buttons open the interaction screen for the author's id, which is only
        // known once printItemInfo has run.
        if (AppConst.userState.isLoggedIn())
        {
          Bundle bundle = new Bundle();
          bundle.putString("user_id", posterId);
          Intent intent = new Intent(context, MyInteractionItemActivity.class);
          intent.putExtras(bundle);
          startActivity(intent);
        }
        else
        {
          popupLoginWindow(null); 
        }
      }
      else if (
          (R.id.buyNow == v.getId())
          ||
          (R.id.auctionBox == v.getId())
          )
      {
        if (AppConst.userState.isLoggedIn())
        {
          // An item marked ITEM_OFF only shows a toast; otherwise ApplyActivity gets itemId as the
          // string extra "pro_id".
          if (onShelf == LesConst.ITEM_OFF) 
          {
            Toast.makeText(context, "笔记已下架", Toast.LENGTH_LONG).show();
          } 
          else 
          {
            Bundle bundle = new Bundle();
            bundle.putString("pro_id", "" + itemId);
            Intent intent = new Intent(context, ApplyActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
          }
        }
        else
        {
          popupLoginWindow(null); 
        }
      }
      else if (R.id.itemFlag == v.getId()) 
      {
        if (AppConst.userState.isLoggedIn())
        {
          popupFlagDialog();
        }
        else
        {
          popupLoginWindow(null); 
        }
      }
      else if (
          (R.id.posterPhoto == v.getId())
          ||
          (R.id.posterName == v.getId())
          //如果点击是其它评论例表里用户项
          ||
          (R.id.adderPhoto == v.getId())  
          ||
          (R.id.adderPhoto0 == v.getId())
          ||
          (R.id.posterName0 == v.getId())
          ||
          (R.id.adderPhoto1 == v.getId())
          ||
          (R.id.posterName1 == v.getId())
          ) 
      {
        // Header author views and author views inside comment rows must all carry the user id as
        // their tag; the header ones get it in printItemInfo.
        Object tagObj = v.getTag();
        String userId = tagObj.toString();
        
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        Intent intent = new Intent(context, UserHomeActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
      }
      //如果点击是其它评论例表---->喜欢 
      else if(
          (R.id.favsIcon == v.getId())
          ||
          (R.id.favsIcon0 == v.getId())
          ||
          (R.id.favsIcon1 == v.getId())
          )
      {
        if (AppConst.userState.isLoggedIn())
        {
          // The tag packs state and id together, as "on" or "off" followed by the id. For example,
          // "on42" gives id "42", the icon flips to wish_black and the tag becomes "off42". The
          // icon flips before favPro is called, without waiting for any reply.
          String faved = v.getTag().toString();
          String id = faved.replace("on", "").replace("off", "");
          if (faved.startsWith("on")) 
          {
            ImageView likeBtn = (ImageView) v;
            likeBtn.setImageResource(R.drawable.wish_black);
            likeBtn.setTag("off" + id);
          } 
          else 
          {
            ImageView likeBtn = (ImageView) v;
            likeBtn.setImageResource(R.drawable.wish_on);
            likeBtn.setTag("on" + id);
          }
          
          favPro(id);
        }
        else
        {
          popupLoginWindow(null); 
        }
      }
      else if(
          (R.id.moreComments == v.getId())
          )
      {
        moreComments();
      }
      else if(
          (R.id.postReply == v.getId())
          )
      {
        submitComment();
      }
      else if (
          (R.id.delComment == v.getId())
          )
      {
        // The delete button's tag is the comment id; it is kept in commentToDel until the user
        // confirms in the dialog.
        commentToDel = v.getTag().toString();
        popupComfirmDialog();
      }
      else if (
          (R.id.delCancel == v.getId())
          )
      {
        delComfirmDialogView.cancel();
      }
      else if (
          (R.id.delConfirm == v.getId())
          )
      {
        // delComment starts the request on its own thread, so the dialog closes at once rather
        // than when the reply comes.
        delComment();
        delComfirmDialogView.cancel();
      }
      else if(
          (R.id.proItem == v.getId())
              ||
          (R.id.colItem0 == v.getId())
              ||
          (R.id.colItem1 == v.getId())
          )
      {
        // Product and column rows carry their product JSONObject as tag, which goPosted to the
        // inherited goToProduct.
        JSONObject proItem = (JSONObject) v.getTag();
        goToProduct(proItem);
      }
      else if(
          (R.id.adItem == v.getId())
          )
      {
        // An ad row's tag is a URL string. Null or empty is ignored; anything else is opened with
        // ACTION_VIEW by whichever app handles that URI.
        String webUrl = (String) v.getTag();
        if (Utils.isNullOrEmpty(webUrl)) return;
        
        Uri uri = Uri.parse(webUrl);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        
        startActivity(intent);
      } 
      else if(
          (R.id.refreshBtn == v.getId())
          )
      {
        // Refreshing starts a new ItemActivity for the same id instead of reloading in place, so
        // the current instance stays under it in the back stack.
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "" + itemId);
        Intent intent = new Intent(context, ItemActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tweet);

    Intent intent = getIntent();
    if (intent != null)
    {
      // A missing or unparsable extra leaves itemId at 0, and that 0 is then sent in every
      // request.
      String itemId_ = intent.getStringExtra("item_id");
      itemId = Utils.toLongValue(itemId_, 0);
    }
    
    // mShareType is an inherited field; 1 is used when the launching intent gives no
    // "key_share_type".
    mShareType = getIntent().getIntExtra("key_share_type", 1);
    
    backBtnView = (ImageView) findViewById(R.id.backBtn);
    backBtnView.setOnClickListener(activityListener);
    
    topBarRightView = (LinearLayout) findViewById(R.id.topBarRight);
    searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
    searchBtnBoxView.setOnClickListener(activityListener);
    settingsBoxView = (RelativeLayout) findViewById(R.id.settingsBox);
    settingsBoxView.setOnClickListener(activityListener);
    
    topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
    
    resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
    
    //原生广告
    bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
    bannerAd1View = (ImageView) findViewById(R.id.bannerAd1);
    bannerAd1View.setOnClickListener(activityListener);
    
    followPosterView = (TextView) findViewById(R.id.followPoster);
    followPosterView.setOnClickListener(activityListener);

    dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
    loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
    loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
   
    refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
    refreshBtnView.setOnClickListener(activityListener);

    scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
    itemDetailContainerView = (RelativeLayout) findViewById(R.id.itemDetailContainer);
    // Tapping the detail area hides the reply input and, if an input method is active, closes the
    // keyboard for this window.
    itemDetailContainerView.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            replyInpBoxView.setVisibility(View.GONE);
            
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if( inputMethodManager.isActive() ){
                inputMethodManager.hideSoftInputFromWindow(itemDetailContainerView.getWindowToken(), 0);
            }
        }
    });
    
    posterPhotoView = (ImageView) findViewById(R.id.posterPhoto);
    posterPhotoView.setOnClickListener(activityListener);
    
    itemPosterView = (TextView) findViewById(R.id.posterName);
    itemPosterView.setOnClickListener(activityListener);
    
    posterTagView = (TextView) findViewById(R.id.posterTag);
    posterPostsView = (TextView) findViewById(R.id.posterPosts);
    seeAllPostsView = (TextView) findViewById(R.id.seeAllPosts);
    seeAllPostsView.setOnClickListener(activityListener);
    
    contactItemPosterView = (ImageView) findViewById(R.id.contactItemPoster);
    contactItemPosterView.setOnClickListener(activityListener);
    
    transactionNoticeBoxView = (LinearLayout) findViewById(R.id.transactionNoticeBox);
    transactionNoticeView = (TextView) findViewById(R.id.transactionNotice);
    
    itemTitleView = (TextView) findViewById(R.id.itemTitle);
    itemPostTimeView = (TextView) findViewById(R.id.itemPostTime);
    itemLocHeaderView = (TextView) findViewById(R.id.itemLocHeader);
    itemLocView = (TextView) findViewById(R.id.itemLoc);
    itemNeighborView = (TextView) findViewById(R.id.itemNeighbor);
    itemCatsView = (TextView) findViewById(R.id.itemCats);
    bizTagView = (TextView) findViewById(R.id.bizTag);
    
    postTimeTraceView = (TextView) findViewById(R.id.postTimeTrace);
    itemTextView = (WebView) findViewById(R.id.itemText);
    itemTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
    itemBigPhotosBoxView = (LinearLayout) findViewById(R.id.itemBigPhotosBox);
    itemPhotosBoxView = (LinearLayout) findViewById(R.id.itemPhotosBox);
    itemVideosBoxView = (LinearLayout) findViewById(R.id.itemVideosBox);
    videoItemBoxView = (FrameLayout) findViewById(R.id.videoItemBox);
    videoItemView = (ImageView) findViewById(R.id.videoItem);
    
    itemFooterView = (LinearLayout) findViewById(R.id.itemFooter);
    
    bottomResultsBoxView = (LinearLayout) findViewById(R.id.resultListBox);
    
    itemTagsBoxView = (TextView) findViewById(R.id.itemTagsBox);
    itemReadsCountView = (TextView) findViewById(R.id.itemReadsCount);
    itemStatsView = (LinearLayout) findViewById(R.id.itemStats);
    
    likesBoxView = (LinearLayout) findViewById(R.id.likesBox);
    likesBoxView.setOnClickListener(activityListener);
    itemLikeIconView = (ImageView) findViewById(R.id.itemLikeIcon);
    itemLikesCountView = (TextView) findViewById(R.id.itemLikesCount);

    itemFlagView = (TextView) findViewById(R.id.itemFlag);
    itemFlagView.setOnClickListener(activityListener);
    
    botBarBoxView = (LinearLayout) findViewById(R.id.botBarBox);
    writeReviewBoxView = (LinearLayout) findViewById(R.id.writeReviewBox);
    writeReviewBoxView.setOnClickListener(activityListener);
    writeReviewIconView = (ImageView) findViewById(R.id.writeReviewIcon);
    
    favItemBoxView = (LinearLayout) findViewById(R.id.favItemBox);
    favItemBoxView.setOnClickListener(activityListener);
    favIconView = (ImageView) findViewById(R.id.favIcon);
    // Both fields point to the same ImageView, so setting an image through either one changes the
    // same icon.
    favItemBtnView = favIconView;
    favTextView = (TextView) findViewById(R.id.favText);
    
    commentListBoxView = (LinearLayout) findViewById(R.id.commentListBox);
    
    moreCommentsView = (TextView) findViewById(R.id.moreComments);
    moreCommentsView.setOnClickListener(activityListener);
    // Binds the reply bar, repliesCountView and the share button, which printItemInfo and the
    // comment handlers later write to; it therefore comes before PullThread starts.
    inflateReplyBar();

    middleAdResultsBoxView = (LinearLayout) findViewById(R.id.middleAdResultsBox);
    bottomResultsBoxTitleView =  (TextView) findViewById(R.id.bottomResultsBoxTitle);
    //async
    followPosterHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        try
        {
          int respCode = msg.what;
          Bundle bundle = msg.getData();
          if (respCode == LesConst.YES) 
          {
            String followed = bundle.getString("followed");
            
            int followedT = Utils.toIntValue(followed, 0);
            if (followedT == 1) 
            {
              followPosterView.setText(getResources().getString(R.string.follow_added));
              followPosterView.setBackgroundResource(R.drawable.border_light_grey);
              followPosterView.setTextColor(getResources().getColor(R.color.dark_grey));
            }
            else
            {
              followPosterView.setText(getResources().getString(R.string.add_follow));
              followPosterView.setBackgroundResource(R.drawable.border_primary_btn);
              followPosterView.setTextColor(getResources().getColor(R.color.white));
            }
          }
          else
          {
            Toast.makeText(
              context, 
              getResources().getString(R.string.CONN_NOT_AVAILABLE), 
              Toast.LENGTH_SHORT
            ).show();
          }
        }
        catch (Exception x)
        {
          Toast.makeText(
              context, 
              getResources().getString(R.string.DATA_UNLOADED), 
              Toast.LENGTH_SHORT
            ).show();
        }
      }
    };

    respHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        try
        {
          // The loading box is hidden and the top-right bar shown first, so this happens on every
          // outcome.
          dataLoadingBoxView.setVisibility(View.GONE);
          topBarRightView.setVisibility(View.VISIBLE);
          int respCode = msg.what;
          Bundle bundle = msg.getData();
          if (respCode == LesConst.YES)
          {
            String itemInfo = bundle.getString("item_info");

            // A success code with an empty "item_info" is treated the same as a connection
            // failure.
            if (Utils.isNullOrEmpty(itemInfo))
            {
              loadFailedBoxView.setVisibility(View.VISIBLE);
              loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
              return;
            }

            // getString throws when "faved" or "liked" is missing, which jumps to the catch and
            // shows DATA_UNLOADED without rendering anything. Both flags are set before
            // printItemInfo because it picks the icons from them.
            item = new JSONObject(itemInfo);

            String favedT = item.getString("faved");
            
            if (Utils.toIntValue(favedT, 0) == 1) 
            {
              faved = true;
            }
            String likedT = item.getString("liked");
            
            if (Utils.toIntValue(likedT, 0) == 1) 
            {
              liked = true;
            }
            
            printItemInfo();
            
            //评论
            if (item.has("comments")) 
            {
              String comments = item.getString("comments");
              listItemComments(comments);
            }
           
           //图片
            if (item.has("photos")) 
            {
              itemPhotos = item.getString("photos");
              listItemPhotos(itemPhotos);
              listItemThumbPhotos(itemPhotos);
            }

            if (showInfoBody == 1) {
              scrollBoxView.setVisibility(View.VISIBLE);
              scrollBoxView.smoothScrollTo(0, 0);
              scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
            }
            
          }
          else
          {
            // On failure an ERROR_MSG goes into the failure box; failing that, an ERROR_404 value
            // is only toasted and the failure box stays hidden; failing both, the generic
            // connection text is shown.
            String notFoundI = bundle.getString(LesConst.ERROR_404);
            String errorMsg = bundle.getString(LesConst.ERROR_MSG);
            if (!Utils.isNullOrEmpty(errorMsg)) 
            {
              loadFailedBoxView.setVisibility(View.VISIBLE);
              loadFailedTextView.setText(errorMsg);
            } 
            else if (!Utils.isNullOrEmpty(notFoundI)) 
            {
              Toast.makeText(context, notFoundI, Toast.LENGTH_SHORT).show();
            }
            else
            {
              loadFailedBoxView.setVisibility(View.VISIBLE);
              loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
            }
          }
        }
        catch (Exception x)
        {
          Toast.makeText(
              context, 
              getResources().getString(R.string.DATA_UNLOADED), 
              Toast.LENGTH_SHORT
            ).show();
        }
      }
    };
    // Started after respHandler is assigned, because the thread posts the item reply to it.
    new PullThread().start();
    //更多广告
    this.promotionsHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {

        try
        {
          int respCode = msg.what;
          Bundle bundle = msg.getData();
          
          if (respCode == LesConst.YES) 
          {
            parseAppPromotions(bundle);
          } 
        }
        catch (Exception x)
        {
        }
      }
    };
    //相关项目
    relItemsHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {

        try
        {
          int respCode = msg.what;
          Bundle bundle = msg.getData();
          
          if (respCode == LesConst.YES) 
          {
            parseRelItems(bundle);
          } 
        }
        catch (Exception x)
        {
        }
      }
    };

    // Works out the new state by comparing counts. For example, with itemFavCount 4 a returned 5
    // (or 4) sets faved and wish_on, while a returned 3 clears faved and shows wish_black.
    addItemToFavHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        try
        {
          int respCode = msg.what;
          Bundle bundle = msg.getData();
          if (respCode == LesConst.YES) 
          {
            String favCount = bundle.getString("fav_count");
            int favCountT = Utils.toIntValue(favCount);
            if (favCountT >= itemFavCount) 
            {
              faved = true;
              favItemBtnView.setImageResource(R.drawable.wish_on);
            } 
            else 
            {
              faved = false;
              favItemBtnView.setImageResource(R.drawable.wish_black);
            }
            // Stores the returned count as the baseline for the next toggle.
            itemFavCount = Utils.toIntValue(Integer.valueOf(favCountT));
          }
          else
          {
            Toast.makeText(
                context, 
                getResources().getString(R.string.CONN_NOT_AVAILABLE), 
                Toast.LENGTH_SHORT
                ).show();
          }
        }
        catch (Exception x)
        {
          Toast.makeText(
              context, 
              getResources().getString(R.string.DATA_UNLOADED), 
              Toast.LENGTH_SHORT
          ).show();
        }
      }
    };

    // Shows the returned count and picks the icon by comparing counts. For example, with
    // itemLikeCount 10 a returned 11 shows good_on, while a returned 10 or 9 shows good.
    likeItemHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        try
        {
          int respCode = msg.what;
          Bundle bundle = msg.getData();
          if (respCode == LesConst.YES) 
          {
            String likeCount = bundle.getString("like_count");
            int likeCountT = Utils.toIntValue(likeCount);
            
            itemLikesCountView.setText("" + likeCountT);
            if (likeCountT <= itemLikeCount) 
            {
              itemLikeIconView.setImageDrawable(
                  getResources().getDrawable(R.drawable.good)
              );
            } 
            else 
            {
              itemLikeIconView.setImageDrawable(
                  getResources().getDrawable(R.drawable.good_on)
              );
            }
            // Stores the returned count as the baseline for the next like tap.
            itemLikeCount = Utils.toIntValue(Integer.valueOf(likeCountT));
          }
          else
          {
            Toast.makeText(
                context, 
                getResources().getString(R.string.CONN_NOT_AVAILABLE), 
                Toast.LENGTH_SHORT
                ).show();
          }
        }
        catch (Exception x)
        {
          Toast.makeText(
              context, 
              getResources().getString(R.string.DATA_UNLOADED), 
              Toast.LENGTH_SHORT
            ).show();
        }
      }
    };

    commentHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        try
        {
          // Makes the send button clickable again before anything else, so it comes back whether
          // the post succeeded, failed or threw.
          postReplyView.setClickable(true);
          int respCode = msg.what;
          Bundle bundle = msg.getData();

          if (respCode == LesConst.YES) 
          {
            replyInpBoxView.setVisibility(View.GONE);
            
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state; here it is used to close the keyboard
            // opened for typing.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            
            // The count is raised locally instead of being fetched again, and the more link
            // appears once the total passes one page of LesConst.TOP_15.
            itemCommentCount++;
            repliesCountView.setText("" + itemCommentCount);
            if (itemCommentCount > LesConst.TOP_15) 
            {
              moreCommentsView.setVisibility(View.VISIBLE);
            }
            
            // RESULT_LIST is expected to be a JSON array; insertCommentView puts only its first
            // row at the top of the list.
            String comments = Utils.toStringValue(
                bundle.getString(AppConst.RESULT_LIST)
            );
            insertCommentView(comments);
            scrollBoxView.scrollTo(0, 400);
          }
          else
          {
            Toast.makeText(
                context, 
                getResources().getString(R.string.CONN_NOT_AVAILABLE), 
                Toast.LENGTH_SHORT
            ).show();
          }
        }
        catch (Exception x)
        {
          Toast.makeText(
              context, 
              getResources().getString(R.string.DATA_UNLOADED), 
              Toast.LENGTH_SHORT
            ).show();
        }
      }
    };

    // Lowers the local count, hides the count once it reaches zero or less, and hides the more
    // link once fewer than one page of comments remain.
    delCommentHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        try
        {
          int respCode = msg.what;
          if (respCode == LesConst.YES) 
          {
            itemCommentCount--;
            repliesCountView.setText("" + itemCommentCount);
            if (itemCommentCount <= 0) 
            {
              repliesCountView.setVisibility(View.GONE);
            } 
            if (itemCommentCount < LesConst.TOP_15) 
            {
              moreCommentsView.setVisibility(View.GONE);
            }
            
            // Every row's tag string is compared with commentToDel. The loop does not stop at a
            // match, so the last matching row is removed, and no match leaves the list as it is.
            int commentCount = commentListBoxView.getChildCount();
            int delCommentIndex = -1;
            for (int i=0; i < commentCount; i++)
            {
              String rid = commentListBoxView.getChildAt(i).getTag().toString();
              if (rid.equals(commentToDel)) 
              {
                delCommentIndex = i;
              }
            }
            if (delCommentIndex > -1) 
            {
              commentListBoxView.removeViewAt(delCommentIndex);
            }
          }
          else
          {
            Toast.makeText(
                context, 
                getResources().getString(R.string.CONN_NOT_AVAILABLE), 
                Toast.LENGTH_SHORT
            ).show();
          }
        }
        catch (Exception x)
        {
          Toast.makeText(
              context, 
              getResources().getString(R.string.DATA_UNLOADED), 
              Toast.LENGTH_SHORT
            ).show();
        }
      }
    };

    // Appends the next page of comments after the rows already shown, through the same adapter
    // used for the first page.
    moreCommentsHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        try
        {
          int respCode = msg.what;
          Bundle bundle = msg.getData();
          
          if (respCode == LesConst.YES) 
          {
            // Hides the link when this page is the last one. For example, with itemCommentCount of
            // 2×TOP_15+1, commentStart of TOP_15 keeps the link, and commentStart of 2×TOP_15
            // hides it.
            if (commentStart + LesConst.TOP_15 >= itemCommentCount) 
            {
              moreCommentsView.setVisibility(View.GONE);
            }
            
            String comments = Utils.toStringValue(
                bundle.getString(AppConst.RESULT_LIST)
            );
            if (!Utils.isNullOrEmpty(comments))
            {
              CommunityCommentItemAdapter commentAdapter = new CommunityCommentItemAdapter(
                  context,
                  activityListener,
                  new JSONArray(comments));
              ArrayList<View> commentList = commentAdapter.getViews();
              for (int i = 0; commentList != null && i < commentList.size(); i++)
              {
                commentListBoxView.addView(commentList.get(i));
              }
            }
          }
          else
          {
            Toast.makeText(
                context, 
                getResources().getString(R.string.CONN_NOT_AVAILABLE), 
                Toast.LENGTH_SHORT
            ).show();
          }
        }
        catch (Exception x)
        {
          Toast.makeText(
              context, 
              getResources().getString(R.string.DATA_UNLOADED), 
              Toast.LENGTH_SHORT
            ).show();
        }
      }
    };
    
    // Success shows the flag_posted toast; on failure the text under LesConst.SUBMIT in the reply
    // bundle is toasted.
    postReportDataHandler = new ActivityBase.MessageHandler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        try
        {
          int respCode = msg.what;
          if (respCode == LesConst.YES) 
          {
            Toast.makeText(
                context,
                getResources().getString(R.string.flag_posted),
                Toast.LENGTH_SHORT).show();
          }
          else
          {
            Bundle bundle = msg.getData();
            String errorMsg = bundle.getString(LesConst.SUBMIT);
            
            Toast.makeText(
                context,
                errorMsg,
                Toast.LENGTH_SHORT).show();
          }
        }
        catch (Exception x)
        {
          Toast.makeText(
              context, 
              getResources().getString(R.string.DATA_UNLOADED), 
              Toast.LENGTH_SHORT
            ).show();
        }
      }
    };
  }

  /**
   * Declared here but assigned in onCreate, before any click can call followPoster.
   */
  private Handler followPosterHandler;

  /**
   * Runs on PullThread. It posts item_id to "/tweets/item" through RequestWS and lets MsgWrapper
   * fill in m's code and data. If anything throws, m stays as constructed and the caller still
   * sends it to respHandler.
   */
  private void pullData(Message m)
  {
    try
    {
      String webUrl = null;

      Map<String, String> reqMap = new HashMap<String, String>();

      reqMap.put("item_id", "" + itemId);
      webUrl = LesConst.WEB_SERVICE_ROOT + "/tweets/item";

      String responseString = new RequestWS().request(context, reqMap, webUrl);
      MsgWrapper.wrap(responseString, m);
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
  }
  
  private Handler promotionsHandler;
  /**
   * Makes a blocking network call, so it has to run off the main thread. It asks ShowTopItemsWS
   * for LesConst.TOP_5 entries, passing null for both middle arguments, and posts the wrapped
   * reply to promotionsHandler.
   */
  protected void loadAppPromotions()
  {
    try
    {
      String responseStr = new ShowTopItemsWS().request(
            context,
            null,
            null,
            LesConst.TOP_5);
      
      Message m = new Message();
      MsgWrapper.wrap(responseStr, m);
      this.promotionsHandler.sendMessage(m);
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
  }
  
  private Handler relItemsHandler;
  /**
   * Blocking request to "/tweets/relatives" for this itemId whose wrapped reply goes to
   * relItemsHandler; PullThread calls it after the main item has been posted.
   */
  protected void loadRelItems()
  {
    try
    {
      String webUrl = null;

      Map<String, String> reqMap = new HashMap<String, String>();

      reqMap.put("item_id", "" + itemId);
      webUrl = LesConst.WEB_SERVICE_ROOT + "/tweets/relatives";

      String responseString = new RequestWS().request(context, reqMap, webUrl);
      
      Message m = new Message();
      MsgWrapper.wrap(responseString, m);
      this.relItemsHandler.sendMessage(m);
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
  }
  
  /**
   * Reads the JSON array under "rrl", has TweetListAdapter build one list_item_tweet_box view per
   * entry, and appends them to bottomResultsBoxView in order. A JSON parse error is printed and
   * nothing is added. activityListener goes to the adapter, so clicks in these rows reach its
   * branches.
   */
  private void parseRelItems(Bundle bundle)
  {
    String relStories = bundle.getString("rrl");
    
    if (!Utils.isNullOrEmpty(relStories))
    {
      try
      {
        JSONArray array = new JSONArray(relStories);
        TweetListAdapter relatedAdapter = new TweetListAdapter(
            context, 
            R.layout.list_item_tweet_box, 
            array, 
            activityListener
        );

        relatedAdapter.addViews();
        List<View> relatedViews = relatedAdapter.getItems();

        if (relatedViews != null && relatedViews.size() > 0) 
        {
          for (int i = 0; i < relatedViews.size(); i ++)
          {
            View dynamicView = relatedViews.get(i);
            
            bottomResultsBoxView.addView(dynamicView);
          } }
      }
      catch (JSONException x)
      {
        x.printStackTrace();
      }
    }
  }

  
  @SuppressWarnings("deprecation")
  private void printItemInfo()
  {
    try 
    {
      String name = item.getString("name");
      itemTitleView.setText(name);
      
      String addTime = item.getString("add_time");
      itemPostTimeView.setText(addTime + " 发布");

      // posterId is set here, so follow, contact and the author-view clicks only have an id once
      // this line has run.
      posterId = item.getString("adder_id");
      String adderName = item.getString("adder_name");
      String adderAvatar = item.getString("adder_avatar");
      
      String adderCity = item.getString("adder_city");
      posterTagView.setText(adderCity);
      
      itemPosterView.setText(adderName);
      // The same author id goes onto the name, post count, see-all and photo views so that
      // activityListener can open the author's home page from any of them.
      itemPosterView.setTag(posterId);
      posterPostsView.setTag(posterId);
      seeAllPostsView.setTag(posterId);
      
      if (!Utils.isNullOrEmpty(adderAvatar)) 
      {
        try
        {
          // A Glide failure is caught so the rest of the header still renders; the photo view
          // keeps its layout image.
          Glide.with(context).load(adderAvatar).into(posterPhotoView);
        }
        catch (Exception x)
        {
          ;
        }
      }
      posterPhotoView.setTag(posterId);
      
      String followed = item.getString("followed");
      // Only 1 switches to the followed look; any other value leaves the button as the layout
      // defines it.
      int followedT = Utils.toIntValue(followed);
      if (followedT == 1) 
      {
        followPosterView.setText(getResources().getString(R.string.followed));
        followPosterView.setBackgroundResource(R.drawable.border_light_grey);
        followPosterView.setTextColor(getResources().getColor(R.color.dark_grey));
      }
      
      // The description is escaped first so its text cannot form tags, then each newline becomes
      // <br/>. For example, "a<b" then newline then "c" ends up as the escaped "a<b", a <br/>, and
      // "c". After that, each link found by Utils.parseUrlLink is replaced with its formatUrlLink
      // form, and Utils.addCss wraps the result.
      itemDetail = Utils.escapeHtml(item.getString("desc"));
      itemDetail = itemDetail.replaceAll("\n", "<br/>");
      //Url link
      List<String> urlLinkList = Utils.parseUrlLink(itemDetail);
      if (urlLinkList != null && urlLinkList.size() > 0) 
      {
        for (String urlLink : urlLinkList) 
        {
          String formatUrlLink = Utils.formatUrlLink(urlLink);
          itemDetail = itemDetail.replace(urlLink, formatUrlLink);
        }
      }
      
      itemDetail = Utils.addCss(itemDetail);
      initCommonWebView(itemTextView, windowWidth);
      // WEBSITE_ROOT is the base URL, so relative links and image paths in the description resolve
      // against the site.
      itemTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, itemDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
      // The interface name "imagelistener" must match window.imagelistener in the script injected
      // by WebViewClientMonitor.addImageClickListner; the object gets the item id and the final
      // HTML.
      itemTextView.addJavascriptInterface(new JavascriptInterface(this, ""+itemId, itemDetail), "imagelistener");
      // Routes navigation and page events to WebViewClientMonitor, which opens links in
      // WebPageActivity and adds image click handlers.
      itemTextView.setWebViewClient(new WebViewClientMonitor()); 

      String tags = item.getString("tags");
      itemTagsBoxView.setText(tags);
      
      String viewCount = item.getString("view_count");
      itemReadsCountView.setText(viewCount);
      
      // The icon can only turn on here; it keeps the layout image when liked is false.
      if (liked) 
      {
        itemLikeIconView.setImageResource(R.drawable.good_on);
      }
      
      String likeCount = item.getString("likers_count");
      // Sets the baseline that likeItemHandler compares against.
      itemLikeCount = Utils.toIntValue(likeCount);
      itemLikesCountView.setText(""+itemLikeCount);
      itemStatsView.setVisibility(View.VISIBLE);

      String repliesCountT = item.getString("replies_count");
      // The count is shown only when positive; zero leaves repliesCountView as the layout has it.
      itemCommentCount = Utils.toIntValue(repliesCountT);
      if (itemCommentCount > 0) 
      {
        repliesCountView.setText(""+itemCommentCount);
        repliesCountView.setVisibility(View.VISIBLE);
      } 
      
      if (faved) 
      {
        favItemBtnView.setImageResource(R.drawable.wish_on);
        favIconView.setImageResource(R.drawable.wish_on);
      }
      
      String videoUrl = item.getString("video_url");
      // A non-empty "video_url" reveals the video box through setItemVideo.
      if (!Utils.isNullOrEmpty(videoUrl)) 
      {
        this.setItemVideo(videoUrl);
      }
      
      String favCount = item.getString("favers_count");
      // Sets the baseline that addItemToFavHandler compares against.
      itemFavCount = Utils.toIntValue(favCount);

      itemFooterView.setVisibility(View.VISIBLE);
      
      String cat = item.getString("cat");
      if (!Utils.isNullOrEmpty(cat)) 
      {
        itemCatsView.setText(cat);
      }
      
      // Each location part is shown only when non-empty, so the item can show any mix of province,
      // address and neighbourhood.
      String province = item.getString("province");
      if (!Utils.isNullOrEmpty(province)) 
      {
        itemLocHeaderView.setText(province);
        itemLocHeaderView.setVisibility(View.VISIBLE);
      } 
      String address = item.getString("address");
      if (!Utils.isNullOrEmpty(address)) 
      {
        itemLocView.setText(address);
        itemLocView.setVisibility(View.VISIBLE);
      } 
      String neighborhoods = item.getString("neighborhoods");
      if (!Utils.isNullOrEmpty(neighborhoods)) 
      {
        itemNeighborView.setText(neighborhoods);
        itemNeighborView.setVisibility(View.VISIBLE);
      } 
      // Both keys still have to exist: a missing "lat" or "lon" makes getString throw, and
      // "on_shelf" below is then never read.
      String lat = item.getString("lat");
      String lon = item.getString("lon");
      if (!Utils.isNullOrEmpty(lat) && !Utils.isNullOrEmpty(lon)) 
      {

      }
      
      // Read last, so any earlier missing key leaves onShelf at its previous value.
      String onShelfT = item.getString("on_shelf");
      onShelf = Utils.toIntValue(onShelfT);
    }
    catch (Exception x)
    {
      
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Action 0 is KeyEvent.ACTION_DOWN; the back key closes this screen on press and is consumed,
    // so the default handling does not run as well.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == 0))
    {
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Adds one full-width row for each of the first min(photo count, BIG_PHOTOS_LIST_SIZE) photos.
   * For example, 3 photos give 3 rows and 8 photos give 5. Each row loads "url_normal" and opens
   * ItemPhotoGalleryActivity at its index. A JSON error is swallowed and leaves the rows already
   * added.
   */
  private void listItemPhotos(String itemPhotosStr)
  {
    if (Utils.isNullOrEmpty(itemPhotosStr)) {  return;}
    
    itemBigPhotosBoxView.setVisibility(View.VISIBLE);
    
    try
    {
      JSONArray itemPhotoArr = new JSONArray(itemPhotosStr);
      
      int displayPhotoNum = -1;
      if (itemPhotoArr.length() < BIG_PHOTOS_LIST_SIZE)
      {
        displayPhotoNum = itemPhotoArr.length();
      }
      else
      {
        displayPhotoNum = BIG_PHOTOS_LIST_SIZE;
      }
        
      for (int i=0; i < displayPhotoNum; i++) 
      {
          View emptyView = View.inflate(context, R.layout.row_img_box, null);
          ImageView photoView = (ImageView) emptyView.findViewById(R.id.itemPhoto);
          JSONObject photoItem = itemPhotoArr.getJSONObject(i);
          String url = photoItem.getString("url_normal");
          loadImage(photoView, url);
 
          // A final copy of the loop index, because the anonymous listener can only capture
          // effectively final locals.
          final int index1 = i;
          
          photoView.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View paramView)
            {
              Bundle bundle = new Bundle();
              bundle.putString("item_id", "" + itemId);
              bundle.putString("start", "" + index1);
              Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
              intent.putExtras(bundle);
              startActivity(intent);
            }
          });
          
          // Inserting at index i keeps the rows in array order.
          itemBigPhotosBoxView.addView(emptyView, i);
      }
    }
    catch (Exception x)
    {
    }
  }
  
  /**
   * Glide loads the video URL into the thumbnail view, and tapping the box opens
   * ItemVideoGalleryActivity with the same URL.
   */
  private void setItemVideo(final String itemVideo)
  {
    Glide.with(this).load(itemVideo).into(videoItemView);
    videoItemBoxView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramView)
      {
        Bundle bundle = new Bundle();
        bundle.putString("video_url", itemVideo);
        Intent intent = new Intent(context, ItemVideoGalleryActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
      }
    });
    itemVideosBoxView.setVisibility(View.VISIBLE);
  }
  
  /**
   * Lays out the photos after the first BIG_PHOTOS_LIST_SIZE in rows of three, each cell opening
   * the gallery at its own overall index. For example, with 9 photos and 2 rows from
   * Utils.calRowSize, row 0 shows indices 5, 6 and 7, while row 1 shows 8 and hides its second and
   * third cells.
   */
  private void listItemThumbPhotos(String itemThumbPhotosStr)
  {
    if (Utils.isNullOrEmpty(itemThumbPhotosStr)) {  return;}
    
    try
    {
      JSONArray itemThumbPhotosArr = new JSONArray(itemThumbPhotosStr);

      // Counts the photos beyond the big rows; zero or below means the grid stays hidden.
      int thumbPhotosListSize = itemThumbPhotosArr.length() - BIG_PHOTOS_LIST_SIZE;
      if ( thumbPhotosListSize > 0)
      {
        itemPhotosBoxView.setVisibility(View.VISIBLE);
        int rowSize = Utils.calRowSize(thumbPhotosListSize, THUMB_PHOTOS_COLUMN_SIZE);
                
        for (int i=0; i < rowSize; i++) 
        {
          View emptyView = View.inflate(context, R.layout.row_3cols_box, null);
          ImageView photo1View = (ImageView) emptyView.findViewById(R.id.itemPhoto1);
          // Row i starts at overall index i×3+5, for example 5, 8, 11.
          int resIndex = i * THUMB_PHOTOS_COLUMN_SIZE + BIG_PHOTOS_LIST_SIZE;
          
          JSONObject photoItem = itemThumbPhotosArr.getJSONObject(resIndex);
          String url = photoItem.getString("url_normal");
          loadImage(photo1View, url);
          
          final int index1 = resIndex;
          photo1View.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View paramView)
            {
              Bundle bundle = new Bundle();
              bundle.putString("item_id", "" + itemId);
              bundle.putString("start", "" + index1);
              Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
              intent.putExtras(bundle);
              startActivity(intent);
            }
          });
         
          ImageView photo2View = (ImageView) emptyView.findViewById(R.id.itemPhoto2);
          // A cell past the end is made INVISIBLE rather than GONE, so the row keeps its
          // three-column spacing. Unlike the first cell, which loads "url_normal" as given, this
          // cell reads "url" and prefixes WEBSITE_ROOT.
          if (itemThumbPhotosArr.length() <= resIndex+1) 
          {
            photo2View.setVisibility(View.INVISIBLE);
          }
          else 
          {
            String photo2 = itemThumbPhotosArr.getJSONObject(resIndex+1).getString("url");
            loadImage(photo2View, LesConst.WEBSITE_ROOT + photo2);
            
            final int index2 = resIndex+1;
            photo2View.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View paramView)
              {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "" + itemId);
                bundle.putString("start", "" + index2);
                Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
              }
            });
          }
          
          ImageView photo3View = (ImageView) emptyView.findViewById(R.id.itemPhoto3);
          // Same rule for the third cell, at overall index resIndex+2.
          if (itemThumbPhotosArr.length() <= resIndex+2) 
          {
            photo3View.setVisibility(View.INVISIBLE);
          }
          else 
          {
            String photo3 = itemThumbPhotosArr.getJSONObject(resIndex+2).getString("url");
            loadImage(photo3View, LesConst.WEBSITE_ROOT + photo3);
            
            final int index3 = resIndex+2;
            photo3View.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View paramView)
              {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "" + itemId);
                bundle.putString("start", "" + index3);
                Intent intent = new Intent(context, ItemPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
              }
            });
          }
         
          // Inserting at index i keeps the grid rows in order.
          itemPhotosBoxView.addView(emptyView, i);
        }
      }
    }
    catch (Exception x)
    {
    }
  }
  
  /**
   * Builds the first page of comment rows from the item's "comments" array and adds them in order.
   * The more link is shown when the total count is larger than the number of rows returned. A
   * parse error toasts its message.
   */
  private void listItemComments(String jsonArrayStr)
  {
    if (Utils.isNullOrEmpty(jsonArrayStr)) { return; }
    commentListBoxView.setVisibility(View.VISIBLE);

    try
    {
      JSONArray commentsArr = new JSONArray(jsonArrayStr);
      
      if (itemCommentCount > commentsArr.length()) 
      {
        moreCommentsView.setVisibility(View.VISIBLE);
      }
      
      CommunityCommentItemAdapter commentAdapter = new CommunityCommentItemAdapter(
        context,
        activityListener,
        commentsArr);
      
      ArrayList<View> commentList = commentAdapter.getViews();
      if ((commentList != null) && (commentList.size() > 0))
      {
        for (int i = 0; i < commentList.size(); i++)
        {
          View dynamicView = commentList.get(i);
          commentListBoxView.addView(dynamicView, i);
        }
      }
    }
    catch (Exception x)
    {
      Toast.makeText(context, x.getMessage(), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Parses the reply to a new post and puts only the first resulting row at index 0, above the
   * existing comments; errors are swallowed.
   */
  private void insertCommentView(String jsonArrayStr)
  {
    if (Utils.isNullOrEmpty(jsonArrayStr)) { return; }
    commentListBoxView.setVisibility(View.VISIBLE);

    try
    {
      JSONArray commentsArr = new JSONArray(jsonArrayStr);
      CommunityCommentItemAdapter commentAdapter = new CommunityCommentItemAdapter(
              context,
              activityListener,
              commentsArr);
      
      ArrayList<View> commentList = commentAdapter.getViews();
      if ((commentList != null) && (commentList.size() > 0))
      {
        commentListBoxView.addView(commentList.get(0), 0);
      }
    }
    catch (Exception x)
    {
    }
  }
  
  /**
   * Blocking call to "/tweets/addfavorite" on a new thread whose reply goes to
   * addItemToFavHandler; the handler works out the resulting state from the returned count.
   */
  private void favItem() 
  {
    new Thread()
    {
      public void run()
      {
        String webUrl = null;
        
        Map<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("item_id", "" + itemId);
        webUrl = LesConst.WEB_SERVICE_ROOT + "/tweets/addfavorite";
        
        String responseString = new RequestWS().request(
            context, reqMap, webUrl);
        
        Message m = new Message();
        MsgWrapper.wrap(responseString, m);
        addItemToFavHandler.sendMessage(m);
      } 
    }.start();
  }

  /**
   * Blocking call to "/tweets/like" on a new thread whose reply goes to likeItemHandler; the icon
   * is chosen there from the returned count.
   */
  private void likeItem()
  {
    new Thread()
    {
      public void run()
      {
        String webUrl = null;

        Map<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("item_id", "" + itemId);
        webUrl = LesConst.WEB_SERVICE_ROOT + "/tweets/like";
        
        String responseString = new RequestWS().request(
            context, reqMap, webUrl);
        
        Message m = new Message();
        MsgWrapper.wrap(responseString, m);
        
        likeItemHandler.sendMessage(m);
      } 
    }.start();
  }
  
  /**
   * Checks the reply text, then posts it to "/tweets/addtweetreply" on a new thread;
   * commentHandler gets the result.
   */
  public void submitComment()
  {
    final String commentInp = replyInpView.getText().toString().trim();
    // The text is trimmed before the length check, so for example "a " becomes "a" and is rejected
    // with the two-character message.
    if (Utils.isNullOrEmpty(commentInp) || (commentInp.length() < 2))
    {
      Toast.makeText(context, "评论内容最少2个字符", Toast.LENGTH_LONG).show();
    }
    else
    {
      // Blocks a second send until commentHandler makes the button clickable again.
      postReplyView.setClickable(false);
      
      try
      {
        new Thread()
        {
          public void run()
          {
            // Looper.prepare gives this thread a looper of its own. Calling quit before loop makes
            // loop return at once, so the thread ends after sending.
            Looper.prepare();
            
            String webUrl = null;

            Map<String, String> reqMap = new HashMap<String, String>();
            
            reqMap.put("item_id", "" + itemId);
            reqMap.put("detail", "" + commentInp);
            webUrl = LesConst.WEB_SERVICE_ROOT + "/tweets/addtweetreply";

            String responseString = new RequestWS().request(context, reqMap, webUrl);
            
            Message m = new Message();
            MsgWrapper.wrap(responseString, m);
            commentHandler.sendMessage(m);
            Looper.myLooper().quit();
            
            Looper.loop();
          }  
        }.start();
      }
      catch (Exception x)
      {
        x.printStackTrace();
      }
    }
  }
  
  /**
   * Sends commentToDel as "rid" to "/tweets/removetweetreply" on a new thread, and closes the
   * confirm dialog without waiting for delCommentHandler.
   */
  public void delComment()
  {
    try
    {
      new Thread()
      {
        public void run()
        {
          String webUrl = null;

          Map<String, String> reqMap = new HashMap<String, String>();
          reqMap.put("rid", "" + commentToDel);
          webUrl = LesConst.WEB_SERVICE_ROOT + "/tweets/removetweetreply";

          String responseString = new RequestWS().request(context, reqMap, webUrl);
          
          Message m = new Message();
          MsgWrapper.wrap(responseString, m);
          delCommentHandler.sendMessage(m);
        }  
      }.start();
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
    
    delComfirmDialogView.cancel();
  }
  
  @SuppressLint("InflateParams")
  private void popupComfirmDialog()
  {
    View view = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);

    if (delComfirmDialogView == null)
    {
      delComfirmDialogView = new CommonDialog(context, view);
    }

    TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
    delCancel.setOnClickListener(activityListener);
    TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
    delConfirm.setOnClickListener(activityListener);

    delComfirmDialogView.show();
  } 
  
  /**
   * Advances commentStart by one page before checking, so it names the page about to be requested.
   * If it has reached itemCommentCount, the link hides and nothing is sent; otherwise
   * "/tweets/tweetreplies" is asked for LesConst.TOP_15 rows from that offset.
   */
  public void moreComments()
  {
    commentStart += LesConst.TOP_15;
    
    if (commentStart >= itemCommentCount) 
    {
      moreCommentsView.setVisibility(View.GONE);
      return;
    }
    
    try
    {
      new Thread()
      {
        public void run()
        {
          String webUrl = null;

          Map<String, String> reqMap = new HashMap<String, String>();
          reqMap.put("item_id", "" + itemId);
          reqMap.put("s", "" + commentStart);
          reqMap.put("l", "" + LesConst.TOP_15);
          webUrl = LesConst.WEB_SERVICE_ROOT + "/tweets/tweetreplies";

          String responseString = new RequestWS().request(context, reqMap, webUrl);
          
          Message m = new Message();
          MsgWrapper.wrap(responseString, m);
          moreCommentsHandler.sendMessage(m);
        }  
      }.start();
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
  }

  /**
   * These lifecycle overrides only pass through to the base class.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }
  
  /**
   * Worker thread that loads the item and then its related items, started once from onCreate.
   */
  class PullThread extends Thread
  {
    public PullThread()
    {
      ;
    }

    public void run()
    {
      // Looper.prepare gives this thread a looper; quit before loop lets loop return at once so
      // the thread can finish.
      Looper.prepare();
      
      Message m = new Message();
      //用线程网络连接
      pullData(m);
      // The item reply is posted before related items are requested, so the main content can
      // render while the second request is still running.
      respHandler.sendMessage(m);
      
      loadRelItems();
      Looper.myLooper().quit();

      Looper.loop();
    }
  }
  
  /**
   * WebViewClient for the description view: it sends link taps to WebPageActivity, enables
   * JavaScript as each page starts, and adds image click handlers when it finishes.
   */
  class WebViewClientMonitor extends WebViewClient {
    private WebView view;
    public WebViewClientMonitor() {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {// 页面跳转
        Bundle bundle = new Bundle();
        if (url.indexOf("/redir") != -1) {
          String ruUrl = url.replace(LesConst.WEBSITE_ROOT + "redir?url=","");
          ruUrl = Utils.decodeUTF8(ruUrl);
          url = ruUrl;
        }
        bundle.putString("url", Utils.filterHttp(url));
        
        Intent intent = new Intent(context, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        
        return true;
    }

    public void onSelectionStart(WebView view) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // 页面下载完毕
        super.onPageFinished(view, url);
        // The view must be stored by onPageStarted first, because the injected script runs through
        // that stored reference.
        addImageClickListner();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // 页面开始下载
        this.view = view;
        this.view.getSettings().setJavaScriptEnabled(true);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        // 网页下载出错
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
    
    /**
     * Injects a script that gives every img element an onclick calling
     * window.imagelistener.openImage with the image's src.
     */
    private void addImageClickListner() {
      // 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，在还是执行的时候调用本地接口传递url过去
      this.view.loadUrl("javascript:(function(){" +
      "var objs = document.getElementsByTagName(\"img\"); " +
      "for(var i=0;i<objs.length;i++)  " + 
      "{" +
          "    objs[i].onclick=function()  " + 
          "    {  " + 
          "        window.imagelistener.openImage(this.src);  " +
          "    }  " + 
      "}" +
      "})()");
    }
  }
  
  /**
   * Reads the JSON array under "rl" and adds one JsonRowProductListAdapter view per entry to the
   * flipper, which then starts cycling through them. The flipper is made visible before parsing,
   * so it stays visible even if parsing fails. Clicks go to the inherited rootActivityListener,
   * not activityListener.
   */
  private void parseAppPromotions(Bundle bundle)
  {
    String proList = bundle.getString("rl");

    if (!Utils.isNullOrEmpty(proList))
    {
      resultsBox4TopView.setVisibility(View.VISIBLE);
      try
      {
        JSONArray array = new JSONArray(proList);
        JsonRowProductListAdapter promoAdapter = new JsonRowProductListAdapter(
            context, 
            rootActivityListener, 
            array,
            false,
            true
        );

        promoAdapter.addViews();
        List<View> promoViews = promoAdapter.getItems();

        if (promoViews != null && promoViews.size() > 0) 
        {
          for (int i = 0; i < promoViews.size(); i ++)
          {
            View dynamicView = promoViews.get(i);
            
            resultsBox4TopView.addView(dynamicView);
          } 
        }
        
        resultsBox4TopView.startFlipping();
      }
      catch (Exception x)
      {
        x.printStackTrace();
      }
    }   
  }
  
  /**
   * Posts a report with type "story", this itemId and the reason text to "/profile/addflag" on a
   * new thread with a looper of its own; postReportDataHandler shows the outcome.
   */
  private void submitReportData(final String detail)
  {
    new Thread()
    {
      public void run()
      {
        Looper.prepare();

        String webUrl = null;

        Map<String, String> reqMap = new HashMap<String, String>();

        reqMap.put("item_id", "" + itemId);
        reqMap.put("type", "story");
        reqMap.put("detail", "" + detail);
        webUrl = LesConst.WEB_SERVICE_ROOT + "/profile/addflag";

        String responseString = new RequestWS().request(context, reqMap, webUrl);

        Message m = new Message();
        MsgWrapper.wrap(responseString, m);

        postReportDataHandler.sendMessage(m);
        Looper.myLooper().quit();

        Looper.loop();
      }
    }.start();
  }
  
  @SuppressLint("InflateParams")
  private void popupFlagDialog()
  {
    View.OnClickListener oclickListener = new View.OnClickListener()
    {
        
      @Override
      public void onClick(View v)
      {
        flagDialogView.dismiss();
        String reason = (String) v.getTag();
        submitReportData(reason);
      }
    };

    View view = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
    
    if (flagDialogView == null)
    {
      flagDialogView = new CommonDialog(context, view);
    }
    
    RelativeLayout option1 = (RelativeLayout) flagDialogView.findViewById(R.id.opt1);
    option1.setOnClickListener(oclickListener);
    RelativeLayout option2 = (RelativeLayout) flagDialogView.findViewById(R.id.opt2);
    option2.setOnClickListener(oclickListener);
    RelativeLayout option3 = (RelativeLayout) flagDialogView.findViewById(R.id.opt3);
    option3.setOnClickListener(oclickListener);
    RelativeLayout option4 = (RelativeLayout) flagDialogView.findViewById(R.id.opt4);
    option4.setOnClickListener(oclickListener);
    RelativeLayout option5 = (RelativeLayout) flagDialogView.findViewById(R.id.opt5);
    option5.setOnClickListener(oclickListener);
    
    LinearLayout innerWrapper = (LinearLayout) flagDialogView.findViewById(
        R.id.closePopupInnerWrapper);
    innerWrapper.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramView)
      {
        flagDialogView.dismiss();
      }
    });
    
    flagDialogView.show();
  }
  
  /**
   * Sends posterId to "/users/item/follow" on a new thread. followPosterHandler sets the button
   * from the returned "followed" value, not from a local toggle.
   */
  public void followPoster()
  {
    new Thread()
    {
      public void run()
      {
        String webUrl = null;

        Map<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("user_id", "" + posterId);
        webUrl = LesConst.WEB_SERVICE_ROOT + "/users/item/follow";

        String responseString = new RequestWS().request(context, reqMap, webUrl);
        
        Message m = new Message();
        MsgWrapper.wrap(responseString, m);
        followPosterHandler.sendMessage(m);
      }  
    }.start();
  }
  
  /**
   * Binds the reply bar. A hint field (replyEntry) opens the real input box on focus, and the send
   * button is enabled only while the input has text.
   */
  protected void inflateReplyBar()
  {
    replyHintBoxView = (FrameLayout) findViewById(R.id.replyHintBox);
    replyInpBoxView = (FrameLayout) findViewById(R.id.replyInpBox);
    
    replyInpView = (EditText) findViewById(R.id.replyInp);
    // Focus is requested up front, so the focus listener below first fires when that focus is
    // lost.
    replyInpView.requestFocus();
    replyInpView.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        // Losing focus swaps the input box back for the hint bar.
        if (!hasFocus)
        {
          replyInpBoxView.setVisibility(View.GONE);
          replyHintBoxView.setVisibility(View.VISIBLE);
        }
      }
    });
    
    postReplyView = (TextView) findViewById(R.id.postReply);
    postReplyView.setOnClickListener(activityListener);
    
    replyInpView.addTextChangedListener(new TextWatcher()
    {
      // The CharSequence passed to beforeTextChanged; afterTextChanged uses its length to decide
      // whether sending is possible.
      private CharSequence temp;
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after)
      {
        temp = s;
      }

      @Override
      public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
      {
      }

      @Override
      public void afterTextChanged(Editable paramEditable)
      {
        // An empty input greys out the send button and makes it unclickable; any text makes it
        // primary-coloured and clickable.
        if(temp.length() <= 0)
        {
          postReplyView.setBackgroundResource(R.drawable.border_light_grey_radius);
          postReplyView.setTextColor(getResources().getColor(R.color.grey));
          postReplyView.setClickable(false);
        }
        else
        {
          postReplyView.setBackgroundResource(R.drawable.border_primary_btn_radius);
          postReplyView.setTextColor(getResources().getColor(R.color.white));
          postReplyView.setClickable(true);
        }
      }
      
    });
    
    EditText replyEntry = (EditText) findViewById(R.id.replyEntry);
    replyEntry.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        // Focusing the hint opens the input box and keyboard for a logged-in user; otherwise the
        // login popup appears and the input stays hidden.
        if(hasFocus)
        {
          if (AppConst.userState.isLoggedIn())
          {
            replyInpBoxView.setVisibility(View.VISIBLE);
            replyHintBoxView.setVisibility(View.GONE);
            replyInpView.requestFocus();
            
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);//调用系统输入法 
          }
          else
          {
            popupLoginWindow(null); 
          }
        }
        else
        {
          // Losing focus while the input box is hidden toggles the keyboard, here to close it, but
          // only when an input method is active.
          if (replyInpBoxView.getVisibility() == View.GONE)
          {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if ( inputMethodManager.isActive() ){  
              inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);//关闭软键盘  
            }
          }
        }
      }
    });
    
    replyInpBoxView.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        // Losing focus hides the input box and toggles the keyboard.
        if (!hasFocus)
        {
          replyInpBoxView.setVisibility(View.GONE);
          
          InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);//调用系统输入法 
        }
      }
    });
    
    repliesCountView = (TextView) findViewById(R.id.repliesCount);
    
    replyBtnView = (ImageView) findViewById(R.id.replyBtn);
    replyBtnView.setOnClickListener(activityListener);
    
    shareBtnView = (ImageView) findViewById(R.id.shareBtn);
    shareBtnView.setOnClickListener(activityListener);
  }
  
  
  /**
   * Html.ImageGetter that returns null at once and fetches the image in the background; the
   * fetched drawable is handed to shareTo, not put back into the TextView.
   */
  protected class URLImageGetter implements Html.ImageGetter {  
    Context context;  
    TextView textView;
      
    public URLImageGetter(Context context, TextView textView) {  
        this.context = context;  
        this.textView = textView;  
    }  
      
    public Drawable getDrawable(String source) {
      ImageGetterAsyncTask urlImageGetter = new ImageGetterAsyncTask();
      urlImageGetter.execute(source);
      return null;  
    } 
    
    /**
     * Bounds are the display width by three quarters of it. For example, a display 1080 wide gives
     * a 1080 by 810 rectangle.
     */
    public Rect getDefaultImageBounds(Context context) {  
      WindowManager wm = ((Activity) context).getWindowManager();  
      final int textWidth = wm.getDefaultDisplay().getWidth();  
      final int textHeight = textWidth *3 /4;  
      Rect rect = new Rect(0, 0, textWidth, textHeight);  
      return rect;  
    }  
    
    /**
     * Fetches on a background thread and calls shareTo on completion only when a drawable came
     * back.
     */
    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{  
      @Override  
      protected void onPostExecute(Drawable result) {
        if (result != null)
          shareTo(result);
      }  

      @Override  
      protected Drawable doInBackground(String... params) {
        Drawable drawable = fetchDrawable(params[0]);  
        return drawable;  
      }

      /**
       * Downloads the URL, converts it to a bitmap through ImageUtil and maxZoom, then wraps it
       * again as a BitmapDrawable. Any exception returns null.
       */
      public Drawable fetchDrawable(String urlString) {  
          Drawable drawable = null;
          InputStream is = null;  
          try {  
            URL url = new URL(urlString);  
            is = url.openStream();
              
            drawable = Drawable.createFromResourceStream(context.getResources(), null, is,"", null);
            Bitmap photo = ImageUtil.drawableToBitmap(drawable);
            maxZoom(photo);
            
            drawable = new BitmapDrawable(getResources(), photo);
          } catch (Exception e) {  
              return null;  
          }  
            
          Rect rect = getDefaultImageBounds(context);  
          int textWidth =  rect.width();  
          int textHeight =  rect.height();
              
          // 计算缩放比例：取宽、高两个方向上较大的比例
          double widthRatio = (double) drawable.getIntrinsicWidth() / textWidth;
          double heightRatio = (double) drawable.getIntrinsicHeight() / textHeight;
          // The larger of the two ratios keeps the image inside both limits, and a divisor below 1
          // is raised to 1 so small images are never enlarged. For example, in a 1080 by 810 box a
          // 2160 by 1080 image has ratios 2.0 and 1.33, so it becomes 1080 by 540, while a 500 by
          // 300 image stays as it is.
          double divisor = (widthRatio > heightRatio) ? widthRatio : heightRatio;
          // 不放大
          if(divisor < 1){
            divisor = 1;
          }
          drawable.setBounds(
              0, 
              0, 
              (int)(drawable.getIntrinsicWidth() / divisor), 
              (int)(drawable.getIntrinsicHeight() / divisor));
            
          return drawable;  
      }  
    }  
  }
  
  /**
   * Shares the title and the product page link as plain text through a chooser titled "分享至", with
   * the same text in EXTRA_TEXT, "sms_body" and "Kdescription" so different targets can pick it
   * up. FLAG_ACTIVITY_NEW_TASK is set, and a failure to start the chooser is only printed.
   */
  private void shareTo(Drawable result)
  {
    String title = itemTitleView.getText().toString();
    String itemUrl = LesConst.WEBSITE_ROOT + "resourcehunterws/ws/h5/_product?pro_id=" + itemId;

    String newDescription = "「源狩产品推荐」" + title + " " + itemUrl;
    
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_SUBJECT, title);  
    intent.putExtra(Intent.EXTRA_TEXT, newDescription);
    intent.putExtra("sms_body", newDescription);
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("Kdescription", newDescription);

    intent.setType("text/plain");

    try
    {
      startActivity(
          Intent.createChooser(intent, "分享至")
      );
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
  }
}
