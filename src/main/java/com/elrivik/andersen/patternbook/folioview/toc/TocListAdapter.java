package com.elrivik.andersen.patternbook.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.collection.SignalingList;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * An adapter for the list of articles shown in the "Table of Contents". As articles
 * are added/removed from the associated article list, the list adapter is automatically
 * rebuilt to reflect the additions/removals.
 * 
 */
public class TocListAdapter extends BaseAdapter {
	@Inject
	ThreadUtils _threadUtils;
	
	/**
	 * Article property names whose changes require the list to be rebuilt.
	 */
	private static final String[] DATA_SET_CHANGE_PROPERTIES = {
		"title",
		"kicker",
		"tocThumbnail",
		"hideFromToc"
	};

	/**
	 * The article list in its entirety.
	 */
	private final SignalingList<Article> _articles;
	
	/**
	 * Articles in the list which are not hidden from the ToC, reversed when the folio is right bound.
	 */
	private final List<Article> _filteredArticles = new ArrayList<Article>();

	private final Runnable _updateArticlesRunnable = new Runnable() {
		public void run() {
			updateFilteredArticles();
			notifyDataSetChanged();
		}
	};
	
	private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
		@Override
		public void onDispatch(List<Article> changedList) {
			_threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
		}
	};
	
	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> aChange : changes) {
				String changeName = aChange.getPropertyName();
				for (String changePropName : DATA_SET_CHANGE_PROPERTIES) {
					if (changePropName.equals(changeName)) {
						_threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
						return;
					}
				}
			}
		}
	};
	
	/**
	 * Inflater using the context for the parent activity - used for instantiating  
	 * a view for each entry in the article list.
	 */
	private final LayoutInflater _layoutInflater;
	/** 
	 * Whether the list is right hand bound.
	 */
	private final boolean _isRightBinding;
	
	/**
	 * Creates the adapter, using the specified context and article list.
	 * 
	 * @param context	The Activity context to be used to build the list.
	 * @param articles	The list of articles to be displayed by the ToC view.
	 * @param rightBinding	Whether the list is right hand bound and should be shown reversed.
	 */
	public TocListAdapter(Context context, SignalingList<Article> articles, boolean rightBinding) {
		if (context == null) {
			throw new IllegalArgumentException("Expected a non-null context.");
		}
		else if (articles == null) {
			throw new IllegalArgumentException("Expected a non-null list of articles.");
		}
		
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_articles = articles;
		_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_isRightBinding = rightBinding;
		articles.getAddSignal().add(_articleListChangeHandler);
		articles.getRemoveSignal().add(_articleListChangeHandler);	
		articles.getReorderSignal().add(_articleListChangeHandler);
		updateFilteredArticles();
	}
	
	public void onDestroy() {
		_articles.getAddSignal().remove(_articleListChangeHandler);
		_articles.getRemoveSignal().remove(_articleListChangeHandler);
		_articles.getReorderSignal().remove(_articleListChangeHandler);
		Article[] articleArray = new Article[_articles.size()]; 
		_articles.toArray(articleArray);
		for (Article anArticle : articleArray) {
			anArticle.getChangedSignal().remove(_articleChangeHandler);
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return _filteredArticles.size();
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public Object getItem(int position) {
		if (position < 0 || position > getCount() - 1) {
			throw new IllegalArgumentException("Requested item that doesn't exist!");
		}
		
		return _filteredArticles.get(position);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public long getItemId(int position) {
		if (position < 0 || position > getCount() - 1) {
			throw new IllegalArgumentException("Requested id for item that doesn't exist!");
		} 
	
		return position;
	}
	
	/** 
	 * Generates a ToC list item view for the article at the position provided.
	 * 
	 * @param position		Position in the list to fetch the view for  
	 * @param convertView	A possibly re-usable view, useful for optimization - can be null
	 * @param parent		Parent ViewGroup for this list item 
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		TocListItemView listItemView;
		if (convertView != null) {
			listItemView = (TocListItemView) convertView;
		} else {
			listItemView = (TocListItemView)_layoutInflater.inflate(R.layout.toc_list_item_layout, parent, false);
		}

		Article newArticle = _filteredArticles.get(position);
		listItemView.setArticle(newArticle);

		return listItemView;
	}

	/**
	 * Updates the current list that's displayed in the ToC.
	 */
	private void updateFilteredArticles() {
		_filteredArticles.clear();
		
		Article[] articleArray = new Article[_articles.size()];
		_articles.toArray(articleArray);
		for (Article anArticle : articleArray) {
			anArticle.getChangedSignal().add(_articleChangeHandler);
			if (!anArticle.hideFromToc()) {
				_filteredArticles.add(anArticle);
			}
		}
		
		if (_isRightBinding) {
			Collections.reverse(_filteredArticles);
		}
	}
}
