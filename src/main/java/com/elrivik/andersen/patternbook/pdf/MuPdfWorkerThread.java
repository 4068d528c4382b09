/*
 * Thread running an Android Looper that executes posted Runnables in order. Once its Handler
 * exists, it signals a shared lock object so the constructing thread can stop waiting.
 */
package com.elrivik.andersen.patternbook.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread
{
	private Handler _handler = null;
	private boolean _ready = false;

	private Object _readySignal = null;

	/* ================================================================================= */
	public MuPdfWorkerThread(Object signal)
	{
		_readySignal = signal;
	}

	/* ================================================================================= */
	public synchronized boolean isReady()
	{
		return _ready;
	}

	/* ================================================================================= */
	public synchronized void post(Runnable r)
	{
		// A post made before run has created the handler is logged and the runnable is dropped.
		if (_handler == null)
		{
			DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
		}
		else
		{
			Message msg = _handler.obtainMessage();
			// Code 0 is the only one handleMessage runs.
			msg.what = 0;
			msg.obj = r;
			_handler.sendMessage(msg);
		}
	}

	/* ================================================================================= */
	@Override
	public void run()
	{
		setName("MuPdfWorkerThread");
		// Looper.prepare must come before the no-argument Handler, which binds to the current
		// thread's looper.
		Looper.prepare();

		_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
						((Runnable) msg.obj).run();
						break;
				}
			}
		};

		_ready = true;
		synchronized (_readySignal)
		{
			_readySignal.notify();
		}

		// Blocks here, handling messages, until the looper quits.
		Looper.loop();
	}
}
