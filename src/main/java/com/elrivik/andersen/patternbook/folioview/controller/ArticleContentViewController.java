/*
 * Manages one article's content inside a two-dimensional scroll view. It sizes the scroll view
 * from the article's tiles and creates or removes each tile's asset view and its overlay views. It
 * moves that content through focus, in-view, near, far and exit-far states as the memory manager
 * hands it window locations. It keeps the article's ScrollPosition and the scroll view in step in
 * both directions, marking its own updates as the sender so they are not replayed back to the
 * view. Tile state lives in several maps that must change together: assets, reference-counted
 * overlays shared between tiles, loaded-tile markers, ready handlers and the visible set.
 * updateWindowSize must run before setContentLifecycle or addMemoryEstimate, because both read the
 * window's center location, and onLifecycleUpdateStarting resets the per-pass overlay sets they
 * consult.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.Range;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController;
import com.elrivik.andersen.patternbook.content.ContentFactory;
import com.elrivik.andersen.patternbook.content.ContentReadyHandler;
import com.elrivik.andersen.patternbook.content.HtmlAssetView;
import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.content.OnImmediateScreenChangeListener;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.content.overlays.IOverlayDataStore;
import com.elrivik.andersen.patternbook.content.overlays.IOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.OverlayFactory;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.Tile;
import com.elrivik.andersen.patternbook.folioview.view.ScrollView2D;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.model.ScrollPosition;
import com.elrivik.andersen.patternbook.signal.ChangeSignalMessage;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.CollectionUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Serves as the data store its overlays read and write, and as the listener for its own scroll
 * view, so user scrolling flows back into the article model.
 */
public class ArticleContentViewController implements IOverlayDataStore, ScrollView2D.ScrollListener {

	/**
	 * Filled by the application graph injection at the start of the constructor, and null until
	 * then.
	 */
	@Inject AnalyticsFolioController _analyticsFolioController;
	@Inject ContentFactory _contentFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject MemoryManager _memoryManager;
	@Inject OverlayFactory _overlayFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject ViewFactory _viewFactory;

	// stores the data being used by the layout
	private ScrollView2D _scrollView = null;
	/**
	 * Loaded lazily by getArticleTiles; a tile's position in this list is the index used by
	 * ScrollPosition and by the window-location arithmetic.
	 */
	private List<Tile> _articleTiles = null;

	/**
	 * Keyed by tile.index; an entry means createAndPlaceTile has already built that tile's asset
	 * and overlays, and setTileExitFar removes it.
	 */
	private final SparseArray<Tile> _loadedTiles = new SparseArray<>();
	/**
	 * A tile may map to null when the content factory returns nothing; containsKey rather than the
	 * value is what marks the asset as created.
	 */
	private final Map<Tile, IContent> _assetViews = new HashMap<>();
	/**
	 * An overlay listed by several tiles is created once and shared, with OverlayContentRef
	 * counting how many tiles currently hold it.
	 */
	private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<>();
	/**
	 * At most one handler per tile, from registerReadyListeners until unregisterReadyListeners
	 * disables it.
	 */
	private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<>();

	/**
	 * Tiles whose ready handler has called showContent, so their visibility blockers are lifted;
	 * hideContent and unregisterReadyListeners take them out again.
	 */
	private final Set<Tile> _visibleTiles = new HashSet<>();
	/**
	 * Tile indices that were in the visible range at the last scroll-position change, used to work
	 * out which tiles just left the screen.
	 */
	private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();

	/**
	 * Zero means this article is the focused one, and Integer.MAX_VALUE is the unfocused value
	 * used when the controller is disabled.
	 */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;

	/**
	 * Null until the first updateWindowSize call; updateContent treats null as disabled.
	 */
	private WindowSize _windowSize = null;
	/**
	 * After updateWindowSize, holds the inclusive first and last tile index this article may keep
	 * loaded, starting as -1, -1.
	 */
	private final int[] _windowTileRange = new int[]{ -1, -1 };

	/**
	 * Overlay state kept through storeDataForOverlay; it is cleared whenever this article stops
	 * being the focused article.
	 */
	private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();

