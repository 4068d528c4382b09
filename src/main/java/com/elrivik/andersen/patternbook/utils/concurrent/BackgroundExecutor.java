/*
 * Executor that passes every runnable to one private cached thread pool, so callers share those
 * threads through injection.
 */
package com.elrivik.andersen.patternbook.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {
    /**
     * Threads are created on demand and named BackgroundExecutor-Thread-0, -1, and so on.
     */
    private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

    @Inject
    public BackgroundExecutor(){}

    @Override
    public void execute(Runnable runnable) {
        _instance.execute(runnable);
    }
}
