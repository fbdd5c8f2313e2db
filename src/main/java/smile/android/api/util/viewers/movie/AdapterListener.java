package smile.android.api.util.viewers.movie;

/**
 * A list adapter that redraws the row of a message (a MessageInfo, its id or a file tag) once its
 * media or link preview has loaded.
 */
public interface AdapterListener {
	void reloadHolder(Object obj);
}
