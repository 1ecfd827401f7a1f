/*
 * Shows the text passed in the launching intent's "message" extra inside an editable field, with a
 * back button that closes the screen.
 */
package com.zennonex.smarteye4.zxing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zennonex.smarteye4.BaseActivity;
import com.zennonex.smarteye4.R;

public class ShowScanMessageActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_scan_message);
		// 返回
		findViewById(R.id.bn_helpback).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes only this screen, returning to whichever activity launched it.
				finish();
			}
		});
		// Is null when the intent carries no "message" extra.
		String message = this.getIntent().getStringExtra("message");
		EditText editText = (EditText) findViewById(R.id.show_scan);
		editText.setText(message);
	}
}
