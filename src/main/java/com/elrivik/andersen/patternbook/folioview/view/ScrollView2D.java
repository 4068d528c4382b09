package com.elrivik.andersen.patternbook.folioview.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.IScalableContent;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener;
import com.elrivik.andersen.patternbook.utils.UiUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Scrolling view that can support content with equally sized chunks that scroll together in columns or rows.
 * The view can also be used to simply scroll content that is not divided into sub chunks.
 */
public class ScrollView2D extends ViewGroup implements GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, IScalableContent, OnGestureListener {
    /*
     * Threshold distance in pixels for allowing snapping when ending a gesture. If
     * the scroller has moved more than this distance from the position it was in when
     * the gesture started, snapping will be allowed as long as part of the snapping
     * region boundary is visible.
     */
    private static final int SNAPPING_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.snapping_threshold));

    //Values to control scaling
    private float _minScalingFactor = 1f;
    private float _maxScalingFactor = 4f;
    private float _initialScalingFactor = 1f;
    private float _anchorScalingFactor = 1f;
    private float _parentScale = 1f;
    private float _scale = 1f;
    private float _childScale = 1f;

    // Values to control scrolling direction
    private Direction _currentXDirection = Direction.NONE;
    private Direction _currentYDirection = Direction.NONE;

    // The content container
    private ScrollView2DContent _scrollContent = null;

    //Values defining the scrollable region.
    private int _verticalUnscaledSnappingInterval = 0;
    private int _horizontalUnscaledSnappingInterval = 0;
    private int _verticalScaledSnappingInterval = 0;
    private int _horizontalScaledSnappingInterval = 0;
    private int _horizontalChunkSize = 0;
    private float _horizontalChunkCount = 0;
    private int _verticalChunkSize = 0;
    private float _verticalChunkCount = 0;

    //Types of boundary overscrolling when scrolling beyond the content view boundaries.
    private OverscrollType _verticalOverscrollType = OverscrollType.NONE;
    private OverscrollType _horizontalOverscrollType = OverscrollType.NONE;

    // Listeners notified when the view scrolls.
    private ArrayList<ScrollListener> _scrollListeners = new ArrayList<>();

    // Types of scrolls supported by the view.
    private enum ScrollerMode {SNAP, FLING, FINISHED}

    // The type of scrolling currently active.
    private ScrollerMode _scrollerMode = ScrollerMode.FINISHED;

    // Location when the current scroll gesture started
    private Point _onDownScrollPosition = new Point(0, 0);

    // Whether the view has scrolled at all during the gesture (always false for a short tap)
    private boolean _hasScrolledDuringGesture = false;

    // Scroll limits within which the view can scroll when enforcing snapping
    // for horizontal and vertical scrolling.
    private int _minScrollX = 0;
    private int _minScrollY = 0;
    private int _maxScrollX = 0;
    private int _maxScrollY = 0;

    // The smallest and largest values for scroll offset when using scroller
    // functions for scrolling or flinging.
    private int _minContentScrollX = 0;
    private int _minContentScrollY = 0;
    private int _maxContentScrollX = 0;
    private int _maxContentScrollY = 0;

    // The smallest and largest values for scroll offset when explicitly setting scroll offset.
    // Used when overscrolling, so allows the view to go beyond the boundaries of _minContentScrollX etc..
    private int _minContentScrollXOverride = 0;
    private int _maxContentScrollXOverride = 0;
    private int _minContentScrollYOverride = 0;
    private int _maxContentScrollYOverride = 0;

    //Flag indicates whether a gesture is currently active
    private boolean _gestureActive = false;

    //Flag indicates whether the view is currently moving (gesture or scroller animation)
    private boolean _viewInMotion = false;

    //When scrollbars are not allowed to be visible, they will be hidden without affecting whether
    //they are enabled or disabled.
    private boolean _scrollBarsAllowed = false;
    private boolean _verticalScrollBarEnabled = false;
    private boolean _horizontalScrollBarEnabled = false;

    // props to track consumption behavior to support parent/child nested scrolling along with gestures for scale and rotate
    private GestureConsumption _forceConsumption = GestureConsumption.UNDECIDED;
    private final ExitPoint _viewExitPoint = new ExitPoint();

    private final AtomicBoolean _enforceScrollLimitsWhileScaling = new AtomicBoolean(false);
    private final AtomicBoolean _enableDoubleTap = new AtomicBoolean(true);
    private final AtomicBoolean _enableScrolling = new AtomicBoolean(true);
    private final AtomicBoolean _enableScaling = new AtomicBoolean(true);
    @Inject
    FolioViewGestureDetector _gestureDetector;
    private final OverScroller _scroller;
    @Inject
    ScrollerFactory _scrollerFactory;
    @Inject
    ThreadUtils _threadUtils;
    private ScrollView2DGestureListener _gestureListener = null;
    // Indicates whether scaling was refused by this view for the current scale transaction
    private boolean _scaleTransactionStarted = false;

    // Indicates whether the view should snap to the nearest valid scroll boundary on
    // the next change to layout size.
    private boolean _scrollToNearestBoundaryOnLayoutChange = false;

    // Scroll X and Y to be used when computing nearest scrolling boundary
    // on the next change in layout size.
    // A value of -1 indicates to use the current scroll value,
    // a value of Integer.MAX_VALUE indicates to use the maximum scroll value.
    private int _onLayoutChangeScrollX = -1;
    private int _onLayoutChangeScrollY = -1;

    // Stores the location and dimension where the view will be displayed on the screen.
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);

    // Stores the visible region of the view
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);

    // Stores the parent's viewport rect.  The view is not aware
    // of its parent, so the only way for it to know where on the
    // screen it is located is if the parent provides it with its
    // viewport rect.
    private final Rect _parentViewportRect = new Rect(0, 0, 0, 0);
    private boolean _processingDoubleTap = false;

    private final Runnable _requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    /**
     * Constructor for this view.
     *
     * @param context The context.
     * @param attrs   The layout's attribute set.
     */
    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set to false, so this view has a draw method.
        setWillNotDraw(false);

        // Inject this instance so application dependencies will populate.
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // Instantiate our content container and add to the view group.
        _scrollContent = new ScrollView2DContent(context);
        addView(_scrollContent);

        //Instantiate the scroller used in this view group
        _scroller = _scrollerFactory.createOverScroller(context);

        // Add a layout change listener, which will be used to bump the view
        // away from an invalid scrolling boundary if a snapping boundary is
        // not visible in one or more directions.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // Check that the layout occurred with a valid size.
                if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
                    // Set limits for where the newly measured view can scroll.
                    updateScrollLimits();

                    // If the layout change specified that the view should scroll to
                    // the nearest boundary, check for whether or not to scroll and
                    // perform scroll if necessary.
                    if (_scrollToNearestBoundaryOnLayoutChange) {
                        _scrollToNearestBoundaryOnLayoutChange = false;

                        // Use the specified scroll offset on layout change if specified.
                        // If scroll offset is -1, use the current scroll location as the offset.
                        // If the offset is Integer.MAX_VALUE, use the current maximum allowed scroll.
                        int scrollX = (_onLayoutChangeScrollX == -1)
                                ? getScrollX()
                                : (_onLayoutChangeScrollX == Integer.MAX_VALUE) ? _maxContentScrollX
                                : _onLayoutChangeScrollX;
                        int scrollY = (_onLayoutChangeScrollY == -1)
                                ? getScrollY()
                                : (_onLayoutChangeScrollY == Integer.MAX_VALUE) ? _maxContentScrollY
                                : _onLayoutChangeScrollY;

                        // Reset the scroll values for layout change.
                        _onLayoutChangeScrollX = -1;
                        _onLayoutChangeScrollY = -1;

                        // If a horizontal or vertical snapping boundary intersects the view region,
                        // scroll to the nearest snapping interval in that direction.
                        int deltaX = isSnappingBoundaryIntersectingViewportRegions(scrollX, scrollY,
                                ViewportRegion.INNER_HORIZONTAL)
                                ? getDeltaToSnappingInterval(Direction.NEAREST_HORIZONTAL, scrollX)
                                : 0;
                        int deltaY = isSnappingBoundaryIntersectingViewportRegions(scrollX, scrollY,
                                ViewportRegion.INNER_VERTICAL)
                                ? getDeltaToSnappingInterval(Direction.NEAREST_VERTICAL, scrollY)
                                : 0;

                        // Ensure that the location to which the view will be scrolled adheres
                        // to absolute scrolling boundaries.
                        scrollX = Math.min(Math.max(_minContentScrollX, scrollX + deltaX),
                                _maxContentScrollX);
                        scrollY = Math.min(Math.max(_minContentScrollY, scrollY + deltaY),
                                _maxContentScrollY);

                        // Scroll the view to the new location if it will change
                        // the location.
                        if (getScrollX() != scrollX || getScrollY() != scrollY) {
                            scrollToWithoutScrollBars(scrollX, scrollY);
                        }
                    }
                }
            }
        });

        // Hide the scroll bars until the user scrolls so they don't show up at the first draw.
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Reset the current direction of scrolling. This should be called prior to a new scroll
     * if previous scrolling direction should be ignored.
     */
    public void resetScrollDirection() {
        _currentXDirection = Direction.NONE;
        _currentYDirection = Direction.NONE;
    }

    public void setVerticalOverscrollType(OverscrollType newOverscrollType) {
        _verticalOverscrollType = newOverscrollType;
    }

    /**
     * This determines what type of overscroll should be used when scrolling
     * beyond the limits of the scrollable content area in horizontal direction.
     *
     * @param newHorizontalOverscrollType The type of horizontal overscroll to use.
     */
    public void setHorizontalOverscrollType(OverscrollType newHorizontalOverscrollType) {
        _horizontalOverscrollType = newHorizontalOverscrollType;
    }

    /**
     * Adds a scroll listener to the observable list.
     *
     * @param scrollListener the listener to be added.
     */
    public void addScrollListener(ScrollListener scrollListener) {
        if (scrollListener != null) {
            _scrollListeners.add(scrollListener);
        }
    }

    /**
     * The interface that will be invoked when the view scrolls.
     */
    public interface ScrollListener {
        /**
         * Invoked when the view scrolls.
         *
         * @param scrollView The scrollable view that scrolled.
         * @param l          The new scroll x location.
         * @param t          The new scroll y location.
         * @param oldl       The old scroll x location.
         * @param oldt       The old scroll y location.
         */
        void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt);
    }

    /**
     * Sets the dimensions of view's scrollable content
     *
     * @param snappingType             The snapping type for the scrollable content (NONE prevents any snapping)
     * @param unscaledChunkWidth       The horizontal snapping interval in pixels (must be greater than zero)
     * @param horizontalTotalChunkSize The total number of horizontal content chunks (must be greater than zero)
     * @param unscaledChunkHeight      The vertical snapping interval in pixels (must be greater than zero)
     * @param verticalTotalChunkSize   The total number of vertical content chunks (must be greater than zero)
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int unscaledChunkWidth, float horizontalTotalChunkSize, int unscaledChunkHeight, float verticalTotalChunkSize) {
        if (unscaledChunkWidth <= 0 || horizontalTotalChunkSize <= 0 || unscaledChunkHeight <= 0 || verticalTotalChunkSize <= 0) {
            throw new IllegalArgumentException("Chunk interval and count must be greater than 0");
        }

        if (snappingType == SnappingType.HORIZONTAL_ONLY || snappingType == SnappingType.HORIZONTAL_AND_VERTICAL) {
            _horizontalUnscaledSnappingInterval = unscaledChunkWidth;
            _horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
        } else {
            _horizontalUnscaledSnappingInterval = 0;
            _horizontalScaledSnappingInterval = 0;
        }

        if (snappingType == SnappingType.VERTICAL_ONLY || snappingType == SnappingType.HORIZONTAL_AND_VERTICAL) {
            _verticalUnscaledSnappingInterval = unscaledChunkHeight;
            _verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);
        } else {
            _verticalUnscaledSnappingInterval = 0;
            _verticalScaledSnappingInterval = 0;
        }

        // Store the content dimensions.
        _horizontalChunkSize = unscaledChunkWidth;
        _horizontalChunkCount = horizontalTotalChunkSize;
        _verticalChunkSize = unscaledChunkHeight;
        _verticalChunkCount = verticalTotalChunkSize;

        if (getHandler() != null) {
            // Post a layout request so the view is measured appropriately.
            _threadUtils.post(_scrollContent, _requestLayoutRunnable);
        }

        updateScrollLimits();
    }

    /**
     * Gets the scaled width of the viewport
     *
     * @return width of scaled viewport
     */
    public int getScaledViewportWidth() {
        return Math.round(_horizontalChunkSize * _anchorScalingFactor);
    }

    /**
     * Gets the scaled height of the viewport
     *
     * @return height of scaled viewport
     */
    public int getScaledViewportHeight() {
        return Math.round(_verticalChunkSize * _anchorScalingFactor);
    }

    /**
     * Snaps to the content chunk boundary in the current scroll direction. If the view
     * is located at a position outside of the content boundary, the boundary will be snapped to
     * regardless of scrolling direction (i.e. we bump back to the boundary).
     */
    private void snapToSnappingIntervalInCurrentDirection() {
        //Get deltas for the current x and y directions.
        int deltaX = getDeltaToSnappingInterval(_currentXDirection);
        int deltaY = getDeltaToSnappingInterval(_currentYDirection);

        // Scroll to the nearest valid position within snapping interval and/or scrolling region.
        startSnap(getScrollX(), getScrollY(), deltaX, deltaY);

        //Reset the scrolling direction so following snapping operations will apply directions correctly.
        resetScrollDirection();
    }

    /**
     * Determines whether a horizontal or vertical snapping interval boundary is
     * intersecting with any of the specified regions of the viewport at the current scroll location.
     *
     * @param viewportRegions The viewport regions to check.
     *
     * @return True if at least one snapping interval boundary intersects with one of the regions,
     * false otherwise.
     */
    public boolean isSnappingBoundaryIntersectingViewportRegions(ViewportRegion... viewportRegions) {
        return isSnappingBoundaryIntersectingViewportRegions(getScrollX(), getScrollY(), viewportRegions);
    }

    private boolean isSnappingBoundaryIntersectingViewportRegions(int x, int y, ViewportRegion... viewportRegions) {

        // Get the current right and bottom edges of the view area.
        int right = x + getWidth();
        int bottom = y + getHeight();

        // Adjust positions to be at negative snapping interval boundary just beyond the true negative boundary
        // so that they are checked along with all other viewport regions.
        if (x < 0) x = x - _horizontalScaledSnappingInterval;
        if (right < 0) right = right - _horizontalScaledSnappingInterval;
        if (y < 0) y = y - _verticalScaledSnappingInterval;
        if (bottom < 0) bottom = bottom - _verticalScaledSnappingInterval;

        for (ViewportRegion viewportRegion : viewportRegions) {
            switch (viewportRegion) {
                case LEFT:
                    if (isPositionOnSnappingInterval(x, _horizontalScaledSnappingInterval, _minContentScrollX)) {
                        return true;
                    }
                    break;

                case LEFT_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(x, 0, _minContentScrollX)) {
                        return true;
                    }
                    break;

                case RIGHT:
                    if (isPositionOnSnappingInterval(right, _horizontalScaledSnappingInterval, _maxContentScrollX + getWidth())) {
                        return true;
                    }
                    break;

                case RIGHT_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(right, 0, _maxContentScrollX + getWidth())) {
                        return true;
                    }
                    break;

                case TOP:
                    if (isPositionOnSnappingInterval(y, _verticalScaledSnappingInterval, _minContentScrollY)) {
                        return true;
                    }
                    break;

                case TOP_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(y, 0, _minContentScrollY)) {
                        return true;
                    }
                    break;

                case BOTTOM:
                    if (isPositionOnSnappingInterval(bottom, _verticalScaledSnappingInterval, _maxContentScrollY + getHeight())) {
                        return true;
                    }
                    break;

                case BOTTOM_CONTENT_ONLY:
                    if (isPositionOnSnappingInterval(bottom, 0, _maxContentScrollY + getHeight())) {
                        return true;
                    }
                    break;

                case INNER_HORIZONTAL:
                    // If there is no horizontal snapping interval, we have to inspect things differently to allow for the blank 'snapping interval' area.
                    int sInterval;
                    int eInterval;
                    if (_horizontalScaledSnappingInterval == 0) {
                        int leftEdge = _minContentScrollX;
                        int rightEdge = _maxContentScrollX + this.getWidth();

                        //Define intervals for each of x and right - which may be -1 for left of area, 0 for within, or +1 for right of area.
                        sInterval = x < leftEdge ? -1 : (x > rightEdge ? 1 : 0);
                        eInterval = right < leftEdge ? -1 : (right > rightEdge ? 1 : 0);
                    } else {
                        // Get the snapping intervals in which the left and right edges of the viewport lie.
                        int jitterFix = 1;
                        sInterval = (x + jitterFix) / _horizontalScaledSnappingInterval;
                        eInterval = (right - jitterFix) / _horizontalScaledSnappingInterval;
                    }

                    if (sInterval != eInterval) {
                        return true;
                    }
                    break;

                case INNER_VERTICAL:
                    // If there is no vertical snapping interval, we have to inspect things differently to allow for the blank 'snapping interval' area.
                    if (_verticalScaledSnappingInterval == 0) {
                        int topEdge = _minContentScrollY;
                        int bottomEdge = _maxContentScrollY + this.getHeight();

                        //Define intervals for each of y and bottom - which may be -1 for above the area, 0 for within, or +1 for below the area.
                        sInterval = y < topEdge ? -1 : (y > bottomEdge ? 1 : 0);
                        eInterval = bottom < topEdge ? -1 : (bottom > bottomEdge ? 1 : 0);
                    } else {
                        // Get the snapping intervals in which the top and bottom edges of the viewport lie.
                        int jitterFix = 1;
                        sInterval = (y + jitterFix) / _verticalScaledSnappingInterval;
                        eInterval = (bottom - jitterFix) / _verticalScaledSnappingInterval;
                    }

                    if (sInterval != eInterval) {
                        return true;
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Unexpected ViewportRegion: " + viewportRegion);
            }
        }

        // None of the snapping boundaries intersect.
        return false;
    }

    /**
     * Test to see whether a position is at the specified position on snapping interval.
     *
     * @param currentPosition  The position to check.
     * @param snappingInterval The snapping interval, or 0 if there is none.
     * @param intervalLocation The position to compare against when there is no snapping interval.
     *
     * @return True if the position lies on the snapping interval.
     */
    private boolean isPositionOnSnappingInterval(int currentPosition, int snappingInterval, int intervalLocation) {
        return (snappingInterval == 0 && currentPosition == intervalLocation)
                || (snappingInterval != 0 && currentPosition % snappingInterval == 0);
    }

    /**
     * Gets the delta required for the current scroller position to become aligned with the nearest vertical
     * or horizontal snapping interval. This method takes into the account the configured snapping type and
     * returns a zero offset if the current snapping type is not horizontal or vertical snapping.
     *
     * @param direction The scrolling direction to check.
     *
     * @return The snapping location offset from the current position for valid scrolling directions,
     * or a zero offset for no direction.
     */
    public int getDeltaToSnappingInterval(Direction direction) {
        switch (direction) {
            case LEFT:
            case RIGHT:
            case NEAREST_HORIZONTAL:
                return getDeltaToSnappingInterval(direction, getScrollX());

            case UP:
            case DOWN:
            case NEAREST_VERTICAL:
                return getDeltaToSnappingInterval(direction, getScrollY());

            case NONE:
                return 0;

            default:
                throw new IllegalArgumentException("Unsupported direction: " + direction);
        }
    }

    /**
     * Gets the delta required for the specified position to become aligned with the nearest vertical
     * or horizontal snapping interval. This method takes into the account the configured snapping type and
     * returns a zero offset if the current snapping type is not horizontal or vertical snapping.
     *
     * @param direction      The scrolling direction to check.
     * @param scrollPosition The location to use that may not be the current scroll location
     *
     * @return The snapping location offset from the current position for valid scrolling directions,
     * or a zero offset for no direction.
     */
    private int getDeltaToSnappingInterval(Direction direction, int scrollPosition) {
        if (direction == Direction.NONE) {
            return 0;
        }

        // Determine whether the content is already scrolled beyond a content boundary
        // in the specified direction.
        int deltaToContentBounds = getDeltaToContentScrollBounds(direction);

        if (deltaToContentBounds != 0) {
            return deltaToContentBounds;
        }

        // Get the scrolling position relative to the configured snapping interval.
        int relativePosition;
        switch (direction) {
            case LEFT:
            case RIGHT:
            case NEAREST_HORIZONTAL:
                if (_horizontalScaledSnappingInterval == 0) {
                    return 0;
                } else {
                    relativePosition = scrollPosition % _horizontalScaledSnappingInterval;
                }
                break;

            case UP:
            case DOWN:
            case NEAREST_VERTICAL:
                if (_verticalScaledSnappingInterval == 0) {
                    return 0;
                } else {
                    relativePosition = scrollPosition % _verticalScaledSnappingInterval;
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported direction: " + direction);
        }

        // Get the delta to the specified nearest horizontal or vertical scrolling boundary
        // taking into account any scrolling limits.
        int deltaToSnappingInterval;
        switch (direction) {
            case UP:
                if (scrollPosition < _minScrollY) {
                    deltaToSnappingInterval = _minScrollY - scrollPosition;
                } else if (isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.INNER_VERTICAL)
                        && scrollPosition > _minScrollY) {
                    deltaToSnappingInterval = _verticalScaledSnappingInterval
                            - getHeight() - relativePosition;
                } else {
                    deltaToSnappingInterval = 0;
                }
                break;

            case RIGHT:
                if (scrollPosition > _maxScrollX) {
                    deltaToSnappingInterval = _maxScrollX - scrollPosition;
                } else {
                    deltaToSnappingInterval = 0;
                    if (isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.INNER_HORIZONTAL)
                            && scrollPosition < _maxScrollX) {
                        deltaToSnappingInterval = _horizontalScaledSnappingInterval
                                - relativePosition;
                    }
                }
                break;

            case LEFT:
                if (scrollPosition < _minScrollX) {
                    deltaToSnappingInterval = _minScrollX - scrollPosition;
                } else if (isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.INNER_HORIZONTAL)
                        && scrollPosition > _minScrollX) {
                    deltaToSnappingInterval = _horizontalScaledSnappingInterval
                            - getWidth() - relativePosition;
                } else {
                    deltaToSnappingInterval = 0;
                }
                break;

            case DOWN:
                if (scrollPosition > _maxScrollY) {
                    deltaToSnappingInterval = _maxScrollY - scrollPosition;
                } else {
                    deltaToSnappingInterval = 0;
                    if (isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.INNER_VERTICAL)
                            && scrollPosition < _maxScrollY) {
                        deltaToSnappingInterval = _verticalScaledSnappingInterval
                                - relativePosition;
                    }
                }
                break;

            case NEAREST_VERTICAL:
                deltaToSnappingInterval = (relativePosition == 0)
                        ? 0
                        : getDeltaToNearestVerticalSnappingInterval();
                break;

            case NEAREST_HORIZONTAL:
                deltaToSnappingInterval = (relativePosition == 0)
                        ? 0
                        : getDeltaToNearestHorizontalSnappingInterval();
                break;

            default:
                throw new IllegalArgumentException("Unsupported direction: " + direction);
        }

        return deltaToSnappingInterval;
    }

    /**
     * Gets the difference between the current scroller position and the closest
     * limit of scrolling in specified direction.
     *
     * @param direction The direction of scrolling.
     *
     * @return The difference between the current scroller position and the closest
     * content scroll limit if the scroller is beyond it, or 0 if it is within the limits.
     */
    private int getDeltaToContentScrollBounds(Direction direction) {
        switch (direction) {
            case LEFT:
            case RIGHT:
            case NEAREST_HORIZONTAL: {
                int scrollX = getScrollX();
                if (scrollX < _minContentScrollX) {
                    return _minContentScrollX - scrollX;
                } else if (scrollX > _maxContentScrollX) {
                    return _maxContentScrollX - scrollX;
                } else {
                    return 0;
                }
            }

            case UP:
            case DOWN:
            case NEAREST_VERTICAL: {
                int scrollY = getScrollY();
                if (scrollY < _minContentScrollY) {
                    return _minContentScrollY - scrollY;
                } else if (scrollY > _maxContentScrollY) {
                    return _maxContentScrollY - scrollY;
                } else {
                    return 0;
                }
            }

            default:
                throw new IllegalArgumentException("Unsupported direction: " + direction);
        }
    }

    /**
     * Gets the delta from the current vertical position to the to the nearest vertical snapping interval.
     *
     * @return The positive or negative relative position to the nearest vertical snapping interval.
     */
    private int getDeltaToNearestVerticalSnappingInterval() {
        int scrollY = getScrollY();
        int deltaY;

        int relativePosition = scrollY % _verticalScaledSnappingInterval;

        // If the scroll is beyond the half way point between two snapping interval positions,
        // scroll forward to the next interval, else back to the current interval.
        // The viewport center is taken into account, so the view may snap so that its
        // bottom edge lands on the next interval instead.
        int yTest = relativePosition + getHeight() / 2;
        if (yTest > _verticalScaledSnappingInterval / 2) {
            if (yTest > _verticalScaledSnappingInterval) {
                deltaY = _verticalScaledSnappingInterval - relativePosition;
            } else {
                deltaY = _verticalScaledSnappingInterval - getHeight() - relativePosition;
            }
        } else {
            deltaY = (relativePosition > (_verticalScaledSnappingInterval / 2))
                    ? _verticalScaledSnappingInterval - relativePosition
                    : -relativePosition;
        }

        // Adjust the delta if it exceeds the end of scrolling region.
        int y = scrollY + deltaY;
        if (y > _maxContentScrollY) {
            deltaY = _maxContentScrollY - scrollY;
        } else if (y < _minContentScrollY) {
            deltaY = _minContentScrollY - scrollY;
        }

        return deltaY;
    }

    /**
     * Gets the delta from the current horizontal position to the to the nearest horizontal snapping interval.
     *
     * @return The positive or negative relative position to the nearest horizontal snapping interval.
     */
    private int getDeltaToNearestHorizontalSnappingInterval() {
        int scrollX = getScrollX();
        int deltaX = 0;

        int relativePosition = scrollX % _horizontalScaledSnappingInterval;

        // If the scroll is beyond the half way point between two snapping interval positions,
        // scroll forward to the next interval, else back to the current interval.
        // The viewport center is taken into account, so the view may snap so that its
        // right edge lands on the next interval instead.
        int xTest = relativePosition + getWidth() / 2;
        if (xTest > _horizontalScaledSnappingInterval / 2) {
            if (xTest > _horizontalScaledSnappingInterval) {
                deltaX = _horizontalScaledSnappingInterval - relativePosition;
            } else {
                deltaX = _horizontalScaledSnappingInterval - getWidth() - relativePosition;
            }
        } else {
            deltaX = (relativePosition > (_horizontalScaledSnappingInterval / 2))
                    ? _horizontalScaledSnappingInterval - relativePosition
                    : -relativePosition;
        }

        // Adjust the delta if it exceeds the end of scrolling region.
        int x = scrollX + deltaX;
        if (x > _maxContentScrollX) {
            deltaX = _maxContentScrollX - scrollX;
        } else if (x < _minContentScrollX) {
            deltaX = _minContentScrollX - scrollX;
        }

        return deltaX;
    }

    /**
     * Returns the x location of the scroller at the start of a scrolling gesture.
     *
     * @return The x location of the scroller at the start of a scrolling gesture.
     */
    public int getScrollStartX() {return _onDownScrollPosition.x;}

    /**
     * Returns the y location of the scroller at the start of a scrolling gesture.
     *
     * @return the y location of the scroller at the start of a scrolling gesture.
     */
    public int getScrollStartY() {return _onDownScrollPosition.y;}

    /**
     * Sets the allowed horizontal or vertical scroll limit in the desired direction.
     *
     * @param direction   The scrolling direction for which to set scroll limit.
     * @param scrollLimit The scroll limit in the specified direction.
     */
    public void setScrollLimit(Direction direction, int scrollLimit) {
        switch (direction) {
            case LEFT:
                _minScrollX = scrollLimit;
                break;
            case RIGHT:
                _maxScrollX = scrollLimit;
                break;
            case UP:
                _minScrollY = scrollLimit;
                break;
            case DOWN:
                _maxScrollY = scrollLimit;
                break;
            default:
                throw new IllegalArgumentException("Unhandled direction " + direction);
        }
    }

    /**
     * Updates the view's left, right, top and bottom scroll limits based on
     * the chunk interval, content dimensions and view dimensions.
     */
    private void updateScrollLimits() {
        int scrollX = getScrollX();
        int scrollY = getScrollY();

        // Get the limits for snapping horizontal scrolling.
        // The scrolling limits are one snapping interval away from the current position
        // and must not exceed the content scroll limits.
        _minContentScrollX = 0;
        if (_horizontalScaledSnappingInterval > 0) {
            int xPosition = scrollX % _horizontalScaledSnappingInterval;
            int xDelta = (xPosition == 0) ? -_horizontalScaledSnappingInterval : -xPosition;
            _minScrollX = Math.max(scrollX + xDelta, _minContentScrollX);
        } else {
            _minScrollX = _minContentScrollX;
        }

        int measuredWidth = getMeasuredWidth();
        _maxContentScrollX = Math.max(0, getContentWidth() - measuredWidth);
        if (_horizontalScaledSnappingInterval > 0) {
            int xPosition = (getWidth() + scrollX) % _horizontalScaledSnappingInterval;
            int xDelta = (xPosition == 0)
                    ? _horizontalScaledSnappingInterval
                    : (_horizontalScaledSnappingInterval - xPosition);
            _maxScrollX = Math.min(scrollX + xDelta, _maxContentScrollX);
        } else {
            _maxScrollX = _maxContentScrollX;
        }

        // Do a similar process for guaranteeing snapping on vertical scrolling.
        _minContentScrollY = 0;
        if (_verticalScaledSnappingInterval > 0) {
            int yPosition = scrollY % _verticalScaledSnappingInterval;
            int yDelta = (yPosition == 0) ? -_verticalScaledSnappingInterval : -yPosition;
            _minScrollY = Math.max(scrollY + yDelta, _minContentScrollY);
        } else {
            _minScrollY = _minContentScrollY;
        }

        //Calculate the vertical scroll range.
        int measuredHeight = getMeasuredHeight();
        _maxContentScrollY = Math.max(0, getContentHeight() - measuredHeight);
        if (_verticalScaledSnappingInterval > 0) {
            int yPosition = (getHeight() + scrollY) % _verticalScaledSnappingInterval;
            int yDelta = (yPosition == 0)
                    ? _verticalScaledSnappingInterval
                    : (_verticalScaledSnappingInterval - yPosition);
            _maxScrollY = Math.min(scrollY + yDelta, _maxContentScrollY);
        } else {
            _maxScrollY = _maxContentScrollY;
        }

        //Updates the scroll limits for overscrolling.
        // these values are used when explicitly setting view scroll location instead of
        // using _scroller.fling or scrollTo.
        _minContentScrollXOverride = _minContentScrollX - getWidth() / 2;
        _maxContentScrollXOverride = _maxContentScrollX + getWidth() / 2;
        _minContentScrollYOverride = _minContentScrollY - getHeight() / 2;
        _maxContentScrollYOverride = _maxContentScrollY + getHeight() / 2;
    }

    /**
     * Gets the content view's left position relative to the parent.
     *
     * @return The content view's left position relative to the parent.
     */
    public int getContentViewLeft() {
        return _scrollContent.getLeft() - getScrollX();
    }

    /**
     * Set the scaling factor to the default (initial scaling factor)
     */
    public void setScaleToDefault() {
        if (_scale != _initialScalingFactor) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Setting scroll view scaling factor back to the default value.");
            _scale = _initialScalingFactor;

            //Set the child scale in the scroll content view
            float previousChildScale = this._childScale;
            _childScale = _parentScale * _scale;
            _scrollContent.setCurrentScale(_childScale);
            _scrollContent.onScaleEnd();

            //update scalable child views of the content view
            for (int i = 0; i < _scrollContent.getChildCount(); i++) {
                View child = _scrollContent.getChildAt(i);
                if (child instanceof IScalableContent) {
                    IScalableContent scalableChild = (IScalableContent) child;
                    scalableChild.setViewportWhenScaled(null, false);
                }
            }

            _horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
            _verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);
            float currentRatio = _childScale / previousChildScale;
            int newScrollX = Math.round(getScrollX() * currentRatio);
            int newScrollY = Math.round(getScrollY() * currentRatio);
            int scrollX = (_horizontalUnscaledSnappingInterval > 0) ? newScrollX - newScrollX % _horizontalScaledSnappingInterval : newScrollX;
            int scrollY = (_verticalUnscaledSnappingInterval > 0) ? newScrollY - newScrollY % _verticalScaledSnappingInterval : newScrollY;

            finishAnimation();
            scrollToWithoutScrollBars(scrollX, scrollY);
            _scrollToNearestBoundaryOnLayoutChange = true;
        }
    }

    /**
     * Sets the minimum, maximum and initial scaling factors to use for this view and
     * scales the view to the initial scaling factor.
     *
     * @param min                      The minimum allowed scaling factor, must not be negative.
     * @param max                      The maximum allowed scaling factor, must not be negative.
     * @param initial                  The initial scaling factor must be between the minimum and maximum scaling factors.
     * @param enforceScrollingBoundary Whether scroll limits are enforced while scaling.
     */
    public void setScalingLimits(float min, float max, float initial, boolean enforceScrollingBoundary) {
        if (min < 0 || max < 0 || initial < 0) {
            throw new IllegalArgumentException("Scale must be greater than 0.");
        } else if (min > max) {
            throw new IllegalArgumentException("Min scale must be less than or equal to max scale");
        } else if (min > initial || max < initial) {
            throw new IllegalArgumentException("Initial scale must fall between the min and max scale");
        }

        //Set the values and scale to the initial scaling factor
        _minScalingFactor = min;
        _maxScalingFactor = max;
        _initialScalingFactor = initial;
        _enforceScrollLimitsWhileScaling.set(enforceScrollingBoundary);

        //Scale to the initial scaling factor.
        scaleTo(initial, false);
    }

    /**
     * Scroll to the scaled scroll positions.
     *
     * @param x The x position to scroll to
     * @param y The y position to scroll to
     */
    public void scrollToScaledPosition(int x, int y) {
        int newScrollX = _scrollContent.getScaledScrollX(x);
        int newScrollY = _scrollContent.getScaledScrollY(y);
        if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
            _scrollToNearestBoundaryOnLayoutChange = true;
        } else if (!_scrollToNearestBoundaryOnLayoutChange) {
            //Clamp the new scrolling position to the min and max content values.
            newScrollX = Math.min(Math.max(newScrollX, _minContentScrollX), _maxContentScrollX);
            newScrollY = Math.min(Math.max(newScrollY, _minContentScrollY), _maxContentScrollY);
        }

        //Adjust the scrolling to fit into any scrolling intervals
        newScrollX -= (_horizontalScaledSnappingInterval > 0) ? newScrollX % _horizontalScaledSnappingInterval : 0;
        newScrollY -= (_verticalScaledSnappingInterval > 0) ? newScrollY % _verticalScaledSnappingInterval : 0;

        scrollToWithoutScrollBars(newScrollX, newScrollY);
    }

    /**
     * Returns the container view group that holds this views content.
     * All additions/removals of child content should be directed to this view.
     *
     * @return The content view for the scrollview.
     */
    public ViewGroup getContentView() {return _scrollContent;}

    /**
     * Sets the gesture listener for detecting double tap and single tap.
     *
     * @param gestureListener The listener for double tap and single tap gestures.
     */
    public void setGestureListener(ScrollView2DGestureListener gestureListener) {_gestureListener = gestureListener;}

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Convert the horizontal and vertical scroll locations to the unscaled values.
        int xInConfigReferenceFrame = _scrollContent.getUnscaledScrollX(l);
        int yInConfigReferenceFrame = _scrollContent.getUnscaledScrollY(t);

        // Notify all scrollListeners of the view's scrolling.
        for (ScrollListener scrollListener : _scrollListeners) {
            scrollListener.onScrollChanged(this, xInConfigReferenceFrame, yInConfigReferenceFrame,
                    _scrollContent.getUnscaledScrollX(oldl), _scrollContent.getUnscaledScrollY(oldt));
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return _scrollContent.getMeasuredWidth();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getMeasuredWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollX();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return _scrollContent.getMeasuredHeight();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getMeasuredHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    /**
     * Gets the chunk index for the specified viewport region.
     *
     * @param region The region in the viewport is needed.
     * @return The chunk index.
     */
    public int getChunkIndex(ViewportRegion region) {
        int chunkIndex;
        switch (region) {
            case LEFT: {
                int scaledChunkWidth = _scrollContent.getScaledChunkWidth();
                int scrollX = getScrollX();
                chunkIndex = Math.max(0, getScrollX() / scaledChunkWidth);
                break;
            }

            case RIGHT: {
                int scaledChunkWidth = _scrollContent.getScaledChunkWidth();
                int rightChunkIndex = (scaledChunkWidth > 0)
                        ? (getScrollX() + getScaledViewportWidth() - 1) / scaledChunkWidth
                        : getScrollX();
                chunkIndex = Math.min((int) Math.ceil(_horizontalChunkCount) - 1, rightChunkIndex);
                break;
            }

            case TOP: {
                int scaledChunkHeight = _scrollContent.getScaledChunkHeight();
                chunkIndex = Math.max(0, getScrollY() / scaledChunkHeight);
                break;
            }

            case BOTTOM: {
                int scaledChunkHeight = _scrollContent.getScaledChunkHeight();
                int bottomChunkIndex = (scaledChunkHeight > 0)
                        ? (getScrollY() + getScaledViewportHeight() - 1) / scaledChunkHeight
                        : getScrollY();
                chunkIndex = Math.min((int) Math.ceil(_verticalChunkCount) - 1, bottomChunkIndex);
                break;
            }

            case INNER_HORIZONTAL: {
                int scaledChunkWidth = _scrollContent.getScaledChunkWidth();
                int horizontalMidChunkIndex = (scaledChunkWidth > 0)
                        ? (getScrollX() + getScaledViewportWidth() / 2) / scaledChunkWidth
                        : getScrollX();
                chunkIndex = Math.max(0, Math.min((int) Math.ceil(_horizontalChunkCount - 1), horizontalMidChunkIndex));
                break;
            }

            case INNER_VERTICAL: {
                int scaledChunkHeight = _scrollContent.getScaledChunkHeight();
                int verticalMidChunkIndex = (scaledChunkHeight > 0)
                        ? (getScrollY() + getScaledViewportHeight() / 2) / scaledChunkHeight
                        : getScrollY();
                chunkIndex = Math.max(0, Math.min((int) Math.ceil(_verticalChunkCount - 1), verticalMidChunkIndex));
                break;
            }

            default:
                throw new IllegalArgumentException("Unsupported region: " + region);
        }
        return chunkIndex;
    }

    /**
     * Update the view's frame relative to the viewport based upon its current size and location and the size and
     * location of its parent's viewport.
     */
    private void updateViewportRect() {
        //Update the position rect.
        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());

        //Set the viewport rectangle relative to the parent's location.
        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, _parentViewportRect, _viewportRect);

        if (_viewportRect.isEmpty()) {
            return;
        }

        // Adjust the coordinates of the viewport relative to the currently scrolled coordinates.
        int newX = Math.max(_minContentScrollX, Math.min(_maxContentScrollX, getScrollX()));
        int newY = Math.max(_minContentScrollY, Math.min(_maxContentScrollY, getScrollY()));
        _viewportRect.offset(newX, newY);
    }

    @Override
    public void setScalingFactor(float scale, float parentScale, Rect parentViewportRect, boolean scaleTransactionEnded) {
        //Store the parent scaling information and compute the combined scaling factor.
        float childScale = _childScale;
        _parentScale = parentScale;
        _childScale = _scale * parentScale;

        //Set the content view's scale factor.
        _scrollContent.setCurrentScale(_childScale);

        //Store the parent viewport rectangle.
        if (parentViewportRect != null) {
            _parentViewportRect.set(parentViewportRect);
        } else {
            _parentViewportRect.setEmpty();
        }

        // Set the anchor scale factor if the scale transaction has ended
        if (scaleTransactionEnded) {
            _anchorScalingFactor = scale;
            _scrollContent.onScaleEnd();
        }

        //Transform the unscaled snapping intervals and update the scroll position.
        _horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
        _verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);
        float currentRatio = _childScale / childScale;
        int newScrollX = Math.round(getScrollX() * currentRatio);
        int newScrollY = Math.round(getScrollY() * currentRatio);

        //Scroll to the new scrolling position if it has changed.
        if (getScrollX() != newScrollX || getScrollY() != newScrollY) {
            scrollToWithoutScrollBars(newScrollX, newScrollY);
        }

        _scrollToNearestBoundaryOnLayoutChange = true;
    }

    @Override
    public void setViewportWhenScaled(Rect parentViewportRect, boolean isScaling) {
        //Store the parent viewport rectangle and update the viewport rect.
        if (parentViewportRect != null) {
            _parentViewportRect.set(parentViewportRect);
        } else {
            _parentViewportRect.setEmpty();
        }

        updateViewportRect();

        //update scalable child views of the content view
        for (int i = 0; i < _scrollContent.getChildCount(); i++) {
            View child = _scrollContent.getChildAt(i);
            if (child instanceof IScalableContent) {
                IScalableContent scalableChild = (IScalableContent) child;
                scalableChild.setViewportWhenScaled(_viewportRect, isScaling);
            }
        }
    }

    /**
     * Adds the specified child to the content view, or to this view if the child
     * is the content view itself.
     *
     * @param child The view to add.
     */
    @Override
    public void addView(View child) {
        if (_scrollContent == child) {
            super.addView(child);
        } else {
            _scrollContent.addView(child);
        }
    }

    /**
     * Adds the specified child at the specified index to the content view, or to this view
     * if the child is the content view itself.
     *
     * @param child The view to add.
     * @param index The index to add.
     */
    @Override
    public void addView(View child, int index) {
        if (_scrollContent == child) {
            super.addView(child, index);
        } else {
            _scrollContent.addView(child, index);
        }
    }

    /**
     * Adds the specified child with the specified layout parameters to the content view,
     * or to this view if the child is the content view itself.
     *
     * @param child  The view to add.
     * @param params The layout parameters.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (_scrollContent == child) {
            super.addView(child, params);
        } else {
            _scrollContent.addView(child, params);
        }
    }

    /**
     * Adds the specified child at the specified index with the specified layout parameters
     * to the content view, or to this view if the child is the content view itself.
     *
     * @param child  The view to add.
     * @param index  The index to add.
     * @param params The layout parameters.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (_scrollContent == child) {
            super.addView(child, index, params);
        } else {
            _scrollContent.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        _scrollContent.removeView(view);
    }

    /**
     * Measures the scroller's child {@link #_scrollContent} using {@link #getContentWidth()}
     * and {@link #getContentHeight()} as the required dimensions.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        // Set this view's width and height to match the parent.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();

        //Measure the child using the required dimensions
        _scrollContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();
        int contentWidth = _scrollContent.getMeasuredWidth();
        int contentHeight = _scrollContent.getMeasuredHeight();

        // If the view is scaled, or there is more than one chunk, the content may
        // extend beyond the area of its parent.
        boolean fillWidth = this._scale != 1f || !(this._horizontalChunkCount <= 1f);
        contentWidth = fillWidth ? Math.max(parentWidth, contentWidth) : parentWidth;

        boolean fillHeight = this._scale != 1f || !(this._verticalChunkCount <= 1f);
        contentHeight = fillHeight ? Math.max(parentHeight, contentHeight) : parentHeight;

        //Layout the child view.
        _scrollContent.layout(0, 0, contentWidth, contentHeight);
    }

    /**
     * Returns the width of the scrollable content. Used to measure the scroller's child
     * {@link #_scrollContent}.
     */
    public int getContentWidth() {
        int parentWidth = getMeasuredWidth();
        int contentWidth = _scrollContent.getScaledContentWidth();

        if ((_horizontalChunkCount <= 1f) && _scale == 1f) {
            return parentWidth;
        } else {
            return Math.max(parentWidth, contentWidth);
        }
    }

    /**
     * Returns the height of the scrollable content. Used to measure the scroller's child
     * {@link #_scrollContent}.
     */
    public int getContentHeight() {
        int parentHeight = getMeasuredHeight();
        int contentHeight = _scrollContent.getScaledContentHeight();

        if ((_verticalChunkCount <= 1f) && _scale == 1f) {
            return parentHeight;
        } else {
            return Math.max(parentHeight, contentHeight);
        }
    }

    /**
     * Scrolls to the destination without showing the scrollbars.
     */
    private void scrollToWithoutScrollBars(int destinationX, int destinationY) {
        // Leave the scrollbars off for this scroll.
        setScrollBarsAllowed(false);

        scrollTo(destinationX, destinationY);

        //Enable the scrollbars again now the scrolling has completed.
        setScrollBarsAllowed(true);
    }

    /**
     * Sets whether or not the scroller is allowed to show scroll bars on scroll.  This
     * method works by setting the visibility of scrollbars but does not affect the enabling
     * of the scrollbars.  If the scrollbars are enabled they will display if allowed.
     *
     * @param allowed True to allow scrollbars when the scroll view scrolls, false otherwise.
     */
    private void setScrollBarsAllowed(boolean allowed) {
        if (_scrollBarsAllowed != allowed && getHandler() != null) {
            _scrollBarsAllowed = allowed;

            if (_scrollBarsAllowed) {
                // Set the scroll bars visible if enabled.
                super.setVerticalScrollBarEnabled(_verticalScrollBarEnabled);
                super.setHorizontalScrollBarEnabled(_horizontalScrollBarEnabled);

            } else {
                // Set the scrollbars not visible.
                super.setVerticalScrollBarEnabled(false);
                super.setHorizontalScrollBarEnabled(false);
            }
        }
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
        _verticalScrollBarEnabled = verticalScrollBarEnabled;

        if (_scrollBarsAllowed) {
            super.setVerticalScrollBarEnabled(_verticalScrollBarEnabled);
        }
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean horizontalScrollBarEnabled) {
        _horizontalScrollBarEnabled = horizontalScrollBarEnabled;

        if (_scrollBarsAllowed) {
            super.setHorizontalScrollBarEnabled(_horizontalScrollBarEnabled);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

        // Reset scroller mode to finished.
        if (_scroller.isFinished()) {
            _scrollerMode = ScrollerMode.FINISHED;
        }

        // The scroll is no longer in motion if the scroller has finished and no
        // gesture is active, else, the view is in motion.
        if (_scroller.isFinished() && !_gestureActive) {
            _viewInMotion = false;
        } else if (!_viewInMotion) {
            _viewInMotion = true;
        }

        // Update the viewport rect if the view is scaled away from the anchor scale.
        if (_childScale != _anchorScalingFactor) {
            setViewportWhenScaled(_parentViewportRect, _viewInMotion);
        }
    }

    @Override
    public void computeScroll() {
        // If the scroller isn't at it's final position then we need to tell Android we want to keep scrolling.
        if (_scroller.isFinished() == false) {
            boolean stopAnimation = !_scroller.computeScrollOffset() && !awakenScrollBars();

            // Get the new scroller position.
            int newX = _scroller.getCurrX();
            int newY = _scroller.getCurrY();

            // Scroll to the new position
            scrollTo(newX, newY);

            // Keep redrawing until the scroll animation is done.
            if (stopAnimation == false) {
                UiUtils.postInvalidateWithCompatibility(this);
            }
        }
    }

    /**
     * Performs the snap scroll of the view for the specified delta.
     *
     * @param fromX  The starting x position for the scroll.
     * @param fromY  The starting y position for the scroll.
     * @param deltaX The change in x for the duration of the scroll.
     * @param deltaY The change in y position for the duration of the scroll.
     */
    private void startSnap(int fromX, int fromY, int deltaX, int deltaY) {
        // Only trigger a snap if we need to.
        if (deltaX != 0 || deltaY != 0) {
            _scrollerMode = ScrollerMode.SNAP;

            //Initialize the scroller instance for the snap scroll transaction.
            _scroller.startScroll(fromX, fromY, deltaX, deltaY, 200);

            // Invalidate so the scroll animation is drawn.
            UiUtils.postInvalidateWithCompatibility(this);
        }
    }

    /**
     * Flings the scroller using the specified fromX and fromY coordinates and velocities.
     *
     * @param fromX      The x starting position for the fling.
     * @param fromY      The y starting position for the fling.
     * @param velocityX  The x velocity for the fling.
     * @param velocityY  The y velocity for the fling.
     * @param minScrollX The x fling limit.
     * @param maxScrollX The x fling limit.
     * @param minScrollY The y fling limit.
     * @param maxScrollY The y fling limit.
     */
    private void startFling(int fromX, int fromY, int velocityX, int velocityY, int minScrollX, int maxScrollX, int minScrollY, int maxScrollY) {
        // If we dont have anywhere to go then stay right where we are.
        if ((velocityY < 0 && fromY != minScrollY) || (velocityY > 0 && fromY != maxScrollY)
                || (velocityX < 0 && fromX != minScrollX) || (velocityX > 0 && fromX != maxScrollX)) {
            //Abort the current scroll transaction
            _scroller.forceFinished(true);
            _scrollerMode = ScrollerMode.FLING;

            // Start the fling from scroller.
            _scroller.fling(fromX, fromY, velocityX, velocityY, minScrollX, maxScrollX, minScrollY, maxScrollY, 0, 0);

            // Invalidate so the fling animation is drawn.
            UiUtils.postInvalidateWithCompatibility(this);
        }
    }

    @Override
    public boolean onUp(MotionEvent event) {
        // Override the processing double tap flag.
        _processingDoubleTap = false;

        onGestureEnd();
        return true;
    }

    /**
     * Gets whether there is a gesture currently active in the scroll view.
     *
     * @return True if there is an active gesture, false otherwise.
     */
    public boolean isGestureActive() {
        return _gestureActive;
    }

    /**
     * Handles the end of a scrolling gesture, snapping the view to the snapping
     * intervals where needed.
     */
    private void onGestureEnd() {
        if (_gestureActive) {
            _gestureActive = false;
            _forceConsumption = GestureConsumption.UNDECIDED;
            _viewExitPoint.clear();

            // Reset the scrolling direction to none if no snapping
            // interval intersects the viewport.
            if (!_scrollToNearestBoundaryOnLayoutChange) {
                boolean verticalIntersection = isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.INNER_VERTICAL);
                boolean horizontalIntersection = isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.INNER_HORIZONTAL);

                int difference = Math.abs(_onDownScrollPosition.x - getScrollX()) + Math.abs(_onDownScrollPosition.y - getScrollY());

                if (verticalIntersection == false) {
                    _currentYDirection = Direction.NONE;
                } else if (_currentYDirection == Direction.NONE || difference < SNAPPING_THRESHOLD) {
                    _currentYDirection = Direction.NEAREST_VERTICAL;
                }

                if (horizontalIntersection == false) {
                    _currentXDirection = Direction.NONE;
                } else if (_currentXDirection == Direction.NONE || difference < SNAPPING_THRESHOLD) {
                    _currentXDirection = Direction.NEAREST_HORIZONTAL;
                }

                if (verticalIntersection || horizontalIntersection) {
                    snapToSnappingIntervalInCurrentDirection();
                }
            }
        }
    }

    public void setScrollingEnabled(boolean enable) {
        _enableScrolling.set(enable);
    }


    @Override
    public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll) {
        // short circuit if scrolling is turned off.
        if (_enableScrolling.get() == false) {
            return null;
        }

        // get starting location so we can determine if we entered or exited scrolling mode
        int[] coordinates = new int[2];
        getLocationOnScreen(coordinates);

        // get the starting scroll position
        int startX = getScrollX();
        int startY = getScrollY();
        OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();

        // handling for nested scrolling.
        // disable scrolling for views that moved on screen since they reached a scrolling limit
        boolean disableChildScrollingX = false;
        boolean disableChildScrollingY = false;

        /*
         * If the view reached a scrolling limit and stopped scrolling:
         *   If the view has since moved on the screen, it does not scroll in that axis.
         *   Otherwise, scrolling in the direction away from the limit clears the exit point.
         */
        if (_viewExitPoint.isActive()) {
            if (_viewExitPoint.x != null) {
                // If the view has moved on screen in the horizontal direction
                if (_viewExitPoint.x != coordinates[0]
                ) {
                    disableChildScrollingX = true;
                } else if (
                // If the scroller is scrolling back away from the limit it was exited at
                        (_viewExitPoint.xDirection == Direction.LEFT && scroll.x < 0) ||
                                (_viewExitPoint.xDirection == Direction.RIGHT && scroll.x > 0)) {
                    _viewExitPoint.x = null;
                    _forceConsumption = GestureConsumption.UNBOUNDED;
                }

            }

            if (_viewExitPoint.y != null) {
                // If the view has moved on screen in the vertical direction
                if (_viewExitPoint.y != coordinates[1]
                ) {

                    disableChildScrollingY = true;
                } else if (
                // If the scroller is scrolling back away from the limit it was exited at
                        (_viewExitPoint.yDirection == Direction.DOWN && scroll.y < 0) ||
                                (_viewExitPoint.yDirection == Direction.UP && scroll.y > 0)) {
                    _viewExitPoint.y = null;
                    _forceConsumption = GestureConsumption.UNBOUNDED;
                }
            }

        }

        // X requested scroll is not disabled

        int newX = startX;
        if (!disableChildScrollingX) {
            newX = startX + scroll.x;
            // check if moving to the right and scrolling beyond the limit
            if (newX > _maxScrollX) {

                /*
                 * do 1/2 stretch on scrolling if in overscroll mode or if the content limit is not reached
                 */
                if (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF || newX < _maxContentScrollX) {

                    if (startX > _maxScrollX) {
                        // already scrolled beyond the right limit, apply normal 1/2 stretch
                        newX = newX - scroll.x / 2;
                    } else {
                        // scrolling reaches the limit, only stretch the part beyond the limit.
                        int overscrollDelta = (newX - _maxScrollX) / 2;
                        newX = _maxScrollX + overscrollDelta;
                    }

                    // ensure we don't exceed the overscroll limit.
                    // careful! _maxContentScrollXOverride is the extended max limit because it accounts for the visible region width
                    if (newX > _maxContentScrollXOverride) {
                        newX = _maxContentScrollXOverride;
                    }
                    descriptor.consumed.x = scroll.x;


                } else {
                    // set new scroll position to max allowed.
                    newX = _maxScrollX;
                    descriptor.consumed.x = newX - startX;
                }
            }

            // check if moving to the left and scrolling beyond the limit
            else if (newX < _minScrollX) {

                /*
                 * do 1/2 stretch on scrolling if in overscroll mode or if the content limit is not reached
                 */
                if (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF || newX > _minContentScrollX) {

                    if (startX < _minScrollX) {
                        // already scrolled beyond the left limit, apply normal 1/2 stretch
                        newX = newX - scroll.x / 2;
                    } else {
                        // scrolling reaches the limit, only stretch the part beyond the limit.
                        int overscrollDelta = (newX - _minScrollX) / 2;
                        newX = _minScrollX + overscrollDelta;
                    }

                    // ensure we don't exceed the overscroll limit.
                    // careful, _minContentScrollXOverride is the extended min limit because it accounts for the visible region width
                    if (newX < _minContentScrollXOverride) {
                        newX = _minContentScrollXOverride;
                    }
                    descriptor.consumed.x = scroll.x;
                } else {
                    // set new scroll position to min allowed.
                    newX = _minScrollX;
                    descriptor.consumed.x = newX - startX;
                }

            }
            // X scrolling is within scrolling limits, consume it.
            else {

                // no rubber band stretch, just 1-1 scroll.
                descriptor.consumed.x = scroll.x;

            }
        }


        // Y requested scroll is not disabled

        int newY = startY;
        if (!disableChildScrollingY) {
            newY = startY + scroll.y;

            // check if moving down and scrolling beyond the limit
            if (newY > _maxScrollY) {

                /*
                 * do 1/2 stretch on scrolling if in overscroll mode or if the content limit is not reached
                 */
                if (_verticalOverscrollType == OverscrollType.DISTANCE_HALF || newY < _maxContentScrollY) {
                    if (startY > _maxScrollY) {
                        // already scrolled beyond scroll limit, scroll through the overscroll area
                        newY = newY - scroll.y / 2;
                    } else {
                        // scrolling reaches the limit, only stretch the part beyond the limit.
                        int overscrollDelta = (newY - _maxScrollY) / 2;
                        newY = _maxScrollY + overscrollDelta;
                    }

                    // ensure we don't exceed the overscroll limit.
                    // careful, _maxContentScrollYOverride is the extended max limit because it accounts for the visible region height
                    if (newY > _maxContentScrollYOverride) {
                        newY = _maxContentScrollYOverride;
                    }
                    descriptor.consumed.y = scroll.y;

                } else {
                    // set new scroll position to max allowed.
                    newY = _maxScrollY;
                    descriptor.consumed.y = newY - startY;
                }
            }
            // scrolling up beyond the limit
            else if (newY < _minScrollY) {
                /*
                 * do 1/2 stretch on scrolling if in overscroll mode or if the content limit is not reached
                 */
                if (_verticalOverscrollType == OverscrollType.DISTANCE_HALF || newY > _minContentScrollY) {
                    if (startY < _minScrollY) {
                        // already scrolled beyond limit, scroll through the overscroll area
                        newY = newY - scroll.y / 2;
                    } else {
                        int overscrollDelta = (newY - _minScrollY) / 2;
                        newY = _minScrollY + overscrollDelta;
                    }

                    // ensure we don't exceed the overscroll limit.
                    // careful, _minContentScrollYOverride is the extended min limit because it accounts for the visible region height
                    if (newY < _minContentScrollYOverride) {
                        newY = _minContentScrollYOverride;
                    }
                    descriptor.consumed.y = scroll.y;

                } else {

                    // set new scroll position to min allowed.
                    newY = _minScrollY;
                    descriptor.consumed.y = newY - startY;
                }
            }
            // Y scrolling is within scrolling limits, consume it.
            else {
                descriptor.consumed.y = scroll.y;

            }
        }

        // store the computed new scroll location so the child can use it to compute the final new scroll.
        descriptor.delta.x = newX - startX;
        descriptor.delta.y = newY - startY;


        // If previous behavior indicated "self", force that behavior again, so scale and rotate gestures don't cause a switch.
        if (_forceConsumption == GestureConsumption.SELF) {
            descriptor.consumed.x = scroll.x;
            descriptor.consumed.y = scroll.y;

            // If previous behavior indicated "parent", let it go (pass the scroll to parent)
        } else if (_forceConsumption == GestureConsumption.PARENT) {
            return null;
        }

        /*
         * If not all of the scroll was consumed, decide on the consumption based on the
         * primary scroll direction.
         */
        if ((_forceConsumption == GestureConsumption.UNDECIDED || _forceConsumption == GestureConsumption.UNBOUNDED) && !descriptor.consumed.equals(scroll)) {
            // Check for primary scroll direction - it will be reported as a left/right/up/down value.
            Direction primaryDirection = getPrimaryScrollDirection(scroll);


            /*
             * Consume the secondary axis and decide whether this view or its parent
             * handles the gesture from now on, depending on whether this view can move
             * in the primary direction.
             */
            switch (primaryDirection) {

                case DOWN:
                case UP:
                    descriptor.consumed.x = scroll.x;
                    descriptor.delta.x = 0;

                    if (descriptor.delta.y != 0) {
                        _forceConsumption = GestureConsumption.SELF;
                    } else {
                        // forceConsumption will cause the scroll to be passed to the parent until the gesture ends.
                        _forceConsumption = GestureConsumption.PARENT;
                    }

                    break;
                case RIGHT:
                case LEFT:
                    descriptor.consumed.y = scroll.y;
                    descriptor.delta.y = 0;
                    if (descriptor.delta.x != 0) {
                        _forceConsumption = GestureConsumption.SELF;
                    } else {
                        // forceConsumption will cause the scroll to be passed to the parent until the gesture ends.
                        _forceConsumption = GestureConsumption.PARENT;
                    }
                    break;
                default:
                    break;
            }
        } else if (_forceConsumption == GestureConsumption.UNDECIDED) {
            _forceConsumption = GestureConsumption.SELF;
        }

        /*
         * If the view decided it wanted nothing to happen, and the end result is nothing,
         * then set the exit point so it doesn't try again.
         */
        if (descriptor.consumed.equals(0, 0) && descriptor.delta.equals(0, 0)) {
            updateExitPoint(startX, startY, coordinates[0], coordinates[1], scroll);
            return null;
        }

        return descriptor;
    }

    private void updateExitPoint(int startX, int startY, int screenX, int screenY, OnGestureListener.Vector2D scroll) {
        //Determine whether the view reached either the right or left boundary.
        if (
            // The view wanted to scroll left or right
                scroll.x != 0 &&
                        // Ignore cases where left and right are the same
                        _minScrollX != _maxScrollX &&
                        // This didn't already happen for left and right
                        _viewExitPoint.x == null &&
                        // Horizontal overscroll is not used
                        _horizontalOverscrollType == OverscrollType.NONE &&
                        // The view is located at a scrolling boundary.
                        (startX == _maxScrollX || startX == _minScrollX)) {
            // Store the screen location and the direction that re-enables scrolling.
            _viewExitPoint.x = screenX;

            // Reverse the scroll direction, as that's the condition to escape the boundary
            if (scroll.x > 0) {
                _viewExitPoint.xDirection = Direction.LEFT;
            } else {
                _viewExitPoint.xDirection = Direction.RIGHT;
            }
        }


        // Determine whether the view reached either the top or bottom boundary.
        if (
            // The view wanted to scroll up or down
                scroll.y != 0 &&
                        // Ignore cases where top and bottom are the same
                        _minScrollY != _maxScrollY &&
                        // But this didn't already happen for top and bottom
                        _viewExitPoint.y == null &&
                        // Vertical overscroll is not used
                        _verticalOverscrollType == OverscrollType.NONE &&
                        // and it's at the top or the bottom
                        (startY == _maxScrollY || startY == _minScrollY)) {

            // Mark where it exited so we can re-enable at the right time.
            _viewExitPoint.y = screenY;

            if (scroll.y > 0) {
                _viewExitPoint.yDirection = Direction.DOWN;
            } else {
                _viewExitPoint.yDirection = Direction.UP;
            }
        }
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scroll) {
        if (_viewExitPoint.isActive()) {
            // get new screen location so we can determine if we entered or exited scrolling mode
            int[] coordinates = new int[2];
            getLocationOnScreen(coordinates);

            OnGestureListener.Vector2D allowed = new OnGestureListener.Vector2D(scroll);

            //Limit the scroll so the view does not move past its exit point.
            if (_viewExitPoint.x != null) {
                if (scroll.x < 0) { // left
                    if (coordinates[0] - scroll.x > _viewExitPoint.x && _viewExitPoint.xDirection == Direction.LEFT) {
                        allowed.x = (coordinates[0] - _viewExitPoint.x);
                    }

                } else if (scroll.x > 0) {

                    if (coordinates[0] - scroll.x < _viewExitPoint.x && _viewExitPoint.xDirection == Direction.RIGHT) {
                        allowed.x = (coordinates[0] - _viewExitPoint.x);
                    }
                }

            }
            if (_viewExitPoint.y != null) {
                if (scroll.y < 0) { // up
                    if (coordinates[1] - scroll.y > _viewExitPoint.y && _viewExitPoint.yDirection == Direction.DOWN) {

                        allowed.y = coordinates[1] - _viewExitPoint.y;
                    }
                } else if (scroll.y > 0) {

                    if (coordinates[1] - scroll.y < _viewExitPoint.y && _viewExitPoint.yDirection == Direction.UP) {
                        allowed.y = coordinates[1] - _viewExitPoint.y;
                    }
                }
            }

            if (!scroll.equals(allowed)) {
                return allowed;
            }

        }
        return scroll;
    }

    @Override
    public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D requested, OnGestureListener.Vector2D allowed, OnGestureListener.ScrollDescriptor canData) {
        if (!_gestureActive) {
        }
        OnGestureListener.Vector2D drawData = new OnGestureListener.Vector2D(requested.x, requested.y);

        // Don't scroll along the secondary axis past a visible snapping boundary.
        if (Math.abs(drawData.x) < Math.abs(drawData.y)) {
            if (drawData.x > 0 && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.RIGHT)) {
                drawData.x = 0;
            }
            // scrolling to the left
            else if (drawData.x < 0 && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.LEFT)) {
                drawData.x = 0;
            }
        } else {
            // scrolling down onto the bottom boundary
            if (drawData.y > 0 && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.BOTTOM)) {
                drawData.y = 0;
            }
            // scrolling up onto the top boundary
            else if (drawData.y < 0 && isSnappingBoundaryIntersectingViewportRegions(ViewportRegion.TOP)) {
                drawData.y = 0;
            }
        }

        // get values once, use often
        int startX = getScrollX();
        int startY = getScrollY();
        int newX = drawData.x + startX;
        int newY = drawData.y + startY;

        // doubling to speed up scrolling when in overscroll areas.
        // effect is diminished by the 1/2 stretch applied in canScroll

        // dragging right
        if (newX > _maxScrollX) {
            if (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF || newX < _maxContentScrollX) {
                if (startX < _maxScrollX) {
                    // re-compute the amount from the beginning of scrolling extension which is the _maxScrollX location
                    drawData.x = (_maxScrollX - startX) + (2 * (drawData.x - (_maxScrollX - startX)));
                } else {
                    drawData.x = 2 * drawData.x;
                }

            }
        }
        // dragging left
        else if (newX < _minScrollX) {


            if (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF || newX > _minContentScrollX) {

                if (startX > _minScrollX) {
                    // recompute the scroll the same way as above
                    drawData.x = (_minScrollX - startX) + (2 * (drawData.x - (_minScrollX - startX)));
                } else {
                    drawData.x = 2 * drawData.x;
                }
            }
        }

        if (newY > _maxScrollY) {
            if (_verticalOverscrollType == OverscrollType.DISTANCE_HALF || newY < _maxContentScrollY) {
                if (startY < _maxScrollY) {
                    // re-compute the scroll the same way as above
                    drawData.y = (_maxScrollY - startY) + (2 * (drawData.y - (_maxScrollY - startY)));
                } else {
                    drawData.y = 2 * drawData.y;
                }
            }
        } else if (newY < _minScrollY) {
            if (_verticalOverscrollType == OverscrollType.DISTANCE_HALF || newY > _minContentScrollY) {
                if (startY > _minScrollY) {
                    // re-compute the scroll the same way as above
                    drawData.y = (_minScrollY - startY) + (2 * (drawData.y - (_minScrollY - startY)));
                } else {
                    drawData.y = 2 * drawData.y;
                }
            }
        }


        if (requested.equals(canData.delta)) {
            drawData.x = canData.consumed.x;
            drawData.y = canData.consumed.y;
        }


        // store the current direction
        if (newX > startX) {
            _currentXDirection = Direction.RIGHT;
        } else if (newX < startX) {
            //direction is left
            _currentXDirection = Direction.LEFT;
        }

        if (newY > startY) {
            _currentYDirection = Direction.DOWN;
        } else if (newY < startY) {
            _currentYDirection = Direction.UP;
        }


        if (allowed.x != 0 && allowed.x == drawData.x) {
            _viewExitPoint.x = null;
        }

        if (allowed.y != 0 && allowed.y == drawData.y) {
            _viewExitPoint.y = null;
        }

        if (_forceConsumption == GestureConsumption.SELF) {
            drawData.x = allowed.x;
            drawData.y = allowed.y;
        }

        // Stop any running scroller animation while the user drags the view.
        _scroller.abortAnimation();

        // get starting location so we can determine if we entered or exited scrolling mode
        int[] coordinates = new int[2];
        getLocationOnScreen(coordinates);


        if (startX != newX || startY != newY) {
            _hasScrolledDuringGesture = true;

            scrollTo(newX, newY);
        }


        // this is done unconditionally because a scroll to the exact same coordinate
        // is possible and we need to capture the case of 'scrolled to scroll limit'.
        updateExitPoint(newX, newY, coordinates[0], coordinates[1], allowed);


        return drawData;
    }

    private Direction getPrimaryScrollDirection(OnGestureListener.Vector2D vector) {
        // Check for primary scroll direction.
        float primaryDistance = Math.abs(vector.x), secondaryDistance = Math.abs(vector.y);

        // If horizontal distance is at least the vertical distance
        if (primaryDistance >= secondaryDistance) {
            // Moving right
            if (vector.x > 0) {
                return Direction.RIGHT;
            } else if (vector.x < 0) {
                return Direction.LEFT;
            }
        }
        // Moving mostly vertical
        else {
            // Moving down
            if (vector.y > 0) {
                return Direction.DOWN;
            } else if (vector.y < 0) {
                return Direction.UP;
            }
        }

        return Direction.NONE;
    }

    @Override
    public boolean onFling(MotionEvent onDown, MotionEvent currentMove, float velocityX, float velocityY) {
        if (!_gestureActive) {
        }

        //Abort the fling if it is not allowed
        if (_enableScrolling.get() == false) {
            return false;
        }

        //Abort the fling if no scrolling occurred during the gesture.
        if (!_hasScrolledDuringGesture) {
            return false;
        }

        //Check if the consumption type was self.
        boolean selfConsumed = _forceConsumption == GestureConsumption.SELF;

        //Finalize performance of the gesture
        onGestureEnd();

        if (_scroller.isFinished()) {
            int minXLimit = _minScrollX;
            int maxXLimit = _maxScrollX;
            int minYLimit = _minScrollY;
            int maxYLimit = _maxScrollY;

            int onDownXPosition = _onDownScrollPosition.x;
            int onDownYPosition = _onDownScrollPosition.y;

            // Set the fling limits
            int xLowerFlingLimit = isSnappingBoundaryIntersectingViewportRegions(onDownXPosition, onDownYPosition, ViewportRegion.LEFT) ? onDownXPosition : minXLimit;
            int xUpperFlingLimit = isSnappingBoundaryIntersectingViewportRegions(onDownXPosition, onDownYPosition, ViewportRegion.RIGHT) ? onDownXPosition : maxXLimit;
            int yLowerFlingLimit = isSnappingBoundaryIntersectingViewportRegions(onDownXPosition, onDownYPosition, ViewportRegion.TOP) ? onDownYPosition : minYLimit;
            int yUpperFlingLimit = isSnappingBoundaryIntersectingViewportRegions(onDownXPosition, onDownYPosition, ViewportRegion.BOTTOM) ? onDownYPosition : maxYLimit;

            // Start a fling using the negative of the velocity, since scrolling moves the
            // content opposite to the finger.
            startFling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, xLowerFlingLimit, xUpperFlingLimit, yLowerFlingLimit, yUpperFlingLimit);
        }

        //Consume the event if this view owned the gesture or a fling is running.
        return selfConsumed || !_scroller.isFinished();
    }

    /**
     * Ends the current scrolling operations cleanly.  A scrolling animation may be in place so
     * this method will impact the view if scrolling is in animation.
     */
    public void finishAnimation() {
        _scroller.forceFinished(true);
        _scrollerMode = ScrollerMode.FINISHED;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        if (_processingDoubleTap == false) {
            _gestureActive = true;

            //Disable snapping to boundaries since a gesture is starting.
            _scrollToNearestBoundaryOnLayoutChange = false;

            //When a gesture starts, show the scrollbars again.
            setScrollBarsAllowed(true);

            //If we are in the middle of a snap scroll, finish the snap when
            //we get down
            if (!_scroller.isFinished()) {
                if (_scrollerMode == ScrollerMode.SNAP) {
                    scrollTo(_scroller.getFinalX(), _scroller.getFinalY());
                }
            }
            _scroller.forceFinished(true);
            _scrollerMode = ScrollerMode.FINISHED;

            updateGestureStartVariables();
        }

        return true;
    }

    /**
     * Updates variables that are set when a scroll gesture starts.
     */
    private void updateGestureStartVariables() {
        //Store the location of where the scroller is located when onDown occurs.
        _onDownScrollPosition.set(getScrollX(), getScrollY());

        //Scrolling has not occurred during the ongoing gesture yet.
        _hasScrolledDuringGesture = false;

        //Refresh the scrolling limits for the newly measured view.
        updateScrollLimits();
    }

    @Override
    public void onShowPress(MotionEvent event) {
        // No-op
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // No-op
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean suppress = false;

        if (_gestureListener != null) {
            suppress = _gestureListener.onSingleTapConfirmed(event);
        }

        return suppress;
    }

    public void setDoubletapEnabled(boolean enable) {
        _enableDoubleTap.set(enable);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        // Double taps are handled only in onDoubleTap.
        return false;
    }


    @Override
    public boolean onDoubleTap(MotionEvent event) {
        boolean consumed = true;

        //Give the gesture listener the chance to consume the double tap first
        if (_gestureListener == null || _gestureListener.onDoubleTap(event) == false) {
            if (_enableDoubleTap.get() == true) {
                // Set the flag to show that a double tap is being processed,
                // so onDown ignores the touches of the double tap.
                _processingDoubleTap = true;

                // Check for whether the scale is currently at the default scale.
                // If so, double tap will zoom in, otherwise,
                // double tap will zoom out.
                if (_scale == _initialScalingFactor) {
                    //Scale the view up by the zoom factor.
                    _scrollContent.setOnScaleBeginFocus(event.getRawX(), event.getRawY(), getScrollX(), getScrollY());

                    // Scale up from the focal point.
                    scaleTo(2 * _initialScalingFactor, false);

                    updateGestureStartVariables();

                    _scrollContent.onScaleEnd();

                } else {
                    //Assign the on-scale-begin focus location so the view scales around it.
                    _scrollContent.setOnScaleBeginFocus(event.getRawX(), event.getRawY(), getScrollX(), getScrollY());

                    scaleTo(_initialScalingFactor, false);

                    updateGestureStartVariables();

                    _scrollContent.onScaleEnd();
                }

                // The view needs to scroll to the nearest boundary on the
                // next layout change so that it adheres to the maximum and
                // minimum allowed scroll x and y.
                _scrollToNearestBoundaryOnLayoutChange = true;
            } else {
                consumed = false;
            }
        }

        return consumed;
    }

    public void setScalingEnabled(boolean enable) {
        _enableScaling.set(enable);
    }


    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // If scaling is disabled, mark the transaction so the following scale events are ignored.
        boolean begin = false;
        if (!_enableScaling.get()) {
            _scaleTransactionStarted = true;
        } else {
            if (!_gestureActive) {
            }

            //Reset scrolling direction before scrolling due to the changing visible areas during
            //scaling
            resetScrollDirection();

            DpsLog.d(DpsLogCategory.GESTURE, "SCROLLVIEW2D starting Scale: Focus [%f, %f]; scroll: [%d, %d].",
                    detector.getFocusX(), detector.getFocusY(), getScrollX(), getScrollY());

            //Mark the focus location and current scroll location.
            _scrollContent.setOnScaleBeginFocus(detector.getFocusX(), detector.getFocusY(), getScrollX(), getScrollY());

            _forceConsumption = GestureConsumption.SELF;
            begin = true;
        }
        return begin;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        boolean consumed = false;
        if (_scaleTransactionStarted) {


        } else {
            consumed = true;
            if (!_gestureActive) {
            }
            float newScale = _scale * detector.getScaleFactor();
            scaleTo(newScale, _enforceScrollLimitsWhileScaling.get());
            _forceConsumption = GestureConsumption.SELF;
        }

        return consumed;
    }

    /**
     * Scales to the specified scaling factor, clamped to the scaling limits, keeping the
     * scale focus location in place.
     *
     * @param newScale         The desired new scaling factor.
     * @param enforceScrolling If true, the scroll position is adjusted to the scroll limits on the next layout change.
     */
    private void scaleTo(float newScale, boolean enforceScrolling) {
        boolean onZoomOut = newScale < _scale;

        //Store the new scale as the current overall scale
        _scale = Math.min(Math.max(_minScalingFactor, newScale), _maxScalingFactor);

        //Calculate the child scaling factor and set the scale in the content view.
        _childScale = _parentScale * _scale;
        _scrollContent.setCurrentScale(_childScale);

        // Set the scroll location so that the scale is focused on the pointer location,
        // either now or on the next layout change when scroll limits are enforced.
        if (enforceScrolling) {
            _scrollToNearestBoundaryOnLayoutChange = true;
            // When zooming out while against the maximum scrolling boundary,
            // stay at the maximum scrolling boundary.
            _onLayoutChangeScrollX = (!onZoomOut || getScrollX() < _maxContentScrollX)
                    ? _scrollContent.getOnScaleScrollX()
                    : Integer.MAX_VALUE;
            _onLayoutChangeScrollY = (!onZoomOut || getScrollY() < _maxContentScrollY)
                    ? _scrollContent.getOnScaleScrollY()
                    : Integer.MAX_VALUE;
        } else {
            scrollTo(_scrollContent.getOnScaleScrollX(), _scrollContent.getOnScaleScrollY());
        }


        //Transform the unscaled snapping intervals.
        _horizontalScaledSnappingInterval = Math.round(_horizontalUnscaledSnappingInterval * _childScale);
        _verticalScaledSnappingInterval = Math.round(_verticalUnscaledSnappingInterval * _childScale);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTransactionStarted) {
            //Reset the flag.
            _scaleTransactionStarted = false;
        } else {
            if (!_gestureActive) {
            }
            updateGestureStartVariables();
            _scrollContent.onScaleEnd();
        }
    }

    @Override
    public void onCancel() {
        if (_gestureActive) {
            //Scroll back to the location that the view was in at the start of the gesture.
            scrollTo(_onDownScrollPosition.x, _onDownScrollPosition.y);
            _forceConsumption = GestureConsumption.UNDECIDED;
        }
    }

    public View getView() {
        return this;
    }


    /**
     * Interface that contains methods for detecting a single tap or a double tap.
     */
    public interface ScrollView2DGestureListener {
        /**
         * Listens for double tap events.
         *
         * @param event the motion event of the double tap
         *
         * @return True if the event was consumed, false otherwise.
         */
        boolean onDoubleTap(MotionEvent event);

        /**
         * Listens for single tap events.
         *
         * @param event the motion event of the single tap
         *
         * @return True if the event was consumed, false otherwise.
         */
        boolean onSingleTapConfirmed(MotionEvent event);
    }

    /**
     * Types of scrolling boundary region points.
     */
    public enum ViewportRegion {
        TOP, //The entire top boundary.
        TOP_CONTENT_ONLY, //Top boundary of the content only.
        BOTTOM,  //The entire bottom boundary.
        BOTTOM_CONTENT_ONLY, //Bottom boundary of the content only.
        LEFT, //The entire Left boundary.
        LEFT_CONTENT_ONLY, //Left boundary of the content only.
        RIGHT, //The entire Right boundary.
        RIGHT_CONTENT_ONLY, //Right boundary of the content only.
        INNER_HORIZONTAL, //The horizontal regions internal to the view area.
        INNER_VERTICAL //The vertical regions internal to the view area.
    }

    /**
     * Scrolling directions.
     */
    public enum Direction {
        NONE, UP, DOWN, LEFT, RIGHT, NEAREST_VERTICAL, NEAREST_HORIZONTAL
    }

    // Supported snapping types.
    public enum SnappingType {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY,
        HORIZONTAL_AND_VERTICAL
    }

    /**
     * Types of overscroll for the view
     */
    public enum OverscrollType {NONE, DISTANCE_HALF}

    /*
     * Defines the types of consumption ownership on gestures
     */
    private enum GestureConsumption {UNDECIDED, SELF, PARENT, UNBOUNDED}

    /*
     * Used to capture where the view stopped scrolling at a boundary, so a scroll
     * back into bounds can be processed.
     */
    public static class ExitPoint {
        public Integer x = null;
        public Integer y = null;
        public Direction xDirection = Direction.NONE;
        public Direction yDirection = Direction.NONE;

        public boolean isActive() {
            return x != null || y != null;
        }

        public void clear() {
            y = x = null;
        }
    }

    /**
     * Inner content view that scales and lays out the scrolled children.
     */
    class ScrollView2DContent extends ViewGroup {
        // The current scale of the view (and its children) relative to the parent.
        private float _contentCurrentScale = 1.0f;

        // The scale of the content when the last scale transaction ended
        private float _contentAnchorScale = 1.0f;

        // The x scroll location at the time that scale begins
        private float _onScaleBeginScrollX = 0;

        // The y scroll location at the time that scale begins
        private float _onScaleBeginScrollY = 0;

        /*
         * Pivot coordinates used for scaling.  The pivot coordinates will
         * keep the specified point in the same location on the screen
         * if the scale changes.
         */
        private float _onScaleBeginPivotX = 0;
        private float _onScaleBeginPivotY = 0;


        // Indicates whether the scale transaction is ending in this content view
        private final AtomicBoolean _scaleEnded = new AtomicBoolean(false);

        /**
         * Constructs an instance of this class using the specified context.
         *
         * @param context The context for the view group.
         */
        public ScrollView2DContent(Context context) {
            super(context);

            // After a scale transaction ends, update the scaling of the child views on the next layout change.
            this.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View root, int left, int top, int right, int bottom, int oldl,
                                           int oldt, int oldr, int oldb) {
                    if (_scaleEnded.getAndSet(false)) {
                        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onLayoutChange: scaleViews(true)");
                        updateViewportRect();
                        scaleViews(true);
                    }
                }
            });
        }

        /**
         * Gets the scaled width for the entire content being scrolled.
         *
         * @return the scaled width in pixels.
         */
        public int getScaledContentWidth() {
            return Math.round(getScaledChunkWidth() * _horizontalChunkCount);
        }

        /**
         * Gets the scaled width of a chunk (view).
         *
         * @return the scaled width in pixels.
         */
        public int getScaledChunkWidth() {
            return Math.round(_horizontalChunkSize * _contentCurrentScale);
        }

        /**
         * Gets the scaled height for the entire content being scrolled.
         *
         * @return the scaled height in pixels.
         */
        public int getScaledContentHeight() {
            return Math.round(getScaledChunkHeight() * _verticalChunkCount);
        }

        /**
         * Gets the scaled height of a chunk (view).
         *
         * @return the scaled height in pixels.
         */
        private int getScaledChunkHeight() {
            return Math.round(_verticalChunkSize * _contentCurrentScale);
        }

        /**
         * Gets the scaled y position relative to the unscaled position.
         *
         * @param y The unscaled y position.
         *
         * @return The scaled y position.
         */
        public int getScaledScrollY(int y) {
            return getScaledScrollPosition(_verticalChunkSize, y);
        }

        /**
         * Gets the scaled x position relative to the unscaled position.
         *
         * @param x The unscaled x position.
         *
         * @return The scaled x position.
         */
        public int getScaledScrollX(int x) {
            return getScaledScrollPosition(_horizontalChunkSize, x);
        }

        /**
         * Gets the scaled location relative to the unscaled position.
         *
         * @param intervalSize  The horizontal or vertical interval size.
         * @param unscaledValue The position to convert.
         *
         * @return The scaled position, computed from the scaled chunk in which the position
         * occurs and the scaled offset within that chunk.
         */
        private int getScaledScrollPosition(int intervalSize, int unscaledValue) {
            int scaledPosition = 0;

            // If the interval has a valid size, compute the value for the interval
            // index in which the value occurs and the offset within the interval.
            if (intervalSize == 0) {
                scaledPosition = Math.round(unscaledValue * _childScale);
            } else {
                int interval = unscaledValue / intervalSize;
                int relativePosition = unscaledValue % intervalSize;
                scaledPosition = interval * Math.round(intervalSize * _childScale)
                        + Math.round(relativePosition * _childScale);
            }

            return scaledPosition;
        }

        /**
         * Gets the unscaled y location for the specified scaled value.
         *
         * @param y The scaled y location.
         *
         * @return The unscaled y location.
         */
        public int getUnscaledScrollY(int y) {
            float heightRatio = (float) y / getScaledChunkHeight();
            return Math.round(_verticalChunkSize * heightRatio);
        }

        /**
         * Gets the unscaled x location for the specified scaled value.
         *
         * @param x The scaled x location.
         *
         * @return The unscaled x location.
         */
        public int getUnscaledScrollX(int x) {
            float widthRatio = (float) x / getScaledChunkWidth();
            return Math.round(_horizontalChunkSize * widthRatio);
        }

        /**
         * Adds the specified child, setting its scaling factor first if it is scalable content.
         *
         * @param child  The view to add.
         * @param index  The index where the view will be added.
         * @param params The layout parameters.
         */
        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            if (child instanceof IScalableContent) {
                IScalableContent content = (IScalableContent) child;
                content.setScalingFactor(ScrollView2D.this._anchorScalingFactor, this._contentCurrentScale, ScrollView2D.this._viewportRect, true);
            }
            super.addView(child, index, params);
        }


        /**
         * Scales all content views of this view and requests a new layout.
         *
         * @param isScaleTransactionComplete Indicates whether or not the scale transaction is complete.
         */
        public void scaleViews(boolean isScaleTransactionComplete) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof IScalableContent) {
                    IScalableContent scalableChild = (IScalableContent) child;
                    scalableChild.setScalingFactor(ScrollView2D.this._anchorScalingFactor, _contentCurrentScale, ScrollView2D.this._viewportRect, isScaleTransactionComplete);
                }
            }
            _threadUtils.post(this, _requestLayoutRunnable);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != null) {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    int wSpec = Math.round(_contentCurrentScale * params.width);
                    int hSpec = Math.round(_contentCurrentScale * params.height);

                    child.measure(
                            MeasureSpec.makeMeasureSpec(wSpec, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(hSpec, MeasureSpec.EXACTLY));
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Get the current scaled chunk width and height
            int chunkWidth = Math.round(_contentCurrentScale * ScrollView2D.this._horizontalChunkSize);
            int chunkHeight = Math.round(_contentCurrentScale * ScrollView2D.this._verticalChunkSize);

            // Loop through all child views of the view group.
            int childCount = getChildCount();
            for (int index = 0; index < childCount; index++) {
                View childView = getChildAt(index);
                if (childView.getVisibility() != GONE) {
                    // Verify that all child layout params are of relative layout type.
                    ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
                    if (!(layoutParams instanceof RelativeLayout.LayoutParams)) {
                        throw new IllegalArgumentException("Layout parameters must be of type RelativeLayout.LayoutParams");
                    }

                    RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                    if (ScrollView2D.this._horizontalChunkSize <= 0 || ScrollView2D.this._verticalChunkSize <= 0) {
                        throw new IllegalStateException("Chunk dimensions must be set prior to layout");
                    }

                    float normalizedLeft = (float) rlLayoutParams.leftMargin / ScrollView2D.this._horizontalChunkSize;
                    float normalizedTop = (float) rlLayoutParams.topMargin / ScrollView2D.this._verticalChunkSize;
                    float normalizedRight = ((float) rlLayoutParams.width / ScrollView2D.this._horizontalChunkSize) + normalizedLeft;
                    float normalizedBottom = ((float) rlLayoutParams.height / ScrollView2D.this._verticalChunkSize) + normalizedTop;

                    // Lay out the child at its position in chunk units, scaled to the current chunk size.
                    childView.layout(
                            Math.round(normalizedLeft * chunkWidth),
                            Math.round(normalizedTop * chunkHeight),
                            Math.round(normalizedRight * chunkWidth),
                            Math.round(normalizedBottom * chunkHeight));
                }
            }
        }

        /**
         * Sets the current focus of the content using the specified x, y and scroll positions.
         *
         * @param focusX  The focus x location.
         * @param focusY  The focus y location.
         * @param scrollX The scroll x location.
         * @param scrollY The scroll y location.
         */
        public synchronized void setOnScaleBeginFocus(float focusX, float focusY, float scrollX, float scrollY) {
            // Store the scrolling where the scale begin focus occurred.
            _onScaleBeginScrollX = scrollX;
            _onScaleBeginScrollY = scrollY;

            // Convert the raw screen focus to a position relative to this view.
            int[] origin = new int[2];
            this.getLocationOnScreen(origin);
            _onScaleBeginPivotX = focusX - origin[0];
            _onScaleBeginPivotY = focusY - origin[1];
        }

        /**
         * Sets the current scale of the content view and scales all child views
         * of this view by the specified scale.
         *
         * @param newScale The scale of the view.
         */
        public synchronized void setCurrentScale(float newScale) {
            //Only scale the view if the scale has changed
            if (newScale != _contentCurrentScale) {
                _contentCurrentScale = newScale;

                scaleViews(false);
            }
        }

        /**
         * Called when a scaling transaction has ended.
         */
        public void onScaleEnd() {
            _contentAnchorScale = _contentCurrentScale;

            // Scale the views as complete unless a layout is pending; in either case the
            // views are scaled again as complete on the next layout change.
            boolean isActiveScale = isLayoutRequested();
            scaleViews(!isActiveScale);
            _scaleEnded.set(true);
        }


        /**
         * Gets the scroll x that keeps the scale focus point in place after scaling.
         *
         * @return The value to be used for the scaled scroll x.
         */
        public int getOnScaleScrollX() {
            // Calculate the scroll x that will position the view around the focus point.
            float pivotDelta = _onScaleBeginPivotX - _onScaleBeginScrollX;
            float pivotPosition = _onScaleBeginPivotX * (_contentCurrentScale / _contentAnchorScale);
            return Math.round(pivotPosition - pivotDelta);
        }

        /**
         * Gets the scroll y that keeps the scale focus point in place after scaling.
         *
         * @return The value to be used for the scaled scroll y.
         */
        public int getOnScaleScrollY() {
            float pivotDelta = _onScaleBeginPivotY - _onScaleBeginScrollY;
            float pivotPosition = _onScaleBeginPivotY * (_contentCurrentScale / _contentAnchorScale);
            return Math.round(pivotPosition - pivotDelta);
        }
    }
}
