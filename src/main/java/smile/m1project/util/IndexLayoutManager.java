package smile.m1project.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's layouts' name for the Android library's index bar.
 */
public class IndexLayoutManager extends smile.android.api.util.recylcerview.IndexLayoutManager
{
	public IndexLayoutManager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
