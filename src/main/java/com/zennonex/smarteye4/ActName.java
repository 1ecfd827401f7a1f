/*
 * Lets the user rename a camera, starting from the serial and current name passed in the intent.
 * When OK is pressed, onSubmit checks the edited text and, if it changed, starts an UploadThread
 * that posts the serial and new name as encoded JSON to the server's updname.php. A reply of
 * "success" from the main server starts a second upload to the secondary server when one is
 * configured and differs from the main one. After the last successful upload the activity updates
 * the local camera record, sets result 1 and finishes. The bWorking flag, shared between the UI
 * thread and the upload thread, keeps a second submit from starting while a request is running.
 */
package com.zennonex.smarteye4;

import android.os.Bundle;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class ActName extends BaseActivity {

	/**
	 * Set in onSubmit just before the upload thread starts and cleared at the end of
	 * UploadThread.run; while it is true, onSubmit only shows a busy toast.
	 */
	private boolean bWorking = false;
	private String cameraSN = "";
	private String cameraName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_name);
		
		// cameraName becomes the baseline that onSubmit compares the edited text against, so an
		// unchanged name never reaches the server.
		cameraSN = getIntent().getStringExtra("sn");
		cameraName = getIntent().getStringExtra("name");
		
		EditText et = (EditText)findViewById(R.id.et_name);
		et.setText(cameraName);
		
		Button back = (Button) findViewById(R.id.name_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    finish();
			}
	    });
		
		Button cancel = (Button) findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View arg0) {
			    finish();
			}
	    });		
		
		Button ok = (Button) findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View arg0) {
			    onSubmit();
			}
	    });		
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
	 * Has four outcomes: empty text shows a toast, a running upload shows a busy toast, an
	 * unchanged name just closes the screen, and anything else starts an upload against the main
	 * server.
	 */
	private void onSubmit() {
		EditText et = (EditText)findViewById(R.id.et_name);
		String text = et.getText().toString();
		if (text.equals(""))
	    {
			Toast.makeText(this, getString(R.string.name_empty), Toast.LENGTH_LONG).show();
	    }
		else if (this.bWorking) {
			Toast.makeText(this, getString(R.string.group_working), Toast.LENGTH_LONG).show();
	    }
		else {
			if (cameraName.equals(text)) {
				finish();
				return;
			}
			
			// Set on the UI thread before start(), so a second tap that arrives before the thread
			// runs already sees the busy state.
			this.bWorking = true;
			new UploadThread(text, true).start();
	    }
	}
	
	/**
	 * Each instance sends one POST; mainSrv selects which server base URL gmGlobal returns and
	 * decides whether a success should chain to the secondary server.
	 */
	class UploadThread extends Thread {
	    
		private boolean mainSrv = false;
		private String text = "";
		
		public UploadThread(String text, boolean mainSrv) {
			this.text = text;
			this.mainSrv = mainSrv;
	    }
		
	    public void run() {
	    	String url = gmGlobal.Instance().getPostUrl(this.mainSrv) + "updname.php";

	        try {
	        	JSONObject json = new JSONObject();
	        	json.put("sn", cameraSN);
				json.put("name", text);
				
	            DefaultHttpClient client = new DefaultHttpClient();  	
	            HttpPost post = new HttpPost(url);
	            // The body is {"sn": serial, "name": new name}, passed through
	            // CodeUtil.getEncoderString and sent as UTF-8; the reply is passed through
	            // CodeUtil.getDecoderString before it is parsed.
	            StringEntity se = new StringEntity(CodeUtil.getEncoderString(json.toString()), HTTP.UTF_8);
	            post.setEntity(se);  
	            HttpResponse resp = client.execute(post);
	            HttpEntity entity = resp.getEntity();  
	            
	            InputStreamReader isr = new InputStreamReader(entity.getContent(), HTTP.UTF_8);  // 使用entity中getContent()方法来获取内容
	            StringBuffer sb = new StringBuffer();  
	            int len = 0;
	            char[] data = new char[2048];
	            // Reads the reply in chunks of up to 2048 chars until read reports no more data.
	            for (len = isr.read(data); len > 0; len = isr.read(data))  {
	                sb.append(data, 0, len);
	            }
	            String content = CodeUtil.getDecoderString(sb.toString());           
	            isr.close();            
	            
				// A missing "result" key or a reply that is not JSON throws and reaches the catch
				// block, which shows the same failure toast as a non-"success" value.
				JSONObject result = new JSONObject(content);
				String rs = result.getString("result");
				if (rs.equals("success")) {
					runOnUiThread(new Runnable() {	            
		        		public void run() {
		        			// Example: with serverIP2 empty, or equal to serverIP, the first
		        			// success goes straight to the success branch; otherwise a second
		        			// UploadThread with mainSrv false runs, and only its success updates
		        			// boCamera and closes the screen.
		        			if (mainSrv && !gmGlobal.Instance().serverIP2.isEmpty() && !gmGlobal.Instance().serverIP2.equals(gmGlobal.Instance().serverIP))
		        				new UploadThread(text, false).start();
		        			else {
		        			    Toast.makeText(mContext, getString(R.string.modify_success), Toast.LENGTH_LONG).show();
		        			    boCamera.updateName(cameraSN, text);
		        			    // Result code 1 tells the calling screen that the name was
		        			    // changed.
		        			    setResult(1);
		        			    finish();
		        			}
		                }
					});	
	            }
	            else {
			        runOnUiThread(new Runnable() {	            
					    public void run() {                        		
				            Toast.makeText(mContext, getString(R.string.modify_fail), Toast.LENGTH_LONG).show();    
		                }
		            });	
		        }
	        }
            catch (Exception e) {
	            
                e.printStackTrace();
		        runOnUiThread(new Runnable() {	            
				    public void run() {                        		
			            Toast.makeText(mContext, getString(R.string.modify_fail), Toast.LENGTH_LONG).show();    
	                }
	            });	
	        }
            
	        // Cleared after the request ends, whatever the outcome, so the user can retry after a
	        // failure.
	        bWorking = false;	        
	    }
	}
}
