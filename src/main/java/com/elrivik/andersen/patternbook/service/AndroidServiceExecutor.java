/*
 * An Executor that runs commands on the single background thread of a bound Android Service. While
 * no service is bound, execute queues each command and starts one bind. onServiceConnected then
 * passes the queued commands to the service in order, and later commands go straight through. All
 * shared state is guarded by the outer instance's lock, which execute, connectToAndroidService and
 * both connection callbacks take.
 */
package com.elrivik.andersen.patternbook.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Executor used to enqueue tasks with an Android Service.
 *
 */
public final
class AndroidServiceExecutor implements Executor
{
	/**
	 * Android Service that wraps our Executor
	 *
	 */
	public static final
	class AndroidService extends Service
	{
		/**
		 * Binder returned to clients binding to this service
		 *
		 */
		public
		class Binder extends android.os.Binder
		{
			/**
			 * Returns the enclosing service, so a client that binds in the same process can call
			 * execute on it directly.
			 */
			public
			AndroidService getService()
			{
				return AndroidService.this;
			}
		}

		@Override
		public
		IBinder onBind(Intent intent)
		{
			return _binder;
		}

		public void execute(Runnable runnable) {
			_executor.execute(runnable);
		}

		private Binder _binder = new Binder();
		/**
		 * A single thread runs commands one at a time, in the order they were submitted.
		 */
		private Executor _executor = Executors.newSingleThreadExecutor();

	}

	public
	AndroidServiceExecutor(Context context)
	{
		_context = context;
		_queue = new LinkedBlockingQueue<Runnable>();
		_runningTasks = Collections.synchronizedSet(new HashSet<Runnable>());
		_serviceConnection = new ServiceConnection()
		{
			@Override
			public
			void onServiceConnected(ComponentName name, IBinder binder)
			{
				synchronized (AndroidServiceExecutor.this)
				{
					// Hands the tasks queued while connecting on to the service.
					_service = ((AndroidService.Binder) binder).getService();
					_connecting = false;
					// execute takes the same monitor, so calling it here re-enters the lock.
					// Because _service is already set, each drained command goes directly to the
					// service.
					for (Runnable command; null != (command = _queue.poll()); )
					{
						execute(command);
					}
				}
			}

			@Override
			public
			void onServiceDisconnected(ComponentName name)
			{
				synchronized (AndroidServiceExecutor.this)
				{
					// After a disconnect, the next execute queues its command and binds again,
					// since _connecting is already false.
					_service = null;
				}
			}
		};
	}

	@Override
	public synchronized
	void execute(Runnable command)
	{
		if (null != _service)
		{
			_runningTasks.add(command);
			_service.execute(command);
		}
		else
		{
			_queue.add(command);
			// Only one bind is started at a time. Commands that arrive while it is pending just
			// wait in _queue.
			if (!_connecting)
			{
				connectToAndroidService();
			}
		}
	}

	private synchronized
	void connectToAndroidService()
	{
		if (null == _service)
		{
			Intent serviceIntent = new Intent(_context, AndroidService.class);
			
			// If the bind request fails, the exception leaves execute and the command stays in
			// _queue.
			if (!_context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE))
			{
				throw new IllegalStateException("Unable to bind to background service!");
			}
			// Set only after the bind request has been accepted.
			_connecting = true;
		}
	}
	
	private Context _context;
	
	private BlockingQueue<Runnable> _queue;
	private Set<Runnable> _runningTasks;
	private ServiceConnection _serviceConnection;
	private AndroidService _service;

	private boolean _connecting;
}
