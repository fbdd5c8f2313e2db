/*
 * Draws a fast-scroll thumb over the list after the list itself and lets a touch near it take over
 * scrolling. While idle, the thumb's top follows the list's scroll offset. Once a down event lands
 * on the thumb's widened strip, dragging is set, moves put the thumb under the finger and scroll
 * to the matching item, and a bubble shows that item's section name. Any other action ends the
 * drag.
 */
package smile.android.api.util.scrollrecyclerlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with a fast-scroll thumb on its right edge: dragging the thumb scrolls the list,
 * and while dragging, a bubble beside it shows the section name (from a SectionedAdapter) of the
 * row reached.
 */
public class ObservableRecyclerView extends RecyclerView {

    /**
     * An adapter that names the section of each position, e.g. the initial of a contact's name.
     */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    /**
     * Sizes are given in dp and turned into pixels once, when the view is built; e.g. at density 2
     * the thumb is 12 by 96 px.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private final float thumbWidth = 6 * density;
    private final float thumbHeight = 48 * density;
    private final float touchWidth = 24 * density;
    private final float popupSize = 64 * density;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The text size is half the bubble, so the letter fills about its middle.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean dragging;
    private float thumbTop;

    public ObservableRecyclerView(Context context) {
        this(context, null);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        thumbPaint.setColor(Color.GRAY);
        popupPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(popupSize / 2);
    }

    public void setThumbColor(int color) {
        thumbPaint.setColor(color);
        invalidate();
    }

    public void setPopupBgColor(int color) {
        popupPaint.setColor(color);
        invalidate();
    }

    public void setPopupTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * The thumb appears only when there are items and the content is taller than the view, which
     * also keeps the scrollable range used as a divisor above zero.
     */
    private boolean canFastScroll() {
        return getAdapter() != null && getAdapter().getItemCount() > 0 && computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!canFastScroll()) {
            return;
        }
        if (!dragging) {
            float scrollable = computeVerticalScrollRange() - computeVerticalScrollExtent();
            // Maps the scroll offset onto the track, e.g. a 1000 px view, a 96 px thumb and an
            // offset at half the scrollable range give a top of 452.
            thumbTop = (getHeight() - thumbHeight) * computeVerticalScrollOffset() / scrollable;
        }
        rect.set(getWidth() - thumbWidth, thumbTop, getWidth(), thumbTop + thumbHeight);
        canvas.drawRoundRect(rect, thumbWidth / 2, thumbWidth / 2, thumbPaint);
        String section = dragging ? getSectionName(getDraggedPosition()) : null;
        if (section != null && section.length() > 0) {
            // The bubble sits left of the touch strip with its bottom at the thumb's middle, and
            // is pushed down to stay below the top edge.
            float top = Math.max(0, thumbTop + thumbHeight / 2 - popupSize);
            rect.set(getWidth() - touchWidth - popupSize, top, getWidth() - touchWidth, top + popupSize);
            canvas.drawRoundRect(rect, popupSize / 2, popupSize / 2, popupPaint);
            // Shifting by half of ascent plus descent centres the text vertically in the bubble.
            canvas.drawText(section.toUpperCase(), rect.centerX(), rect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    /**
     * Any exception from the adapter counts as no name, so no bubble is drawn.
     */
    private String getSectionName(int position) {
        if (!(getAdapter() instanceof SectionedAdapter)) {
            return null;
        }
        try {
            return ((SectionedAdapter) getAdapter()).getSectionName(position);
        } catch (Exception e) {
            return null;
        }
    }

    private int getDraggedPosition() {
        // The inverse of the thumb mapping: top 0 gives item 0 and the lowest top gives the last
        // item, e.g. 101 items at half the track gives 50.
        float fraction = thumbTop / (getHeight() - thumbHeight);
        return Math.round(fraction * (getAdapter().getItemCount() - 1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The grab area is a strip touchWidth wide at the right edge, reaching touchWidth above
        // and below the thumb. Claiming the down event sends the rest of the gesture to
        // onTouchEvent, and stopScroll halts any fling.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && canFastScroll() && e.getX() >= getWidth() - touchWidth
                && e.getY() >= thumbTop - touchWidth && e.getY() <= thumbTop + thumbHeight + touchWidth) {
            dragging = true;
            stopScroll();
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Centres the thumb on the finger, clamped to the track.
                thumbTop = Math.max(0, Math.min(getHeight() - thumbHeight, e.getY() - thumbHeight / 2));
                int position = getDraggedPosition();
                // scrollToPositionWithOffset puts the item at the top; other layout managers only
                // scroll it into view.
                if (getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
                } else {
                    scrollToPosition(position);
                }
                break;
            // Up, cancel or any other action ends the drag, and the redraw then hides the bubble.
            default:
                dragging = false;
                break;
        }
        invalidate();
        return true;
    }
}
