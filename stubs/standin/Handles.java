// Stands in for the native heap: the ids (ints and longs) the phone's native libraries handed out, each mapped
// to what it stands for (a byte[], a Frames set, an engine's state).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread-safe id registry: ids are never 0, never reused, and fit an int. */
public final class Handles {

    private static final Map<Long, Object> MAP = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();

    private Handles() {
    }

    /** Registers o (not null) and returns its new id. */
    public static long put(Object o) {
        long id = NEXT.incrementAndGet();
        MAP.put(id, o);
        return id;
    }

    /** The object registered under id, or null when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T get(long id) {
        return (T) MAP.get(id);
    }

    /** Drops id; unknown ids are ignored. */
    public static void release(long id) {
        MAP.remove(id);
    }
}
