/*
 * Shows an area larger than the overlay's own frame inside a two-dimensional scroll view. It
 * splits that area into frame-sized chunks and creates child overlay views only for chunks near
 * the scroll position. Scroll callbacks track the viewport's chunk range and a sticky focus chunk.
 * The range decides which children count as in view. The focus chunk, together with a Window
 * picked from the frame's own lifecycle state, decides which children get near, far or outside
 * states and which are unloaded. _addedContent holds every created child and _inViewContent the
 * subset in the viewport, so both must be kept in step when a child is removed. The class also
 * keeps per-overlay data, sums child memory estimates and passes layer types down to its children.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.overlays.ITrackableOverlay;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker;
import com.elrivik.andersen.patternbook.content.OnImmediateScreenChangeListener;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegate;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.ScrollableFrameOverlay;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.folioview.view.ScrollView2D;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A view that can scroll around within the bounds set in the overlay spec
 */
public class ScrollableFrameOverlayView implements ITrackableOverlay, OnImmediateScreenChangeListener, IOverlayDataStore, IOverlayView, ScrollView2D.ScrollListener {

    /////////////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////////////

    // These indicate how large the focus window is
    private enum Window {
        /**
         * The four weights of each constant always sum to 3, and loadDisplayedContent adds them up
         * into distance limits. IN_VIEW gives in view up to 0 chunks from focus, near up to 1 and
         * far up to 2. NEAR gives near 0, far 1, outside 2. FAR gives far 0, outside 2. OUTSIDE
         * gives outside 2. So every window covers a radius of 2 chunks, and only the state handed
         * to each ring differs.
         */
        IN_VIEW(1, 1, 1, 0),
        NEAR(0, 1, 1, 1),
        FAR(0, 0, 1, 2),
        OUTSIDE(0, 0, 0, 3);

        public final int inView;
        public final int near;
        public final int far;
        public final int outside;

        Window(int inView, int near, int far, int outside) {
            this.inView = inView;
            this.near = near;
            this.far = far;
            this.outside = outside;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////////////

    // Data
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();
    /**
     * Children whose overlays sit in a chunk the viewport touches, filled only while the window is
     * IN_VIEW. Its values come from _addedContent, and loadDisplayedContent keeps these entries
     * without changing their lifecycle.
     */
    private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<>();
    /**
     * Every child view that has been created and attached to the scroll view, keyed by its
     * overlay. It is not final because loadDisplayedContent swaps in a rebuilt map after unloading
     * children that fell out of range.
     */
    private Map<Overlay, IOverlayView> _addedContent = new HashMap<>();
    private final Article _article;
    private final Context _context;
    private final ScrollableFrameOverlay _overlay;
    private final OverlayTracker _tracker;
    private final Orientation _orientation;
    private final Rect _scrollableBounds;
    /**
     * Indexed [column][row] by chunk, each cell listing overlays for that chunk. The same overlay
     * may appear in more than one cell, which the loaders guard against with contains checks.
     */
    private final Overlay[][][] _overlayChunkGrid;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    // Child views
    private final ScrollView2D _scrollView;

    // Size constants
    private final int _horizontalChunkCount;
    /**
     * Both counts are the scrollable size divided by the frame size, rounded up. They clamp the
     * chunk ranges in loadDisplayedContent and getMemoryEstimate.
     */
    private final int _verticalChunkCount;

    // Scroll position: horizontal/vertical focus determine the largest window OUTSIDE the current window
    private Window _window = Window.OUTSIDE;
    /**
     * -1 means no focus yet. The first onScrollChanged then finds the left chunk index larger,
     * adopts it and reads the row focus from the inner vertical region.
     */
    private int _horizontalFocusChunkIndex = -1;
    private int _verticalFocusChunkIndex = -1;

    // Also need boundaries to determine whether the boundaries have changed at all
    private int _leftChunkIndex = -1;
    private int _rightChunkIndex = -1;
    private int _topChunkIndex = -1;
    private int _bottomChunkIndex = -1;

    /////////////////////////////////////////////////////////////////////////
    // Injections
    /////////////////////////////////////////////////////////////////////////

    @Inject
    OverlayFactory _overlayFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    ViewFactory _viewFactory;

    /////////////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////////////

    public ScrollableFrameOverlayView(
            Context context,
            Article article,
            ScrollableFrameOverlay overlay,
            Orientation orientation,
            SignalFactory signalFactory) {

        // Parameter validation
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        // Injections
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Setup basic variables
        _article = article;
        _context = context;
        _overlay = overlay;
        _tracker = new OverlayTracker(_overlay, _article, OverlayType.SCROLLABLE_FRAME);
        _orientation = orientation;
        // Only LANDSCAPE and PORTRAIT pick a bounds rectangle and chunk grid; any other
        // orientation fails construction.
        if (_orientation == Orientation.LANDSCAPE) {
            _scrollableBounds = _overlay.landscapeScrollableBounds;
            _overlayChunkGrid = _overlay.landscapeOverlayChunkGrid;
        } else if (_orientation == Orientation.PORTRAIT) {
            _scrollableBounds = _overlay.portraitScrollableBounds;
            _overlayChunkGrid = _overlay.portraitOverlayChunkGrid;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + _orientation);
        }

        // LifecycleDelegate
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            // Records a view, then sets the IN_VIEW window so viewport children become in view and
            // the rest are ranked by distance from the focus chunk.
            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                setWindowSize(Window.IN_VIEW);
            }

