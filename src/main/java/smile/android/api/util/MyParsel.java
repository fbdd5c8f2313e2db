package smile.android.api.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A serializable list for passing contacts, sessions or ids through Intent extras and fragment
 * arguments; the items must be serializable themselves.
 */
public class MyParsel implements Serializable {

    private final ArrayList<Object> list = new ArrayList<>();

    public void addObject(Object object) {
        list.add(object);
    }

    public List getList() {
        return list;
    }
}
