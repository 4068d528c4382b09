/*
 * Creates SignalImpl instances. Each one keeps its handlers in a WeakHashMap whose value is true
 * for one-shot handlers. dispatch copies the handlers under the lock and removes the one-shot
 * ones, then calls them outside the lock. This lets a handler add or remove handlers during
 * dispatch without a ConcurrentModificationException.
 */
package com.elrivik.andersen.patternbook.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public
class SignalFactory
{
	@Inject
	public
	SignalFactory() {}

	public
	<T> SignalImpl<T> createSignal()
	{
		return new SignalImpl<T>();
	}

	public static
	class SignalImpl<T> implements Signal<T>
	{
		private
		SignalImpl() {}

		@Override
		public
		void add(Signal.Handler<T> handler)
		{
			synchronized (this)
			{
				// Putting a handler that is already present replaces its flag, so calling add
				// after addOnce makes the handler permanent.
				_listeners.put(handler, false);
			}
		}

		@Override
		public
		void addOnce(Handler<T> handler)
		{
			synchronized (this)
			{
				_listeners.put(handler, true);
			}
		}

		@Override
		public
		void remove(Signal.Handler<T> handler)
		{
			synchronized (this)
			{
				_listeners.remove(handler);
			}
		}

		@Override
		public
		void removeAll()
		{
			synchronized (this)
			{
				_listeners.clear();
			}
		}

		/**
		 * Calls every registered handler with the message; handlers added with addOnce are removed.
		 */
		public
		void dispatch(T message)
		{
			List<Signal.Handler<T>> callbacks = new ArrayList<Signal.Handler<T>>();
			synchronized (this)
			{
				Iterator<Map.Entry<Handler<T>, Boolean>> iterator = _listeners.entrySet().iterator();
				while(iterator.hasNext())
				{
					Map.Entry<Handler<T>, Boolean> pair = iterator.next();
					callbacks.add(pair.getKey());
					if (pair.getValue())
					{
						iterator.remove();
					}
				}
			}

			for (Signal.Handler<T> callback : callbacks)
			{
				callback.onDispatch(message);
			}
		}

		/**
		 * Weak keys mean a handler that is referenced only here can be dropped once it is
		 * garbage-collected, so callers must keep their own reference. Handlers are called in hash
		 * order, not in the order they were registered.
		 */
		private WeakHashMap<Signal.Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();
	}
}
