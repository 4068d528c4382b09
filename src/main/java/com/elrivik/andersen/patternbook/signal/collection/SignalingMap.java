package com.elrivik.andersen.patternbook.signal.collection;

import com.elrivik.andersen.patternbook.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V>
{

    public Signal<List<V>> getAddSignal();

    public Signal<List<V>> getRemoveSignal();

    public int size();

    public boolean isEmpty();

    public V get(Object key);

    public Map<K, V> clone();

    public boolean containsKey(Object key);

    public boolean containsValue(Object value);

    //changes made through the returned view dispatch no signals
    public Set<K> keySet();

    //changes made through the returned view dispatch no signals
    public Collection<V> values();
}
