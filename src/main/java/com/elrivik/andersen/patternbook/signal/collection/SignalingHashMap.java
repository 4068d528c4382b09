/*
 * A HashMap that announces value changes through an add signal and a remove signal, both drawn
 * from a static factory filled by injection. Each override performs the HashMap change first, then
 * dispatches lists of affected values, never keys.
 */
package com.elrivik.andersen.patternbook.signal.collection;

import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V>
{

    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<V>> _addSignal;
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal;

    public SignalingHashMap()
    {
        super();

        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
    }

    @Override
    public void clear()
    {

        // Values are copied before clearing so listeners get what was removed; an empty map
        // dispatches nothing.
        List<V> removedItems = new ArrayList<>(this.values());
        super.clear();

        if (!removedItems.isEmpty())
        {
            _removeSignal.dispatch(removedItems);
        }
    }

    @Override
    public V put(K key, V value)
    {

        V previousValue = super.put(key, value);
        // Example: a key holding "old" put to "new" dispatches remove [old] and then add [new]. A
        // key that was absent or mapped to null dispatches only the add.
        if (previousValue != null)
        {
            List<V> removed = new ArrayList<>();
            removed.add(previousValue);
            _removeSignal.dispatch(removed);
        }

        List<V> array = new ArrayList<>();
        array.add(value);
        _addSignal.dispatch(array);

        return previousValue;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map)
    {

        for (java.util.Map.Entry<? extends K, ? extends V> entry : map.entrySet())
        {
            // super.put bypasses the overridden put, so values replaced here send no remove
            // signal, and all new values go out together in one add.
            super.put(entry.getKey(), entry.getValue());
        }

        if (!map.isEmpty())
        {
            _addSignal.dispatch(new ArrayList<>(map.values()));
        }
    }

    @Override
    public V remove(Object key)
    {

        V value = super.remove(key);
        // A null result covers both a missing key and a key mapped to null, and neither case
        // dispatches.
        if (value != null)
        {
            List<V> array = new ArrayList<>();
            array.add(value);
            _removeSignal.dispatch(array);
        }

        return value;
    }

    public void removeAll(List<? extends K> keys)
    {

        List<V> removedItems = new ArrayList<>();

        for (K key : keys)
        {

            // Absent keys are skipped, and all removed values share one dispatch.
            V value = super.remove(key);
            if (value != null)
            {
                removedItems.add(value);
            }
        }

        if (!removedItems.isEmpty())
        {
            _removeSignal.dispatch(removedItems);
        }
    }

    @Override
    public Signal<List<V>> getAddSignal()
    {
        return _addSignal;
    }

    @Override
    public Signal<List<V>> getRemoveSignal()
    {
        return _removeSignal;
    }

    @Override
    public Map<K, V> clone()
    {

        // The copy is a plain HashMap with no signals, sharing its key and value objects with this
        // map.
        Map<K, V> newMap = new HashMap<>(this);
        return newMap;
    }

}
