/*
 * Lets the user name a new group and submits it to the server's addgroup.php endpoint. onCreate
 * wires back and cancel to close the screen and OK to onSubmit, which checks the name, sets
 * bWorking and starts an UploadThread. That thread posts encoded JSON holding the admin
 * credentials and the name, decodes the JSON reply, and reports the outcome with a toast on the UI
 * thread. On success it returns the group name to the caller through setResult and finishes.
 * bWorking is cleared at the end of run on both the normal and the exception path.
 */
package com.zennonex.smarteye4;

import android.content.Intent;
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
import org.json.JSONObject;

public class ActGroupAdd extends BaseActivity {
	
	/**
	 * Set on the UI thread in onSubmit and cleared from the worker thread at the end of
	 * UploadThread.run, so it marks a request in flight.
	 */
	private boolean bWorking = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_groupadd);
        
        Button btnBack = (Button) findViewById(R.id.groupadd_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActGroupAdd.this.finish();
			}
        });
        
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActGroupAdd.this.finish();
			}});
        
        Button btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onSubmit();
			}});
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
	
    private void onSubmit()
    {
    	EditText etName = (EditText)findViewById(R.id.et_groupname);
    	String name = etName.getText().toString();
    	
    	// An empty name is rejected before any network work, but a name made only of spaces is not
    	// empty here and is sent as typed.
    	if ( name.equals("") )
    	{
    		Toast.makeText(this, getString(R.string.group_empty), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// While an earlier upload is still running, another tap only shows a toast instead of
    	// starting a second thread.
    	if ( bWorking )
    	{
    		Toast.makeText(this, getString(R.string.group_working), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	bWorking = true;
    	new UploadThread(name).start();
    }
    
    class UploadThread extends Thread
    {
    	private String text = "";
    	public UploadThread(String text)
    	{
    		this.text = text;
    	}
    	
		@Override
		public void run() 
		{
			// The endpoint name is appended directly to the base returned by getPostUrl(true).
			String urlStr = gmGlobal.Instance().getPostUrl(true) + "addgroup.php";
			try 
			{
				// create json object
				JSONObject json = new JSONObject();
				json.put("admin", gmGlobal.Instance().adminUser);
				json.put("pass", gmGlobal.Instance().adminPassword);
				json.put("name", text);

				// post and get data
				DefaultHttpClient httpClient = new DefaultHttpClient();
            	HttpPost post = new HttpPost(urlStr);  
	        	// The JSON text goes through CodeUtil.getEncoderString before sending, and the
	        	// reply goes through getDecoderString before parsing, so both directions use that
	        	// codec.
	        	StringEntity se = new StringEntity(CodeUtil.getEncoderString(json.toString()), "UTF-8");
	        	post.setEntity(se);
				HttpResponse httpResponse = httpClient.execute(post);
            	HttpEntity entity = httpResponse.getEntity(); // 获得响应信息实体
            	InputStreamReader  isr = new InputStreamReader(entity.getContent(),"UTF-8");
	        	StringBuffer sb = new StringBuffer();
	        	char[] data = new char[2048];
	        	// Reads in chunks of up to 2048 chars until read returns -1 at end of stream.
	        	int len = isr.read(data);
	        	while ( len > 0 )
	        	{
	        		sb.append(data, 0, len);
	        		len = isr.read(data);
	        	}
	        	String content = CodeUtil.getDecoderString(sb.toString());
	        	isr.close();
	        	
	        	// parse the json object
				json = new JSONObject(content);
				
				// getString throws if "result" is missing, which lands in the catch below and
				// shows the generic error toast.
				String rs = json.getString("result");
				if ( rs.equals("success") )
				{
					// success
					runOnUiThread(new Runnable(){
						@Override
						public void run() 
						{
							// Toasts and finish must run on the UI thread because this code starts
							// on the worker thread.
							Toast.makeText(ActGroupAdd.this, getString(R.string.group_success), Toast.LENGTH_LONG).show();

        					// return success
        					Intent intent = new Intent();
							intent.putExtra("groupName", text);
							// Result code 1 with the extra "groupName" tells the caller which
							// group was added, while back and cancel finish without setting a
							// result.
							ActGroupAdd.this.setResult(1, intent);
	        				ActGroupAdd.this.finish();
						}});
				}
				else if ( rs.equals("exist") )
				{
					// exist
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// For "exist" the screen stays open so the user can pick another name.
							Toast.makeText(ActGroupAdd.this, getString(R.string.group_exist), Toast.LENGTH_LONG).show();
						}});
				}
				else
				{
					// error
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(ActGroupAdd.this, getString(R.string.group_error), Toast.LENGTH_LONG).show();
						}});
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(ActGroupAdd.this, getString(R.string.group_error), Toast.LENGTH_LONG).show();
					}});
			}
			
			// Cleared after every handled outcome so the user can submit again.
			bWorking = false;
		}
    }
}
