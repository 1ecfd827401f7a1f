/*
 * List adapter that inflates a row layout and binds each key in mFrom to the view with the
 * matching id in mTo, setting text on text views and pictures on image views. After binding, the
 * optional OnItemLoadListener receives the row so callers can adjust it further.
 */
package com.zennonex.smarteye4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter-like adapter: binds from[i] to view to[i] of each row, then calls the OnItemLoadListener.
 */
public class CustomAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> mData;
	private int mLayout;
	private String[] mFrom;
	private int[] mTo;
	/**
	 * Both must be positive for decoded files to be scaled; 0 keeps the picture's own size.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	private OnItemLoadListener mListener = null;

	public interface OnItemLoadListener {
		void OnItemLoad(int position, View v, List<Map<String, Object>> list);
	}

	public CustomAdapter(Context context, List<Map<String, Object>> data, int layout, String[] from, int[] to) {
		mContext = context;
		mData = data;
		mLayout = layout;
		mFrom = from;
		mTo = to;
	}

	public void setOnItemLoadListener(OnItemLoadListener listener) {
		mListener = listener;
	}

	public void setImageSize(int w, int h) {
		mImageWidth = w;
		mImageHeight = h;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
		Map<String, Object> item = mData.get(position);
		// Extra entries in the longer array are ignored.
		int count = Math.min(mFrom.length, mTo.length);
		for (int i = 0; i < count; i++) {
			Object value = item.get(mFrom[i]);
			View view = v.findViewById(mTo[i]);
			// A missing key or id leaves that view unchanged.
			if (value == null || view == null)
				continue;
			// Buttons and edit fields also count as text views; an Integer 5 is shown as "5".
			if (view instanceof TextView)
				((TextView) view).setText(String.valueOf(value));
			else if (view instanceof ImageView)
				setImage((ImageView) view, value);
		}
		if (mListener != null)
			mListener.OnItemLoad(position, v, mData);
		return v;
	}

	private void setImage(ImageView view, Object value) {
		// An Integer value is taken as a drawable resource id, anything else as a file path.
		if (value instanceof Integer) {
			view.setImageResource((Integer) value);
			return;
		}
		// Cleared first so a recycled row shows nothing, not an old picture, when the file is
		// missing or cannot be decoded.
		view.setImageDrawable(null);
		String path = value.toString();
		if (!new File(path).isFile())
			return;
		Bitmap bm = BitmapFactory.decodeFile(path);
		if (bm == null)
			return;
		if (mImageWidth > 0 && mImageHeight > 0)
			bm = Bitmap.createScaledBitmap(bm, mImageWidth, mImageHeight, true);
		view.setImageBitmap(bm);
	}
}
