/*
 * Shows a camera's GPS position on an AMap 2D map, with a text readout of each report. onCreate
 * centres the map on the last saved point and takes the camera's "sn" and "pass" extras. onResume
 * sets mRun and starts a ReadThread, and onPause clears mRun so that thread leaves its polling
 * loop. ReadThread queries the camera through Client and parses each comma-separated report. It
 * posts text, toasts, alarm numbers and the map marker to the UI thread through small Runnable
 * classes.
 */
package com.zennonex.smarteye4;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;

public class ActMap extends BaseActivity {
	private MapView mapView = null;
    private AMap aMap = null;
    private TextView mTv ;
    private AlarmView aView ;
    private String camSN="";
    private String camPass="";
    /**
     * A non-null value means a connection is still in use; each new ReadThread waits until the
     * previous one sets this back to null.
     */
    private volatile Client client = null;
    private volatile boolean mRun =false;
    private long mCount = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        init();
        mTv =(TextView) findViewById(R.id.map_tv);
        aView =(AlarmView)findViewById(R.id.map_alarm);
        
        SharedPreferences sp = getSharedPreferences("config", 0);
		float lat = sp.getFloat("gpsLat", 0.0f);
		float lng = sp.getFloat("gpsLng", 0.0f);
		// 0 is the preference default, so both coordinates at 0 mean nothing is saved yet and the
		// map keeps its initial view.
		if(lat!=0.0&&lng!=0.0)
		{
			LatLng point=new LatLng(lat, lng);
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(point));
			aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
		}
		
		camSN = getIntent().getStringExtra("sn");
		camPass = getIntent().getStringExtra("pass");
		
    }
    /**
     * 初始化AMap对象
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        mapView.onPause();
		mRun = false;
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        mapView.onResume();
		mRun =true;
		new ReadThread().start();
		MobclickAgent.onResume(this);
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        mapView.onDestroy();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapView.onSaveInstanceState(outState);

    }

    
    private void showMap(float gLat,float gLng){
    	double arr[] =new double[2];
    	// The two values read back from arr are used as latitude and longitude, both for the
    	// marker and for the saved point.
    	GpsCorrect.transform(gLat, gLng, arr);
    	float lat = (float) arr[0];
    	float lng = (float) arr[1];
	    LatLng point=new LatLng(arr[0],arr[1]);
		// Runs on ReadThread, so the marker is posted to the UI thread; the commit below blocks
		// this background thread until stored.
		runOnUiThread(new MarkRun(point));
		
		SharedPreferences sp = getSharedPreferences("config", 0);
		SharedPreferences.Editor ed = sp.edit();
		ed.putFloat("gpsLat", lat);
		ed.putFloat("gpsLng", lng);
		ed.commit();
    }
    
    /**
     * Treats the last two integer digits plus the fraction as minutes and the rest as degrees. For
     * example, "3114.5678" gives 31 + 14.5678/60 ≈ 31.2428. Returns 0 when there is not exactly
     * one dot, when the integer part is shorter than two characters, or when a part fails to
     * parse, such as the empty degree string from "14.5".
     */
    private float GpsTransform(String text){
    	String[] arr = text.split("\\.");
    	if(arr.length!=2)
    		return 0;
    	int len = arr[0].length();
    	if(len<2)
    		return 0;
    	try {
    		float lat =Float.valueOf(arr[0].substring(0, len-2));
    		float lng =Float.valueOf(arr[0].substring(len-2)+"."+arr[1])/60;
    		return lat+lng;
    	} catch (NumberFormatException e) {
    		return 0;
    	}
    }
    
    /**
     * Non-numeric text gives 0, which matches none of the result codes that ReadThread checks.
     */
    private static int parseCode(String text){
    	try {
    		return Integer.valueOf(text);
    	} catch (NumberFormatException e) {
    		return 0;
    	}
    }
    
    class ReadThread extends Thread
    {
    	@Override
    	public void run() {
    		// 等待上一个连接线程结束
    		do {
	    		try {
					sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
    		} while( client != null );
    		mCount = 0;
    		client = new Client(ActMap.this);
    		if(!client.connect()){
    			runOnUiThread(new ToastRun(getString(R.string.text_gps_unreachable)));
    			// Reset so the next ReadThread is not left waiting.
    			client = null;
    		}else{
    			String camdata = camSN+","+camPass;
    			client.sendCmd(Client.GPS_READ, camdata, true);
    			
    			byte[] replyCmd = new byte[1];
    			client.read(replyCmd);
    			// If the reply byte is not GPS_READ, status stays 0 and parsing goes on to the
    			// length bytes.
    			byte[] status = new byte[1];
    			if(replyCmd[0]==Client.GPS_READ)
    				client.read(status);
    			
    			if(status[0]==48){
    				runOnUiThread(new ToastRun(getString(R.string.text_gps_unreachable)));
    				client.close();
    				client = null;
    				return;
    			}
    			byte[] lenBytes = new byte[4];
    			client.read(lenBytes);
    			// Only the fourth length byte is used, masked to 0..255.
    			int len = lenBytes[3] & 0xFF;
    			byte[] data = new byte[len];
    			client.read(data);
    			String text  = new String(data);
				String info="获取次数:"+mCount+"\n";
				info+="获取数据:"+text+"\n";
				mCount++;
				
				// Field 0 is a result code, fields 1 and 2 are coordinates, field 3 is shown as
				// the satellite count, and fields 4 and 5 are '|'-separated lists. The location
				// branch needs fields 1 and 2 to be non-empty.
				String str[]=text.split(",");
				if(str.length>=3&&!str[1].equals("")&&!str[2].equals("")){
					int rs = parseCode(str[0]);
					// Codes 49 and 50 only toast and note the state. Only 51 converts and plots,
					// and a 0 from GpsTransform on either axis skips the map.
					if(rs==49){
						runOnUiThread(new ToastRun(getString(R.string.text_gps_fail)));
						info+="位置：无效\n";
					}else if(rs==50){
						runOnUiThread(new ToastRun(getString(R.string.text_gps_error)));
						info+="位置：错误\n";
					}else if(rs==51){
						float lat = GpsTransform(str[1]);
						float lng = GpsTransform(str[2]);
						info+="位置："+lat+" , "+lng+"\n";
						if(lat!=0.0&&lng!=0.0)
							showMap(lat,lng);
					}
				}
				if(str.length>=6){
					info+="星数："+str[3]+"\n";
					String temp = "编号："+str[4].replace("|", ",");
					String temp2 ="信号："+str[5].replace("|", ",");
					info+=temp+"\n";
					info+=temp2+"\n";
					runOnUiThread(new AlarmRun(str[4]));
				}
				runOnUiThread(new TextRun(info));
				// Each round sends command byte 54 with "OK" and expects reply byte 82 before a
				// length-and-data frame parsed as above. Any other reply byte only toasts an
				// error, and polling continues.
				while(mRun){
					byte cmdB = 54;
					String data1 = "OK";
					client.sendCmd(cmdB, data1, true);
					
					client.read(replyCmd);
					if(replyCmd[0]!=82){
						runOnUiThread(new ToastRun(getString(R.string.text_gps_error)));
					}else{
						lenBytes = new byte[4];
						client.read(lenBytes);
						len = lenBytes[3] & 0xFF;
						data = new byte[len];
						client.read(data);
						text  = new String(data);
						info="获取次数:"+mCount+"\n";
						info+="获取数据:"+text+"\n";
						mCount++;
						str=text.split(",");
						if(str.length>=3&&!str[1].equals("")&&!str[2].equals("")){
							int rs = parseCode(str[0]);
							if(rs==49){
								runOnUiThread(new ToastRun(getString(R.string.text_gps_fail)));
								info+="位置：无效\n";
							}else if(rs==50){
								runOnUiThread(new ToastRun(getString(R.string.text_gps_error)));
								info+="位置：错误\n";
							}else if(rs==51){
								float lat = GpsTransform(str[1]);
								float lng = GpsTransform(str[2]);
								info+="位置："+lat+" , "+lng+"\n";
								if(lat!=0.0&&lng!=0.0)
									showMap(lat,lng);
							}
						}
						if(str.length>=6){
							info+="星数："+str[3]+"\n";
							String temp = "编号："+str[4].replace("|", ",");
							String temp2 ="信号："+str[5].replace("|", ",");
							info+=temp+"\n";
							info+=temp2+"\n";
							runOnUiThread(new AlarmRun(str[4]));
						}else{
							// Unlike the first report, a poll reply with fewer than six fields
							// shows a satellite count of 0.
							info+="星数:"+0+"\n";
						}
						runOnUiThread(new TextRun(info));
					}
					// Waits up to one second in ten 100 ms steps, checking mRun at each step, so a
					// pause ends the loop sooner.
					for(int i = 0;i < 10 && mRun;i++){
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
    			client.close();
    			// Clearing client releases the next ReadThread waiting in its do-while.
    			client = null;
    			Log.e("santi", "exit");
    		}
    	}
    }
    
	class TextRun implements Runnable{
		private String text;
		
		public TextRun(String text){
			this.text=text;
		}
		
		public void run(){
			mTv.setText(text);
		}
	}
	class ToastRun implements Runnable{
		private String text;
		
		public ToastRun(String text){
			this.text=text;
		}
		
		public void run(){
			Toast.makeText(ActMap.this, text, Toast.LENGTH_SHORT).show();
		}
	}
	class AlarmRun implements Runnable{
		private String text;
		
		public AlarmRun(String text){
			this.text=text;
		}
		
		public void run(){
			Log.e("santi","STR:"+text);
			// For example, "3|12|" splits into "3" and "12", because split drops the trailing
			// empty string, so aView.add receives 3 then 12. Empty or non-numeric entries are
			// skipped.
			String[] arr = text.split("\\|");
			for(int i=0;i!=arr.length;i++){
				Log.e("santi","VAL:"+arr[i]);
				if(arr[i]==null||arr[i].equals(""))
					continue;
				try {
					aView.add(Integer.valueOf(arr[i]));
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}
	}
	class MarkRun implements Runnable{
		private LatLng point;
		
		public MarkRun(LatLng point){
			this.point=point;
		}
		
		public void run(){
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(point));
			// Removes every overlay before adding the new marker, so only the latest position is
			// shown.
			aMap.clear();
			MarkerOptions op = new MarkerOptions();
			op.position(point);
			op.icon(BitmapDescriptorFactory.fromResource(R.drawable.mapoverlay));
			aMap.addMarker(op);
		}
	}
}
