/*
 * Shows a grid of image paths in which each cell has an unpicked and a picked button, and the user
 * may pick at most MAX_PHOTO_COUNT positions. Selection lives in mSelectMap, keyed by position.
 * getView redraws both buttons from that map on every bind, and the click handlers add or remove
 * entries and then call changeSelectItems to write a "count/max" tip into the hosting activity.
 * Thumbnails come from NativeImageLoader at the size held in mPoint, and an asynchronous result is
 * matched back to its cell by the view in mGridView tagged with the same path.
 */
package com.xyz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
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
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.utils.MyImageView;
import com.xyz.utils.NativeImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogoChildAdapter extends BaseAdapter 
{
	private Context context = null;
	/**
	 * The limit is 1, so once one cell is picked, each further pick only shows a toast.
	 */
	private static int MAX_PHOTO_COUNT = 1;
	private List<String> list;
	protected LayoutInflater mInflater;
	/**
	 * One point is shared by all cells. It holds the last measured size and stays (0,0) until some
	 * image view has been measured.
	 */
	private Point mPoint = new Point(0, 0);//用来封装ImageView的宽和高的对象

	private GridView mGridView;
	/**
	 * Insertion order is kept, so getSelectItems returns positions in the order they were picked.
	 */
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	public LogoChildAdapter(Context pContext, List<String> pList, GridView pGridView)
	{
		this.context = pContext;
		this.list = pList;
		this.mGridView = pGridView;
		this.mInflater = LayoutInflater.from(pContext);
	}

	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this does not guard against a null list or a position outside it.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder viewHolder;
		
		final String path = list.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.grid_child_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView
					.findViewById(R.id.child_image);
			viewHolder.unpickedBtnView = (TextView) convertView
					.findViewById(R.id.unpickedBtn);
			viewHolder.pickedBtnView = (TextView) convertView
					.findViewById(R.id.pickedBtn);
			//利用自定义ImageView的回调方法onMeasure来获取ImageView布局之后的宽和高
			viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				@Override
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled cell is reset to the placeholder first, so the previous path's bitmap
			// does not show while the new one loads.
			viewHolder.mImageView
					.setImageResource(R.drawable.friends_sends_pictures_no);
		}

		// Retagging a recycled cell means a late callback for its old path no longer finds it
		// through findViewWithTag.
		viewHolder.mImageView.setTag(path);
		final ViewHolder vd = viewHolder;
		// Boolean.TRUE.equals treats a missing entry (null) as unpicked.
		boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
		viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		viewHolder.pickedBtnView.setText(picked ? "✓" : "");
		viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The limit is checked before the put: with one cell already picked, size 1 >= 1
				// and the toast is shown instead.
				if( getSelectItems().size() >= MAX_PHOTO_COUNT )
				{
					Toast.makeText(context,  "最多只能上传" + MAX_PHOTO_COUNT + "张图", Toast.LENGTH_SHORT).show();
				}
				else
				{
					mSelectMap.put(position, true);
					
					//先隐藏，再显示
					vd.unpickedBtnView.setVisibility(View.GONE);
					vd.pickedBtnView.setVisibility(View.VISIBLE);
					vd.pickedBtnView.setText("✓");
	
					changeSelectItems();
				}
			}
		});
		viewHolder.pickedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vd.unpickedBtnView.setVisibility(View.VISIBLE);
				vd.pickedBtnView.setText("");
				vd.pickedBtnView.setVisibility(View.GONE);
				
				// The entry is removed rather than set to false, so it also drops out of the count
				// that getSelectItems gives.
				mSelectMap.remove(position);
				
				changeSelectItems();
			}
		});

		// Load the image; the callback updates the view tagged with the same path.
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, mPoint, new NativeImageLoader.NativeImageCallBack() {
			@Override
			public void onImageLoader(Bitmap bitmap, String path) {
				ImageView mImageView = (ImageView) mGridView
						.findViewWithTag(path);
				if (bitmap != null && mImageView != null) {
					mImageView.setImageBitmap(bitmap);
				}
			}
		});
		// Show the placeholder until the bitmap is available.
		if (bitmap != null) {
			// A non-null return means the bitmap was available at once; otherwise the callback
			// above fills the view later.
			viewHolder.mImageView.setImageBitmap(bitmap);
		} else {
			viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		return convertView;
	}
	
	 /**
	  * Scales the view on both axes from 0.5 up to 1.3 and settles back at 1.0, all within 150 ms.
	  */
	 private void addAnimation(View view){  
		 float [] values = new float[]{0.5f,0.6f,0.7f,0.8f,0.9f,1f,1.1f,1.2f,1.3f,1.25f,1.2f,1.15f,1.1f,1.0f};
	     AnimatorSet set = new AnimatorSet();  
	     set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", values), ObjectAnimator.ofFloat(view, "scaleY", values));  
	     set.setDuration(150);  
	     set.start();  
	 }  

	/**
	 * Returns the keys whose value is true, in map order. The comparison unboxes each stored
	 * Boolean.
	 */
	public List<Integer> getSelectItems() {
		List<Integer> list = new ArrayList<Integer>();
		for (Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet().iterator(); it
				.hasNext();) {
			Map.Entry<Integer, Boolean> entry = it.next();
			if (true == entry.getValue()) {
				list.add(entry.getKey());
			}
		}

		return list;
	}
	
	private void changeSelectItems()
	{
		// The context must be an ActivityBase whose layout holds R.id.photoTip; the text reads,
		// for example, "1/1".
		TextView photoTipLayout = (TextView) ((ActivityBase)context).findViewById(R.id.photoTip);
		photoTipLayout.setText( getSelectItems().size() + "/" + MAX_PHOTO_COUNT );
	}
	
	/**
	 * Caches the image and both toggle buttons of one cell, so a recycled cell needs no lookups.
	 */
	public static class ViewHolder {
		public MyImageView  mImageView;
		public TextView     pickedBtnView;
		public TextView     unpickedBtnView;
	}
}
