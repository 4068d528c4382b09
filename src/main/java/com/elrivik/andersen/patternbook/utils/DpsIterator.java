package com.elrivik.andersen.patternbook.utils;

import java.util.Iterator;
import java.util.List;

/**
 * An Iterator that travels over a list of objects from the {@link #_firstInitialIndex} to the
 * {@link #_lastInitialIndex}, and then continues outward (backward and forward) until it
 * encompasses the whole list.
 * 
 * @param <T> The type of object being iterated over
 */
public class DpsIterator<T> implements Iterator<T>
{
    public enum TraversalType {
        OUTWARD_HIGH_INDEX_FIRST, OUTWARD_LOW_INDEX_FIRST
    };

    private int _currentIndex; // Index of item to be returned by the next next() call.
    private int _backwardCounter; // Lowest index reached so far when moving backward
    private int _forwardCounter; // Highest index reached so far when moving forward
    private int _numIterations; // Number of outward steps taken after the first pass; iteration
                               // ends once this reaches the number of items outside the first pass
    private final int _firstInitialIndex;
    private final int _lastInitialIndex; // Inclusive
    private final List<T> _list;
    private final boolean _wrapsAround; // Will the iterator wrap back to front of list when
                                      // traversing past ends, or will it traverse in other direction
                                      // at end of list? This does NOT affect end condition of full
                                      // list traversal.
    private final TraversalType _traversalType; // Direction to try first when stepping outward
                                              // after the first pass

    /**
     * Create iterator of the list that starts at the first index, iterates forward to the last
     * index, and then traverses outward over the rest of the list.
     * 
     * @param list The list
     * @param firstIndex The index to start at
     * @param lastIndex The index that ends the first pass
     * @param traversalType Indicates which direction to try first when stepping outward after the
     *            first pass
     * @param wrapsAround True if the iterator should wrap back to front of list when traversing
     *            past ends (rather than traversing in other direction at end of list)
     */
    private DpsIterator(final List<T> list, final int firstIndex, final int lastIndex,
            final TraversalType traversalType, final boolean wrapsAround)
    {
        if (list == null)
        {
            throw new IllegalArgumentException("List must not be null");
        }

        if (!list.isEmpty())
        {
            if (firstIndex < 0 || firstIndex >= list.size())
            {
                throw new IllegalArgumentException("First index " + firstIndex
                        + " is not contained within the list size " + list.size());
            }

            if (lastIndex < 0 || lastIndex >= list.size())
            {
                throw new IllegalArgumentException("Last index " + lastIndex
                        + " is not contained within the list size " + list.size());
            }

            if (lastIndex < firstIndex)
            {
                throw new IllegalArgumentException("Last index " + lastIndex
                        + " must be greater than or equal to first index " + firstIndex);
            }
        }

        _firstInitialIndex = firstIndex;
        _lastInitialIndex = lastIndex;
        _list = list;
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }


    /**
     * Create iterator of the list that starts at the index and then traverses outward over the
     * rest of the list.
     * 
     * @param list the list to iterate over
     * @param index The index to start at
     * @param traversalType Indicates which direction to try first when stepping outward after the
     *            first pass
     * @param wrapsAround True if the iterator should wrap back to front of list when traversing
     *            past ends (rather than traversing in other direction at end of list)
     */
    public DpsIterator(final List<T> list, final int index, final TraversalType traversalType,
            final boolean wrapsAround)
    {
        this(list, index, index, traversalType, wrapsAround);
    }


    @Override
    public boolean hasNext()
    {
        return _currentIndex >= 0 && _currentIndex < _list.size();
    }

    @Override
    public T next()
    {
        final T nextItem = _list.get(_currentIndex);

        // If we haven't yet completed first pass, then just iterate forward
        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex)
        {
            _currentIndex++;
        }

        // Completed first pass -- step outward, alternating directions
        else
        {
            switch (_traversalType)
            {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // Note: use list to detect full list iteration
                    _currentIndex = _numIterations >= _list.size()
                            - (_lastInitialIndex - _firstInitialIndex + 1) ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: "
                            + _traversalType);
            }
        }

        return nextItem;
    }

    /**
     * Return next index for the outward traversal after the first pass, alternating between the
     * backward and forward counters. If the index falls outside the list, it either wraps around
     * or is taken from the counter of the other direction instead.
     * 
     * @return index
     */
    private int getNextIndex()
    {
        int result;
        switch (_traversalType)
        {
        // Alternate between stepping backward and stepping forward
            case OUTWARD_LOW_INDEX_FIRST:
                if (_numIterations++ % 2 == 0)
                {
                    result = --_backwardCounter;
                }
                else
                {
                    result = ++_forwardCounter;
                }

                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                if (_numIterations++ % 2 == 0)
                {
                    result = ++_forwardCounter;
                }
                else
                {
                    result = --_backwardCounter;
                }

                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: "
                        + _traversalType);
        }

        // If we are traversing past the end, we need to figure out what the next index
        // is based on the traversal type and my current direction
        if (result < 0)
        {
            // If we're wrapping around, just wrap around
            if (_wrapsAround)
            {
                result += _list.size();
            }

            // Otherwise, we set it to the position such that we move in the opposite
            // direction in the next iteration.
            else
            {
                result = ++_forwardCounter;
            }
        }
        else if (result >= _list.size())
        {
            if (_wrapsAround)
            {
                result = result % _list.size();
            }
            else
            {
                result = --_backwardCounter;
            }
        }

        return result;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    public int getIndexOfNextItem()
    {
        return hasNext() ? _currentIndex : -1;
    }

}
