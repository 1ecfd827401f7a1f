/*
 * Shows the one or two snapshot images of a camera alarm full-screen, switching between them every
 * half second, and lets the user save them or open playback at the alarm time. Image paths come
 * either from the "pathes" extra or, for a VIEW intent, from the intent's data path. The first two
 * paths are passed to FileUtil.downFile and then replaced by the local file under the SD path.
 * From then on getDrawable decodes from those local paths. The blinking loop runs on mbHandler:
 * onCreate starts it, onPause stops it, onResume restarts it and onDestroy removes it.
 */
package com.zennonex.smarteye4.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zennonex.common.utils.FileUtil;
import com.zennonex.smarteye4.ActRePlay;
import com.zennonex.smarteye4.R;
import com.zennonex.smarteye4.list.BoCameraCache;
import com.zennonex.smarteye4.list.model.CameraCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NewImageSwitcher extends Activity {
	private ImageView iview;
	private Button btn_save;
	private Button c_back;
	private Bitmap zoomBitmap;
	private Button c_video;
	private ProgressBar mProgressBar;
	private ImageView mMovedItem;
	private int mIndex;
	private int mItemwidth;
	private Context mContext;
	private int mItemHeight;
	private boolean isMoved;
	private String cameraSn;
	private ArrayList<String> pathes;
	private String tv_debug;
	private String saveTime;
	private Context context;
	private int count = 0;
	private boolean isOnPause = false;

	private boolean showFirst = true;
	private boolean bb_click = true;

	private Handler mbHandler = new Handler();
	/**
	 * Each run shows index 0 or 1 and flips showFirst, then posts itself again, so the loop keeps
	 * going until its callbacks are removed. With a single path, getDrawable(1, 1) returns null
	 * and the first image stays on screen.
	 */
	private Runnable mbRunnable = new Runnable() {
		@Override
		public void run() {

			if (showFirst == true) {

				if (getDrawable(0, 1) != null) {

					iview.setImageBitmap(getDrawable(0, 1));

				}
				showFirst = false;

			} else if (showFirst == false) {

				if (getDrawable(1, 1) != null) {

					iview.setImageBitmap(getDrawable(1, 1));

				}

				showFirst = true;
			}

			mbHandler.postDelayed(mbRunnable, 500);
		};
	};
	View.OnClickListener Onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_save:
				saveAlarmPhoto();
				break;
			case R.id.bn_video_caution:
				Toast.makeText(getApplicationContext(), "正在为你接入 ",
						Toast.LENGTH_SHORT).show();
				// saveTime is expected as "yyyy-MM-dd HH:mm:ss". A parse failure is only printed,
				// and the substrings below are still taken.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					df.parse(saveTime);
					saveTime.substring(0, 10).split("-");
				} catch (ParseException e) {
					e.printStackTrace();
				}

				Intent serverIntent = new Intent(mContext, ActRePlay.class);

				serverIntent.putExtra("sn", cameraSn);
				// The password comes from the first cached camera with this serial, or is empty
				// when the cache has none.
				List<CameraCache> cams = new BoCameraCache(mContext).getListBySn(cameraSn);
				serverIntent.putExtra("pass", cams.isEmpty() ? "" : cams.get(0).getPass());
				// Characters 0 to 9 hold the date and characters from 11 on hold the time, so
				// "yyyy-MM-dd" becomes "yyyyMMdd" and "HH:mm:ss" becomes "HHmmss".
				serverIntent.putExtra("date", saveTime.substring(0, 10).replace("-", ""));
				String time = saveTime.substring(11).replace(":", "");
				serverIntent.putExtra("time", time);
				serverIntent.putExtra("filename", time);

				startActivityForResult(serverIntent, 1);
				break;
			case R.id.bn_comback:
				finish();
				break;

			}
		}

	};

	public int getmIndex() {
		return mIndex;
	}

	public void updateState(int visibility) {
		mProgressBar.setVisibility(visibility);
	}

	/**
	 * A VIEW action means the activity was opened on a single file, whose path is taken from the
	 * intent data.
	 */
	private boolean isViewIntent() {
		return Intent.ACTION_VIEW.equals(getIntent().getAction());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.myview);
		mContext = this;
		Intent intent = getIntent();

		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mItemwidth = dm.widthPixels;
		mItemHeight = dm.heightPixels;

		cameraSn = intent.getStringExtra("c_name");
		tv_debug = intent.getStringExtra("differ_debug");
		if (tv_debug == null)
			tv_debug = "";

		saveTime = intent.getStringExtra("c_savetime");
		if (!isViewIntent()) {
			pathes = intent.getStringArrayListExtra("pathes");

			mIndex = intent.getIntExtra("index", 0);
		} else {
			pathes = new ArrayList<String>();
			pathes.add(intent.getData().getPath());

			mIndex = 0;
		}

		// Only the first two entries are localised. The local names end in _action_a and
		// _action_b, so a later alarm for the same camera reuses those files.
		if (pathes.size() > 0) {
			FileUtil.downFile(pathes.get(0), "pictures/", cameraSn
					+ "_action_a.jpg");
			pathes.set(0, FileUtil.getSDPath() + "pictures/" + cameraSn
					+ "_action_a.jpg");
		}
		if (pathes.size() > 1) {
			FileUtil.downFile(pathes.get(1), "pictures/", cameraSn
					+ "_action_b.jpg");
			pathes.set(1, FileUtil.getSDPath() + "pictures/" + cameraSn
					+ "_action_b.jpg");
		}

		iview = (ImageView) findViewById(R.id.ivv_caution);
		c_back = (Button) findViewById(R.id.bn_comback);
		c_video = (Button) findViewById(R.id.bn_video_caution);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(Onclick);
		c_back.setOnClickListener(Onclick);
		c_video.setOnClickListener(Onclick);
		// Shows the second image at once. The first tick of mbRunnable then shows index 0, because
		// showFirst starts true.
		if (getDrawable(1, 1) != null) {

			iview.setImageBitmap(getDrawable(1, 1));

		}
		mbHandler.post(mbRunnable);
		iview.setScaleType(ImageView.ScaleType.FIT_XY);

		count++;

		Handler mHandler = new Handler(getMainLooper());
		mHandler.post(new Runnable() {

			@Override
			public void run() {
			}

		});

	}

	/**
	 * Decodes the image at index, down-sampled and then scaled to fit the screen while keeping its
	 * aspect ratio. Returns null when the index is out of range or decoding fails. A first pass
	 * with inJustDecodeBounds reads only the size. s then doubles until both sides are at most
	 * twice the screen times zoom. Example: a 4000x3000 image on a 1080x1920 screen at zoom 1 has
	 * limits 2160 and 3840, so s = 2 and the decode is 2000x1500.
	 */
	private Bitmap getDrawable(int index, int zoom) {
		if (index >= 0 && index < pathes.size()) {
			String path = pathes.get(index);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bm = BitmapFactory.decodeFile(path, options);

			int mWidth = options.outWidth;
			int mHeight = options.outHeight;

			int s = 1;
			while (mWidth / s > mItemwidth * 2 * zoom
					|| mHeight / s > mItemHeight * 2 * zoom)
				s *= 2;

			BitmapFactory.Options newOpts = new BitmapFactory.Options();

			newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

			newOpts.inSampleSize = s;// 设置缩放比例

			bm = BitmapFactory.decodeFile(path, newOpts);

			if (bm != null) {
				int h = bm.getHeight();
				int w = bm.getWidth();
				float ft = (float) w / h;

				float fs = (float) mItemwidth / mItemHeight;
				int neww;
				// ft >= fs means the image is wider than the screen in proportion. For 2000x1500,
				// ft = 1.333 and fs = 0.5625, so neww = 1080 and i = (int)(1080 / 1.333) = 810.
				if (ft >= fs) {
					neww = mItemwidth * zoom;
				} else {
					neww = (int) (mItemHeight * zoom * ft);
				}

				int i = ft >= fs ? (int) (mItemwidth * zoom / ft) : mItemHeight* zoom;
				// 计算缩放比例
				float scaleWidth = ((float) neww) / w;
				float scaleHeight = ((float) i) / h;

				// 取得想要缩放的matrix参数
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				// 得到新的图片
				Bitmap bitmap1 = Bitmap.createBitmap(bm, 0, 0, w, h, matrix,
						true);

				// 跟据bitmap得到byte[]
				byte[] data = getBitmapByte(bitmap1);
				if (data.length <= 0) {
					bitmap1 = null;
				}
				return bitmap1;
			}
		}
		return null;
	}

	/**
	 * 把bitmap转成Byte[]
	 */
	private byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag lets onResume repost the loop only after a pause, because onCreate has already
		// posted it for the first resume.
		isOnPause = true;
		mbHandler.removeCallbacks(mbRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isOnPause) {
			mbHandler.post(mbRunnable);
			isOnPause = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mbHandler.removeCallbacks(mbRunnable);
	}

	/**
	 * Files are named serial_digits_letter.jpg. The digits are saveTime with every non-digit
	 * removed, so "yyyy-MM-dd HH:mm:ss" gives 14 digits, and the letter is 'a' + i. The first two
	 * paths are the local copies made in onCreate.
	 */
	protected void saveAlarmPhoto() {
		String dirPath = Environment.getExternalStorageDirectory()
				+ "/smarteye/alarms";

		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String time = saveTime.replaceAll("[^0-9]", "");
		for (int i = 0; i < pathes.size(); i++) {
			FileUtil.downFile(pathes.get(i), "smarteye/alarms/", cameraSn + "_"
					+ time + "_" + (char) ('a' + i) + ".jpg");
		}
		Toast.makeText(mContext, R.string.capture_success, Toast.LENGTH_SHORT)
				.show();
	}
}
