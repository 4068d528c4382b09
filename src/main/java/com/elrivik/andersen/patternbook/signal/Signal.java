/*
 * Contract for a typed signal whose handlers are registered permanently or for one dispatch, and
 * removed singly or all together.
 */
package com.elrivik.andersen.patternbook.signal;

public
interface Signal<T>
{
	public static
	interface Handler<T>
	{
		void onDispatch(T message);
	}
	
	void add(Signal.Handler<T> handler);

	void addOnce(Signal.Handler<T> handler);

	void remove(Signal.Handler<T> handler);

	void removeAll();
}
