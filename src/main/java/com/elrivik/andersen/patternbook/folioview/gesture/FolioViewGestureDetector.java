package com.elrivik.andersen.patternbook.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureDetector extends GestureDetector {
    private FolioViewGestureListener _gestureListener;

    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling                      = false;

    private FolioViewScaleGestureDetector _scaleGestureDetector;

    // Shared so that pending resets posted on ACTION_UP can be cancelled on the next ACTION_DOWN.
    private final Handler _handler = new Handler(Looper.getMainLooper());


    @Inject public FolioViewGestureDetector(Context context, final FolioViewGestureListener listener) {
        super(context, listener);

        if(listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        this.setIsLongpressEnabled(false);
        _gestureListener = listener;
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Pass the event to the scale gesture detector
        _scaleGestureDetector.onTouchEvent(ev);

        boolean retVal = false;

        // Check if the scaleGestureDetector is currently in progress/detected and there are two pointers
        // on the screen.
        if(_scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2) {
            retVal = true;
            _isScaling = true;
        }
        else {
            // Pass the event on the the Gesturedetector for click/drag/etc. processing
            retVal |= super.onTouchEvent(ev);
        }

        final int action = ev.getActionMasked();
        Handler handler = _handler;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                _dpsHandlingPointer = true;
                _isScaling = false;

                // Cancel any pending reset of the scaling flag.
                handler.removeCallbacks(_resetIsScaling);
                break;
            case MotionEvent.ACTION_CANCEL:
                _dpsHandlingPointer = false;
                break;
            case MotionEvent.ACTION_UP:
                retVal |= _gestureListener.onUp(ev);
                _dpsHandlingPointer = false;

                // Reset the scaling flag after 100 ms
                handler.postDelayed(_resetIsScaling, 100);
                break;
        }
        return retVal;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _isScaling;
    }

    // Resets the scaling flag; posted with a delay after ACTION_UP.
    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

}
