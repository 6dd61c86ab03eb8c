package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that keeps entries up to maxSize, measured by sizeOf, and drops the least recently used
 * first. The reader works on map and size directly under the cache lock.
 */
public class LruBitmapCache<K, V> {

    public final LinkedHashMap<K, V> map;
    public int size;
    public int maxSize;
    public int putCount;
    public int evictionCount;

    public LruBitmapCache(int maxSize) {
        this.maxSize = maxSize;
        this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
    }

    public final V get(K key) {
        synchronized (this) {
            return map.get(key);
        }
    }

    public final V put(K key, V value) {
        V previous;
        synchronized (this) {
            putCount++;
            size += safeSizeOf(key, value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
        }
        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }
        trimToSize(maxSize);
        return previous;
    }

    /** Drops the eldest entries until size is at most maxSize; -1 empties the cache. */
    public void trimToSize(int maxSize) {
        while (true) {
            K key;
            V value;
            synchronized (this) {
                if (size <= maxSize || map.isEmpty()) {
                    break;
                }
                Map.Entry<K, V> eldest = map.entrySet().iterator().next();
                key = eldest.getKey();
                value = eldest.getValue();
                map.remove(key);
                size -= safeSizeOf(key, value);
                evictionCount++;
            }
            entryRemoved(true, key, value, null);
        }
    }

    public final synchronized int maxSize() {
        return maxSize;
    }

    public int safeSizeOf(K key, V value) {
        int result = sizeOf(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }

    public int sizeOf(K key, V value) {
        return 1;
    }

    public void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }
}
