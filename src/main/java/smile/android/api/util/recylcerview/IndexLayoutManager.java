package smile.android.api.util.recylcerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;

/**
 * An index bar for a list whose adapter is an ObservableRecyclerView.SectionedAdapter: it shows
 * the list's section names (e.g. initials) top to bottom, and touching one scrolls the list to
 * the first row of that section.
 */
public class IndexLayoutManager extends FrameLayout {

    private RecyclerView recyclerView;
    private final List<String> sections = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The bar follows the list's adapter from then on, also one set or changed later.
     */
    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> invalidate());
        invalidate();
    }

    /**
     * Reads each section's first position from the adapter; names are shown upper-case, and rows
     * whose name can't be had are skipped.
     */
    private void readSections() {
        sections.clear();
        positions.clear();
        if (recyclerView == null || !(recyclerView.getAdapter() instanceof ObservableRecyclerView.SectionedAdapter)) {
            return;
        }
        ObservableRecyclerView.SectionedAdapter adapter = (ObservableRecyclerView.SectionedAdapter) recyclerView.getAdapter();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            String name;
            try {
                name = adapter.getSectionName(i);
            } catch (Exception e) {
                continue;
            }
            if (name != null && name.length() > 0 && !sections.contains(name.toUpperCase())) {
                sections.add(name.toUpperCase());
                positions.add(i);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        readSections();
        if (sections.isEmpty()) {
            return;
        }
        float step = (float) getHeight() / sections.size();
        float baseline = (step - paint.ascent() - paint.descent()) / 2;
        for (int i = 0; i < sections.size(); i++) {
            canvas.drawText(sections.get(i), getWidth() / 2f, i * step + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return action == MotionEvent.ACTION_UP;
        }
        readSections();
        if (sections.isEmpty()) {
            return false;
        }
        int index = (int) (event.getY() * sections.size() / getHeight());
        int position = positions.get(Math.max(0, Math.min(sections.size() - 1, index)));
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        return true;
    }
}
