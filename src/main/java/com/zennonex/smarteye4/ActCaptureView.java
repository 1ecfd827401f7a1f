/*
 * Viewer for a captured picture whose file path arrives in the "id" extra; back closes it.
 */
package com.zennonex.smarteye4;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

/**
 * 查看抓拍图片, extra "id" 为图片路径
 */
public class ActCaptureView extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_captureview);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView iv = (ImageView) findViewById(R.id.imageView);
		// Decoded at full size; a missing or unreadable file gives a null bitmap and an empty
		// view.
		iv.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("id")));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause and resume are reported to the analytics agent.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
