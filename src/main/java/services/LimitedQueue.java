package services;

import java.util.LinkedList;

/**
 * A list in arrival order (oldest first) that keeps at most maxSize values: adding past the limit
 * drops the oldest.
 */
public class LimitedQueue<T> extends LinkedList<T> {
    private final int maxSize;

    public LimitedQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(T value) {
        super.add(value);
        while (size() > maxSize) {
            removeFirst();
        }
        return true;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
