/*
 * Drives a peer-to-peer UDP/RTP media link through a native library loaded in the static block.
 * login creates a native session and contacts a server. It then keeps sending a registration
 * message until callbackRequest parses this client's address from a reply. conn starts a
 * DataThread that connects to the remote peer and retries the native hole-punching calls chosen by
 * the connection type; success sets the shared isConnected flag and starts native receiving, while
 * failure releases everything. checkOnline, polled from outside, watches the native RTCP counter
 * and releases the link once it has stopped changing for more than 20 seconds.
 */
package com.dalretec;

import android.util.Log;

import com.zennonex.common.utils.SysUtil;
import com.zennonex.smarteye4.gmGlobal;
import com.zennonex.smarteye4.packet.H264Packet;

import java.net.DatagramSocket;

public class Rtp {

	/**
	 * Passed as the isRecv argument of every ConnectClient call made by DataThread.
	 */
	private static final boolean isRecv = true;

	private DatagramSocket Socket = null;
	
	/**
	 * Cleared only by release; login's registration loop checks it each round, so release ends a
	 * login that is still retrying.
	 */
	private boolean running = true;

	
	private static final String serverIp =  "203.0.113.10";
	/**
	 * Server port used by login; the local session port is derived from it.
	 */
	private static final int serverPort = 60002;

	static{

		// The native methods declared at the end of the class are bound from this library, so it
		// must load before any of them is called.
		System.loadLibrary("rtp-jni");
	
		rtcpCount=-1;
		lastRtcpTime=0;
		isConnected=false;
	
	}
	int packnum=0;
	int packinx=0;
	int frmlen=0;
	/// 确认接收几帧图片
	int recvnum=0;
	boolean init=true;
	byte[] frmBuff = new byte[204800];
	
	/**
	 * Set by callbackRequest once a reply has been parsed; login's loop ends on it, and the
	 * constructor and release clear it.
	 */
	private boolean isCallBackRequest =false;
	
	/**
	 * Filled by callbackRequest from the server's reply.
	 */
	public String clientIP="";
	public int rtpPort=0;
	public int rtcpPort=0;
	
	/**
	 * Stored by conn before DataThread starts, which reads them when connecting.
	 */
	public String remoteIP="";
	public int remoteRtpPort=0;
	public int remoteRtcpPort=0;
	

	
	
	/**
	 * 
	* @Description: 回调关于创建udp连接的信息 
	 */
	private void callbackRequest(byte[] data,int len){
	
		// The reply is read as text and split on colons, e.g. "host:6000:6001" sets clientIP to
		// host, rtpPort 6000, rtcpPort 6001; a parse exception is caught and printed, leaving
		// isCallBackRequest false so login keeps retrying.
		if(len>0){
		
		try{
		
			// Decodes the whole array, not just the first len bytes.
			String[] arrData=new String(data).split(":");
			
			if(arrData.length>1){
				
				this.clientIP=arrData[0];
				this.rtpPort=Integer.parseInt(arrData[1]);
				this.rtcpPort=  Integer.parseInt(arrData[2]);
				
				isCallBackRequest=true;
				
				Log.e("debug", "CallBackRequest");
	
			}
			
		}catch(Exception e){e.printStackTrace();}
		
		}
	}
	
	/**
	 * 
	* @Description: 回调处理过程 
	 */
	private void callbackFrame(byte[] data,int length){
		
	
		
		debugLog(data[0]+","+data[1]+","+data[2]+",");
		
		H264Packet pack=new H264Packet(data);
		
		// Adds each frame's length to the shared byte counter in gmGlobal.
		gmGlobal.Instance().currKbps+=length;

		 

		
	}

	
	private void createRtp(){
	
		
		
	}
	
