/*
 * Maps merchantReference to sessionId in a size-limited map that drops the least recently used
 * entry, and keeps the last stored sessionId separately. All three methods synchronize on the
 * instance, so the map and lastSessionId change together.
 */
package hu.evdalin.adelehu.eft.paynance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Korlátos méretű (LRU) merchantReference -> sessionId tár, amely az utoljára
 * bejegyzett sessionId-t is megjegyzi.
 */
public class PaynanceSessionStore {

    private static final int DEFAULT_CAPACITY = 256;

    private final Map<String, String> referenceToSession;
    private String lastSessionId;

    public PaynanceSessionStore() {
        this(DEFAULT_CAPACITY);
    }

    public PaynanceSessionStore(int capacity) {
        // The true argument orders the map by access, so get also counts as use. Example with
        // capacity 2: put A, put B, get A, put C evicts B.
        this.referenceToSession = new LinkedHashMap<String, String>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                // Runs after each insert. With capacity 0 every new entry is removed at once, so
                // the map stays empty.
                return size() > capacity;
            }
        };
    }

    public synchronized void put(String merchantReference, String sessionId) {
        if (merchantReference == null || sessionId == null) {
            return;
        }
        referenceToSession.put(merchantReference, sessionId);
        // lastSessionId keeps its value even after its entry is evicted from the map.
        this.lastSessionId = sessionId;
    }

    public synchronized String get(String merchantReference) {
        if (merchantReference == null) {
            return null;
        }
        return referenceToSession.get(merchantReference);
    }

    public synchronized String getLastSessionId() {
        return lastSessionId;
    }
}
