package com.elrivik.andersen.patternbook.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Schedules overlay tasks so that only a set number may run simultaneously.
 *
 */
class OverlayActionTaskScheduler {
	private static final class Wrapper {
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;

		Wrapper(
				ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
			this.task = task;
			this.id = id;
			this.event = event;
		}

		void cancel() {
			task.cancel(true);
		}
	}

	private static final class QueuedRunnable {
		final Runnable   runnable;
		final String id;
		final OnEventOverlayBinding.Type event;

		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}

	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<>();
	private final Set<Runnable> _runningTasks = new LinkedHashSet<>();
	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private boolean _isPaused = false;

	/* The runnables that are added to the task are wrapped in a ListenableFuture.
	 * We need to maintain a mapping between a runnable and its wrapper so we
	 * can cancel by id. */
	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<>();

	public OverlayActionTaskScheduler(
			Executor executor, int maxNumSimulTasks) {
		/* This is needed otherwise the queue never gets processed. */
		if (maxNumSimulTasks < 1) {
			throw new IllegalArgumentException(
					"Must be able to run at least 1 task!");
		}
		_executor = executor;
		_maxSimultaneousTasks = maxNumSimulTasks;
	}

	/**
	 * Enqueues and runs the task asynchronously.
	 * If there are too many tasks currently running, the task will enter the queue.
	 *
	 * @param runnable
	 * @param id       The identifier for this action.
	 * @param event
	 */
	public synchronized void schedule(
			Runnable runnable, String id, final OnEventOverlayBinding.Type event) {
		if (hasCapacityToRun() && !_isPaused) {
			Wrapper wrapper = wrap(runnable, id, event);
			_runnableToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);

			_executor.execute(wrapper.task);
		} else {
			boolean queueResult = _queue.offer(new QueuedRunnable(runnable, id, event));
			if (!queueResult) {
				/* This should never happen unless the queue has a cap and the cap
				 * has been reached. */
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
			}
		}
	}

	/**
	 * Cancels all queued and running tasks with this id.
	 *
	 * @param id
	 */
	public synchronized void cancelTasksById(final String id) {
		/* Cancel tasks in the queue. */
		for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext(); ) {
			QueuedRunnable r = it.next();
			if (r.id.equals(id)) {
				it.remove();
			}
		}

		/* Cancel tasks that are running. */
		for (Iterator<Runnable> it = new ArrayList<>(_runningTasks).iterator(); it.hasNext(); ) {
			Runnable r = it.next();
			Wrapper wrapper = _runnableToWrapper.get(r);

			if (wrapper != null && wrapper.id.equals(id)) {
				_runnableToWrapper.remove(r);
				_runningTasks.remove(r);
				wrapper.cancel();
			}
		}
	}

	/**
	 * Cancels all queued and running tasks with this id AND event. If id and event match
	 * are not found, this does nothing.
	 *
	 * @param id
	 * @param event
	 */
	public synchronized void cancelTasksByIdAndEventType(
			final String id, final OnEventOverlayBinding.Type event) {
		/* Cancel tasks in the queue. */
		for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext(); ) {
			QueuedRunnable r = it.next();
			if (r.id.equals(id) && r.event == event) {
				it.remove();
			}
		}

		/* Cancel tasks that are running. */
		for (Iterator<Runnable> it = new ArrayList<>(_runningTasks).iterator(); it.hasNext(); ) {
			Runnable r = it.next();
			Wrapper wrapper = _runnableToWrapper.get(r);

			if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
				_runnableToWrapper.remove(r);
				_runningTasks.remove(r);
				wrapper.cancel();
			}
		}
	}

	public synchronized void cancelAll() {
		_queue.clear();
		for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext(); ) {
			Runnable r = it.next();
			Wrapper wrapper = _runnableToWrapper.get(r);
			it.remove();
			if (null != wrapper) {
				wrapper.cancel();
			}

		}
		_runnableToWrapper.clear();
	}

	private synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(Runnable runnable, String id) {
		_runnableToWrapper.remove(runnable);
		_runningTasks.remove(runnable);

		runNextTask();

	}

	/* Wraps the runnable in a future task that reports its completion back to the scheduler. */
	private synchronized Wrapper wrap(
			final Runnable runnable, final String id, final OnEventOverlayBinding.Type event) {
		final ListenableFutureTask<Void> task = ListenableFutureTask.create(runnable,
				null);
		task.addListener(new Runnable() {
			public void run() {
				if (!task.isCancelled()) {
					try {
						task.get();
					} catch (ExecutionException e) {
						DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Action for '%s' failed: %s", id, e.getCause());
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				onTaskComplete(runnable, id);
			}
		}, MoreExecutors.directExecutor());
		return new Wrapper(task, id, event);
	}

	private synchronized void runNextTask() {
		if (!_isPaused) {
			QueuedRunnable r = _queue.poll();
			if (null != r) {
				schedule(r.runnable, r.id, r.event);
			}
		}
	}

}
