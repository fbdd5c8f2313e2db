/*
 * A callback base class whose OnResize ignores all five size and offset values unless a subclass
 * overrides it.
 */
package smile.android.api.util.listview;

public class OnResizeListener {
	public void OnResize(int w, int h, int oldw, int oldh, int newTop) {
		return;
	}
}
