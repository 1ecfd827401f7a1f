/*
 * Shows the administrator's camera groups as a swipeable list, loads them from the server in a
 * background thread at start, and lets the user add, open or delete a group. Adding goes through a
 * child screen whose returned name is appended locally, and opening passes the tapped name to the
 * membership screen. Deleting asks for confirmation, then posts the name from a worker thread and
 * removes the row on the UI thread only when the server answers "success". The bWorking flag,
 * shared by the UI and worker threads, refuses a new delete while one is running.
 */
package com.zennonex.smarteye4;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActGroup extends BaseActivity {

	/**
	 * Holds the group names in display order; rows are addressed by position both when opening a
	 * group and when deleting one.
	 */
	private SwipeAdapter mAdapter;
	
	/**
	 * Set true when a delete is confirmed and cleared at the end of each worker thread;
	 * swipe-delete requests are refused with a toast while it is true.
	 */
	private boolean bWorking = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_group);
        
        Button btnBack = (Button) findViewById(R.id.group_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActGroup.this.finish();
			}
        });
        
        Button btnAdd = (Button) findViewById(R.id.group_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActGroup.this, ActGroupAdd.class);
				// Request code 1 is what onActivityResult matches to append the new group.
				ActGroup.this.startActivityForResult(intent, 1);
			}
        });
        
        SwipeListView mListView = (SwipeListView) findViewById(R.id.group_list);
        mAdapter = new SwipeAdapter(this, mListView.getRightViewWidth());
        mAdapter.setOnRightItemClickListener(new SwipeAdapter.onRightItemClickListener() {

            @Override
            public void onRightItemClick(View v, int position) {
            	// Only one delete runs at a time; the flag is cleared when the worker ends,
            	// whatever its outcome.
            	if ( bWorking ) {
            		Toast.makeText(mContext, getString(R.string.group_working), Toast.LENGTH_LONG).show();
            		return;
            	}
            	
            	// The listener keeps the swiped row's position so the confirmed delete targets
            	// that row.
            	DialogListener listener = new DialogListener(position);
            	gmDialogs.YesNoDlg(mContext, listener, getString(R.string.group_delete),
            			getString(R.string.text_yes), getString(R.string.text_no));
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(ActGroup.this, ActGroupManage.class);
				// The group name string is the only data handed to the membership screen.
				intent.putExtra("groupName", mAdapter.getItem(position));
				ActGroup.this.startActivity(intent);
			}
        });
        
        // Loading runs off the UI thread because the HTTP request would block it; rows arrive
        // later through runOnUiThread.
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
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);

    	// Only a result from the add screen (request 1) with result code 1 and a non-null Intent
    	// appends a row; any other result leaves the list unchanged, and the server is not asked
    	// again.
    	if ( requestCode == 1 )
    	{
    		if ( resultCode == 1 )
    		{
    			if ( data != null )
    			{
    				String group = data.getStringExtra("groupName");
    				mAdapter.addData(group);
    				mAdapter.notifyDataSetChanged();
    			}
    		}
    	}
    }

	/**
	 * Deletes one group on the server by name and, on success, updates the local camera store and
	 * removes the row; one thread runs per confirmed swipe.
	 */
	class DeleteThread extends Thread
	{
		private int pos = 0;
		public DeleteThread(int pos)
		{
			this.pos = pos;
		}
		
		@Override
		public void run() 
		{
			String urlStr = gmGlobal.Instance().getPostUrl(true) + "delgroup.php";
			
			try 
			{
				// create json object
				JSONObject json = new JSONObject();
				json.put("admin", gmGlobal.Instance().adminUser);
				json.put("pass", gmGlobal.Instance().adminPassword);
				// The name is read from the adapter by position on this worker thread, before the
				// request is sent.
				json.put("name", mAdapter.getItem(pos));

				// post and get data
				DefaultHttpClient httpClient = new DefaultHttpClient();
            	HttpPost post = new HttpPost(urlStr);  
	        	// The body is CodeUtil's encoding of the JSON text, and the reply goes through its
	        	// decoder before parsing, so both ends must use this pairing.
	        	StringEntity se = new StringEntity(CodeUtil.getEncoderString(json.toString()), "UTF-8");
	        	post.setEntity(se);
				HttpResponse httpResponse = httpClient.execute(post);
            	HttpEntity entity = httpResponse.getEntity(); // 获得响应信息实体
            	InputStreamReader  isr = new InputStreamReader(entity.getContent(),"UTF-8");
	        	StringBuffer sb = new StringBuffer();
	        	char[] data = new char[2048];
	        	// Reads the whole reply in 2048-char chunks; read returns -1 at end of stream,
	        	// which stops the loop.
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
				
				// if success, remove the group
				String rs = json.getString("result");
				// Any other result value leaves the list as it is with no message; a missing
				// "result" key throws and lands in the catch below.
				if ( rs.equals("success") )
				{
					runOnUiThread(new Runnable(){

						@Override
						public void run() 
						{
							// The name is read again by position before delData removes that row,
							// so the store update and the removal refer to the same group.
							boCamera.updateGroup(mAdapter.getItem(pos));
							
							// delete data
			        		mAdapter.delData(pos);
			    			// update UI
			                mAdapter.notifyDataSetChanged();
						}});
				}
			} 
			catch (Exception e) 
			{
				// Network, encoding and JSON errors all end here with a single error toast.
				e.printStackTrace();
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(mContext, getString(R.string.group_error), Toast.LENGTH_LONG).show();
					}});
			}
			
			// Cleared after both the success and the failure path, so a new delete can be
			// requested.
			bWorking = false;
		}
	}
	
    /**
     * Confirmation callback holding the swiped row's position; it sets the busy flag before
     * starting the worker so a quick second swipe is refused.
     */
    class DialogListener implements DialogInterface.OnClickListener
	{
    	private int position = 0;
    	
		public DialogListener(int position)
		{
			this.position = position;
		}
		
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			bWorking = true;
			
			new DeleteThread(position).start();
		}
	}
    
	/**
	 * Fetches the admin's groups once at startup; a non-success reply or an empty array adds no
	 * rows, and a missing array throws into the catch.
	 */
	class LoadThread extends Thread
	{
		@Override
		public void run() 
		{
			String urlStr = gmGlobal.Instance().getPostUrl(true) + "getgroup.php";
			
			try 
			{
				// create json object
				JSONObject json = new JSONObject();
				json.put("admin", gmGlobal.Instance().adminUser);
				json.put("pass", gmGlobal.Instance().adminPassword);

				// post and get data
				DefaultHttpClient httpClient = new DefaultHttpClient();
            	HttpPost post = new HttpPost(urlStr);  
	        	StringEntity se = new StringEntity(CodeUtil.getEncoderString(json.toString()), "UTF-8");
	        	post.setEntity(se);
				HttpResponse httpResponse = httpClient.execute(post);
            	HttpEntity entity = httpResponse.getEntity(); // 获得响应信息实体
            	InputStreamReader  isr = new InputStreamReader(entity.getContent(),"UTF-8");
	        	StringBuffer sb = new StringBuffer();
	        	char[] data = new char[2048];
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
				
				// parse group data
				String result = json.getString("result");
				if ( result.equals("success") )
				{
					JSONArray groups = json.getJSONArray("group");
					if ( groups != null && groups.length() != 0 )
					{
						final List<String> names = new ArrayList<String>();
						// Names are collected on the worker thread and handed to the adapter
						// inside runOnUiThread, so the visible list changes on the UI thread.
						for ( int i = 0; i != groups.length(); i++ )
						{
							JSONObject group = groups.getJSONObject(i);
							String name = group.getString("name");
							
							names.add(name);
						}
						
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// add data
								for ( String name : names )
									mAdapter.addData(name);
								mAdapter.notifyDataSetChanged();
							}});
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			bWorking = false;
		}
	}
}
