/*
 * Edits which cameras belong to one group, named by the "groupName" extra, and saves the result to
 * the server. loadData builds one row per camera, grouped cameras first and then those free to
 * join; mAll keeps that full list while mData holds the rows matching the serial-number filter
 * typed in the edit box. Tapping a row toggles its membership in the current group, and because
 * both lists share the same GroupData objects the toggle shows in mAll too. OK posts every camera
 * whose group equals the current one, updates the local store on success and closes the screen,
 * with bWorking blocking a second upload meanwhile.
 */
package com.zennonex.smarteye4;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonex.smarteye4.list.model.CameraCache;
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

public class ActGroupManage extends BaseActivity {
	
	/**
	 * Renders mData, so filter and toggle changes appear after notifyDataSetChanged.
	 */
	private GroupAdapter mAdapter = null;
	/**
	 * Rows currently shown; cleared and refilled on every text change.
	 */
	private List<GroupData> mData = null;
	/**
	 * Unfiltered rows; the upload reads this list, so cameras hidden by the filter keep their
	 * toggled state.
	 */
	private List<GroupData> mAll = null;
	
	/**
	 * The group being edited; empty when the extra is absent.
	 */
	private String groupName = "";
	private boolean bWorking = false;
	/**
	 * Filter text; loadData passes it to the store queries, where it is still empty because
	 * loadData runs only once from onCreate.
	 */
	private String keyWord = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.act_groupmanage);
        
        // get data
        groupName = getIntent().getStringExtra("groupName");
        if ( groupName == null )
        {
        	groupName = "";
        }
        
        // buttons
        Button btnBack = (Button) findViewById(R.id.groupmanage_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActGroupManage.this.finish();
			}
        });
        
        Button btnOk = (Button) findViewById(R.id.groupmanage_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Refuses a second upload while one runs; the flag is set here on the UI thread
				// and cleared at the end of UploadThread.
				if ( bWorking )
				{
					Toast.makeText(mContext, getString(R.string.group_working), Toast.LENGTH_LONG).show();
					return;
				}
				
				bWorking = true;
				new UploadThread().start();
			}
        });
        
        // listeners
        ImageView ivCancel = (ImageView) findViewById(R.id.groupmanage_cancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				EditText etText = (EditText)findViewById(R.id.groupmanage_edit);
				// Clearing the text fires afterTextChanged, which restores the full list.
				etText.setText("");
			}
        });
        
        EditText etText = (EditText)findViewById(R.id.groupmanage_edit);
        etText.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s) 
			{
				keyWord = s.toString();
				
				mData.clear();
				for ( GroupData data : mAll )
				{
					// Case-insensitive substring match on the serial number only; typing "ab"
					// keeps a camera whose SN is "XABC1", and an empty keyword keeps every row.
					if ( data.cameraSN.toUpperCase().contains(keyWord.toUpperCase()) )
						mData.add(data);
				}
				
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
        });
        
        // group list
        mData = new ArrayList<GroupData>();
        // loadData fills mData; mAll then copies the list but not the GroupData objects, so both
        // lists point at the same rows.
        loadData();
        mAll = new ArrayList<GroupData>(mData);
        
        mAdapter = new GroupAdapter();
        
        ListView list = (ListView) findViewById(R.id.groupmanage_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				GroupData data = mData.get(position);
				// A row already in this group is freed to "", and a row in any other group or in
				// none moves to this group. Editing "Home", a row in "Office" becomes "Home"; a
				// second tap makes it "", not "Office".
				if ( data.groupName.equals(groupName) )
				{
					mData.get(position).groupName = "";
				}
				else
				{
					mData.get(position).groupName = groupName;
				}

				mAdapter.notifyDataSetChanged();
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
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    { 
        // Hides the soft keyboard on every touch anywhere in the window, then dispatches the event
        // as usual so widgets still receive it.
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if ( inputMethodManager != null )
        { 
            View view = getCurrentFocus();
            if ( view != null )
            { 
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } 
        } 
        
        return super.dispatchTouchEvent(ev); 
    }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if ( inputMethodManager == null )
			return super.onTouchEvent(event); 

    	View view = getCurrentFocus();
    	if ( view == null )
    		return super.onTouchEvent(event); 
    	
        // With a focused view, the touch is not passed to the superclass; the result of hiding the
        // keyboard is returned as the handled flag.
        return inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
	}
	
	/**
	 * Appends to mData without clearing it; called once from onCreate on a new list.
	 */
	private void loadData()
	{
		// get group list
		List<CameraCache> gnames = boCamera.getAdminGroupName();
		// Each CameraCache here stands for a group, and only its group name is read.
		if ( gnames != null && gnames.size() != 0 )
		{
			for ( int i = 0; i != gnames.size(); i++ )
			{
				CameraCache cache = gnames.get(i);
				// Every camera of each admin group becomes a row labelled with that group, so
				// these rows start as members.
				List<CameraCache> cameras = boCamera.getCameraByGroup(cache.getGroupName(), keyWord);
				if ( cameras != null && cameras.size() != 0 )
				{
					for ( int k = 0; k != cameras.size(); k++ )
					{
						CameraCache cam = cameras.get(k);

						GroupData data = new GroupData(cache.getGroupName(), cam.getCameraName(), cam.getSn());
						mData.add(data);
					}
				}
			}
		}

		// get camera names
		List<CameraCache> names = boCamera.getCanGroupCamera(keyWord);
		// Cameras available for grouping follow the grouped ones with an empty group name, so they
		// start as non-members.
		if ( names != null && names.size() != 0 )
		{
			for ( int i = 0; i != names.size(); i++ )
			{
				CameraCache cache = names.get(i);

				GroupData data = new GroupData("", cache.getCameraName(), cache.getSn());
				mData.add(data);
			}
		}
	}
	
	/**
	 * One row: a camera's name and serial number plus its current group, "" for none; groupName is
	 * changed by row taps.
	 */
	class GroupData
	{
		String groupName = "";
		String cameraName = "";
		String cameraSN = "";
		
		public GroupData(String group, String name, String sn)
		{
			groupName = group;
			cameraName = name;
			cameraSN = sn;
		}
	}
	
	/**
	 * getItemId returns the position, so rows have no stable ids.
	 */
	class GroupAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder viewHolder = null;
			// View-holder reuse: the two TextViews are looked up once per inflated view, then only
			// their text is rebound.
			if ( convertView == null )
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.groupmanage_item, null);
				viewHolder = new ViewHolder();
				viewHolder.group = (TextView)convertView.findViewById(R.id.groupmanage_item_group);
				viewHolder.camera = (TextView)convertView.findViewById(R.id.groupmanage_item_cam);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}

			GroupData data = mData.get(position);
			viewHolder.group.setText(data.groupName);
			viewHolder.camera.setText(data.cameraName);
			
			return convertView;
		}
	}
	
	class ViewHolder
	{
		TextView group;
		TextView camera;
	}

	class UploadThread extends Thread
	{
		@Override
		public void run() 
		{
			String urlStr = gmGlobal.Instance().getPostUrl(true) + "updgroup.php";
			
			try 
			{
				// create json object
				JSONObject json = new JSONObject();
				json.put("admin", gmGlobal.Instance().adminUser);
				json.put("pass", gmGlobal.Instance().adminPassword);
				json.put("name", groupName);
				
				// Only cameras whose group equals the edited one are sent, read from mAll so
				// filtered-out rows count; freed cameras are simply absent. With SNs A and B in
				// "Home" and C freed, camera is [{"sn":"A"},{"sn":"B"}].
				JSONArray list = new JSONArray();
				for ( int i = 0; i != mAll.size(); i++ )
				{
					if ( mAll.get(i).groupName.equals(groupName) )
					{
						JSONObject obj = new JSONObject();
						obj.put("sn", mAll.get(i).cameraSN);
						list.put(obj);
					}
				}
				json.put("camera", list);

				// post and get data
				DefaultHttpClient httpClient = new DefaultHttpClient();
            	HttpPost post = new HttpPost(urlStr);  
	        	// Body and reply pass through CodeUtil's encoder and decoder, as in the requests
	        	// made by ActGroup.
	        	StringEntity se = new StringEntity(CodeUtil.getEncoderString(json.toString()), "UTF-8");
	        	post.setEntity(se);
				HttpResponse httpResponse = httpClient.execute(post);
            	HttpEntity entity = httpResponse.getEntity(); // 获得响应信息实体
            	InputStreamReader  isr = new InputStreamReader(entity.getContent(),"UTF-8");
	        	StringBuffer sb = new StringBuffer();
	        	char[] data = new char[2048];
	        	// Reads the reply in 2048-char chunks until read returns -1.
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
			
				// A missing "result" key throws and ends in the catch's error toast; on success
				// the store is updated for the group and then for each serial.
				if ( json.getString("result").equals("success") )
				{
					// update group name
					boCamera.updateGroup(groupName);
					
					// assign each selected camera to the group
					for ( int i = 0; i != list.length(); i++ )
					{
						// Serials come from the array just sent, so the store update matches the
						// request without rescanning mAll.
						JSONObject obj = list.getJSONObject(i);
						String sn = obj.getString("sn");
						boCamera.updateGroup(groupName, sn);
					}
					
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(mContext, getString(R.string.group_success), Toast.LENGTH_LONG).show();
							
							// Closing returns to the previous screen after the success toast.
							finish();
						}});
				}
				else
				{
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(mContext, getString(R.string.group_error), Toast.LENGTH_LONG).show();
						}});
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(mContext, getString(R.string.group_error), Toast.LENGTH_LONG).show();
					}});
			}
			
			// Cleared after success, server failure and exception alike.
			bWorking = false;
		}
	}
}
