/*
 * A ListView that smooth-scrolls to its last adapter item whenever its height shrinks, and that
 * can re-anchor its last visible row on request. OnResize measures the last visible child, works
 * out a pixel offset from the list height, and posts a FocusSelector that calls
 * setSelectionFromTop on Lollipop and later. A single FocusSelector is created lazily and reused,
 * so each setup call overwrites the position and offset a pending post will apply.
 */
package smile.android.api.util.listview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

public class CustomListView extends ListView {

	/**
	 * Reused runnable; a second OnResize before the first post runs replaces the target position
	 * and offset.
	 */
	private FocusSelector mFocusSelector;
	OnResizeListener orl = null;

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void SetOnResizeListener(OnResizeListener orl) {
		this.orl = orl;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (this.getAdapter() != null) {
			int count = this.getAdapter().getCount();
			// Only a shrink triggers the scroll, e.g. 800 to 500 px; a grow or equal height leaves
			// the position alone.
			if (oldh > h) {
				smoothScrollToPosition(count - 1);
			}

			// No rows laid out yet, so there is nothing to anchor; returning here also keeps super
			// from being called twice.
			if (getChildCount() == 0) {
				super.onSizeChanged(w, h, oldw, oldh);
				return;
			}
			if (mFocusSelector == null)
				mFocusSelector = new FocusSelector();

		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void OnResize() {
		if (getChildCount() == 0)
			return;

		int lastVisiblePosition = getLastVisiblePosition();
		int firstVisiblePosition = getFirstVisiblePosition();

		Log.e(this.getClass().getSimpleName(), "OnResize getSelectedItemPosition() = " + getSelectedItemPosition());

		// ListView only holds children for visible rows, so the child index is position minus
		// first visible, e.g. 14 - 10 = child 4.
		View lastVisibleView = getChildAt(lastVisiblePosition - firstVisiblePosition);
		int top = lastVisibleView.getTop();
		int vh = lastVisibleView.getHeight();
		int h = this.getHeight();

		// Gap between the row's bottom and the list's bottom, used as the top offset: h 1000, top
		// 800, vh 150 gives 50.
		int newTop = h - (top + vh);
		Log.e(this.getClass().getSimpleName(), "OnResize " + getSelectedItemPosition() + " onSizeChanged( h " + h + ",vh " + vh +",top " + top +",newTop " + newTop + ")");
		if (mFocusSelector == null)
			mFocusSelector = new FocusSelector();
		post(mFocusSelector.setupAt(lastVisiblePosition, newTop));
	}
	

	/**
	 * Holds an adapter position and a pixel offset from the list top, applied later on the UI
	 * thread through post.
	 */
	private class FocusSelector implements Runnable {
		private int mPosition;
		private int mPositionTop;

		/**
		 * Records the last visible position and its current top; w and h only feed the log line,
		 * and both an adapter and laid-out children are required.
		 */
		public FocusSelector setup(int w, int h) {
			int lastVisiblePosition = getLastVisiblePosition();
			int firstVisiblePosition = getFirstVisiblePosition();
			Log.e(this.getClass().getSimpleName(),
					"onSizeChanged(firstVisiblePosition="+firstVisiblePosition+" lastVisiblePosition="+lastVisiblePosition+" getAdapter().getCount();="+getAdapter().getCount());
			View lastVisibleView = getChildAt(lastVisiblePosition - firstVisiblePosition);
			int top = lastVisibleView.getTop();
			Log.e(this.getClass().getSimpleName(), "onSizeChanged(top=" + top + ",h " + w + ",oldh " + h +  ") newTop="+(top-(h-w)));
			
			mPosition = lastVisiblePosition;
			mPositionTop = top;
			return this;
		}


		public FocusSelector setupAt(int lastVisiblePosition, int newTop) {
			getLastVisiblePosition();
			mPosition = lastVisiblePosition;
			mPositionTop = newTop;
			return this;
		}
		
		@Override
		public void run() {
			// Below Lollipop the posted runnable does nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setSelectionFromTop(mPosition, mPositionTop);
			}
		}
	}
}
