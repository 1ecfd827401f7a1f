/*
 * Shows a grid of images that the device with serial number sn captures periodically, newest first
 * by file name. onCreate builds the remote XML and JPG paths and a local save directory, then a
 * background thread reads the capture interval from the XML. If the interval is positive, a second
 * thread repeatedly captures an image into the save directory and posts ACTION_SHOWLIST to
 * mHandler. The handler rescans the directory and refreshes the grid. Tapping an item opens
 * ActCaptureView with that file's path.
 */
package com.zennonex.smarteye4;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zennonex.common.utils.SysUtil;
import com.zennonex.common.view.XListView.XGridView;
import com.zennonex.smarteye4.list.model.CameraCache;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActCaptureList extends BaseActivity
{
	private static final int ACTION_SHOWLIST = 2;

	Button btn_back;
	XGridView xgv_imagelist;

	CustomAdapter adapter;
	List<CameraCache> listImage = new ArrayList<CameraCache>();

	String sn;
	String xmlPath = "";
	String imgPath = "";
	String savePath = "";
	String fileExt = ".jpg";
	int interval = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_capturelist);

		// Paths and handler must exist before ThreadInit starts, since the capture thread reads
		// the paths and sends to mHandler.
		init();
		initHandler();
		new ThreadInit().start();
	}

	//当Activity暂停的时候调用此方法
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	//初始化
	private void init()
	{
		btn_back = (Button) findViewById(R.id.btn_back);
		xgv_imagelist = (XGridView) findViewById(R.id.xgv_imageList);
		btn_back.setOnClickListener(clickListener);
		sn = this.getIntent().getStringExtra("sn");

		//xml路径
		xmlPath = gmGlobal.Instance().URL_ADDRESS + sn + "/dynamic.xml";
		//jpg路径
		imgPath = gmGlobal.Instance().URL_ADDRESS + sn + "/dynamic.jpg";
		//保存路径
		savePath = Environment.getExternalStorageDirectory() + "/smarteye/capture/" + sn + "/";
		// Takes the extension from the last dot of imgPath, so ".jpg" here; showList filters on
		// it.
		fileExt = imgPath.substring(imgPath.lastIndexOf("."));
		SysUtil.LOGD("fileExt:" + fileExt);
	}

	//处理控件点击事件的监听
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btn_back:
				finish();
				break;
			}
		}
	};
	//添加数据处理线程
	class ThreadInit extends Thread
	{
		public void run()
		{
			showLoading();
			// The capture loop starts only if this value is above zero.
			interval = client.getCaptureInterval(xmlPath);
			if (interval > 0)
			{
				new ThreadCapture().start();
			}
			SysUtil.LOGD("interval:" + interval);
			hideLoading();
		}
	}

	/**
	 * The handler is created on the UI thread in onCreate, so showList runs there even though the
	 * capture thread triggers it.
	 */
	private void initHandler()
	{
		//创建消息处理器对象
		mHandler = new Handler()
		{
			//处理接收到的消息
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case ACTION_SHOWLIST:
					showList();
					break;
				}
			}
		};
	}

	class ThreadCapture extends Thread
	{
		public void run()
		{
			while (isRunning && interval > 0)
			{
				//拍照
				client.captureImage(imgPath, savePath);
				Message msg = Message.obtain();
				msg.what = ACTION_SHOWLIST;
				mHandler.sendMessage(msg);
				try
				{
					// The interval is in seconds: an interval of 5 sleeps 5000 ms. An interrupt is
					// only logged and the loop goes on.
					sleep(interval * 1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();

	//显示图片列表
	private void showList()
	{
		//目录
		File dir = new File(savePath);
		if (dir.isDirectory())
		{
			//取得所有文件
			String[] fileList = dir.list(new FilenameFilter()
			{
				public boolean accept(File file, String name)
				{
					// Accepts any name containing the extension, not only names ending with it.
					return name.lastIndexOf(fileExt) != -1;
				}
			});
			//排序
			Arrays.sort(fileList, Collections.reverseOrder());

			// The adapter holds this same list, so it is refilled in place instead of replaced.
			contents.clear();

			for (int i = 0; i < fileList.length; i++)
			{

				Map<String, Object> map = new HashMap<String, Object>();

				map.put("img", savePath + "/" + fileList[i]);
				// The displayed name drops the first two characters and the extension: "ab123.jpg"
				// becomes "123".
				String name = fileList[i].substring(2, fileList[i].lastIndexOf("."));
				map.put("name", name);
				map.put("id", savePath + "/" + fileList[i]);
				contents.add(map);
			}

			// The adapter and click listener are set up on the first scan only; later scans just
			// notify.
			if (!initList)
			{
				adapter = new CustomAdapter(this, contents, R.layout.imagelistitem,
						new String[] { "img", "name", "id" }, new int[] { R.id.iv_pic, R.id.tv_title, R.id.tv_id });
				adapter.setImageSize(300, 300);
				xgv_imagelist.setOnItemClickListener(itemClick);
				xgv_imagelist.setAdapter(adapter);
				initList = true;
			}
			adapter.notifyDataSetChanged();
		}
	}

	boolean initList = false;

	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int index, long rowId)
		{
			// The full file path is read back from the item's tv_id view, which the adapter filled
			// from the "id" key.
			TextView tv_id = (TextView) view.findViewById(R.id.tv_id);
			String id = tv_id.getText().toString();
			//查看图片
			Intent serverIntent = new Intent(mContext, ActCaptureView.class);
			serverIntent.putExtra("sn", sn);
			serverIntent.putExtra("id", id);
			serverIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(serverIntent);
		}
	};
}
