/*
 * A signal message that carries both the previous value and the new value. The new value is stored
 * as the base class's data.
 */
package com.elrivik.andersen.patternbook.signal;

public
class ChangeSignalMessage<T> extends SignalMessage<T>
{
	public
	ChangeSignalMessage(T oldValue, T newValue, Object sender)
	{
		super(newValue, sender);
		_oldValue = oldValue;
	}

	public T getNewValue() { return getData(); }
	public T getOldValue() { return _oldValue; }
	
	private T _oldValue;
}
