/*
 * Backs a grid of video thumbnails in which each cell can be picked or unpicked for upload. Picks
 * are kept in a map from list position to true. The caller can hand that map in, so the selection
 * outlives this adapter. A pick is refused once the videos already held in AppConst.tweetEditState
 * plus the current picks reach ProductEditState.MAX_VIDEO_COUNT. Every pick or unpick rewrites a
 * count view in the hosting activity through changeSelectItems.
 */
package com.xyz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.tweet.VideoUploadDirItemsActivity;
import com.xyz.state.ProductEditState;
import com.xyz.utils.MyImageView;
import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommunityItemVideoChildAdapter extends BaseAdapter {

    protected LayoutInflater mInflater;  
    private Context context = null;
    private View.OnClickListener activityListener;
    private List<MyVideoBean> list;
    private GridView mGridView;
    private BaseAdapter thisAdapter = this;
    // 保存图片显示时需要的一些尺寸信息  
    private Point mPoint = new Point(0, 0);
    /**
     * Keys are list positions, so the selection refers to places in the list rather than to the
     * videos themselves. The LinkedHashMap keeps them in pick order, which getSelectItemIndex
     * relies on.
     */
    private HashMap<Integer,Boolean> mSelectMap = new LinkedHashMap<Integer,Boolean>();
	
    /**
     * A null selection map keeps the empty one created above. A non-null one is used directly, so
     * picks made here show up in the caller's map.
     */
    public CommunityItemVideoChildAdapter(Context pContext, View.OnClickListener aL, List<MyVideoBean> list, GridView mGridView, HashMap<Integer,Boolean> mSelectMap)    {
    	context = pContext;
    	activityListener = aL;
		this.list = list; 
		this.mGridView = mGridView;
        mInflater = LayoutInflater.from(pContext);  
        if(mSelectMap != null) {
        	this.mSelectMap = mSelectMap;
        }
    }
    

	@Override
	public int getCount() {
        if (list == null) {
            return 0;
        }
        return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// The bean and its path are read first so the click handlers and the image load below can
		// capture them for this position.
		final MyVideoBean bean = list.get(position);
		final String path =bean.getPath();
		final ViewHolder viewHolder;  
        // Rows are recycled: a new cell is inflated and its views are cached in a ViewHolder only
        // once, and later calls reuse the holder stored in the view's tag.
        if(convertView == null) {  
        	convertView = mInflater.inflate(R.layout.grid_child_video_item, null); 
        	viewHolder = new ViewHolder();  
        	viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_video);  
        	viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
        	viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
        	viewHolder.tipTextView = (TextView) convertView.findViewById(R.id.tipText);
            viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override  
                public void onMeasureSize(int width, int height) {  
                    // Records the last measured thumbnail size in a single point shared by all
                    // cells.
                    mPoint.set(width, height);  
                }  
            });  
            convertView.setTag(viewHolder);  
        } else {  
        	viewHolder = (ViewHolder)convertView.getTag();
        }  
          
        // Tagging the image with its bean lets the shared activity listener set below tell which
        // video was clicked.
        viewHolder.mImageView.setTag(bean);  
        // Both buttons are reset on every bind, because a recycled cell may still show the pick
        // state of another position.
        if(Boolean.TRUE.equals(mSelectMap.get(position))) {
        	viewHolder.unpickedBtnView.setVisibility(View.GONE);
        	viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
        	viewHolder.pickedBtnView.setText("✓");
        } else {
        	viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
        	viewHolder.pickedBtnView.setText("");
        	viewHolder.pickedBtnView.setVisibility(View.GONE);
        }
        

        viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Counts the videos already in the edit state plus the pending picks. For example,
				// with one stored video, no picks and a limit of one, 1 + 0 >= 1, so the pick is
				// refused with a toast.
				int totalPhoto = AppConst.tweetEditState.getVideos().size()+getSelectItems().size();
				if(totalPhoto >= ProductEditState.MAX_VIDEO_COUNT) {
					Toast.makeText(context, "最多只能上传1个视频", Toast.LENGTH_SHORT).show();
					return;
				}
				// Only true is ever stored; unpicking removes the key instead of storing false.
				mSelectMap.put(position, true);
				viewHolder.unpickedBtnView.setVisibility(View.GONE);
				viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
				viewHolder.pickedBtnView.setText("✓");
				changeSelectItems();	
			}
        	
        });
        viewHolder.pickedBtnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
				viewHolder.pickedBtnView.setText("");
				viewHolder.pickedBtnView.setVisibility(View.GONE);

				mSelectMap.remove(position);
				changeSelectItems();
			}
        	
        });
        
        
        viewHolder.mImageView.setOnClickListener(activityListener);

        // Glide loads the cell image from the file path, and the duration label is formatted from
        // the bean by Utils.getTimeText.
        Glide.with(context).load(path).into(viewHolder.mImageView);
         viewHolder.tipTextView.setText(Utils.getTimeText(bean.getDuration()));

        return convertView;  
	}

	/**
	 * Reads the duration metadata of the file at path and parses it as an int. parseInt throws if
	 * the retriever yields no duration.
	 */
	private int getVideoDuration(String path) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();

       retr.setDataSource( path);
       String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
       return Integer.parseInt(duration);
	}

	public static class ViewHolder {  
	    
	    
	    public MyImageView mImageView;  
	    
	    public TextView unpickedBtnView, pickedBtnView, tipTextView;

	} 

	/**
	 * Returns whatever ThumbnailUtils produces for the path, which can be null when no frame can
	 * be read.
	 */
	private Bitmap createVideoThumbnail(String videoPath) {
        Bitmap bitmap = null;
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, 1);
        return bitmap;
    }
	
	
	/**
	 * Plays a 150 ms pop on the view: scaleX and scaleY run together through the same values,
	 * growing from half size to 1.3 and easing back to 1.0.
	 */
	private void addAnimation(View view) {
	    float [] values = new float[]{0.5f,0.6f,0.7f,0.8f,0.9f,1.0f,1.1f,1.2f,1.3f,1.25f,1.2f,1.15f,1.1f,1.0f};
	    AnimatorSet set = new AnimatorSet();
	    set.playTogether(
	            ObjectAnimator.ofFloat(view,"scaleX",values),
	            ObjectAnimator.ofFloat(view,"scaleY", values)
	            );
	    set.setDuration(150);
	    set.start();
	}
	
    /**
     * Collects the positions whose value is true, in pick order; an empty map yields an empty
     * list.
     */
    public List<Integer> getSelectItems() {
        List<Integer> list = new ArrayList<Integer>();
        for(Map.Entry<Integer,Boolean> entry:mSelectMap.entrySet()) {
        	if(entry.getValue()) {
        		list.add(entry.getKey());
        	}
        }
        return list;
    }
    
    /**
     * Returns the zero-based place of position index in pick order by counting entries up to and
     * including the match. For picks made at positions 5, 2 and 8, index 2 gives 1. An empty map
     * gives -1, and a position that is not picked gives the map size minus one, the same as the
     * last entry.
     */
    public Integer getSelectItemIndex(int index) {
    	Integer selectIndex = -1;
        for(Map.Entry<Integer,Boolean> entry:mSelectMap.entrySet()) {
        	selectIndex++;
        	if(entry.getKey().intValue() == index) {
        		break;
        	}
        }
        return selectIndex;
    }  

    public void changeSelectItems() {
    	// The context must be a VideoUploadDirItemsActivity holding a videoTip view. The tip shows
    	// stored plus picked videos over the maximum; for example, 0 stored and 1 picked gives
    	// "1/" followed by the limit.
    	TextView tipView = (TextView)((VideoUploadDirItemsActivity)context).findViewById(R.id.videoTip);
    	tipView.setText((AppConst.tweetEditState.getVideos().size()+getSelectItems().size())+"/"+ProductEditState.MAX_VIDEO_COUNT);
    }

}
