/*
 * Shows the traffic counters held in the gmGlobal singleton, converted to KB, along with the date
 * they were last reset. The reset button zeroes both counters, stamps the current date, calls
 * saveConfig, and refreshes the three text views from the new values.
 */
package com.zennonex.smarteye4;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * ACTIVITY_流量统计 
 *
 */
public class ActFlow extends Activity {

	// 上下文
	private Context mContext;
	Handler mHandler;	
	//控件
	TextView tv_theTraffic;//设置日期本次流量
	TextView tv_totalTraffic;//总流量
	TextView tv_resetDate;//重置日期
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_flow);
 
	   //保存当前页面
		mContext = this; 
		 // 创建一个Handler
		mHandler = new Handler();
		
		Button backButton = (Button) findViewById(R.id.bn_helpback);
		backButton.setOnClickListener(clickListener);
		
		// Both counters are divided by 1024 and shown with a "KB" suffix.
		String strFlow = gmGlobal.Instance().nFlowTemp/1024 + "KB";
		String strFlowAll = gmGlobal.Instance().nFlow/1024 + "KB";
		tv_theTraffic = (TextView) findViewById(R.id.tv_theTraffic);
		 tv_theTraffic.setText(strFlow);
		 
		tv_totalTraffic = (TextView) findViewById(R.id.tv_totalTraffic);
		tv_totalTraffic.setText(strFlowAll);

		tv_resetDate = (TextView) findViewById(R.id.tv_resetDate);
		tv_resetDate.setText(gmGlobal.Instance().strResetDate);

		Button btn_reset = (Button) findViewById(R.id.btn_reset);
		btn_reset.setOnClickListener(clickListener);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			
			switch(view.getId()){
			case R.id.bn_helpback:				 
				finish();
				break;
			case R.id.btn_reset:				 
				//流量
			  	gmGlobal.Instance().nFlowTemp = 0;
			  	gmGlobal.Instance().nFlow = 0;
			  	// The format pattern gives a four-digit year, then month and day, separated by
			  	// dashes.
			  	Time t=new Time();
			  	t.setToNow();
			  	gmGlobal.Instance().strResetDate = t.format("%Y-%m-%d");
			  	// mContext is the activity, stored in onCreate.
			  	gmGlobal. Instance().saveConfig(mContext);
			  	
			  	// Recomputed from the counters that were just zeroed, so both views show the value
			  	// for 0.
			  	String strFlow = gmGlobal.Instance().nFlowTemp/1024 + "KB";
				String strFlowAll = gmGlobal.Instance().nFlow/1024 + "KB";
				tv_theTraffic.setText(strFlow);
				tv_totalTraffic.setText(strFlowAll);
				tv_resetDate.setText(gmGlobal.Instance().strResetDate);
				break;
			} 
		}
	};
	
	protected void onDestroy() {
		super.onDestroy();
	 
		
	}
}
