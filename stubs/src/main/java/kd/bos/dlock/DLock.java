// Stand-in for the platform's distributed lock (DLock).
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's distributed lock: an in-process lock per key, held until unlock. A key
 * already held cannot be locked again, not even from the same thread.
 */
public class DLock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock createReentrant(String lockKey, String description) {
        return new DLock(lockKey);
    }

    public void fastMode() {
    }

    /** Answers at once: nothing else runs meanwhile that could free the key. */
    public boolean tryLock(long millis) {
        boolean ok = HELD.add(key);
        locked |= ok;
        return ok;
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
