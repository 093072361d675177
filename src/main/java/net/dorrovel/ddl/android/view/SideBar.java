package net.dorrovel.ddl.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 字母索引条: draws the section letters top to bottom. Touching a letter scrolls the list to the
 * first row of that section (the list adapter's SectionIndexer) and shows the letter in the
 * optional text view while the finger is down.
 */
public class SideBar extends View {
	private String[] mIndex = new String[0];
	private ListView mList;
	private TextView mDialogText;
	private Paint mPaint;
	/** The letter under the finger, -1 when not touched. */
	private int mChoose = -1;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	/**
	 * May be null: then the touched letter is not shown anywhere else.
	 */
	public void setTextView(TextView dialogText) {
		mDialogText = dialogText;
	}

	public void setIndex(String[] index) {
		mIndex = index == null ? new String[0] : index;
		invalidate();
	}

	public void setListView(ListView list) {
		mList = list;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int len = mIndex.length;
		if (len == 0) {
			return;
		}
		float itemHeight = (float) getHeight() / len;
		float x = getWidth() / 2f;
		// Centres each letter in its slot: baseline = slot middle minus half the text height.
		float offset = (mPaint.descent() + mPaint.ascent()) / 2;
		for (int i = 0; i < len; i++) {
			mPaint.setColor(i == mChoose ? Color.BLUE : Color.DKGRAY);
			canvas.drawText(mIndex[i], x, itemHeight * i + itemHeight / 2 - offset, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int len = mIndex.length;
		if (len == 0) {
			return super.onTouchEvent(event);
		}
		int index = (int) (event.getY() / getHeight() * len);
		if (index < 0) {
			index = 0;
		} else if (index >= len) {
			index = len - 1;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != mChoose) {
				mChoose = index;
				select(index);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			if (mDialogText != null) {
				mDialogText.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		}
		return true;
	}

	private void select(int index) {
		if (mDialogText != null) {
			mDialogText.setText(mIndex[index]);
			mDialogText.setVisibility(View.VISIBLE);
		}
		if (mList == null) {
			return;
		}
		ListAdapter adapter = mList.getAdapter();
		int headers = 0;
		if (adapter instanceof HeaderViewListAdapter) {
			headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			int position = ((SectionIndexer) adapter).getPositionForSection(index);
			if (position != -1) {
				mList.setSelection(position + headers);
			}
		}
	}
}
