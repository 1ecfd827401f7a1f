/*
 * A video view that decodes H.264 packets and paints them on its surface. A decode thread takes
 * packets from the global DATA_QUEUE. On the software path it decodes each into the RGB565 array
 * mPixel, attaches that to the packet and passes it to PLAY_QUEUE, pacing itself by packet
 * timestamps. A draw thread takes packets from PLAY_QUEUE, copies them into videoBM and draws it
 * scaled and centered. onFrameEnd handles screenshots and frame counting and posts status messages
 * to the handler. Callers must set the context and handler, call Init and PlayVideo, then play;
 * dispose stops everything and a recreated surface restarts it.
 */
package com.zennonex.smarteye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.zennonex.common.thread.BaseThread;
import com.zennonex.common.utils.GrapUtil;
import com.zennonex.common.utils.SysUtil;
import com.zennonex.smarteye4.ActPlaySoft;
import com.zennonex.smarteye4.gmGlobal;
import com.zennonex.smarteye4.packet.H264Packet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class SC6410H264Encoder2 extends GLSurfaceView
{
   
    /**
     * Native entry points used only when hasOpenGL is set: Init registers the three direct plane
     * buffers through DirectBufferYUV, and the decode thread calls DecoderToYUV420p per packet
     * before feeding those planes to the renderer.
     */
    public native int DecoderToYUV420p(byte[] ptr, int size);
    public native int DirectBufferYUV(Object y, Object u, Object v);

    GLRenderer mMyRenderer;
    
    Context context;
    Bitmap videoBM;
    ByteBuffer buffer;
    /**
     * RGB565 frame at 2 bytes per pixel, so 640x480 needs 614400 bytes; DecoderNal writes each
     * decoded frame into this one array.
     */
    private byte[] mPixel;
	SurfaceHolder holder;
	private ByteBuffer yData;
	private ByteBuffer uData;
	private ByteBuffer vData;
	
	
	private ThreadDraw thDraw = null;
	private ThreadEncode thEncode = null;

	/**
	 * Both timestamps are zeroed by Init, so the first synced frame after Init only records times
	 * and never sleeps.
	 */
	public long prevPlayTime = 0;//前一视频的视频时间戳
	public long prevLocalTime = 0;//前一视频的媒体播放器系统时间戳
	
	
	private boolean hasOpenGL = false;
	
    /**
     * Nonzero once PlayVideo has run; the draw thread returns as soon as it sees zero, so
     * PlayVideo must precede play.
     */
    private int encoder = 0; //解码器句柄
    private boolean isInit = false;
    byte[] tempData = new byte[0];
    RandomAccessFile raf = null;
    
    /**
     * One-shot request: onFrameEnd clears it before saving a full screenshot.
     */
    boolean screenshotSign = false;
   
    //播放视频大小
    int width = 640;
    int height = 480;
    
    //显示窗口信息
    int toWidth = 320;
    int toHeight = 240;
    
    //播放界面大小
    boolean fullscreen = true;
    
    boolean bInitPhoto = true;
    /**
     * Counts frames in onFrameEnd; frame 0 and every 150th frame trigger an automatic thumbnail.
     */
    int nInitPhoto = 0;
    
    boolean openDebug = true;
    boolean openSync = false;
    
    Handler handler = null;
    
    int thumbWidth = 300;
    int thumbHeight = 300;
    
    /**
     * Shared stop flag read by both worker loops; dispose clears it and play sets it again.
     */
    boolean running = true;
    
    /**
     * While false, the draw thread only waits for PLAY_QUEUE to fill before it starts drawing.
     */
    boolean cacheOK = false;
    
    /******************************************************
     * 解码相关
     ******************************************************/
    public static final int SCREEN_FIT = 1;
    /**
     * setScreen changes the target size only for SCREEN_FIT; any other value, SCREEN_FULL
     * included, leaves the full view or display size.
     */
    public static final int SCREEN_FULL = 8;
    
    public int InitDecoder(int width, int height)
    {
        return H264Decoder.InitDecoder(width, height);
    }

    public int UninitDecoder()
    {
    	return H264Decoder.UninitDecoder();
    }

    /**
     * Decodes one H.264 unit and writes the pixels into out, which must hold width*height*2 bytes.
     */
    public int DecoderNal(byte[] in, int insize, byte[] out)
    {
        return H264Decoder.DecoderNal(in, insize, out);
    }
    
    public static int decodeFastAdpcm(byte[] input,
			byte[] output, int len) {
		return FastAdpcm.decodeFastAdpcm(input, output, len);
	}
    
	public static int encodeFastAdpcm(byte[] input,
			byte[] output, int len) {
		return FastAdpcm.encodeFastAdpcm(input, output, len);
	}
    
    /******************************************************
     * 初始化
     ******************************************************/
    public SC6410H264Encoder2(Context context)
    {
        super(context);
    }

    public SC6410H264Encoder2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The GL branch casts context to Activity, so setContext must be called before the view is
		// attached.
		hasOpenGL = SysUtil.detectOpenGLES20(context);
		hasOpenGL = false;
		
		SysUtil.LOGD("hasOpenGL:" + hasOpenGL);
		
		if(hasOpenGL){
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			mMyRenderer = new GLRenderer(dm);

	        setEGLContextClientVersion(2);
	        setRenderer(mMyRenderer);
	        
	        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}
    
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(hasOpenGL)
			super.surfaceCreated(holder);
		
		// 画面销毁后重新创建（如熄屏后返回）：重新分配 dispose() 释放的缓冲，继续播放
		if(!running && isInit){
			// These sizes match what Init allocates, so copyPixelsFromBuffer in the draw thread
			// still fits after a restart.
			mPixel = new byte[width * height * 2];
			buffer = ByteBuffer.wrap(mPixel);
			videoBM = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			play();
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(hasOpenGL)
			super.surfaceDestroyed(holder);
		
		// dispose clears running, which ends both thread loops, frees the frame buffers and
		// empties both queues.
		dispose();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if(hasOpenGL)
			super.surfaceChanged(holder, format, w, h);
	}

    
    public void setDebugMode(boolean onOff){
    	openDebug = onOff;
    }
    
    
    /***********************************************************************************
     * 设置视频播放是否要同步处理
     ***********************************************************************************/
    public boolean isOpenSync() {
		return openSync;
	}

	public void setOpenSync(boolean openSync) {
		this.openSync = openSync;
	}
	
    public void setContext(Context context)
	{
		this.context = context;
	}
	
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	public void setCacheOK(boolean cacheOK)
	{
		this.cacheOK = cacheOK;
	}
	
	String cameraSn = "";
	
	public void setCameraSn(String sn){
		cameraSn = sn;
	}
    
    // 调节引擎大小
	public void Init(int w, int h)
	{
		Log.d("smarteye", "W:" + w + ",H:" + h);
		
		
		prevPlayTime = 0;//前一视频时间戳
		prevLocalTime = 0;//前一本地系统播放时间戳
		
        // Reallocates every frame buffer for the new size, so it must run before play and before
        // any screenshot.
        width = w;
        height = h;
        
        //分配
        mPixel = new byte[width * height * 2];
        buffer = ByteBuffer.wrap(mPixel);  
        
        // Frees the previous bitmap's pixels before it is replaced.
        if(videoBM!=null && !videoBM.isRecycled())
        	videoBM.recycle();
        
        videoBM = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        
        // SetSize toggles fullscreen on each call, so the first Init applies SCREEN_FULL, the
        // second SCREEN_FIT, and so on.
        SetSize(); 
        
        isInit = true;
        
        if(hasOpenGL){
        	mMyRenderer.update(width, height);
        	
        	// YUV420 planes: Y at full resolution, U and V at a quarter each, e.g. 640x480 gives
        	// 307200, 76800 and 76800 bytes.
        	yData = ByteBuffer.allocateDirect(width * height);
    		uData = ByteBuffer.allocateDirect(width * height / 4);
    		vData = ByteBuffer.allocateDirect(width * height / 4);
    		
            DirectBufferYUV(yData, uData, vData);
        }
        
	}
    
    public void setThumbSize(int w, int h){
		thumbWidth = w;
		thumbHeight = h;
	}
    
    /*
     * 监听点击屏幕事件
     * @see android.view.SurfaceView#onTouchEvent(android.view.MotionEvent)
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		
    	// Both a press and a release reset the shared touch timeout counter.
    	if(event.getAction()==MotionEvent.ACTION_DOWN)
    		gmGlobal.Instance().m_nTouchTimeOut = 0;
    	else if(event.getAction()==MotionEvent.ACTION_UP)
    		gmGlobal.Instance().m_nTouchTimeOut = 0;
    	
		return super.onTouchEvent(event);
	}


	//播放视频
    public void PlayVideo()
    {
    	debugLog("PlayVideo");
        // Initializes the decoder only once; encoder stays nonzero until StopVideo.
        if (encoder == 0)
        {
        	encoder = InitDecoder(width, height);
        	encoder = 1;
        }
    }

    //停止视频
    public void StopVideo()
    {
    	debugLog("StopVideo");
        if (encoder != 0)
        {
            UninitDecoder();
            encoder = 0;
        }
    }
    
    //设置播放模式
    public void setScreen(int screenType)
    {
    	if(hasOpenGL){
    		mMyRenderer.setScreen(screenType, width, height);
    	}
    	
    	// Before layout the view's width is 0, so the display size is used instead; this also
    	// needs context to be an Activity.
    	if(getWidth()==0){
    		WindowManager manage = ((Activity)context).getWindowManager();
    		Display display = manage.getDefaultDisplay();
    		
    		toHeight = display.getHeight();
    		toWidth = display.getWidth();
    	}else{
    		toWidth = getWidth();
        	toHeight = getHeight();
    	}
    	
    	switch(screenType)
        {
            case SCREEN_FIT:
                {
                    // Example: a 640x480 video in a 1080x1920 view gives wDiff -440 and hDiff
                    // -1440, so the width decides: ratio 1.6875, toHeight 810, toWidth stays 1080.
                    int wDiff = width - toWidth;
                    int hDiff = height - toHeight;
                    
                    if(wDiff >= hDiff)
                    {
                        double ratio = (double)toWidth / (double)width;
                        toHeight = (int)((double)height * ratio);
                    }
                    else
                    {
                        double ratio = (double)toHeight / (double)height;
                        toWidth = (int)((double)width * ratio);
                    }
                    break;
                }
            default:
                break;
        }
    }

    public void SetSize()
    {
    	
        // Picks the mode opposite to the stored flag, then flips the flag for the next call.
        if(!fullscreen)
        {
        	debugLog("setsize:SCREEN_FIT");
            setScreen(SCREEN_FIT);
        }
        else
        {
        	debugLog("setsize:SCREEN_FULL");
            setScreen(SCREEN_FULL);
        }
        fullscreen = !fullscreen;
    }
    
    public void SetScreenshotSign(boolean sign){
    	screenshotSign = sign;
    }
    
    boolean autoScreenshotSign = true;
    public void setAutoScreenshot(boolean sign){
    	autoScreenshotSign = sign;
    }
    
    //保存截屏图片
    //默认路径为 smarteye/screenshots
    public String saveScreenshot(String pathParam, String fileName, boolean isThumb) throws IOException
    {    	
		String actfileName = "";//文件名称
		String path = "";//截屏保存路径
    	debugLog("saveScreenshot begin");
		//生成文件名称
    	Time t=new Time();
    	t.setToNow();
    	// fileName is a Time.format pattern; the no-argument overload yields a timestamp name, and
    	// auto thumbnails pass cameraSn, so with no pattern codes every thumbnail reuses one file.
    	actfileName = t.format(fileName)+".jpg";
        
        //如果请求没设置路径，则使用默认截屏目录
        if (pathParam == null || pathParam.equals(""))  
        {  
        	path = Environment.getExternalStorageDirectory() + "/smarteye/screenshots";   
        }  
        else
        {
        	path = pathParam;
        }
        
        //初始化文件保存文件夹
        File dirs=new File(path);
        // mkdirs also creates any missing parent directories.
        if(dirs.isDirectory()==false){
        	dirs.mkdirs();
        }
        File f = new File(path, actfileName);        
        // If the file already exists, createNewFile leaves it and the FileOutputStream below
        // truncates it.
        f.createNewFile();

        //截屏图片保存文件流
        FileOutputStream fOut = null;
        try
        {
                fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e)
        {
                e.printStackTrace();
        }
        
        //视频截屏点阵图
        Bitmap bmp2;
        
        Matrix mx = new Matrix();      
        
        if(hasOpenGL){ 
        	debugLog("saveScreenshot 1");
        	byte[] pictureData = GrapUtil.packetYUV420P(yData.array(), uData.array(), vData.array());
        	byte[] jpegData = GrapUtil.YUV420SP2Jpeg(pictureData, width, height);
        	
        	debugLog("saveScreenshot 2");
            bmp2 = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            debugLog("saveScreenshot 3");
        	
    		int bWidth = width;  
    		int bHeight = height;
            //等比例图形缩放
    		if(isThumb == true){
    			//采样大小
    			int sampleSize = 1;
    			debugLog("saveScreenshot 4");
    			//根据缩略图大小设置采样率  
    			while(bWidth / sampleSize > thumbWidth || bHeight / sampleSize > thumbHeight){
    				sampleSize++;
    			}
    			debugLog("saveScreenshot 5");
    			int nWidth = bWidth / sampleSize;
    			int nHeight = bHeight / sampleSize;
    			debugLog("saveScreenshot 6");
	            bmp2 = Bitmap.createScaledBitmap(bmp2, nWidth, nHeight, false);
	            debugLog("saveScreenshot 7");
            }else{
            	debugLog("saveScreenshot 8");
        		// An identity matrix makes this a filtered full-size copy of the decoded frame.
        		bmp2 = Bitmap.createBitmap(bmp2, 0, 0, bmp2.getWidth(), bmp2.getHeight(), mx, true);
        		debugLog("saveScreenshot 9");
    		}
        }else{
        	int bWidth = videoBM.getWidth();  
        	int bHeight = videoBM.getHeight();
            
        	if(isThumb == true){
        		//采样大小
        		int sampleSize = 1;  

    			//根据缩略图大小设置采样率  
    			while(bWidth / sampleSize > thumbWidth || bHeight / sampleSize > thumbHeight){
    				sampleSize++;
    			}
    			
    			int nWidth = bWidth / sampleSize;
        		int nHeight = bHeight / sampleSize;
                //等比例图形缩放
    			debugLog("saveScreenshot 10");
        		bmp2 = Bitmap.createScaledBitmap(videoBM, nWidth, nHeight, false);
        		debugLog("saveScreenshot 11");
        	}else{
        		debugLog("saveScreenshot 12");
        		// Copies videoBM so the draw thread can keep writing into it while the copy is
        		// compressed.
        		bmp2 = Bitmap.createBitmap(videoBM, 0, 0, videoBM.getWidth(), videoBM.getHeight(), mx, true);
        		debugLog("saveScreenshot 13");
        	}
        }
        
        debugLog("saveScreenshot 14");
        // JPEG at quality 100, written into the stream opened above.
        bmp2.compress(Bitmap.CompressFormat.JPEG, 100, fOut); 
        debugLog("saveScreenshot 15");
        try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        debugLog("saveScreenshot 16");
        // Only full screenshots are sent to the media scanner so they show in galleries;
        // thumbnails stay in the given directory.
        if(isThumb == false){
            debugLog("saveScreenshot 17");
        	Intent intent = new Intent();  
            intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(f));//路径下的文件  
            context.sendBroadcast(intent);//发送广播  
            debugLog("saveScreenshot 18");
        }
        
        try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        debugLog("saveScreenshot 19");
        if(!bmp2.isRecycled())
        	bmp2.recycle();
        
        debugLog("saveScreenshot 20 ");
        
        debugLog("saveScreenshot end");
        
        return f.getPath();
    }
    
    //保存截屏图片
    public String saveScreenshot() throws IOException
    {    	
    	return saveScreenshot(null, "%Y%m%d-%H%M%S", false);	
    }
    
    /**
     * Scans backward from index 50 down to 3 for the start code 00 00 00 01 and returns the index
     * just after it, or 0 if none is found; the array must hold at least 51 bytes. Example: the
     * code at bytes 4 to 7 gives 8.
     */
    private int searchFrame(byte []tempBuff){
		int pos = 0;
		
		for(int i=50; i>=3; i--){
			if(tempBuff[i]==0x01&&tempBuff[i-1]==0x00&&tempBuff[i-2]==0x00&&tempBuff[i-3]==0x00){
				pos = i+1;
				break;
			}
		}
		
		return pos;
	}
    
    //渲染线程
    class ThreadDraw extends BaseThread
	{
		private SurfaceHolder holder;
		/**
		 * False when the poll timed out and prevPacket was reused; the drawing block is then
		 * skipped.
		 */
		boolean isNewFrame = true;
		public ThreadDraw(SurfaceHolder holder)
		{
			this.holder = holder;
		}

		// 视频渲染线程
		public void run()
		{
			H264Packet packet = null;
			H264Packet prevPacket = null;//前一个帧解码数据
			byte[] tempData = new byte[0];
			
			long currPlayTime = 0;//当前视频时间戳
			while (isRunning&&running)
			{
				Canvas canvas = null;
				try
				{
					// dispose locks this same holder before recycling videoBM, so the bitmap is
					// never recycled while a frame is being drawn.
					synchronized (holder)
					{
						canvas = holder.lockCanvas();
						
						// Returning here still runs the finally block, so the locked canvas is
						// posted.
						if (encoder == 0)
						{
							return;
						}
						
						try
						{
							// Buffering phase: sleeps 500 ms per pass until PLAY_QUEUE holds more
							// than 10 packets, then tells the handler to hide the reloading
							// indicator; the continue still unlocks the canvas in finally.
							if(cacheOK == false){
								
								if(gmGlobal.Instance().PLAY_QUEUE.size()>10){
									cacheOK = true;
									Message msg = Message.obtain();
									msg.what = ActPlaySoft.HIDE_RELOADING;
									handler.sendMessage(msg);
								}
								
								Thread.currentThread().sleep(500);
								continue;
							}
							
							// Waits up to 2 s; on timeout the previous frame's packet is reused
							// below.
							packet = gmGlobal.Instance().PLAY_QUEUE
									.poll(2000, TimeUnit.MILLISECONDS);
							
							if(running==false||isRunning==false){
								continue;
							}
							
							if(packet==null && prevPacket==null){
								continue;
							}
							
							// The timeout case reuses prevPacket but clears isNewFrame, so the
							// drawing block is skipped and the canvas is posted with no new
							// drawing.
							if(packet==null){
								//没有新帧时重绘上一帧
								packet = prevPacket;
								isNewFrame = false;
							}else{
								gmGlobal.Instance().NetworkType = packet
										.getNetworkType();
								tempData = packet.getDecodeData();
								gmGlobal.Instance().cameraOri = packet.getOri();
								prevPacket = packet;
								isNewFrame = true;
							}
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						
						if(isNewFrame){
							
							bInitPhoto = false;
							
							//开启画面同步处理
							if (openSync)
							{
								if(prevPlayTime<=0){
									// Packet time in milliseconds: seconds times 1000 plus
									// microseconds divided by 1000.
									currPlayTime = (packet.getTimeStamp() * 1000 + packet
												.getMicroseconds()/1000);
								}else{
									currPlayTime = (packet.getTimeStamp() * 1000 + packet
											.getMicroseconds()/1000);
							
									//当前系统播放器时间戳
									long currLocalTime = System.currentTimeMillis();
									
									//获取本次视频播放时长和视频时长
									long localTimeSub = currLocalTime-prevLocalTime;
									long playTimeSub = currPlayTime-prevPlayTime;
									
									//判断需要休眠的时长
									try {
										
										//只有当前缓存帧数小于20时
										if(gmGlobal.Instance().PLAY_QUEUE.size()<20){
										
												// timeout is how far the stream runs ahead of the
												// wall clock. Example: frames 40 ms apart with 10 ms
												// elapsed gives 30, so it sleeps 22; above 50 the
												// sleep is capped at 30. With 20 or more packets
												// queued it never sleeps, so it catches up.
												long timeout = 0;
												timeout = playTimeSub-localTimeSub;
												if(timeout>50)
													Thread.currentThread().sleep(30);
												else if(timeout>=0 && timeout-8>0)
													Thread.currentThread().sleep(timeout-8);
											
										}

									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								prevPlayTime = currPlayTime;
								prevLocalTime = System.currentTimeMillis();
							}
							
							if(!running){
								debugLog("running false");
								return;
							}
							
							// Reallocates if dispose freed the buffers while this thread was still
							// running.
							if(videoBM==null || buffer==null)
								Init(width, height);
							
							// The decoded bytes must cover width*height*2 for copyPixelsFromBuffer
							// into the RGB565 bitmap; rewind readies the buffer for the next read.
							buffer = ByteBuffer.wrap(tempData);
		        	        videoBM.copyPixelsFromBuffer(buffer);
		        	        buffer.rewind();
		        	        
		        	        onFrameEnd(packet);
		        	        
		        	        //重新设置大小
		        	        Matrix m = new Matrix();
		        	        
		        	        // Scales the frame to the setScreen target, then centers it. Example:
		        	        // a 1080x1920 view with a 1080x810 target is shifted down by
		        	        // 960-405=555.
		        	        float scaleX = (1.0f * toWidth / width);
	        	            float scaleY = (1.0f * toHeight / height);
		            	    m.postScale(scaleX, scaleY);

	            	        m.postTranslate(getWidth()/2 -toWidth/2, getHeight()/2-toHeight/2);

		        	    	canvas.drawColor(Color.BLACK);
		        	    	canvas.drawBitmap(videoBM, m, null);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					/*
					 * do this in a finally so that if an exception is thrown
					 * during the above, we don't leave the Surface in an
					 * inconsistent state
					 */
					if (canvas != null)
					{
						try
						{
							holder.unlockCanvasAndPost(canvas); // 结束锁定画图，并提交改变。
						} catch (IllegalArgumentException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
    //解码线程
    class ThreadEncode extends BaseThread
	{
	    /**
	     * beginTime is the wall time after the previous frame was queued; frameSec and frameMil
	     * hold that frame's timestamp for pacing.
	     */
	    long beginTime = 0;
	    int frameSec = 0;
	    int frameMil = 0;
	    long timeSpan = 0;
	    int frameSpan = 0;
	    int timeSleep = 0;
	    
		public void run()
		{
			while (isRunning&&running)
			{
				try
				{
					H264Packet tempPacket = gmGlobal.Instance().DATA_QUEUE
							.poll(2000, TimeUnit.MILLISECONDS);
					
					if(running==false||isRunning==false){
						break;
					}
					
					if(tempPacket == null)
						continue;
					
					// Writes the outer field tempData, not the draw thread's local copy.
					tempData = tempPacket.getH264Data();//原始H264视频数据
					
					if(hasOpenGL){
						
						DecoderToYUV420p(tempData, tempData.length);
						mMyRenderer.update(yData.array(), uData.array(), vData.array());
						requestRender();
						onFrameEnd(tempPacket);
						
					}else{
    					// Every packet is given the same mPixel array; if PLAY_QUEUE stays full
    					// for 2 s, offer gives up and the packet is dropped.
    					DecoderNal(tempData,tempData.length, mPixel);
    					tempPacket.setDecodeData(mPixel);
    					gmGlobal.Instance().PLAY_QUEUE.offer(tempPacket, 2000, TimeUnit.MILLISECONDS);

						// 当前播放的帧距离上一帧的播放时间差，接近则进行一点播放延迟
						if (beginTime != 0)
						{
						    //当前系统播放器时间戳 和 上一系统播放器时间戳时间相差
							timeSpan = System.currentTimeMillis() - beginTime;
							// Stream gap in ms between this packet and the previous one. Example:
							// 10 s 0 µs then 10 s 40000 µs gives 40; if 15 ms have passed it
							// sleeps 25. Gaps of 2 s or more are not paced.
							frameSpan = (tempPacket.getTimeStamp() - frameSec) * 1000 + (tempPacket.getMicroseconds() - frameMil) / 1000;
							if (frameSpan < 2000) {
								
							timeSleep = (int)(frameSpan - timeSpan);
							
							if (timeSleep > 0 && timeSleep < 2000) {
								Thread.sleep(timeSleep);
							}
							
							}
						}
						
						
						frameSec = tempPacket.getTimeStamp();
						frameMil = tempPacket.getMicroseconds();

						
						beginTime = System.currentTimeMillis();
					}
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

		}
	}
    
	 /**
	  * Runs on the draw thread for the software path and on the decode thread for the GL path, so
	  * screenshots are saved on that thread and delay the next frame.
	  */
	 protected void onFrameEnd(H264Packet packet){
		 	Message msg;
		 	Bundle b;
		 
	    	//截屏
	    	if(screenshotSign){
	    		screenshotSign = false;
	    		try {
					saveScreenshot();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	// Writes thumbnails into the app's files directory; a NullPointerException, for
	    	// example from a null context, is caught so playback goes on.
	    	if(nInitPhoto%150==0&&autoScreenshotSign){
	    		try {
	    			String path =  context.getFilesDir().getPath()+"/"; 
				 	saveScreenshot(path, cameraSn, true);
    			} catch (IOException e) {
    				e.printStackTrace();
    			} catch( NullPointerException e ){
    				e.printStackTrace();
    			}
	    	}
	    	nInitPhoto++;
	    	
	    	//播放帧
	    	Time nowTime = new Time();
	    	nowTime.setToNow();
	    	// Counts frames per wall-clock second value; when that value changes, the count is
	    	// reported and restarted at 1.
	    	gmGlobal.Instance().nowSecond = nowTime.second;
	    	
	    	if(gmGlobal.Instance().currSecond == -1){//初始化
				
	    		gmGlobal.Instance().currSecond = gmGlobal.Instance().nowSecond;
	    		gmGlobal.Instance().currFPS = 1;
	    		
			}else if(gmGlobal.Instance().currSecond == gmGlobal.Instance().nowSecond){//还是同一秒
				 
				
				gmGlobal.Instance().currFPS++;

			}
			
			if(gmGlobal.Instance().currSecond != -1 && (gmGlobal.Instance().currSecond != gmGlobal.Instance().nowSecond)){

				if(handler!=null){
					msg = Message.obtain();
					b = new Bundle();
					// speed is currKbps divided by 1024 with integer division, sent as text.
					b.putString("fps", gmGlobal.Instance().currFPS+"");
					b.putString("speed", gmGlobal.Instance().currKbps/1024+"");
					
					b.putInt("micStatus", packet.getMicStatus());
					b.putBoolean("hasZoom", packet.isHasZoom());
					b.putBoolean("isLimitCenter", packet.isLimitCenter());
					
					// When getOri() is nonzero, the left and right limit flags are reported
					// swapped.
					if(packet.getOri() == 0){
						b.putBoolean("isLimitLeft", packet.isLimitLeft());
						b.putBoolean("isLimitRight", packet.isLimitRight());
					}else{
						b.putBoolean("isLimitLeft", packet.isLimitRight());
						b.putBoolean("isLimitRight", packet.isLimitLeft());
					}

					
					b.putInt("iLedStatus", packet.getLedStatus());
					b.putInt("iOEMStatus", packet.getOEMStatus());
					
					b.putInt("iOEMStu", packet.getOEMStu());
					
					b.putInt("zoomNum", packet.getZoomNum());
					
					msg.what = ActPlaySoft.SHOW_DEBUGMSG;
			        msg.setData(b);
			        
			        handler.sendMessage(msg);
				}

				gmGlobal.Instance().currSecond = gmGlobal.Instance().nowSecond;
				gmGlobal.Instance().currFPS = 1;
				gmGlobal.Instance().currKbps = 0;
				
			}
			
			
			// Sent for every frame, while the status report above is sent only when the second
			// changes.
			msg = Message.obtain();
			b = new Bundle();
			
			b.putInt("beenLock", packet.getBeenLimit());
			
			msg.what = ActPlaySoft.PLAY_FRAME_CALLBACK;
	        msg.setData(b);
	        
	        if(handler!=null)
	        	handler.sendMessage(msg);
			
	}

    public void dispose()
    {
    	debugLog("encoder dispose");
    	
    	// Cleared first so both loops stop polling before the buffers are freed.
    	running  = false;
        
      synchronized (getHolder()) { // 渲染线程绘制时持有此锁，绘完再回收
      if(videoBM!=null&&!videoBM.isRecycled()){
        	videoBM.recycle();
        	videoBM = null;
        }
      }
      
       if(buffer!=null){
        	buffer.clear();
        	buffer = null;
        }
      
      if(mPixel!=null){
    	  mPixel = null;
      }

      // Clearing both queues keeps stale packets from being shown after play restarts.
      gmGlobal.Instance().DATA_QUEUE.clear();
      gmGlobal.Instance().PLAY_QUEUE.clear();

      // stop releases and nulls both threads, so the next play creates new ones.
      stop();

       
    }
    
    /**
     * Starts each thread only if it is missing; the draw thread is used only without OpenGL, where
     * the surface is painted through the holder.
     */
    public void play(){
    	debugLog("play");
    	running = true;
    	if (thEncode == null){
    		thEncode = new ThreadEncode();		
    		
    		thEncode.start();//加入解码线程
    	}
    		
    	
    	if(!hasOpenGL){
	    	holder = getHolder();
	        holder.addCallback(this);
	
	        if (thDraw == null){
	        	thDraw = new ThreadDraw(holder);
	        	debugLog("thDraw start");
	        	thDraw.start();//加入渲染线程
	        }
    	}
    }
    
    public void stop(){
    	debugLog("stop");
    	 if (thDraw != null)
         {
         	thDraw.release();
             thDraw = null;
         }

         if (thEncode != null)
         {
         	thEncode.release();
         	thEncode = null;
         }
    }
    
    /**
     * Has an empty body, so every debugLog call here produces no output.
     */
    protected void debugLog(String msg){
    } 
    
    /**
     * Flips rows vertically: source row i goes to row nHeight-1-i, and each source row is passed
     * to debugLog as a comma-separated line; arr must hold width*height values.
     */
    public void printRect(byte[] arr, int width, int height){
    	int nWidth = width;//原图片像素矩阵宽度
    	int nHeight = height;//原图片像素矩阵高度
    	
    	//原像素矩阵
    	int[] srcBuffer = new int[nWidth*nHeight];
    	String itemString = "";
    	for(int i=0; i< nHeight; i++){
    		for(int j=0; j<nWidth; j++){
    			srcBuffer[(nHeight-i-1)*nWidth+j] = arr[(i)*nWidth+j];
    			
    			itemString += srcBuffer[(nHeight-i-1)*nWidth+j]+",";
    		}
    		
    		debugLog(itemString);
    		
    		itemString = "";
    	}
    }
}