            @Override
            public void onNear(int travelDistance, WindowLocation windowLocation) {
                // Captured before calling super so the comparison sees the state held on entry.
                LifecycleState oldLifecycleState = getLifecycleState();
                super.onNear(travelDistance, windowLocation);

                // If we're rewinding out of in-view, reset the chunk indexes
                if (oldLifecycleState == LifecycleState.IN_VIEW) {
                    // resetChunkIndexes re-reads the viewport range and sets focus to the inner
                    // chunks, so the NEAR window is laid around the current position rather than
                    // an older sticky focus.
                    resetChunkIndexes();
                }

                setWindowSize(Window.NEAR);
            }

            @Override
            public void onFar(int travelDistance, WindowLocation windowLocation) {
                super.onFar(travelDistance, windowLocation);
                setWindowSize(Window.FAR);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                setWindowSize(Window.OUTSIDE);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                // Unload all content and detach it from the scroll view
                Overlay[] overlaysToRemove = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
                // Keys are copied into an array first because removeAndUnloadOverlay removes
                // entries from _addedContent, which would break iteration over its live key set.
                for (Overlay overlay : overlaysToRemove) {
                    removeAndUnloadOverlay(overlay);
                }
                _inViewContent.clear();
            }

            @Override
            public void onFocus() {
                super.onFocus();
                // Refreshes the in-view set before focusing the existing children. Children
                // created later get onFocus inside createAndPlaceOverlay whenever isFocused
                // reports true.
                loadVisibleContent();
                for (IOverlayView content : _addedContent.values()) {
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Stored child data lasts only for one focus period; the next focus starts with an
                // empty store.
                _overlayDataStore.clear();

                // Scrolls back to the start of the scrollable bounds
                resetScrollPosition();

                for (IOverlayView content : _addedContent.values()) {
                    if (content != null) {
                        content.getLifecycleDelegate().onUnfocus();
                    }
                }
            }

            @Override
            public ReadyState getReadyState() {
                // Always FULL, however many children have been created.
                return ReadyState.FULL;
            }
        };

