/*
 * Draws an audio overlay as a sequence of frames picked by playback progress, and plays or pauses
 * the audio on a single tap. The progress listener maps progress to an asset and queues a
 * background decode. The decode task publishes its result into the "next" slot and asks for a
 * redraw. onDraw then promotes next to current, hands the old current back for the following
 * decode, and replays any progress that arrived in between. All frame slots are guarded by one
 * lock. The lifecycle subclass switches progress updates on when the overlay is in view or near,
 * and off, freeing the frames, when it moves farther away.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elrivik.andersen.patternbook.analytics.overlays.ITrackableOverlay;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker;
import com.elrivik.andersen.patternbook.content.IPlayableContent;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.content.delegates.IPlayable;
import com.elrivik.andersen.patternbook.content.overlays.binding.IOverlayActionTarget;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.AudioOverlay;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.OverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnDoubleTapListener;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnGestureListener;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.MediaUtils;
import com.elrivik.andersen.patternbook.utils.UiUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements ITrackableOverlay, IPlayableContent, IOverlayView,
        IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {
    /**
     * Decode result currently on screen; its inBitmap is what onDraw paints when no newer frame is
     * waiting.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    /**
     * Decoded frame waiting to be drawn; non-null means a swap will happen on the next onDraw.
     */
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    /**
     * Frame that was on screen before the last swap, passed back into the next decode call instead
     * of being discarded.
     */
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Guards every frame slot, both asset references and the pending progress update, across the
     * UI thread, the playback callback and the executor thread.
     */
    private final Object _swapLock = new Object();
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private final Rect _canvasRect = new Rect();
    /**
     * Latest progress values that arrived while a frame was still being decoded or waiting to be
     * drawn; only the most recent one is kept.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;
    private AudioPlayable _audioPlayable = null;
    private boolean _progressUpdatesEnabled = false;

    private final Article _article;
    private final AudioOverlay _overlay;
    private final ThreadUtils _threadUtils;
    private final com.elrivik.andersen.patternbook.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    private final int _memoryEstimate;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Runs whenever playback progress changes and decides which frame should be shown, deferring
     * the decision while a frame is already in flight.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(boolean isPlaying, int progress, int maxProgress) {
            synchronized (_swapLock) {
                // A decode is queued or a decoded frame has not been drawn yet, so store the
                // values for onDraw to replay instead of starting a competing decode.
                if (_nextAsset != null || _nextOptions != null) {
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = progress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                    return;
                }

                _pendingProgressUpdate = null;
                // While playing with non-zero progress the pause sequence is used; when stopped or
                // at zero progress the play sequence is used.
                List<Asset> assets = isPlaying && progress != 0 ? _pauseAssets : _playAssets;
                if (assets == null || assets.isEmpty()) {
                    return;
                }
                // Maps progress linearly onto the list and clamps the result. With 4 assets:
                // 30/100 gives 1.2, so index 1; 100/100 gives 4, clamped to 3; maxProgress 0 gives
                // 0.
                float pathPercent = maxProgress <= 0 ? 0f : (float) progress / maxProgress;
                int desiredAssetIdx = (int) (pathPercent * assets.size());
                desiredAssetIdx = Math.min(desiredAssetIdx, assets.size() - 1);
                desiredAssetIdx = Math.max(0, desiredAssetIdx);
                Asset desiredAsset = assets.get(desiredAssetIdx);
                // Identity checks skip a decode when the wanted asset is already displayed or
                // already queued.
                if (desiredAsset != null && desiredAsset != _nextAsset && desiredAsset != _currentAsset) {
                    _nextAsset = desiredAsset;
                    _executor.execute(_decodeRunnable);

                    DpsLog.v(DpsLogCategory.AUDIO,
                            "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                            isPlaying, progress, maxProgress, _nextAsset.uri);
                }
            }
        }
    };

    /**
     * Decodes the queued asset off the UI thread. The method is synchronized so overlapping
     * executions of this one runnable run one after another.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            Asset desiredAsset;
            BitmapFactory.Options options;

            // Takes ownership of the swap options under the lock and clears the slot, so onDraw
            // cannot hand the same options out twice.
            synchronized (_swapLock) {
                desiredAsset = _nextAsset;
                if (desiredAsset == null) {
                    return;
                }
                options = _swapOptions;
                _swapOptions = null;
            }

            // The decode runs outside the lock so drawing and progress callbacks are not blocked
            // while it works.
            options = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(),
                    desiredAsset, options);

            // If updates were switched off during the decode, nothing will draw this frame, so its
            // bitmap is recycled instead of published.
            synchronized (_swapLock) {
                if (_progressUpdatesEnabled) {
                    _nextOptions = options;
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else if (options.inBitmap != null) {
                    options.inBitmap.recycle();
                }
            }
        }
    };

    public AudioOverlayView(
            Context context,
            Article article,
            AudioOverlay overlay,
            Orientation orientation,
            OverlayBindingActionService bindingActionService,
            BackgroundExecutor executor,
            ActivityLifecycleService activityLifecycleService,
            ThreadUtils threadUtils,
            MediaUtils mediaUtils,
            MediaPlaybackManager playbackManager,
            com.elrivik.andersen.patternbook.image.BitmapFactory bitmapFactory,
            BitmapUtils bitmapUtils,
            SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only portrait and landscape have asset lists; any other orientation fails construction.
        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;

            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;

            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        // The estimate covers at most two frames, current plus next, sized from the first pause
        // asset. With 5 pause assets at a given size, it is twice the per-bitmap estimate; with 1
        // asset, once; with no size, 0.
        if (_pauseAssets == null || _pauseAssets.isEmpty()) {
            _memoryEstimate = 0;
        } else {
            Dimension dimension = _pauseAssets.get(0).size;
            int size;

            if (dimension == null) {
                size = 0;
            } else {
                int sequenceSize = Math.min(_pauseAssets.size(), 2);
                size = sequenceSize * bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height);
            }

            _memoryEstimate = size;
        }

        // Reuses a playable the playback manager already holds when both the article id and the
        // overlay id match. Overlays that keep playing in the background look at the background
        // playable; all others look at the focus content.
        if (_overlay.continuePlayingInBackground) {
            AudioPlayable backgroundAudio = playbackManager.getBackgroundAudioPlayable();

            if (backgroundAudio != null
                    && backgroundAudio.getArticle().getId().equals(_article.getId())
                    && backgroundAudio.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = backgroundAudio;
            }

        } else {
            IPlayableContent focusContent = playbackManager.getFocusContent();

            if (focusContent instanceof AudioPlayable
                    && ((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId())
                    && ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = (AudioPlayable) focusContent;
            }
        }

        // No matching playable exists, so a new one is created with its own tracker and the
        // pause-asset count.
        if (_audioPlayable == null) {
            OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);

            _audioPlayable = new AudioPlayable(this._article, this._overlay,
                    _pauseAssets == null ? 0 : _pauseAssets.size(),
                    tracker, threadUtils, mediaUtils, playbackManager);
        }

        // Ties progress updates to visibility: in view or near turns them on; far, outside or
        // exiting far turns them off.
        _lifecycle = new OverlayLifecycleDelegate(
                this,
                bindingActionService,
                _overlay.autoStart,
                _overlay.autoStartDelay,
                executor,
                activityLifecycleService,
                signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int direction, WindowLocation near) {
                super.onNear(direction, near);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int direction, WindowLocation far) {
                super.onFar(direction, far);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            // Unless the overlay keeps playing in the background, losing focus resets and releases
            // the player.
            @Override
            public void onUnfocus() {
                super.onUnfocus();

                if (!_overlay.continuePlayingInBackground) {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();

                // Progress above zero means playback already began, so auto start does nothing.
                if (_audioPlayable.getProgress() > 0) {
                    return;
                }

                // Starting playback and tracking happen on the UI thread; off it, the same two
                // steps are posted there.
                if (!_threadUtils.isMainThread()) {
                    _threadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _audioPlayable.getTracker().trackStart(true);
                            _audioPlayable.getPlayDelegate().play();
                        }

                    }, 0L, false);
                } else {
                    _audioPlayable.getTracker().trackStart(true);
                    _audioPlayable.getPlayDelegate().play();
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            // While audio is playing the view refuses to be blocked from visibility and returns
            // false without calling the parent.
            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                return _audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING
                        ? false : super.addVisibilityBlocker(blocker);
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            // A tap in view marks the overlay as manually started and toggles playback. Paused or
            // reset plays, playing pauses, and any other state throws.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                boolean handled = false;

                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    _lifecycle.manuallyStart();
                    IPlayable playable = _audioPlayable.getPlayDelegate();

                    switch (playable.getPlayState()) {
                        case PAUSED:
                        case RESET:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playable.play();
                            break;

                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playable.pause();
                            break;

                        default:
                            throw new IllegalStateException("Unhandled play state: " + playable.getPlayState());
                    }

                    handled = true;
                }

                return handled;
            }
        };
    }

    /**
     * Idempotent in both directions because the flag is checked before acting. Enabling lifts this
     * view's visibility blocker and registers the progress listener only if either frame list has
     * assets. Disabling does the reverse.
     */
    private void enableProgressUpdates(boolean enable) {
        if (enable) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;

                _lifecycle.removeVisibilityBlocker(this);

                if (((_playAssets != null && _playAssets.size() > 0)
                        || (_pauseAssets != null && _pauseAssets.size() > 0))) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;

                _lifecycle.addVisibilityBlocker(this);

                _audioPlayable.setProgressListener(null);

                // Recycles and clears every frame slot under the lock. Clearing _currentAsset as
                // well means the next enable decodes even an unchanged asset again.
                synchronized (_swapLock) {
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;
                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;
                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Memory is only reported in the in-view and near states, the same states in which the
     * lifecycle subclass enables progress updates.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        final int memoryEstimate;

        switch (state) {
            case IN_VIEW:
            case NEAR:
                memoryEstimate = _memoryEstimate;
                break;

            default:
                memoryEstimate = 0;
        }

        return memoryEstimate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * The action always runs on the UI thread, and the delegate is told it is done right after the
     * playable handles the action.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0L, false);
    }

    /**
     * Swaps in a freshly decoded frame if one is waiting, otherwise repaints the current one.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap = null;

        synchronized (_swapLock) {

            if (_nextOptions != null) {
                bitmap = _nextOptions.inBitmap;
                // Old current goes to the swap slot for the decoder to reuse, and next becomes
                // current.
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;

                // Replays progress deferred during the decode. The lock is reentrant, so this call
                // can take it again, and with _nextAsset now null it may queue the next decode.
                if (_pendingProgressUpdate != null) {
                    _progressListener.onProgress(
                            _pendingProgressUpdate.isPlaying,
                            _pendingProgressUpdate.currentProgress,
                            _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                bitmap = _currentOptions.inBitmap;
            }

            // After updates are disabled nothing is drawn, even if a bitmap reference remains.
            if (bitmap == null || !_progressUpdatesEnabled) {
                return;
            }

            // Fits the bitmap inside the view, keeping its aspect ratio, and centres it. For a
            // 200x100 view and a 50x50 bitmap, the scales are 4 and 2, so 2 is used: drawn 100x100
            // at left 50, top 0.
            float xScale = (float) getMeasuredWidth() / bitmap.getWidth();
            float yScale = (float) getMeasuredHeight() / bitmap.getHeight();
            float scale = Math.min(xScale, yScale);
            int drawW = Math.round(bitmap.getWidth() * scale);
            int drawH = Math.round(bitmap.getHeight() * scale);
            int left = Math.round((getMeasuredWidth() - drawW) / 2);
            int top = Math.round((getMeasuredHeight() - drawH) / 2);

            _canvasRect.set(left, top, left + drawW, top + drawH);

            canvas.drawBitmap(bitmap, null, _canvasRect, null);
        }
    }

    /**
     * Holds the most recent deferred progress callback's arguments until onDraw replays them.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }
}
