package smile.android.api.util.recylcerview;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that, when built for a RecyclerView, also sets that list's over-scroll
 * mode. The lists' adapters replace their values on pool threads and tell the list on the main
 * thread afterwards; a layout pass in between meets positions that are gone and is skipped (as
 * SessionsFragment's own manager does), the update that follows laying the list out.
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

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("probe", "meet a IOOBE in RecyclerView");
        }
    }

    /**
     * Only for a manager built with its RecyclerView; mode is one of View.OVER_SCROLL_*.
     */
    public void setOverScrollMode(int mode) {
        recyclerView.setOverScrollMode(mode);
    }
}
