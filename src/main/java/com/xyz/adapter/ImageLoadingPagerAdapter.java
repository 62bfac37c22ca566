/*
 * Pages a ViewPager through a caller-supplied list of FrameLayout pages. The list can be replaced,
 * prepended to or appended to. The same page objects are reused: instantiateItem attaches a page
 * only when it has no parent, and destroyItem detaches it.
 */
package com.xyz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class ImageLoadingPagerAdapter extends PagerAdapter {
	private List<FrameLayout> images = null;
	
	public void setImages(List<FrameLayout> images) {
		this.images = images;
	}
	
	/**
	 * Inserting each page at index i keeps the new pages in their given order, ahead of the
	 * existing ones. For example, [A,B] before [C] gives [A,B,C]. setImages must have supplied a
	 * list first.
	 */
	public void prefixImages(List<FrameLayout> frameLayouts) {
		FrameLayout frameLayout;
		for (int i = 0; i < frameLayouts.size(); i++) {
			frameLayout = frameLayouts.get(i);
			this.images.add(i, frameLayout);
		}
	}
	
	public void appendImages(List<FrameLayout> frameLayouts) {
		this.images.addAll(frameLayouts);
	}
	
	public FrameLayout getImage(int position) {
		if (images == null || images.size() == 0) {
			return null;
		}
		return images.get(position);
	}
	
	public int getCount() {
		return images == null ? 0 : images.size();
	}
	
	public boolean isViewFromObject(View view, Object object) {
		// The pages themselves are the key objects returned from instantiateItem, so identity
		// comparison is enough.
		return view == (FrameLayout)object;
	}
	
	public Object instantiateItem(ViewGroup container, int position) {
		if (images == null || images.size() == 0) {
			return null;
		} else {
			FrameLayout frameLayout = images.get(position);
			// A page that is still attached is not added again, because adding a view that already
			// has a parent throws IllegalStateException.
			if (frameLayout.getParent() == null) {
				((ViewPager)container).addView(frameLayout);
			}
			return frameLayout;
		}
	}
	
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((FrameLayout)object);
	}
}
