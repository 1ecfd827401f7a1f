/*
 * Lists alarm records saved on the device for the current camera and opens NewImageSwitcher on the
 * matching pictures in external storage. setUPView reads save times from the SharedPreferences
 * file named "loading" plus gmGlobal's ca_name, sorts them and binds them to the list. Each tap
 * searches the same file again to find which key holds the chosen time, and that key builds the
 * image paths. ActivityReceiver reruns setUPView on UPDATE_ACTION when the "current" extra is
 * nonzero.
 */
package com.zennonex.smarteye4.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zennonex.smarteye4.R;
import com.zennonex.smarteye4.gmGlobal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlarmList2 extends Activity {
	 ActivityReceiver activityReceiver;
	public  static final String UPDATE_ACTION = "org.crazyit.action.update_action";
	private ListView list;
	private SimpleAdapter adapter;
	private  Button bn_back;
	private TextView tv_record;
	/**
	 * Save times in display order; list positions index into it, so it is replaced together with
	 * the adapter in setUPView.
	 */
	private List<String> saveTimes;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caution_cameralist);
		  activityReceiver = new ActivityReceiver();
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(UPDATE_ACTION);
	        registerReceiver(activityReceiver, filter);
		setUPView();
	}
	private void setUPView() {
		bn_back = (Button) findViewById(R.id.btn_back);
		 bn_back.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		 saveTimes =new ArrayList<String>();
		 SharedPreferences sp = getSharedPreferences("loading"+gmGlobal.Instance().ca_name, 0);
			// Only keys "1" to "10" are read; missing keys return null and are skipped, so gaps
			// are allowed and at most ten rows appear.
			for (int i = 1; i < 11; i++) {
				if (sp.getString(""+i, null)!=null) {
					saveTimes.add(sp.getString(""+i, null));
				}
				
			}
			 // finish does not end this method, so setup continues with an empty list until the
			 // activity closes.
			 if (saveTimes.size()==0) {
				 
				 finish();
			}
			// Descending string order, not numeric: "9" sorts before "10" because '9' is greater
			// than '1'.
			Collections.sort(saveTimes, new Comparator<String>() {
	            @Override
	            public int compare(String lhs, String rhs) {
	                //lhs.compareTo(rhs)为升序,rhs.compareTo(lhs)为降序
	                return rhs.compareTo(lhs);
	            }
	        });
			 list = (ListView) findViewById(R.id.list);
	        adapter = new SimpleAdapter(this, getData(), R.layout.list_item,
	                new String[]{"title", "img"}, new int[]{R.id.title, R.id.img});
	        list.setAdapter(adapter);
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					SharedPreferences camer_hashset = getSharedPreferences( "loading" +gmGlobal.Instance().ca_name , 0) ;
					 Map<String, ?> hs_name = camer_hashset.getAll();
					 Set<String> s = hs_name.keySet();
					 Iterator<String> it = s.iterator();
					 while(it.hasNext()){
						 String name=it.next();
					// Matching is by substring over every stored value, so each key whose value
					// contains the chosen time starts its own NewImageSwitcher.
					if (hs_name.get(name).toString().contains(saveTimes.get(arg2))) {
						Intent sendIntent = new Intent(AlarmList2.this,NewImageSwitcher.class);
						sendIntent.putExtra("c_name", gmGlobal.Instance().ca_name);
						sendIntent.putExtra("c_savetime", saveTimes.get(arg2));
						String sdpath=Environment.getExternalStorageDirectory()+"/";
						ArrayList<String> imagePathes =new ArrayList<String>();
						
						// The key, e.g. "2", sits between Action_a and the camera name, giving
						// pictures/Action_a2 followed by ca_name and .png.
						imagePathes.add(sdpath+"pictures/Action_a" + name +gmGlobal.Instance().ca_name+ ".png");
						imagePathes.add(sdpath+"pictures/Action_b" + name +gmGlobal.Instance().ca_name+ ".png");
						
						sendIntent.putStringArrayListExtra("pathes",
								imagePathes);
						sendIntent.putExtra("index", 0);
						startActivity(sendIntent);
						
					}
					 }
					
				}
			});

		 
		 
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		  unregisterReceiver(activityReceiver);
	}
	/**
	 * One row per save time in the sorted order, all with the same icon; rows carry no index
	 * because taps resolve images through the preferences file.
	 */
	private ArrayList<HashMap<String, Object>> getData() {
        ArrayList<HashMap<String, Object>> dlist = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < saveTimes.size(); i++) {
	        	HashMap<String, Object> map = new HashMap<String, Object>();
	            map.put("title",saveTimes.get(i));
	            map.put("img", R.drawable.icon);
	            dlist.add(map);
		}
        return dlist;
    }
	
	
	
	 public class ActivityReceiver extends BroadcastReceiver {

		
		@Override
		public void onReceive(Context context, Intent intent) {
			 
			int update = intent.getIntExtra("current", 0);
			intent.getStringExtra("ca_na");
			
			if (update != 0) {
				 // Rerunning setUPView rereads the preferences and sets a new adapter and click
				 // listener on the same views.
				 setUPView();
			 }
		}
		 
	 }
}
