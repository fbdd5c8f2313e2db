/*
 * Draws a ring inside the view's padding: a translucent full circle first, then an arc over it
 * whose sweep follows the stored percentage. changePercentage clamps the value and invalidates, so
 * onDraw repaints with it.
 */
package smile.m1project.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the percentage set by changePercentage, over a
 * faint full ring ("road"). Values above 100 draw a full ring. The ring takes the theme's
 * colorAccent.
 */
public class CircleRoadProgress extends View
{
	private final Paint roadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int percentage;

	public CircleRoadProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
		int color = a.getColor(0, Color.GRAY);
		a.recycle();
		// Four density-independent pixels turned into pixels, e.g. 8 px at density 2; both paints
		// share this width.
		float stroke = 4 * getResources().getDisplayMetrics().density;
		progressPaint.setColor(color);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		roadPaint.setColor(color);
		// 0x40 of 0xFF leaves the road at about a quarter opacity.
		roadPaint.setAlpha(0x40);
		roadPaint.setStyle(Paint.Style.STROKE);
		roadPaint.setStrokeWidth(stroke);
	}

	public void changePercentage(int percentage)
	{
		// 150 becomes 100 and -5 becomes 0, so the sweep stays within 0 to 360 degrees.
		this.percentage = Math.max(0, Math.min(100, percentage));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// A stroke is centred on the oval's edge, so insetting by half its width keeps the whole
		// ring inside the padding; an 8 px stroke insets 4 px.
		float inset = progressPaint.getStrokeWidth() / 2;
		oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		canvas.drawOval(oval, roadPaint);
		// -90 degrees starts at the top; 25 percent sweeps 360f * 25 / 100 = 90 degrees clockwise.
		canvas.drawArc(oval, -90, 360f * percentage / 100, false, progressPaint);
	}
}
