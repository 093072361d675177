/*
 * Draws overlays on top of the image: a GIF badge, and for a selected cell a dim layer and a check
 * mark. The setters redraw only when a flag actually changes. onDraw paints the badge before the
 * selection, so the dim layer also covers the badge. All sizes scale by the screen density, which
 * is read once in the constructor.
 */
package net.dorrovel.ddl.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Grid cell picture. A selected cell is dimmed and gets a check mark in its top right corner; a
 * gif gets a "GIF" badge in its bottom left corner.
 */
public class MultiPicturesChildImageView extends ImageView {
	private boolean mGif = false;
	private boolean mSelected = false;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float density;

	public MultiPicturesChildImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
	}

	public void setGifFlag(boolean isGif) {
		if (mGif != isGif) {
			mGif = isGif;
			invalidate();
		}
	}

	public void setSelectedFlag(boolean isSelected) {
		if (mSelected != isSelected) {
			mSelected = isSelected;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (mGif) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextSize(10 * density);
			float textWidth = mPaint.measureText("GIF");
			float pad = 3 * density;
			mPaint.setColor(0x99000000);
			// The badge is as tall as the text size plus padding above and below. At density 2
			// that is 20 px of text and 6 px of padding, so the badge is 32 px tall and textWidth
			// + 12 px wide.
			canvas.drawRect(0, height - mPaint.getTextSize() - 2 * pad, textWidth + 2 * pad, height, mPaint);
			mPaint.setColor(Color.WHITE);
			// The baseline sits pad plus descent above the bottom edge, which keeps the descenders
			// inside the badge.
			canvas.drawText("GIF", pad, height - pad - mPaint.descent(), mPaint);
		}
		if (mSelected) {
			// FILL is set again because the previous check mark left the shared paint in STROKE.
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x66000000);
			canvas.drawRect(0, 0, width, height, mPaint);
			// check mark in a green circle
			float radius = 10 * density;
			// The circle is inset 4dp from the top and right edges. At density 2 the radius is 20
			// px and the centre is 28 px from each of those edges.
			float cx = width - radius - 4 * density;
			float cy = radius + 4 * density;
			mPaint.setColor(0xFF3CB371);
			canvas.drawCircle(cx, cy, radius, mPaint);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * density);
			// The tick is two strokes: a short one down to the low point, then a long one up to
			// the right. At radius 20 the points are (-10, 0), (-2.5, 8) and (10, -6.7) from the
			// centre.
			canvas.drawLine(cx - radius / 2, cy, cx - radius / 8, cy + radius / 2.5f, mPaint);
			canvas.drawLine(cx - radius / 8, cy + radius / 2.5f, cx + radius / 2, cy - radius / 3, mPaint);
		}
	}
}
