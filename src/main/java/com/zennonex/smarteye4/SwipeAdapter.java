/*
 * Adapts a list of names into rows whose right part has a fixed width, and passes taps on that
 * part to one listener along with the row position. addData only appends, so callers must call
 * notifyDataSetChanged after adding, while delData notifies by itself. Item ids are positions, so
 * they shift after a deletion.
 */
package com.zennonex.smarteye4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Group names for SwipeListView: each row has the name on the left and a right part of rightWidth.
 */
public class SwipeAdapter extends BaseAdapter {
	private Context mContext;
	private int mRightWidth;
	private List<String> mData = new ArrayList<String>();
	private onRightItemClickListener mListener = null;

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	public SwipeAdapter(Context context, int rightWidth) {
		mContext = context;
		mRightWidth = rightWidth;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	public void addData(String name) {
		mData.add(name);
	}

	public void delData(int position) {
		mData.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.group_item, parent, false);
			// The width is set only when a row is inflated; recycled rows keep it.
			v.findViewById(R.id.group_right).getLayoutParams().width = mRightWidth;
		}
		// A recycled row may still be scrolled open from an earlier swipe, so each bind scrolls it
		// back to show the name.
		v.scrollTo(0, 0);
		((TextView) v.findViewById(R.id.group_item_text)).setText(mData.get(position));
		// The listener is replaced on every bind because a recycled view now shows a different
		// position.
		v.findViewById(R.id.group_right).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mListener != null)
					mListener.onRightItemClick(view, position);
			}
		});
		return v;
	}
}
