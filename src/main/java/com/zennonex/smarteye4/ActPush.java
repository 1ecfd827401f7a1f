/*
 * Shows two pictures downloaded from the base URL in the intent extra "url" and flips between them
 * once a second. A LoadThread fetches Action_a.jpg and Action_b.jpg, rotates each by 90 degrees,
 * scales it to fit the screen, and posts them to two ImageViews inside a ViewFlipper. The same
 * thread then loops, posting a flip to the UI thread each second until onDestroy clears bRun. With
 * no URL, nothing is downloaded and the layout is shown as it is.
 */
package com.zennonex.smarteye4;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActPush extends Activity {

	/**
	 * Written by LoadThread and read on the UI thread in the posted runnable; each stays null when
	 * its download or decode fails.
	 */
	private Bitmap aBitmap = null;
	private Bitmap bBitmap = null;
	
	/**
	 * Loop flag for LoadThread; onDestroy clears it, so the flip loop ends within about one sleep
	 * period.
	 */
	private boolean bRun = true;
	/**
	 * Screen size in pixels, captured in onCreate before the thread starts; getBitmap uses it as
	 * the box that each image must fit.
	 */
	private int mItemwidth;
	private int mItemHeight;

	private ViewFlipper viewFlipper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_push);
		
		String url = this.getIntent().getStringExtra("url");
		// A null or empty URL skips the metrics, the flipper lookup and the thread.
		if (url != null && !url.equals("")) {
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			mItemwidth = dm.widthPixels;
			mItemHeight = dm.heightPixels;
			
			viewFlipper = (ViewFlipper) this.findViewById(R.id.act_push_flipper);
			
			(new LoadThread(url)).start();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		bRun = false;
	}
	
	class LoadThread extends Thread {	    
		
        private String url = "";
		
		public LoadThread(String url) {
			this.url = url;
		}
		
		public void run() {	
			// The two images are fetched independently, so if one fails the other is still shown.
			Bitmap bmp1 = getNetImage(this.url + "/Action_a.jpg");
			if (bmp1 != null)
			    aBitmap = getBitmap(90, bmp1);
			
			Bitmap bmp2 = getNetImage(this.url + "/Action_b.jpg");
			if (bmp2 != null)
			    bBitmap = getBitmap(90, bmp2);
			
			runOnUiThread(new Runnable() {	            
	    		public void run() {
	    			if (aBitmap != null) {
	    				ImageView iv = (ImageView)findViewById(R.id.act_push_img1);
		    			iv.setImageBitmap(aBitmap);
		            }
	    			
			        if (bBitmap != null) {
			        	ImageView iv = (ImageView)findViewById(R.id.act_push_img2);
		    			iv.setImageBitmap(bBitmap);
		            }	    			
	            }
			});
			
			ChangeRun run = new ChangeRun();			
			// A single ChangeRun is reused for every flip; bRun is checked again after the sleep
			// so that no flip is posted once the activity has been flagged as destroyed.
			while (bRun)
			{
				try
				{
					sleep(1000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}					
			        
		        if (bRun)
		        	runOnUiThread(run);
			}
		}
	}
	
	class ChangeRun implements Runnable {

		@Override
		public void run() {
			viewFlipper.showNext();
		}
	}
	
	/**
	 * Returns null on any status other than 200, when decoding fails, or on any exception.
	 */
	private Bitmap getNetImage(String imageUrl) {
		Bitmap bm = null;
		try {			
			//创建一个http客户端
			HttpClient client = new DefaultHttpClient();
			//创建http get请求
			HttpGet httpGet = new HttpGet(imageUrl);
			//客户端使用get方式执行请求，返回reponse
			HttpResponse response = client.execute(httpGet);
			//获取返回的数据
			
			int code = response.getStatusLine().getStatusCode();
			if(HttpStatus.SC_OK == code){
				InputStream is = response.getEntity().getContent();
				bm = BitmapFactory.decodeStream(is, null, null);
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bm;
	}
	
	/**
	 * Fits the image to the screen while keeping its aspect ratio. ft is the image's width/height
	 * ratio and fs is the screen's. Example: a 1080x1920 screen gives fs 0.5625 and a 640x480
	 * image gives ft 1.333; since ft >= fs, neww = 1080 and newh = (int)(1080 / 1.333) = 810, so
	 * both scales are 1.6875.
	 */
	private Bitmap getBitmap(int angle, Bitmap bm) {
		int h = bm.getHeight();
		int w = bm.getWidth();
		
        int neww, newh, zoom;		
		float ft = 1.0f * w / h;
		float fs = 1.0f * mItemwidth / mItemHeight;
		
		// zoom is fixed at 1, so the multiplications below leave the sizes unchanged.
		zoom = 1;
		if (ft >= fs) {
			neww = mItemwidth * zoom;
			newh = (int)(mItemwidth * zoom / ft);
		}
		else {
			neww = (int)(mItemHeight * zoom * ft);
			newh = mItemHeight * zoom;
		}
		
		// 计算缩放比例
		float scaleWidth = ((float) neww / w);
		float scaleHeight = ((float) newh / h);
		
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// setRotate followed by postScale applies the rotation first and the scale second;
		// createBitmap then builds a new bitmap from the whole source, with filtering on.
		matrix.setRotate(angle); // 设置旋转
		matrix.postScale(scaleWidth, scaleHeight);
		
		return Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
	}
	
	@Override
	public void onPause()
	{	
		super.onPause();
		// 统计时长
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		// 统计时长
		MobclickAgent.onResume(this);
	}
}
