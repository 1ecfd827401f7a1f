/*
 * Grid view whose touch handling pulls open a refresh header. Downward drags at the top grow the
 * header container, the state turns ready once the container is taller than its fixed child, and
 * release either starts a refresh through the listener or collapses the header. Callers place
 * getHeaderView() themselves and call stopRefresh when loading ends.
 */
package com.zennonex.common.view.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zennonex.smarteye4.R;

/**
 * GridView with pull-to-refresh (in the manner of Maxwin's XListView).
 * The header view is not attached here: the caller places getHeaderView() itself.
 */
public class XGridView extends GridView {
	/**
	 * These values index HINTS, so their order must match that array.
	 */
	private final static int STATE_NORMAL = 0;
	private final static int STATE_READY = 1;
	private final static int STATE_REFRESHING = 2;
	/**
	 * Finger travel is divided by this, so a 90 px drag opens the header 50 px.
	 */
	private final static float OFFSET_RADIO = 1.8f; // 下拉阻尼

	private final static int[] HINTS = { R.string.xlistview_header_hint_normal,
			R.string.xlistview_header_hint_ready, R.string.xlistview_header_hint_loading };

	private IXListViewListener mListener = null;
	private View mHeaderView;
	private View mHeaderContent;
	private View mArrowView;
	private View mProgressBar;
	private TextView mHintView;
	private TextView mTimeView;
	private int mHeaderHeight;
	private int mState = STATE_NORMAL;
	private boolean mEnablePullRefresh = false;
	private boolean mPullRefreshing = false;
	private float mLastY = -1;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XGridView(Context context) {
		super(context);
		initHeader(context);
	}

	public XGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	private void initHeader(Context context) {
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mArrowView = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mProgressBar = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHintView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// the content (fixed height) sits at the bottom of the container whose height is pulled open
		mHeaderHeight = ((ViewGroup) mHeaderContent).getChildAt(0).getLayoutParams().height;
		mHeaderContent.setVisibility(View.INVISIBLE);
	}

	public View getHeaderView() {
		return mHeaderView;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setRefreshTime(String time) {
		mTimeView.setText(time);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		// no footer: nothing is loading more
	}

	private void setState(int state) {
		if (state == mState)
			return;
		mArrowView.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mArrowView.setRotation(state == STATE_READY ? 180 : 0);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		mHintView.setText(HINTS[state]);
		mState = state;
	}

	private int getVisibleHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private void resetHeaderHeight() {
		// While a refresh runs the header stays open at the child's height; otherwise it closes.
		setVisibleHeight(mPullRefreshing ? mHeaderHeight : 0);
	}

	private boolean isAtTop() {
		// An empty grid counts as at top; otherwise the first row must not sit above the top
		// padding.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Sets a start point when no down event was seen for this gesture.
		if (mLastY == -1)
			mLastY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Once open, the header follows the finger both ways; when closed, only a downward
			// move opens it.
			if (mEnablePullRefresh && isAtTop() && (getVisibleHeight() > 0 || deltaY > 0)) {
				setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				// Ready once taller than the child, e.g. 120 px against 100; a running refresh
				// keeps its own state.
				if (!mPullRefreshing)
					setState(getVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
			}
			break;
		default:
			// Any other action, including up and cancel, ends the gesture.
			mLastY = -1;
			if (mEnablePullRefresh && getVisibleHeight() > 0) {
				// A release past the child's height starts one refresh; a second pull during it
				// only resets the height.
				if (!mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
					mPullRefreshing = true;
					setState(STATE_REFRESHING);
					if (mListener != null)
						mListener.onRefresh();
				}
				resetHeaderHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