	/**
	 * getAndResetNamedAnchor consumes the anchor, so it is read once per dispatch and then passed
	 * to every loaded HTML asset of the article.
	 */
	private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
		@Override public void onDispatch(final ChangeSignalMessage<String> message) {
			Object sender = message.getSender();
			if(sender instanceof Article) {
				Article article = (Article)sender;
				final String anchor = article.getAndResetNamedAnchor();
				for(Tile tile : _assetViews.keySet()) {
					final IContent content = _assetViews.get(tile);
					if(content instanceof HtmlAssetView) {
						HtmlAssetView htmlAssetView = (HtmlAssetView)content;
						htmlAssetView.navToNamedAnchor(anchor);
					}
				}
			}
		}
	};

	// instance data
	private final Article _article;
	/**
	 * Both flags come from the folio's current layout policy in the constructor and steer
	 * snapping, focus rounding, lifecycle overrides and which scroll axis is used.
	 */
	private boolean _articleIsSmoothscrolling;
	private boolean _articleIsHorizontal;
	private final Context _context;

	/**
	 * Overlays that have already had a lifecycle call during the current pass; because one overlay
	 * can belong to several tiles, this stops a second tile's call from overriding the first.
	 */
	private final Set<Overlay> _previouslyLoadedOverlays;
	/**
	 * Overlays whose memory has already been counted in the current estimate pass, so shared
	 * overlays are counted once.
	 */
	private final Set<Overlay> _previouslyEstimatedOverlays;

	/**
	 * Reacts to any change of the article's scroll position, whether it comes from this
	 * controller's scroll listener or from elsewhere.
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
			boolean forceUpdateLifecycle = false;
			boolean forceResetScrollAndScale = false;
			final ScrollPosition oldVal = message.getOldValue();
			final ScrollPosition newVal = message.getNewValue();
			// The focus index is taken from the old value so a non-smooth article can tell whether
			// the focus moved to another tile.
			final int focusArticleIndex = oldVal.getFocusIndex();

			// check for immediate visibility changes in case we don't end up updating lifecycle
			if(!oldVal.equalsIntervalIndexWindow(newVal)) {
				handleImmediateVisibilityChange(oldVal, newVal);
			}

			// check options transitions
			switch(newVal.getOptions()) {
				case NONE:
					// check for articles with smooth scrolling disabled (silent scroll vs focus change)
					forceUpdateLifecycle = ((_articleIsSmoothscrolling && !oldVal.equalsIntervalIndexWindow(newVal))
							|| (!_articleIsSmoothscrolling && focusArticleIndex != newVal.getFocusIndex()));
					break;
				case FORCE_LIFECYCLE_UPDATE:
					forceUpdateLifecycle = true;
					break;
				case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
					forceUpdateLifecycle = true;
					forceResetScrollAndScale = true;
					break;
				default:
					DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unrecognized ScrollPositionOptions: %s", newVal.getOptions().toString());
			}

			// force update the lifecycle windows if required
			if(forceUpdateLifecycle) {
				// Invalidating the windows makes the memory manager recompute them, which later
				// calls updateWindowSize and setContentLifecycle again.
				_memoryManager.onLifecycleWindowsInvalidated();
			}

			// if the sender wasn't me, scroll or reset the scroll and scale
			if(message.getSender() != ArticleContentViewController.this) {
				_scrollView.finishAnimation();
				scrollToCurrentPosition();
			}
			// The scale reset runs after the scroll so the new position is shown at default scale.
			if(forceResetScrollAndScale) {
				setContentScaleToDefault();
			}
		}
	};

	private final boolean _isHtmlArticle;

	private final Dimension _scaleHtmlArticlesToFillDimension;

	// methods
	public ArticleContentViewController(
		final Article article,
		final Context context,
		final int distanceFromFocusArticle,
		final boolean visibleToUser,
		final float mainContentScaleFactor,
		final Dimension scaleHtmlArticlesToFillDimension
	) {
		// Injection must come first, because the fields set below use _folioViewUtils.
		if(article != null && context != null) {
			MainApplication.getApplication().getApplicationGraph().inject(this);
			_article = article;
			_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
			_articleIsHorizontal = (_folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL);
			_context = context;
			_distanceFromFocusArticle = distanceFromFocusArticle;
			_visibleToUser = visibleToUser;
			_previouslyLoadedOverlays = new HashSet<>();
			_previouslyEstimatedOverlays = new HashSet<>();

			_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
			_isHtmlArticle = _folioViewUtils.isCurrentArticleHTML(_article);

			// initContentViews reads the flags and dimension set above; signal handlers are added
			// last so no dispatch reaches a half-built controller.
			initContentViews(mainContentScaleFactor);
			addSignalHandlers();
		}
		else {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
	}

	/**
	 * Builds the scroll view once per controller, then sizes it, scrolls it to the model position
	 * and applies the initial focus and visibility.
	 */
	private void initContentViews(final float mainContentScaleFactor) {

		// create scroll view
		_scrollView = _viewFactory.createScrollView(_context);

		// set scroll listener
		_scrollView.addScrollListener(this);

		// HTML articles turn off pinch scaling and double-tap zoom.
		if(_isHtmlArticle) {
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
		}

		// set scroll dimension and scroll behavior
		setScrollDimensionsAndScrollBehavior(mainContentScaleFactor);
		scrollToCurrentPosition();
		// force is true because the constructor already stored the same distance and visibility,
		// and without it no focus or visibility calls would run.
		setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
	}

	/**
	 * Only asks the memory manager to recompute lifecycles when a window size has been assigned
	 * and at least one of its locations is enabled.
	 */
	void updateContent() {
		// note that the controller is enabled if at least one window location is enabled
		if(_windowSize != null && _windowSize.containsEnabledWindowLocation()) {
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	}

	private void addSignalHandlers() {
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
		_article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
	}

	private void removeSignalHandlers() {
		_article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
		_article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}

	/**
	 * Non-forcing form used by outside callers; unchanged values cause no focus or unfocus calls.
	 */
	void setDistanceFromFocusArticle(final int distanceFromFocusArticle, final boolean visibleToUser) {
		setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser, false);
	}

	/**
	 * Sends unfocus when leaving distance 0 and focus when reaching it. For example, 0 to 2
	 * unfocuses every loaded asset and overlay and clears the overlay data store, 3 to 0 focuses
	 * them, and 2 to 3 only stores the value.
	 */
	private void setDistanceFromFocusArticle(
		final int distanceFromFocusArticle,
		final boolean visibleToUser,
		final boolean force
	) {
		// set the info
		if(distanceFromFocusArticle != _distanceFromFocusArticle || force) {
			if(_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) {
				// unfocus!
				for(Tile tile : getArticleTiles()) {
					IContent content = _assetViews.get(tile);
					if(content != null) {
						content.getLifecycleDelegate().onUnfocus();
					}
					// An overlay listed by several tiles receives the call once for each tile that
					// lists it.
					for(Overlay overlay : tile.overlays) {
						OverlayContentRef ref = _overlayViews.get(overlay);
						if(ref != null && ref.content != null) {
							ref.content.getLifecycleDelegate().onUnfocus();
						}
					}
				}
				_overlayDataStore.clear();
			}
			_distanceFromFocusArticle = distanceFromFocusArticle;
			// Focus calls reach only content already loaded; content created later is focused in
			// createAndPlaceTileAsset and createAndPlaceOverlay.
			if(distanceFromFocusArticle == 0) {
				// focus!
				for(Tile tile : getArticleTiles()) {
					IContent content = _assetViews.get(tile);
					if(content != null) {
						content.getLifecycleDelegate().onFocus();
					}
					for(Overlay overlay : tile.overlays) {
						OverlayContentRef ref = _overlayViews.get(overlay);
						if(ref != null && ref.content != null) {
							ref.content.getLifecycleDelegate().onFocus();
						}
					}
				}
			}
		}

		// set visibility
		setImmediateVisibility(visibleToUser, force);
	}

	/**
	 * Starts a new lifecycle pass, so each overlay can again receive one lifecycle call and be
	 * counted once.
	 */
	void onLifecycleUpdateStarting() {
		_previouslyLoadedOverlays.clear();
		_previouslyEstimatedOverlays.clear();
	}

	/**
	 * Lets the window size claim the tile range around the focus index, within 0 to the last tile,
	 * and stores the window for getTileIndex. Any loaded tile outside the resulting range is
	 * unloaded right away.
	 */
	void updateWindowSize(final WindowSize windowSize) {
		int focusIndex = _article.getScrollPosition().getFocusIndex();

		List<Tile> tiles = getArticleTiles();
		int highestIndex = tiles.size() - 1;
		if(_articleIsHorizontal) {
			windowSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, 0, highestIndex);
		}
		else {
			windowSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, 0, highestIndex);
		}
		_windowSize = windowSize;

		// Copies the keys first, because setTileExitFar removes entries from _loadedTiles while
		// the loop runs.
		Set<Tile> tileSet = CollectionUtils.sparseArrayToSet(_loadedTiles);
		for(Tile tile : tileSet)
		{
			// The bounds check uses the tile's position in the list, matching how _windowTileRange
			// is computed.
			int tileIndex = tiles.indexOf(tile);
			if(tileIndex < _windowTileRange[0] || tileIndex > _windowTileRange[1]) {
				setTileExitFar(tile);
			}
		}
	}

	/**
	 * Adds the memory cost of one window location's tile and its overlays to the memory manager,
	 * and returns false when it does not fit. A location that maps to no tile returns true, since
	 * there is nothing to count. The tile is created here so that its content exists to be
	 * measured.
	 */
	boolean addMemoryEstimate(WindowLocation location) {
		List<Tile> tiles = getArticleTiles();
		int tileIndex = getTileIndex(location);
		if(tileIndex >= 0 && tileIndex < tiles.size()) {
			Tile tile = tiles.get(tileIndex);
			IContentLifecycle.LifecycleState lifecycleState = location.getLifecycleState();

			createAndPlaceTile(tile);
			IContent content = _assetViews.get(tile);
			if(content != null) {
				// On rejection, the asset's entry is taken back out before reporting failure.
				if(!_memoryManager.addContent(content, location, lifecycleState)) {
					_memoryManager.removeContent(content, location, lifecycleState);
					return false;
				}
			}

			List<Overlay> overlaysAdded = new ArrayList<>();
			boolean success = true;

			// Overlays already counted earlier in this pass, for example through a neighbouring
			// tile, are skipped.
			for(Overlay overlay : tile.overlays) {
				if(_previouslyEstimatedOverlays.contains(overlay)) {
					continue;
				}
				overlaysAdded.add(overlay);
				OverlayContentRef ref = _overlayViews.get(overlay);
				if(ref != null && ref.content != null) {
					if(!_memoryManager.addContent(ref.content, location, lifecycleState)) {
						success = false;
						break;
					}
				}
			}

			// Overlays are marked as counted only once all of them fit, so a failed attempt leaves
			// none of them marked.
			if(success) {
				for(Overlay overlay : overlaysAdded) {
					_previouslyEstimatedOverlays.add(overlay);
				}
			}
			else {
				// Rolls back the overlay contents added in this call before reporting failure.
				for(Overlay overlay : overlaysAdded) {
					OverlayContentRef ref = _overlayViews.get(overlay);
					if(ref != null && ref.content != null) {
						_memoryManager.removeContent(ref.content, location, lifecycleState);
					}
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Applies a lifecycle state to the tile behind a window location, with overrides that can
	 * raise it to IN_VIEW, and logs locations that map to no tile.
	 */
	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
		List<Tile> tiles = getArticleTiles();
		int focusIndex = _article.getScrollPosition().getFocusIndex();
		int tileIndex = getTileIndex(location);
		WindowLocation centerWindowLocation = _windowSize.getCenterLocation();

		// -1 is getTileIndex's result for a location on the cross axis of the article; any other
		// out-of-range value means the offset from the focus tile runs past either end of the tile
		// list.
		if(tileIndex == -1) {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE,
					"Article %d: Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
					_article.getIndex(), focusIndex, location, lifecycleState, centerWindowLocation);
		}
		else if(tileIndex < 0 || tileIndex >= tiles.size()) {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE,
					"Article %d: Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
					_article.getIndex(), tileIndex, focusIndex, location, lifecycleState, centerWindowLocation);
		}
		else {
			Tile tile = tiles.get(tileIndex);

			// Example: a focused smooth-scrolling article showing tiles 2 to 3 gets IN_VIEW for
			// tile 3 even when its location asked for NEAR, because part of that tile is on
			// screen.
			if(_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 && tileIndex >= _article.getScrollPosition().getFirstIndex() && tileIndex <= _article.getScrollPosition().getLastIndex()) {
				// in a focused smooth scrolling article, tiles within the visible index range are kept IN_VIEW
				DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE,
						"Article %d: Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling",
						_article.getIndex(), tileIndex);
				lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
			}
			else {
				// the IN_VIEW window location always gets the IN_VIEW state
				if(location == WindowLocation.IN_VIEW) {
					lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
				}
			}
			// Creation happens inside setTileLifecycleState for every state except OUTSIDE and
			// EXIT_FAR.
			setTileLifecycleState(tile, lifecycleState, location);
		}
	}

	// maps a window location to a tile index of this article, -1 if there is none
	private int getTileIndex(WindowLocation location) {
		int ret = -1;
		int focusIndex = _article.getScrollPosition().getFocusIndex();
		WindowLocation centerLocation = _windowSize.getCenterLocation();

		switch(location) {
			case IN_VIEW:
				ret = focusIndex;
				break;
			case FAR_DOWN:
			case FAR_UP:
			case NEAR_DOWN:
			case NEAR_UP:
				if(!_articleIsHorizontal) {
					// Locations on the article's scroll axis are offset from the focus tile; on a
					// horizontal article these four give -1.
					ret = focusIndex + (location.getDistanceFromInView() - centerLocation.getDistanceFromInView());
				}
				break;
			case FAR_LEFT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case NEAR_RIGHT:
				if(_articleIsHorizontal) {
					ret = focusIndex + (location.getDistanceFromInView() - centerLocation.getDistanceFromInView());
				} else if(_windowSize.getCenterLocation() == location) {
					ret = focusIndex;
				}
				break;
			default:
				throw new IllegalArgumentException("Unhandled window location " + location);
		}

		return ret;
	}

	/**
	 * IN_VIEW, NEAR and FAR first make sure the tile exists; OUTSIDE and EXIT_FAR both unload it,
	 * and other states do nothing.
	 */
	private void setTileLifecycleState(Tile tile, IContentLifecycle.LifecycleState lifecycleState, WindowLocation location) {
		switch(lifecycleState) {
			case IN_VIEW:
				createAndPlaceTile(tile);
				setTileInView(tile);
				break;
			case NEAR:
				createAndPlaceTile(tile);
				setTileNear(tile, location);
				break;
			case FAR:
				createAndPlaceTile(tile);
				setTileFar(tile, location);
				break;
			case OUTSIDE:
			case EXIT_FAR:
				setTileExitFar(tile);
				break;
			default:
				// ignore
				break;
		}
	}

	/**
	 * Non-forcing form; nothing happens unless visibility actually changes.
	 */
	void setImmediateVisibility(boolean visibleToUser) {
		setImmediateVisibility(visibleToUser, false);
	}

	/**
	 * Walks the visible range from the model's first to last index, capped at the tile count.
	 * Becoming visible creates any missing tile and then sends enter; becoming hidden sends exit
	 * only to tiles that are loaded.
	 */
	private void setImmediateVisibility(boolean visibleToUser, boolean force) {
		if(_visibleToUser != visibleToUser || force) {
			_visibleToUser = visibleToUser;

			ScrollPosition scrollPosition = _article.getScrollPosition();
			int tileIndex = scrollPosition.getFirstIndex();
			int lastIndex = scrollPosition.getLastIndex();

			List<Tile> tiles = getArticleTiles();

			if(_visibleToUser) {
				while(tileIndex <= lastIndex && tileIndex < tiles.size()) {
					Tile tile = tiles.get(tileIndex);
					if(_loadedTiles.get(tileIndex) == null) {
						createAndPlaceTile(tile);
					}
					tileImmediateScreenEnter(tile);
					tileIndex++;
				}
			}
			else {
				while(tileIndex <= lastIndex && tileIndex < tiles.size()) {
					Tile tile = tiles.get(tileIndex);
					if(_loadedTiles.get(tileIndex) != null) {
						tileImmediateScreenExit(tile);
					}
					tileIndex++;
				}
			}
		}
	}

	/**
	 * Signal handlers are removed first so no position change arrives mid-teardown. Windows are
	 * disabled, the article is unfocused and hidden through Integer.MAX_VALUE, every tile is
	 * unloaded and the scale is reset.
	 */
	void removeContentAndDisableController() {
		removeSignalHandlers();
		if(_windowSize != null) {
			_windowSize.setLocationsToDisabled();
		}
		setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
		unloadAndRemoveAllTiles();
		setContentScaleToDefault();
	}

	/**
	 * Counterpart of removeContentAndDisableController; tiles come back through later lifecycle
	 * updates, not here.
	 */
	void enableController() {
		addSignalHandlers();
		scrollToCurrentPosition();
	}

	public void setContentScaleToDefault() {
		if(_scrollView != null) {
			_scrollView.setScaleToDefault();
		}
	}

	// method to get article tiles - either lazy loads from FolioViewUtils or returns locally stored list
	List<Tile> getArticleTiles() {
		// Fetched once and cached, so a layout change needs a new controller to take effect.
		if(_articleTiles == null) {
			_articleTiles = _folioViewUtils.getCurrentArticleTiles(_article);
		}
		return _articleTiles;
	}

	// method to apply configuration and scale
	private void setScrollDimensionsAndScrollBehavior(float mainContentScaleFactor) {
		// get article dimension
		final Dimension articleDimension;

		// html content may be scaled to fill the dimensions of its container
		if(_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
			// The fill dimension replaces the article's own dimensions only for HTML articles.
			articleDimension = _scaleHtmlArticlesToFillDimension;
		}
		else {
			articleDimension = _folioViewUtils.getCurrentArticleDimensions(_article);
		}


		final LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(_article);
		List<Tile> tiles = getArticleTiles();

		// get overall article size based on layout type
		final int overallArticleWidth, overallArticleHeight, numPossibleHorizontalPages, numPossibleVerticalPages;

		// find article width and height depending on layout type.
		// horizontal: width is the sum of the tile widths
		// vertical: height is the sum of the tile heights
		if(layoutPolicy == LayoutType.HORIZONTAL) {
			overallArticleHeight = articleDimension.height;
			numPossibleVerticalPages = 1;

			// html content may be scaled to fill the dimensions of its container
			if(_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
				// With a fill dimension, every tile counts as one fill-width page, so the width is
				// that width times the tile count.
				overallArticleWidth = (articleDimension.width * tiles.size());
			}
			else {
				int width = 0;
				for(Tile tile : tiles) {
					width += tile.bounds.width();
				}
				overallArticleWidth = width;
			}
			numPossibleHorizontalPages = tiles.size();
		}
		else {
			overallArticleWidth = articleDimension.width;
			numPossibleHorizontalPages = 1;

			// html content may be scaled to fill the dimensions of its container
			if(_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
				overallArticleHeight = (articleDimension.height * tiles.size());
			}
			else {
				int height = 0;
				for(Tile tile : tiles) {
					height += tile.bounds.height();
				}
				overallArticleHeight = height;
			}
			numPossibleVerticalPages = tiles.size();

			// turn off "bounce" for vertical articles
			_scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
		}

		final float horizontalPages = Math.min(
				overallArticleWidth / ((float)articleDimension.width),
				(float)numPossibleHorizontalPages);
		final float verticalPages = Math.min(
				overallArticleHeight / ((float)articleDimension.height),
				(float)numPossibleVerticalPages);

		// Set snapping based on layout type. Snapping is off when smooth scrolling.
		// Horizontal layouts get left/right and vertical layouts get up/down.
		final ScrollView2D.SnappingType snapping;
		// Smooth-scrolling articles stop anywhere, while others snap page by page along their
		// layout axis.
		if(_articleIsSmoothscrolling) {
			snapping = ScrollView2D.SnappingType.NONE;
		}
		else if(layoutPolicy == LayoutType.HORIZONTAL) {
			snapping = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
		}
		else {
			snapping = ScrollView2D.SnappingType.VERTICAL_ONLY;
		}

		// set the ScrollView properties
		_scrollView.setDimensionsOfScrollableContent(
				snapping,
				articleDimension.width,
				horizontalPages,
				articleDimension.height,
				verticalPages
		);
		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);

		// set the scaling levels and bounds on the ScrollView
		int maxWidth = Math.round(articleDimension.width * mainContentScaleFactor);
		int maxHeight = Math.round(articleDimension.height * mainContentScaleFactor);
		_scrollView.setScalingFactor(
				mainContentScaleFactor,
				mainContentScaleFactor,
				new Rect(0, 0, maxWidth, maxHeight),
				true
		);
	}

	/**
	 * Brings the model's position into line with whole tiles first; updateArticlePosition
	 * publishes with this controller as sender, so the position handler does not scroll again. The
	 * position is read only after that call so the adjusted offset is used.
	 */
	private void scrollToCurrentPosition() {
		updateArticlePosition();

		ScrollPosition scrollPosition = _article.getScrollPosition();
		int scrollOffset = scrollPosition.getPixelOffset();

		// the pixel offset applies to the scroll axis of the article's layout
		int scrollX = (_articleIsHorizontal ? scrollOffset : 0);
		int scrollY = (!_articleIsHorizontal ? scrollOffset : 0);

		_scrollView.scrollToScaledPosition(scrollX, scrollY);
	}

	// Recomputes the focus index from the pixel offset and updates the article's scroll position,
	// with this controller as the signal sender.
	private void updateArticlePosition() {
		// Computes the focus index as pixel offset divided by the folio's page length along the
		// scroll axis. Smooth articles round up once more than half of the next tile shows: with a
		// length of 1024 and offset 1600, the remainder 576 is over 512, giving index 2.
		int pixelOffset;

		// current scroll position from model
		ScrollPosition scrollPosition = _article.getScrollPosition();
		int scrollOffset = scrollPosition.getPixelOffset();

		// tile length along the scroll axis
		Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
		int tileLength = folioDimension.width; // horiz
		if (!_articleIsHorizontal) {
			tileLength = folioDimension.height; // vert
		}

		// dirtyHack forces the new position to be published even when the recomputed index equals
		// the old one, so the realigned offset reaches the model.
		boolean dirtyHack = false;

		// when not smooth scrolling and the offset doesn't point at the focus tile, realign the offset
		if(!_articleIsSmoothscrolling && scrollOffset / tileLength != scrollPosition.getFocusIndex()) {
			// Example for a vertical 768 by 1024 folio with focus 1 and offset 2100: 2100/1024 is
			// 2, not 1, so the offset becomes (2100/768)*1024 = 2048.
			pixelOffset = (scrollOffset / (!_articleIsHorizontal ? folioDimension.width : folioDimension.height)) * tileLength;
			dirtyHack = true;
		}
		else {
			pixelOffset = scrollOffset;
		}

		int newIndex = pixelOffset / tileLength + (_articleIsSmoothscrolling && ((pixelOffset % tileLength) > (tileLength/2)) ? 1 : 0);
		final int tileCount = _folioViewUtils.getCurrentArticleTiles(_article).size();
		// Clamped so an offset past the end still selects the last tile.
		newIndex = Math.min(newIndex, tileCount - 1);

		if(scrollPosition.getFocusIndex() != newIndex || dirtyHack) {
			// First and last are widened to include the new focus tile so it stays inside the
			// visible range.
			ScrollPosition newScrollPosition = new ScrollPosition(
				pixelOffset,
				Math.min(scrollPosition.getFirstIndex(), newIndex),
				Math.max(scrollPosition.getLastIndex(), newIndex),
				newIndex
			);
			_article.setScrollPosition(newScrollPosition, this, false);
		}
	}

	@Override
	public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
		int firstIndex = 0;
		int lastIndex = 0;
		int offset = 0;

		if(_articleIsHorizontal) {
			firstIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
			lastIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
			offset = l;
		}
		else {
			firstIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
			lastIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
			offset = t;
		}

		// Guards against an inverted range by collapsing it onto the last index.
		if(firstIndex > lastIndex) {
			firstIndex = lastIndex;
		}

		int focusIndex = _article.getScrollPosition().getFocusIndex();
		if(firstIndex >= focusIndex && lastIndex > focusIndex) {
			focusIndex = firstIndex;
		}
		else if(firstIndex < focusIndex && lastIndex <= focusIndex) {
			focusIndex = lastIndex;
		}
		ScrollPosition scrollPosition = new ScrollPosition(offset, firstIndex, lastIndex, focusIndex);

		// Sent with this controller as sender, so the position handler skips scrolling the view
		// back.
		_article.setScrollPosition(scrollPosition, this, false);
	}

	/**
	 * Compares the old visible set with the new range. Example: going from 2..3 to 3..4 sends
	 * enter to tile 4 and exit to tile 2, and tile 3 is left alone. The set is cloned before it is
	 * cleared, because the clone keeps the indices that may have just exited.
	 */
	private void handleImmediateVisibilityChange(final ScrollPosition oldVal, final ScrollPosition newVal) {
		// unreload or reload the visible tiles based on position information
		Set<Integer> lastVisible = (Set<Integer>)_lastVisibleWindowSet.clone();
		Range<Integer> oldRange = Range.closed(oldVal.getFirstIndex(), oldVal.getLastIndex());
		_lastVisibleWindowSet.clear();
		List<Tile> tiles = getArticleTiles();
		int i = newVal.getFirstIndex();
		int lastIndex = newVal.getLastIndex();

		while(i <= lastIndex) {
			// transfer tile from exit to visible if needed
			lastVisible.remove(i);
			_lastVisibleWindowSet.add(i);

			// only handle "new" tiles. old tiles are already set to visible.
			if(!oldRange.contains(i)) {
				Tile tile = tiles.get(i);

				if(_loadedTiles.get(i) == null) {
					createAndPlaceTile(tile);
				}
				tileImmediateScreenEnter(tile);
			}
			i++;
		}

		// fire off the exit method for tiles that are no longer visible
		for(Integer exitIndex : lastVisible) {
			Tile tile = tiles.get(exitIndex);

			if(_loadedTiles.get(exitIndex) != null) {
				tileImmediateScreenExit(tile);
			}
		}
	}

	// tile creation/deletion/refresh
	private void createAndPlaceTileOverlays(final Tile tile) {
		// Walks the overlays from last to first, inserting each at the child index of the one
		// placed before it, so overlays earlier in the list end up beneath later ones. The last
		// overlay goes on top when addIndex is -1, and a failed creation keeps the previous
		// insertion point.
		int zIndex = tile.overlays.size() - 1;
		int addIndex = -1;
		while(zIndex >= 0) {
			Overlay overlay = tile.overlays.get(zIndex);
			int result = createAndPlaceOverlay(_article, overlay, addIndex);
			if(result != -1) {
				addIndex = result;
			}
			zIndex--;
		}
	}

	/**
	 * Does nothing when a fill dimension is set for a non-HTML article. Otherwise _loadedTiles
	 * makes repeated calls harmless, and the asset is added before the overlays.
	 */
	private void createAndPlaceTile(final Tile tile) {
		// html content may be scaled to fill the dimensions of its container
		if(_scaleHtmlArticlesToFillDimension == null || _isHtmlArticle) {
			if(_loadedTiles.get(tile.index) == null) {
				createAndPlaceTileAsset(_article, tile);
				createAndPlaceTileOverlays(tile);
				_loadedTiles.put(tile.index, tile);
			}
		}
	}

	/**
	 * Moves the tile's asset to IN_VIEW and passes the asset to analytics. An overlay is repeated
	 * if this pass has not reached it yet or it is not yet IN_VIEW, so a shared overlay first
	 * reached as NEAR is raised. Registers the ready handler last.
	 */
	private void setTileInView(final Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s",
				_article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		// get content and call
		IContent content = _assetViews.get(tile);
		if(content != null) {
			content.getLifecycleDelegate().onInView();
		}

		// analytics
		_analyticsFolioController.updateAnalyticsContentInformation(_article, _isHtmlArticle, content);

		// get overlays and call view
		for(Overlay overlay : tile.overlays) {
			OverlayContentRef ref = _overlayViews.get(overlay);
			// With a missing ref the overlay is still marked as handled, so later tiles in the
			// pass skip it.
			if(!_previouslyLoadedOverlays.contains(overlay) || ref == null || ref.content == null
					|| ref.content.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
				if(ref != null && ref.content != null) {
					ref.content.getLifecycleDelegate().onInView();
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}

		// register ready listeners
		registerReadyListeners(tile, WindowLocation.IN_VIEW);
	}

	/**
	 * Sends NEAR with the location's sub-priority to the asset, and to each overlay that no other
	 * tile has handled this pass.
	 */
	private void setTileNear(final Tile tile, final WindowLocation location) {
		// extract priority
		int priority = location.getSubPriorityWithinWindow();

		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
				_article.getId(), _article.getIndex(), tile.index, location, tile.content.uri, priority);

		// get content and call
		IContent content = _assetViews.get(tile);
		if(content != null) {
			content.getLifecycleDelegate().onNear(priority, location);
		}

		// get overlays and call view
		for(Overlay overlay : tile.overlays) {
			// An overlay handled earlier in this pass, for instance IN_VIEW through another tile,
			// keeps that state.
			if(_previouslyLoadedOverlays.contains(overlay)) {
				continue;
			}

			OverlayContentRef ref = _overlayViews.get(overlay);
			if(ref != null) {
				ref.content.getLifecycleDelegate().onNear(priority, location);
			}
			_previouslyLoadedOverlays.add(overlay);
		}

		// register ready listeners
		registerReadyListeners(tile, location);
	}

	/**
	 * Same flow as setTileNear with the FAR state.
	 */
	private void setTileFar(final Tile tile, final WindowLocation location) {
		// extract priority
		int priority = location.getSubPriorityWithinWindow();

		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
				_article.getId(), _article.getIndex(), tile.index, location, tile.content.uri, priority);

		// get content and call
		IContent content = _assetViews.get(tile);
		if(content != null) {
			content.getLifecycleDelegate().onFar(priority, location);
		}

		// get overlays and call view
		for(Overlay overlay : tile.overlays) {
			if(_previouslyLoadedOverlays.contains(overlay)) {
				continue;
			}

			OverlayContentRef ref = _overlayViews.get(overlay);
			if(ref != null) {
				ref.content.getLifecycleDelegate().onFar(priority, location);
			}
			_previouslyLoadedOverlays.add(overlay);
		}

		// register ready listeners
		registerReadyListeners(tile, location);
	}

	/**
	 * Acts only on tiles whose asset entry exists. The ready handler is disabled first so no show
	 * or hide arrives during removal. Each overlay's count is then lowered, so overlays shared
	 * with other tiles stay.
	 */
	private void setTileExitFar(final Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s",
				_article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		if(_assetViews.containsKey(tile)) {
			// clear ready listeners
			unregisterReadyListeners(tile);

			// remove asset
			removeAndUnloadTileAsset(tile);

			// remove overlays
			for(Overlay overlay : tile.overlays) {
				removeAndUnloadOverlay(overlay);
			}

			// clear loaded tile
			_loadedTiles.remove(tile.index);
		}
	}

	/**
	 * Only content that implements OnImmediateScreenChangeListener is told; other content ignores
	 * immediate screen changes.
	 */
	private void tileImmediateScreenEnter(final Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s",
				_article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		// get content and call
		IContent content = _assetViews.get(tile);
		if(content != null && content instanceof OnImmediateScreenChangeListener) {
			OnImmediateScreenChangeListener oisl = (OnImmediateScreenChangeListener)content;
			oisl.onImmediateScreenEnter();
		}

		// get overlays and call view
		for(Overlay overlay : tile.overlays) {
			OverlayContentRef ref = _overlayViews.get(overlay);
			if(ref != null && ref.content instanceof OnImmediateScreenChangeListener) {
				OnImmediateScreenChangeListener oisl = (OnImmediateScreenChangeListener)ref.content;
				oisl.onImmediateScreenEnter();
			}
		}
	}

	/**
	 * Exit counterpart of tileImmediateScreenEnter, with the same filtering.
	 */
	private void tileImmediateScreenExit(final Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s",
				_article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		// get content and call
		IContent content = _assetViews.get(tile);
		if(content != null && content instanceof OnImmediateScreenChangeListener) {
			OnImmediateScreenChangeListener oisl = (OnImmediateScreenChangeListener)content;
			oisl.onImmediateScreenExit();
		}

		// get overlays and call view
		for(Overlay overlay : tile.overlays) {
			OverlayContentRef ref = _overlayViews.get(overlay);
			if(ref != null && ref.content instanceof OnImmediateScreenChangeListener) {
				OnImmediateScreenChangeListener oisl = (OnImmediateScreenChangeListener)ref.content;
				oisl.onImmediateScreenExit();
			}
		}
	}

	/**
	 * Keys are copied to an array because setTileExitFar removes entries from _assetViews while
	 * the loop runs. If anything is still registered afterwards, it is logged, its handlers are
	 * disabled and every map is cleared, so the controller ends up empty either way.
	 */
	void unloadAndRemoveAllTiles() {
		// clear overlay states
		_previouslyLoadedOverlays.clear();

		Tile[] tiles = new Tile[_assetViews.size()];
		_assetViews.keySet().toArray(tiles);

		for(Tile tile : tiles) {
			setTileExitFar(tile);
		}

		if(!_assetViews.isEmpty() || !_overlayViews.isEmpty() ||
				_loadedTiles.size() != 0 || !_contentReadyHandlers.isEmpty()
				|| !_visibleTiles.isEmpty()) {
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Article controller failed to cleanup and remove all content. %d / %s - %d/%d/%d/%d/%d",
				_article.getIndex(), _article.getId(), _assetViews.size(), _overlayViews.size(), _loadedTiles.size(),
				_contentReadyHandlers.size(), _visibleTiles.size());

			_assetViews.clear();
			_overlayViews.clear();
			_loadedTiles.clear();
			for(ContentReadyHandler handler : _contentReadyHandlers.values()) {
				handler.setEnabled(false);
			}
			_contentReadyHandlers.clear();
			_visibleTiles.clear();
		}
	}

	/**
	 * Creates the tile's asset once; a null result is stored too, so the factory is not asked
	 * again until the tile is unloaded. Non-HTML assets start behind a visibility blocker that
	 * showContent lifts once the ready handler reports FULL.
	 */
	private void createAndPlaceTileAsset(final Article article, final Tile tile) {
		if(!_assetViews.containsKey(tile)) {
			// get the asset
			IContent content = _contentFactory.contentForTile(article, tile, _context);
			_assetViews.put(tile, content);

			// Register a visibility blocker until the suitable content's "ReadyState" is reached
			if(content != null) {
				if (!_isHtmlArticle) {
					content.getLifecycleDelegate().addVisibilityBlocker(this);
				}

				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
				final View contentView = content.getView();

				// set headings
				int tileIndex = tile.index + 1;
				String slideString = _context.getString(R.string.slide);
				String articleTitle = _article.getTitle();

				if(articleTitle != null && !articleTitle.isEmpty()) {
					articleTitle += ", " + slideString + " " + tileIndex;
				} else {
					articleTitle = slideString + " " + tileIndex;
				}
				contentView.setContentDescription(articleTitle);

				// place asset at the tile's left and top edge; html content may be scaled to fill its container
				RelativeLayout.LayoutParams lp;

				if(_scaleHtmlArticlesToFillDimension == null || !_isHtmlArticle) {
					lp = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
					lp.leftMargin = tile.bounds.left;
					lp.topMargin = tile.bounds.top;
				}
				else {
					lp = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
					lp.leftMargin = tile.bounds.left;
					lp.topMargin = tile.bounds.top;
				}
				// Index 0 keeps the asset beneath every overlay already in the scroll view.
				_scrollView.addView(contentView, 0, lp);

				// make sure asset is focused if we are supposed to be focused!
				if(_distanceFromFocusArticle == 0) {
					if(!content.getLifecycleDelegate().isFocused()) {
						content.getLifecycleDelegate().onFocus();
					}
				}
			}
		}
	}

	/**
	 * Removes the view before sending onExitFar, then drops the map entry whether or not content
	 * was null.
	 */
	private void removeAndUnloadTileAsset(final Tile tile) {
		if(_assetViews.containsKey(tile)) {
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
			// remove view and unload the asset
			IContent content = _assetViews.get(tile);
			if(content != null) {
				_scrollView.removeView(content.getView());
				content.getLifecycleDelegate().onExitFar();
			}
			_assetViews.remove(tile);
		}
	}

	/**
	 * Returns the child index where the overlay's view sits, or -1 when nothing was placed. A
	 * known overlay gets its count raised and its current index returned, so the caller can stack
	 * the next overlay below it.
	 */
	private int createAndPlaceOverlay(
		final Article article,
		final Overlay overlay,
		final int zOrder
	) {
		int addChildIndex = zOrder;

		// Only -1, meaning on top, or a real child index is accepted.
		if(addChildIndex < -1) {
			throw new IllegalArgumentException("Unsupported z level " + zOrder);
		}

		// check if an overlay exists
		if(_overlayViews.containsKey(overlay)) {
			// increment overlay count
			OverlayContentRef ref = _overlayViews.get(overlay);
			ref.refCount++;
			addChildIndex = _scrollView.getContentView().indexOfChild(ref.content.getView());
		}
		else {

			// create the overlay being used by the orientation
			final Orientation orientation = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());
			final IOverlayView content = _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation);

			// make sure there was some content in the last branch...
			if(content != null) {

				// overlays may not be defined for every orientation
				final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);


				// No bounds for the current orientation means the overlay is skipped and not
				// stored, so it will be tried again on a later call.
				if(bounds == null) {
					// no bounds indicates this was an overlay that wasn't defined for this orientation
					DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s",
						overlay.id, orientation.toString());
					addChildIndex = -1;
				}
				else {

					final View contentView = content.getView();

					// Overlays always start behind a blocker, even in HTML articles, unlike tile
					// assets.
					content.getLifecycleDelegate().addVisibilityBlocker(this);

					// place asset
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
					lp.leftMargin = bounds.left;
					lp.topMargin = bounds.top;
					contentView.setLayoutParams(lp);

					// add to scrollview at requested z order. If requested z order is -1, put index at top.
					if(addChildIndex == -1) {
						addChildIndex = _scrollView.getContentView().getChildCount();
					}
					_scrollView.addView(contentView, addChildIndex);

					// make sure overlay is focused if we are supposed to be focused!
					if(_distanceFromFocusArticle == 0) {
						if(!content.getLifecycleDelegate().isFocused()) {
							content.getLifecycleDelegate().onFocus();
						}
					}

					// store the content with a ref count of 1
					OverlayContentRef ref = new OverlayContentRef(content);
					_overlayViews.put(overlay, ref);
				}
			}
			else {
				addChildIndex = -1;
			}
		}
		return addChildIndex;
	}

	/**
	 * Lowers the count and unloads the overlay once no tile holds it. Example: an overlay shared
	 * by two tiles drops to 1 on the first unload and keeps its view, then drops to 0 on the
	 * second and has its view and entry removed before onExitFar.
	 */
	private void removeAndUnloadOverlay(final Overlay overlay) {
		if(_overlayViews.containsKey(overlay)) {
			// get current ref
			OverlayContentRef ref = _overlayViews.get(overlay);
			ref.refCount--;

			// if ref count is 0, we aren't being used by anything and we can unload
			if(ref.refCount < 1) {

				// remove view and unload the asset
				IOverlayView content = ref.content;
				_scrollView.removeView(content.getView());

				// remove from view cache
				_overlayViews.remove(overlay);

				// trigger lifecycle
				content.getLifecycleDelegate().onExitFar();
			}
		}
	}

	/**
	 * Registers once per tile, gathering the asset and the overlay contents present at that
	 * moment. The handler is built with the tile as its data and waits for FULL readiness, then
	 * calls back to show or hide it.
	 */
	private void registerReadyListeners(final Tile tile, final WindowLocation location) {
		if(!_contentReadyHandlers.containsKey(tile)) {
			// gather content
			IContent content = _assetViews.get(tile);
			List<IContent> idList = new ArrayList<IContent>();
			if(content != null) {
				idList.add(content);
			}
			for(Overlay overlay : tile.overlays) {
				OverlayContentRef ref = _overlayViews.get(overlay);
				if(ref != null) {
					idList.add(ref.content);
				}
			}

			// create an anonymous class that just forwards to the enclosing class
			ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {
				@Override
				public void onShowContent(final Object data) {
					// The data cast assumes it is the tile the handler was built with; the asset
					// is looked up again so the current entry is used.
					Tile usedTile = (Tile)data;
					ArticleContentViewController.this.showContent(usedTile, _assetViews.get(usedTile));
				}

				@Override
				public void onHideContent(Object data) {
					Tile usedTile = (Tile)data;
					ArticleContentViewController.this.hideContent(usedTile, _assetViews.get(usedTile));
				}
			};

			// create a new ready handler
			ContentReadyHandler handler = new ContentReadyHandler(
					tile,
					idList,
					listener,
					IContentLifecycle.ReadyState.FULL,
					_threadUtils);
			_contentReadyHandlers.put(tile, handler);
		}
	}

	/**
	 * Disables the handler so pending callbacks stop, and forgets the tile's visibility.
	 */
	private void unregisterReadyListeners(final Tile tile) {
		// kill any content handlers
		ContentReadyHandler readyHandler = _contentReadyHandlers.remove(tile);
		if(readyHandler != null) {
			readyHandler.setEnabled(false);
		}

		// remove tile from visible set
		_visibleTiles.remove(tile);
	}

	// CONTENT READY HANDLING METHODS
	private void showContent(final Tile tile, final IContent asset) {
		if(!_visibleTiles.contains(tile)) {
			DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "showContent: tile=%d, article=%d", tile.index, _article.getIndex());
			_visibleTiles.add(tile);

			// remove visibility blocker from assets if they exist
			if(asset != null) {
				if (!_isHtmlArticle) {
					asset.getLifecycleDelegate().removeVisibilityBlocker(this);
				}
			}

			// walk overlays to find ones we brought visible
			for(Overlay overlay : tile.overlays) {
				OverlayContentRef ref = _overlayViews.get(overlay);
				if(ref != null && ref.content != null) {
					ref.content.getLifecycleDelegate().removeVisibilityBlocker(this);
				}
			}
		}
	}

	/**
	 * Puts blockers back on the asset and on overlays held only by this tile, so an overlay shared
	 * with another visible tile stays shown.
	 */
	private void hideContent(final Tile tile, final IContent asset) {
		if(_visibleTiles.contains(tile)) {
			DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "hideContent: tile=%d, article=%d", tile.index, _article.getIndex());
			_visibleTiles.remove(tile);

			// apply visibility block to the asset
			if(asset != null) {
				if (!_isHtmlArticle) {
					asset.getLifecycleDelegate().addVisibilityBlocker(this);
				}
			}

			// walk overlays to find ones we brought visible
			for(Overlay overlay : tile.overlays) {
				OverlayContentRef ref = _overlayViews.get(overlay);
				if(ref != null && ref.content != null
						&& ref.refCount == 1) {
					// only block overlays that are not shared with another tile
					ref.content.getLifecycleDelegate().addVisibilityBlocker(this);
				}
			}
		}
	}

	// METHODS TO SUPPORT DEALING WITH THE SCROLL VIEW AREA
	public View getView() {
		return _scrollView;
	}

	// OVERLAY DATAHANDLER METHODS

	// storing data for overlays; a null value removes the entry
	@Override
	public void storeDataForOverlay(final Overlay overlay, final Object data) {
		if(data != null) {
			_overlayDataStore.put(overlay, data);
		}
		else {
			_overlayDataStore.remove(overlay);
		}
	}

	@Override
	public Object retrieveDataForOverlay(final Overlay overlay) {
		return _overlayDataStore.get(overlay);
	}

	// OverlayContentRef holds a ref count for how many different tiles point to this overlay
	private static final class OverlayContentRef {
		public int refCount = 1;
		public final IOverlayView content;

		OverlayContentRef(final IOverlayView content) {
			this.content = content;
		}
	}
}