	public Rtp()
	{
		
	
		isCallBackRequest=false;
	}


	
	/**
	 * 
	* @Description: 断开连接
	 */
	public void release(){
	
		// Stops login's loop, clears the state shared with checkOnline and DataThread, marks
		// gmGlobal as not peer-to-peer, then tears down the native session.
		Log.e("p2p", "release source");
		
		 running=false;
		 
		 isCallBackRequest=false;

		isConnected=false;
		
		gmGlobal.Instance().isP2P=false;

		ReleaseSession();

	}
	
	 

	
	public void login(){

		// Local port is the server port plus two: 60002 + 2 = 60004.
		CreateSession(serverPort+2);
		
		ConnectServer(serverIp.getBytes(),serverIp.length(),serverPort);
		
		
			byte[] msg=new byte[34];
		
			//// 第1个字节是命令，第2个字节是UUID长度，其后32个字节是UUID
			msg[0]=5;
			msg[1]=32;
			
			// Each round sends a fresh token, then polls RecvData up to five times one second
			// apart, so a round lasts up to about six seconds.
			while(!isCallBackRequest&&running){
		
			String token= SysUtil.getUUID();
					
			// Copies exactly 32 bytes of the token into msg from offset 2, so the token must
			// supply at least 32 bytes.
			System.arraycopy(token.getBytes(), 0, msg, 2,32);
	
			SendData(msg, msg.length,true);
	
			
			int n=0;
		
			while(n<5){
			
				n++;
			
				debugLog("begin recv");
	
				RecvData();
				
				if(isCallBackRequest)break;
	
				try {
					Thread.currentThread().sleep(1*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		
			try {
				Thread.currentThread().sleep(1*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}

	
		debugLog("end recv:"+isCallBackRequest);
	
		
	
	}
	

	/**
	 * Each change in the native RTCP count is recorded with the current time; if the count then
	 * stays unchanged for over 20000 ms the link is released, e.g. count 3 recorded at t and still
	 * 3 at t+20001 ms. lastRtcpTime stays 0 until the first change, so a link that never sees one
	 * is not released here.
	 */
	public void checkOnline() {
		
		debugLog("checkOnline");
		
		if (isConnected)
		{
			if (rtcpCount != GetRtcpCount()){ 

				rtcpCount = GetRtcpCount();
				
				lastRtcpTime = System.currentTimeMillis();
			
			}
			
			else if(rtcpCount == GetRtcpCount()&& lastRtcpTime != 0 
		            &&  (System.currentTimeMillis()-lastRtcpTime) >20000  )
			{

				gmGlobal.Instance().isP2P = false;
				
			
				release();

			}

			debugLog("rtcpCount:"+rtcpCount+",GetRtcpCount():"+GetRtcpCount()+",lastRtcpTime:"+lastRtcpTime);

		}
	}
	
	/**
	 * Static, so shared by all instances; -1 marks that no count has been recorded yet.
	 */
	public static int rtcpCount =-1;

	
	public static long lastRtcpTime=0;
	
	/**
	 * 
	* @Description: 链接成功
	 */
	public static boolean isConnected =false;
	

	public void conn(byte connType,String netIP,int rtpPort,int rtcpPort){
		this.remoteIP= netIP;
		this.remoteRtpPort=rtpPort;
		this.remoteRtcpPort =rtcpPort;

		new DataThread(connType).start();
		
	}
		
	  
	  /**
	   * Connects to the peer on its own thread and runs one handshake chosen by mConnType: holdCam
	   * for 1 and 5, directSend for 3, directRecv for 4; any other type leaves result false and
	   * releases.
	   */
	  class DataThread extends Thread{
	
		  private int frmnum=0;

		  private byte mConnType = 0;
			
			
			public DataThread(byte connType){
			
				this.mConnType = connType;
				
			}
			
			
			@Override
			public void run(){
							
				boolean result= false;
				
				debugLog("conn:"+remoteIP+","+remoteRtpPort+","+remoteRtcpPort);
					
				switch (mConnType) {
					case 1 :
						ConnectClient(remoteIP.getBytes(),remoteIP.length(),remoteRtpPort, remoteRtcpPort,isRecv);
						result=holdCam();
						break;
					case 3 :
						ConnectClient(remoteIP.getBytes(),remoteIP.length(),remoteRtpPort,remoteRtcpPort,isRecv);
						result = directSend();	
						break;
					case 4 :
						ConnectClient(remoteIP.getBytes(),remoteIP.length(),remoteRtpPort,remoteRtcpPort,isRecv);
						result = directRecv();
						break;
					case 5 :
						ConnectClient(remoteIP.getBytes(),remoteIP.length(),remoteRtpPort,remoteRtcpPort,isRecv);
						result= holdCam();
					default:
						break;
				}
				
				
					debugLog("link:"+result);
				
					
					 // Success enables checkOnline's monitoring through the static flag and starts
					 // native receiving.
					 if(result)
					 {
						isConnected=true;
						StartRecv();

					 }else{
							
						 	
							gmGlobal.Instance().isP2P=false;
							
							release();

					 }
	            
	            
	       }
	         
	         
	       /**
	        * Calls DirectData up to 20 times a second apart until it returns a positive value,
	        * then always runs 20 MakeHold rounds 150 ms apart. A result of 0 or 1 is passed back
	        * as the next stage and any other result sends stage 2; ok stays true once any round
	        * returns 2 or more.
	        */
	       public boolean directSend(){
	        	
		    	int rs = 0;
		    	
		    	boolean ok = false;
		    	
		    	for(int i = 0; i < 20; i++)
		    	{
			    	rs = DirectData();
			    	if( rs > 0)break;
			    	try {
						sleep(1000);
						} catch (InterruptedException e) {
						e.printStackTrace();
							}
		    	}
		    	
		    	if( rs > 0)
		    	{
		    		 rs = 0;
		    		
		    		 for(int i = 0; i < 20; i++)
		    		 {
		    			 if(rs == 0){
		    				 rs = MakeHold(0); 
		    			 }else if(rs == 1){
		    				 rs = MakeHold(1);
		    			 }else{
		    				 rs = MakeHold(2);
		    			 }
		    			 
		    			 try {
							sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    			 
		    			if( rs >=2) ok = true;
		    		 }
		    	}
		    	
		    	
		    	return ok;
	        }
	         
	        /**
	         * Same sequence as directSend, but waits on StartListen instead of DirectData.
	         */
	        public boolean  directRecv(){
	        	
		    	int rs = 0;

		    	boolean ok = false;
		    	
		    	for(int i = 0; i < 20; i++)
		    	{
		    		rs = StartListen();
			    	if( rs > 0)break;
			    	try {
						sleep(1000);
						} catch (InterruptedException e) {
						e.printStackTrace();
							}
		    	}
		    	
		    	if( rs > 0)
		    	{
		    		rs = 0;
		    		
		    		 for(int i = 0; i < 20; i++)
		    		 {
		    			 if(rs == 0){
		    				 rs = MakeHold(0); 
		    			 }else if(rs == 1){
		    				 rs = MakeHold(1);
		    			 }else{
		    				 rs = MakeHold(2);
		    			 }
		    			 
		    			 try {
							sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    			 
		    			if( rs >=2) ok = true;
		    		 }
		    	}
	    	
		    	return ok;
	        }

	        public void holdPhone(){	
	        	StartRecv();
	        } 
	         
	        /**
	         * Runs up to 20 MakeHold rounds a second apart with no preceding step and stops early
	         * on 3, e.g. returns 1, 2, 3 mean calls MakeHold(0), MakeHold(1), MakeHold(2), then
	         * stop with ok true.
	         */
	        public boolean  holdCam(){
	        	
	        	debugLog("start holdCam");
	        	
		    	int rs = 0;

		    	boolean ok = false;
		    	
		    	 for(int i = 0; i < 20; i++)
		    	 {
		    			 if(rs == 0){
		    				 rs = MakeHold(0); 
		    			 }else if(rs == 1){
		    				 rs = MakeHold(1);
		    			 }else{
		    				 rs = MakeHold(2);
		    			 }
		    			 
		    			 try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    			 
		    			if( rs >=2) ok = true;
		    			
		    			if(rs == 3)break;

		    	 }
	    	
		    	return ok;
	        }

	  }
	        
	  public void debugLog(String info){
		  
	  }
	        
	  public  native int ConnectServer(byte[] ip ,int iplen,int server);
		
	  public  native int ConnectClient(byte[] ip ,int iplen, int  rtpPort,int rtcpPort,boolean isRecv);
	  
	  public  native int SendData(byte[] data,int len,boolean isH264Data);

	  public  native int RecvData();
	  
	  public  native int CreateSession(int localPort);
	  
	  public  native int ReleaseSession();
	  
	  public  native int GetRtcpCount();
	  
	  public  native int SetRtcpCount();
	  
	  /** 打洞的时候使用 **/
	  public native int DirectData();
	  
	  /** 打洞的时候使用 **/
	  public native int MakeHold(int type);
	  
	  /** 打洞的时候使用 **/
	  public native int StartListen();
	  
	  public native int StartRecv();

	  public native int StopRecv();

}
