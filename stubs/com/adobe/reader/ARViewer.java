// Stand-in for the Adobe Reader engine's viewer: one worker thread for the renders; it has no cache to trim.
package com.adobe.reader;

import android.content.Context;

import com.elrivik.andersen.patternbook.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer
{
    private final ExecutorService _workerThread = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "ARViewer");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ARViewer(Context context, TetraPdfLibrary pdfLibrary)
    {
    }

    public void postToWorkerThread(Runnable runnable)
    {
        _workerThread.execute(runnable);
    }

    public void trimCache(ARDocViewManager viewManager)
    {
    }
}
