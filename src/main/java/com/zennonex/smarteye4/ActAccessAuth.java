/*
 * Screen for granting one sub-account five per-camera permissions. onCreate reads cameraID and
 * shows the camera name, fills a spinner with account names from client.getAccessList, and then
 * loads that account's flags with initAuth and draws them with showList. The shared state is
 * auths, a five-entry array of "0" and "1" indexed the same way as titles and icons. It is filled
 * by getAuth, changed by the row check boxes and the select-all button, and sent to client.setAuth
 * on OK. Picking another account in the spinner reloads auths and rebuilds the list.
 */
package com.zennonex.smarteye4;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zennonex.common.typeconverter.Convert;
import com.zennonex.smarteye4.list.model.CameraCache;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActAccessAuth extends BaseActivity {
	Button btn_back,btn_ok,btn_cancel;
	TextView tv_cameraName;
	RuntimeExceptionDao<CameraCache, Integer> cameraDao;
	ListView lv_auth;
	/**
	 * Account names from the server; the spinner's adapter is built from this same array, so a
	 * spinner position is an index into it.
	 */
	String[] accessArr;
	/**
	 * Toggle state for btn_cancel, which acts as select-all or select-none; initAuth sets it to
	 * true when all five loaded flags are "1".
	 */
	boolean isAllCheck=false;
	int cameraID=0;
	private String[] titles = null;
    /**
     * showList reads icons[i] and auths[i] for every index of titles, so the access_grant array
     * must have no more than five entries, in the same order as these icons.
     */
    private Integer[] icons = { R.drawable.chinamoblie,R.drawable.video,R.drawable.icon_ptz,
    		R.drawable.icon_speak,R.drawable.flow1};
    /**
     * The default is all denied; initAuth replaces this array with the one returned by getAuth.
     */
    private String[] auths = { "0","0","0", "0","0"};
    String username;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_accessauth);
		titles=getResources().getStringArray(R.array.access_grant);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_ok=(Button)findViewById(R.id.btn_ok);
		btn_cancel=(Button)findViewById(R.id.btn_cancel);
		lv_auth=(ListView)findViewById(R.id.lv_auth);
		btn_back.setOnClickListener(clickListener);
		btn_ok.setOnClickListener(clickListener);
		btn_cancel.setOnClickListener(clickListener);
		tv_cameraName=(TextView)findViewById(R.id.tv_cameraname);
		// The extra defaults to 0 when missing; initAuth and the OK button do nothing unless
		// cameraID is positive.
		cameraID=getIntent().getIntExtra("cameraID", 0);
		debugLog("cameraID:"+cameraID);
		CameraCache cam = this.boCamera.getById(cameraID);
		tv_cameraName.setText(cam.getCameraName());
		// setAccessList must run first, because it sets username, which initAuth passes to
		// getAuth.
		setAccessList();
		initAuth();
		showList();
	}
	
	private void setAccessList()
	{
		// If the connection or the list fetch fails, the spinner stays empty and username stays
		// unset.
		if(client.connect()) {
			accessArr=client.getAccessList();
		    if(accessArr!=null) {
		    	client.close();
		    	Spinner spin = (Spinner)findViewById(R.id.spinner);  
		        ArrayAdapter<String> ad = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_item, accessArr);  
		        ad.setDropDownViewResource(R.layout.listitem_title);  
		  
		        spin.setAdapter(ad);  
		        spin.setSelection(0);
		        spin.getSelectedItemPosition();
		        // username is set here from the first entry so that initAuth in onCreate has an
		        // account to query even before the spinner reports a selection.
		        if(accessArr.length>0)
		        	username=accessArr[0];
		        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
	                @Override  
	                  
	                public void onItemSelected(AdapterView<?> adapterView, View view, int i,  
	                        long l) {  
	                	// Each selection fetches that account's flags for this camera and rebuilds
	                	// the whole list from the new auths.
	                	if(accessArr!=null&&accessArr.length>0) {
		                	username=accessArr[i];
		                	initAuth();
		                	showList();
	                	}
	                }  
	  
	                @Override  
	                public void onNothingSelected(AdapterView<?> adapterView) {
	                	if(accessArr!=null&&accessArr.length>0) {
		                	username=accessArr[0];
		                	initAuth();
		                	showList();
	                	}
	                }  
	  
	            });
		        client.close();
		    }
		}
	}
	
	private void showList() {
        // Each row becomes a map holding a title, an icon resource id and a "0" or "1" string from
        // auths.
        List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < titles.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TITLE", titles[i]);
            map.put("ICON", icons[i]);
            map.put("CHECKED", auths[i]);
            contents.add(map);
        }

        CustomAdapter adapter = new CustomAdapter(this,
                contents, R.layout.listitem_purview, new String[] { "TITLE",
                        "ICON", "CHECKED" }, new int[] { R.id.iv_icon,
                        R.id.tv_title });
        // Rows are bound by hand here, and each check box's tag stores its row index so that its
        // listener can find the matching slot in auths.
        adapter.setOnItemLoadListener(new CustomAdapter.OnItemLoadListener() {
			
			@Override
			public void OnItemLoad(int i, View v, List<Map<String, Object>> list) {
				 TextView tv = (TextView) v.findViewById(R.id.tv_title);
				 tv.setText(list.get(i).get("TITLE").toString());
				 ImageView iv2 = (ImageView) v.findViewById(R.id.iv_icon);
				 iv2.setImageDrawable(getResources().getDrawable(Integer.parseInt(list.get(i).get("ICON").toString())));
				 CheckBox cb_check=(CheckBox)v.findViewById(R.id.cb_check);
				 cb_check.setTag(i);
				 cb_check.setChecked(list.get(i).get("CHECKED").toString().equals("1"));
				 cb_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(
							CompoundButton compoundButton, boolean isChecked) {
						// The tag holds the row index set in OnItemLoad, so i here is the
						// permission's index in auths.
						int i=Convert.toInteger(compoundButton.getTag());
						debugLog("change:"+i+","+compoundButton.getTag().toString());
						auths[Integer.parseInt(compoundButton.getTag().toString())]=isChecked==true?"1":"0";
						// Setting the other box fires that box's own listener, but this cannot
						// loop: the cascade reacts only to checking row 2 or unchecking row 0, and
						// the box it sets moves the other way. For example, checking row 2 checks
						// row 0, whose listener sees i == 0 and isChecked, and so stops.
						if(lv_auth.getChildCount() > 0) {
			        		// item 2 requires item 0
			        		if (i == 2&&isChecked) {
			        			CheckBox cb_check=(CheckBox)lv_auth.getChildAt(0).findViewById(R.id.cb_check);
			        			cb_check.setChecked(true);
			        			auths[0]="1";
			        		} else if(i == 0&&!isChecked){
			        			CheckBox cb_check=(CheckBox)lv_auth.getChildAt(2).findViewById(R.id.cb_check);
			        			cb_check.setChecked(false);
			        			auths[2]="0";
			        		}
						}
					}
					 
				 });
			}
		});
        adapter.notifyDataSetChanged();
        lv_auth.setAdapter(adapter);
    }
	
	/**
	 * initAuth reads indexes 0 to 4 of the returned array, so getAuth must return at least five
	 * entries. When cameraID is not positive, auths keeps its previous values.
	 */
	private void initAuth() {
		if(cameraID>0) {
			CameraCache cam = this.boCamera.getById(cameraID);
			String sn=cam.getSn();
			client.connect();
			auths=client.getAuth(username, sn);
			if(auths[0].equals("1")&&auths[1].equals("1")&&auths[2].equals("1")&&auths[3].equals("1")&&auths[4].equals("1"))
				isAllCheck=true;
			client.close();
		}
	}
	
	View.OnClickListener clickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			switch(v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_ok:
				// The button is re-enabled only on failure or when there is no camera, because a
				// successful grant finishes the screen.
				v.setClickable(false);
				if(cameraID>0) {
					CameraCache cam = boCamera.getById(cameraID);
					String sn=cam.getSn();
					// The camera's serial and stored password are sent together with the account
					// name and the five flags.
					String password=cam.getPass();
					client.connect();
					if(client.setAuth(username,sn,password,auths)) {
						showToast(getString(R.string.grant_success));
						finish();
						client.close();
					}
					else {
						showToast(getString(R.string.grant_fail));
						client.close();
						v.setClickable(true);
					}
				}
				else
					v.setClickable(true);
				break;
			// btn_cancel is reused as a select-all toggle and does not close the screen. Each
			// visible row is set and written to auths through its tag, and the check-box listeners
			// fire as well, which also applies the rule linking rows 0 and 2.
			case R.id.btn_cancel:
				//full check
				if(!isAllCheck) {
					for (int i = 0; i < lv_auth.getChildCount(); i++) {
			            View view = lv_auth.getChildAt(i);
			            CheckBox cb_check=(CheckBox)view.findViewById(R.id.cb_check);
			            cb_check.setChecked(true);
			            auths[Integer.parseInt(cb_check.getTag().toString())]="1";
					}
				}
				else {
					for (int i = 0; i < lv_auth.getChildCount(); i++) {
			            View view = lv_auth.getChildAt(i);
			            CheckBox cb_check=(CheckBox)view.findViewById(R.id.cb_check);
			            cb_check.setChecked(false);
			            auths[Integer.parseInt(cb_check.getTag().toString())]="0";
					}
				}
				// The toggle flips on each press. For example, after loading five "1" flags,
				// isAllCheck is true, so the first press clears every row.
				isAllCheck=!isAllCheck?true:false;
				break;
			}
		}
	};
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
}
