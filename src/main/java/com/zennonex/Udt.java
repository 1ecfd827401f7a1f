/*
 * Bridges a native P2P library to the app: native calls are declared at the end, and the Java
 * callbacks feed results into the shared gmGlobal singleton. startP2P starts a receive loop, which
 * starts a heartbeat loop, and both run until the shared running flag is cleared. Incoming frames
 * are either audio, which is decoded and played when the speaker is on, or video packets queued
 * for playback once a frame of type 1 arrives. The static lastLinkTime is refreshed by traffic and
 * by the keep-online timer, and checkOnline reads it to drop a link that has gone silent.
 */
package com.zennonex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennonex.common.utils.NetUtil;
import com.zennonex.smarteye.SC6410H264Encoder2;
import com.zennonex.smarteye4.ActPlaySoft;
import com.zennonex.smarteye4.gmGlobal;
import com.zennonex.smarteye4.packet.H264Packet;
import com.zennonex.smarteye4.voice.AudioPlayer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class Udt
{

	static{
		// Loading here, in the static block, lets the native methods be called before any instance
		// exists. The block also resets the static timer, task, link time and voice flag.
		System.loadLibrary("udtsdk");
		keepOnlineTimer=null;
		keepOnlineTask=null;
		lastLinkTime=0;
		initVoice=false;
	}
	
	
	private Handler handler;
	

	
	  /**
	   * Stays false until the first frame of type 1 arrives, and never resets for this instance.
	   */
	  boolean isReadIFrame=false;
	   
	/**
	 * Stops both loops: release clears it and startP2P sets it again.
	 */
	private boolean running = true;

	

	
	public  void callbackUdp(byte[] netIp,int netPort,int locPort){
	
		Log.v("p2p", "begin callbackUdp");
		
		// A null address still marks the callback as received, but with port 0 and no address
		// fields updated.
		if (netIp == null) {

			gmGlobal.Instance().IsUdpCallBack = true;
			gmGlobal.Instance().UDPNetPort = 0;
			
		} else {
			
		
			
			// Converts the bytes with the platform default charset.
			String netIP = new String(netIp);
	
			gmGlobal.Instance().UDPLocalIP =  NetUtil.getLocalIpAddress();			
			gmGlobal.Instance().UDPLocalPort =  locPort;
			
			gmGlobal.Instance().UDPNetIP = netIP;
			
			gmGlobal.Instance().UDPNetPort = netPort;
			
			gmGlobal.Instance().IsUdpCallBack = true;

		}
	}
	
	private static long lastLinkTime=0;
	
	
	
	private void callbackData(byte[] data,int len){
	
		// Only messages of at least 5 bytes whose first byte is 32 count. Other messages are
		// ignored and do not refresh the link time.
		if(len>=5&&data.length>=5&&data[0]==32){
			
			// Bytes 1 to 4 are read big-endian, so 0,0,1,2 gives 258. This overwrites the count
			// that callbackFrame increments.
			iRecvNumber = ((data[1]&0xff)<<24)+((data[2]&0xff)<<16) +((data[3]&0xff)<<8)+(data[4] & 0xff); 
			
			Log.e("p2p", "send:"+iSendNumber+"  recv:"+iRecvNumber);
			
			setLastLinkTime();
	
		}
		
	}
	
	
	
	private byte[] voice=new byte[16000];
	
	private int counter=0;
	
	
	private boolean isSpeakerOn = false;
	private static boolean initVoice=false;
	
	public void setSpeaker( boolean onOff){
		isSpeakerOn = onOff;
	}
	
	
	private AudioPlayer mAudioPlayer;
	
	public void setHandler(Handler mHandler){
		handler = mHandler;
	}
	
	public AudioPlayer getAudioPlayer(){
		
		return mAudioPlayer;
		
	}
	
	public void stopSpeaker(){

		if(mAudioPlayer!=null){

			mAudioPlayer.stop();
			
			mAudioPlayer=null;
			
		}
	}
	
	private void callbackFrame(byte[] data,int len){
	
		setLastLinkTime();
		
		// A third byte of 21 marks an audio frame. Other frames of at least 3 bytes are parsed as
		// video packets, and shorter ones only refresh the link time.
		if(len>=3&&data[2]==21){		
		
	
			// The player is created lazily, and again after stopSpeaker has cleared it.
			if(!initVoice||mAudioPlayer==null){
	    		initLogic();
	    		initVoice=true;
	    	} 
			debugLog("Adpcm begin decode");
			
    		int outSize = 8192;
    		int inSize = 3072;
    		
    		// The audio payload starts at offset 11 and is 3072 bytes long, so frames shorter than
    		// 3083 bytes are skipped.
    		if(len < 11 + inSize || data.length < 11 + inSize){
    			return;
    		}
    		
	    	byte[] code= new byte[inSize];
	    	
	    	System.arraycopy(data, 11, code, 0, inSize);
	    	

			byte[] radio = new byte[16384];
	    	if(isSpeakerOn){
	    		SC6410H264Encoder2.decodeFastAdpcm(code, radio, outSize);
		        mAudioPlayer.setDataSource(radio);
		        mAudioPlayer.play();
	    	}           
	
			
		}else if(len>=3){
	
			H264Packet pack=new H264Packet(data);

			gmGlobal.Instance().NetworkType=pack.getNetworkType();
            gmGlobal.Instance().quality=pack.getResolution();
            
            // Every video frame posts INIT_PLAY with the LED status, but only if a handler was
            // set.
            if(handler!=null){
            	Message msg = Message.obtain();
                msg.what=ActPlaySoft.INIT_PLAY;
                Bundle bundle = new Bundle();

                bundle.putInt("led",pack.getLedStatus());
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

			// Counters grow before the frame-type check, so frames dropped below still count
			// toward flow and received totals.
			iRecvNumber += 1;

			gmGlobal.Instance().currKbps += len; // 数据量，包括控制命令，视频，音频

			gmGlobal.Instance().nFlow += len; // 视频，音频，控制命令所有数据流量
			gmGlobal.Instance().nFlowTemp += len;
			

			if(!isReadIFrame){
				
				if(pack.getFrameType()!=1){
					
					debugLog("jump a frame");
					
					return ;
					
				}else{
					
				
					isReadIFrame=true;
					
					
				}
			}
		
			try {
				
				// Waits up to 5 seconds for room in the shared queue.
				gmGlobal.Instance().DATA_QUEUE.offer(pack, 5, TimeUnit.SECONDS);
				
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			
			}

		}	

	}
    
    public void initLogic(){

    	mAudioPlayer= new AudioPlayer();
    
    }
    
    private long linkTimeOut=1000*20;

	public boolean checkOnline(){

		
		// A link time of zero means no activity has been recorded yet, so the check passes.
		// Example: last activity at 1000 ms and now 22000 ms gives 21000 > 20000, so the link is
		// released and false is returned.
		if(lastLinkTime!=0&&(System.currentTimeMillis()-lastLinkTime)>linkTimeOut){
			
			release();
			
			return false;
			
		}
		
		return true;
		
	}
	
	public void setLastLinkTime(long time){
		
		lastLinkTime=time;
	
	}

	public void setLastLinkTime(){
		
		 setLastLinkTime(System.currentTimeMillis());
	
	}
	
	/**
	 * Resetting the static link time makes checkOnline pass until the first activity. Clearing
	 * IsUdpCallBack allows a new callbackUdp to be detected.
	 */
	public Udt()
	{
		lastLinkTime=0;

		gmGlobal.Instance().IsUdpCallBack=false;

	}
	
	public void startP2P(){
		
		// Setting the link time first makes the 20 second timeout count from the start.
		setLastLinkTime();
		
		running = true;

		gmGlobal.Instance().isP2P = true;
		
		new UdtThread().start();
		
	}
		
	public  void bye(){

		byte bye[] = new byte[2]; 
		bye[0] = 0x47;
		bye[1] =  -120;
		sendData(bye,bye.length);
		bye = null;
	}

	public void init(String srvip,int port)
	{
		iSendNumber = 0;
		iRecvNumber = 0;
		lastLinkTime=0;

	}
	
	/**
	 * Synchronized so overlapping calls run one at a time. It closes UDT before UDP and clears
	 * running so both loops stop at their next check. It stops the player but keeps the reference,
	 * unlike stopSpeaker.
	 */
	public  synchronized void release(){

		
		closeUdt();
		
		closeUdp();
		
		 running=false;
		 
		 gmGlobal.Instance().isP2P=false;

		 if(mAudioPlayer!=null){

			mAudioPlayer.stop();
			
		}
	}                                              
	
	class UdtThread extends Thread
	{
		@Override
		public void run()
		{
			
			debugLog("udt start");

			new HeartThread().start();
			
			int ret = 0;
			while(running)
			{
				ret = recvData();
				// A zero result from recvData ends the loop, and any other value keeps receiving.
				if(ret == 0)
					break;
				
			}

		}
		
	
	}
	
	private static Timer  keepOnlineTimer =null;
	private static TimerTask keepOnlineTask =null;
	

	
	/**
	 * The timer is static and shared by all instances, so stopping the old one first leaves only
	 * one active.
	 */
	public void startKeepOnline(){
		


		stopKeepOnline();
		
		
		keepOnlineTimer= new Timer();
		
		keepOnlineTask = new TimerTask(){

			@Override
			public void run() {
				
				 // Once running is cleared or P2P is active, the timer cancels itself. This run
				 // still refreshes the link time.
				 if(!running||gmGlobal.Instance().isP2P){
					
					 stopKeepOnline();
					
				 }
			
				setLastLinkTime();
				
			}
	
		};
	
		keepOnlineTimer.scheduleAtFixedRate(keepOnlineTask, 0, 1000*30);//延迟0ms，每隔30000ms执行一次
	
	}

	public void stopKeepOnline(){
		
		if(keepOnlineTimer!=null){
			
			keepOnlineTask.cancel();
			
			keepOnlineTimer.cancel();
			
			// Purge drops cancelled tasks from the timer queue. Only the timer reference is
			// nulled, and it is what the null check tests.
			keepOnlineTimer.purge();
			
			keepOnlineTimer=null;
			
		}
	}
	class HeartThread extends Thread{

			@Override
			public void run(){

					while(running)
					{
						
							byte[] heartMsg = new byte[3];
							
						
						    heartMsg[0] = 0x47;
							heartMsg[1] = 0x4d;
							heartMsg[2] = 0x64;
							// A heartbeat is sent every 2 seconds, and a zero result from sendData
							// ends the loop.
							int ret = sendData(heartMsg, 3);
							if(ret ==0) break;
		
							try {
									sleep(2000);
								} catch (Exception e) {
								e.printStackTrace();
							}
							
					}

			}

	}
	

	
	
	
	
	public void debugLog(String info){
		
		Log.e("Udt debug", info);
		
	}
	
	public void errorLog(String info){
		
		Log.e("Udt debug", info);
		
	}
	

	public  native int initUdt();
	
	public  synchronized native int initUdp(byte[] localIp,int localIplen,int port);
	
	public  native int connectTo(byte[] ip,int iplen,int port);
	
	public  native int recvData();
	
	public  native int sendData(byte[] data,int len);
	
	public  native int closeUdt();

	public  native int closeUdp();

	public  native int recvCallback();
	
	
	/**
	 * iSendNumber is reset only by init. iRecvNumber is both incremented per video frame and
	 * overwritten in callbackData.
	 */
	public long iSendNumber=0;
	public long iRecvNumber=0;
	
	private int size =1300;

}
