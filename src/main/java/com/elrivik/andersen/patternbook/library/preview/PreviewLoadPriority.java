package com.elrivik.andersen.patternbook.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Compares priorities of {@link com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider.RequestFuture}s by comparing load reason, and then tiebreaker.
 *
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);

    /**
     * Enum indicating the reason for this media load
     */
    public enum LoadReason
    {
        IN_VIEW, MEMORY_PRE_CACHE, DISK_PRE_CACHE
    }

    private final LoadReason        _reason;
    private final Long              _tiebreaker;

    @Override
    public int compareTo(PreviewLoadPriority other) {

        if (other == null) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }

        int compare = _reason.compareTo(other._reason);

        if (compare == 0)
        {
            compare = _tiebreaker.compareTo(other._tiebreaker);
        }

        return compare;
    }

    public String toString()
    {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }

    PreviewLoadPriority(LoadReason reason, Long tiebreaker) {
        _reason = reason;
        _tiebreaker = tiebreaker;
    }

    private static Long getLowestPriorityTiebreaker()
    {
        return _lowestPriorityTieBreaker.incrementAndGet();
    }

    /**
     * Generates priorities for preview loads in the order that generation is called.
     * Each priority will have the specified reason.
     */
    public static class PreviewLoadPriorityGenerator
    {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason)
        {
            _reason = reason;
        }

        /**
         * Returns a new priority. Thread safe, so it will correctly order priorities if put in a priority queue.
         */
        public synchronized PreviewLoadPriority getNext()
        {
            return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
        }
    }
}
