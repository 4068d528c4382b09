package com.elrivik.andersen.patternbook.utils.concurrent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A TaskScheduler whose queued tasks run in priority order: the smallest priority by natural
 * order runs first (as in a PriorityQueue), a null priority runs last, and equal priorities run in
 * scheduling order. Scheduling a task that is already queued moves it to its new priority. With
 * preemption allowed, a task that finds no free slot cancels the lowest-priority running task if
 * that one ranks below it; a task that is itself a Future is cancelled too, so its owner can see it.
 */
public class PrioritizedTaskScheduler<P extends Comparable<P>> extends TaskScheduler {

    public enum PreemptionOptions {
        ALLOWED, NOT_ALLOWED
    }

    private static final class Entry<P extends Comparable<P>> implements Runnable {
        final Runnable task;
        final long sequence;
        P priority;

        Entry(Runnable task, P priority, long sequence) {
            this.task = task;
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            task.run();
        }

        int compareTo(Entry<P> other) {
            int result;
            if (priority == null || other.priority == null) {
                result = (priority == null ? 1 : 0) - (other.priority == null ? 1 : 0);
            } else {
                result = priority.compareTo(other.priority);
            }
            return result != 0 ? result : Long.compare(sequence, other.sequence);
        }
    }

    private final PriorityBlockingQueue<Runnable> _queue;
    private final PreemptionOptions _preemptionOptions;
    private long _sequence = 0;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
        this(executor, new PriorityBlockingQueue<Runnable>(11, new Comparator<Runnable>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(Runnable a, Runnable b) {
                return ((Entry) a).compareTo((Entry) b);
            }
        }), maxSimultaneousTasks, preemptionOptions);
    }

    private PrioritizedTaskScheduler(Executor executor, PriorityBlockingQueue<Runnable> queue, int maxSimultaneousTasks,
                                     PreemptionOptions preemptionOptions) {
        super(executor, queue, maxSimultaneousTasks);
        _queue = queue;
        _preemptionOptions = preemptionOptions;
    }

    /**
     * Runs the task now if a slot is free, otherwise queues it by priority; a queued task is
     * re-queued at the new priority and a running one only records it.
     */
    @SuppressWarnings("unchecked")
    public void schedule(Runnable task, P priority) {
        Entry<P> victim = null;
        synchronized (this) {
            for (Runnable running : getRunningTasks()) {
                if (((Entry<P>) running).task == task) {
                    ((Entry<P>) running).priority = priority;
                    return;
                }
            }
            Entry<P> entry = null;
            for (Runnable queued : _queue) {
                if (((Entry<P>) queued).task == task) {
                    entry = (Entry<P>) queued;
                    _queue.remove(entry);
                    entry.priority = priority;
                    break;
                }
            }
            if (entry == null) {
                entry = new Entry<P>(task, priority, _sequence++);
            }
            super.schedule(entry);

            if (_preemptionOptions == PreemptionOptions.ALLOWED && _queue.contains(entry) && !isPaused()) {
                for (Runnable running : getRunningTasks()) {
                    if (victim == null || ((Entry<P>) running).compareTo(victim) > 0) {
                        victim = (Entry<P>) running;
                    }
                }
                if (victim != null && victim.compareTo(entry) <= 0) {
                    victim = null;
                }
            }
        }
        // Cancelled outside the lock: the task's own listeners may schedule again.
        if (victim != null) {
            cancelTask(victim.task);
            cancel(victim);
        }
    }

    /**
     * Schedules a task with no priority; queued entries handed back by the base class run as they are.
     */
    @Override
    public void schedule(Runnable task) {
        if (task instanceof Entry) {
            super.schedule(task);
        } else {
            schedule(task, null);
        }
    }

    /**
     * Drops the queue and cancels the running tasks, and cancels every task that is a Future so its
     * listeners learn that it will not run.
     */
    @Override
    public void cancelAll() {
        List<Runnable> entries;
        synchronized (this) {
            entries = new ArrayList<Runnable>(_queue);
            entries.addAll(getRunningTasks());
            super.cancelAll();
        }
        for (Runnable entry : entries) {
            cancelTask(((Entry<?>) entry).task);
        }
    }

    private static void cancelTask(Runnable task) {
        if (task instanceof Future) {
            ((Future<?>) task).cancel(true);
        }
    }
}
