package com.elrivik.andersen.patternbook.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.folioview.view.ArticleInfoView;
import com.elrivik.andersen.patternbook.folioview.view.ArticleView;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.model.ScrollPosition;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * A controller for managing an ArticleView and its content.
 */
public class ArticleViewController {

	@Inject ViewControllerFactory _controllerFactory;
	@Inject ViewFactory _viewFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject ThreadUtils _threadUtils;
	@Inject MemoryManager _memoryManager;
	@Inject NavigationController _navController;

	private Article _article = null;
	private int _index = -1;

	private Context _context = null;
	private ArticleContentViewController _contentController = null;

	/*
	 * The distance that this article view is from the article that the user is
	 * currently focused on. 0 implies current focal article.
	 */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;

	private boolean _visibleToUser = false;

	private Dimension _scaleHtmlArticlesToFillDimension = null;

	// Container that holds the info and content views.
	private final ArticleView _articleView;

	private ArticleInfoView _articleInfoView;

	// The size of this article.
	private WindowSize _windowSize = new WindowSize();

	// The current scale of the article
	// This is the scale of the view shown on screen. 
	private float _scale = 1f;

	ArticleViewController(Article article, int index, Context context,
			int distanceFromFocusArticle, boolean visibleToUser, float articleScale, Dimension scaleHtmlArticlesToFillDimension) {

		if (article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
		
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_index = index;
		_context = context;
		_scale = articleScale;
		_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;

		_articleView = _viewFactory.createArticleView(_context);
		initContentViews();
	}
	
	private void initContentViews() {
		final boolean manifestLoadedAtStart = _article.isArticleManifestLoaded();
		if (manifestLoadedAtStart) {
			displayArticleContent();
		}

		if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && 
				_article.getFolio().isRightBinding()) {
			resetRightBindingPositionToBeginning();
		}

		addSignalHandlers();

		/*
		 * If the manifest finished loading before the signal handlers were added,
		 * the change may have been missed, so display the content now
		 */
		if (!manifestLoadedAtStart && _article.isArticleManifestLoaded()) {
			displayArticleContent();
		}
		
		synchronized (this) {
			if (!_article.isArticleManifestLoaded() && 
				_contentController == null) {

				final LayoutInflater li = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_articleInfoView = (ArticleInfoView) li.inflate(R.layout.view_article_info, null);
				_articleInfoView.setArticle(_article);
				_articleView.addView(_articleInfoView);
			}
		}
	}
	
	private void addSignalHandlers() {
		_article.getChangedSignal().add(_changeHandler);
	}
	
	private void removeSignalHandlers() {
		_article.getChangedSignal().remove(_changeHandler);
	}
	
	// Moves the article to its starting boundary: the last position for a right-binding
	// folio with a horizontal layout, otherwise the first.
	private void resetRightBindingPositionToBeginning() {
		_navController.setArticlePosition(_article, 
			_article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL ? 
				NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
	}

	/**
	 * Display the actual content, by attaching an ArticleContentViewController if
	 * one is not already working on this. 
	 */
	void displayArticleContent() {

		if (_contentController != null) {
			//updates the existing content
			_contentController.updateContent();
		} else if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {

			synchronized (this) {
				if (_articleInfoView != null) {
					/*
					 * The info view is blocking the content, so remove it
					 */
					_articleView.removeAllViews();
					_articleInfoView.removeContent();
					_articleInfoView = null;
				}

				_contentController = _controllerFactory.createArticleContentController(
					_article, _context, _distanceFromFocusArticle, _visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);

				View view = _contentController.getView();
				_articleView.addView(view);	
			}
		}
	}

	public Article getArticle() {
		return _article;
	}

	/**
	 * Stops listening for article changes and removes the content.
	 */
	public void removeContentAndDisableController() {
		removeSignalHandlers();
		if (_contentController != null) {
			_contentController.removeContentAndDisableController();
		}
	}

	/**
	 * Listens for article changes again, displays the content and enables
	 * the content controller.
	 */
	public void enableController() {
		addSignalHandlers();
		displayArticleContent();

		if (_contentController != null) {
			_contentController.enableController();
		}
	}

	/**
	 * Sets the distance from the currently focused article and whether this
	 * article is visible to the user, and passes them on to whatever content
	 * has been set up.
	 */
	void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser);
		} else if (_articleInfoView != null) {
			_articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
		}
	}
	
	/**
	 * Forces the immediate visibility state on the content when it changes.
	 */
	void setImmediateVisibility(boolean isImmediateVisibility) {
		if (_visibleToUser != isImmediateVisibility) {
			_visibleToUser = isImmediateVisibility;
			if (_contentController != null) {
				_contentController.setImmediateVisibility(isImmediateVisibility);
			}
		}
	}
		
	// Should return constructor value, since content controller may not be
	// attached for every article view controller that exists.
	int getIndex() {
		return _index;
	}
	
	/*
	 * Passes the start of a lifecycle update on to the content controller
	 */
	void onLifecycleUpdateStarting() {
		if (_contentController != null) {
			_contentController.onLifecycleUpdateStarting();
		}
	}

	void updateWindowSize(WindowSize newSize) {
		if (_contentController == null) {
			// If we have no content controller, consume a vertical slice as this article
			// is only displaying its info view
			newSize.consumeVerticalSlice();
		} else {
			_contentController.updateWindowSize(newSize);
		}
	}
	
	WindowSize getWindowSize() {
		return _windowSize;
	}
	
	// Without a content controller there is nothing to estimate, so this succeeds;
	// otherwise the content controller decides.
	boolean addMemoryEstimate(WindowLocation location) {
		return (_contentController == null ||
				_contentController.addMemoryEstimate(location));
	}

	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
		if (_contentController != null) {
			_contentController.setContentLifecycle(location, state);
		}
	}
	
	/**
	 * Sets this article's content scale to default.
	 */
	public void setArticleScaleToDefault() {
		if (_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

	public View getView() {
		return _articleView;
	}
	
	/*
	 * When the article's manifest has been loaded, attach the appropriate content.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {

			for (PropertyChange<Article> change : changes) {

				if (change.getPropertyName().equals("isArticleManifestLoaded")) {

					DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());

					if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && 
							_article.getFolio().isRightBinding()) {
						resetRightBindingPositionToBeginning();
					}

					//Continue on the UI thread
					_threadUtils.runOnUiThread(_updateArticleContentRunnable);
					break;
				}
			}
		}

	};
	
	private final Runnable _updateArticleContentRunnable = new Runnable() {

	    @Override
	    public void run() {
	        displayArticleContent();
	        /*
	         * Now that display has likely changed, notify MemoryManager that the
	         * content windows may need to be regenerated
	         */
	        _memoryManager.onLifecycleWindowsInvalidated();
	    }
	};
}