        // Make the scroll view
        _scrollView = _viewFactory.createScrollView(_context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        // Scaling and double-tap are off, so content keeps the chunk size set below.
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.addScrollListener(this);

        // Compute the scroll dimensions
        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
        final int width = overlayBounds.width();
        final int height = overlayBounds.height();
        // The frame's own bounds act as the viewport, so scrollable size over frame size gives the
        // number of viewport-sized chunks, fractional when the last one is partial.
        final float horizontalChunkCount = (float)_scrollableBounds.width() / width; // e.g. 1.2
        final float verticalChunkCount = (float)_scrollableBounds.height() / height; // e.g. 3.6
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, width, horizontalChunkCount, height, verticalChunkCount);
        // Rounded up so a partial last chunk still gets a grid column; 2.0 stays 2.
        _horizontalChunkCount = (int)Math.ceil(horizontalChunkCount); // e.g. 2
        _verticalChunkCount = (int)Math.ceil(verticalChunkCount); // e.g. 4

        // Scroll indicators
        _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _verticalChunkCount > 1);
        // Indicators appear only when the overlay enables them and the content spans more than one
        // chunk on that axis. The constructor then feeds the start position through
        // onScrollChanged. With the OUTSIDE window this creates children within two chunks of the
        // starting focus and sends each onOutside.
        _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _horizontalChunkCount > 1);

        // Scroll to _scrollableBounds
        resetScrollPosition();

        // Write it out, kicking data off
        onScrollChanged(_scrollView, -_scrollableBounds.left, -_scrollableBounds.top, 0, 0);
    }

    /**
     * finishAnimation runs first so a running scroll cannot move the view after the jump. The
     * negated left and top are the same values the constructor passes to onScrollChanged.
     */
    private void resetScrollPosition() {
        // Scrolls to the top of content view, which aligns with the top left of the scrollable bounds
        _scrollView.finishAnimation();
        _scrollView.scrollToScaledPosition(-_scrollableBounds.left, -_scrollableBounds.top);
    }

    /**
     * Unlike onScrollChanged, which keeps focus sticky, this sets focus straight to the inner
     * chunks of the current viewport. It throws if focus ends up past the right or bottom chunk.
     */
    private void resetChunkIndexes() {
        // Set the actual positions
        _topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        _bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        _leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        _rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        // Set the focus
        _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
        _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);

        // Assert the focus is within the overlay
        if (_horizontalFocusChunkIndex > _rightChunkIndex) {
            throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex + " did not fall between " + _leftChunkIndex + " and " + _rightChunkIndex);
        }
        if (_verticalFocusChunkIndex > _bottomChunkIndex) {
            throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex + " did not fall between " + _topChunkIndex + " and " + _bottomChunkIndex);
        }
    }

    /**
     * Order matters. loadVisibleContent first rebuilds _inViewContent, or empties it for any
     * window but IN_VIEW. loadDisplayedContent then leaves those entries' state alone and ranks
     * the rest by distance.
     */
    private void setWindowSize(Window window) {
        _window = window;
        loadVisibleContent();
        loadDisplayedContent();
    }

    /////////////////////////////////////////////////////////////////////////
    // ScrollListener
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
        // Track if things actually change
        boolean loadNewVisibleContent = false;
        boolean reapply = false;

        // Check for horizontal focus changes
        final int leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        final int rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        // The focus column is sticky: it moves only when it leaves the viewport's column range,
        // snapping to the nearest edge. Small scrolls inside the range trigger no re-ranking. E.g.
        // viewport columns 1 to 2 with focus 1; scrolling to columns 2 to 3 makes left 2 > 1, so
        // focus becomes 2 and the row focus is re-read.
        if (leftChunkIndex > _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = leftChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            reapply = true;
        } else if (rightChunkIndex < _horizontalFocusChunkIndex) {
                _horizontalFocusChunkIndex = rightChunkIndex;
                _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            reapply = true;
        }

        // Check for vertical focus changes
        final int topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        final int bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        // Same rule for rows. A row change re-reads the column focus from the inner horizontal
        // region, so one scroll can move focus on both axes.
        if (topChunkIndex > _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = topChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            reapply = true;
        } else if (bottomChunkIndex < _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = bottomChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            reapply = true;
        }

        // Check for chunk changes
        if (leftChunkIndex != _leftChunkIndex || rightChunkIndex != _rightChunkIndex || topChunkIndex != _topChunkIndex || bottomChunkIndex != _bottomChunkIndex) {
            loadNewVisibleContent = true;
            _leftChunkIndex = leftChunkIndex;
            _rightChunkIndex = rightChunkIndex;
            _topChunkIndex = topChunkIndex;
            _bottomChunkIndex = bottomChunkIndex;
        }

        // Load more content
        if (loadNewVisibleContent) {
            loadVisibleContent();
        }

        // Reapply if necessary
        if (reapply) {
            // Re-ranking every child by distance runs only when the focus chunk moved, not on
            // every range change.
            loadDisplayedContent();
        }

        // Track drag start
        if (_scrollView.isGestureActive() && (l != oldl || t != oldt)) {
            _tracker.trackStart(false);
        }

    }

    /////////////////////////////////////////////////////////////////////////
    // OnImmediateScreenChangeListener
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onImmediateScreenEnter() {
        // getVisibleContent also creates and places any missing children in the viewport's chunks.
        // Entering can therefore add views before the call is forwarded to children that implement
        // the listener.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onImmediateScreenEnter %s : %d : %s", this.getClass().getSimpleName(), hashCode(), _overlay.id);

        List<Overlay> visibleOverlays = getVisibleContent();
        for (int i = 0; i < visibleOverlays.size(); i++) {
            Overlay overlay = visibleOverlays.get(i);
            IOverlayView content = _addedContent.get(overlay);

            if (content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener)content).onImmediateScreenEnter();
            }
        }
    }

    /**
     * Not forwarded here. Children get onImmediateScreenExit only from loadVisibleContent when
     * they leave the viewport range.
     */
    @Override
    public void onImmediateScreenExit() {
        // No specific targets!
    }

    /////////////////////////////////////////////////////////////////////////
    // Load Content
    /////////////////////////////////////////////////////////////////////////

    private void loadVisibleContent() {
        // Only the IN_VIEW window has inView 1. In every other window nothing counts as in view,
        // and the set is emptied without calling onImmediateScreenExit on its members.
        if (_window.inView < 1) {
            _inViewContent.clear();
        } else {
            List<Overlay> visibleOverlays = getVisibleContent();

            // Check for removed items
            Overlay[] currentContent = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);
            for (Overlay overlay : currentContent) {
                if (!visibleOverlays.contains(overlay)) {
                    IOverlayView content = _inViewContent.get(overlay);
                    if (content instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener)content).onImmediateScreenExit();
                    }
                    _inViewContent.remove(overlay);
                }
            }

            // Check for added items
            for (int i = 0; i < visibleOverlays.size(); i++) {
                Overlay overlay = visibleOverlays.get(i);
                IOverlayView existingContent = _inViewContent.get(overlay);
                // Overlays from getVisibleContent are always present in _addedContent with a
                // non-null view, since it lists only overlays that createAndPlaceOverlay stored.
                if (existingContent == null) {
                    IOverlayView newContent = _addedContent.get(overlay);
                    if (newContent instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener)newContent).onImmediateScreenEnter();
                    }
                    // onInView is skipped for a child already in that state, so a repeat pass does
                    // not run it again.
                    if (newContent.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                        newContent.getLifecycleDelegate().onInView();
                    }
                    _inViewContent.put(overlay, newContent);
                }
            }

        }
    }

    /**
     * Walks every chunk from the viewport's left to right column and top to bottom row, creating
     * missing children on the way. Returns each created overlay once, in walk order; overlays
     * whose view could not be made are left out.
     */
    private List<Overlay> getVisibleContent() {
        // Make sure all of the chunks are populated and placed
        List<Overlay> result = new ArrayList<>();
        for (int j = _leftChunkIndex; j <= _rightChunkIndex; j++) {
            for (int k = _topChunkIndex; k <= _bottomChunkIndex; k++) {
                // Column first, matching the [i][j] use in loadDisplayedContent.
                Overlay[] chunk = _overlayChunkGrid[j][k];
                createAndPlaceOverlays(chunk);
                for (Overlay overlay : chunk) {
                    if (_addedContent.containsKey(overlay) && !result.contains(overlay)) {
                        result.add(overlay);
                    }
                }
            }
        }
        return result;
    }

    private void loadDisplayedContent() {
        Map<Overlay, IOverlayView> newAddedContent = new HashMap<>();
        // These limits add up the weights. E.g. for NEAR (0,1,1,1) they are -1, 0, 1 and 2: no
        // chunk is in view, the focus chunk is near, its neighbours are far and the ring two
        // chunks out is outside.
        int maxDistanceForInView = _window.inView - 1;
        int maxDistanceForNear = maxDistanceForInView + _window.near;
        int maxDistanceForFar = maxDistanceForNear + _window.far;
        int maxDistanceForOutside = maxDistanceForFar + _window.outside;
        WindowLocation windowLocation = _lifecycleDelegate.getWindowLocation();

        // Get the start and end coordinates
        final int leftChunkToLoad = Math.max(0, _horizontalFocusChunkIndex - maxDistanceForOutside);
        final int rightChunkToLoad = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + maxDistanceForOutside);
        final int topChunkToLoad = Math.max(0, _verticalFocusChunkIndex - maxDistanceForOutside);
        final int bottomChunkToLoad = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + maxDistanceForOutside);

        // Iterate the possible chunks
        for (int i = leftChunkToLoad; i <= rightChunkToLoad; i++) {
            for (int j = topChunkToLoad; j <= bottomChunkToLoad; j++) {
                Overlay[] chunk = _overlayChunkGrid[i][j];
                if (chunk == null || chunk.length == 0) continue;


                createAndPlaceOverlays(chunk);

                // Get the distance for that chunk
                int horizontalDistance = Math.abs(_horizontalFocusChunkIndex - i);
                int verticalDistance = Math.abs(_verticalFocusChunkIndex - j);
                // The larger of the two axis distances, so diagonal neighbours count as 1 chunk
                // away, the same as direct ones.
                int distance = Math.max(horizontalDistance, verticalDistance);

                // Loop through all the overlays in this chunk
                for (Overlay overlay : chunk) {
                    // See if they've been loaded as content
                    IOverlayView content = _addedContent.get(overlay);
                    if (content == null) continue;

                    // Use existing window where relevant
                    if (_inViewContent.containsKey(overlay)) {
                        newAddedContent.put(overlay, content);
                        continue;
                    }

                    if (distance <= maxDistanceForInView) {
                        // Add to new content
                        if (!newAddedContent.containsKey(overlay)) {
                            newAddedContent.put(overlay, content);

                            // Pull into view
                            if (content.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                                content.getLifecycleDelegate().onInView();
                            }
                        }
                    } else if (distance <= maxDistanceForNear) {
                        // Add to new content
                        if (!newAddedContent.containsKey(overlay)) {
                            newAddedContent.put(overlay, content);
                            // Passes how many chunks past the start of the near ring this chunk
                            // is. With the current Window values each ring is one chunk wide, so
                            // this is 0.
                            content.getLifecycleDelegate().onNear(distance - _window.inView, windowLocation);
                        }
                    } else if (distance <= maxDistanceForFar) {
                        // Add to new content
                        if (!newAddedContent.containsKey(overlay)) {
                            newAddedContent.put(overlay, content);
                            // Same offset from the start of the far ring; e.g. IN_VIEW at distance
                            // 2 gives 2 - 1 - 1 = 0.
                            content.getLifecycleDelegate().onFar(distance - _window.inView - _window.near, windowLocation);
                        }
                    } else if (distance <= maxDistanceForOutside) {
                        // Add to new content
                        if (!newAddedContent.containsKey(overlay)) {
                            newAddedContent.put(overlay, content);
                            content.getLifecycleDelegate().onOutside();
                        }
                    }
                }
            }
        }

        // Unload any content that no longer appears
        Overlay[] displayedContent = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
        for (Overlay overlay : displayedContent) {
            if (!newAddedContent.containsKey(overlay)) {
                removeAndUnloadOverlay(overlay);
            }
        }

        // Set the new variable
        _addedContent = newAddedContent;
    }


    // Iterate in reverse order, placing each object at the Z level of the one placed before it
    private void createAndPlaceOverlays(Overlay[] overlays) {
        // -1 means append above all current children. E.g. with 5 children and new overlays [A, B,
        // C], C goes in at 5, then B at 5 pushes C to 6, then A at 5 pushes B and C up. The result
        // is A, B, C at 5, 6, 7, so array order runs bottom to top. An already placed overlay's
        // index becomes the insertion point for earlier entries, so they go beneath it.
        int currentZLevel = -1;
        for (int i = overlays.length - 1; i >= 0; i--) {
            // Create the overlay, if necessary
            int newZLevel = createAndPlaceOverlay(overlays[i], currentZLevel);

            // Only write on success
            if (newZLevel != -1) {
                currentZLevel = newZLevel;
            }
        }
    }

    // Check/create the overlay -- returns the position if success, -1 otherwise
    private int createAndPlaceOverlay(Overlay overlay, int proposedZLevel) {
        // -1 asks this method to pick the top; anything lower is rejected.
        if (proposedZLevel < -1) {
            throw new IllegalArgumentException("Unsupported z level " + proposedZLevel);
        }

        // Get the content, create it if it doesn't exist
        if (_addedContent.containsKey(overlay)) {
            IOverlayView existingContent = _addedContent.get(overlay);
            // For an existing child, returns its current index in the content view. indexOfChild
            // gives -1 if the view is not a child there, which the caller treats as failure.
            return _scrollView.getContentView().indexOfChild(existingContent.getView());
        } else {
            // Create the overlay view, skipping it if none can be made
            IOverlayView newContent = _overlayFactory.contentForOverlay(_context, _article, overlay, this, _orientation);
            if (newContent == null) {
                // A null from the factory leaves the overlay out of _addedContent, so it is tried
                // again on the next pass.
                return -1;
            }

            // Make sure we still have bounds
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
            if (overlayBounds == null) {
                // Skipped when the overlay has no bounds in this orientation; the new content is
                // neither attached nor stored.
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, _orientation.toString());
                return -1;
            }

            // Position the content view
            View contentView = newContent.getView();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(overlayBounds.width(), overlayBounds.height());
            // Margins are relative to the scrollable bounds' top-left, the content's origin; e.g.
            // an overlay at left 300 in bounds starting at 100 gets a left margin of 200.
            layoutParams.leftMargin = overlayBounds.left - _scrollableBounds.left;
            layoutParams.topMargin = overlayBounds.top - _scrollableBounds.top;
            contentView.setLayoutParams(layoutParams);

            // Set the parent, if there is one
            if (contentView instanceof ITrackableOverlay) {
                ((ITrackableOverlay) contentView).getTracker().setParent(_tracker);
            }

            // Z level for overlay
            if (proposedZLevel == -1) {
                // Default z is the current child count, placing the view above every existing one.
                proposedZLevel = _scrollView.getContentView().getChildCount();
            }

            // Add the view
            _scrollView.addView(contentView, proposedZLevel);
            // Stored only after the view is attached, so _addedContent never holds a child skipped
            // above.
            _addedContent.put(overlay, newContent);

            // Evaluate whether the lifecycle needs to be propagated
            if (_lifecycleDelegate.isFocused()) {
                // Children created while the frame is focused get focus at once, since onFocus
                // only reached the children that existed then.
                newContent.getLifecycleDelegate().onFocus();
            }

            return proposedZLevel;
        }
    }

    private void removeAndUnloadOverlay(Overlay overlay) {
        // No-op for overlays not added. Removes from both maps so _inViewContent never keeps a
        // detached child, then detaches the view before sending onExitFar.
        if (_addedContent.containsKey(overlay)) {
            _inViewContent.remove(overlay);
            IOverlayView content = _addedContent.remove(overlay);
            View contentView = content.getView();
            _scrollView.removeView(contentView);
            content.getLifecycleDelegate().onExitFar();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // IOverlayDataStore
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Storing null deletes the entry, so retrieveDataForOverlay returns null both for cleared
        // and never-set overlays.
        if (data != null) {
            _overlayDataStore.put(overlay, data);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        // Entries last until replaced, cleared with null or wiped by onUnfocus.
        return _overlayDataStore.get(overlay);
    }

    /////////////////////////////////////////////////////////////////////////
    // IOverlayView
    /////////////////////////////////////////////////////////////////////////

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Set the layer type on potentially loaded content, return TRUE if we change anything
        boolean returnValue = false;

        for (IOverlayView content : _addedContent.values()) {
            // Each child is called in its own statement, so the || below cannot short-circuit past
            // later children. The result is true if any child reported a change.
            boolean childLayerType = content.setLayerType(layerType);
            returnValue = returnValue || childLayerType;
        }

        return returnValue;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums children's estimates as if this frame were in lifecycleState. It uses the same
        // distance rings as loadDisplayedContent but stops at the far ring.
        Window window;
        switch (lifecycleState) {
            case IN_VIEW:
                window = Window.IN_VIEW;
                break;
            case NEAR:
                window = Window.NEAR;
                break;
            case FAR:
                window = Window.FAR;
                break;
            case OUTSIDE:
            case EXIT_FAR:
                // A frame that is outside or unloaded is estimated to hold nothing.
                return 0;
            default:
                throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
        }
        // Track which overlays we've already estimated
        Map<Overlay, IOverlayView> seen = new HashMap<>();
        int maxDistanceForInView = window.inView - 1;
        int maxDistanceForNear = maxDistanceForInView + window.near;
        int maxDistanceForFar = maxDistanceForNear + window.far;

        // Get the start and end coordinates
        final int leftChunkToLoad = Math.max(0, _horizontalFocusChunkIndex - maxDistanceForFar);
        final int rightChunkToLoad = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + maxDistanceForFar);
        final int topChunkToLoad = Math.max(0, _verticalFocusChunkIndex - maxDistanceForFar);
        final int bottomChunkToLoad = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + maxDistanceForFar);

        int totalSize = 0;

        // Iterate the possible chunks
        for (int i = leftChunkToLoad; i <= rightChunkToLoad; i++) {
            for (int j = topChunkToLoad; j <= bottomChunkToLoad; j++) {
                Overlay[] chunk = _overlayChunkGrid[i][j];
                if (chunk == null || chunk.length == 0) continue;

                // Get the distance for that chunk
                int horizontalDistance = Math.abs(_horizontalFocusChunkIndex - i);
                int verticalDistance = Math.abs(_verticalFocusChunkIndex - j);
                int distance = Math.max(horizontalDistance, verticalDistance);

                // Loop through all the overlays in this chunk
                for (Overlay overlay : chunk) {
                    // See if they've been loaded as content
                    IOverlayView content = _addedContent.get(overlay);
                    // Only children already created are counted, so chunks not yet loaded add
                    // nothing and the estimate depends on what earlier passes built.
                    if (content == null) continue;

                    // Update the memory estimate
                    if (distance <= maxDistanceForInView) {
                        // Each overlay is counted once, at the first chunk reached, even if it
                        // spans several.
                        if (!seen.containsKey(overlay)) {
                            seen.put(overlay, content);
                            totalSize += content.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW);
                        }
                    } else if (distance <= maxDistanceForNear) {
                        if (!seen.containsKey(overlay)) {
                            seen.put(overlay, content);
                            totalSize += content.getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR);
                        }
                    } else if (distance <= maxDistanceForFar) {
                        if (!seen.containsKey(overlay)) {
                            seen.put(overlay, content);
                            totalSize += content.getMemoryEstimate(IContentLifecycle.LifecycleState.FAR);
                        }
                    }
                }
            }
        }
        return totalSize;
    }

    /////////////////////////////////////////////////////////////////////////
    // ITrackableOverlay
    /////////////////////////////////////////////////////////////////////////

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }
    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

}
