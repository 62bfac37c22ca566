/*
 * Backs a grid of local image paths for picking photos, decoding thumbnails through
 * NativeImageLoader and opening PhotoActivity when an image is tapped. Picks live in a
 * LinkedHashMap from list position to true that this adapter owns. A pick is refused once the
 * picks alone reach ProductEditState.MAX_TASK_PHOTO_COUNT. The count shown in the activity's
 * photoTip view adds the photos in AppConst.proEditState and is shown over
 * ProductEditState.MAX_PHOTO_COUNT.
 */
package com.xyz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.PhotoActivity;
import com.xyz.resourcehunter.R;
import com.xyz.state.ProductEditState;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContractPhotoAdapter extends BaseAdapter {

    protected LayoutInflater mInflater;  
    private Context context = null;
    private List<String> list;
    private GridView mGridView;
    // 保存图片显示时需要的一些尺寸信息  
    private Point mPoint = new Point(0, 0);
    /**
     * Keys are list positions, and only true values are stored; unpicking removes the key.
     */
    private HashMap<Integer,Boolean> mSelectMap = new LinkedHashMap<Integer,Boolean>();
	
    public ContractPhotoAdapter(Context pContext, List<String> list, GridView mGridView)    {
    	this.context = pContext;
		this.list = list; 
		this.mGridView = mGridView;
        mInflater = LayoutInflater.from(pContext);  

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
		
		final String path =list.get(position);
		final ViewHolder viewHolder;  
        // A cell is inflated and its views cached in a ViewHolder only when no recycled view is
        // offered; otherwise the holder comes back from the view's tag.
        if(convertView == null) {  
            convertView = mInflater.inflate(R.layout.grid_child_item, null);  
            viewHolder = new ViewHolder();  
            viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_image); 
            viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
            viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
            viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override  
                public void onMeasureSize(int width, int height) {  
                    mPoint.set(width, height);  
                }  
            });  
            convertView.setTag(viewHolder);  
        } else {  
            viewHolder = (ViewHolder)convertView.getTag();
            // A recycled cell is reset to the placeholder first, so it does not briefly show the
            // bitmap of the path it showed before.
            viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);  
        }  
          
        // The path tag is how the load callback finds this cell again. A recycled cell gets its
        // new path here, so a late bitmap for the old path finds no view.
        viewHolder.mImageView.setTag(path); 
        

        // Both buttons are set from the map on each bind, since a recycled cell may carry another
        // position's state.
        boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
        viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
        viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
        viewHolder.pickedBtnView.setText(picked ? "✓" : "");

        viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the pending picks count here. For example, with a limit of 9 and 9 picked,
				// the tenth tap shows a toast in which every letter n of the string resource is
				// replaced with the limit.
				int totalPhoto = getSelectItems().size();
				if(totalPhoto >= ProductEditState.MAX_TASK_PHOTO_COUNT) {
					Toast.makeText(context, context.getString(R.string.photo_n_max).replace("n", ""+ProductEditState.MAX_TASK_PHOTO_COUNT), Toast.LENGTH_SHORT).show();
					return;
				}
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

				// Removing the key rather than storing false keeps getSelectItems and the counter
				// in step.
				mSelectMap.remove(position);
				changeSelectItems();
			}
        	
        });
        
        
        
        // 利用NativeImageLoader类加载本地图片  
        Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(  
        		path, mPoint, new NativeImageLoader.NativeImageCallBack() {
					@Override
					public void onImageLoader(Bitmap bitmap, String path) {
						ImageView mImageView = (ImageView) mGridView.findViewWithTag(path);
		                if (bitmap != null && mImageView != null){  
		                	mImageView.setImageBitmap(bitmap);
		                }  
					}


         });
          
         if (bitmap != null){  
        	 viewHolder.mImageView.setImageBitmap(bitmap);  
         } else {  
        	 viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);  
         }  
         
         viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the image opens PhotoActivity with the path under the key "path".
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				Intent intent = new Intent(context, PhotoActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}

          });
          
        return convertView;  
	}
	
    public static class ViewHolder {  
        
        public MyImageView mImageView;  
        
        public TextView unpickedBtnView, pickedBtnView;

    } 




	/**
	 * Plays a 150 ms pop on the view, scaling both axes from half size up to 1.3 and back to 1.0.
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

    public void changeSelectItems() {
    	// The context must be an Activity holding a photoTip view. The tip shows photos already in
    	// the edit state plus current picks over the photo maximum; for example, 3 stored and 2
    	// picked gives "5/" followed by the limit.
    	TextView tipView = (TextView)((Activity)context).findViewById(R.id.photoTip);
    	tipView.setText((AppConst.proEditState.getTotalPhotos().size()+getSelectItems().size())+"/"+ProductEditState.MAX_PHOTO_COUNT);
    }

}
