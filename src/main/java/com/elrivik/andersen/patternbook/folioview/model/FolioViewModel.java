/*
 * Holds app-wide viewing state: the current folio, its anchor scale, the orientation, the
 * fullscreen video overlay and a cache of per-overlay view models. The scalar state is read and
 * written under the object's monitor, while the overlay cache is guarded by its own lock.
 * setCurrentFolio takes the monitor and then the cache lock; getOverlay takes only the cache lock.
 * Changing the folio clears the cache and the old folio's scroll listeners, then announces the
 * change through the folio-changed signal.
 */
package com.elrivik.andersen.patternbook.folioview.model;

import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.VideoOverlay;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.ChangeSignalMessage;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewModel {
    private volatile Folio _currentFolio = null;
    private volatile float _currentFolioAnchorScale = 1.0f;
    private volatile Orientation _currentOrientation = null;
    /**
     * Keyed through Overlay equals/hashCode, and only touched inside synchronized
     * (_currentOverlays).
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<>();

    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    private OverlayBindingActionService _bindingService;

    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        _bindingService = bindingService;

        // Created once per instance, so its listeners stay registered across folio changes.
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    public synchronized void setCurrentFolio(Folio newFolio) {
        // update the binding service
        _bindingService.setCurrentFolio(newFolio);

        // reset the overlay dictionary (after informing the binding service)
        synchronized (_currentOverlays) {
            // Setting the same folio again keeps the cached overlay models and scroll listeners;
            // only a different folio clears them.
            if (_currentFolio != null && _currentFolio != newFolio) {
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for (Article article : _currentFolio.getArticles()) {
                    article.getScrollPositionChangedSignal().removeAll();
                }

                _currentOverlays.clear();
            }
        }

        ChangeSignalMessage<Folio> changeSignalMessage = null;
        if (_currentFolio != newFolio) {
            changeSignalMessage = new ChangeSignalMessage<Folio>(_currentFolio, newFolio, this);
        }

        // The signal is dispatched after this assignment, so a listener calling getCurrentFolio
        // sees the new folio. Setting the same folio again sends nothing but still resets the
        // anchor scale to 1.0.
        _currentFolio = newFolio;
        _currentFolioAnchorScale = 1.0f; // reset to default

        if (changeSignalMessage != null) {
            _currentFolioChangedSignal.dispatch(changeSignalMessage);
        }
    }

    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    public synchronized void setCurrentFolioAnchorScale(float anchorScale) {
        this._currentFolioAnchorScale = anchorScale;
    }

    public synchronized float getCurrentFolioAnchorScale() {
        return this._currentFolioAnchorScale;
    }

    public synchronized void setCurrentOrientation(Orientation newOrientation) {
        _currentOrientation = newOrientation;
    }

    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }

    /**
     * Returns the cached model for the overlay, or creates one on the first request. Only
     * VideoOverlay instances get a model, so any other overlay type yields null and nothing is
     * cached. The article is used only when a model is created.
     */
    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        ContentViewModel<?> retVal = null;
        synchronized(_currentOverlays) {
            retVal = _currentOverlays.get(overlay);
            if (retVal == null) {
                if (overlay instanceof VideoOverlay) {
                    VideoOverlayViewModel overlayModel = new VideoOverlayViewModel((VideoOverlay)overlay, article);
                    _currentOverlays.put(overlay, overlayModel);
                    retVal = overlayModel;
                }
            }
        }
        return retVal;
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel fullscreenVideoOverlay) {
        this._fullscreenVideoOverlay = fullscreenVideoOverlay;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    public SupportedOrientations getOrientationToRequest() {
        return _currentFolio.getSupportedOrientations();
    }

    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }
}
