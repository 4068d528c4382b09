package com.elrivik.andersen.patternbook.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import javax.inject.Inject;

/**
 * Animates a {@link MultiStateOverlayView} from one state to the next: the new state (already
 * brought to the front) fades in over the old one, or, without a new state, the old one fades out.
 * The complete handler gets the new state view when the animation ends or is cancelled.
 */
public class SlideshowAnimator {
    @Inject
    AnimatorSetFactory _animatorSetFactory;

    private final MultiStateOverlayView _overlayView;
    private final StateView _newView;
    private final StateView _oldView;
    private final int _durationMs;
    private final Object _lock;
    private final SignalFactory.SignalImpl<StateView> _animationsCompleteSignal;

    // the signal holds its handler weakly
    private Signal.Handler<StateView> _animationsCompleteHandler = null;
    private AnimatorSet _animatorSet = null;
    private boolean _canceled = false;
    private boolean _complete = false;

    public SlideshowAnimator(MultiStateOverlayView overlayView, StateView newView, StateView oldView, int durationMs,
                             SignalFactory signalFactory, Object lock) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _overlayView = overlayView;
        _newView = newView;
        _oldView = oldView;
        _durationMs = durationMs;
        _lock = lock;
        _animationsCompleteSignal = signalFactory.createSignal();
    }

    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        if (_animationsCompleteHandler != null) {
            _animationsCompleteSignal.remove(_animationsCompleteHandler);
        }
        _animationsCompleteHandler = handler;
        if (handler != null) {
            _animationsCompleteSignal.add(handler);
        }
    }

    /**
     * Must be called on the UI thread.
     */
    public void start() {
        synchronized (_lock) {
            if (_canceled || _complete) {
                return;
            }
            _animatorSet = _animatorSetFactory.createAnimatorSet();
        }

        final ObjectAnimator fade;
        if (_newView != null) {
            final View view = _newView.getView();
            view.setAlpha(0f);
            _newView.getLifecycleDelegate().removeVisibilityBlocker(_overlayView);
            fade = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        } else if (_oldView != null) {
            fade = ObjectAnimator.ofFloat(_oldView.getView(), View.ALPHA, 1f, 0f);
        } else {
            finish();
            return;
        }

        _animatorSet.play(fade);
        _animatorSet.setDuration(Math.max(0, _durationMs));
        _animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
        _animatorSet.start();
    }

    /**
     * Stops the animation; the complete handler still fires.
     */
    public void cancel() {
        final AnimatorSet animatorSet;
        synchronized (_lock) {
            if (_canceled || _complete) {
                return;
            }
            _canceled = true;
            animatorSet = _animatorSet;
        }

        if (animatorSet != null) {
            animatorSet.cancel(); // ends the animation, which finishes
        } else {
            finish();
        }
    }

    public boolean isCanceled() {
        synchronized (_lock) {
            return _canceled;
        }
    }

    private void finish() {
        synchronized (_lock) {
            if (_complete) {
                return;
            }
            _complete = true;
        }

        _animationsCompleteSignal.dispatch(_newView);

        // the handler hides the old view first, so restoring the alpha does not show it again
        if (_newView != null) {
            _newView.getView().setAlpha(1f);
        }
        if (_oldView != null) {
            _oldView.getView().setAlpha(1f);
        }
    }
}
