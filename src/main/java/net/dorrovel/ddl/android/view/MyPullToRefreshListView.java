package net.dorrovel.ddl.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.dorrovel.ddl.android.R;

/**
 * 下拉刷新列表. Its only header view is the refresh header (scr_refresh_header), so list
 * positions run one ahead of adapter positions. The header is hidden by a negative top padding;
 * pulling the list down from its top uncovers it, and releasing far enough starts a refresh.
 * Callers that set their own OnScrollListener forward its events to onScrollStateChanged/onScroll.
 */
public class MyPullToRefreshListView extends ListView {
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;
	/**
	 * The header moves by half the finger's way.
	 */
	private static final int RATIO = 2;

	private View mHeader;
	private TextView mRefreshText;
	private ProgressBar mRefreshProgress;
	private int mHeaderHeight;
	private int mState = STATE_DONE;
	private OnRefreshListener mOnRefreshListener;
	/**
	 * False after setHeaderGone: no pulling, the header stays hidden.
	 */
	private boolean isPullEnable = true;
	/**
	 * False after setHeaderInvisible: pulling still works, but the header shows no text or
	 * progress.
	 */
	private boolean isHeaderShow = true;
	private boolean isRecording = false;
	private float mStartY;
	private int mFirstItemIndex;
	private int mCurrentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public MyPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.scr_refresh_header, this, false);
		mRefreshText = (TextView) mHeader.findViewById(R.id.refresh_text);
		mRefreshProgress = (ProgressBar) mHeader.findViewById(R.id.refresh_progress);
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		addHeaderView(mHeader, null, false);
		setState(STATE_DONE);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Ends a refresh: the header is hidden again.
	 */
	public void onRefreshComplete() {
		setState(STATE_DONE);
	}

	/**
	 * Starts a refresh from code: scrolls to the top, shows the refreshing header and calls
	 * onRefresh.
	 */
	public void clickRefresh() {
		setSelection(0);
		setState(STATE_REFRESHING);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
	}

	/**
	 * A fling blocks pulling until the list settles. A list left during a fling never hears that
	 * it settled, so callers reset the state before they switch pages.
	 */
	public void setCurrentScrollState(int scrollState) {
		mCurrentScrollState = scrollState;
	}

	/**
	 * For lists with nothing to reload: the header never shows and pulling does nothing.
	 */
	public void setHeaderGone() {
		isPullEnable = false;
		setState(STATE_DONE);
	}

	/**
	 * The header keeps working but shows no text or progress.
	 */
	public void setHeaderInvisible() {
		isHeaderShow = false;
		mRefreshText.setVisibility(View.INVISIBLE);
		mRefreshProgress.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isPullEnable && mState != STATE_REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isAtTop()) {
					isRecording = true;
					mStartY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The list may reach its top during the move.
				if (!isRecording && isAtTop()) {
					isRecording = true;
					mStartY = ev.getY();
				}
				if (isRecording) {
					int offset = (int) (ev.getY() - mStartY) / RATIO;
					if (offset > 0 && getFirstVisiblePosition() == 0) {
						setState(offset >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
						mHeader.setPadding(0, offset - mHeaderHeight, 0, 0);
					} else if (mState != STATE_DONE) {
						setState(STATE_DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mState == STATE_RELEASE) {
					clickRefresh();
				} else if (mState == STATE_PULL) {
					setState(STATE_DONE);
				}
				isRecording = false;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * The first row is fully shown and the list is not flinging.
	 */
	private boolean isAtTop() {
		if (mFirstItemIndex != 0 || getFirstVisiblePosition() != 0
				|| mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			return false;
		}
		return getChildCount() == 0 || getChildAt(0).getTop() >= 0;
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case STATE_DONE:
			mHeader.setPadding(0, -mHeaderHeight, 0, 0);
			mRefreshProgress.setVisibility(View.GONE);
			mRefreshText.setText(R.string.scr_refresh_pull);
			break;
		case STATE_PULL:
			mRefreshText.setText(R.string.scr_refresh_pull);
			break;
		case STATE_RELEASE:
			mRefreshText.setText(R.string.scr_refresh_release);
			break;
		case STATE_REFRESHING:
			if (isPullEnable) {
				mHeader.setPadding(0, 0, 0, 0);
			}
			if (isHeaderShow) {
				mRefreshProgress.setVisibility(View.VISIBLE);
			}
			mRefreshText.setText(R.string.scr_refresh_loading);
			break;
		}
	}
}
