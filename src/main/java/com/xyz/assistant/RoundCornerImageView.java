/*
 * An ImageView that clips its drawing to a rounded rectangle the size of the view, with a fixed
 * corner radius of 5 pixels.
 */
package com.xyz.assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundCornerImageView extends ImageView{

	public RoundCornerImageView(Context context){
		super(context);
	}
	
	public RoundCornerImageView(Context context ,AttributeSet attrs){
		super(context, attrs);
	}

	public RoundCornerImageView(Context context ,AttributeSet attrs, int defStyle) {
		super(context, attrs ,defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path path = new Path();
		int w = this.getWidth();
		int h = this.getHeight();
		float radius = 5;
		path.addRoundRect(new RectF(0,0,w,h), radius, radius, Path.Direction.CW);
		// The clip must come before super.onDraw so the image is drawn inside the rounded path.
		// The radius is in pixels, not dp, so the corners look smaller on dense screens.
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
	
}
