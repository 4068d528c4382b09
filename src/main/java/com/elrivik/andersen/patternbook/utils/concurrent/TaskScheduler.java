/*
 * Caps how many runnables run at once on a supplied executor and queues the rest. schedule either
 * wraps a task in a ListenableFutureTask, records it as running and executes it, or queues it. The
 * wrapper's listener fires on completion or cancellation; it drops that record and starts the next
 * queued task. Pausing stops only new starts, and resume refills up to the cap. Every method holds
 * the instance lock.
 */
package com.elrivik.andersen.patternbook.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public class TaskScheduler {
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private boolean _isPaused = false;
    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<>();
    private final Executor _executor;
    private final BlockingQueue<Runnable> _queue;
    private final int _maxSimultaneousTasks;

    TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks){
        if(maxSimultaneousTasks < 1){
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _queue = queue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(Runnable task){
        // With a cap of 2 and two tasks running, a third call queues the task; while paused, every
        // call queues.
        if(hasCapacityToRun() && !_isPaused){
            ListenableFutureTask<Void> wrappedTask = wrap(task);
            _taskToWrapper.put(task, wrappedTask);
            _runningTasks.add(task);
            _executor.execute(wrappedTask);
        }else{
            _queue.add(task);
        }
    }

    public synchronized void resume(){
        if(_isPaused){
            _isPaused = false;
            // Each runNextTask goes through schedule, which adds to the running set, so the loop
            // ends once the cap is reached or the queue is empty.
            while(hasCapacityToRun() && !_queue.isEmpty()){
                runNextTask();
            }
        }
    }
    public synchronized void pause(){
        _isPaused = true;
    }
    public synchronized boolean isPaused(){
        return _isPaused;
    }

    public synchronized void cancel(Runnable task){
        _queue.remove(task);
        ListenableFuture<Void> wrappedTask = _taskToWrapper.get(task);
        if(wrappedTask != null){
            // Cancelling fires the wrapper's listener, which clears the task's record and starts
            // the next queued task.
            wrappedTask.cancel(true);
        }
    }

    public synchronized void cancelAll() {
        _queue.clear();

        Iterator<Runnable> taskItr = _runningTasks.iterator();
        while(taskItr.hasNext()){
            Runnable task = taskItr.next();
            ListenableFuture<Void> wrappedTask = _taskToWrapper.get(task);
            // The task is removed through the iterator before cancel, because cancel runs
            // onTaskComplete on this thread. Its remove then finds nothing, so the set is not
            // modified during iteration, and the cleared queue gives it nothing to start.
            taskItr.remove();
            wrappedTask.cancel(true);
        }
    }

    synchronized Set<Runnable> getRunningTasks(){
        return new LinkedHashSet<>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun(){
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    private synchronized void onTaskComplete(Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task){
        ListenableFutureTask<Void> wrappedTask = ListenableFutureTask.create(task, null);
        wrappedTask.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task);
            }
        }, MoreExecutors.directExecutor());
        return wrappedTask;
    }

    private synchronized void runNextTask(){
        if(!_isPaused) {
            Runnable nextTask = _queue.poll();
            if (nextTask != null) {
                schedule(nextTask);
            }
        }
    }
}
