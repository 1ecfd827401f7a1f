/*
 * Wi-Fi setup screen: turns the entered SSID and password into a 400 by 400 QR code in the WIFI:
 * text form, always typed WPA, and shows it in the image view.
 */
package com.zennonex.smarteye4;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.umeng.analytics.MobclickAgent;

/**
 * 摄像机Wi-Fi设置: 把SSID和密码生成二维码, 让摄像机扫描
 */
public class ActWifi extends BaseActivity {
	private EditText et_ssid, et_pass;
	private ImageView iv_image;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wifi);

		et_ssid = (EditText) findViewById(R.id.act_wifi_ssid);
		et_pass = (EditText) findViewById(R.id.act_wifi_pass);
		iv_image = (ImageView) findViewById(R.id.act_wifi_image);

		findViewById(R.id.act_wifi_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.act_wifi_encode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ssid = et_ssid.getText().toString().trim();
				// The SSID is trimmed and required; the password is used as typed and may be
				// empty.
				if (ssid.equals("")) {
					showToast(getString(R.string.wifi_empty));
					return;
				}
				try {
					// Example payload: SSID home and password a;b give WIFI:S:home;T:WPA;P:a\;b;;
					iv_image.setImageBitmap(encode("WIFI:S:" + escape(ssid) + ";T:WPA;P:"
							+ escape(et_pass.getText().toString()) + ";;", 400));
				} catch (WriterException e) {
					// An encoding failure is only logged, and the previous image stays.
					e.printStackTrace();
				}
			}
		});
	}

	/** 二维码Wi-Fi格式中 \ ; , : " 要转义 */
	private static String escape(String s) {
		// The replacement puts one backslash before each matched character, so a:b becomes a\:b.
		return s.replaceAll("([\\\\;,:\"])", "\\\\$1");
	}

	private Bitmap encode(String text, int size) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Row-major: pixel (x, y) goes to index y * size + x; set cells are black and the
				// rest white.
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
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
