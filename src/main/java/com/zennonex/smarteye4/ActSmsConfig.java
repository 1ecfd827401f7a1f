/*
 * Lets the user view and change the mobile number stored for one camera, identified by the "sn"
 * extra of the launching intent. On creation it starts LoadThread, which posts the serial to
 * getmobile.php and, on a "success" result, hands the returned value to MobileRun to fill the
 * input field on the UI thread. Submitting validates the number and starts UploadThread, which
 * posts serial and number to updmobile.php and then closes the screen on success or shows a
 * failure toast. The bWorking flag is shared between the UI thread and the upload thread so that
 * only one upload starts at a time.
 */
package com.zennonex.smarteye4;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ActSmsConfig extends BaseActivity {

	/**
	 * Replaced in onCreate by the intent's "sn" extra and sent as the "sn" field of both requests.
	 */
	private String cameraSN = "";
	/**
	 * Set on the UI thread just before an upload starts and cleared by UploadThread when it ends;
	 * onSubmit refuses a new upload while it is true.
	 */
	private boolean bWorking = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_smsconfig);	
		
		cameraSN = getIntent().getStringExtra("sn");
		
		Button back = (Button)findViewById(R.id.smsconfig_back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		Button cancel = (Button)findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		Button ok = (Button)findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onSubmit();
			}
		});
		
		// Started after setContentView so that MobileRun can find the sms_mobile field; the
		// request runs off the UI thread because it does network I/O.
		new LoadThread().start();
	}
	
	@Override  
	protected void onResume() {  
		super.onResume();
		MobclickAgent.onResume(this);  
	}  
	@Override  
	protected void onPause() {  
		super.onPause();       
		MobclickAgent.onPause(this);  
	} 
	
	 /**
	  * Accepts exactly 11 digits that start with 1 followed by 3, 5 or 8. For example
	  * "13812345678" passes, while "12812345678" and the 10-digit "1381234567" fail; empty or null
	  * input returns false before the regex runs.
	  */
	 public static boolean isMobileNO(String mobiles) {
		  String telRegex = "[1][358]\\d{9}";//"[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		  if (TextUtils.isEmpty(mobiles)) return false;
		  else return mobiles.matches(telRegex);
	  }
	
	/**
	 * Checks run in order (empty, then format, then busy), so an empty field gets mobile_empty
	 * rather than mobile_error. Only when all three pass does it set bWorking and start the
	 * upload.
	 */
	private void onSubmit(){
		EditText et = (EditText)findViewById(R.id.sms_mobile);
		String text = et.getText().toString();
		if ( text.equals("")) {
			Toast.makeText(this, getString(R.string.mobile_empty), Toast.LENGTH_LONG).show();
		}else
		if ( !isMobileNO(text) ) {
			Toast.makeText(this, getString(R.string.mobile_error), Toast.LENGTH_LONG).show();
		}else
		if ( bWorking ){
			Toast.makeText(this, getString(R.string.group_working), Toast.LENGTH_LONG).show();			
		}else {
			bWorking = true;
			new UploadThread(text).start();
		}
	}
	
	 class LoadThread extends Thread{
		   @SuppressWarnings("deprecation")
			public void run(){
			   String url = gmGlobal.Instance().getPostUrl(true) + "getmobile.php";
			 	try {				        	                	        
		        	JSONObject jo = new JSONObject();		       
		        	jo.put("sn", cameraSN);
		        		       	
		            DefaultHttpClient client = new DefaultHttpClient();  
		            HttpPost post = new HttpPost(url);
		            // The JSON body goes through CodeUtil's encoder before sending, and the reply
		            // goes through the matching decoder before it is parsed.
		            String str = CodeUtil.getEncoderString(jo.toString());
		            StringEntity se = new StringEntity(str, "UTF-8");
		    	    post.setEntity(se);    	    
		             HttpResponse response = client.execute(post);
		             HttpEntity entity = response.getEntity();           
		             InputStreamReader isr = new InputStreamReader(entity.getContent(), "UTF-8");
		             StringBuffer str2 = new StringBuffer();
		             char[] buf = new char[2048];
		             // Reads the reply in chunks of up to 2048 chars and stops when read returns
		             // -1 at end of stream.
		             int len = isr.read(buf);
		             while (len > 0) {
		                str2.append(buf, 0, len);
		                len = isr.read(buf);					                        	
		             }  
		             str = CodeUtil.getDecoderString(str2.toString());
		             isr.close();
		             
		             JSONObject jo2 = new JSONObject(str);
	        		 // getString throws if "result" is missing; the catch below only prints it.
	        		 // Any result other than "success" leaves the field unchanged without a
	        		 // message.
	        		 String rs = jo2.getString("result");	        		
	        		 if ( rs.equals("success")){	        			        			 
	        			 runOnUiThread(new MobileRun(jo2.getString("value")));
	        		 }	
	        		 return;      		                   	                  	       		        	                          	          	                            
		        	 
			 	}catch(Exception e){
			 		e.printStackTrace();
			 	}		     	
			}
	 }		

	 /**
	  * Posted through runOnUiThread so the EditText is changed on the thread that owns the views.
	  */
	 class MobileRun implements Runnable{
		private String tel = "";
	  	public MobileRun(String tel){
	  		this.tel = tel;
	  	}
	  	
	    public void run(){
	    	EditText mobile = (EditText)findViewById(R.id.sms_mobile);
	    	mobile.setText(tel);	
	   }
	}
	
	 class UploadThread extends Thread{
		private String text = "";
		public UploadThread(String text){
			this.text = text;
		}
		
		@SuppressWarnings("deprecation")
		public void run(){
			   String url = gmGlobal.Instance().getPostUrl(true) + "updmobile.php";
			   
			   try {		        	
				    JSONObject jo = new JSONObject();		       
		        	jo.put("sn", cameraSN);	        	
		        	jo.put("tel", text);
		        	
		            DefaultHttpClient client = new DefaultHttpClient();  
		            HttpPost post = new HttpPost(url);
		            String str = CodeUtil.getEncoderString(jo.toString());
		    		StringEntity se = new StringEntity(str, "UTF-8");
		    	    post.setEntity(se);
		             HttpResponse response = client.execute(post);
		             
		             HttpEntity entity = response.getEntity();           
		             InputStreamReader isr = new InputStreamReader(entity.getContent(), "UTF-8");
		             StringBuffer str2 = new StringBuffer();
		             char[] buf = new char[2048];
		             int len = isr.read(buf);
		             while (len > 0) {
		                str2.append(buf, 0, len);
		                len = isr.read(buf);					                        	
		             }     
		             
		             str = CodeUtil.getDecoderString(str2.toString());
		             isr.close();
		             
		             JSONObject jo2 = new JSONObject(str);
	        		 String rs = jo2.getString("result");
	        		 // "success" closes the screen; any other result, and any exception below,
	        		 // shows modify_fail on the UI thread.
	        		 if ( rs.equals("success")){
	      			   runOnUiThread(new Runnable( ) {
							@Override
							public void run() {
								finish();
							}
						});
	      		   }else
	      		   {
	      			   runOnUiThread(new Runnable( ) {
							@Override
							public void run() {
								Toast.makeText(mContext, getString(R.string.modify_fail), Toast.LENGTH_LONG).show();
							}
						});
	      		   }
			   }catch (Exception e) {
				    e.printStackTrace();
				    runOnUiThread(new Runnable( ) {
						@Override
						public void run() {
							Toast.makeText(mContext, getString(R.string.modify_fail), Toast.LENGTH_LONG).show();
						}
					});
			   }
			   
			   // Placed after the try/catch so it is cleared on every outcome, including
			   // exceptions, which lets the user retry.
			   bWorking = false;
		}
	 }
}
