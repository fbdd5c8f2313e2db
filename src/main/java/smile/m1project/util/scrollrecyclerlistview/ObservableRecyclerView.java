package smile.m1project.util.scrollrecyclerlistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's layouts' name for the Android library's fast-scroll RecyclerView; its
 * SectionedAdapter is the library's.
 */
public class ObservableRecyclerView extends smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView
{
	public ObservableRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
