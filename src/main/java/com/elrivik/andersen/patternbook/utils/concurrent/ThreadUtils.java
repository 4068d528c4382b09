/*
 * Routes work to the Android main thread through one static Handler bound to the main Looper, and
 * builds thread factories that name their threads.
 */
package com.elrivik.andersen.patternbook.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    public static ThreadFactory getNamedThreadFactory(final String baseName) {

        return new ThreadFactory() {
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                // Names run baseName-Thread-0, -1, and so on, counted separately for each factory.
                t.setName(baseName + "-Thread-" + count++);
                return t;
            }

        };
    }

    @Inject
    public ThreadUtils(){}

    public boolean isMainThread(){
        return Looper.myLooper()==Looper.getMainLooper();
    }

    public void runOnUiThread(Runnable task){
        // On the main thread the task runs at once; on any other thread it is queued and runs
        // later.
        if(Looper.getMainLooper()==Looper.myLooper()){
            task.run();
        }else{
            _uiHandler.post(task);
        }
    }
    public void postOnUiThread(Runnable task, long delay, boolean remove){
        // Removing first drops pending posts of the same runnable on this handler, so repeated
        // calls leave one pending post. A delay of 0 or less posts without delay.
        if(remove){
            _uiHandler.removeCallbacks(task);
        }
        if(delay > 0) {
            _uiHandler.postDelayed(task, delay);
        }else{
            _uiHandler.post(task);
        }
    }

    public void post(View view, Runnable task){
        view.post(task);
    }

    public void removeUiThreadRunnable(Runnable task){
        _uiHandler.removeCallbacks(task);
    }
}
