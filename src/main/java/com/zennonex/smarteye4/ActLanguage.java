/*
 * Language picker: the spinner position is stored as "language" in the "config" preferences, and
 * choosing a new one restarts through ActLoading with a "language" flag and closes this screen.
 */
package com.zennonex.smarteye4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.umeng.analytics.MobclickAgent;

/**
 * 语言选择: 0 中文, 1 English
 */
public class ActLanguage extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_language);

		findViewById(R.id.act_language_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final SharedPreferences sp = getSharedPreferences("config", 0);
		Spinner spinner = (Spinner) findViewById(R.id.act_language_spinner);
		// The spinner starts at the saved position, or 0 when nothing is saved.
		spinner.setSelection(sp.getInt("language", 0));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its initial selection; matching the saved value ends
				// here, so opening the screen does not restart the app.
				if (position == sp.getInt("language", 0))
					return;
				// commit writes synchronously, so the new value is stored before ActLoading
				// starts.
				sp.edit().putInt("language", position).commit();
				// 由 ActLoading 重新设置语系
				Intent intent = new Intent(mContext, ActLoading.class);
				intent.putExtra("language", true);
				startActivity(intent);
				finish();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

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
