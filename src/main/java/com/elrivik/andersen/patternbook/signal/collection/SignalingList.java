/*
 * A read-only view of a list whose additions, removals and reorderings are announced through
 * signals carrying the affected elements.
 */
package com.elrivik.andersen.patternbook.signal.collection;

import com.elrivik.andersen.patternbook.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E>
{

    public Signal<List<E>> getAddSignal();

    public Signal<List<E>> getRemoveSignal();

    public Signal<List<E>> getReorderSignal();

    public int size();

    public E get(int index);

    public <T> T[] toArray(T[] array);
}
