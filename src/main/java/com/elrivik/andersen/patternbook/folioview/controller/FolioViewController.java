/*
 * Builds a horizontally paging scroll view with one scaled page slot per article inside a drawer
 * layout, and keeps it in step with the folio's ScrollPosition both ways. User scrolling writes a
 * new position to the folio, and positions set by anyone else scroll the view to the focus page.
 * Each position change refreshes the set of nearby article controllers; a change of focus article
 * also notifies the media and memory managers. The memory manager's invalidate signal runs
 * updateContentLifecycle, which hands window locations to the focus controller first and then
 * outward on each side, lowers lifecycle states until memory estimates fit, and applies the
 * result. onDestroy unsubscribes and sets a flag that turns later callbacks into no-ops.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle.LifecycleState;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.folioview.view.FolioDrawerLayout;
import com.elrivik.andersen.patternbook.folioview.view.ScrollView2D;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.ScrollPosition;
import com.elrivik.andersen.patternbook.signal.ChangeSignalMessage;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * A controller for the folio view: pages horizontally between the folio's articles, one article
 * per page, keeping an ArticleViewController for the articles around the focus article, and runs
 * the memory passes that decide the lifecycle of their content.
 */
public class FolioViewController implements ScrollView2D.ScrollListener {

	// Articles kept on each side of the focus article; the lifecycle windows reach two pages away.
	private static final int ARTICLE_RADIUS = 2;

	@Inject ViewFactory _viewFactory;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject SettingsService _settingsService;
	@Inject NavigationController _navController;
	@Inject AnalyticsFolioController _analyticsFolioController;
	@Inject ActivityLifecycleService _activityLifecycleService;
	@Inject MemoryManager _memoryManager;
	@Inject ThreadUtils _threadUtils;
	@Inject FolioViewModel _folioViewModel;
	@Inject MediaPlaybackManager _mediaManager;

	private final Folio _folio;
	private final Context _context;
	private final FolioDrawerLayout _folioView;
	private final ScrollView2D _scrollView;

	// unscaled page size, and the scale that fits a page on the screen
	private final Dimension _pageSize;
	private final float _scale;

