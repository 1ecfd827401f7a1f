/*
 * Screen that reads a camera's video settings (quality, frame rate, orientation) from the device
 * and writes edited values back. onCreate wires the widgets and fills a default quality list, then
 * init installs a Handler and starts ThreadInit, which calls client.cameraGetSet and posts a
 * CONFIG_GET bundle. The handler parses the reply string, sets dynamic, qualityFirst and has1080P,
 * may swap the quality list, and selects the stored values. Pressing OK runs ThreadSet, which maps
 * spinner positions back to device quality codes, calls client.cameraEditSet and posts CONFIG_SET.
 * The flags set by the reply control both listFrameSpeed and the reverse mapping in ThreadSet.
 */
package com.zennonex.smarteye4;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

import com.zennonex.common.typeconverter.Convert;
import com.zennonex.common.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ActCameraSet extends BaseActivity
{
	/**
	 * Values for msg.what, passed through sendMessage to the handler built in init.
	 */
	final int CONFIG_GET = 1;
	final int CONFIG_SET = 2;
	//设备序列号
	String sn;
	//密码
	String pass;

	//Activity组件
	//确定按钮
	private Button btn_ok;
	//返回按钮
	private Button btn_back;
	//取消按钮
	private Button btn_cancel;
	//画面质量
	Spinner spin_Quality;
	//帧率
	Spinner spin_frameSpeed;
	//画面方向
	Spinner spin_ori;
	//画面方向行
	TableRow row_ori;

	//取得存储的帧率
	int frame_speed = 0;
	/**
	 * Orientation index from the device, clamped to 0 or 1 before it is selected.
	 */
	int cameraOri = 0;
	//P1.6,P2 order in video_quality array
	private boolean qualityFirst = false;
	//use 1080P?
	private boolean has1080P = false;
	//P3 has Edit
	private boolean modifyName = false;
	//设备名称
	String name;
	//设备名称行
	TableRow row_name;
	/**
	 * Second comma field of the reply; it is sent back unchanged as part of the fifth
	 * cameraEditSet argument when the name is changed.
	 */
	private String dynamic = "";

	//初始化
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//初始化画面
		setContentView(R.layout.act_cameraset);
		//取得按钮组件
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		//取得画面质量
		spin_Quality = (Spinner) findViewById(R.id.spin_video_quality);
		//取得帧率
		spin_frameSpeed = (Spinner) findViewById(R.id.spin_framespeed);
		//取得画面方向
		spin_ori = (Spinner) findViewById(R.id.spin_ori);
		//取得画面方向行
		row_ori = (TableRow) findViewById(R.id.row_ori);
		//取得设备名称行
		row_name = (TableRow) findViewById(R.id.row_name);
		//注册按钮监听
		btn_ok.setOnClickListener(clickListener);
		btn_back.setOnClickListener(clickListener);
		btn_cancel.setOnClickListener(clickListener);
		//注册画面质量监听
		spin_Quality.setOnItemSelectedListener(itemSelectedListener);
		//取得设备序列号
		sn = this.getIntent().getStringExtra("sn");
		//取得密码
		pass = this.getIntent().getStringExtra("pass");
		//取得名称
		name = this.getIntent().getStringExtra("name");
		//设备名称编辑框
		EditText et = (EditText) findViewById(R.id.edit_name);
		et.setText(name);
		////填充画面质量
		List<String> list = new ArrayList<String>();
		// Default quality list; the handler replaces it with video_quality2 or video_quality3 when
		// qualityFirst is set.
		String[] arr = getResources().getStringArray(R.array.video_quality);
		if (arr != null)
		{
			for (String str : arr)
			{
				list.add(str);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActCameraSet.this, android.R.layout.simple_spinner_item,
				list);
		adapter.setDropDownViewResource(R.layout.listitem_title);

		spin_Quality.setAdapter(adapter);

		//初始化数据
		init();
	}

	//为帧率添加数据
	void listFrameSpeed(int quality)
	{
		// quality is a spinner position, not a device code. Low-resolution positions get
		// frame_speed1: positions 0 to 2 with has1080P, 0 and 1 with qualityFirst only, and
		// otherwise only position 0. All other positions get frame_speed2.
		List<String> list = new ArrayList<String>();
		String[] arr;

		if (has1080P)
		{
			if (quality == 0 || quality == 1 || quality == 2)
			{
				arr = getResources().getStringArray(R.array.frame_speed1);
			}
			else
			{
				arr = getResources().getStringArray(R.array.frame_speed2);
			}
		}
		else
		{
			if (qualityFirst)
			{
				//P1.6 and P2 the small resolution's index is 0
				if (quality == 0 || quality == 1)
				{
					arr = getResources().getStringArray(R.array.frame_speed1);
				}
				else
				{
					arr = getResources().getStringArray(R.array.frame_speed2);
				}
			}
			else
			{
				if (quality == 0)
				{
					arr = getResources().getStringArray(R.array.frame_speed1);
				}
				else
				{
					arr = getResources().getStringArray(R.array.frame_speed2);
				}
			}
		}

		if (arr != null)
		{
			for (String str : arr)
			{
				list.add(str);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActCameraSet.this, android.R.layout.simple_spinner_item,
				list);
		adapter.setDropDownViewResource(R.layout.listitem_title);

		spin_frameSpeed.setAdapter(adapter);
		// Reapplies the frame-rate index last read from the device. The index is not reset when
		// the quality changes.
		spin_frameSpeed.setSelection(frame_speed, true);
	}

	//画面质量更改处理
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{

			// Rebuilds the frame-rate list on every quality change, including selections made by
			// the handler's own setSelection.
			listFrameSpeed(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};
	//添加数据处理线程
	class ThreadInit extends Thread
	{
		public void run()
		{
			showLoading();
			//连接服务器
			client.connect();
			//读取配置
			int result = client.cameraGetSet(sn, pass);
			Bundle bundle = new Bundle();
			bundle.putInt("result", result);
			//读取成功
			if (result == 1)
			{
				byte[] data = client.getData();
				// Decoded with the platform default charset.
				String str = new String(data);
				bundle.putString("str", str);
			}

			//关闭服务器连接
			client.close();
			//发送消息
			sendMessage(CONFIG_GET, bundle);
			hideLoading();
		}
	}

	//设置处理线程
	class ThreadSet extends Thread
	{
		public void run()
		{
			EditText et = (EditText) findViewById(R.id.edit_name);
			String name = et.getText().toString();
			//显示进度条
			showLoading();
			//连接服务器
			client.connect();
			// Inverse of the handler's mapping. With has1080P, positions 0, 1, 2 and 3 send codes
			// 4, 3, 0 and 1. Without it, positions 0, 1 and 2 send codes 3, 0 and 1.
			int quality = spin_Quality.getSelectedItemPosition();
			if (qualityFirst)
			{
				if (has1080P)
				{
					if (quality == 0)
					{
						quality = 4;
					}
					else if (quality == 1)
					{
						quality = 3;
					}
					else
					{
						quality -= 2;
					}
				}
				else
				{
					if (quality == 0)
					{
						quality = 3;
					}
					else
					{
						quality--;
					}
				}
			}
			int speed = spin_frameSpeed.getSelectedItemPosition();
			// Stays empty when the orientation row is hidden, which happens when the reply had no
			// third setting.
			String ori = "";
			if (row_ori.getVisibility() == View.VISIBLE)
			{

				ori = spin_ori.getSelectedItemPosition() + "";
			}
			int result;

			// The fifth argument becomes ori, dynamic and the new name joined by commas, such as
			// "0,5,Door", only when modifyName is set and the typed name is non-empty and differs
			// from the intent's name. Otherwise only ori is sent.
			if (modifyName && !name.isEmpty() && !name.equals(ActCameraSet.this.name))
			{
				result = client.cameraEditSet(sn, pass, quality + "", speed + "", ori + "," + dynamic + "," + name);
			}
			else
			{
				result = client.cameraEditSet(sn, pass, quality + "", speed + "", ori);
			}
			Bundle bundle = new Bundle();
			bundle.putInt("result", result);
			//关闭服务器连接
			client.close();
			sendMessage(CONFIG_SET, bundle);
			hideLoading();
		}
	}

	//处理控件点击事件的监听
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Disabling the button blocks repeated taps while ThreadSet runs. The CONFIG_SET
			// handler re-enables it.
			v.setEnabled(false);
			//分配控件功能
			switch (v.getId())
			{
			case R.id.btn_ok:
				//修改设置
				new ThreadSet().start();
				break;
			//返回按钮
			case R.id.btn_back:
				//取消按钮
			case R.id.btn_cancel:
				finish();
				break;
			}
		}
	};

	///初始化
	private void init()
	{
		//创建消息处理器对象
		mHandler = new Handler()
		{
			//处理接收到的消息
			public void handleMessage(Message msg)
			{
				// Runs on the thread that created the handler: the UI thread, since init is called
				// from onCreate.
				switch (msg.what)
				{
				//读取配置
				case CONFIG_GET:
					Bundle data = msg.getData();
					int result = data.getInt("result");
					switch (result)
					{
					//连接不成功
					case 0:
						showToast(getString(R.string.camera_disconnect));
						break;
					//无权限
					case 2:
						showToast(getString(R.string.text_nopower));
						break;
					//连接成功
					case 1:
						String str = data.getString("str");
						debugLog("str:" + str);
						// The first comma field holds the settings: setArr[0] is quality,
						// setArr[1] is frame rate and an optional setArr[2] is orientation. The
						// second field is dynamic. A third field equal to "2" turns on has1080P.
						String[] arr = str.split(",");
						String[] setArr = StringUtil.toCharArray(arr[0]);
						//取得画面质量
						int quality = Convert.toInteger(setArr[0]);
						//取得帧率
						frame_speed = Convert.toInteger(setArr[1]);

						//dynamic
						if (arr.length >= 2)
						{
							dynamic = arr[1];
						}
						//camera order and RED&BLUE
						qualityFirst = arr.length >= 3;
						if (qualityFirst)
						{
							has1080P = arr[2].equals("2");
						}
						//camera has edit name
						modifyName = false;

						//取得额外信息
						//P2,C1.6
						if (qualityFirst)
						{
							if (has1080P)
							{
								// Device code to position for video_quality3: 4 becomes 0, 3
								// becomes 1, 0 becomes 2 and 1 becomes 3.
								if (quality == 4)
								{
									quality = 0;

								}
								else if (quality == 3)
								{
									quality = 1;
								}
								else
								{
									quality += 2;
								}
								List<String> list = new ArrayList<String>();
								String[] qua = getResources().getStringArray(R.array.video_quality3);
								if (qua != null)
								{
									for (String qs : qua)
									{
										list.add(qs);
									}
								}
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActCameraSet.this,
										android.R.layout.simple_spinner_item, list);
								adapter.setDropDownViewResource(R.layout.listitem_title);

								spin_Quality.setAdapter(adapter);
							}
							else
							{
								// Device code to position for video_quality2: 3 becomes 0, 0
								// becomes 1 and 1 becomes 2.
								if (quality == 3)
								{
									quality = 0;

								}
								else
								{
									quality++;
								}
								List<String> list = new ArrayList<String>();
								String[] qua = getResources().getStringArray(R.array.video_quality2);
								if (qua != null)
								{
									for (String qs : qua)
									{
										list.add(qs);
									}
								}
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActCameraSet.this,
										android.R.layout.simple_spinner_item, list);
								adapter.setDropDownViewResource(R.layout.listitem_title);

								spin_Quality.setAdapter(adapter);
							}
						}
						if (modifyName)
						{
							row_name.setVisibility(View.VISIBLE);
						}
						//画面质量选择
						spin_Quality.setSelection(quality);
						//帧率选择
						listFrameSpeed(quality);

						if (setArr.length > 2)
						{
							row_ori.setVisibility(View.VISIBLE);
							//画面方向选择
							cameraOri = Convert.toInteger(setArr[2]);
							if (cameraOri > 1)
							{
								cameraOri = 1;
							}
							spin_ori.setSelection(cameraOri);
						}
						else
						{
							// INVISIBLE keeps the row's space in the layout. ThreadSet then sends
							// an empty orientation.
							row_ori.setVisibility(View.INVISIBLE);
						}
						break;

					}
					break;
				//设置修改
				case CONFIG_SET:
					result = msg.getData().getInt("result");
					switch (result)
					{
					//设置失败
					case 0:
						showToast(getString(R.string.setting_fail));
						break;
					//设置成功
					case 1:
						showToast(getString(R.string.setting_success));
						finish();
						break;
					//无权限
					case 2:
						showToast(getString(R.string.text_nopower));
						break;
					}
					// Re-enabled after every result. On success the activity has already called
					// finish.
					btn_ok.setEnabled(true);
					break;
				}
				super.handleMessage(msg);
			}

		};
		//取得数据
		new ThreadInit().start();
	}

	//当Activity被销毁的时候调用此方法
	protected void onDestroy()
	{
		super.onDestroy();
		isRunning = false;
	}

	//当Activity停止的时候调用此方法
	protected void onStop()
	{
		super.onStop();
	}

	//当Activity暂停的时候调用此方法
	protected void onPause()
	{
		super.onPause();
		isPause = true;
		MobclickAgent.onPause(this);
	}

	//当Activity恢复的时候调用此方法
	protected void onResume()
	{
		super.onResume();
		// isPause is set only in onPause, so the first onResume after onCreate does not start a
		// second read. On a later return, the settings are read again and replace any unsaved
		// spinner choices.
		if (isPause)
		{
			new ThreadInit().start();
			isPause = false;
		}
		MobclickAgent.onResume(this);
	}

}
