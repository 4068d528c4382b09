package com.elrivik.andersen.patternbook.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.overlays.ITrackableOverlay;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker;
import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.ImageSequenceOverlay;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnDoubleTapListener;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnGestureListener;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class ImageSequenceOverlayView extends View implements ITrackableOverlay, IOverlayView, HasOnDoubleTapListener,
        HasOnGestureListener {
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FileUtils _fileUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    SignalFactory _signalFactory;

    String[] _sequencePaths;
    private BitmapFactory.Options[] _bitmapBuffer;
    private int _availableBufferIndex;
    private int _bufferSize = 2; // number of buffers to use.
    private int _loopEndIndex;
    // The number of loops left to play; decremented each time the loop end index is reached
    private int _remainingLoopCount;
    private int _inSampleSize;
    private int _maxBitmapSize;
    BitmapFactory.Options _currBitmap = null;

    private final Object _drawLock = new Object();
    private final Object _sleepLock = new Object();
    private final Object _setImageBitmapLock = new Object();
    private final AtomicBoolean _hasUIDrawBitmap = new AtomicBoolean(true);

    private int _currentBufferIndex = -1;
    private int _numberOfAliveBitmaps = 0;
    int _currentRenderIndex = -1;
    private long _previousDrawTimeStamp = 0;
    private long _timeDiffFromLastFrame = 0;
    private int _timeBetweenEachDraw = 0; // in ms

    private Rect _viewRect = new Rect(0, 0, 0, 0);
    private int _currentDrawIndex = -1;

    final AtomicBoolean _drawOnAttach = new AtomicBoolean(false);

    private final ImageSequenceOverlay _overlay;
    private final Article _article;
    private Orientation _orientation;
    private OverlayTracker _tracker;

    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final int _inViewMemoryEstimate;

    private final float MAX_FLING_PIXEL_VELOCITY = 2500;
    private final float FLING_FRICTION = 0.01f;
    float _framePerPixel = 0;
    private boolean _wasFlingingWhenTapHappened = false;

    OverScroller _scroller;



    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context,
                                    Orientation orientation, BitmapUtils bitmapUtils,
                                    ActivityLifecycleService activityLifecycleService) {

        super(context);
        _article = article;

        // Inject members
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        if (overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }

        _overlay = overlay;
        _orientation = orientation;
        _tracker = new OverlayTracker(_overlay, article, OverlayType.IMAGE_SEQUENCE);


        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Build lifecycle delegate
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _executor,
                activityLifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.d(DpsLogCategory.OVERLAYS, "[%s] ImageSequence InView Current:[%s/%s], reverseImageOrder[%s], " +
                                "framePerSecond [%s], " +
                                "autoPlayStopAtLast [%s], " +
                                "loopCount [%s]", _overlay.id,
                        _currentDrawIndex, _sequencePaths == null ? 0 : _sequencePaths.length, _overlay.reverseImageOrder,
                        _overlay.framesPerSecond,
                        _overlay.autoPlayStopAtLast,
                        _overlay.loopCount);

                if (_overlay.autoStart) {
                    startPrerenderingThread();
                }
            }

            @Override
            public void onNear(int index, WindowLocation location) {
                super.onNear(index, location);
                unloadBitmapBuffers();
                // Stop scrolling thread so that it does not waste
                // resources. It will get restarted if necessary.
                stopScrollingThread();
            }

            @Override
            public void onFar(int index, WindowLocation location) {
                super.onFar(index, location);
                resetToInitialState();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                resetToInitialState();
                stopScrollingThread();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                resetToInitialState();
                stopScrollingThread();
            }

            @Override
            public void onAutoStart() {
                _tracker.trackStart(true);

                // initialize for auto start
                initLoop();

                startPrerenderingThread();
                // Need the handler to add the animation thread, so that we can
                // remove it when we go off screen.
                if (getHandler() != null) {
                    startDrawingThread();
                } else {
                    // set a bool, so that when onAttachedToWindow is called, we can
                    // kick off the animation thread.
                    _drawOnAttach.set(true);
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                resetToInitialState();
                stopScrollingThread();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

        };

        _maxBitmapSize = getMaxBitmapSize();
        setPadding(0, 0, 0, 0);

        // Get the asset paths for this orientation, if they are appropriate.
        List<Asset> assets = null;

        if ((orientation == Orientation.LANDSCAPE) && (_overlay.landscapeAssets != null)) {
            assets = _overlay.landscapeAssets;
        } else if ((orientation == Orientation.PORTRAIT) && (_overlay.portraitAssets != null)) {
            assets = _overlay.portraitAssets;
        }

        // process the image path array that build out of the asset file
        if (assets != null) {
            _sequencePaths = new String[assets.size()];
            if (_overlay.reverseImageOrder) {
                for (int i = 0; i < _sequencePaths.length; i++) {
                    _sequencePaths[i] = assets.get(_sequencePaths.length - 1 - i).uri.getPath();
                }
            } else {
                for (int i = 0; i < _sequencePaths.length; i++) {
                    _sequencePaths[i] = assets.get(i).uri.getPath();
                }
            }
            if (_bufferSize > assets.size()) {
                _bufferSize = assets.size();
            }

            _availableBufferIndex = 0;

            // show the animation with the overlay's frame rate
            _timeBetweenEachDraw = (int) (1000.0f / _overlay.framesPerSecond);

            // Find the appropriate in sample size for the first image in the set.
            Dimension dimension = assets.get(0).size;
            _inSampleSize = getMinimumInSampleSize(dimension, _maxBitmapSize);

            int activeAssets = Math.min(_sequencePaths.length, 3);  // this is an estimate.

            _inViewMemoryEstimate = (bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height)
                    * activeAssets) / _inSampleSize / _inSampleSize;
        } else {
            _inViewMemoryEstimate = 0;
        }

        if (_overlay.swipeEnabled) {
            _scroller = new OverScroller(context);
        } else {
            _scroller = null;
        }

        _gestureListener = initializeGestureDetector();

        // listen to pause signals to stop the drawing thread
        activityLifecycleService.getActivityPausedSignal().add(_pausedHandler);

    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // layer type changes are not applied to this view
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch(state) {
            case IN_VIEW:
                return _inViewMemoryEstimate;

            default:
                return 0;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_currBitmap == null) {
            return;
        }

        synchronized (_setImageBitmapLock) {
            synchronized (_currBitmap) {
                if (isUsableBitmap(_currBitmap)) {
                    int width = getWidth();
                    int height = getHeight();
                    _viewRect.set(0, 0, width, height);
                    canvas.drawBitmap(_currBitmap.inBitmap, null, _viewRect,
                            null);
                }
            }
            _hasUIDrawBitmap.set(true);
            _setImageBitmapLock.notify();
        }

    }

    private void initLoop() {

        // init the loop count
        _remainingLoopCount = _overlay.loopCount;

        if (_overlay.autoPlayStopAtLast) {
            // set the index of the last index as the end of the loop.
            _loopEndIndex = _sequencePaths.length - 1;
        } else if (_currentDrawIndex < 0) {
            _loopEndIndex = 0;
            // if this is the first time, increase the total loop count by 1.
            if (_remainingLoopCount > 0) {
                _remainingLoopCount++;
            }
        } else {
            // when it was not just a single loop, set
            // the loop end index as the currently displayed image
            _loopEndIndex = _currentDrawIndex;
        }
    }

    private synchronized int getNumberOfAliveBitmaps() {
        return _numberOfAliveBitmaps;
    }

    private synchronized void incrementAliveBitmaps() {
        _numberOfAliveBitmaps++;
    }

    private synchronized void decrementAliveBitmaps() {
        _numberOfAliveBitmaps--;
    }

    private synchronized void resetNumberOfAliveBitmaps() {
        _numberOfAliveBitmaps = 0;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    private OnGestureListener.SimpleOnGestureListener initializeGestureDetector() {

        return new OnGestureListener.SimpleOnGestureListener() {
            private int frameToDraw = 0;
            private int totalPixelsScrolled = 0;
            private int frameIndexWhenSwipeStarted = -1;

            @Override
            public boolean onDown(MotionEvent event) {
                if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    return false;
                }

                if (_overlay.swipeEnabled) {
                    // NOTE: Multiplier is 1.25, so a full-width swipe moves through the sequence 1.25 times.
                    _framePerPixel = _sequencePaths.length * 1.25f / getWidth();
                    totalPixelsScrolled = 0;
                    frameIndexWhenSwipeStarted = _currentDrawIndex;
                    _lifecycleDelegate.manuallyStart();
                    startScrollingThread();
                    _wasFlingingWhenTapHappened = _scroller.computeScrollOffset();
                    _scroller.forceFinished(true);
                    return true;
                }
                return true; //we return true as to not interfere with double-tap-detector
            }

            @Override
            public boolean onUp(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                handleTap();
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return _overlay.tapEnabled || _wasFlingingWhenTapHappened;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (_overlay.tapEnabled) {
                    resetToInitialState();
                }

                return _overlay.tapEnabled;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D distance) {
                if (!_overlay.swipeEnabled) {
                    return null;
                }

                OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
                descriptor.delta.x = 0;
                descriptor.delta.y = 0;
                descriptor.consumed.x = distance.x;
                descriptor.consumed.y = distance.y;

                return descriptor;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D distance, OnGestureListener.Vector2D delta, OnGestureListener
                    .ScrollDescriptor scrollDescriptor) {

                if ((_drawingThread != null) && (_drawingThread.isAlive())) {
                    stopDrawingThread();
                    stopPrerenderingThread();
                    frameIndexWhenSwipeStarted = _currentDrawIndex;
                }
                totalPixelsScrolled -= delta.x;
                frameToDraw = frameIndexWhenSwipeStarted + (int) (_framePerPixel * totalPixelsScrolled);
                // Handle the case where we are trying to scroll past
                // the first, or last image in the sequence.
                if (_overlay.circularViewEnabled) {
                    frameToDraw = ((frameToDraw % _sequencePaths.length) + _sequencePaths.length) % _sequencePaths.length;
                } else {
                    if (frameToDraw < 0) {
                        frameToDraw = 0;
                    } else if (frameToDraw > _sequencePaths.length - 1) {
                        frameToDraw = _sequencePaths.length - 1;
                    }
                }

                _scrollingThread.requestFrame(frameToDraw);

                return delta;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float yPixelVelocity) {
                if (!_overlay.swipeEnabled) {
                    return false;
                }

                _tracker.trackStart(false);

                // Clamp the horizontal velocity to MAX_FLING_PIXEL_VELOCITY in either direction.
                int xPixelVelocity = velocityX > 0 ? (int) Math.min(MAX_FLING_PIXEL_VELOCITY, velocityX) : (int) Math
                        .max(-MAX_FLING_PIXEL_VELOCITY, velocityX);
                _scroller.setFriction(FLING_FRICTION); /* a smaller value creates a longer fling */
                DpsLog.i(DpsLogCategory.OVERLAYS, "[M][%s] ImageSequence onFling velocityX[%s], velocityY[%s], MAX_PIXEL_VELOCITY[%s] fling(%s)" +
                                " _framePerPixel[%s]", _overlay.id,
                        velocityX, yPixelVelocity, MAX_FLING_PIXEL_VELOCITY,
                        xPixelVelocity,
                        _framePerPixel);
                _scroller.forceFinished(true);
                _scroller.fling(// current scroll X
                        0,
                        // current scroll Y
                        0,
                        // x velocity
                        xPixelVelocity,
                        // y velocity
                        (int) yPixelVelocity,
                        // min X ("Position after which content will stop flinging.")
                        Integer.MIN_VALUE,
                        // max X ("Position after which content will stop flinging.")
                        Integer.MAX_VALUE,
                        // min Y ("Position after which content will stop flinging.")
                        Integer.MIN_VALUE,
                        // max Y ("Position after which content will stop flinging.")
                        Integer.MAX_VALUE,
                        // overscroll range X
                        1,
                        // overscroll range Y
                        1);
                _scrollingThread.requestFling();

                return true;
            }
        };
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    public void resetToInitialState() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "[M][%s] ImageSequence resetToInitialState [%s]", _overlay.id,
                _currentDrawIndex);
        _tracker.trackStop();
        // stop the drawing and prerendering threads
        unloadBitmapBuffers();

        // We also want to empty out the current bitmap
        if (_currBitmap != null) {
            synchronized(_currBitmap) {
                if (isUsableBitmap(_currBitmap)) {
                    _currBitmap.inBitmap.recycle();
                    _currBitmap.inBitmap = null;
                }
            }
        }
        // reset the current draw index after stopping
        _currentDrawIndex = -1;

        invalidate();
    }

    private BitmapFactory.Options decodeFile(BitmapFactory.Options options, String path) {
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inSampleSize = _inSampleSize;
            options.inMutable = true;
        } else {
            if ((options.inBitmap != null) && (options.inSampleSize != 1)) {
                options.inBitmap.recycle();
                options.inBitmap = null;
            }
        }

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError exception) {
            DpsLog.d(DpsLogCategory.MEMORY, "[P][%s] ImageSequence decodeFile(%s) Out of memory encountered, " +
                    "reporting to memory manager", _overlay.id, path);
            _memoryManager.onOutOfMemory(_overlay, _lifecycleDelegate.getLifecycleState());
            bitmap = null;
        }

        if (bitmap == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) BitmapFactory.decodeFile returned null", _overlay.id, path);
            return null;
        }

        options.inBitmap = bitmap;

        return options;
    }

    private boolean handleTap() {
        if (_wasFlingingWhenTapHappened) {
            return false;
        }

        if (!_overlay.tapEnabled) {
            return false;
        }

        if ((_drawingThread != null) && _drawingThread.isAlive()) {
            stopDrawingThread();
            stopPrerenderingThread();
        } else {
            // start a loop
            _tracker.trackStart(false);
            initLoop();
            _previousDrawTimeStamp = new Date().getTime();
            _lifecycleDelegate.manuallyStart();
            startPrerenderingThread();
            startDrawingThread();
        }

        return true;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    private void unloadBitmapBuffers() {
        stopDrawingThread();
        stopPrerenderingThread();
    }

    /**
     * Kicks off the draw thread after it is attached to the window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (_drawOnAttach.compareAndSet(true, false)) {
            startDrawingThread();
        }
    }

    private Runnable invalidateViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (_currBitmap != null) {
                synchronized (_currBitmap) {
                    if (isUsableBitmap(_currBitmap)) {
                        invalidate();
                        _timeDiffFromLastFrame = _previousDrawTimeStamp;
                        _previousDrawTimeStamp = new Date().getTime();
                        _timeDiffFromLastFrame = _previousDrawTimeStamp - _timeDiffFromLastFrame;
                    }
                }
            }
        }

    };

    ImageSequenceDrawingThread _drawingThread;

    /**
     * This thread swaps pre-rendered frames into the displayed bitmap at the configured frame rate.
     */
    class ImageSequenceDrawingThread extends Thread {
        private final AtomicBoolean isDone = new AtomicBoolean(false);
        private final long firstLoopTimeStamp = new Date().getTime();

        ImageSequenceDrawingThread() {
            _previousDrawTimeStamp = firstLoopTimeStamp;  // store the first time animation was rendered.
            _hasUIDrawBitmap.set(true);
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread started", _overlay.id);

            while (!isDone.get()) {
                // preliminary validations to check number of loops to play.
                if (_remainingLoopCount == 0) {
                    _tracker.trackStop();
                    isDone.set(true);
                    break;
                }

                // Make sure to render first frame before trying to play it...

                // wait until at least one frame has been pre-rendered
                while ((!isDone.get()) && (getNumberOfAliveBitmaps() == 0)) {
                    try {
                        synchronized (_drawLock) {
                            if ((!isDone.get()) && (getNumberOfAliveBitmaps() == 0)) {
                                _drawLock.notifyAll();
                                _drawLock.wait(); // give a chance for pre rendering thread to catch up
                            }
                        }
                    } catch (InterruptedException interruptedException) {
                        break;
                    }
                }

                if (isDone.get()) {
                    break;
                }

                // Wait for the next frame...
                long delta = _previousDrawTimeStamp + _timeBetweenEachDraw - new Date().getTime();
                if (delta > 0) {
                    synchronized (_sleepLock) {
                        try {
                            // This acts as a sleep; stopDrawingThread notifies to wake it early on exit.
                            _sleepLock.wait(delta);
                        } catch (InterruptedException interruptedException) {
                            break;
                        }
                    }
                }

                if (isDone.get()) {
                    break;
                }

                // If the previous frame has not yet been drawn in onDraw, wait for it
                // before moving on to the next one.

                synchronized (_setImageBitmapLock) {
                    if (!_hasUIDrawBitmap.get()) {
                        try {
                            // wait 3 seconds so that we do not be stuck in the wait
                            // indefinitely when in case there are really delays
                            _setImageBitmapLock.wait(3000);
                        } catch (InterruptedException interruptedException) {
                            break;
                        }
                    }
                }

                if (isDone.get()) {
                    break;
                }

                synchronized (_bitmapBuffer) {
                    if (isDone.get()) {
                        break;
                    }

                    _currentBufferIndex = ++_currentBufferIndex % _bufferSize;

                    // Swap the two BitmapFactory.Options objects.

                    if (_currBitmap != null) {
                        // Paired with the lock held in onDraw.
                        synchronized (_currBitmap) {
                            if (isDone.get()) {
                                break;
                            }

                            BitmapFactory.Options temp = _currBitmap;
                            _currBitmap = _bitmapBuffer[_currentBufferIndex];
                            _bitmapBuffer[_currentBufferIndex] = temp;
                        }
                    } else {
                        _currBitmap = new BitmapFactory.Options();

                        synchronized (_currBitmap) {
                            _currBitmap.inSampleSize = _inSampleSize;
                            _currBitmap.inMutable = true;

                            _currBitmap.inBitmap = _bitmapBuffer[_currentBufferIndex].inBitmap.copy(Bitmap
                                    .Config.ARGB_8888, true);
                        }
                    }
                    updateIndicesAndLoopCount();
                    // sets to false to lock thread here & await drawing onDraw() to set it to true
                    _hasUIDrawBitmap.set(false);
                }

                synchronized (_drawLock) {
                    _drawLock.notifyAll();
                }

                // Need to kick off the invalidate timer here...
                post(invalidateViewRunnable);

            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread thread ending.", _overlay.id);
            synchronized (this) {
                // Wake up anyone waiting in startDrawingThread.
                notifyAll();
                if (_drawingThread == this) {
                    _drawingThread = null;
                }
            }
            stopPrerenderingThread();
        } // end run

        private void updateIndicesAndLoopCount() {
            // Prepare for the next round...
            _currentDrawIndex = ++_currentDrawIndex % _sequencePaths.length;

            // update the count
            if (_currentDrawIndex == _loopEndIndex) {
                _remainingLoopCount--;
            }

            decrementAliveBitmaps();
        }

        /**
         * Requests that this thread exit.
         */
        public void requestExit() {
            isDone.set(true);
            _drawLock.notifyAll();
        }
    } // end ImageSequenceDrawingThread inner class

    ImageSequencePrerenderingThread _prerenderingThread;

    /**
     * This thread pre-renders images into the memory buffer. There is no canvas created for this thread.
     */
    class ImageSequencePrerenderingThread extends Thread {
        private final AtomicBoolean isDone = new AtomicBoolean(false);

        ImageSequencePrerenderingThread() {

            // initialize the buffer only when it is null
            if (_bitmapBuffer == null) {
                _bitmapBuffer = new BitmapFactory.Options[_bufferSize];
            }
            // instead of - 1 we start from the current
            _currentRenderIndex = _currentDrawIndex;
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence _prerenderingThread started", _overlay.id);

            while (!isDone.get()) {
                if (getNumberOfAliveBitmaps() < Math.max(_bufferSize - 1, 1)) {

                    synchronized (_bitmapBuffer) {

                        // Make extra certain that we're not exiting
                        // before performing the work below.
                        if (isDone.get()) {
                            break;
                        }

                        _currentRenderIndex = ++_currentRenderIndex % _sequencePaths.length;

                        _bitmapBuffer[_availableBufferIndex] = decodeFile(_bitmapBuffer[_availableBufferIndex],
                                // loop through the array of the paths
                                _sequencePaths[_currentRenderIndex]);

                        if (isDone.get()) {
                            break;
                        }

                        if (_bitmapBuffer[_availableBufferIndex] == null) {
                            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) failed", _overlay
                                            .id,
                                    _sequencePaths[_currentRenderIndex]);
                            // decrement count so next rendering attempt retries this failing frame
                            _currentRenderIndex = (_currentRenderIndex - 1 + _sequencePaths.length) %
                                    _sequencePaths.length;
                        } else {
                            incrementAliveBitmaps();

                            _availableBufferIndex = ++_availableBufferIndex % _bufferSize;
                        }
                    }

                    synchronized (_drawLock) {
                        _drawLock.notifyAll();
                    }
                } else {
                    try {
                        synchronized (_drawLock) {
                            while (!isDone.get() && (getNumberOfAliveBitmaps() >= Math.max(_bufferSize - 1, 1))) {
                                _drawLock.notifyAll();
                                _drawLock.wait();
                            }
                        }
                    } catch (InterruptedException interruptedException) {
                        break;
                    }
                }
            }

            // Free images and the list of images.
            if (_bitmapBuffer != null) {
                synchronized (_bitmapBuffer) {
                    for (int i = 0; i < _bufferSize; ++i) {

                        if (_bitmapBuffer[i] != null) {
                            if (isUsableBitmap(_bitmapBuffer[i])) {
                                _bitmapBuffer[i].inBitmap.recycle();
                            }
                            _bitmapBuffer[i] = null;
                        }
                    }

                    resetNumberOfAliveBitmaps();
                    // reset the buffer indices
                    _currentBufferIndex = -1;
                    _availableBufferIndex = 0;
                }
            }

            synchronized (this) {
                // Wake up anyone waiting in startPrerenderingThread.
                notifyAll();
            }

            synchronized (_drawLock) {
                // Clear the reference so that startPrerenderingThread creates a new thread.
                if (_prerenderingThread == this) {
                    _prerenderingThread = null;
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence prerendering thread ending. [A:%s] [C:%s]", _overlay
                            .id, _availableBufferIndex,
                    _currentBufferIndex);
        }

        /**
         * Requests that this thread exit.
         */
        public void requestExit() {
            isDone.set(true);
            _drawLock.notifyAll();
        }
    } // end ImageSequencePrerenderingThread inner class

    private final Signal.Handler<Activity> _pausedHandler = new Signal.Handler<Activity>() {
        public void onDispatch(Activity activity) {
            // Release resource when the activity is paused.
            stopDrawingThread();
            _tracker.trackStop();
        }
    };

    // ImageSequence includes:  1. _prerenderingThread (thread to pre render the images into a BitmapFactory.options array)
    //                          2. _drawingThread (thread to draw images to canvas)

    // Both threads share the BitmapFactory.Options buffer array.
    void startPrerenderingThread() {
        ImageSequencePrerenderingThread thread = _prerenderingThread;
        if (thread == null) {
            // normal play
            _prerenderingThread = new ImageSequencePrerenderingThread();
            _prerenderingThread.start();
        } else {
            // Rendering thread already in existence!
            synchronized (thread) {
                if (thread.isAlive()) {
                    // the thread is running and has not been asked to exit.
                    if (!thread.isDone.get()) {
                        // nothing left to do here.
                        return;
                    } else {
                        try {
                            // the thread is exiting; wait for it to finish before creating a new one.
                            thread.join();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

            _prerenderingThread = new ImageSequencePrerenderingThread();
            _prerenderingThread.start();
        }
    }

    void stopPrerenderingThread() {
        synchronized (_drawLock) {
            if ((_prerenderingThread != null) && (_prerenderingThread.isAlive())) {
                _prerenderingThread.requestExit();
            }
        }
    }

    // end prerendering thread management service routines

    void startDrawingThread() {
        // same management approach as is used for the _prerenderingThread
        ImageSequenceDrawingThread thread = _drawingThread;
        if (thread == null) {
            _drawingThread = new ImageSequenceDrawingThread();
            _drawingThread.start();
        } else {
            synchronized (thread) {
                if (thread.isAlive()) {
                    // the thread is running and has not been asked to exit.
                    if (!thread.isDone.get()) {
                        // nothing left to do here.
                        return;
                    } else {
                        // the thread is exiting; wait for it to finish before creating a new one.
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

            _drawingThread = new ImageSequenceDrawingThread();
            _drawingThread.start();
        }
    }

    // stop drawing thread
    void stopDrawingThread() {
        synchronized (_drawLock) {
            if ((_drawingThread != null) && (_drawingThread.isAlive())) {
                _drawingThread.requestExit();
            }
        }

        synchronized (_setImageBitmapLock) {
            _setImageBitmapLock.notifyAll();
        }
        // to wake up the wait() for the _drawingThread
        synchronized (_sleepLock) {
            _sleepLock.notifyAll();
        }
        _hasUIDrawBitmap.set(true);
    }

    ImageSequenceScrollingThread _scrollingThread; // thread to decode and show frames while swiping

    class ImageSequenceScrollingThread extends Thread {
        private final AtomicBoolean _isDone = new AtomicBoolean(false); // indicates whether ready for thread to terminate
        private final AtomicBoolean _isPendingDecode = new AtomicBoolean(false);
        private final AtomicBoolean _isFling = new AtomicBoolean(false);
        private int _newFrameRequested = -1;
        private BitmapFactory.Options _decodingBitmap = new BitmapFactory.Options();


        ImageSequenceScrollingThread() {
            _decodingBitmap.inSampleSize = _inSampleSize;
            _decodingBitmap.inMutable = true;
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread started", _overlay.id);

            while (!_isDone.get()) {
                // Wait until a new frame is requested
                while (!_isPendingDecode.compareAndSet(true, false)) {
                    synchronized (_isPendingDecode) {
                        try {
                            _isPendingDecode.wait();
                        } catch (InterruptedException interruptedException) {
                        }
                    }

                    if (_isDone.get()) {
                        break;
                    }
                }

                try {
                    if (_isFling.get()) {
                        fling();
                    } else {
                        decodeAndDraw(_newFrameRequested);
                    }

                } catch (InterruptedException e) {
                    break;
                }
            }

            if ((_decodingBitmap != null) && isUsableBitmap(_decodingBitmap)) {
                _decodingBitmap.inBitmap.recycle();
                _decodingBitmap.inBitmap = null;
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread ended", _overlay.id);
        }

        public void requestExit() {
            _isDone.set(true);
            synchronized (_isPendingDecode) {
                _isPendingDecode.notifyAll();
            }
        }

        public void requestFrame(int frame) {
            if (frame != _newFrameRequested) {
                _newFrameRequested = frame;

                // Notify the thread that it should decode the requested frame.
                synchronized (_isPendingDecode) {
                    _isPendingDecode.set(true);
                    _isPendingDecode.notifyAll();
                }
            }
        }

        public void requestFling() {
            synchronized (_isPendingDecode) {
                _isFling.set(true);
                _isPendingDecode.set(true);
                _isPendingDecode.notifyAll();
            }
        }

        private void fling() throws InterruptedException {
            int startIndex = _currentDrawIndex;

            while (_scroller.computeScrollOffset()) {
                int frame = (int) (_framePerPixel * _scroller.getCurrX()) + startIndex;

                // Handle the case where we are trying to scroll past
                // the first, or last image in the sequence.
                if (_overlay.circularViewEnabled) {
                    frame = frame % _sequencePaths.length;

                    if (frame < 0) {
                        frame += _sequencePaths.length;
                    }
                } else {
                    if (frame < 0) {
                        frame = 0;
                    } else if (frame > (_sequencePaths.length - 1)) {
                        frame = _sequencePaths.length - 1;
                    }
                }

                decodeAndDraw(frame);
            }

            _isFling.set(false);
        }

        private void decodeAndDraw(int frameIndex) throws InterruptedException {
            // Nothing to do if the requested frame is already shown.
            if (frameIndex == _currentDrawIndex) {
                return;
            }

            // Decode the new frame to the secondary decoding bitmap.
            if (frameIndex >= 0) {
                _decodingBitmap = decodeFile(_decodingBitmap,
                        // loop through the array of the paths
                        _sequencePaths[frameIndex]);

                if (!isUsableBitmap(_decodingBitmap)) {
                    return;
                }
            } else {
                return;
            }

            // Set the bitmap that will be painted to.
            if (_currBitmap == null) {
                _currBitmap = new BitmapFactory.Options();

                synchronized (_currBitmap) {
                    // Make extra certain that we're not exiting
                    // before performing the work below.
                    if (_isDone.get()) {
                        throw new InterruptedException();
                    }

                    _currBitmap.inSampleSize = _inSampleSize;
                    _currBitmap.inMutable = true;

                    _currBitmap.inBitmap = _decodingBitmap.inBitmap.copy(Bitmap.Config.ARGB_8888,
                            true);
                }
            } else {
                // Swap the decoding bitmap and currBitmap.
                // We need to block on the current bitmap so that
                // we don't swap it out while it is being drawn.
                synchronized (_currBitmap) {
                    // Make extra certain that we're not exiting
                    // before performing the work below.
                    if (_isDone.get()) {
                        throw new InterruptedException();
                    }

                    BitmapFactory.Options temp = _currBitmap;
                    _currBitmap = _decodingBitmap;
                    _decodingBitmap = temp;
                }

            }

            // Make sure we actually redraw the image by invalidating the view.
            post(invalidateViewRunnable);

            // Update the draw index.
            _currentDrawIndex = frameIndex;
        } // end decodeAndDraw
    } // end ImageSequenceScrollingThread inner class


    void startScrollingThread() {
        if (_scrollingThread == null) {
            _scrollingThread = new ImageSequenceScrollingThread();
            _scrollingThread.start();
        }
    }

    void stopScrollingThread() {
        if ((_scrollingThread != null) && (_scrollingThread.isAlive())) {
            _scrollingThread.requestExit();

            _scrollingThread = null;
        }
    }

    // methods to get better sized images
    private static int getMaxBitmapSize() {
        int result = 1024;

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int resolution = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

        if (resolution > 1024) {
            if (resolution > 1024 && resolution <= 2048) {
                result = 2048;
            } else if (resolution > 2048 && resolution <= 4096) {
                result = 4096;
            } else {
                DpsLog.e(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize NOT SUPPORTED(%d)", resolution);

                // Fall back to the largest supported size.
                result = 4096;
            }
        }

        DpsLog.v(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize = %d", result);

        return result;
    }

    private int getMinimumInSampleSize(Dimension bitmapDimensions, int maxBitmapSize) {
        int result = 1;

        if ((bitmapDimensions.width > maxBitmapSize) || (bitmapDimensions.height > maxBitmapSize)) {
            int scaleFactor = bitmapDimensions.width > bitmapDimensions.height ?
                    (int) Math.ceil(((double) bitmapDimensions.width / (double) maxBitmapSize)) :
                    (int) Math.ceil(((double) bitmapDimensions.height / (double) maxBitmapSize));

            // Round the scale factor up to the next power of two.
            result = (int) Math.pow(2.0, (int) Math.ceil(Math.log(scaleFactor) / Math.log(2)));
        }


        return result;
    }

    private boolean isUsableBitmap(BitmapFactory.Options decodingBitmap) {
        return ((decodingBitmap != null) && (decodingBitmap.inBitmap != null) && !decodingBitmap.inBitmap
                .isRecycled());
    }

    public int getCurrentDrawnFrame() {
        return _currentDrawIndex;
    }


    public int getNumberOfFrames() {
        return _sequencePaths.length;
    }
}