	/**
	 * Maps article index to its controller; after each updateArticleControllers it holds exactly
	 * the indexes within ARTICLE_RADIUS of _focusIndex, as a contiguous range.
	 */
	private final SparseArray<ArticleViewController> _articleControllers = new SparseArray<>();
	/**
	 * Controllers whose content assignSideWindows removed because no locations were left on their
	 * side. Membership decides whether enabling or removal must call the controller, so each
	 * disable is paired with at most one enable or one skipped removal.
	 */
	private final Set<ArticleViewController> _disabledControllers = new HashSet<>();
	/**
	 * Starts at -1, so the first position handled for a non-empty folio always counts as a focus
	 * change.
	 */
	private int _focusIndex = -1;
	/**
	 * Set by onDestroy; callbacks that arrive later, such as a UI-thread runnable already queued
	 * by _positionChangedHandler, check it and return.
	 */
	private boolean _destroyed = false;

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
			// onFolioPositionChanged scrolls and adds views, so it is posted to the UI thread. The
			// sender travels with it so positions written by this controller itself can be told
			// apart.
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onFolioPositionChanged(message.getNewValue(), message.getSender());
				}
			});
		}
	};

	// MemoryManager dispatches this on the UI thread whenever the lifecycle windows need a new pass
	private final Signal.Handler<Void> _invalidateReservedMemoryHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void message) {
			updateContentLifecycle();
		}
	};

	FolioViewController(Folio folio, Context context) {
		if (folio == null || context == null) {
			throw new IllegalArgumentException("Folio and Context must not be null");
		}

		// Injection has to come first: _folioViewUtils, _viewFactory and the other @Inject fields
		// are used below and hold nothing before this call.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_folio = folio;
		_context = context;

		_pageSize = _folioViewUtils.getCurrentFolioDimensions(_folio);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Fit scale: a 1024x768 page on a 1080x1920 screen gives min(1080/1024 ≈ 1.055, 1920/768 =
		// 2.5) ≈ 1.055, so the page fills the width and leaves spare height.
		_scale = Math.min(metrics.widthPixels / (float) _pageSize.width, metrics.heightPixels / (float) _pageSize.height);
		_folioViewModel.setCurrentFolioAnchorScale(_scale);
		// With the numbers above the scroll view is round(1024 × 1.055) = 1080 by round(768 ×
		// 1.055) ≈ 810 pixels.
		final int scaledWidth = Math.round(_pageSize.width * _scale);
		final int scaledHeight = Math.round(_pageSize.height * _scale);

		final int articleCount = _folio.getArticles().size();
		_scrollView = _viewFactory.createScrollView(context);
		_scrollView.setScalingEnabled(false);
		_scrollView.setDoubletapEnabled(false);
		// Pages snap horizontally with one page-sized chunk per article; Math.max keeps one chunk
		// even when the folio has no articles.
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
				_pageSize.width, Math.max(1, articleCount), _pageSize.height, 1f);
		_scrollView.setScalingFactor(_scale, _scale, new Rect(0, 0, scaledWidth, scaledHeight), true);
		_scrollView.setHorizontalScrollBarEnabled(false);
		_scrollView.setVerticalScrollBarEnabled(false);
		_scrollView.addScrollListener(this);

		// the drawer layout's first child is its content
		_folioView = _viewFactory.createFolioView(context);
		// Centered at the fitted size, so any spare screen space is split evenly on both sides of
		// the page.
		_folioView.addView(_scrollView, 0, new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER));

		// A right-binding folio starts at its last article; a stored position past the end is clamped.
		final int focusIndex = _folio.getScrollPosition().getFocusIndex();
		// With 5 articles a stored focus of 7 becomes 4 and -1 becomes 0. With no articles the
		// clamp yields 0, and right binding then yields -1.
		int startIndex = Math.max(0, Math.min(articleCount - 1, focusIndex));
		if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(_folio.getScrollPosition())) {
			startIndex = articleCount - 1;
		}
		// Only a changed start index is written back, and never for an empty folio, where
		// startIndex can be -1.
		if (articleCount > 0 && startIndex != focusIndex) {
			_navController.setFolioPosition(startIndex, NavigationController.SetFolioPositionOptions.NONE);
		}

		_folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
		_memoryManager.getInvalidateReservedMemorySignal().add(_invalidateReservedMemoryHandler);

		// Applies the current position directly with a null sender, so the view is scrolled to the
		// focus page and the first controllers are built without waiting for a signal.
		onFolioPositionChanged(_folio.getScrollPosition(), null);
	}

	public View getView() {
		return _folioView;
	}

	/**
	 * Releases the article controllers and stops listening to the folio.
	 */
	public void onDestroy() {
		_destroyed = true;
		_folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
		_memoryManager.getInvalidateReservedMemorySignal().remove(_invalidateReservedMemoryHandler);

		// Walks backward because removeArticleController deletes from the SparseArray, which
		// shifts the positions a forward walk would still visit.
		for (int i = _articleControllers.size() - 1; i >= 0; i--) {
			removeArticleController(_articleControllers.keyAt(i));
		}

		_analyticsFolioController.notifyOfRemovingFolio();
	}

	@Override
	public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
		if (_destroyed || _folio.getArticles().isEmpty()) {
			return;
		}

		// Article indexes under the viewport's left and right edges; if they come back crossed,
		// both take the right edge's index.
		int firstIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
		int lastIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		if (firstIndex > lastIndex) {
			firstIndex = lastIndex;
		}

		// the focus moves only once the previous focus article has left the screen
		int focusIndex = _folio.getScrollPosition().getFocusIndex();
		// With focus 3: left edge 3 and right edge 4 keeps focus 3, and both edges on 4 moves it
		// to 4. Going left, edges 2 and 3 keep focus 3, and both on 2 move it to 2.
		if (firstIndex >= focusIndex && lastIndex > focusIndex) {
			focusIndex = firstIndex;
		} else if (firstIndex < focusIndex && lastIndex <= focusIndex) {
			focusIndex = lastIndex;
		}

		// Passing this as sender lets onFolioPositionChanged recognise a position that came from
		// the user's own scroll and skip scrolling the view again.
		_folio.setScrollPosition(new ScrollPosition(l, firstIndex, lastIndex, focusIndex), this, false);
	}

	private void onFolioPositionChanged(ScrollPosition position, Object sender) {
		final int articleCount = _folio.getArticles().size();
		if (_destroyed || articleCount == 0) {
			return;
		}

		final int focusIndex = Math.max(0, Math.min(articleCount - 1, position.getFocusIndex()));
		// Positions from any other sender, including the constructor's null, end a running
		// animation and jump to x = focusIndex × page width, e.g. 2048 for focus 2 with 1024-wide
		// pages.
		if (sender != this) {
			_scrollView.finishAnimation();
			_scrollView.scrollToScaledPosition(focusIndex * _pageSize.width, 0);
		}

		// Controllers are refreshed on every change, because visibility follows the first and last
		// visible indexes even when the focus stays put.
		final boolean focusChanged = (focusIndex != _focusIndex);
		_focusIndex = focusIndex;
		updateArticleControllers(position);

		// Media and memory managers hear only about focus changes, not about every scroll step.
		if (focusChanged) {
			DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Focus article is now %d", focusIndex);
			_mediaManager.onFocusArticleChanged();
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	}

	// Keeps a controller for each article within ARTICLE_RADIUS of the focus article.
	private void updateArticleControllers(ScrollPosition position) {
		final List<Article> articles = _folio.getArticles();
		// The range is clamped to the folio: focus 1 of 10 articles keeps 0..3, and focus 9 keeps
		// 7..9.
		final int first = Math.max(0, _focusIndex - ARTICLE_RADIUS);
		final int last = Math.min(articles.size() - 1, _focusIndex + ARTICLE_RADIUS);

		// The first pass drops controllers outside the range, walking backward because removal
		// shifts positions; the second pass creates or updates those inside it.
		for (int i = _articleControllers.size() - 1; i >= 0; i--) {
			final int index = _articleControllers.keyAt(i);
			if (index < first || index > last) {
				removeArticleController(index);
			}
		}

		for (int index = first; index <= last; index++) {
			final int distance = Math.abs(index - _focusIndex);
			// The focus article counts as visible even when the position's visible range leaves it
			// out.
			final boolean visible = (distance == 0)
					|| (index >= position.getFirstIndex() && index <= position.getLastIndex());

			ArticleViewController controller = _articleControllers.get(index);
			if (controller == null) {
				controller = _controllerFactory.createArticleController(
						articles.get(index), index, _context, distance, visible, _scale, null);

				// Each article view sits one unscaled page width right of the previous one, e.g.
				// index 3 at 3 × width, so its place follows its index, not the order in which it
				// was added.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_pageSize.width, _pageSize.height);
				lp.leftMargin = index * _pageSize.width;
				_scrollView.addView(controller.getView(), lp);
				_articleControllers.put(index, controller);
			} else {
				controller.setDistanceFromFocusArticle(distance, visible);
			}
		}
	}

	private void removeArticleController(int index) {
		final ArticleViewController controller = _articleControllers.get(index);
		// A controller that assignSideWindows disabled has already lost its content. Removing it
		// from the set skips a second removal and keeps the set free of controllers that are gone.
		if (!_disabledControllers.remove(controller)) {
			controller.removeContentAndDisableController();
		}
		_scrollView.removeView(controller.getView());
		_articleControllers.remove(index);
	}

	/*
	 * Hands the window locations out to the articles, estimates the memory of their content
	 * (lowering the lifecycle state of a location that does not fit) and applies the result.
	 */
	private void updateContentLifecycle() {
		// Skips the pass when there is no focus controller (empty folio, or _focusIndex still -1),
		// after onDestroy, or while a memory pass is already running, so passes never nest.
		final ArticleViewController focusController = _articleControllers.get(_focusIndex);
		if (_destroyed || focusController == null || _memoryManager.isMemoryPassActive()) {
			return;
		}

		// Every controller, disabled or not, is told a pass is starting before any window changes.
		for (int i = 0; i < _articleControllers.size(); i++) {
			_articleControllers.valueAt(i).onLifecycleUpdateStarting();
		}

		// The focus article takes the locations it can use; its neighbours share the rest by side.
		final WindowSize available = new WindowSize();
		// available starts with every location. The focus controller is always enabled and takes
		// its share with the center forced to IN_VIEW, and what it took is removed from available
		// before any neighbour is served.
		available.setLocationsToInitialValues();
		enableController(focusController);
		final WindowSize focusWindow = focusController.getWindowSize();
		focusWindow.copyEnabledWindowLocations(available);
		focusWindow.setCenterLocation(WindowLocation.IN_VIEW);
		focusController.updateWindowSize(focusWindow);
		available.disableFrom(focusWindow);
		// Right neighbours are served before left ones; each side walks outward until it meets an
		// index with no controller.
		assignSideWindows(available, 1);
		assignSideWindows(available, -1);

		// endMemoryPass sits in finally so that an exception from an estimate cannot leave
		// isMemoryPassActive true, which would make every later pass return early.
		_memoryManager.startMemoryPass();
		try {
			boolean inViewFits = true;
			// Locations are visited in WindowLocation declaration order. Each location that a
			// controller holds adds its memory estimate, and its lifecycle state is lowered one
			// step at a time until the estimate fits or no step is left.
			for (WindowLocation location : WindowLocation.values()) {
				final ArticleViewController controller = getControllerAt(location);
				if (controller == null) {
					continue;
				}
				// Once in-view content has failed to fit, every later held location is set to
				// OUTSIDE without an estimate.
				if (!inViewFits) {
					location.setLifecycleState(LifecycleState.OUTSIDE);
					continue;
				}
				while (!controller.addMemoryEstimate(location)) {
					final LifecycleState state = location.getLifecycleState();
					// An IN_VIEW location that does not fit is never lowered: it keeps IN_VIEW and
					// stops estimates for the rest of the pass.
					if (state == LifecycleState.IN_VIEW) {
						DpsLog.w(DpsLogCategory.MEMORY, "In-view content of article %d does not fit in memory", _focusIndex);
						inViewFits = false;
						break;
					}
					// At or below OUTSIDE there is nothing lower to try, so the location keeps its
					// state even though its estimate did not fit.
					if (state.ordinal() <= LifecycleState.OUTSIDE.ordinal()) {
						break;
					}
					// Steps to the state declared just before the current one; the loop relies on
					// that order placing OUTSIDE below every state it lowers.
					location.setLifecycleState(LifecycleState.values()[state.ordinal() - 1]);
				}
			}
		} finally {
			_memoryManager.endMemoryPass();
		}

		// States are applied only after endMemoryPass, once every location has its final state.
		for (WindowLocation location : WindowLocation.values()) {
			final ArticleViewController controller = getControllerAt(location);
			if (controller != null) {
				controller.setContentLifecycle(location, location.getLifecycleState());
			}
		}
	}

	// step 1 walks to the right of the focus article, -1 to the left
	private void assignSideWindows(WindowSize available, int step) {
		// The walk stops at the first index with no controller; since controllers cover a
		// contiguous range, that is the edge of the radius or of the folio.
		for (int index = _focusIndex + step; _articleControllers.get(index) != null; index += step) {
			final ArticleViewController controller = _articleControllers.get(index);
			final boolean hasLocations = (step > 0)
					? available.containsEnabledRightSideWindowLocation()
					: available.containsEnabledLeftSideWindowLocation();

			// A neighbour left with no locations on its side has its content removed once, because
			// Set.add returns false for one already disabled. The walk goes on, so farther
			// neighbours are disabled too.
			if (!hasLocations) {
				if (_disabledControllers.add(controller)) {
					controller.removeContentAndDisableController();
				}
				continue;
			}

			// Re-enables a neighbour disabled in an earlier pass before it gets locations again.
			enableController(controller);
			final WindowSize window = controller.getWindowSize();
			if (step > 0) {
				window.copyEnabledRightWindowLocations(available);
			} else {
				window.copyEnabledLeftWindowLocations(available);
			}
			controller.updateWindowSize(window);
			// Taken locations leave available, so the next neighbour outward gets only what
			// remains.
			available.disableFrom(window);
		}
	}

	private void enableController(ArticleViewController controller) {
		// remove returns true only for a disabled controller, so enableController is called once
		// for each disable.
		if (_disabledControllers.remove(controller)) {
			controller.enableController();
		}
	}

	/**
	 * Returns the first enabled controller whose window holds the location, or null when none
	 * does; a disabled controller is skipped even if its window still lists the location.
	 */
	private ArticleViewController getControllerAt(WindowLocation location) {
		for (int i = 0; i < _articleControllers.size(); i++) {
			final ArticleViewController controller = _articleControllers.valueAt(i);
			if (!_disabledControllers.contains(controller) && controller.getWindowSize().get(location)) {
				return controller;
			}
		}
		return null;
	}
}
