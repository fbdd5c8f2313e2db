package smile.android.api.util;

import android.util.LruCache;

/**
 * A map bounded by the total of sizeOf over its entries: putting past maxSize removes the least
 * recently used entries first and hands each to entryEvicted. Removing an entry with remove() does
 * not call entryEvicted.
 */
public class RemoveOldHashMap<K, V> extends LruCache<K, V> {

    public RemoveOldHashMap(int maxSize) {
        super(maxSize);
    }

    /**
     * Called after an entry has left the map because the map outgrew maxSize or evictAll ran.
     */
    protected void entryEvicted(K key, V value) {
    }

    @Override
    protected final void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        if (evicted) {
            entryEvicted(key, oldValue);
        }
    }
}
