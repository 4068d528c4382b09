/*
 * Pairs a payload with the object that sent it. Both are set once in the constructor and are never
 * reassigned.
 */
package com.elrivik.andersen.patternbook.signal;

public
class SignalMessage<T>
{
	public
	SignalMessage(T data, Object sender)
	{
		super();
		_data = data;
		_sender = sender;
	}

	public
	T getData()
	{
		return _data;
	}

	public
	Object getSender()
	{
		return _sender;
	}
	
	private T _data;
	private Object _sender;
}
