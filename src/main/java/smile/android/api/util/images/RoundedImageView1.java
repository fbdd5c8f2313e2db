package smile.android.api.util.images;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView that crops its picture to the centre and clips it to a circle (paint mode 1) or
 * to a rectangle with rounded corners (paint mode 2).
 */
public class RoundedImageView1 extends ImageView {

	public static final int PAINT_CIRCLE = 1;
	public static final int PAINT_ROUNDED_RECT = 2;

	/**
	 * Corner radius of paint mode 2, in dp.
	 */
	private static final float CORNER_RADIUS_DP = 10;

	private int paintMode = PAINT_CIRCLE;
	private final Path clip = new Path();
	private final RectF bounds = new RectF();

	public RoundedImageView1(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setPaintMode(int paintMode) {
		this.paintMode = paintMode;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		clip.reset();
		if (paintMode == PAINT_ROUNDED_RECT) {
			float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
			clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		} else {
			clip.addCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, Path.Direction.CW);
		}
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
