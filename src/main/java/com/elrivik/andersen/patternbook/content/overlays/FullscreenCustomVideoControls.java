/*
 * Extends the video controls so that, when the device has immersive mode enabled, showing the
 * controls lets the system bars come back and hiding them puts the video view into immersive
 * fullscreen. _deviceUtils is read in the constructor right after super(), so it must already be
 * injected by then.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elrivik.andersen.patternbook.utils.DeviceUtils;

import javax.inject.Inject;

public class FullscreenCustomVideoControls extends CustomVideoControls {

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Read once, so later changes to the device setting are not picked up by this view.
     */
    private final boolean _immersiveModeEnabled;

    public FullscreenCustomVideoControls(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);

        // _videoView comes from CustomVideoControls. With no view, or with immersive mode off,
        // only the visibility changes.
        if (_immersiveModeEnabled && _videoView != null) {
            if (visibility == VISIBLE) {
                // Visible controls: content stays laid out full screen behind the bars, but the
                // bars are no longer hidden.
                _videoView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                // Hidden controls: hides the status and navigation bars and dims them, and
                // IMMERSIVE lets a swipe bring them back. The LAYOUT flags are set in both
                // branches so the content does not resize when the bars toggle.
                _videoView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }
}
