package smile.android.api.util.recylcerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that, when built for a RecyclerView, also sets that list's over-scroll
 * mode.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    private RecyclerView recyclerView;

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
    }

    /**
     * Only for a manager built with its RecyclerView; mode is one of View.OVER_SCROLL_*.
     */
    public void setOverScrollMode(int mode) {
        recyclerView.setOverScrollMode(mode);
    }
}
