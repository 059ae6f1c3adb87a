/*
 * An ImageView that shows a LoadingDrawable created in its constructor and passes colour, shape,
 * block count, block time and start calls on to that drawable.
 */
package com.selverel.photofinish.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selverel.photofinish.base.drawable.LoadingDrawable;

public class LoadingImageView extends ImageView {

	LoadingDrawable drawable;
	
	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		drawable = new LoadingDrawable();
		setImageDrawable(drawable);
	}
	
	public void setColors(int on, int off){
		drawable.setColors(on, off);
	}
	
	public void setShape(LoadingDrawable.EShape shape){
		drawable.setShape(shape);
	}
	
	public void setNumberOfBlocks(int numBlocks){
		drawable.setNumberOfBlocks(numBlocks);
	}
	
	public void setBlockTime(long time){
		drawable.setBlockTime(time);
	}
	
	public void start(){
		drawable.start();
	}
	
	/**
	 * Calls start, so it does exactly what start does on the drawable.
	 */
	public void restart(){
		start();
	}
}
