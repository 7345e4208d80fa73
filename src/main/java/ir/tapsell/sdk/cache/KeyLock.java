package ir.tapsell.sdk.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * One lock per key: acquire blocks while another holder has the same key.
 */
public class KeyLock {
    private final Set<String> heldKeys = new HashSet<>();

    public void acquire(String key) throws InterruptedException {
        synchronized (heldKeys) {
            while (heldKeys.contains(key)) {
                // wait releases the lock. The loop checks again because notifyAll also wakes
                // threads waiting on other keys.
                heldKeys.wait();
            }
            heldKeys.add(key);
        }
    }

    public void release(String key) {
        synchronized (heldKeys) {
            // A key that is not held is simply ignored, though waiters are still woken.
            heldKeys.remove(key);
            heldKeys.notifyAll();
        }
    }
}
