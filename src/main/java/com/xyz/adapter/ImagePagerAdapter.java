/*
 * Pages a ViewPager through a caller-supplied list of ImageViews that can be replaced, prepended
 * to or appended to. It follows the same pattern as the FrameLayout pager, with two differences:
 * appending to a null list is ignored, and instantiateItem always detaches an image from any
 * current parent before adding it to the pager at index 0.
 */
package com.xyz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Same pager pattern as above, but with ImageViews.
 */
public class ImagePagerAdapter extends PagerAdapter {
	private List<ImageView> images = null;
	
	public void setImages(List<ImageView> images) {
		this.images = images;
	}
	
	public void prefixImages(List<ImageView> images) {
		// Inserting at index i keeps the new images in their given order ahead of the existing
		// ones. setImages must have supplied a list first.
		for (int i = 0; i < images.size(); i++) {
			this.images.add(i, images.get(i));
		}
	}
	
	public void appendImages(List<ImageView> images) {
		if (this.images != null) {
			this.images.addAll(images);
		}
	}
	
	public ImageView getImage(int position) {
		if (images == null || images.size() == 0) {
			return null;
		}
		return images.get(position);
	}
	
	public int getCount() {
		return images == null ? 0 : images.size();
	}
	
	public boolean isViewFromObject(View view, Object object) {
		// The images themselves serve as the page keys, so identity comparison is enough.
		return view == (ImageView)object;
	}
	
	public Object instantiateItem(ViewGroup container, int position) {
		if (images == null || images.size() == 0) {
			return null;
		} else {
			ImageView imageView = images.get(position);
			// Detaching the image first lets one still attached elsewhere be moved into this pager
			// without the parent-conflict exception.
			if (imageView.getParent() != null) {
				((ViewGroup) imageView.getParent()).removeView(imageView);
			}
			((ViewPager)container).addView(imageView, 0);
			return imageView;
		}
	}
	
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((ImageView)object);
	}
}
