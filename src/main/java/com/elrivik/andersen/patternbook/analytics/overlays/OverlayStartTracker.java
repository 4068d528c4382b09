/*
 * Wraps the base tracker's start and stop. A start is passed on only once until a stop, and a stop
 * is passed on only after a start was. One flag holds that state, and the setter lets callers
 * change it directly.
 */
package com.elrivik.andersen.patternbook.analytics.overlays;

import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.model.Article;

/**
 * Simple overlay tracker that makes sure start events are not tracked more than once.
 */
public class OverlayStartTracker extends OverlayTracker {
    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType) {
        super(overlay, article, overlayType);
    }

    @Override
    public void trackStart(boolean autoStart) {
        if (!_isStartAlreadyTracked) {
            // The flag is set before calling super, so a trackStart call made again during super's
            // work sees it and returns.
            _isStartAlreadyTracked = true;
            super.trackStart(autoStart);
        }
    }

    @Override
    public void trackStop() {
        if (_isStartAlreadyTracked) {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    /**
     * Overwriting the flag decides whether the next start or stop is passed on.
     */
    public void setStartAlreadyTracked(boolean isStartAlreadyTracked) {
        _isStartAlreadyTracked = isStartAlreadyTracked;
    }
}
