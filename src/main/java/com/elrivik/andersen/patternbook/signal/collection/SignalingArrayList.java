/*
 * An ArrayList that reports its changes through three signals taken from a shared static factory:
 * additions go on the add signal, removals on the remove signal, and a reorder signal is exposed
 * but never dispatched here. Each mutating override lets ArrayList make the change first. It
 * dispatches only after the change succeeded, with a list holding just the affected elements, so
 * listeners already see the updated list.
 */
package com.elrivik.andersen.patternbook.signal.collection;

import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E>
{

    private static final long serialVersionUID = 4281171889657403472L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<E>> _addSignal;
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;

    public SignalingArrayList()
    {
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
        _reorderSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean add(E object)
    {

        boolean result = false;
        // ArrayList.add always returns true, so every call dispatches a one-element list.
        if (super.add(object))
        {

            List<E> array = new ArrayList<>();
            array.add(object);
            _addSignal.dispatch(array);
            result = true;
        }

        return result;
    }

    @Override
    public void add(int index, E object)
    {

        // An out-of-range index throws here, before any signal is sent.
        super.add(index, object);
        List<E> array = new ArrayList<>();
        array.add(object);
        _addSignal.dispatch(array);

    }

    @Override
    public boolean addAll(Collection<? extends E> c)
    {

        boolean result = false;
        // An empty collection makes super.addAll return false, so nothing is dispatched; the
        // payload is a copy of c, not of this list.
        if (super.addAll(c))
        {

            _addSignal.dispatch(new ArrayList<>(c));
            result = true;
        }

        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c)
    {

        boolean result = false;
        if (super.addAll(index, c))
        {

            _addSignal.dispatch(new ArrayList<>(c));
            result = true;
        }

        return result;
    }

    @Override
    public void clear()
    {

        if (!this.isEmpty())
        {

            // The shallow copy is taken before clearing so listeners receive every removed
            // element; an empty list dispatches nothing.
            @SuppressWarnings("unchecked")
            List<E> removedItems = (List<E>) clone();
            super.clear();

            _removeSignal.dispatch(removedItems);
        }
    }

    @Override
    public E remove(int index)
    {

        List<E> removedItems = new ArrayList<>();

        E removedItem = super.remove(index);
        removedItems.add(removedItem);
        _removeSignal.dispatch(removedItems);

        return removedItem;
    }

    @Override
    public boolean remove(Object object)
    {

        boolean result = false;
        if (super.remove(object))
        {

            List<E> array = new ArrayList<>();
            // The argument is sent rather than the stored element; the two are equal by equals but
            // may be different objects, and only the first match is removed.
            @SuppressWarnings("unchecked")
            E removedItem = (E) object;
            array.add(removedItem);
            _removeSignal.dispatch(array);

            result = true;
        }

        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {

        boolean result = false;
        // Matches are gathered before super.removeAll discards them, and each occurrence counts:
        // [a, b, a] with c = {a} dispatches [a, a].
        List<E> removedItems = new ArrayList<>();
        for (E item : this)
        {
            if (c.contains(item))
            {
                removedItems.add(item);
            }
        }
        if (super.removeAll(c))
        {

            _removeSignal.dispatch(removedItems);
            result = true;
        }

        return result;
    }

    @Override
    public Signal<List<E>> getAddSignal()
    {
        return _addSignal;
    }

    @Override
    public Signal<List<E>> getRemoveSignal()
    {
        return _removeSignal;
    }

    @Override
    public Signal<List<E>> getReorderSignal()
    {
        // No method of this class dispatches this signal; the field is protected, so a subclass
        // can.
        return _reorderSignal;
    }

}
