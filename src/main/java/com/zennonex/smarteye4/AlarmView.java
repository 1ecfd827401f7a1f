package com.zennonex.smarteye4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Plots the last 30 integer samples as a white polyline. add keeps the window at 30 entries and
 * triggers a redraw only once the window is full. onDraw spaces the points width/30 apart and
 * measures each value in pixels up from the bottom edge.
 */
public class AlarmView extends View {
	private ArrayList<Integer> list = new ArrayList<Integer>();
	private Paint paint = new Paint();
	public AlarmView(Context context) {
		super(context);
	}

	public AlarmView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlarmView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The 31st add removes index 0, leaving 30 entries; the first 29 adds never call invalidate.
	 */
	public void add(int val){
		list.add(val);
		if (list.size() > 30){
			list.remove(0);
		}
		if ( list.size() >= 30)		
			invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		if ( list.size() <= 1) return;
		
		int i;
		// Integer division: with a width of 300, w is 10 and the points fall at x = 0, 10, …, 290.
		int w = this.getWidth() / 30;
		paint.setColor(Color.WHITE);
		
		for (i=1;i != list.size();i++){
			int p1 = this.getHeight() - list.get(i-1);
			int p2 = this.getHeight() - list.get(i);
		
			canvas.drawLine((i-1)*w, p1 , i*w, p2, paint);
		}		
	}	
}
