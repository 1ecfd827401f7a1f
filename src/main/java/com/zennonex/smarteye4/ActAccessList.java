/*
 * Lists the admin's sub-accounts from client.getAccessList and lets the user add, edit or delete
 * them. A long press on a row stores its position in id, and the context menu registered on the
 * list then acts on accessArr[id]. Edit opens ActAccessAdd with the name as "accessName", and
 * Delete asks for confirmation, then calls client.delAccess and reloads. onResume reloads the list
 * after a pause, so changes made in ActAccessAdd appear on return.
 */
package com.zennonex.smarteye4;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zennonex.common.utils.SysUtil;
import com.umeng.analytics.MobclickAgent;

public class ActAccessList extends BaseActivity {
	Button btn_back,btn_add;
	ListView lv_access;
	/**
	 * Holds the position of the row last long-pressed; the context menu handlers use it as the
	 * index into accessArr.
	 */
	int id=0;
	private boolean isRunning = true;
	/**
	 * Set in onPause so that onResume reloads only on a return to this screen and not on first
	 * start, when onCreate has already loaded the list.
	 */
	private boolean isPause = false;
	String[] accessArr;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_accesslist);
		lv_access = (ListView) findViewById(R.id.lv_access);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_add=(Button)findViewById(R.id.btn_add);
		btn_back.setOnClickListener(clickListener);
		btn_add.setOnClickListener(clickListener);
		showList();
	}
	
	private void showList() {
		client.connect();
		accessArr=client.getAccessList();
		// When getAccessList returns null, the previous adapter and listeners are left as they
		// were.
		if(accessArr!=null) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  
				R.layout.titleitem,R.id.tv_title,accessArr); 
		adapter.notifyDataSetChanged();
		lv_access.setAdapter(adapter); 
		client.close();
		registerForContextMenu(lv_access);
		lv_access.setOnItemLongClickListener(itemLongClick);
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
			case R.id.btn_add:
				// The limit of 20 is counted from the last loaded list; a null list lets the add
				// screen open.
				if(accessArr!=null&&accessArr.length>=20) {
					showToast("不能超过20个访问者，请先删除后再添加");
				}
				else {
					SysUtil.goActivity(mContext, ActAccessAdd.class);
				}
				break;
			}
		}
	};
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {      
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("操作");
        // Item ids 0 and 1 are the values matched in onContextItemSelected.
        menu.add(0, 0, 0, "编辑");
        menu.add(0, 1, 0, "删除");
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
	        case 0:
	        	debugLog("edit:"+item.getItemId());
	        	// Passing a non-empty name is what puts ActAccessAdd into edit mode.
	        	if(!accessArr[id].equals("")){
	        		Intent intent = new Intent(mContext,ActAccessAdd.class);
	        		intent.putExtra("accessName",accessArr[id]);
	        		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                startActivity(intent);
	        	}
	            return false;
	        case 1:
	        	debugLog("del:"+item.getItemId());
	        	DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener(){
	        		@Override
					public void onClick(DialogInterface dialog, int whichButton) {
	        			// The name is read again when the dialog button is pressed, and the list
	        			// is then fetched fresh from the server.
	        			if(accessArr[id]!=null&&!accessArr[id].equals("")){
    						client.connect();
    						client.delAccess(accessArr[id]);
    						client.close();
    						showList();
    						showToast(getString(R.string.delete_success));
    					}
					}
	        	};
	        	// The confirmation text is built by formatting the delete_access string with the
	        	// account name.
	        	gmDialogs.YesNoDlg(mContext, listener, String.format(getString(R.string.delete_access), accessArr[id]), getString(R.string.text_yes), getString(R.string.text_no));
	            return false;
        }
        return super.onContextItemSelected(item);
    }
	
	AdapterView.OnItemLongClickListener itemLongClick=new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The qualified field name is needed because the parameter id hides the field.
			// Returning false lets the long press go on to open the registered context menu.
			ActAccessList.this.id=position;
			return false;
		}    	
    };
	
	@Override  
	protected void onDestroy() {  
	    super.onDestroy();
	    isRunning = false;
	}  
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    isPause = true;
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // The list is reloaded only after a pause, then the flag is cleared until the next pause.
	    if(isPause) {
	    	showList();
	    	isPause=false;
	    }
	    MobclickAgent.onResume(this);
	}
}
