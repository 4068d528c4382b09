package com.elrivik.andersen.patternbook.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.HorizontalJustification;
import com.elrivik.andersen.patternbook.foliomodel.ScalingBehavior;
import com.elrivik.andersen.patternbook.foliomodel.VerticalJustification;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * The AbstractRenderer is responsible for handling the scheduling of tasks to
 * produce RefCountedBitmaps. Because Views can be destroyed at any time, a
 * View can not be responsible for starting the rendering work necessary to
 * produce bitmaps and insuring that the tasks get cancelled when that View
 * is destroyed, since those Views only exist as a stub in the view pool, waiting
 * for a RefCountedBitmap to use. Therefore the renderer should be the Object
 * responsible for handling rendering.
 *
 */
public abstract class AbstractRenderer
{
    private LoadPriority _loadPriority = null;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;

    /* ------------------------------------------------------------ */
    /** Constructor
     * @param taskScheduler The scheduler responsible for running the
     *                      render() method.
     */
    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler)
    {
        _taskScheduler = taskScheduler;
    }

    /* ------------------------------------------------------------ */
    /** Call the render method on a background thread.
     *
     * Two successive calls to this method should result in the same
     * RefCountedBitmap as long as the request wasn't cancelled in between.
     * Do not create duplicate tasks.
     *
     * @param callback A callback that is notified in the success and failure
     *                 conditions.
     * @return A ListenableFuture representing the State of the task.
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback)
    {
        // We must know the load priority prior to scheduling the task.
        if(_loadPriority == null)
        {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> renderTask;

        if(_renderTask != null)
        {
            renderTask = _renderTask;
            if(callback != null)
            {
                Futures.addCallback(renderTask, callback, MoreExecutors.directExecutor());
            }
        } else {
            renderTask = ListenableFutureTask.create(new Callable<RefCountedBitmap>(){
                @Override
                public RefCountedBitmap call() throws Exception
                {
                    return AbstractRenderer.this.render();
                }
            });

            // We should be removing the _renderTask if it was cancelled so
            // that the next renderAsync() call will start correctly
            Futures.addCallback(renderTask, new FutureCallback<RefCountedBitmap>(){
                @Override
                public void onFailure(Throwable t)
                {
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap result)
                {
                    clearRenderTask();
                }
            }, MoreExecutors.directExecutor());

            // Allow the client of this method to hook that callback to the
            // task before it is scheduled.
            if(callback != null)
            {
                Futures.addCallback(renderTask, callback, MoreExecutors.directExecutor());
            }

            _taskScheduler.schedule(renderTask, _loadPriority);
            _renderTask = renderTask;
        }

        return renderTask;
    }

    /* ------------------------------------------------------------ */
    /** Set the relative importance of the (expensive) task that will produce
     * the RefCountedBitmap.
     * @param loadPriority The new priority to set for this renderer
     */
    public synchronized void setLoadPriority(LoadPriority loadPriority)
    {
        if(loadPriority != _loadPriority)
        {
            if(_renderTask != null)
            {
                _taskScheduler.schedule(_renderTask, loadPriority);
            }

            _loadPriority = loadPriority;
        }
    }

    /* ------------------------------------------------------------ */
    /** Cancel any expensive work that is being
     * done on behalf of this object.
     */
    public synchronized void cancel()
    {
        if(_renderTask != null)
        {
            _renderTask.cancel(true);
        }

        _renderTask = null;
    }

    /* ------------------------------------------------------------ */
    private synchronized void clearRenderTask()
    {
        _renderTask = null;
    }

    /* ------------------------------------------------------------ */
    /** Render the image we wish to put into the View
     *
     * Note that this method will be run on a background thread. <b>The subclass must
     * provide for retaining the bitmap as necessary (via {@link RefCountedBitmap#acquire()}
     * since you can't determine when the bitmap will actually be retrieved.</b>
     *
     * Derivers of this class should check for InterruptedException to see if the thread
     * was cancelled and also checkpoint periodically so that the thread can be cancelled in a
     * timely manner and return something quickly.
     * @return a RefCountedBitmap that is the result of drawing this View.
     * @throws InterruptedException The task ended prematurely because it
     *                              was cancelled
     * @throws ExecutionException to propagate errors.
     * @throws OutOfMemoryError If we don't have enough memory to perform the render.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    public boolean isViewportScalable()
    {
        return false;
    }

    public void setScalingFactor(float width, float height)
    {
        // No-op by default
    }

    public void setViewport(Rect rect)
    {
        // No-op by default
    }

    public Rect getViewport()
    {
        return null;
    }

    public void setContentDeclaredSize(Dimension contentDeclaredSize)
    {
        // No-op by default
    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior)
    {
        // No-op by default
    }

    public void unload()
    {
        // No-op by default
    }

    public void setWindowSize(Dimension windowSize)
    {
        // No-op by default
    }

    public void setHorizontalJustification(HorizontalJustification horizontalJustification)
    {
        // No-op by default
    }

    public void setVerticalJustification(VerticalJustification verticalJustification)
    {
        // No-op by default
    }
}
