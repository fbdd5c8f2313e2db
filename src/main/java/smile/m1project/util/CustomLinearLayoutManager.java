package smile.m1project.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The chat list's layout manager type; the chat screen now builds a MyLinearLayoutManager, so
 * this one is only declared.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager
{
	public CustomLinearLayoutManager(Context context)
	{
		super(context);
	}
}
