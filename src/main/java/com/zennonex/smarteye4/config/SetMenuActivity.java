/*
 * Builds the settings menu as a list whose rows open other screens or carry inline on/off
 * switches. The rows come from the parallel titles and icons arrays. In admin mode the arrays have
 * an extra group row at index 1. Both the click handler and getView shift every admin position
 * after 0 down by one, so the same case numbers serve both modes. onResume rebuilds the arrays
 * when the stored language has changed.
 */
package com.zennonex.smarteye4.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonex.common.utils.SysUtil;
import com.zennonex.smarteye4.ActAccessManager;
import com.zennonex.smarteye4.ActAdminLogin;
import com.zennonex.smarteye4.ActFlow;
import com.zennonex.smarteye4.ActGroup;
import com.zennonex.smarteye4.ActHelp;
import com.zennonex.smarteye4.ActLanguage;
import com.zennonex.smarteye4.ActWifi;
import com.zennonex.smarteye4.BaseActivity;
import com.zennonex.smarteye4.R;
import com.zennonex.smarteye4.gmGlobal;

public class SetMenuActivity extends BaseActivity {

	/**
	 * Read by raw list position, both in getView and through getCount, which takes its row count
	 * from titles.
	 */
	private String[] titles = null;
	private Integer[] icons = null;
	private DisplayMetrics metrics = null;
	private OptionsAdapter adapter = null;
	/**
	 * Holds the language preference as it was when the arrays were last built, so onResume can
	 * tell whether to rebuild them; 0 picks the set_en icon and any other value picks set_ch.
	 */
	private int language = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.set_menu);

		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		language = sp.getInt("language", 0);

		// The admin icon array has nine entries and the other has eight; set_group sits at index
		// 1, which pushes every later icon one index further along.
		if (gmGlobal.Instance().isAdmin) {
			titles = getResources().getStringArray(R.array.set_menu_group);
			icons = new Integer[] { R.drawable.set_login,R.drawable.set_group, R.drawable.set_wifi, R.drawable.set_camera,
							R.drawable.set_alarm, R.drawable.set_limit,R.drawable.set_rate_flow,
							(language == 0 ? R.drawable.set_en : R.drawable.set_ch), R.drawable.set_help };
		} else {
			titles = getResources().getStringArray(R.array.set_menu);
			icons = new Integer[] { R.drawable.set_login, R.drawable.set_wifi, R.drawable.set_camera,
							R.drawable.set_alarm, R.drawable.set_limit, R.drawable.set_rate_flow,
							(language == 0 ? R.drawable.set_en : R.drawable.set_ch), R.drawable.set_help };
		}

		this.findViewById(R.id.bn_helpback).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new OptionsAdapter();
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// pos starts as the raw row index and, for an admin, is mapped back to the
				// non-admin numbering before the switch below.
				int pos = position;
				if (gmGlobal.Instance().isAdmin) {
					// The group row is checked before the shift, because after it position 1 would
					// become 0 and open the access screen.
					if (pos == 1) {
						setResult(1);
						SysUtil.goActivity(mContext, ActGroup.class);
						return;
					}
					// For example, an admin tapping row 6 gets pos 5 and opens ActFlow, the same
					// as a non-admin tapping row 5.
					if (pos != 0) {
						pos--;
					}
				}
				// Cases 3 and 4 are absent, so taps on the alarm and advanced-setting switch rows
				// do nothing here; the switches themselves take the input.
				switch (pos) {
				case 0:
					if (gmGlobal.Instance().isAdmin) {
						SysUtil.goActivity(mContext, ActAccessManager.class);
					}else {
						SysUtil.goActivity(mContext, ActAdminLogin.class);
					}
					
					break;
				case 5:
					// ActFlow is the only row started for a result, with request code 1.
					startActivityForResult(new Intent(getApplicationContext(), ActFlow.class), 1);
					break;
				case 1:
					SysUtil.goActivity(mContext, ActWifi.class);
					break;
				case 6:
					SysUtil.goActivity(mContext, ActLanguage.class);
					break;
				case 2:
					startActivity(new Intent(getApplicationContext(), LoginActivity.class));
					break;
				case 7:
					SysUtil.goActivity(mContext, ActHelp.class);
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		// Only a changed language triggers a rebuild, which swaps the language icon and reloads
		// the title array for the current locale.
		if (language != sp.getInt("language", 0)) {
			language = sp.getInt("language", 0);
			if (gmGlobal.Instance().isAdmin) {
				titles = getResources().getStringArray(R.array.set_menu_group);
				icons = new Integer[] { R.drawable.set_login,R.drawable.set_group, R.drawable.set_wifi, R.drawable.set_camera,
								R.drawable.set_alarm, R.drawable.set_limit,R.drawable.set_rate_flow,
								(language == 0 ? R.drawable.set_en : R.drawable.set_ch), R.drawable.set_help };
			} else {
				titles = getResources().getStringArray(R.array.set_menu);
				icons = new Integer[] { R.drawable.set_login, R.drawable.set_wifi, R.drawable.set_camera,
								R.drawable.set_alarm, R.drawable.set_limit, R.drawable.set_rate_flow,
								(language == 0 ? R.drawable.set_en : R.drawable.set_ch), R.drawable.set_help };
			}
			// Without this the list keeps drawing rows from the old arrays.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Renders one row per title and reads the outer activity's arrays directly, so reassigning
	 * them in onResume takes effect on the next notify.
	 */
	private class OptionsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public String getItem(int position) {
			return titles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row rather than reusing convertView, and the switch row
			// types below add a SwitchButton to the row they build.
			View view = null;
			// The same admin shift as the click handler is applied for choosing the row type,
			// while icons and titles are still read at the raw position.
			int pos = position;
			if (gmGlobal.Instance().isAdmin) {
				if (pos > 0) {
					pos--;
				}
			}
			switch (pos) {
			// Logical row 4 is the advanced-setting switch, so for an admin it is raw row 5, and
			// icons[5] is set_limit in both modes.
			case 4:
				view = getLayoutInflater().inflate(R.layout.set_menu_item, null);
				((ImageView) view.findViewById(R.id.iv_pic)).setImageResource(icons[position]);
				((TextView) view.findViewById(R.id.tv_title)).setText(titles[position]);
				final SwitchButton switchAdvSet = new SwitchButton(getApplicationContext());
				switchAdvSet.setChecked(gmGlobal.Instance().switchAdvSet);
				LinearLayout.LayoutParams paramsAdvSet = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);				
				// setMargins takes raw pixels, so the gap around the switch is not scaled by
				// screen density.
				paramsAdvSet.setMargins(60, 20, 20, 20);
				switchAdvSet.setLayoutParams(paramsAdvSet);
				((LinearLayout) view.findViewById(R.id.item_parent)).addView(switchAdvSet);
				switchAdvSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Each toggle updates the global flag and saves the config straight away,
						// so the state persists without a separate save step.
						gmGlobal.Instance().switchAdvSet = isChecked;
						gmGlobal.Instance().saveConfig(mContext);
					}
				});
				break;
			// Logical row 3 is the alarm switch, seeded from switchAlarm each time the row is
			// built.
			case 3:
				view = getLayoutInflater().inflate(R.layout.set_menu_item, null);
				((ImageView) view.findViewById(R.id.iv_pic)).setImageResource(icons[position]);
				((TextView) view.findViewById(R.id.tv_title)).setText(titles[position]);
				final SwitchButton switchBase = new SwitchButton(getApplicationContext());
				switchBase.setChecked(gmGlobal.Instance().switchAlarm);
				LinearLayout.LayoutParams paramsBase = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);				
				paramsBase.setMargins(60, 20, 20, 20);
				switchBase.setLayoutParams(paramsBase);
				((LinearLayout) view.findViewById(R.id.item_parent)).addView(switchBase);
				switchBase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						gmGlobal.Instance().switchAlarm = isChecked;
						gmGlobal.Instance().saveConfig(mContext);
					}
				});
				break;
			default:
				view = getLayoutInflater().inflate(R.layout.set_menu_item, null);
				((ImageView) view.findViewById(R.id.iv_pic)).setImageResource(icons[position]);
				((TextView) view.findViewById(R.id.tv_title)).setText(titles[position]);
				break;
			}
			return view;
		}
	}

}
