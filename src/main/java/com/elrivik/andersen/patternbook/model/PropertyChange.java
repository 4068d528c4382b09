package com.elrivik.andersen.patternbook.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a model object, dispatched in lists through the object's changed signal.
 */
public class PropertyChange<T> {
    private final Object _source;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;

    public PropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {
        _source = source;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    /**
     * A mutable list holding just this change, so calculated changes can be added to it.
     */
    public static <T> List<PropertyChange<T>> createList(Object source, String propertyName, Object oldValue, Object newValue) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        changes.add(new PropertyChange<T>(source, propertyName, oldValue, newValue));
        return changes;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    @SuppressWarnings("unchecked")
    public T getChangedObject() {
        return (T) _source;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    @Override
    public String toString() {
        return "[PropertyChange " + _propertyName + ": " + _oldValue + " -> " + _newValue + "]";
    }
}
